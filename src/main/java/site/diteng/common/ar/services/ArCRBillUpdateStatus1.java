package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;

/**
 * The confirmation of an AR statement (TBNo_, isAsync, isImport); the confirmation tells back whether a
 * workflow took it over and whether it is an opening statement.
 */
public class ArCRBillUpdateStatus1 {
    public String tbNo;
    public boolean isAsync;
    public boolean isImport;
    public boolean workFlow;
    public boolean isCrInit;

    public ArCRBillUpdateStatus1(DataRow headIn) {
        this.tbNo = headIn.getString("TBNo_");
        this.isAsync = headIn.getBoolean("isAsync");
        this.isImport = headIn.getBoolean("isImport");
    }
}
