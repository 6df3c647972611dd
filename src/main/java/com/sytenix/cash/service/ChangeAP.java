/*
 * Validates and applies edits to an effective payment document, a header read as Apcashh and lines
 * as Apcashb, and then reposts the ledgers that depend on it. `check` rejects the edit if the
 * document is missing, not effective, in a closed month, already has a voucher, would leave
 * payments below offsets, or is already referenced by a later payment or payment application.
 * `change` writes the new values straight into the apcashh or apcashb table. `changethandle` reads
 * the stored document and reposts the bank ledger, the AP amount ledger, any linked AP statement
 * and the stored voucher source data. The remaining methods list the fields open to change: line
 * Amount_ and Subject_, and header TBDate_.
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
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.accounting.queue.transfer.ap.QueueAccSourceAP_Bill;
import com.sytenix.accounting.queue.transfer.ap.QueueAccSourceAP_Default;
import com.sytenix.ap.entity.CpbillTypeEntity;
import com.sytenix.ap.services.SvrCpBillType;
import com.sytenix.cash.entity.Apcashb;
import com.sytenix.cash.entity.Apcashh;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.entity.CPBillHEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.ArBillEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.menus.utils.CusMenus;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the injected currencyRate
 * is the only state an instance carries.
 */
@Component
@Scope("prototype")
public class ChangeAP implements IChange {
    /**
     * Used only in changethandle, and only when the FrmCurrencyRate menu is ordered, to round
     * amounts by currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Checks run in order: existence, status, the document month, voucher number, the line totals
     * with proposed values applied, downstream documents, and finally the month of any new
     * TBDate_. Any failure throws, so no later check runs.
     */
    @Override
    public void check(IHandle handle, DataRow caH, DataSet caBs) throws WorkingException, DataException {
        // src_no_ holds the payment number; head and lines are both opened by it.
        String tbNo = caH.getString("src_no_");
        EntityOne<Apcashh> head = EntityOne.open(handle, Apcashh.class, tbNo);
        EntityMany<Apcashb> body = EntityMany.open(handle, Apcashb.class, tbNo);
        // 判断单据是否有被删除
        if (head.isEmpty())
            throw new DataValidateException(String.format(Lang.as("付款单：%s不存在，无法进行变更！"), tbNo));
        Apcashh apcashh = head.get();
        // Only documents in the 已生效 status may be changed; stopRun throws with the message when
        // the condition is true.
        DataValidateException.stopRun(Lang.as("付款单不是生效状态，无法进行变更，请确认！"), apcashh.getStatus_() != TBStatusEnum.已生效);
        // 判断单据月份是否已关账
        TAppACLockedSet.checkFinancialColse(handle, apcashh.getTBDate_().getYearMonth());
        // 如果单据已生成了会计凭证，不允许做变更
        DataValidateException.stopRun(String.format(Lang.as("付款单：%s，已生成了会计凭证，无法进行变更！"), tbNo), !Utils.isEmpty(apcashh.getToAccNo_()));
        // The line dataset is made writable so the proposed values can be applied before the
        // totals are summed. This method itself calls no post.
        DataSet dataSet = body.dataSet();
        dataSet.setReadonly(false);
        // 赋值新值
        for (DataRow caB : caBs) {
            // The line is located by the change header's src_no_ and src_it_, so every change row
            // targets that one line. change_field_ names the column, and new_value_ is applied as
            // a string.
            if (dataSet.locate("TBNo_;It_", caH.getString("src_no_"), caH.getInt("src_it_"))) {
                dataSet.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
            }
        }
        // 判断冲账金额不能大于付款金额
        List<DataRow> records = dataSet.records();
        // Example: lines with Amount_ 100 and 50 and BillAmount_ 80 and 40 give 150 against 120
        // and pass. Editing one Amount_ so the total becomes 110 against 120 is rejected.
        double totalBill = records.stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();
        double amount = records.stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
        DataValidateException.stopRun(Lang.as("付款金额不允许小于冲账金额"), amount < totalBill);
        // 判断付款单是否转应付对账单
        this.verifyAP(handle, tbNo);
        // 判断付款单是否存在付款申请单
        this.verifyPF(handle, tbNo);
        // 判断单据月份是否已关账
        caBs.first();
        while (caBs.fetch()) {
            if ("TBDate_".equals(caBs.getString("change_field_"))) {
                // A date change needs both months open: the current document month was checked
                // above, and here the month of the new value is checked.
                TAppACLockedSet.checkFinancialColse(handle, caBs.getFastDate("new_value_").getYearMonth());
            }
        }
    }

