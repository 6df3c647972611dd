package site.diteng.common.accounting.queue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageData;
import cn.cerc.mis.ado.EntityOne;

import site.diteng.common.accounting.entity.AcTemplateEntity;
import site.diteng.common.accounting.entity.AcTypeEntity;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.admin.other.TBType;

/**
 * The voucher source of one business document type (a bean named by its class's simple name): it
 * reads the document (tableHead, tableBoby), gives its values to the template (functionData) and
 * writes the voucher state back to the document (rewriteBusinessStatus). The template lines are kept
 * per company in ac_template (source_class_, temp_group_), first filled from getTemplate.
 */
public abstract class QueueAccSource {

    public abstract String getCode();

    public abstract String getGroup();

    public abstract String getTitle();

    public abstract TBType getTB();

    /**
     * The receivable (CR) or payable (CP) side of the document, or null.
     */
    public String getCRCP() {
        return null;
    }

    public abstract List<AccTranTemplate> getTemplate(IHandle handle);

    public abstract Map<String, String> getFields();

    public abstract FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB);

    public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
        PresetFactorData data = new PresetFactorData();
        data.setTbValue(getTB().name());
        return data;
    }

    public abstract DataSet tableHead(IHandle handle, String tbNo);

    public abstract DataSet tableBoby(IHandle handle, String tbNo);

    public abstract void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo);

    public boolean isAutomaticTransferDefault() {
        return false;
    }

    /**
     * The bean name of this source, the key of its rows in ac_type, ac_template, ac_source_data and
     * ac_tran_draft.
     */
    public String getSourceClass() {
        String name = getClass().getSimpleName();
        int index = name.indexOf("$$");
        return index > 0 ? name.substring(0, index) : name;
    }

    /**
     * Template groups: code to name; the default group has the empty code.
     */
    public Map<String, String> getTempGroup(IHandle handle) {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("", Lang.as("默认模板"));
        return items;
    }

    /**
     * Whether a confirmed document makes its voucher at once: the company's setting in ac_type, else
     * the source's default.
     */
    public boolean isAutomaticTransfer(IHandle handle) {
        EntityOne<AcTypeEntity> entity = EntityOne.open(handle, AcTypeEntity.class, getSourceClass());
        if (entity.isEmpty() || entity.get().getTransfer_mode_() == null)
            return isAutomaticTransferDefault();
        return entity.get().getTransfer_mode_() == AcTypeEntity.TransferModeEnum.自动抛转;
    }

    /**
     * Makes sure the company has this source in ac_type and its default template lines in
     * ac_template (written from getTemplate when there are none).
     */
    public EntityOne<AcTypeEntity> refreshAccTemplate(IHandle handle) {
        String sourceClass = getSourceClass();
        MysqlQuery type = new MysqlQuery(handle);
        type.add("select * from %s", AcTypeEntity.TABLE);
        type.addWhere().eq("corp_no_", handle.getCorpNo()).eq("source_class_", sourceClass).build();
        type.open();
        if (type.eof()) {
            type.append();
            type.setValue("corp_no_", handle.getCorpNo());
            type.setValue("code_", sourceClass);
            type.setValue("source_class_", sourceClass);
            type.setValue("transfer_mode_", isAutomaticTransferDefault()
                    ? AcTypeEntity.TransferModeEnum.自动抛转.ordinal() : AcTypeEntity.TransferModeEnum.手动抛转.ordinal());
        } else {
            type.edit();
        }
        type.setValue("group_", getGroup());
        type.setValue("title_", getTitle());
        type.post();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", AcTemplateEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("source_class_", sourceClass).build();
        query.open();
        if (query.eof()) {
            int it = 0;
            for (AccTranTemplate item : getTemplate(handle)) {
                query.append();
                query.setValue("corp_no_", handle.getCorpNo());
                query.setValue("source_class_", sourceClass);
                query.setValue("temp_group_", "");
                query.setValue("it_", ++it);
                query.setValue("subject_", item.getSubject());
                query.setValue("acc_code_", item.getAccCode());
                query.setValue("dr_amount_", item.getDrAmount());
                query.setValue("cr_amount_", item.getCrAmount());
                query.setValue("obj_code_", item.getObjCode());
                query.setValue("item_code_", item.getItemCode());
                query.setValue("cash_code_", item.getCashCode());
                query.setValue("fixed_detail_", false);
                query.setValue("transfer_detail_", false);
                query.post();
            }
        }
        return EntityOne.open(handle, AcTypeEntity.class, sourceClass);
    }

    /**
     * Writes the voucher state of a document back to it: dataRow holds toNo (the document),
     * toAcc (1 when it has a voucher) and toAccNo (the voucher number).
     */
    public void execute(IHandle handle, DataRow dataRow, MessageData message) {
        rewriteBusinessStatus(handle, dataRow.getString("toNo"), dataRow.getInt("toAcc"),
                dataRow.getString("toAccNo"));
    }
}
