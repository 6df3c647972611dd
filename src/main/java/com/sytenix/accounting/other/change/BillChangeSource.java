/*
 * Supplies the change-source steps for one statement-bill table, whose table name and object-code
 * column a subclass passes in. createData must run first: it loads the bill row by corporation and
 * TBNo_ into the shared bill field, which check, verion, getObjCode and changethandle then read.
 * check refuses a missing or not yet effective bill and checks the financial close of both the old
 * month and any new TBDate_ month. updateVerion stamps the next change count into the new head,
 * and changethandle reopens the row and writes back only the changed head fields.
 */
package com.sytenix.accounting.other.change;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 对账单的单头变更（对账日期、备注），经 SvrChangeAll 执行；对账单的 ChangeVersion_ 为其变更次数，
 * 变更单号按此编号。子类的 Bean 名称以单别结尾（CP、CR）。
 */
public abstract class BillChangeSource implements IChangeSource {
    private final String table;
    private final String objField;
    /**
     * Null until createData runs, or when no row matched; verion and getObjCode then give 0 and an
     * empty string.
     */
    private DataRow bill;

    protected BillChangeSource(String table, String objField) {
        this.table = table;
        this.objField = objField;
    }

    private MysqlQuery open(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        return query;
    }

    @Override
    public void createData(IHandle handle, String tbNo) {
        MysqlQuery query = open(handle, tbNo);
        bill = query.eof() ? null : query.current();
    }

    /** 对账单须已生效，原日期与新日期所在月份均未结账 */
    @Override
    public void check(IHandle handle, String tbNo, DataSet newSet) throws WorkingException, DataException {
        if (bill == null)
            throw new DataValidateException(String.format(Lang.as("对账单：%s不存在，无法进行变更！"), tbNo));
        DataValidateException.stopRun(Lang.as("对账单不是生效状态，无法进行变更，请确认！"),
                bill.getInt("Status_") != TBStatusEnum.已生效.ordinal());
        TAppACLockedSet.checkFinancialColse(handle, bill.getFastDate("TBDate_").getYearMonth());
        // The new month is checked only when the change actually supplies a TBDate_; a remark-only
        // change checks just the old month.
        if (newSet.head().hasValue("TBDate_"))
            TAppACLockedSet.checkFinancialColse(handle, newSet.head().getFastDate("TBDate_").getYearMonth());
    }

    @Override
    public void updateVerion(DataSet newSet) {
        // Example: a bill already changed twice holds ChangeVersion_ 2, so the new head gets 3,
        // which changethandle later saves.
        newSet.head().setValue("ChangeVersion_", verion() + 1);
    }

    @Override
    public void changethandle(IHandle handle, DataSet newSet, DataSet oldSet) throws DataException {
        // Needs the bill found by createData; the table is queried again so that edit and post act
        // on the stored row.
        MysqlQuery query = open(handle, bill.getString("TBNo_"));
        query.edit();
        for (String field : new String[] { "TBDate_", "Remark_", "ChangeVersion_" }) {
            // exists rather than hasValue: a field present in the head with an empty value is
            // still written, so a remark can be cleared.
            if (newSet.head().exists(field))
                query.setValue(field, newSet.head().getValue(field));
        }
        query.post();
    }

    @Override
    public int verion() {
        return bill == null ? 0 : bill.getInt("ChangeVersion_");
    }

    @Override
    public String getObjCode() {
        return bill == null ? "" : bill.getString(objField);
    }

    @Override
    public String getChangeName(String changeField) {
        return switch (changeField) {
        case "TBDate_" -> Lang.as("对账日期");
        case "Remark_" -> Lang.as("备注");
        // Any other field gets an empty display name.
        default -> "";
        };
    }

    @Override
    public void callback(IHandle handle, DataSet newSet, DataSet oldSet) {
    }
}
