/*
 * Computes the profit statement for one month. Profit amounts per account are summed from
 * AC_Amount2 into a period total and a year-to-date total. The corp's statement rows supply one
 * formula each, and FunctionManage evaluates the formula of each displayed row twice against those
 * totals. Rows come out in It_ order, with the corp name and month in the head.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.ProfitStatementEntity;
import com.sytenix.accounting.utils.FinanceUtils;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.func.FunctionManage;
import site.diteng.common.admin.other.func.Function_AC;
import site.diteng.common.admin.other.func.Function_Row;

/**
 * 利润表：按利润表维护（t_profit_statement）的各行公式，以科目的损益金额（AC_Amount2.ProfitAmount_）算出
 * 本期（PPAmount_）与本年累计（PPAmount2_）
 */
@Component
public class SvrProfitStatement implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("查询年月不允许为空"), Utils.isEmpty(ym));
        // Accepts yyyy-MM, yyyy-MM-dd or yyyyMM: dashes are removed and anything past six
        // characters is cut, so each form leaves yyyyMM, and the year start becomes yyyy01.
        ym = ym.replace("-", "");
        if (ym.length() > 6)
            ym = ym.substring(0, 6);
        String yearFirst = ym.substring(0, 4) + "01";

        // 各科目本期、本年累计的损益金额
        DataRow amounts = new DataRow();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AccCode_,YM_,ProfitAmount_ from %s", "AC_Amount2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).gte("YM_", yearFirst).lte("YM_", ym);
        where.build();
        query.openReadonly();
        // Each account gets a PP key for the asked month and a PY key for the months from January
        // up to it; for an account with 100 in January and 50 in March, asking for March gives PP
        // 50 and PY 150, and repeated rows add up.
        while (query.fetch()) {
            String accCode = query.getString("AccCode_");
            double amount = query.getDouble("ProfitAmount_");
            if (ym.equals(query.getString("YM_")))
                amounts.setValue("PP" + accCode, amounts.getDouble("PP" + accCode) + amount);
            amounts.setValue("PY" + accCode, amounts.getDouble("PY" + accCode) + amount);
        }

        MysqlQuery rows = new MysqlQuery(handle);
        rows.add("select RowNo_,It_,Name_,Formula_,Display_,Level_ from %s",
                ProfitStatementEntity.Table_Profit_Statement);
        SqlWhere rowWhere = rows.addWhere();
        rowWhere.eq("CorpNo_", handle.getCorpNo());
        rowWhere.build();
        rows.add("order by It_");
        rows.openReadonly();

        DataRow formulas = new DataRow();
        // Every row's formula, hidden rows included, is keyed by RowNo_ for Function_Row, while
        // Function_AC gets the account amounts.
        while (rows.fetch())
            formulas.setValue(rows.getString("RowNo_"), rows.getString("Formula_"));

        FunctionManage manage = new FunctionManage(handle);
        Function_Row rowFunction = new Function_Row();
        rowFunction.setCurrent(formulas);
        Function_AC accFunction = new Function_AC();
        accFunction.setCurrent(amounts);
        manage.addFunction(rowFunction);
        manage.addFunction(accFunction);

        DataSet dataOut = new DataSet();
        // Rewinds the query so that the second pass reads every statement row again after the
        // formula map has been built.
        rows.first();
        while (rows.fetch()) {
            if (!rows.getBoolean("Display_"))
                continue;
            String formula = rows.getString("Formula_");
            // A formula that starts with = is wrapped, so =A+B is evaluated as math(A+B).
            if (formula.startsWith("="))
                formula = "math(" + formula.substring(1) + ")";
            dataOut.append();
            dataOut.setValue("RowNo_", rows.getString("RowNo_"));
            dataOut.setValue("It_", rows.getInt("It_"));
            dataOut.setValue("Name_", rows.getString("Name_"));
            dataOut.setValue("Level_", rows.getInt("Level_"));
            // Rows without a formula get empty strings, not 0, in both amount columns.
            if (Utils.isEmpty(formula)) {
                dataOut.setValue("PPAmount_", "");
                dataOut.setValue("PPAmount2_", "");
            } else {
                // The same formula is evaluated with PP and then with PY, the prefixes the amount
                // keys carry, and each result goes through FinanceUtils.scale.
                dataOut.setValue("PPAmount_", FinanceUtils.scale(manage.process(formula, "PP")));
                dataOut.setValue("PPAmount2_", FinanceUtils.scale(manage.process(formula, "PY")));
            }
        }
        dataOut.head().setValue("CorpName_", new ReportOptions(handle).getCorpName());
        dataOut.head().setValue("YM_", ym);
        return dataOut.setState(1);
    }
}
