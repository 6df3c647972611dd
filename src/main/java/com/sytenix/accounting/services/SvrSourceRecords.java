/*
 * Serves the source business documents that wait to become accounting vouchers, and the voucher
 * draft lines built from them. search first runs refresh, which stores computed factors into each
 * source row's data_ JSON. It then queries ac_source_data, or a grouped join on the voucher header
 * in summary mode, lets factor filter and widen each row, and merges summary rows that share a
 * voucher number. Draft lines are keyed by source class, document number and sequence it_, and can
 * be read, edited, appended, deleted, reordered and saved; saving checks that debits equal
 * credits. Regeneration hands a row's data_ JSON and template group to AccTransferModeExecute, and
 * getNameByDataSet turns codes into names and rejects bad codes.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.accounting.queue.QueueHistoryTBCarry;
import com.sytenix.accounting.queue.data.HistoryTBCarryEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AcTemplateEntity;
import site.diteng.common.accounting.entity.AcTranDraftEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.PresetFactorEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Spring component whose public service methods take the session handle plus a head row or data
 * set; most return a DataSet whose state marks success, while modify returns true or throws.
 */
@Component
@LastModified(main = "王五", name = "赵六", date = "2024-04-18")
public class SvrSourceRecords implements IService {
    /**
     * Used only by refresh, to log a factor computation that failed without stopping the other
     * rows.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrSourceRecords.class);

    /**
     * Lists source rows for the screen. Input is a comma list of document types in tbType, a
     * state_, a rule_, a date range, optional filters and an optional search_text_. refresh runs
     * first so that the data_ JSON that factor reads already holds computed factors.
     */
    public DataSet search(IHandle handle, DataRow headIn) {

        // 刷新是否启用单据
        refresh(handle, headIn);

        // Splits the document types on commas, for example "AB,BG" becomes [AB, BG], and these
        // feed the in-filter on d.tb_.
        List<String> tbTypes = Arrays.stream(headIn.getString("tbType").split(",")).collect(Collectors.toList());
        // 源单状态
        int state = headIn.getInt("state_");
        // 凭证生单规则
        AcSourceDataEntity.RuleEnum rule = headIn.getEnum("rule_", AcSourceDataEntity.RuleEnum.class);
        // Summary mode applies only when the rule is 按单据类型生成汇总凭证 and state_ is 1. Every other
        // combination lists each source row on its own.
        boolean type = rule == AcSourceDataEntity.RuleEnum.按单据类型生成汇总凭证 && state == 1;
        MysqlQuery query = new MysqlQuery(handle);
        if (type) {
            // In summary mode each source row is joined to its voucher header in AC_TranH on
            // company and voucher number (TBNo_ equals acc_no_), which brings in the header's
            // Desc_ and allows amount_ to be summed.
            query.add("select d.tb_,d.tb_no_,d.source_class_,d.acc_no_,h.Desc_,d.state_,sum(d.amount_) amount_,data_");
            query.add("from %s h", "AC_TranH");
            query.add("inner join %s d", "ac_source_data", handle.getCorpNo());
            query.add("on h.CorpNo_=d.corp_no_ and h.TBNo_=d.acc_no_");
        } else {
            // In detail mode the source table is read alone, with the same alias d, so the filters
            // below work in both modes.
            query.add("select * from %s d", "ac_source_data");
        }
        // The company and the listed document types are always applied. The between call bounds
        // tb_date_ with tb_date_from and tb_date_to.
        var where = query.addWhere(headIn);
        where.eq("d.corp_no_", handle.getCorpNo());
        where.in("d.tb_", tbTypes);
        where.eq("d.tb_no_").eq("d.source_class_").eq("d.state_").eq("d.tb_state_")
                .between("d.tb_date_", headIn.getString("tb_date_from"), headIn.getString("tb_date_to"));
        // Adds a document-number match on search_text_ only when that text is given, using the All
        // link option.
        if (headIn.hasValue("search_text_"))
            where.AND().like("d.tb_no_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Grouping by source class and voucher number gives one row per pair, carrying the summed
        // amount_. A voucher fed by two source classes still yields two rows here, and those rows
        // are merged in the second pass.
        if (type)
            query.add("group by d.source_class_,d.acc_no_");
        query.openReadonly();

        // Holds one subject per document, keyed by source class and document number. It stays
        // empty in summary mode.
        Map<String, String> strMap = new HashMap<>();
        if (!type) {
            // 0.拿到单号
            List<String> tbNos = query.records().stream()
                    .map(item -> item.getString("tb_no_"))
                    .collect(Collectors.toList());
            // 1.获取对应凭证摘要
            if (tbNos.size() > 0) {
                // Reads the detail rows of the listed documents that have a non-empty Subject_.
                // Grouping by source class and document number leaves one row per document, so the
                // toMap below never sees the same pair twice.
                MysqlQuery query11 = new MysqlQuery(handle);
                query11.add("select * from %s", "ac_source_detail");
                var where11 = query11.addWhere();
                where11.eq("corp_no_", handle.getCorpNo());
                where11.in("tb_no_", tbNos);
                where11.isNull("Subject_", false);
                where11.neq("Subject_", "");
                where11.build();
                query11.add("group by source_class_,tb_no_");
                query11.openReadonly();
                // The map is built only when at least one detail row came back; otherwise the
                // empty map stays and every subject lookup below gives null.
                if (!query11.eof())
                    strMap = query11.records().stream()
                            .collect(Collectors.toMap(item -> {
                                // The key is the source class followed directly by the document
                                // number, and the loop below looks it up the same way.
                                return item.getString("source_class_") + item.getString("tb_no_");
                            }, item -> item.getString("subject_")));
            }
        }

        // First pass. Detail rows get their subject and the title of the QueueAccSource bean
        // registered under the row's source class. Summary rows have tb_no_ cleared, because one
        // row stands for many documents, and their tb_ code replaced by the TBType title. factor
        // may then delete the current row.
        while (query.fetch()) {
            String tb = query.getString("tb_");
            TBType of = TBType.of(tb);
            if (!type) {
                String sourceClass = query.getString("source_class_");
                String tbNo = query.getString("tb_no_");
                // Same key as the map, for example source class "A1" with number "BC100" looks up
                // "A1BC100". A document with no subject line gets null.
                query.setValue("subject_", strMap.get(sourceClass + tbNo));
                QueueAccSource bean = Application.getBean(sourceClass, QueueAccSource.class);
                query.setValue("source_title_", bean.getTitle());
            } else {
                query.setValue("tb_no_", "");
                query.setValue("tb_", of.title());
            }
            factor(handle, headIn, query);
        }
        // Rewinds so that the second pass starts from the first surviving row.
        query.first();
        // 合并相同的单据
        DataSet dataSet = new DataSet();
        // Second pass, which copies rows into the result. In summary mode locate moves the result
        // cursor onto an earlier row with the same voucher number; that row gets the new title
        // appended after a full-width comma and the amounts added. For example, titles T1 with
        // 100.5 and T2 with 20.25 become "T1，T2" with 120.75.
        while (query.fetch()) {
            if (type) {
                if (dataSet.locate("acc_no_", query.getString("acc_no_"))) {
                    // 代表有相同的
                    dataSet.setValue("tb_", dataSet.getString("tb_") + "，" + query.getString("tb_"));
                    // The sum is rounded at precision -4 so that repeated additions do not pile up
                    // floating-point noise.
                    dataSet.setValue("amount_", Utils.roundTo(query.getDouble("amount_") + dataSet.getDouble("amount_"), -4));
                    continue;
                }
            }
            dataSet.append();
            dataSet.copyRecord(query.current());
        }
        dataSet.first();
        // Rows in state 1 are shown newest voucher number first; other states keep query order.
        if (state == 1)
            dataSet.setSort("acc_no_ desc");
        return dataSet.setOk();
    }

    /**
     * Returns source rows filtered by whichever of source_class_, tb_no_ and acc_no_ are present.
     * Each row's data_ JSON is expanded into fields, and the raw JSON is kept in data and the
     * state in State_. With no matches it returns an empty set marked OK instead of state 1.
     */
    public DataSet detailsData(IHandle handle, DataRow headIn) {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        String accNo = headIn.getString("acc_no_");
        DataSet dataSet = new DataSet();
        EntityMany<AcSourceDataEntity> many = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            if (headIn.hasValue("source_class_"))
                where.eq("source_class_", sourceClass);
            if (headIn.hasValue("tb_no_"))
                where.eq("tb_no_", tbNo);
            if (headIn.hasValue("acc_no_"))
                where.eq("acc_no_", accNo);
        });
        if (many.isEmpty())
            return dataSet.setOk();
        for (AcSourceDataEntity entity : many) {
            // The JSON is parsed first so that its keys become the row's fields; data and State_
            // are then set on top and win over any keys with the same name.
            DataRow dataRow = new DataRow().setJson(entity.getData_());
            dataSet.append().copyRecord(dataRow);
            dataSet.setValue("data", entity.getData_());
            dataSet.setValue("State_", entity.getState_());
        }
        return dataSet.setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet detailsTemplate(IHandle handle, DataRow handIn) {
        String sourceClass = handIn.getString("source_class_");
        // Opens every template stored under the given source class and returns them without name
        // lookups.
        return EntityMany.open(handle, AcTemplateEntity.class, sourceClass).dataSet().setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    @DataValidate(value = "tb_no_", message = "单据编号不允许为空！")
    public DataSet detailsDetail(IHandle handle, DataRow headIn) throws WorkingException, DataQueryException, DataValidateException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        var entity = EntityMany.open(handle, AcTranDraftEntity.class, sourceClass, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单号 %s 的凭证草稿不存在！"), tbNo)));
        DataSet dataSet = entity.dataSet();
        // The entity data set has to be writable before getNameByDataSet can write names into it.
        dataSet.setReadonly(false);
        while (dataSet.fetch())
            getNameByDataSet(handle, dataSet);
        return dataSet.setState(1);
    }

    @DataValidate(value = "acc_no_", message = "会计凭证单号不允许为空！")
    public DataSet detailsDetailByAccNo(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*");
        query.add("from %s d", "ac_source_data");
        query.add("inner join %s b", "ac_source_detail");
        query.add("on d.corp_no_=b.corp_no_ and d.source_class_=b.source_class_ and d.tb_no_=b.tb_no_");
        var where = query.addWhere(headIn);
        where.eq("d.corp_no_", handle.getCorpNo())
                .eq("d.acc_no_").build();
        DataSet dataSet = query.openReadonly().disableStorage();
        // With no rows the empty query result itself is returned as OK.
        if (dataSet.eof())
            return dataSet.setOk();
        while (dataSet.fetch()) {
            // locate places the cursor of dataOut on the earlier line of the same group, so the
            // sums below land on that line. For example, debits of 30 and 70 in one group give one
            // line of 100.
            if (dataOut.locate("source_class_;acc_code_;obj_code_;item_code_", dataSet.getString("source_class_"),
                    dataSet.getString("acc_code_"), dataSet.getString("obj_code_"), dataSet.getString("item_code_"))) {
                if (Objects.equals(dataOut.getString("obj_code_"), dataSet.getString("obj_code_"))
                        && Objects.equals(dataOut.getString("item_code_"), dataSet.getString("item_code_"))) {
                    dataOut.setValue("dr_amount_", dataOut.getDouble("dr_amount_") + dataSet.getDouble("dr_amount_"));
                    dataOut.setValue("cr_amount_", dataOut.getDouble("cr_amount_") + dataSet.getDouble("cr_amount_"));
                    continue;
                }
            }
            // The first line of each group is appended and has its names resolved there, so names
            // are looked up once per group and any bad code throws.
            dataOut.append().copyRecord(dataSet.current());
            getNameByDataSet(handle, dataOut);
        }
        // Rounding at precision -2 runs only after all additions, so the sums themselves keep full
        // precision.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("dr_amount_", Utils.roundTo(dataOut.getDouble("dr_amount_"), -2));
            dataOut.setValue("cr_amount_", Utils.roundTo(dataOut.getDouble("cr_amount_"), -2));
        }
        dataOut.setSort("acc_code_");
        return dataOut.setState(1);
    }

