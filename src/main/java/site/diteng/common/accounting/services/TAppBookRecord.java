package site.diteng.common.accounting.services;

/**
 * One line of a voucher being built by FinancialDocument (AC_TranB): side (DrCr true is credit),
 * account, amount, cash, item and object codes, summary and quantity.
 */
public class TAppBookRecord {
    public boolean DrCr;
    public String AccCode = "";
    public String AccName = "";
    public double Amount;
    public double DrAmount;
    public double CrAmount;
    public String CashCode = "";
    public String ItemCode = "";
    public String ObjCode = "";
    public String Desc = "";
    public double Num;
}
