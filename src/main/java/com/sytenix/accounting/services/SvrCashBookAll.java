/*
 * Serves cash-flow reporting by account. One method lists the stored monthly cash-flow amounts per
 * account for a cash-flow item, with the item and account names. The other builds a one-month
 * ledger for one item and account: it starts from the stored opening amount, lists each final
 * effective voucher line with a running balance, and ends with a closing-balance row.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingAmountCash;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.TBStatusEnum;

@Component
public class SvrCashBookAll implements IService {

    /**
     * ym_ is required by the validation annotation; code_ is always applied as a filter, while
     * root_code_ and level_ narrow the result only when present.
     */
    @DataValidate(value = "ym_", message = "工作年月不允许为空！")
    public DataSet search(IHandle handle, DataRow handIn) {
        String ym = handIn.getString("ym_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select aa.acc_code_,at2.Name_ as acc_name_,at2.Children_ as children_,aa.init_amount_,");
        query.add("aa.dr_amount_,aa.cr_amount_,aa.end_amount_,ai.name_,ai.code_ as cash_code_ from %s aa",
                "ac_accounting_cash_amount");
        query.add("inner join %s ai", "t_cash_flow");
        query.add("on ai.CorpNo_=aa.corp_no_ and ai.Code_=aa.code_ ");
        query.add("inner join %s at2 ", "AccType2");
        // The inner joins drop amount rows whose cash-flow item or account is missing from
        // t_cash_flow or AccType2.
        query.add("on at2.CorpNo_=aa.corp_no_ and at2.Code_=aa.acc_code_");
        SqlWhere where = query.addWhere();
        where.eq("aa.corp_no_", handle.getCorpNo());
        where.eq("aa.ym_", ym);
        where.eq("aa.code_",handIn.getString("code_"));
        if (handIn.hasValue("root_code_"))
            where.eq("aa.parent_Code_", handIn.getString("root_code_"));
        if (handIn.hasValue("level_"))
            where.eq("at2.Level_", handIn.getString("level_"));
        where.build();
        query.openReadonly();

        DataSet dataOut = new DataSet();
        // Rows are copied one to one; ym_ comes from the input rather than the query, and
        // children_ is carried through as an integer.
        while (!query.eof()) {
            dataOut.append();
            dataOut.setValue("ym_", handIn.getValue("ym_"));
            dataOut.setValue("cash_code_",query.getString("cash_code_"));
            dataOut.setValue("name_",query.getString("name_"));
            dataOut.setValue("acc_code_", query.getString("acc_code_"));
            dataOut.setValue("acc_name_", query.getString("acc_name_"));
            dataOut.setValue("children_",query.getInt("children_"));
            dataOut.setValue("init_amount_", query.getDouble("init_amount_"));
            dataOut.setValue("cr_amount_", query.getDouble("cr_amount_"));
            dataOut.setValue("dr_amount_", query.getDouble("dr_amount_"));
            dataOut.setValue("end_amount_", query.getDouble("end_amount_"));
            query.next();
        }
        return dataOut.setState(1);
    }

    /**
     * Inputs are ym_, cash_code_ and acc_code_. The opening balance comes from the record the
     * stored-amount result is positioned on, so when several rows match the filters only that one
     * seeds the balance.
     */
    public DataSet queryDetails(IHandle handle, DataRow handIn) {
        DataSet dataSet = new DataSet();

        // 期初余额
        SqlWhere where = SqlWhere.create(AccountingAmountCash.class);
        where.eq("corp_no_", handle.getCorpNo());
        // Each filter is added only when its input is present, so omitting ym_ widens the opening
        // lookup to any month.
        if (handIn.hasValue("ym_"))
            where.eq("ym_", handIn.getInt("ym_"));
        if (handIn.hasValue("cash_code_"))
            where.eq("code_", handIn.getString("cash_code_"));
        if (handIn.hasValue("acc_code_"))
            where.eq("acc_code_", handIn.getString("acc_code_"));
        SqlText build = where.build();
        DataSet itemData = EntityMany.open(handle, AccountingAmountCash.class, build).dataSet();

        dataSet.append();
        dataSet.setValue("desc_", Lang.as("期初余额"));
        dataSet.setValue("amount_", itemData.getString("init_amount_"));

        // 查询月份的起止日期
        Datetime beginDate;
        Datetime endDate;
        // With ym_ the range runs from ym_ to one month later less one day, covering that month;
        // without it the current calendar month is used.
        if (handIn.hasValue("ym_")) {
            beginDate = new Datetime(handIn.getString("ym_"));
            endDate = new Datetime(handIn.getString("ym_")).inc(Datetime.DateType.Month, 1).inc(Datetime.DateType.Day, -1);
        } else {
            beginDate = new FastDate().toMonthBof();
            endDate = new FastDate().toMonthEof();
        }
        // 分录表
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ah.TBDate_,ah.AccType_,ab.TBNo_,ab.AccCode_,ab.AccCode_,ab.Name_,ab.DrCr_,ab.DrAmount_,ab.CrAmount_,");
        query.add("ab.Desc_,ab.Remark_,ab.Pit_ from %s ab ", "AC_TranB");
        // Only body lines flagged Final_=1 are joined, and only effective vouchers dated inside
        // the range are kept.
        query.add("inner join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ab.PIt_=ah.It_ and ab.Final_=1", "AC_TranH");
        SqlWhere whereDetail = query.addWhere();
        whereDetail.eq("ab.CorpNo_", handle.getCorpNo());
        whereDetail.eq("ab.CashCode_", handIn.getString("cash_code_"));
        // The account filter uses LIKE rather than equality, unlike the cash code.
        whereDetail.like("ab.AccCode_", handIn.getString("acc_code_"));
        whereDetail.between("ah.TBDate_", beginDate, endDate);
        whereDetail.eq("ah.Status_", TBStatusEnum.已生效);
        whereDetail.build();
        query.add("order by ah.TBDate_");
        query.openReadonly();
        // 获取该科目借方、贷方
        Acctype2Entity entity = EntityOne.open(handle, Acctype2Entity.class, handIn.getString("acc_code_")).get();
        // 期初余额
        double initAmount = 0;
        // The running balance starts from the stored opening amount, and the account's direction,
        // read just above, decides whether debits or credits raise it.
        initAmount = itemData.getDouble("init_amount_");
        while (query.fetch()) {
            dataSet.append();
            dataSet.setValue("tb_no_", query.getString("TBNo_"));
            dataSet.setValue("tb_date_", query.getString("TBDate_"));
            dataSet.setValue("p_it_", query.getString("Pit_"));
            dataSet.setValue("acc_code_", query.getString("AccCode_"));
            dataSet.setValue("name_", query.getString("Name_"));
            dataSet.setValue("desc_", query.getString("Desc_"));
            // Amounts are shown as text with up to two decimals, while the running balance stays a
            // raw double.
            dataSet.setValue("cr_amount_", Utils.formatFloat("0.##", query.getDouble("CrAmount_")));
            dataSet.setValue("dr_amount_", Utils.formatFloat("0.##", query.getDouble("DrAmount_")));
            // Only one side moves the balance per line: a nonzero debit is applied and any credit
            // ignored, else the credit. For a debit-balance account at 50, a line with debit 0 and
            // credit 20 gives 30.
            if (entity.getDrCr_()) {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount -= query.getDouble("DrAmount_");
                } else {
                    initAmount += query.getDouble("CrAmount_");
                }
            } else {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount += query.getDouble("DrAmount_");
                } else {
                    initAmount -= query.getDouble("CrAmount_");
                }
            }
            dataSet.setValue("amount_", initAmount);
        }
        // 期末余额
        dataSet.append();
        dataSet.setValue("desc_", Lang.as("期末余额"));
        dataSet.setValue("amount_", initAmount);
        return dataSet.setState(1);
    }
}
