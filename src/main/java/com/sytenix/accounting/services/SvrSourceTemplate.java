/*
 * Serves the maintenance screens for voucher source types (AcTypeEntity rows keyed by source
 * class) and their template lines (AcTemplateEntity rows keyed by source class plus sequence it_).
 * Each QueueAccSource bean is found by its source class name. It supplies the template groups, the
 * list of available fields and refreshAccTemplate, which builds the type when none exists; search
 * and downloadAcType call that refresh on demand. Template lines are listed with display names
 * looked up for their account, item, object and cash-flow codes, and they are edited, appended or
 * deleted one at a time. Every method answers with a DataSet marked state 1 (downloadAcType uses
 * setOk).
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.CashFlowEntity;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcTemplateEntity;
import site.diteng.common.accounting.entity.AcTypeEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.PresetFactorEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
@LastModified(main = "王明", name = "赵强", date = "2024-04-03")
public class SvrSourceTemplate implements IService {

    /**
     * Calls refreshAccTemplate on every QueueAccSource bean in the Spring context inside a single
     * transaction. Commit is reached only after all sources finish, so an exception from any
     * source skips the commit.
     */
    private void templateInit(IHandle handle) {
        // 刷新所有凭证来源的模板
        try (Transaction tx = new Transaction(handle)) {
            Collection<QueueAccSource> values = SpringBean.context().getBeansOfType(QueueAccSource.class).values();
            for (QueueAccSource source : values) {
                source.refreshAccTemplate(handle);
            }
            tx.commit();
        }
    }

    /**
     * Lists the company's voucher types, filtered by an optional code_ and an optional keyword
     * that is matched against source_class_ or title_. A keyword search never triggers
     * initialisation. Without a keyword, an empty result seeds the templates and reruns the query
     * with only the corp and code filters.
     */
    public DataSet search(IHandle handle, DataRow handIn) {
        boolean checkInit = true;
        SqlWhere where = SqlWhere.create(AcTypeEntity.class);
        where.eq("corp_no_", handle.getCorpNo());
        if (handIn.hasValue("code_"))
            where.eq("code_", handIn.getString("code_"));
        if (handIn.hasValue("SearchText_")) {
            // 如果关键字检索，则不进行初始化操作
            checkInit = false;
            where.AND().like("source_class_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("title_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        SqlQuery dataSet = EntityMany.open(handle, AcTypeEntity.class, where.build()).dataSet();
        // 如果内容初始化为空 则主动进行初始化操作
        if (checkInit && dataSet.eof()) {
            templateInit(handle);
            where.clear();
            where.eq("corp_no_", handle.getCorpNo());
            if (handIn.hasValue("code_"))
                where.eq("code_", handIn.getString("code_"));
            dataSet = EntityMany.open(handle, AcTypeEntity.class, where.build()).dataSet();
        }
        // The result is made writable so that transfer_mode_ in each row can be replaced by the
        // name of the TransferModeEnum constant it reads as.
        dataSet.setReadonly(false);
        while (dataSet.fetch())
            dataSet.setValue("transfer_mode_", dataSet.getEnum("transfer_mode_", AcTypeEntity.TransferModeEnum.class).name());
        return dataSet.setState(1);
    }

    /**
     * Looks up the voucher type by its source_class_ key and throws WorkingException when it is
     * absent. It then overwrites only transfer_mode_ and title_ and returns the updated entity's
     * rows.
     */
    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet typeModify(IHandle handle, DataRow handIn) throws WorkingException {
        EntityOne<AcTypeEntity> entity = EntityOne.open(handle, AcTypeEntity.class, new String[]{
                handIn.getString("source_class_")});
        entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("凭证类：%s 不存在 无法修改"), handIn.getString("source_class_"))));
        entity.update(item -> {
            item.setTransfer_mode_(handIn.getEnum("transfer_mode_", AcTypeEntity.TransferModeEnum.class));
            item.setTitle_(handIn.getString("title_"));
        });
        DataSet dataSet = entity.dataSet();
        return dataSet.setState(1);
    }

    /**
     * Lists the template lines of one source class, optionally narrowed by it_ and by tempGroup_
     * (matched against column temp_group_). It then fills in a display name for each code column
     * and the group text for each row.
     */
    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet templateSearch(IHandle handle, DataRow handIn) {
        DataSet dataSet = EntityMany.open(handle, AcTemplateEntity.class, where -> {
            where.eq("source_class_", handIn.getString("source_class_"));
            if (handIn.hasValue("it_"))
                where.eq("it_", handIn.getString("it_"));
            if (handIn.hasValue("tempGroup_"))
                where.eq("temp_group_", handIn.getString("tempGroup_"));
        }).dataSet();
        dataSet.setReadonly(false);
        // 加载模板组信息
        QueueAccSource source = Application.getBean(handIn.getString("source_class_"), QueueAccSource.class);
        Map<String, String> tempGroup = source.getTempGroup(handle);
        while (dataSet.fetch()) {
            String accCode = dataSet.getString("acc_code_");
            // A code that starts with "{" or ends with "}" gets no name. For other codes, a
            // non-empty preset factor name is used first; otherwise the account name comes from
            // FinanceTools, or an empty string when there is none.
            if (!Utils.isEmpty(accCode) && !accCode.startsWith("{") && !accCode.endsWith("}")) {
                EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, new String[]{accCode});
                if (!pfOne.isEmpty() && !Utils.isEmpty(pfOne.get().getPreset_name_())) {
                    dataSet.setValue("acc_name_", pfOne.get().getPreset_name_());
                } else {
                    dataSet.setValue("acc_name_", FinanceTools.getAccName(handle, accCode).orElse(""));
                }
            }
            // 核算项目
            String itemCode = dataSet.getString("item_code_");
            // Item, object and cash-flow codes follow the same brace rule, but a name is written
            // only when the entity is found; otherwise the name column keeps whatever it held.
            if (!Utils.isEmpty(itemCode) && !itemCode.startsWith("{") && !itemCode.endsWith("}")) {
                AccountingItemEntity entity = EntityOne.open(handle, AccountingItemEntity.class, new String[]{itemCode}).get();
                if (entity != null) {
                    dataSet.setValue("item_name_", entity.getName_());
                }
            }
            // 往来单位
            String objCode = dataSet.getString("obj_code_");
            if (!Utils.isEmpty(objCode) && !objCode.startsWith("{") && !objCode.endsWith("}")) {
                AccountingObjEntity entity = EntityOne.open(handle, AccountingObjEntity.class, new String[]{objCode}).get();
                if (entity != null) {
                    dataSet.setValue("obj_name_", entity.getName_());
                }
            }
            // 现金流量
            String cashCode = dataSet.getString("cash_code_");
            if (!Utils.isEmpty(cashCode) && !cashCode.startsWith("{") && !cashCode.endsWith("}")) {
                CashFlowEntity entity = EntityOne.open(handle, CashFlowEntity.class, new String[]{cashCode}).get();
                if (entity != null) {
                    dataSet.setValue("cash_name_", entity.getName_());
                }
            }
            dataSet.setValue("temp_group_", tempGroup.get(dataSet.getString("temp_group_")));
        }
        return dataSet.setState(1);
    }

    /**
     * Finds the line by the composite key source_class_ plus it_ and overwrites every editable
     * column from handIn. A field missing from handIn is still written, using whatever getString
     * or getBoolean yields for it.
     */
    @DataValidates({
            @DataValidate(value = "source_class_", message = "凭证类不允许为空！"),
            @DataValidate(value = "it_", message = "序不允许为空！")
    })
    public DataSet templateModify(IHandle handle, DataRow handIn) throws WorkingException {
        EntityOne<AcTemplateEntity> entity = EntityOne.open(handle, AcTemplateEntity.class, new String[]{
                handIn.getString("source_class_"), handIn.getString("it_")});
        entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("凭证类：%s 序：%s 不存在 无法修改"), handIn.getString("source_class_"), handIn.getString("it_"))));
        entity.update(item -> {
            item.setAcc_code_(handIn.getString("acc_code_"));
            item.setSubject_(handIn.getString("subject_"));
            item.setDr_amount_(handIn.getString("dr_amount_"));
            item.setCr_amount_(handIn.getString("cr_amount_"));
            item.setCash_code_(handIn.getString("cash_code_"));
            item.setObj_code_(handIn.getString("obj_code_"));
            item.setItem_code_(handIn.getString("item_code_"));
            item.setTransfer_detail_(handIn.getBoolean("transfer_detail_"));
            item.setTemp_group_(handIn.getString("temp_group_"));
            item.setFixed_detail_(handIn.getBoolean("fixed_detail_"));
        });
        return entity.dataSet().setState(1);
    }

    /**
     * Appends a template line under the next sequence number for the source class. The existence
     * check and the insert run in one transaction, and an empty DataSet is returned.
     */
    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet templateAppend(IHandle handle, DataRow handIn) throws WorkingException {
        final String sourceClass = handIn.getString("source_class_");
        DataSet dataSet = EntityMany.open(handle, AcTemplateEntity.class, new String[]{sourceClass}).dataSet();
        // With no existing lines the sequence starts at 0. Otherwise the rows are sorted by it_
        // descending and the current row's it_ plus one is used; for example, a current it_ of 4
        // gives 5.
        int max = 0;
        if (!dataSet.eof()) {
            dataSet.setSort(new String[]{"it_ DESC"});
            dataSet.fields();
            max = dataSet.getInt("it_") + 1;
        }
        final int it = max;
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<AcTemplateEntity> entity = EntityOne.open(handle, AcTemplateEntity.class, new String[]{sourceClass, it + ""});
            // If a line with the chosen key already exists, a WorkingException is thrown before
            // the insert, leaving the transaction uncommitted.
            if (!entity.isEmpty()) {
                throw new WorkingException(String.format(Lang.as("项目代码：%s 序：%s 已存在"), sourceClass, it));
            }
            entity.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setSource_class_(handIn.getString("source_class_"));
                item.setIt_(it);
                // Each code column falls back to the matching *_name_ field from handIn when no
                // code is sent. In that case the name text itself is stored in the code column.
                if (handIn.hasValue("acc_code_")) {
                    item.setAcc_code_(handIn.getString("acc_code_"));
                } else {
                    item.setAcc_code_(handIn.getString("acc_name_"));
                }
                item.setSubject_(handIn.getString("subject_"));
                item.setCr_amount_(handIn.getString("cr_amount_"));
                item.setDr_amount_(handIn.getString("dr_amount_"));
                item.setTransfer_detail_(handIn.getBoolean("transfer_detail_"));
                if (handIn.hasValue("cash_code_")) {
                    item.setCash_code_(handIn.getString("cash_code_"));
                } else {
                    item.setCash_code_(handIn.getString("cash_name_"));
                }
                if (handIn.hasValue("obj_code_")) {
                    item.setObj_code_(handIn.getString("obj_code_"));
                } else {
                    item.setObj_code_(handIn.getString("obj_name_"));
                }
                if (handIn.hasValue("item_code_")) {
                    item.setItem_code_(handIn.getString("item_code_"));
                } else {
                    item.setItem_code_(handIn.getString("item_name_"));
                }
                item.setTemp_group_(handIn.getString("temp_group_"));
                item.setFixed_detail_(handIn.getBoolean("fixed_detail_"));
            });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Deletes the line identified by source_class_ plus it_. A missing line throws the same
     * "cannot modify" message that templateModify uses.
     */
    @DataValidates({
            @DataValidate(value = "source_class_", message = "凭证类不允许为空！"),
            @DataValidate(value = "it_", message = "序不允许为空！")
    })
    public DataSet templateDelete(IHandle handle, DataRow handIn) throws WorkingException {
        EntityOne.open(handle, AcTemplateEntity.class, new String[]{
                        handIn.getString("source_class_"), handIn.getString("it_")})
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("凭证类：%s 序：%s 不存在 无法修改"), handIn.getString("source_class_"), handIn.getString("it_"))))
                .delete();
        return new DataSet().setState(1);
    }

    /**
     * Returns the voucher type of one source class in the head, and one detail row per field the
     * source exposes.
     */
    @DataValidate(value = "source_class_", message = "凭证类不允许为空！")
    public DataSet downloadAcType(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataSet = new DataSet();
        String sourceClass = headIn.getString("source_class_");
        QueueAccSource source = Application.getBean(sourceClass, QueueAccSource.class);
        // The source class must match a QueueAccSource bean; otherwise no template can be built or
        // described.
        if (source == null) {
            throw new WorkingException(Lang.as("找不到凭证模板 %s ！"), sourceClass);
        }
        // 查询凭证类型，是否已经初始化
        EntityOne<AcTypeEntity> entity = EntityOne.open(handle, AcTypeEntity.class, new String[]{sourceClass});
        // When the type has not been created yet, refreshAccTemplate creates it, and the returned
        // entity replaces the empty one.
        if (entity.isEmpty()) {
            // 如果未进行初始化操作，则由系统进行初始化操作
            entity = source.refreshAccTemplate(handle);
        }
        // 获取凭证模板的可用字段
        dataSet.head().copyValues(entity.dataSet().current());
        Map<String, String> fields = source.getFields();
        // Each field entry k with text t becomes one detail row whose field_ is "k: t".
        for (String key : fields.keySet()) {
            dataSet.append().setValue("field_", key + ": " + fields.get(key));
        }
        return dataSet.setOk();
    }
}
