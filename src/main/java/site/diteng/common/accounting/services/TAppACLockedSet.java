package site.diteng.common.accounting.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * Month closing of a corp (table ACLockedSet, one row a month): Locked_ closes the business
 * documents, AcLocked_ the financial documents, GaccLocked_ the general ledger; CostWarning_ marks a
 * month whose documents changed after its cost or vouchers were made.
 */
public class TAppACLockedSet {
    public static final String Table = "ACLockedSet";

    /**
     * Refuses work on a month whose business is closed; false when it is open.
     */
    public static boolean checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        if (isLocked(handle, ym, "Locked_"))
            throw new DataValidateException(String.format(Lang.as("%s 业务已关账，不允许执行此操作！"), ym));
        return false;
    }

    /**
     * Refuses work on a month whose financial documents are closed; false when it is open.
     */
    public static boolean checkFinancialColse(IHandle handle, String ym) throws DataValidateException {
        if (isLocked(handle, ym, "AcLocked_"))
            throw new DataValidateException(String.format(Lang.as("%s 财务已关账，不允许执行此操作！"), ym));
        return false;
    }

    /**
     * Refuses work on a month whose general ledger is closed; false when it is open.
     */
    public static boolean checkGeneralLedgerColse(IHandle handle, String ym) throws DataValidateException {
        if (isLocked(handle, ym, "GaccLocked_"))
            throw new DataValidateException(String.format(Lang.as("%s 总账已关账，不允许执行此操作！"), ym));
        return false;
    }

    /**
     * Sets or clears the change mark (CostWarning_) of the month.
     */
    public static void UpdateLockStatus(IHandle handle, String ym, boolean status) {
        MysqlQuery query = open(handle, ym, false);
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("YM_", ym);
            query.setValue("Locked_", false);
            query.setValue("AcLocked_", false);
            query.setValue("GaccLocked_", false);
            query.setValue("AppUser_", handle.getUserCode());
            query.setValue("AppDate_", new Datetime());
        } else {
            query.edit();
        }
        query.setValue("CostWarning_", status);
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }

    /**
     * Same as UpdateLockStatus, for the documents that mark their month when changed.
     */
    public static void GetLock(IHandle handle, String ym, boolean status) {
        UpdateLockStatus(handle, ym, status);
    }

    /**
     * Whether the month carries the change mark.
     */
    public static boolean GetCostWarningk(IHandle handle, String ym) {
        MysqlQuery query = open(handle, ym, true);
        return !query.eof() && query.getBoolean("CostWarning_");
    }

    private static boolean isLocked(IHandle handle, String ym, String field) {
        if (Utils.isEmpty(ym))
            return false;
        MysqlQuery query = open(handle, ym, true);
        return !query.eof() && query.getBoolean(field);
    }

    private static MysqlQuery open(IHandle handle, String ym, boolean readonly) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym);
        where.build();
        if (readonly)
            query.openReadonly();
        else
            query.open();
        return query;
    }
}
