package site.diteng.common.fpl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Finished waybills (p_arrange_car) read as statement sources of type TC, for the payable side (carrier,
 * freight_amount_, bill_cp_no_) or the receivable side (the cargo order's customer, invoice_amount_, bill_cr_no_).
 */
class ArrangeCarQuery {

    static DataSet open(IHandle handle, boolean payable, String objCode, Datetime from, Datetime to,
            String tbNo, boolean onlyUnbilled) {
        String billField = payable ? "a.bill_cp_no_" : "a.bill_cr_no_";
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select a.tb_no_,a.cargo_no_,a.arrange_date_,a.sup_code_,c.cus_code_,a.freight_amount_,");
        ds.add("a.invoice_amount_,a.num_,a.main_unit_,a.unload_pound_list_,%s as bill_no_", billField);
        ds.add("from %s a", "p_arrange_car");
        ds.add("inner join %s c on a.cargo_no_=c.cargo_no_ and a.corp_no_=c.corp_no_", "p_cargo_order");
        SqlWhere where = ds.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo()).eq("a.delivery_status_", 4);
        if (objCode != null)
            where.eq(payable ? "a.sup_code_" : "c.cus_code_", objCode);
        if (from != null && to != null)
            where.between("a.arrange_date_", from.toDayStart(), to.toDayEnd());
        if (tbNo != null)
            where.eq("a.tb_no_", tbNo);
        if (onlyUnbilled)
            where.add(String.format("(%s is null or %s='')", billField, billField));
        where.build();
        ds.add("order by a.arrange_date_,a.tb_no_");
        ds.openReadonly();

        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            double amount = ds.getDouble(payable ? "freight_amount_" : "invoice_amount_");
            boolean billed = ds.current().hasValue("bill_no_");
            dataOut.append();
            dataOut.setValue("TB_", "TC");
            dataOut.setValue("TBNo_", ds.getString("tb_no_"));
            dataOut.setValue("TBDate_", ds.getDatetime("arrange_date_"));
            dataOut.setValue("TBName", Lang.as("物流运单"));
            dataOut.setValue("ManageNo_", ds.getString("cargo_no_"));
            dataOut.setValue("ObjCode_", ds.getString(payable ? "sup_code_" : "cus_code_"));
            dataOut.setValue(payable ? "SupCode_" : "CusCode_", ds.getString(payable ? "sup_code_" : "cus_code_"));
            dataOut.setValue("Num_", ds.getDouble("num_"));
            dataOut.setValue("Unit_", ds.getString("main_unit_"));
            dataOut.setValue("Tonnage_", ds.getDouble("unload_pound_list_"));
            dataOut.setValue("Amount_", amount);
            dataOut.setValue("AddAmount_", amount);
            dataOut.setValue("ReduceAmount_", 0);
            dataOut.setValue("TaxAmount_", 0);
            dataOut.setValue("BillAmount_", amount);
            dataOut.setValue("Amount1", amount);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount5", 0);
            dataOut.setValue("Subject_", String.format(Lang.as("物流运单 %s"), ds.getString("tb_no_")));
            dataOut.setValue("BillNo_", ds.getString("bill_no_"));
            dataOut.setValue(payable ? "ap_is_bill_" : "ar_is_bill_", billed ? 1 : 0);
        }
        return dataOut.setOk();
    }

    static Datetime monthFrom(DataRow headIn) {
        return headIn.hasValue("YM_") ? headIn.getDatetime("YM_").toMonthBof() : headIn.getDatetime("TBDate_From");
    }

    static Datetime monthTo(DataRow headIn) {
        return headIn.hasValue("YM_") ? headIn.getDatetime("YM_").toMonthEof() : headIn.getDatetime("TBDate_To");
    }
}
