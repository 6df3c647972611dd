/*
 * Builds an expense detail ledger: one output row per account code within the requested range, one
 * column per accounting month, and an Amount_ total over the months of the end year. The head maps
 * each month's display title to its yyyymm key, which is also the name of that month's column in
 * the body. Amounts come from AC_Amount2 joined to AccType2 and are signed by the account's DrCr_
 * flag.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 费用明细账
 *
 */
@Component
public class SvrExpenseDetails implements IService {

    /**
     *
     * @param handle 一个用户与服务建立的连接
     * @param handIn
     *  handIn.head: StartYM_ 起始月
     *  handIn.head: EndYM_ 结束月
     *  handIn.head: StartCode_ 起始科目编号
     *  handIn.head: EndCode_ 结束科目编号
     * @return DataSet
     * @throws DataValidateException，DataQueryException
     */
    @DataValidates({
            @DataValidate(value = "StartCode_", message = "起始科目不允许为空！"),
            @DataValidate(value = "EndCode_", message = "结束科目不允许为空！")
    })
    public DataSet search(IHandle handle, DataRow handIn)
            throws DataValidateException, DataQueryException {

        // 设定账期区间
        String YM = handIn.getString("StartYM_");
        // A start month earlier than the accounting opening month is moved up to the opening
        // month.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, YM)) {
            YM = AccGeneralInitYearMonth.getYearMonth(handle);
        }


        Datetime startDate = new Datetime(YM);
        Datetime endDate = new Datetime(handIn.getString("EndYM_"));
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        DataSet dataSet = new DataSet();

        // The bound is one day past endDate, so the end month itself is included; e.g. 202301 to
        // 202303 yields titles for 01, 02 and 03, each mapped to 202301, 202302 and 202303.
        for (Datetime startYM = new Datetime(YM); startYM.before(endDate.inc(Datetime.DateType.Day, 1)); startYM = startYM
                .inc(Datetime.DateType.Month, 1)) {

            String year = startYM.getYear();
            String month = startYM.format("MM");
            String title = year + Lang.as("年") + month + Lang.as("期");
            dataSet.head().setValue(title, year + month);
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.YM_,am.DrAmount_,am.CrAmount_ from %s am",
                "AC_Amount2");
        query.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.between("am.YM_", startDate.cut(Datetime.DateType.Month).getYearMonth(), endDate.getYearMonth());
        where.between("am.AccCode_", startCode, endCode + "9");
        where.build();

        // Ordering by code is required because the loop below starts a new row only when the code
        // changes from the previous row.
        query.add("order by ac.Code_");
        query.openReadonly();

        String endYear = endDate.getYear();
        while (query.fetch()) {

            boolean drCr = query.getBoolean("DrCr_");
            double drAmount = query.getDouble("DrAmount_");
            double crAmount = query.getDouble("CrAmount_");
            // A true DrCr_ gives credit minus debit, otherwise debit minus credit; e.g. debit 100
            // and credit 30 on a false-flag account gives 70.
            double amount = drCr ? crAmount - drAmount : drAmount - crAmount;
            // eof is true while the set is empty, so the first row always creates a record; later
            // rows append only when the code differs from the current record.
            if (dataSet.eof() || !dataSet.getString("Code_").equals(query.getString("Code_"))) {
                dataSet.append();
                dataSet.setValue("Code_", query.getString("Code_"));
                dataSet.setValue("Name_", FinanceTools.GetAccName(handle, query.getString("Code_")));
                // The month value from YM_ names the column, matching the yyyymm values stored in
                // the head.
                dataSet.setValue(query.getString("YM_"), amount);
            } else {
                dataSet.setValue(query.getString("YM_"), amount);
            }
            // Only months in the end year add to Amount_; for 202211 to 202302 only 202301 and
            // 202302 are summed.
            if (endYear.equals(query.getString("YM_").substring(0, 4))) {
                dataSet.setValue("Amount_", dataSet.getDouble("Amount_") + amount);
            }
        }
        return dataSet.setState(1);
    }

}
