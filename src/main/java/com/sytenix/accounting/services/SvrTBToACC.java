/*
 * Moves business documents recorded in the source-data table (AcSourceDataEntity, keyed by source
 * class and document number) into accounting vouchers and back out again. Most public entries walk
 * the input rows, reject any whose month falls before the opening month, then build a voucher
 * through FinancialDocument, delete one through FinanceTools, or rewrite the state directly. After
 * each change the source row's acc_no_ and state_ are written back, and the QueueAccSource bean
 * registered under the source class is called with toNo, toAccNo and toAcc so the business table
 * follows. Outcomes are reported as Result_ messages in the returned DataSet, and several entries
 * finish by releasing the current calendar month's general-ledger lock when TAppTBToACC.checkAllTB
 * allows it.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageData;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AcSourceDataEntity.StateEnum;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.accounting.entity.AcTranDraftEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.FinancialDocument;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.TAppBookRecord;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * Prototype scope makes Spring create a fresh instance for every lookup of this bean.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-18")
public class SvrTBToACC extends CustomService {

    /**
     * 业务单据生成会计凭证
     */
    public DataSet createAcc(IHandle handle, DataSet dataIn) throws ParseException, DataException {
        // Collects per-document messages; the head holds a single Result_, so a later failure
        // message replaces an earlier one.
        DataSet dataOut = new DataSet();
        // One transaction spans every document in the batch plus the month-lock release, and is
        // committed only after all of them have run.
        try (Transaction tx = new Transaction(this)) {
            // An optional head field; when it is filled, every row is posted to that month instead
            // of its own document date.
            String yearMonth = dataIn.head().getString("YearMonth");
            while (dataIn.fetch()) {
                // 根据业务单据号生成凭证流水
                String sourceClass = dataIn.getString("source_class_");
                String tbNo = dataIn.getString("tb_no_");
                FastDate Ym = dataIn.getFastDate("tb_date_");
                // 如果选了会计年月，则使用该年月生成会计凭证
                if (!Utils.isEmpty(yearMonth)) {
                    // For example, YearMonth "202403" sends a document dated in May into the March
                    // voucher period.
                    Ym = new FastDate(yearMonth);
                }
                // 判断业务单据日期 是否 大于等于 期初开帐日期
                if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                    dataOut.head().setValue("Result_", tbNo + Lang.as("：业务单据日期小于期初开帐日期，不允许抛转！"));
                } else {
                    // Rows before the opening month are skipped with a message, and the loop
                    // carries on with the next row.
                    createOneAcc(handle, dataOut, sourceClass, tbNo, Ym);
                }
            }

            // 释放总账月结
            String ym = new Datetime().getYearMonth();
            // The lock check uses today's month, not the months of the posted documents.
            if (TAppTBToACC.checkAllTB(this, ym)) {
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }

            tx.commit();
        }

        return dataOut.setState(1);
    }

    /**
     * The FastDate from the caller is passed on as a Datetime, the type getCreateToAcc expects.
     */
    private void createOneAcc(IHandle handle, DataSet dataOut, String sourceClass, String tbNo, Datetime yearMonth)
            throws DataException {
        // The source class string is used as the bean name, so each source class must have a
        // QueueAccSource bean registered under it.
        var qSource = Application.getBean(sourceClass, QueueAccSource.class);
        getCreateToAcc(handle, qSource, dataOut, sourceClass, tbNo, yearMonth);
    }

    /**
     * Undoes the voucher for each listed document; the date check uses the document's own date,
     * since there is no YearMonth override here.
     */
    public DataSet deleteAcc(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataSet = new DataSet();
        while (dataIn.fetch()) {
            // 根据业务单据号删除凭证流水
            String sourceClass = dataIn.getString("source_class_");
            String tbNo = dataIn.getString("tb_no_");
            FastDate Ym = dataIn.getFastDate("tb_date_");
            // 判断业务单据日期 是否 大于等于 期初开帐日期
            if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                dataSet.head().setValue("Result_", tbNo + Lang.as("：业务单据日期小于期初开帐日期，不允许撤销抛转！"));
            } else {
                deleteOneAcc(handle, dataSet, sourceClass, tbNo);
            }
        }

        return dataSet.setState(1);
    }

    /**
     * Undoes by voucher number rather than by document: each input row names a source class and
     * acc_no_, and every source row sharing both is reversed.
     */
    public DataSet deleteAccByAccNo(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataSet = new DataSet();
        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            // 获取会计凭证号
            String accNo = dataIn.getString("acc_no_");
            // Every source row of that class linked to this voucher is loaded, so all of them are
            // walked by the loop below.
            var many = EntityMany.open(handle, AcSourceDataEntity.class, (SqlWhere where) -> {
                where.eq("source_class_", sourceClass);
                where.eq("acc_no_", accNo);
            });
            // A separate transaction per input row, so vouchers named in earlier rows stay
            // committed even if a later row throws.
            try (Transaction tx = new Transaction(handle)) {
                for (var item : many) {
                    Datetime Ym = item.getTb_date_();
                    // 判断业务单据日期 是否 大于等于 期初开帐日期
                    if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                        dataSet.head().setValue("Result_", item.getTb_no_() + Lang.as("：业务单据日期小于期初开帐日期，不允许撤销抛转！"));
                        continue;
                    }

                    // Uses deleteToAcc, which leaves rows of other source classes on the same
                    // voucher untouched, unlike getDeleteToAcc.
                    deleteToAcc(handle, dataSet, sourceClass, item.getTb_no_());
                }

                tx.commit();
            }
        }

        return dataSet.setState(1);
    }

    /**
     * Undo path used by deleteAcc; it also resets any other source rows tied to the same voucher.
     */
    private void deleteOneAcc(IHandle handle, DataSet dataOut, String sourceClass, String tbNo) throws DataException {
        var qSource = Application.getBean(sourceClass, QueueAccSource.class);
        getDeleteToAcc(handle, qSource, dataOut, sourceClass, tbNo);
    }

    /**
     * Returns false on each early exit and true only after the voucher is saved, the source row is
     * marked 已抛转 and the business table is notified.
     */
    private boolean getCreateToAcc(IHandle handle, QueueAccSource qSource, DataSet dataOut, String sourceClass,
            String tbNo, Datetime yearMonth) throws DataException {
        // 根据来源数据中心的源单据号获取数据
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });

        // 判断单据是否存在于来源数据中心表中
        if (dataEntity.isEmpty()) {
            dataOut.head().setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return false;
        }
        // The entity is keyed by source class plus document number, so at most one source row
        // matches.
        var sourceData = dataEntity.get();

        // 判断单据是否生效
        var data = new DataRow().setJson(sourceData.getData_());
        // A document without a tb_state_ in its JSON data is treated as effective; only an
        // explicit non-生效 value blocks it.
        if (data.hasValue("tb_state_") &&
                data.getEnum("tb_state_", TbStateEnum.class) != TbStateEnum.生效) {
            dataOut.head().setValue("Result_", String.format(Lang.as("业务单据：%s 未生效，抛转失败！"), tbNo));
            return false;
        }

        // The output row is appended only after the existence and effectiveness checks, so those
        // two failures leave no detail row.
        dataOut.append();

        // 判断单据是否已抛转过会计凭证
        if (sourceData.getState_() == StateEnum.已抛转) {
            dataOut.head().setValue("Result_", tbNo + Lang.as("此单号已抛转会计凭证，请核查！"));
            return false;
        }

        // 根据来源数据中心表的单据号生成凭证流水
        DataRow dataRow = new DataRow();
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        // toAccBook fills dataRow, which is later reused as the notification sent to the business
        // table.
        if (!abr.toAccBook(sourceData, dataRow, yearMonth, abr)) {
            return false;
        }
        // The voucher number assigned when saving is read back from the same FinancialDocument
        // instance that built it.
        String accNo = abr.getAccNo();

        // 回写凭证状态和凭证号到来源数据中心表
        dataEntity.update(
                item -> {
                    // Linking the row to the voucher and setting 已抛转 makes a second run stop at
                    // the already-posted check above.
                    item.setAcc_no_(accNo);
                    item.setState_(StateEnum.已抛转);
                });

        // 更新业务表
        dataOut.setValue("Result_", Lang.as("执行成功！"));
        // toAcc 1 tells the business table that the document is now posted, with toAccNo naming
        // the voucher.
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", accNo);
        dataRow.setValue("toAcc", 1);
        // The notification runs synchronously through execute, inside the caller's transaction.
        qSource.execute(handle, dataRow, new MessageData());

        return true;
    }

    /**
     * Delete path that also resets sibling source rows which share this voucher, because deleting
     * the voucher removes their entries as well.
     */
    private void getDeleteToAcc(IHandle handle, QueueAccSource qSource, DataSet dataOut, String sourceClass,
            String tbNo) throws DataException {
        // 根据来源数据中心的源单据号获取数据
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });

        // The output row is appended before the existence check, so every document gets a detail
        // row whatever the outcome.
        dataOut.append();

        // 判断单据是否存在于来源数据中心表中
        if (dataEntity.isEmpty()) {
            dataOut.head().setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return;
        }

        // Rows still 待抛转 have no voucher; the method returns silently and leaves the appended row
        // without a Result_.
        var sourceData = dataEntity.get();

        // 待抛转不需要撤销
        if (sourceData.getState_() == StateEnum.待抛转)
            return;

        // 根据来源数据中心表的凭证号删除凭证流水
        if (!FinanceTools.deleteAccBook(this, sourceData.getAcc_no_())) {
            dataOut.head().setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
            return;
        }

        // 回写状态和凭证号到来源数据中心表
        dataEntity.update(
                item -> {
                    // The voucher number is cleared on the entity, but sourceData still holds the
                    // old number and is used for the sibling lookup below.
                    item.setAcc_no_("");
                    item.setState_(StateEnum.待抛转);
                });

        // 更新业务表
        dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));

        var dataRow = new DataRow();
        // getSubject fills the business-type subject into dataRow before the document fields are
        // added.
        FinancialDocument.getSubject(sourceData.getTb_(), dataRow);
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", "");
        dataRow.setValue("toAcc", 0);
        qSource.execute(handle, dataRow, new MessageData());

        // 重置同一凭证下的其它源单
        var array = EntityMany.open(handle, AcSourceDataEntity.class, (SqlWhere where) -> {
            where.eq("acc_no_", sourceData.getAcc_no_());
            where.neq("tb_no_", sourceData.getTb_no_());
        });
        // Siblings are rows with the same voucher number but a different document number, such as
        // other documents merged in a combined posting.
        if (!array.isEmpty()) {
            array.updateAll(item -> {
                // 回写状态和凭证号到来源数据中心表
                item.setAcc_no_("");
                item.setState_(StateEnum.待抛转);

                // 更新子单的相关业务单据
                var source = Application.getBean(item.getSource_class_(), QueueAccSource.class);
                var headIn = new DataRow();
                FinancialDocument.getSubject(item.getTb_(), headIn);
                headIn.setValue("toNo", item.getTb_no_());
                // acc_no_ was cleared on the line above, so toAccNo is sent as an empty string.
                headIn.setValue("toAccNo", item.getAcc_no_());
                headIn.setValue("toAcc", 0);
                source.execute(handle, headIn, new MessageData());
            });
        }
    }

    /**
     * Same steps as getDeleteToAcc without the sibling reset; deleteAccByAccNo reaches each
     * sibling through its own loop instead.
     */
    private void deleteToAcc(IHandle handle, DataSet dataOut, String sourceClass, String tbNo) throws DataException {
        var qSource = Application.getBean(sourceClass, QueueAccSource.class);

        // 根据来源数据中心的源单据号获取数据
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });

        // Appended before the checks, one detail row per document processed.
        dataOut.append();

        // 判断单据是否存在于来源数据中心表中
        if (dataEntity.isEmpty()) {
            dataOut.head().setValue("Result_", tbNo + Lang.as("单号执行失败未找到，请核查！"));
            return;
        }

        var sourceData = dataEntity.get();

        // 待抛转不需要撤销
        if (sourceData.getState_() == StateEnum.待抛转)
            return;

        // 根据来源数据中心表的凭证号删除凭证流水
        if (!FinanceTools.deleteAccBook(this, sourceData.getAcc_no_())) {
            dataOut.head().setValue("Result_", tbNo + Lang.as("撤销并删除会计凭证失败！"));
            return;
        }

        // 回写状态和凭证号到来源数据中心表
        dataEntity.update(
                item -> {
                    item.setAcc_no_("");
                    item.setState_(StateEnum.待抛转);
                });

        // 更新业务表
        dataOut.setValue("Result_", Lang.as("撤销并删除成功！"));
        DataRow dataRow = new DataRow();
        FinancialDocument.getSubject(sourceData.getTb_(), dataRow);
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", "");
        dataRow.setValue("toAcc", 0);
        qSource.execute(handle, dataRow, new MessageData());
    }

    /**
     * 更新来源单据的抛转状态并通知业务表
     */
    public DataSet updateAllToAcc(IHandle handle, DataSet dataIn) throws TBNotSupportException, ParseException,
            WorkingException {
        DataSet dataOut = new DataSet();

        // ToAcc_ is read as the ordinal of the StateEnum to set, so it must lie within the range
        // of StateEnum.values() or the lookup in updateOneToAcc throws.
        int toAcc = dataIn().head().getInt("ToAcc_");

        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            String tbNo = dataIn.getString("tb_no_");
            FastDate Ym = dataIn.getFastDate("tb_date_");
            // 判断业务单据日期 是否 大于等于 期初开帐日期
            if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                dataOut.head()
                        .setValue("Result_", tbNo + Lang.as("：业务单据日期小于期初开帐日期，不允许转待抛转！"));
            } else {
                var qSource = Application.getBean(sourceClass, QueueAccSource.class);
                // Changes state only; no voucher is created or deleted here.
                updateOneToAcc(handle, tbNo, toAcc, qSource, sourceClass);
            }
        }

        // 释放总账月结
        String ym = new Datetime().getYearMonth();
        if (TAppTBToACC.checkAllTB(this, ym)) {
            TAppACLockedSet.UpdateLockStatus(this, ym, false);
        }

        return dataOut.setState(1);
    }

    /**
     * 重新发送到会计队列生成会计凭证
     */
    public DataSet remodifyToAcc(IHandle handle, DataSet dataIn) throws TBNotSupportException, ParseException,
            WorkingException {
        DataSet dataOut = new DataSet();

        while (dataIn.fetch()) {
            String sourceClass = dataIn.getString("source_class_");
            String tbNo = dataIn.getString("tb_no_");
            FastDate Ym = dataIn.getFastDate("tb_date_");
            // 判断业务单据日期 是否 大于等于 期初开帐日期
            if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                dataOut.head()
                        .setValue("Result_", tbNo + Lang.as("：业务单据日期小于期初开帐日期，不允许转待抛转！"));
            } else {
                var source = EntityQuery.findOne(handle, AcSourceDataEntity.class, sourceClass, tbNo);
                if (source.isPresent()) {
                    var source2 = source.get();
                    var qSource = Application.getBean(sourceClass, QueueAccSource.class);
                    if (qSource != null) {
                        ITransferAcc bean;
                        // When the source has a CRCP value, the transfer bean is selected by both
                        // the document type and that CRCP type, otherwise by the document type
                        // alone.
                        if (qSource.getCRCP() != null) {
                            bean = ITransferAcc.getBean(qSource.getTB(), TBType.of(qSource.getCRCP()));
                        } else {
                            bean = ITransferAcc.getBean(qSource.getTB());
                        }
                        // Re-queues the document with its stored date and state, so the voucher is
                        // rebuilt asynchronously rather than inside this call.
                        bean.sendToAccQueue(handle, tbNo, source2.getTb_date_().toFastDate(), qSource.getTB(),
                                source2.getTb_state_());

                    }
                }
            }
        }

        // 释放总账月结
        String ym = new Datetime().getYearMonth();
        if (TAppTBToACC.checkAllTB(this, ym)) {
            TAppACLockedSet.UpdateLockStatus(this, ym, false);
        }

        return dataOut.setState(1);
    }

    /**
     * Sets the state by ordinal and clears the voucher number without deleting any voucher, then
     * notifies the business table with the same toAcc value.
     */
    private void updateOneToAcc(IHandle handle, String tbNo, int toAcc, QueueAccSource qSource, String sourceClass) {
        // 获取单据来源的凭证号
        var dataEntity = EntityOne.open(handle, AcSourceDataEntity.class, new String[] { sourceClass, tbNo });

        // 回写状态和凭证号到来源数据中心表
        dataEntity.update(item -> {
            item.setAcc_no_("");
            // toAcc picks the enum constant by position, so its meaning follows the declaration
            // order of StateEnum.
            item.setState_(StateEnum.values()[toAcc]);
        });

        // 更新业务表
        DataRow dataRow = new DataRow();
        // Reads the source row after the update to derive the subject for the notification.
        FinancialDocument.getSubject(dataEntity.get().getTb_(), dataRow);
        dataRow.setValue("toNo", tbNo);
        dataRow.setValue("toAccNo", "");
        dataRow.setValue("toAcc", toAcc);
        qSource.execute(handle, dataRow, new MessageData());
    }

    /**
     * 组合总帐-单据制单
     * 
     * @param handle  传入的handle
     * @param dataIn  传入的dataSet
     * @return dataOut
     */
    public DataSet createTBAcc(IHandle handle, DataSet dataIn) throws ParseException, DataException {
        DataSet dataOut = new DataSet();

        try (Transaction tx = new Transaction(this)) {
            String yearMonth = dataIn.head().getString("YearMonth");
            // Month key to document numbers, used to query the source rows for one combined
            // voucher.
            Map<String, List<String>> maps = new HashMap<>();
            // Same month key to "sourceClass`tbNo" pairs, used to notify each business table after
            // posting.
            Map<String, List<String>> sources = new HashMap<>();

            // 注意：组合抛转的时候可能它们的单据类别和部门都匹配，但单据来源不一样！
            Set<String> tbNoSourceSet = new HashSet<>();

            // 根据日期先进行分组推送
            while (dataIn.fetch()) {
                // 读取单据号、日期与来源
                String tbNo = dataIn.getString("tb_no_");
                FastDate Ym = dataIn.getFastDate("tb_date_");
                String sourceClass = dataIn.getString("source_class_");
                // 如果选了会计年月，则使用该年月生成会计凭证
                if (!Utils.isEmpty(yearMonth)) {
                    Ym = new FastDate(yearMonth);
                }
                // 判断业务单据日期 是否 大于等于 期初开帐日期
                if (AccGeneralInitYearMonth.isLtAccOpening(handle, Ym.getYearMonth())) {
                    dataOut.head().setValue("Result_", tbNo + Lang.as("：业务单据日期小于期初开帐日期，不允许抛转！"));
                    // One row before the opening month stops the whole batch and returns before
                    // tx.commit() is reached.
                    return dataOut.setState(1);
                }

                // Documents are grouped by month, so one combined voucher is produced per month;
                // with YearMonth filled every row lands in a single group.
                String key = Ym.getYearMonth();
                if (!maps.containsKey(key)) {
                    List<String> lists = new ArrayList<>();
                    List<String> lists1 = new ArrayList<>();
                    lists.add(tbNo);
                    lists1.add(sourceClass + "`" + tbNo);
                    maps.put(key, lists);
                    sources.put(key, lists1);
                } else {
                    List<String> lists = maps.get(key);
                    List<String> lists1 = sources.get(key);
                    lists.add(tbNo);
                    lists1.add(sourceClass + "`" + tbNo);
                }
                // The set covers every month; combined with each group's tb_no_ query it picks out
                // only the exact source-class and document pairs that were selected.
                tbNoSourceSet.add(sourceClass + "`" + tbNo);
            }

            // 按分组进行推送
            for (Map.Entry<String, List<String>> entry : maps.entrySet()) {
                // Each group is rebuilt into a FastDate from its month key, and toTBAccBook later
                // moves it to the month end.
                FastDate Ym = new FastDate(entry.getKey());
                createOneTBAcc(handle, dataOut, entry.getValue(), sources.get(entry.getKey()), Ym, tbNoSourceSet);
            }
            // 释放总账月结
            String ym = new Datetime().getYearMonth();
            if (TAppTBToACC.checkAllTB(this, ym)) {
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }

            tx.commit();
        }

        return dataOut.setState(1);
    }

    private void createOneTBAcc(IHandle handle, DataSet dataOut, List<String> tbNos, List<String> sources,
            FastDate yearMonth, Set<String> tbNoSourceSet)
            throws DataException {
        getTBCreateToAcc(handle, dataOut, tbNos, sources, yearMonth, tbNoSourceSet);
    }

    /**
     * Returns false, and posts nothing for the month, if any selected document is not effective or
     * the voucher cannot be built.
     */
    private boolean getTBCreateToAcc(IHandle handle, DataSet dataOut, List<String> tbNos, List<String> sources,
            FastDate yearMonth, Set<String> tbNoSourceSet) throws DataException {
        // 判断单据是否生效
        var dataEntity = EntityMany.open(handle, AcSourceDataEntity.class,
                (SqlWhere where) -> where.in("tb_no_", tbNos));
        // The query matches on tb_no_ alone and may return rows from other source classes; for
        // example, if AB001 exists for classes X and Y but only X was chosen, the Y row is fetched
        // but skipped.
        var dataSet = dataEntity.dataSet();
        while (dataSet.fetch()) {
            var data = new DataRow().setJson(dataSet.getString("data_"));
            String tbNo = dataSet.getString("tb_no_");
            String sourceClass = dataSet.getString("source_class_");
            // Only the selected pairs are checked for effectiveness; rows from other source
            // classes are ignored.
            if (tbNoSourceSet.contains(sourceClass + "`" + tbNo)) {
                if (data.hasValue("tb_state_") &&
                        data.getEnum("tb_state_", TbStateEnum.class) != TbStateEnum.生效) {
                    dataOut.head()
                            .setValue("Result_", String.format(Lang.as("业务单据：%s 未生效，抛转失败！"), tbNo));
                    return false;
                }
            }
        }

        // A single FinancialDocument gathers the entries of every document in the month group into
        // one voucher.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        DataRow dataRow = new DataRow();

        // 根据单据号生成凭证流水
        if (!toTBAccBook(dataEntity, dataOut, dataRow, yearMonth, abr, tbNoSourceSet))
            return false;
        // All selected rows in the group share this one voucher number.
        String accNo = abr.getAccNo();

        // 回写凭证状态和凭证号到来源数据中心表
        dataEntity.updateAll(
                item -> {
                    // The same filter as above keeps rows from unselected source classes
                    // unchanged.
                    if (tbNoSourceSet.contains(item.getSource_class_() + "`" + item.getTb_no_())) {
                        item.setAcc_no_(accNo);
                        item.setState_(StateEnum.已抛转);
                    }
                });

        // 更新业务表
        for (String str : sources) {
            // Splits on the backtick used when the pairs were built; split[0] is the bean name and
            // split[1] the document number.
            String[] split = str.split("`");
            QueueAccSource qSource = Application.getBean(split[0], QueueAccSource.class);
            // dataRow is reused for each notification, so its toNo, toAccNo and toAcc values are
            // overwritten on every pass.
            FinancialDocument.getSubject(qSource.getTB().name(), dataRow);
            dataRow.setValue("toNo", split[1]);
            dataRow.setValue("toAccNo", accNo);
            dataRow.setValue("toAcc", 1);
            qSource.execute(handle, dataRow, new MessageData());
        }

        return true;
    }

    /**
     * Builds the combined voucher: header fields come from the first source row, entries are
     * summed per document, merged by key, then checked and saved.
     */
    private boolean toTBAccBook(EntityMany<AcSourceDataEntity> dataEntity, DataSet dataOut, DataRow dataRow,
            FastDate yearMonth, FinancialDocument abr, Set<String> tbNoSourceSet) throws DataException {
        // The subject comes from the first row's business type, and the next line lets that row's
        // own subject_ override it when it is not empty.
        abr.setSubject(FinancialDocument.getSubject(dataEntity.get(0).getTb_(), dataRow));
        if (!Utils.isEmpty(dataEntity.get(0).getSubject_())) {
            abr.setSubject(dataEntity.get(0).getSubject_());
        }
        abr.setTBNo(dataEntity.get(0).getTb_no_());
        // The voucher date is the last day of the group's month.
        abr.setTBDate(yearMonth.toMonthEof().toFastDate());

        // Merge key to the entry already added, so matching draft lines across documents update
        // one entry instead of adding another.
        Map<String, TAppBookRecord> recordMap = new HashMap<>();
        // A one-element array, because a local variable captured by the lambda must be effectively
        // final and cannot be reassigned.
        boolean[] failed = { false };

        dataEntity.forEach(sourceData -> {
            String tb_no_ = sourceData.getTb_no_();
            String sourceClass = sourceData.getSource_class_();
            if (tbNoSourceSet.contains(sourceClass + "`" + tb_no_)) {
                var dataSet = EntityMany
                        .open(this, AcTranDraftEntity.class, new String[] { sourceClass, tb_no_ }).dataSet();
                // Credit and debit totals of this document's draft lines, compared after rounding
                // to decide whether it may be posted.
                double crAmount = 0;
                double drAmount = 0;
                while (dataSet.fetch()) {
                    crAmount += dataSet.getDouble("cr_amount_");
                    drAmount += dataSet.getDouble("dr_amount_");
                }

                // 借贷不相等，则不能抛转
                crAmount = Utils.roundTo(crAmount, -2);
                // Both totals are rounded the same way so floating-point sums compare as equal;
                // for example, credits 60 + 40 and a debit of 100 pass, while a debit of 99.99
                // fails.
                drAmount = Utils.roundTo(drAmount, -2);
                if (crAmount != drAmount) {
                    dataOut.head().setValue("Result_", Lang.as("借贷不平，无法抛转！"));
                    failed[0] = true;
                    // This return only leaves the lambda for the current document. The failure
                    // flag set here makes the check after the loop fail the whole month
                    // group, so no voucher is saved.
                    return;
                }

                // Rewinds the draft lines after the totals loop so they can be read again to build
                // entries.
                dataSet.first();
                while (dataSet.fetch()) {
                    double amount = dataSet.getDouble("cr_amount_");
                    // drCr true means the line is a credit; a line with a zero credit is read as a
                    // debit, and one with both amounts zero is skipped.
                    boolean drCr = true;

                    // 当贷方为零，则取借方数据
                    if (amount == 0) {
                        amount = dataSet.getDouble("dr_amount_");
                        drCr = false;
                    }

                    // 忽略当前帐目
                    if (amount == 0) {
                        continue;
                    }

                    String subject = dataSet.getString("subject_");
                    String itemCode = dataSet.getString("item_code_");
                    String objCode = dataSet.getString("obj_code_");
                    String cashCode = dataSet.getString("cash_code_");
                    Double num = dataSet.getDouble("num_");
                    // The slice Utils.copy takes from the draft's tb_no_ becomes part of the merge
                    // key.
                    String tb = Utils.copy(dataSet.getString("tb_no_"), 1, 2);
                    try {
                        String acc_code_ = dataSet.getString("acc_code_");
                        // For example, two credit lines of 100 and 50 with the same prefix,
                        // account, item, object and subject produce one entry of 150.
                        String key = tb + acc_code_ + itemCode + objCode + drCr + subject;

                        // 单别、科目、项目、对象、借贷方向及摘要都相同的金额合并为一条分录
                        if (!recordMap.containsKey(key)) {
                            recordMap.put(key, abr.addRecord(drCr, acc_code_, amount, cashCode, itemCode, objCode,
                                    subject, num));
                        } else {
                            TAppBookRecord record = recordMap.get(key);
                            // Amount and the side-specific total are updated together, so they
                            // stay in step for the merged entry.
                            record.Amount = Utils.roundTo(record.Amount + amount, -2);
                            if (drCr) {
                                record.CrAmount = Utils.roundTo(record.CrAmount + amount, -2);
                            } else {
                                record.DrAmount = Utils.roundTo(record.DrAmount + amount, -2);
                            }
                            // Quantities add up and the description keeps the latest subject,
                            // which is the same value as the key already holds.
                            record.Num += num;
                            record.Desc = subject;
                        }
                    } catch (DataValidateException | DataQueryException e) {
                        // The exception is stored in Result_ and marks the group as failed, but
                        // the remaining draft lines are still processed.
                        dataOut.head().setValue("Result_", e);
                        failed[0] = true;
                    }
                }
            }
        });

        // Any unbalanced document or failed entry rejects the whole month group before the voucher
        // is checked or saved.
        if (failed[0]) {
            return false;
        }
        DataRow data = new DataRow();
        // checkAcc reports its reason in data; a failure here is thrown rather than returned,
        // which ends the calling batch.
        boolean checkAcc = abr.checkAcc(data);
        if (!checkAcc) {
            throw new DataValidateException(data.getString("Result_"));
        }

        // The result of saveToBook becomes this method's result and decides whether the source
        // rows are marked posted.
        return abr.saveToBook(1);
    }

    /**
     * Resets every source row linked to the given voucher to 待抛转 and notifies each row's business
     * table; the voucher itself is not deleted here.
     */
    public void updateToAcc(IHandle handle, String accNo) {
        var acDataMany = EntityMany.open(handle, AcSourceDataEntity.class, (SqlWhere where) -> {
            where.eq("acc_no_", accNo);
        });

        if (!acDataMany.isEmpty()) {
            // Each row may belong to a different source class, so the queue bean is looked up per
            // row.
            acDataMany.updateAll(item -> {
                item.setAcc_no_("");
                item.setState_(StateEnum.待抛转);
                var sourceClass = item.getSource_class_();
                var source = Application.getBean(sourceClass, QueueAccSource.class);
                var dataRow = new DataRow();
                FinancialDocument.getSubject(item.getTb_(), dataRow);
                dataRow.setValue("toNo", item.getTb_no_());
                // acc_no_ was cleared just above, so toAccNo is sent empty.
                dataRow.setValue("toAccNo", item.getAcc_no_());
                dataRow.setValue("toAcc", 0);
                source.execute(handle, dataRow, new MessageData());
            });
        }
    }

    /**
     * Runs ServiceSign.buildSourceCode for this class; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTBToACC.class);
    }
}