    // 判断是否转应付对账单
    private void verifyAP(IHandle handle, String tbNo) throws DataValidateException {
        // Looks for an effective payment whose ABNo_ equals this number. The join query below runs
        // only when no such payment exists.
        EntityOne<Apcashh> entityOne = EntityOne.open(handle, Apcashh.class, (Consumer<SqlWhere>) where -> {
            where.eq("ABNo_", tbNo);
            where.eq("Status_", TBStatusEnum.已生效);
        });
        if (entityOne.isEmpty()) {
            MysqlQuery ds = new MysqlQuery(handle);
            // Finds lines of any non-voided payment whose SrcNo_ is this number. The first row
            // found is named in the error.
            ds.add("select b.TBNo_,b.It_ from %s h", "APCashH");
            ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "APCashB");
            ds.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                    .eq("b.SrcNo_", tbNo)
                    .neq("h.Status_", TBStatusEnum.已作废)
                    .build();
            ds.open();
            // Any row means a later payment already takes its source from this document, so the
            // change is refused.
            if (!ds.eof())
                throw new DataValidateException(String.format(Lang.as("单据 %s 已抛转付款单，如需变更，请先撤销并删除付款单 %s-%s"), tbNo, ds.getString("TBNo_"), ds.getString("It_")));
        }
    }

    // 判断是否存在付款申请单
    private void verifyPF(IHandle handle, String tbNo) throws DataValidateException {
        // Joins payment application headers and lines. The effective status is compared by its
        // ordinal here, unlike the enum value used in verifyAP.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,b.It_ from %s h", "apcash_applyh");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "apcash_applyb");
        ds.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.SrcNo_", tbNo)
                .eq("h.Status_", TBStatusEnum.已生效.ordinal())
                .build();
        ds.openReadonly();
        // Any effective application line that references this number blocks the change. Its number
        // and item are shown.
        if (!ds.eof())
            throw new DataValidateException(String.format(Lang.as("单据 %s 已申请付款，如需变更，请先撤销并删除付款申请单%s-%s"), tbNo, ds.getString("TBNo_"), ds.getInt("It_")));
    }

    /**
     * Writes the raw new values with no recalculation. A type_ other than line or header changes
     * nothing, and ledger effects are left to changethandle.
     */
    @Override
    public void change(IHandle handle, DataRow caH, DataSet caBs) {
        // type_ is stored as an int and compared with the enum ordinals.
        int type = caH.getInt("type_");
        if (type == ChangeFactory.ChangeTypeEnum.单据身.ordinal()) {
            // Loads every line of the document, then for each change row edits and posts the line
            // identified by src_it_.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "apcashb");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            for (DataRow caB : caBs) {
                if (query.locate("TBNo_;It_", caH.getString("src_no_"), caH.getInt("src_it_"))) {
                    query.edit();
                    query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
                    query.post();
                }
            }
        } else if (type == ChangeFactory.ChangeTypeEnum.单据头.ordinal()) {
            // Header changes are applied as one edit with all change rows and one post. This
            // assumes the query returned the header row.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "apcashh");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("TBNo_", caH.getString("src_no_"));
            where.build();
            query.open();
            query.edit();
            for (DataRow caB : caBs) {
                query.setValue(caB.getString("change_field_"), caB.getString("new_value_"));
            }
            query.post();
        }
    }

    /**
     * Reposts effects from the stored document. Head and lines are read here, so totals reflect
     * whatever values are already saved. Only a line Amount_ change and a header TBDate_ change do
     * work; Subject_ changes fall through.
     */
    @Override
    public void changethandle(IHandle handle, DataRow caH, DataSet caBs) throws DataException {
        EntityOne<Apcashh> head = EntityOne.open(handle, Apcashh.class, caH.getString("src_no_"));
        EntityMany<Apcashb> body = EntityMany.open(handle, Apcashb.class, caH.getString("src_no_"));
        Apcashh apcashh = head.get();
        int type = caH.getInt("type_");
        // Each change row is handled separately, so two Amount_ rows would repost twice.
        for (DataRow caB : caBs) {
            String field = caB.getString("change_field_");
            if (type == ChangeFactory.ChangeTypeEnum.单据身.ordinal()) {
                if ("Amount_".equals(field)) {
                    double amountOld = apcashh.getAmount_();
                    double oriAmountOld = apcashh.getOriAmount_();
                    // The new header amount is the sum of all line Amount_ values, not just the
                    // edited line.
                    double amountNew = body.stream().mapToDouble(Apcashb::getAmount_).sum();
                    // 如果没申请本位币汇率功能，则保持原币和本位币一致
                    if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                        apcashh.setAmount_(amountNew);
                        apcashh.setOriAmount_(amountNew);
                    } else {
                        apcashh.setAmount_(currencyRate.formatAmount(handle, apcashh.getCurrency_(), amountNew));
                        apcashh.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amountNew * apcashh.getExRate_()));
                    }
                    double oriAmountNew = apcashh.getOriAmount_();
                    double totalBill = body.stream().mapToDouble(Apcashb::getBillAmount_).sum();
                    Double remainAmountOld = apcashh.getRemainAmount_();
                    // The remainder is the header amount less all line offsets, rounded to two
                    // decimals. Example: 150 − 120 = 30.
                    apcashh.setRemainAmount_(Utils.roundTo(apcashh.getAmount_() - totalBill, -2));
                    // The header is posted before the ledgers, so the values read for the new
                    // entries are the saved ones.
                    head.post(apcashh);
                    Double remainAmountNew = apcashh.getRemainAmount_();
                    // All entries below go to the month of the document date.
                    UpdateManager um = new UpdateManager(handle);
                    um.setBookMonth(apcashh.getTBDate_().getYearMonth());
                    // 更新银行流水账
                    um.addBook(new BankBook());
                    BankData data = um.add(new BankData());
                    data.setDate(apcashh.getTBDate_());
                    data.setBankCode(apcashh.getBankName_());
                    data.setEndExRate(apcashh.getExRate_());
                    // The old posting is reversed first. A positive old amount is written as out
                    // −amountOld with local +oriAmountOld, and otherwise as in amountOld with
                    // local −oriAmountOld.
                    if (amountOld > 0) {
                        data.setOutAmount(amountOld * -1);
                        data.setLocalEndAmount(oriAmountOld);
                    } else {
                        data.setInAmount(amountOld);
                        data.setLocalEndAmount(oriAmountOld * -1);
                    }
                    // 变更后增加新的流水
                    data = um.add(new BankData());
                    data.setDate(apcashh.getTBDate_());
                    data.setBankCode(apcashh.getBankName_());
                    data.setEndExRate(apcashh.getExRate_());
                    if (amountOld > 0) {
                        data.setOutAmount(amountNew);
                        data.setLocalEndAmount(oriAmountNew * -1);
                    } else {
                        data.setInAmount(amountNew * -1);
                        data.setLocalEndAmount(oriAmountNew);
                    }
                    // 更新应付对账总账
                    um.addBook(new APAmountBook());
                    // The AP ledger is touched only for offsetting payments with PayType_ 0.
                    // DiffAmount gets −old then +new.
                    if (apcashh.getOffset_() && apcashh.getPayType_() == 0) {
                        APAmountData data1 = um.add(new APAmountData());
                        data1.setObjCode(apcashh.getObjCode_());
                        data1.setDate(apcashh.getTBDate_());
                        data1.setCurrency(apcashh.getCurrency_());
                        data1.setDiffAmount(amountOld * -1);
                        // 判断原始冲账金额是否为0，为0就增加已清账
                        if (remainAmountOld == 0) {
                            data1.setBillAmount(amountOld);
                            data1.setBackCrCpAmount(amountOld * -1);
                        }
                        data1 = um.add(new APAmountData());
                        data1.setObjCode(apcashh.getObjCode_());
                        data1.setDate(apcashh.getTBDate_());
                        data1.setCurrency(apcashh.getCurrency_());
                        data1.setDiffAmount(amountNew);
                        // 判断原始冲账金额是否为0，为0就增加已清账
                        if (remainAmountNew == 0) {
                            data1.setBillAmount(amountNew * -1);
                            data1.setBackCrCpAmount(amountNew);
                        }
                    }
                    // Both books receive their entries in a single execute call.
                    um.execute();
                    // 应付对账单
                    if (!Utils.isEmpty(apcashh.getBillNo_())) {
                        String billNo = apcashh.getBillNo_();
                        EntityOne<CPBillHEntity> cph = EntityOne.open(handle, CPBillHEntity.class, billNo);
                        if (cph.isEmpty())
                            throw new DataValidateException(String.format(Lang.as("找不到应付对账单：%s"), billNo));
                        EntityMany<CPBillBEntity> cpb = EntityMany.open(handle, CPBillBEntity.class, billNo);
                        CPBillHEntity cpHEntity = cph.get();
                        // 判断期初对账导入的不生成应付流水
                        CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, cpHEntity.getCpBillType_());
                        // When the statement type is flagged as an opening import, its lines post
                        // nothing to the AP ledger, either on removal or on re-add.
                        boolean isCpInit = entityCpType.getEnable_init_();
                        // 更新对账单应付流水
                        UpdateManager um2 = new UpdateManager(handle);
                        um2.setBookMonth(cpHEntity.getTBDate_().getYearMonth());
                        um2.addBook(new APAmountBook());
                        // 更新前，先把旧值剔除
                        cpb.forEach(item1 -> {
                            if (item1.getAPStatus_() == CPBillBEntity.APStatusEnum.待冲账 && !isCpInit) {
                                APAmountData apData = um2.add(new APAmountData());
                                apData.setObjCode(cpHEntity.getSupCode_());
                                apData.setDate(cpHEntity.getTBDate_());
                                apData.setCurrency(cpHEntity.getCurrency_());
                                apData.setBillAmount(item1.getAmount_() * -1);
                                apData.setAddCrCpAmount(item1.getAddAmount_() * -1);
                                apData.setBackCrCpAmount(item1.getReduceAmount_() * -1);
                            }
                        });
                        // Only statement lines sourced from this payment are refreshed. Their
                        // source is read through the bean named "billSource" plus SrcTB_.
                        cpb.updateAll(item1 -> {
                            if (item1.getSrcNo_().equals(caH.getString("src_no_"))) {
                                BillSource obj = SpringBean.get("billSource" + item1.getSrcTB_(), BillSource.class);
                                DataSet oneSource = obj.getOneSource(handle, item1.getSrcNo_());
                                // 按来源单重新取加款、减款、金额、未税金额、原币金额、清账金额
                                item1.setAddAmount_(oneSource.getDouble("AddAmount_"));
                                item1.setReduceAmount_(oneSource.getDouble("ReduceAmount_"));
                                item1.setAmount_(oneSource.getDouble("Amount_"));
                                // NotAmount_ is derived as amount less tax. Example: 113 − 13 =
                                // 100.
                                item1.setNotAmount_(item1.getAmount_() - item1.getTaxAmount_());
                                item1.setOriginalAmount_(oneSource.getDouble("Amount_"));
                                item1.setBillAmount_(oneSource.getDouble("BillAmount_"));
                                // A line of source type AP whose amount equals its offset becomes
                                // 自动冲账, and any other refreshed line becomes 待冲账. This decides
                                // whether the re-add loop posts it.
                                if (item1.getAmount_().compareTo(item1.getBillAmount_()) == 0 && TBType.AP.name().equals(item1.getSrcTB_())) {
                                    item1.setAPStatus_(CPBillBEntity.APStatusEnum.自动冲账);
                                } else {
                                    item1.setAPStatus_(CPBillBEntity.APStatusEnum.待冲账);
                                }
                            }
                        });
                        // Header totals are summed over all statement lines, refreshed or not.
                        double amount = cpb.stream().mapToDouble(CPBillBEntity::getAmount_).sum();
                        double billAmount = cpb.stream().mapToDouble(CPBillBEntity::getBillAmount_).sum();
                        double notAmount = cpb.stream().mapToDouble(CPBillBEntity::getNotAmount_).sum();
                        cpHEntity.setAmount_(amount);
                        cpHEntity.setBillAmount_(billAmount);
                        cpHEntity.setNotAmount_(notAmount);
                        // 更新对账单
                        cph.post(cpHEntity);
                        // 再把新值更新回去
                        cpb.forEach(item1 -> {
                            if (item1.getAPStatus_() == CPBillBEntity.APStatusEnum.待冲账 && !isCpInit) {
                                APAmountData apData = um2.add(new APAmountData());
                                apData.setObjCode(cpHEntity.getSupCode_());
                                apData.setDate(cpHEntity.getTBDate_());
                                apData.setCurrency(cpHEntity.getCurrency_());
                                apData.setBillAmount(item1.getAmount_());
                                apData.setAddCrCpAmount(item1.getAddAmount_());
                                apData.setBackCrCpAmount(item1.getReduceAmount_());
                            }
                        });
                        // Removals and re-adds run in one execute in the statement's month.
                        um2.execute();
                    }
                    // 若无会计凭证，则重新产生会计凭证
                    if (Utils.isEmpty(head.get().getToAccNo_())) {
                        QueueAccSource queueSource = getQueueAccSource(head.current());
                        String sourceClass = queueSource.getSourceClass();
                        // Stored source data is keyed by the chosen source class and the payment
                        // number. If none is stored, nothing is regenerated.
                        EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, caH.getString("src_no_"));
                        if (entityOne.isPresent()) {
                            AcSourceDataEntity dataEntity = entityOne.get();
                            QueueAccSource source = SpringBean.get(sourceClass);
                            DataRow msg = new DataRow().setJson(dataEntity.getData_());
                            // The stored JSON is reused with only amount replaced by the new
                            // OriAmount_. tempGroup from the same JSON selects the template.
                            msg.setValue("amount", oriAmountNew);
                            AccTransferModeExecute execute = new AccTransferModeExecute();
                            execute.createData(handle, source, caH.getString("src_no_"));
                            execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                            execute.refresh(msg);
                        }
                    }
                }
            } else if (type == ChangeFactory.ChangeTypeEnum.单据头.ordinal()) {
                if ("TBDate_".equals(field)) {
                    // The old and new dates come from the change row's own old_value_ and
                    // new_value_, not from the header.
                    FastDate newTBDate = new FastDate(caB.getString("new_value_"));
                    FastDate oldTBDate = new FastDate(caB.getString("old_value_"));
                    // changeMonth is true when the month difference is zero. The block below runs
                    // only when it is false, meaning the date moves to another month.
                    boolean changeMonth = newTBDate.subtract(Datetime.DateType.Month, oldTBDate) == 0;

                    // Separate managers post the reversal into the old month and the re-post into
                    // the new month.
                    UpdateManager oldUm = new UpdateManager(handle);
                    oldUm.setBookMonth(oldTBDate.getYearMonth());
                    oldUm.addBook(new BankBook());
                    oldUm.addBook(new APAmountBook());

                    UpdateManager newUm = new UpdateManager(handle);
                    newUm.setBookMonth(newTBDate.getYearMonth());
                    newUm.addBook(new BankBook());
                    newUm.addBook(new APAmountBook());
                    // 判断是否是更改月份，更改月份需要红字，再生成
                    if (!changeMonth) {
                        // The amounts are unchanged; only the date moves. The sign rules match the
                        // Amount_ branch.
                        double amount = apcashh.getAmount_();
                        double oriAmount = apcashh.getOriAmount_();
                        double remainAmount = apcashh.getRemainAmount_();
                        // 变更时间更新银行流水账
                        BankData oldBankData = oldUm.add(new BankData());
                        oldBankData.setDate(oldTBDate);
                        oldBankData.setBankCode(apcashh.getBankName_());
                        oldBankData.setEndExRate(apcashh.getExRate_());
                        if (amount > 0) {
                            oldBankData.setOutAmount(amount * -1);
                            oldBankData.setLocalEndAmount(oriAmount);
                        } else {
                            oldBankData.setInAmount(amount);
                            oldBankData.setLocalEndAmount(oriAmount * -1);
                        }
                        // 变更时间后增加新的流水
                        BankData newBankData = newUm.add(new BankData());
                        newBankData.setDate(newTBDate);
                        newBankData.setBankCode(apcashh.getBankName_());
                        newBankData.setEndExRate(apcashh.getExRate_());
                        if (amount > 0) {
                            newBankData.setOutAmount(amount);
                            newBankData.setLocalEndAmount(oriAmount * -1);
                        } else {
                            newBankData.setInAmount(amount * -1);
                            newBankData.setLocalEndAmount(oriAmount);
                        }
                        // Same condition as the Amount_ branch. The remainder test uses the one
                        // stored value for both entries.
                        if (apcashh.getOffset_() && apcashh.getPayType_() == 0) {
                            APAmountData oldApData = oldUm.add(new APAmountData());
                            oldApData.setObjCode(apcashh.getObjCode_());
                            oldApData.setDate(oldTBDate);
                            oldApData.setCurrency(apcashh.getCurrency_());
                            oldApData.setDiffAmount(amount * -1);
                            if (remainAmount == 0) {
                                oldApData.setBillAmount(amount);
                                oldApData.setBackCrCpAmount(amount * -1);
                            }
                            APAmountData newApData = newUm.add(new APAmountData());
                            newApData.setObjCode(apcashh.getObjCode_());
                            newApData.setDate(newTBDate);
                            newApData.setCurrency(apcashh.getCurrency_());
                            newApData.setDiffAmount(amount);
                            if (remainAmount == 0) {
                                newApData.setBillAmount(amount * -1);
                                newApData.setBackCrCpAmount(amount);
                            }
                        }
                    }
                    // 应付对账单
                    if (!Utils.isEmpty(apcashh.getBillNo_())) {
                        String billNo = apcashh.getBillNo_();
                        // The statement is reread and throws DataQueryException if absent. Its
                        // date follows the payment even within the same month.
                        EntityOne<CPBillHEntity> cph = EntityOne.open(handle, CPBillHEntity.class, billNo).isEmptyThrow(() -> new DataQueryException(Lang.as("找不到应付对账单：%s"), billNo));
                        CPBillHEntity cpHEntity = cph.get();
                        cpHEntity.setTBDate_(newTBDate);
                        cpHEntity.post();
                        // 判断月份是否变更
                        if (newTBDate.subtract(Datetime.DateType.Month, oldTBDate) != 0) {
                            EntityMany<CPBillBEntity> cpb = EntityMany.open(handle, CPBillBEntity.class, billNo);
                            // 判断期初对账导入的不生成应付流水
                            CpbillTypeEntity entityCpType = SvrCpBillType.getCpType(handle, cpHEntity.getCpBillType_());
                            boolean isCpInit = entityCpType.getEnable_init_();
                            for (CPBillBEntity item : cpb) {
                                if (item.getAPStatus_() == CPBillBEntity.APStatusEnum.待冲账 && !isCpInit) {
                                    APAmountData oldCpData = oldUm.add(new APAmountData());
                                    oldCpData.setObjCode(cpHEntity.getSupCode_());
                                    oldCpData.setDate(oldTBDate);
                                    oldCpData.setCurrency(cpHEntity.getCurrency_());
                                    oldCpData.setBillAmount(item.getAmount_() * -1);
                                    oldCpData.setAddCrCpAmount(item.getAddAmount_() * -1);
                                    oldCpData.setBackCrCpAmount(item.getReduceAmount_() * -1);

                                    APAmountData newCpData = newUm.add(new APAmountData());
                                    newCpData.setObjCode(cpHEntity.getSupCode_());
                                    newCpData.setDate(newTBDate);
                                    newCpData.setCurrency(cpHEntity.getCurrency_());
                                    newCpData.setBillAmount(item.getAmount_());
                                    newCpData.setAddCrCpAmount(item.getAddAmount_());
                                    newCpData.setBackCrCpAmount(item.getReduceAmount_());
                                }
                            }
                        }
                    }

                    // The old month is executed first, then the new month. When the months are
                    // equal and no statement is linked, both managers carry no entries.
                    oldUm.execute();
                    newUm.execute();

                    // 若无会计凭证，则重新产生会计凭证
                    if (Utils.isEmpty(head.get().getToAccNo_())) {
                        QueueAccSource queueSource = getQueueAccSource(head.current());
                        String sourceClass = queueSource.getSourceClass();
                        EntityOne<AcSourceDataEntity> entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, caH.getString("src_no_"));
                        if (entityOne.isPresent()) {
                            AcSourceDataEntity dataEntity = entityOne.get();
                            QueueAccSource source = SpringBean.get(sourceClass);
                            DataRow msg = new DataRow().setJson(dataEntity.getData_());
                            // Here the stored data keeps its amount, and only tbDate is replaced
                            // with the new date.
                            msg.setValue("tbDate", newTBDate);
                            AccTransferModeExecute execute = new AccTransferModeExecute();
                            execute.createData(handle, source, caH.getString("src_no_"));
                            execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
                            execute.refresh(msg);
                        }
                    }
                }
            }
        }
    }

    // 判断生成哪种会计凭证模板
    private static QueueAccSource getQueueAccSource(DataRow headIn) {
        // BankName_ equal to the name of either acceptance-bill type selects the bill voucher
        // source; every other value uses the default source.
        if (ArBillEntity.BillTypeEnum.银行承兑汇票.name().equals(headIn.getString("BankName_"))
                || ArBillEntity.BillTypeEnum.商业承兑汇票.name().equals(headIn.getString("BankName_"))) {
            return SpringBean.get(QueueAccSourceAP_Bill.class);
        }
        return SpringBean.get(QueueAccSourceAP_Default.class);
    }
    // 获取变更字段的显示名称
    @Override
    public String getChangeName(String changeField, ChangeFactory.ChangeTypeEnum type) {
        // Returns a display name for each changeable field with a matching type, and an empty
        // string otherwise.
        if ("Amount_".equals(changeField) && type == ChangeFactory.ChangeTypeEnum.单据身) {
            return Lang.as("付款金额");
        } else if ("Subject_".equals(changeField) && type == ChangeFactory.ChangeTypeEnum.单据身) {
            return Lang.as("摘要");
        } else if ("TBDate_".equals(changeField) && type == ChangeFactory.ChangeTypeEnum.单据头) {
            return Lang.as("付款日期");
        }
        return "";
    }
    // 获取可变更的字段
    @Override
    public List<String> changeField(ChangeFactory.ChangeTypeEnum type) {
        // Line changes allow Amount_ and Subject_, and header changes allow only TBDate_. Any
        // other type gets an empty list.
        List<String> changField = new ArrayList<>();
        if (type == ChangeFactory.ChangeTypeEnum.单据身) {
            changField.add("Amount_");
            changField.add("Subject_");
        } else if (type == ChangeFactory.ChangeTypeEnum.单据头) {
            changField.add("TBDate_");
        }
        return changField;
    }
    // 判断变更内容是否符合规则
    @Override
    public void notEmptyField(String value, String field, ChangeFactory.ChangeTypeEnum type) throws DataValidateException {
        // Only TBDate_ on the header and Amount_ on lines must be non-empty. Subject_ and unknown
        // fields pass with any value.
        String name = getChangeName(field, type);
        if (type == ChangeFactory.ChangeTypeEnum.单据头) {
            if ("TBDate_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        } else if (type == ChangeFactory.ChangeTypeEnum.单据身) {
            if ("Amount_".equals(field)) {
                DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), name), Utils.isEmpty(value));
            }
        }
    }
}