    /**
     * Fills name columns on the current row of dataSet from its codes, and the caller must leave
     * the set writable. An account code without a match gets an empty name. Item, object and cash
     * codes must start with P, O and A and exist, or a DataValidateException naming the code stops
     * the caller. For example, item code "X01" fails even if such a record exists.
     */
    private static void getNameByDataSet(IHandle handle, DataSet dataSet) throws DataValidateException, DataQueryException {
        // 根据会计科目获取会计科目名称
        DataRow dataRow = dataSet.current();
        if (dataRow.hasValue("acc_code_")) {
            String code = dataRow.getString("acc_code_");
            dataSet.setValue("acc_name_", FinanceTools.getAccName(handle, code).orElse(""));
        }
        // 根据项目代码获取项目名称
        if (dataRow.hasValue("item_code_")) {
            String itemCode = dataRow.getString("item_code_");
            // get() gives null when no record has this code, and the check below treats that the
            // same as a wrong prefix.
            var itemEntity = EntityOne.open(handle, AccountingItemEntity.class, itemCode).get();
            if (!itemCode.startsWith("P") || itemEntity == null) {
                throw new DataValidateException(
                        String.format(Lang.as("项目代码：%s 错误！ 请去凭证模板维护设置正确项目代码"), itemCode));
            }
            String itemName = itemEntity.getName_();
            dataSet.setValue("item_name_", itemName);
        }
        // 根据对象代码获取对象名称
        if (dataRow.hasValue("obj_code_")) {
            String objCode = dataRow.getString("obj_code_");
            var objEntity = EntityOne.open(handle, AccountingObjEntity.class, objCode).get();
            if (!objCode.startsWith("O") || objEntity == null) {
                throw new DataValidateException(
                        String.format(Lang.as("对象代码：%s 错误！ 请去凭证模板维护设置正确对象代码"), objCode));
            }
            String objName = objEntity.getName_();
            dataSet.setValue("obj_name_", objName);
        }
        // 根据现金流量代码获取现金流量名称
        if (dataRow.hasValue("cash_code_")) {
            String cashCode = dataRow.getString("cash_code_");
            var flowEntity = EntityOne.open(handle, CashFlowEntity.class, cashCode).get();
            if (!cashCode.startsWith("A") || flowEntity == null) {
                throw new DataValidateException(
                        String.format(Lang.as("现金流量代码：%s 错误！ 请去凭证模板维护设置正确现金流量代码"), cashCode));
            }
            String cashName = flowEntity.getName_();
            dataSet.setValue("cash_name_", cashName);
        }
    }

