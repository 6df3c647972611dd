/*
 * Validates and applies change requests to a transfer document stored in the APDeptH head table
 * and the APDeptB body table, then repairs everything derived from it. Each request is a header
 * row caH (source number, line number, change type) plus change rows caBs that carry
 * change_field_, old_value_ and new_value_. check refuses documents that are not effective, fall
 * in a closed month or already have a voucher number. change writes the new values straight into
 * the tables. changethandle reads the stored rows back to recompute the head total, queue bank
 * book corrections, update a linked FY expense document and rebuild vouchers where none exist;
 * because it sums the body amounts as stored, it relies on change having run before it.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.ChangeFactory.ChangeTypeEnum;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.accounting.queue.transfer.bm.QueueAccSourceBM_Default;
import com.sytenix.accounting.queue.transfer.fy.QueueAccSourceFY_Default;
import com.sytenix.charge.entity.Apdeptb;
import com.sytenix.charge.entity.Apdepth;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;

/**
 * Prototype scope makes Spring create a new instance on each lookup; the class keeps no fields, so
 * all state lives in the arguments and in the database rows it opens.
 */
@Component
@Scope("prototype")
public class ChangeBM implements IChange {

    /**
     * Stops with an exception on the first failed rule, in this order: the document exists, its
     * status is effective, its own month is not closed, it has no voucher number, and every new
     * TBDate_ lies in an open month that is not after the current one.
     */
    @Override
    public void check(IHandle handle, DataRow caH, DataSet caBs) throws WorkingException, DataException {
        String tbNo = caH.getString("src_no_");
        EntityOne<Apdepth> head = EntityOne.open(handle, Apdepth.class, tbNo);
        if (head.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("转账单：%s不存在，无法进行变更！"), tbNo));
        }
        Apdepth apdepth = head.get();
        // stopRun throws when its condition is true, so this rejects every status except 已生效.
        DataValidateException.stopRun(Lang.as("转账单不是生效状态，无法进行变更，请确认！"), apdepth.getStatus_() != TBStatusEnum.已生效);

        // 检查所传单据是否已结账，如果是已结账就抛出异常
        TAppACLockedSet.checkFinancialColse(handle, apdepth.getTBDate_().getYearMonth());
        // 检查转账单是否已生成会计凭证
        DataValidateException.stopRun(String.format(Lang.as("转账单：%s，已生成了会计凭证，无法进行变更！"), tbNo), !Utils.isEmpty(apdepth.getToAccNo_()));

        // 校验变更后的单据日期：所在月份未结账且不大于当月
        caBs.first();
        // Walks all change rows; only rows for TBDate_ get a per-value check, and other fields
        // pass through untouched.
        while (caBs.fetch()) {
            if ("TBDate_".equals(caBs.getString("change_field_"))) {
                FastDate newTBDate = caBs.getFastDate("new_value_");
                TAppACLockedSet.checkFinancialColse(handle, newTBDate.getYearMonth());
                // The month difference between the new date and today must not be positive: a new
                // date one month ahead gives 1 and is refused, while an earlier month passes here
                // if it is not closed.
                DataValidateException.stopRun(String.format(Lang.as("单据日期 %s 大于当月，无法进行变更！"), newTBDate),
                        newTBDate.subtract(Datetime.DateType.Month, new FastDate()) > 0);
            }
        }

    }

    /**
     * Writes new_value_ into the column named by change_field_, choosing the body table or the
     * head table by comparing type_ with the ordinals of ChangeTypeEnum; any other type writes
     * nothing. Values are written as strings, and no validation happens here.
     */
    @Override
    public void change(IHandle handle, DataRow caH, DataSet caBs) {
        int type = caH.getInt("type_");
        if (type == ChangeTypeEnum.单据身.ordinal()) {
            // Opens only this company's rows under the source number, so the locate below searches
            // that small set.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "APDeptB");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            // Every change row targets the same body line, which is found by src_no_ and src_it_
            // from the header; when no line matches, that change row is skipped without error.
            for (DataRow caB : caBs) {
                // 根据字段进行处理
                // 修改具体的归属单据表中的内容
                if (query.locate("TBNo_;It_", caH.getString("src_no_"), caH.getInt("src_it_"))) {
                    query.edit();
                    // When several fields change, each change row edits and posts that line
                    // separately.
                    query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
                    query.post();
                }
            }
        } else if (type == ChangeFactory.ChangeTypeEnum.单据头.ordinal()) {
            // The head query is filtered to one document number; all change rows are set on its
            // current row within a single edit.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "APDeptH");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            // 修改具体的归属单据表中的内容
            query.edit();
            for (DataRow caB : caBs) {
                // 根据字段进行处理
                query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
            }
            // Posting once after the loop writes every changed head field together.
            query.post();
        }
    }

    /**
     * Follow-up after the raw values are written. A body OriAmount_ change recomputes the head
     * total and bank balances. A head TBDate_ change moves the bank entries between months and
     * carries the new date to the linked FY document. Remark_ gets no follow-up. In both branches
     * a voucher is regenerated only where the document has no voucher number.
     */
    @Override
    public void changethandle(IHandle handle, DataRow caH, DataSet caBs) throws DataException {
        String tbNo = caH.getString("src_no_");
        // Throws TBNoNotFindException when the head is missing; the body rows are then loaded
        // under the same number.
        EntityOne<Apdepth> head = EntityOne.open(handle, Apdepth.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<Apdeptb> body = EntityMany.open(handle, Apdeptb.class, tbNo);
        Apdepth apdepth = head.get();
        int type = caH.getInt("type_");
        // Each change row is handled on its own, while the change type comes from the header and
        // is the same for all of them.
        for (DataRow caB : caBs) {
            String field = caB.getString("change_field_");
            if (type == ChangeTypeEnum.单据身.ordinal()) {
                if ("OriAmount_".equals(field)) {
                    // The old total is read before it is overwritten, because the reversing book
                    // rows below need it.
                    double oriAmountOld = apdepth.getOriAmount_();
                    // Bank fee lines are left out of the head total: body lines of 100 and 50 plus
                    // a fee line of 2 give a new total of 150.
                    double oriAmountNew = body.stream().filter(f -> !f.getBankFee_()).mapToDouble(f -> f.getOriAmount_()).sum();
                    apdepth.setOriAmount_(oriAmountNew);
                    apdepth.post();
                    // 修改余额表
                    UpdateManager um = new UpdateManager(handle);
                    // Entries go to the month of the document date, which this branch leaves
                    // unchanged.
                    um.setBookMonth(apdepth.getTBDate_().getYearMonth());
                    um.addBook(new BankBook());
                    double exRate = apdepth.getExRate_();
                    BankInfoEntity result = EntityQuery.findOne(handle, BankInfoEntity.class, apdepth.getDeptCode_()).orElse(null);
                    // Falls back to the raw DeptCode_ when no bank info row matches it.
                    String bankName = result == null ? apdepth.getDeptCode_() : result.getName_();
                    // 旧账户
                    BankData oldBankData1 = um.add(new BankData());
                    oldBankData1.setDate(apdepth.getTBDate_());
                    oldBankData1.setEndExRate(exRate);
                    oldBankData1.setBankCode(apdepth.getBankName_());
                    oldBankData1.setOutAmount(oriAmountOld * -1);
                    oldBankData1.setLocalEndAmount(oriAmountOld * 1 * exRate);

                    // Counter side of the old total, booked under the bank name resolved above.
                    BankData oldBankData2 = um.add(new BankData());
                    oldBankData2.setDate(apdepth.getTBDate_());
                    oldBankData2.setEndExRate(exRate);
                    oldBankData2.setBankCode(bankName);
                    oldBankData2.setInAmount(oriAmountOld * -1 * exRate);
                    oldBankData2.setLocalEndAmount(oriAmountOld * -1);
                    // 新账户
                    BankData newBankData1 = um.add(new BankData());
                    // The same pair is built for the new total; an old total of 120 and a new
                    // total of 150 queue out amounts of -120 and 150 on BankName_.
                    newBankData1.setDate(apdepth.getTBDate_());
                    newBankData1.setEndExRate(exRate);
                    newBankData1.setBankCode(apdepth.getBankName_());
                    newBankData1.setOutAmount(oriAmountNew * 1);
                    newBankData1.setLocalEndAmount(oriAmountNew * -1 * exRate);

                    BankData newBankData2 = um.add(new BankData());
                    newBankData2.setDate(apdepth.getTBDate_());
                    newBankData2.setEndExRate(exRate);
                    newBankData2.setBankCode(bankName);
                    newBankData2.setInAmount(oriAmountNew * 1 * exRate);
                    newBankData2.setLocalEndAmount(oriAmountNew * 1);
                    // 将联查的费用单的转账金额也进行修改并修改账户余额
                    String fyNo = apdepth.getManageNo_();
                    // These keep their defaults when there is no linked FY document.
                    String fyToAccNo = "";
                    double fyAmount = 0d;
                    // Only a ManageNo_ that starts with the FY type name counts as a linked
                    // expense document; it is opened as the same Apdepth entity and must exist.
                    if (Utils.isNotEmpty(fyNo) && fyNo.startsWith(TBType.FY.name())) {
                        EntityOne<Apdepth> fyh = EntityOne.open(handle, Apdepth.class, fyNo);
                        if (fyh.isEmpty()) {
                            throw new DataValidateException(String.format(Lang.as("找不到费用单：%s"), fyNo));
                        }
                        EntityMany<Apdeptb> fyb = EntityMany.open(handle, Apdeptb.class, fyNo);
                        // Holds the It_ values of FY lines already overwritten, so each FY line
                        // takes at most one fee amount.
                        List<Integer> fyIts = new ArrayList<>();
                        for (Apdeptb itemBm : body) {
                            if (!itemBm.getBankFee_()) {
                                continue;
                            }
                            // Pairs each bank fee line with the next unused FY line in iteration
                            // order: fee lines of 5 and 3 set FY lines It 1 and It 2 to 5 and 3. A
                            // fee line left without an FY line still adds to fyAmount.
                            for (Apdeptb itemFy : fyb) {
                                if (!fyIts.contains(itemFy.getIt_())) {
                                    itemFy.setOriAmount_(itemBm.getOriAmount_());
                                    itemFy.post();
                                    fyIts.add(itemFy.getIt_());
                                    break;
                                }
                            }
                            fyAmount = Utils.roundTo(fyAmount + itemBm.getOriAmount_(), -2); // 保留两位小数
                        }
                        // fyAmount is the sum of the fee amounts (5 + 3 = 8 in the example above)
                        // and becomes the new FY head total.
                        Apdepth fyhead = fyh.get();
                        double fyAmountOld = fyhead.getOriAmount_();
                        fyhead.setOriAmount_(fyAmount);
                        fyhead.post();
                        // The FY reversal uses the FY head's own date, bank and rate, and it is
                        // queued in the same manager as the transfer rows, so one execute applies
                        // them all.
                        BankData oldBankData = um.add(new BankData());
                        oldBankData.setDate(fyhead.getTBDate_());
                        oldBankData.setBankCode(fyhead.getBankName_());
                        oldBankData.setEndExRate(fyhead.getExRate_());
                        // Read after the FY head is posted and kept for the voucher step further
                        // down.
                        fyToAccNo = fyhead.getToAccNo_();
                        // A positive amount is booked as an outflow, and zero or a negative amount
                        // as an inflow. For an old 20 and a new 30 the old row carries out -20 and
                        // the new row out 30. For an old -20 and a new -30 the old row carries in
                        // -20 and the new row in 30.
                        if (fyAmountOld > 0) {
                            oldBankData.setOutAmount(fyAmountOld * -1);
                            oldBankData.setLocalEndAmount(fyAmountOld * fyhead.getExRate_());
                        } else {
                            oldBankData.setInAmount(fyAmountOld);
                            oldBankData.setLocalEndAmount(fyAmountOld * -1 * fyhead.getExRate_());
                        }
                        // 创建新数据等待更新
                        BankData newBankData = um.add(new BankData());
                        newBankData.setDate(fyhead.getTBDate_());
                        newBankData.setBankCode(fyhead.getBankName_());
                        newBankData.setEndExRate(fyhead.getExRate_());
                        // The new FY row follows the same sign rule as the old one, so a new total
                        // of 8 is booked as out 8 and a total of -8 as in 8.
                        if (fyAmount > 0) {
                            newBankData.setOutAmount(fyAmount);
                            newBankData.setLocalEndAmount(fyAmount * -1 * fyhead.getExRate_());
                        } else {
                            newBankData.setInAmount(fyAmount * -1);
                            newBankData.setLocalEndAmount(fyAmount * fyhead.getExRate_());
                        }
                    }
                    // 更新
                    um.execute();
                    // 若转账单没有会计凭证，则重新生成
                    if (Utils.isEmpty(head.get().getToAccNo_())) {
                        // Runs only when the transfer head still has no voucher number. The part
                        // of the number cut by Utils.copy(tbNo, 1, 2) is matched against the BM
                        // and FY type names to pick the voucher source, and any other value stops
                        // with an error.
                        QueueAccSource queueSource = getQueueAccSource(Utils.copy(tbNo, 1, 2));
                        DataValidateException.stopRun(Lang.as("转账单的凭证模版不存在！"), queueSource == null);
                        String sourceClass = queueSource.getSourceClass();
                        // Vouchers are rebuilt only from source data stored under this class and
                        // number; when none is stored, the step does nothing. The stored JSON is
                        // reused with amount replaced by the new total.
                        EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, tbNo);
                        if (entityOne.isPresent()) {
                            AcSourceDataEntity dataEntity = entityOne.get();
                            QueueAccSource source = SpringBean.get(sourceClass);
                            DataRow msg = new DataRow().setJson(dataEntity.getData_());
                            msg.setValue("amount", oriAmountNew);
                            AccTransferModeExecute execute = new AccTransferModeExecute();
                            // createData, createAccTemplate and refresh run in this order, and the
                            // template is chosen by the tempGroup value kept in the stored data.
                            execute.createData(handle, source, tbNo);
                            execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                            execute.refresh(msg);
                        }
                    }
                    // 若联查的费用单没有会计凭证，则重新生成
                    if (Utils.isNotEmpty(fyNo) && fyNo.startsWith(TBType.FY.name()) && Utils.isEmpty(fyToAccNo)) {
                        // Same rebuild for the linked FY document, using fyAmount as its amount;
                        // it runs only when the FY head had no voucher number when it was read
                        // above.
                        QueueAccSource queueSource = getQueueAccSource(Utils.copy(fyNo, 1, 2));
                        DataValidateException.stopRun(Lang.as("费用单的凭证模版不存在！"), queueSource == null);
                        String sourceClass = queueSource.getSourceClass();
                        EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, fyNo);
                        if (entityOne.isPresent()) {
                            AcSourceDataEntity dataEntity = entityOne.get();
                            QueueAccSource source = SpringBean.get(sourceClass);
                            DataRow msg = new DataRow().setJson(dataEntity.getData_());
                            msg.setValue("amount", fyAmount);
                            AccTransferModeExecute execute = new AccTransferModeExecute();
                            execute.createData(handle, source, fyNo);
                            execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                            execute.refresh(msg);
                        }
                    }
                }
            } else if (type == ChangeTypeEnum.单据头.ordinal()) {
                // The old and new dates are parsed from the change row's old_value_ and new_value_
                // rather than read from the head.
                if ("TBDate_".equals(field)) {
                    FastDate newTBDate = new FastDate(caB.getString("new_value_"));
                    FastDate oldTBDate = new FastDate(caB.getString("old_value_"));
                    // changeMonth is true when the two dates differ by zero months; then no
                    // balances move, and only the FY date and the vouchers are updated. Moving
                    // from the 3rd to the 20th of one month books nothing, while moving into the
                    // next month runs the block below.
                    boolean changeMonth = newTBDate.subtract(Datetime.DateType.Month, oldTBDate) == 0;
                    // 获取读余额表的管理
                    UpdateManager oldUm = new UpdateManager(handle);
                    // Two managers are needed because each one is bound to a single book month:
                    // the reversing rows go to the old month and the re-posting rows to the new
                    // one.
                    oldUm.setBookMonth(oldTBDate.getYearMonth());
                    oldUm.addBook(new BankBook());

                    UpdateManager newUm = new UpdateManager(handle);
                    newUm.setBookMonth(newTBDate.getYearMonth());
                    newUm.addBook(new BankBook());

                    if (!changeMonth) {
                        // The head total does not change here, so the same amount is taken off in
                        // the old month and put back in the new month, with the signs used in the
                        // amount branch.
                        double oriAmount = apdepth.getOriAmount_();
                        double exRate = apdepth.getExRate_();
                        BankInfoEntity result = EntityQuery.findOne(handle, BankInfoEntity.class, apdepth.getDeptCode_()).orElse(null);
                        String bankName = result == null ? apdepth.getDeptCode_() : result.getName_();
                        // 旧账户
                        BankData oldBankData1 = oldUm.add(new BankData());
                        oldBankData1.setDate(oldTBDate);
                        oldBankData1.setEndExRate(exRate);
                        oldBankData1.setBankCode(apdepth.getBankName_());
                        oldBankData1.setOutAmount(oriAmount * -1);
                        oldBankData1.setLocalEndAmount(oriAmount * 1 * exRate);

                        BankData oldBankData2 = oldUm.add(new BankData());
                        oldBankData2.setDate(oldTBDate);
                        oldBankData2.setEndExRate(exRate);
                        oldBankData2.setBankCode(bankName);
                        oldBankData2.setInAmount(oriAmount * -1 * exRate);
                        oldBankData2.setLocalEndAmount(oriAmount * -1);
                        // 新账户
                        BankData newBankData1 = newUm.add(new BankData());
                        newBankData1.setDate(newTBDate);
                        newBankData1.setEndExRate(exRate);
                        newBankData1.setBankCode(apdepth.getBankName_());
                        newBankData1.setOutAmount(oriAmount * 1);
                        newBankData1.setLocalEndAmount(oriAmount * -1 * exRate);

                        BankData newBankData2 = newUm.add(new BankData());
                        newBankData2.setDate(newTBDate);
                        newBankData2.setEndExRate(exRate);
                        newBankData2.setBankCode(bankName);
                        newBankData2.setInAmount(oriAmount * 1 * exRate);
                        newBankData2.setLocalEndAmount(oriAmount * 1);
                    }

                    // 联查费用单
                    String fyNo = apdepth.getManageNo_();
                    String fyToAccNo = "";
                    if (Utils.isNotEmpty(fyNo) && fyNo.startsWith(TBType.FY.name())) {
                        // The FY document gets the new date whether or not the month changed.
                        EntityOne<Apdepth> fyh = EntityOne.open(handle, Apdepth.class, fyNo);
                        if (fyh.isEmpty()) {
                            throw new DataValidateException(String.format(Lang.as("找不到费用单：%s"), fyNo));
                        }
                        Apdepth fyhead = fyh.get();
                        fyhead.setTBDate_(newTBDate);
                        fyhead.post();
                        fyToAccNo = fyhead.getToAccNo_();
                        // FY balances move only across months; the FY head's current total follows
                        // the sign rule of the amount branch, with the old row in the old month's
                        // manager and the new row in the new month's manager.
                        if (!changeMonth) {
                            double fyAmount = fyhead.getOriAmount_();
                            BankData oldBankData = oldUm.add(new BankData());
                            oldBankData.setDate(oldTBDate);
                            oldBankData.setBankCode(fyhead.getBankName_());
                            oldBankData.setEndExRate(fyhead.getExRate_());
                            if (fyAmount > 0) {
                                oldBankData.setOutAmount(fyAmount * -1);
                                oldBankData.setLocalEndAmount(fyAmount * fyhead.getExRate_());
                            } else {
                                oldBankData.setInAmount(fyAmount);
                                oldBankData.setLocalEndAmount(fyAmount * -1 * fyhead.getExRate_());
                            }
                            // 创建新数据等待更新
                            BankData newBankData = newUm.add(new BankData());
                            newBankData.setDate(newTBDate);
                            newBankData.setBankCode(fyhead.getBankName_());
                            newBankData.setEndExRate(fyhead.getExRate_());
                            if (fyAmount > 0) {
                                newBankData.setOutAmount(fyAmount);
                                newBankData.setLocalEndAmount(fyAmount * -1 * fyhead.getExRate_());
                            } else {
                                newBankData.setInAmount(fyAmount * -1);
                                newBankData.setLocalEndAmount(fyAmount * fyhead.getExRate_());
                            }
                        }
                    }
                    // 更新
                    oldUm.execute();
                    // Old-month corrections are executed before the new-month ones.
                    newUm.execute();
                    // 若转账单没有会计凭证，则按新日期重新生成
                    if (Utils.isEmpty(apdepth.getToAccNo_()) && !apdepth.getIsArAPOffset_()) {
                        // Unlike the amount branch, this rebuild is also skipped when
                        // IsArAPOffset_ is set, and the stored data gets the new tbDate instead of
                        // a new amount.
                        QueueAccSource queueSource = getQueueAccSource(Utils.copy(tbNo, 1, 2));
                        DataValidateException.stopRun(Lang.as("转账单的凭证模版不存在！"), queueSource == null);
                        String sourceClass = queueSource.getSourceClass();
                        EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, tbNo);
                        if (entityOne.isPresent()) {
                            AcSourceDataEntity dataEntity = entityOne.get();
                            QueueAccSource source = SpringBean.get(sourceClass);
                            DataRow msg = new DataRow().setJson(dataEntity.getData_());
                            msg.setValue("tbDate", newTBDate);
                            AccTransferModeExecute execute = new AccTransferModeExecute();
                            execute.createData(handle, source, tbNo);
                            execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                            execute.refresh(msg);
                        }
                    }
                    // 若联查的费用单没有会计凭证，则重新生成
                    if (Utils.isNotEmpty(fyNo) && fyNo.startsWith(TBType.FY.name()) && Utils.isEmpty(fyToAccNo)) {
                        // Same rebuild for the linked FY document, dated with the new date.
                        QueueAccSource queueSource = getQueueAccSource(Utils.copy(fyNo, 1, 2));
                        DataValidateException.stopRun(Lang.as("费用单的凭证模版不存在！"), queueSource == null);
                        String sourceClass = queueSource.getSourceClass();
                        EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, fyNo);
                        if (entityOne.isPresent()) {
                            AcSourceDataEntity dataEntity = entityOne.get();
                            QueueAccSource source = SpringBean.get(sourceClass);
                            DataRow msg = new DataRow().setJson(dataEntity.getData_());
                            msg.setValue("tbDate", newTBDate);
                            AccTransferModeExecute execute = new AccTransferModeExecute();
                            execute.createData(handle, source, fyNo);
                            execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                            execute.refresh(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a document type code to its voucher source bean: BM and FY each have one, and any other
     * code gives null, which both callers turn into an error.
     */
    private static QueueAccSource getQueueAccSource(String tb) {
        if (TBType.BM.name().equals(tb)) {
            return SpringBean.get(QueueAccSourceBM_Default.class);
        } else if (TBType.FY.name().equals(tb)) {
            return SpringBean.get(QueueAccSourceFY_Default.class);
        } else {
            return null;
        }
    }

    /**
     * Returns the display label of a supported field, or an empty string for any other field or
     * type; notEmptyField puts this label into its message.
     */
    @Override
    public String getChangeName(String changeField, ChangeTypeEnum type) {
        if (type == ChangeTypeEnum.单据身) {
            if ("OriAmount_".equals(changeField)) {
                return Lang.as("转账金额");
            }
        } else if (type == ChangeTypeEnum.单据头) {
            if ("Remark_".equals(changeField)) {
                return Lang.as("备注");
            } else if ("TBDate_".equals(changeField)) {
                return Lang.as("转账日期");
            }
        }
        return "";
    }

    /**
     * Lists the fields that may be changed: OriAmount_ for body changes, Remark_ and TBDate_ for
     * head changes, and an empty list for any other type. A new list is built on each call.
     */
    @Override
    public List<String> changeField(ChangeTypeEnum type) {
        List<String> changField = new ArrayList<>();
        if (type == ChangeTypeEnum.单据身) {
            changField.add("OriAmount_");
        } else if (type == ChangeTypeEnum.单据头) {
            changField.add("Remark_");
            changField.add("TBDate_");
        }
        return changField;
    }

    /**
     * Rejects an empty value only for TBDate_ on the head and OriAmount_ on the body, so Remark_
     * may be cleared.
     */
    @Override
    public void notEmptyField(String value, String field, ChangeTypeEnum type) throws DataValidateException {
        String name = getChangeName(field, type);
        if (type == ChangeTypeEnum.单据头) {
            if ("TBDate_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        } else if (type == ChangeTypeEnum.单据身) {
            if ("OriAmount_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        }
    }

}