    /**
     * Regenerates drafts for many documents. At least one of source_class_ or tb_nos_ is required.
     * Only rows in tb_state_ 生效 and state_ 待抛转 are regenerated, and each one goes through voucher
     * in turn.
     */
    public DataSet refreshBatchVoucher(IHandle handle, DataRow headIn) throws WorkingException {
        if (!headIn.hasValue("source_class_") && !headIn.hasValue("tb_nos_"))
            throw new WorkingException(Lang.as("凭证类或业务单号不允许为空！"));
        var eMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            if (headIn.hasValue("source_class_"))
                where.eq("source_class_", headIn.getString("source_class_"));
            if (headIn.hasValue("tb_nos_")) {
                // tb_nos_ is a comma list of class`number pairs, so "A1`BC100,A2`AR200" becomes
                // [[A1, BC100], [A2, AR200]], matched as pairs through inGroup.
                List<Object[]> list = Arrays.asList(headIn.getString("tb_nos_")
                        .split(",")).stream().map(m -> {
                    // An entry without a backtick makes index 1 fail with
                    // ArrayIndexOutOfBoundsException, which aborts the whole call.
                    return new Object[]{m.split("`")[0], m.split("`")[1]};
                }).collect(Collectors.toList());

                if (!Utils.isEmpty(list)) {
                    where.inGroup(Arrays.asList("source_class_", "tb_no_"), list);
                }
            }
            where.eq("tb_state_", AcSourceDataEntity.TbStateEnum.生效);
            where.eq("state_", AcSourceDataEntity.StateEnum.待抛转);
        });

        if (eMany.isEmpty())
            return new DataSet().setState(1);

        eMany.forEach(item -> {
            voucher(handle, item, item.getSource_class_(), item.getTb_no_());
        });

        return new DataSet().setState(1);
    }

    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet refreshVoucher(IHandle handle, DataRow headIn) throws WorkingException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        try (Transaction tx = new Transaction(handle)) {
            var entityOne = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, tbNo)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("凭证模板：%s 单据：%s 不存在，无法重新生成凭证草稿！"), sourceClass, tbNo)));

            voucher(handle, entityOne.get(), sourceClass, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Rebuilds a draft from a stored source row. The QueueAccSource bean is found by the source
     * class name, and the template is chosen by that class plus the tempGroup saved in the row's
     * data_ JSON. The same executor then receives createData, createAccTemplate and refresh, in
     * that order.
     */
    private void voucher(IHandle handle, AcSourceDataEntity dataEntity, String sourceClass, String tbNo) {
        QueueAccSource source = SpringBean.get(sourceClass);
        DataRow msg = new DataRow().setJson(dataEntity.getData_());

        AccTransferModeExecute execute = new AccTransferModeExecute();
        execute.createData(handle, source, tbNo);
        execute.createAccTemplate(sourceClass, msg.getString("tempGroup"));
        execute.refresh(msg);
    }

    @DataValidate("source_class_")
    @DataValidate("tb_no_")
    @DataValidate("it_")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        // setReadonly(false) is needed because getNameByDataSet writes the name columns into this
        // set.
        DataSet dataSet = EntityOne.open(handle, AcTranDraftEntity.class, sourceClass, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("单身不存在"))).dataSet().setReadonly(false);

        getNameByDataSet(handle, dataSet);

        return dataSet.setOk();
    }

    @DataValidate(value = "source_class_", name = "凭证类")
    @DataValidate(value = "tb_no_", name = "业务单号")
    @DataValidate(value = "it_", name = "序")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        EntityOne.open(handle, AcTranDraftEntity.class, sourceClass, tbNo, it)
                .isEmptyThrow(() -> new WorkingException(Lang.as("单身不存在")))
                .update(item -> {
                    item.setAcc_code_(headIn.getString("acc_code_"));
                    item.setDr_amount_(headIn.getDouble("dr_amount_"));
                    item.setCr_amount_(headIn.getDouble("cr_amount_"));
                    item.setObj_code_(headIn.getString("obj_code_"));
                    item.setItem_code_(headIn.getString("item_code_"));
                    item.setCash_code_(headIn.getString("cash_code_"));
                });
        return true;
    }

    @DataValidate(value = "source_class_", name = "凭证类")
    @DataValidate(value = "tb_no_", name = "业务单号")
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        EntityMany<AcTranDraftEntity> many = EntityMany.open(handle, AcTranDraftEntity.class, sourceClass, tbNo);
        int maxIt = many.stream().mapToInt(item -> item.getIt_()).max().orElse(0);
        AcTranDraftEntity entity = many.insert(item -> {
            item.setSource_class_(sourceClass);
            item.setTb_no_(tbNo);
            item.setIt_(maxIt + 1);
            item.setAcc_code_(headIn.getString("acc_code_"));
            item.setDr_amount_(headIn.getDouble("dr_amount_"));
            item.setCr_amount_(headIn.getDouble("cr_amount_"));
            item.setObj_code_(headIn.getString("obj_code_"));
            item.setItem_code_(headIn.getString("item_code_"));
            item.setCash_code_(headIn.getString("cash_code_"));
            item.setSubject_(headIn.getString("subject_"));
        });
        DataSet dataSet = new DataSet();
        dataSet.createDataRow().loadFromEntity(entity);
        return dataSet.setOk();
    }

    /**
     * Works on the current row of query and may delete it. Rows without data_ are left as they
     * are. When is_cus_ is given, the customer or supplier name is resolved, falling back to the
     * code when no record is found. The row is removed when the name does not contain the name
     * filter, or, with no filter, when the JSON has no code at all. For example, filter "Alpha"
     * keeps "Alpha Trading".
     */
    public void factor(IHandle handle, DataRow headIn, DataSet query) {
        // Column captions go on the head row shared by the whole data set, so they build up over
        // every row this method sees.
        DataRow head = query.head();
        if (!query.current().hasValue("data_"))
            return;
        DataRow dataRow = new DataRow().setJson(query.getString("data_"));
        String cusCode = dataRow.getString("cus_code_");
        String supCode = dataRow.getString("sup_code_");
        if (headIn.hasValue("is_cus_")) {
            if (headIn.getBoolean("is_cus_")) {
                var cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
                String cusName = cusInfo.isEmpty() ? cusCode : cusInfo.get().getName_();
                query.current().setValue("cus_value_", cusName);
                if (headIn.hasValue("cus_code__name")) {
                    if (!cusName.contains(headIn.getString("cus_code__name"))) {
                        query.delete();
                        return;
                    }
                } else {
                    if (!dataRow.hasValue("cus_code_")) {
                        query.delete();
                        return;
                    }
                }
            } else {
                var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
                String supName = supInfo.isEmpty() ? supCode : supInfo.get().getName_();
                query.current().setValue("sup_value_", supName);
                if (headIn.hasValue("sup_code__name")) {
                    if (!supName.contains(headIn.getString("sup_code__name"))) {
                        query.delete();
                        return;
                    }
                } else {
                    if (!dataRow.hasValue("sup_code_")) {
                        query.delete();
                        return;
                    }
                }
            }
        }
        // Rows whose JSON has no mark_ value get no factor columns or captions.
        if (!dataRow.hasValue("mark_")) {
            return;
        }
        // Copies the factor values computed by refresh from the JSON onto the listed row.
        query.current().copyValues(dataRow,
                "class1_value_",
                "class2_value_",
                "class3_value_",
                "dept_value_",
                "bank_value_",
                "receive_value_",
                "payee_value_",
                "cost_value_",
                "car_value_");
        // A caption is set once any row's JSON carries that value; class_value_ switches on the
        // three class-level captions together.
        if (dataRow.hasValue("class_value_")) {
            head.setValue("class1_value_", Lang.as("大类"));
            head.setValue("class2_value_", Lang.as("中类"));
            head.setValue("class3_value_", Lang.as("系列"));
        }
        if (dataRow.hasValue("cus_value_")) {
            head.setValue("cus_value_", Lang.as("客户"));
        }
        if (dataRow.hasValue("dept_value_")) {
            head.setValue("dept_value_", Lang.as("部门"));
        }
        if (dataRow.hasValue("bank_value_")) {
            head.setValue("bank_value_", Lang.as("银行"));
        }
        if (dataRow.hasValue("sup_value_")) {
            head.setValue("sup_value_", Lang.as("供应商"));
        }
        if (dataRow.hasValue("receive_value_")) {
            head.setValue("receive_value_", Lang.as("收发类别"));
        }
        if (dataRow.hasValue("cost_value_")) {
            head.setValue("cost_value_", Lang.as("成本要素"));
        }
        if (dataRow.hasValue("car_value_")) {
            head.setValue("car_value_", Lang.as("车辆类型"));
        }
    }

    /**
     * Returns the fixed catalog of document categories together with any rows added by plugins.
     */
    public DataSet queryAllTB(IHandle handle, DataRow headIn) {
        return getAccSourceTB(handle);
    }

    /**
     * Lets each plugin add one category row to getAccSourceTB; a plugin that returns null adds
     * nothing.
     */
    public interface Plugin_SvrSourceRecords_getAccSourceTB extends Plugin {
        DataRow addDataRow();
    }

    /**
     * Builds the catalog of document categories. Each row has a caption in Class1_, a key in
     * EnName_, display labels in Class2_, and the matching codes in TB_ in the same comma order.
     * For example, the shipment row holds "BC,BE".
     */
    public static DataSet getAccSourceTB(IHandle handle) {
        DataSet query = new DataSet();
        query.append().setValue("Class1_", Lang.as("入库单")).setValue("EnName_", "inStock")
                .setValue("Class2_", String.join(",", Lang.as("AB进货单"))).setValue("TB_", String.join(",", "AB"));

        query.append().setValue("Class1_", Lang.as("退回单")).setValue("EnName_", "back")
                .setValue("Class2_", Lang.as("BG进货退回单")).setValue("TB_", "BG");

        query.append().setValue("Class1_", Lang.as("出货单")).setValue("EnName_", "shipment")
                .setValue("Class2_", String.join(",", Lang.as("BC销售单"), Lang.as("BE零售单")))
                .setValue("TB_", String.join(",", "BC", "BE"));

        query.append().setValue("Class1_", Lang.as("退货单")).setValue("EnName_", "refund")
                .setValue("Class2_", String.join(",", Lang.as("AG销售退货单"), Lang.as("AI零售退货单")))
                .setValue("TB_", String.join(",", "AG", "AI"));

        query.append().setValue("Class1_", Lang.as("财务单")).setValue("EnName_", "finance")
                .setValue("Class2_", String.join(",", Lang.as("AR收款单"), Lang.as("AP付款单"), Lang.as("FY费用单"),
                        Lang.as("BM转账单"), Lang.as("RA应收增加"),
                        Lang.as("RB应收减少"), Lang.as("PA应付增加"), Lang.as("PB应付减少"), Lang.as("RP应收应付冲抵"),
                        Lang.as("PR应付应收冲抵"), Lang.as("ER费用报销单")))
                .setValue("TB_", String.join(",", "AR", "AP", "FY", "BM", "RA", "RB", "PA", "PB", "RP", "PR", "ER"));

        query.append().setValue("Class1_", Lang.as("库存")).setValue("EnName_", "manufacture")
                .setValue("Class2_", String.join(",", Lang.as("BA领料单"), Lang.as("AO其它入库单"),
                        Lang.as("BO其它出库单"), Lang.as("AE盘点单"), Lang.as("AL拆装单")))
                .setValue("TB_", String.join(",", "BA", "AO", "BO", "AE", "AL"));

        query.append().setValue("Class1_", Lang.as("物流")).setValue("EnName_", "transport")
                .setValue("Class2_", String.join(",", Lang.as("TC运单"), Lang.as("RS维修单")))
                .setValue("TB_", String.join(",", "TC", "RS"));

        query.append().setValue("Class1_", Lang.as("固定资产")).setValue("EnName_", "pa")
                .setValue("Class2_", String.join(",", Lang.as("AF资产进库单"), Lang.as("PZ资产变动单"), Lang.as("BF资产处置单")))
                .setValue("TB_", String.join(",", "AF", "PZ", "BF"));

        query.append().setValue("Class1_", Lang.as("费用管理")).setValue("EnName_", "FrmChargeManage")
                .setValue("Class2_", String.join(",", Lang.as("AU物品入库单")))
                .setValue("TB_", String.join(",", "AU"));

        query.append().setValue("Class1_", Lang.as("成本")).setValue("EnName_", "Cost")
                .setValue("Class2_", String.join(",", Lang.as("FT贸易成本"), Lang.as("FD生产成本")))
                .setValue("TB_", String.join(",", "FT", "FD"));
        PluginFactory.getPlugins(handle, Plugin_SvrSourceRecords_getAccSourceTB.class).forEach(item -> {
            // addDataRow is called once to test for null and again to copy, so a plugin must give
            // the same row on both calls.
            if (item.addDataRow() != null) {
                query.append().current().copyValues(item.addDataRow());
            }
        });
        return query.setOk();
    }

    /**
     * Recomputes the factors stored in data_ for rows matching tb_no_, state_, tb_state_ and the
     * date range. Rows already marked with a true mark_ are skipped, so each search recomputes
     * only the rest.
     */
    private void refresh(IHandle handle, DataRow headIn) {
        var acMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> {
            if (headIn.hasValue("tb_no_"))
                where.eq("tb_no_", headIn.getString("tb_no_"));
            if (headIn.hasValue("state_"))
                where.eq("state_", headIn.getString("state_"));
            if (headIn.hasValue("tb_state_"))
                where.eq("tb_state_", headIn.getEnum("tb_state_", AcSourceDataEntity.TbStateEnum.class));
            where.between("tb_date_", headIn.getFastDate("tb_date_from"),
                    headIn.getFastDate("tb_date_to"));
        });

        if (acMany.isEmpty()) {
            return;
        }

        acMany.updateAll(item -> {
            String json = item.getData_();
            DataRow dataRow = new DataRow().setJson(json);

            // Reads as "mark_ is not true": a missing mark_ and a false mark_ both lead to
            // recomputation.
            if (!dataRow.hasValue("mark_") || (dataRow.hasValue("mark_") && !dataRow.getBoolean("mark_"))) {
                try {
                    QueueAccSource source = Application.getBean(handle, item.getSource_class_());
                    dataRow = AccTransferModeExecute.factor(handle, source, dataRow, item.getTb_no_(), new DataRow());
                    item.setData_(dataRow.json());
                } catch (Exception e) {
                    dataRow.setValue("mark_", false);
                    item.setData_(dataRow.json());
                    log.error(e.getMessage());
                }
            }
        });
    }

    @DataValidate(value = "tbs", message = "单据类型不允许为空！")
    @DataValidate(value = "tb_date_from", message = "单据起始日期不允许为空！")
    @DataValidate(value = "tb_date_to", message = "单据截止日期不允许为空！")
    public DataSet refreshHistory(IHandle handle, DataRow headIn) throws WorkingException {
        String[] tbs = headIn.getString("tbs").split(",");
        HistoryTBCarryEntity entity = new HistoryTBCarryEntity(headIn.getFastDate("tb_date_from"),
                headIn.getFastDate("tb_date_to"), tbs, TBType.of(headIn.getString("tbType")));
        QueueHistoryTBCarry tbCarry = SpringBean.get(QueueHistoryTBCarry.class);
        tbCarry.appendToLocal(handle, entity);
        return new DataSet().setState(1);
    }

    /**
     * Returns templates for a voucher (acc_no_) or for one source document. A template is kept
     * only when its temp_group_ is one of the groups its source class uses. A missing tempGroup is
     * the default group, whose templates hold an empty temp_group_.
     */
    public DataSet templateSearch(IHandle handle, DataRow handIn) {
        // In voucher mode this lists the source class of every row under the voucher, so the
        // template query uses in(); it stays empty for a single document.
        List<String> sourceList = new ArrayList<>();
        // 根据源单模板和分组来过滤单据
        Map<String, Set<String>> tempMap = new HashMap<>();
        // For a voucher, collects the template groups used under each source class; a class that
        // appears on several rows gathers all of its groups in one set.
        if (handIn.hasValue("acc_no_")) {
            var entityMany = EntityMany.open(handle, AcSourceDataEntity.class,
                    where -> where.eq("acc_no_", handIn.getString("acc_no_")));
            if (entityMany.isPresent()) {
                entityMany.forEach(item -> {
                    sourceList.add(item.getSource_class_());
                    // 根据源单模板和分组来过滤分录
                    DataRow dataRow = new DataRow().setJson(item.getData_());
                    String sourceClass = item.getSource_class_();
                    String tempGroup = dataRow.getString("tempGroup");
                    if (tempMap.containsKey(sourceClass))
                        tempMap.get(sourceClass).add(tempGroup);
                    else {
                        Set<String> set = new HashSet<>();
                        set.add(tempGroup);
                        tempMap.put(sourceClass, set);
                    }
                });
            }
        } else { // 指定源单录入
            // For a single document, the map gets just that document's class and group, and the
            // template query below filters on the given source_class_.
            var entityOne = EntityOne.open(handle, AcSourceDataEntity.class, where -> {
                where.eq("source_class_", handIn.getString("source_class_"));
                where.eq("tb_no_", handIn.getString("tb_no_"));
            });
            if (entityOne.isPresent()) {
                DataRow dataRow = new DataRow().setJson(entityOne.get().getData_());
                String tempGroup = dataRow.getString("tempGroup");
                Set<String> set = new HashSet<>();
                set.add(tempGroup);
                tempMap.put(entityOne.get().getSource_class_(), set);
            }
        }

        DataSet dataSet = EntityMany.open(handle, AcTemplateEntity.class, where -> {
            if (sourceList.size() == 0) {
                where.eq("source_class_", handIn.getString("source_class_"));
            } else {
                where.in("source_class_", sourceList);
            }

            // An optional it_ narrows the result to one template line.
            if (handIn.hasValue("it_")) {
                where.eq("it_", handIn.getString("it_"));
            }
        }).dataSet();

        dataSet.setReadonly(false);
        DataSet newData = new DataSet();
        DataSet defaultData = new DataSet();
        while (dataSet.fetch()) {
            // 根据会计科目获取对应名称
            String sourceClass = dataSet.getString("source_class_");
            String accCode = dataSet.getString("acc_code_");
            // Codes that are empty, start with "{" or end with "}" are not looked up, so "{x}"
            // keeps no name while "1001" is resolved.
            if (!Utils.isEmpty(accCode)
                    && !accCode.startsWith("{")
                    && !accCode.endsWith("}")) {
                var pfOne = EntityOne.open(handle, PresetFactorEntity.class, accCode);
                // A preset factor's name comes before the account name, which is used only when no
                // preset exists or its name is empty.
                if (!pfOne.isEmpty() && !Utils.isEmpty(pfOne.get().getPreset_name_())) {
                    dataSet.setValue("acc_name_", pfOne.get().getPreset_name_());
                } else {
                    dataSet.setValue("acc_name_", FinanceTools.getAccName(handle, accCode).orElse(""));
                }
            }

            String itemCode = dataSet.getString("item_code_");
            if (!Utils.isEmpty(itemCode)
                    && !itemCode.startsWith("{")
                    && !itemCode.endsWith("}")) {
                AccountingItemEntity entity = EntityOne.open(handle, AccountingItemEntity.class, itemCode).get();
                if (entity != null) {
                    dataSet.setValue("item_name_", entity.getName_());
                }
            }
            // 根据对象代码获取对应名称
            String objCode = dataSet.getString("obj_code_");
            if (!Utils.isEmpty(objCode)
                    && !objCode.startsWith("{")
                    && !objCode.endsWith("}")) {
                AccountingObjEntity entity = EntityOne.open(handle, AccountingObjEntity.class, objCode).get();
                if (entity != null) {
                    dataSet.setValue("obj_name_", entity.getName_());
                }
            }
            String cashCode = dataSet.getString("cash_code_");
            if (!Utils.isEmpty(cashCode)
                    && !cashCode.startsWith("{")
                    && !cashCode.endsWith("}")) {
                CashFlowEntity entity = EntityOne.open(handle, CashFlowEntity.class, cashCode).get();
                if (entity != null) {
                    dataSet.setValue("cash_name_", entity.getName_());
                }
            }

            // A template is kept only when its class has a group set and that set holds the
            // template's temp_group_; classes missing from the map drop all their templates.
            Set<String> set = tempMap.get(sourceClass);
            if (!Utils.isEmpty(set) && set.contains(dataSet.getString("temp_group_"))) {
                newData.append().copyRecord(dataSet.current());
            }
        }
        if (!newData.eof()) {
            return newData.setOk();
        }
        // defaultData is never filled, so when no template passes the group filter the caller gets
        // an empty set marked OK.
        return defaultData.setOk();
    }

    @DataValidate(value = "accNo", message = "会计科目不允许为空！")
    public DataSet detailsAcc(IHandle handle, DataRow handIn) throws DataQueryException {
        String accNo = handIn.getString("accNo");
        var acDataMany = EntityMany.open(handle, AcSourceDataEntity.class, where -> where.eq("acc_no_", accNo))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未查询出数据！")));
        return acDataMany.dataSet().setState(1);
    }

    // 生成服务源代码
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrSourceRecords.class);
    }

    /**
     * Saves edited draft lines for one document. The head gives class and number, and each body
     * row gives an it_ plus new subject, codes and amounts for the draft line with that sequence.
     * All lines are then totalled, and an imbalance throws before commit so the edits roll back.
     * Cash codes are not changed here, and a body it_ with no matching line changes nothing.
     */
    public DataSet saveSourceDetail(IHandle handle, DataSet dataIn) throws DataQueryException, DataValidateException {
        String sourceClass = dataIn.head().getString("source_class_");
        String tbNo = dataIn.head().getString("tb_no_");
        DataValidateException.stopRun(Lang.as("凭证类不允许为空！"), Utils.isEmpty(sourceClass));
        DataValidateException.stopRun(Lang.as("业务单号不允许为空！"), Utils.isEmpty(tbNo));
        var entityDetail = EntityMany.open(handle, AcTranDraftEntity.class,
                        sourceClass, tbNo)
                .isEmptyThrow(() -> new DataQueryException(
                        String.format(Lang.as("单号 %s 的凭证草稿明细不存在！"), tbNo)));

        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                double drAmount = dataIn.getDouble("dr_amount_");
                double crAmount = dataIn.getDouble("cr_amount_");
                int it = dataIn.getInt("it_");
                // Checks the raw text of it_, since getInt above cannot tell an absent value apart
                // from a real one.
                DataValidateException.stopRun(Lang.as("单序不允许为空！"), Utils.isEmpty(dataIn.getString("it_")));

                // Each body row walks all draft lines and changes only the line whose it_ matches.
                entityDetail.updateAll(item -> {
                    if (item.getIt_() == it) {
                        item.setSubject_(dataIn.getString("subject_"));
                        item.setAcc_code_(dataIn.getString("acc_code_"));
                        item.setObj_code_(dataIn.getString("obj_code_"));
                        item.setItem_code_(dataIn.getString("item_code_"));
                        item.setDr_amount_(drAmount);
                        item.setCr_amount_(crAmount);
                    }
                });
            }
            double sumDrAmount = 0;
            double sumCrAmount = 0;
            for (AcTranDraftEntity itemDetail : entityDetail) {
                // Rounding each running sum at precision -4 stops float drift from making equal
                // totals fail the != test; for example, 0.1 + 0.2 against 0.3 then compares equal.
                sumDrAmount = Utils.roundTo(sumDrAmount + itemDetail.getDr_amount_(), -4);
                sumCrAmount = Utils.roundTo(sumCrAmount + itemDetail.getCr_amount_(), -4);
            }
            // Lines of debit 100 and credits 60 and 40 pass; debit 100 against credit 99.99 throws
            // "借贷不平".
            DataValidateException.stopRun(Lang.as("借贷不平！"), sumDrAmount != sumCrAmount);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Adds an empty draft line with zero amounts and fixed_detail_ false to an existing draft. The
     * sequence comes from entity.size() rather than from the highest it_, so it depends on lines
     * being numbered without gaps, which deleteDetail keeps up.
     */
    public DataSet appendDetail(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("凭证类不允许为空！"), Utils.isEmpty(sourceClass));
        DataValidateException.stopRun(Lang.as("业务单号不允许为空！"), Utils.isEmpty(tbNo));

        var entity = EntityMany.open(handle, AcTranDraftEntity.class, sourceClass, tbNo)
                .isEmptyThrow(() -> new DataQueryException(
                        String.format(Lang.as("单号 %s 的凭证草稿不存在！"), tbNo)));
        entity.insert(item -> {
            item.setSource_class_(sourceClass);
            item.setTb_no_(tbNo);
            item.setIt_(entity.size() + 1);
            item.setAcc_code_("");
            item.setObj_code_("");
            item.setItem_code_("");
            item.setCr_amount_(0.0d);
            item.setDr_amount_(0.0d);
            item.setFixed_detail_(false);
        });
        return new DataSet().setOk();
    }

    /**
     * Deletes the draft line with the given sequence inside a transaction. It throws when no line
     * has that it_.
     */
    public DataSet deleteDetail(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        DataValidateException.stopRun(Lang.as("凭证类不允许为空！"), Utils.isEmpty(sourceClass));
        DataValidateException.stopRun(Lang.as("业务单号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("单序不允许为空！"), Utils.isEmpty(headIn.getString("it_")));
        try (Transaction tx = new Transaction(handle)) {
            var entity = EntityMany.open(handle, AcTranDraftEntity.class, sourceClass, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format(Lang.as("单号 %s 的凭证草稿明细不存在！"), tbNo)));
            List<AcTranDraftEntity> list = new ArrayList<>();
            for (AcTranDraftEntity item : entity) {
                if (item.getIt_() == it) {
                    list.add(item);
                }
            }
            DataValidateException.stopRun(String.format(Lang.as("单序 %s 的凭证草稿明细不存在！"), it), list.size() == 0);
            entity.deleteAll(list);
            // Renumbers the remaining lines by record position so that the sequences stay without
            // gaps after the delete.
            entity.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Moves one draft line up or down by swapping its it_ with the neighbouring line's, inside a
     * transaction. Moving up with it_ 3 gives 3→-1, then 2→3, then -1→2. Parking at -1 is needed
     * because otherwise both lines would share a number and the last pass could not tell them
     * apart.
     */
    public DataSet updateDetailIt(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String sourceClass = headIn.getString("source_class_");
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        boolean isUP = headIn.getBoolean("isUP_");
        DataValidateException.stopRun(Lang.as("凭证类不允许为空！"), Utils.isEmpty(sourceClass));
        DataValidateException.stopRun(Lang.as("业务单号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("单序不允许为空！"), Utils.isEmpty(headIn.getString("it_")));
        try (Transaction tx = new Transaction(handle)) {
            var entity = EntityMany.open(handle, AcTranDraftEntity.class, sourceClass, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format(Lang.as("单号 %s 的凭证草稿明细不存在！"), tbNo)));
            // 替换 -1
            entity.updateAll(item -> {
                if (it == item.getIt_()) {
                    item.setIt_(-1);
                }
            });
            // 按上移/下移进行替换原序为 -1 的 序
            if (isUP) {
                entity.updateAll(item -> {
                    if (it - 1 == item.getIt_()) {
                        item.setIt_(it);
                    }
                });
                entity.updateAll(item -> {
                    if (-1 == item.getIt_()) {
                        item.setIt_(it - 1);
                    }
                });
            } else {
                entity.updateAll(item -> {
                    if (it + 1 == item.getIt_()) {
                        item.setIt_(it);
                    }
                });
                entity.updateAll(item -> {
                    if (-1 == item.getIt_()) {
                        item.setIt_(it + 1);
                    }
                });
            }

            tx.commit();
        }
        return new DataSet().setOk();
    }

}
