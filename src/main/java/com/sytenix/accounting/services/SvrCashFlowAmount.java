/*
 * Builds the cash-flow statement for one accounting period. For each item in t_cash_flow it
 * computes an end amount for the period and an amount for the same period a year earlier. A first
 * pass loads direct amounts from AccountingAmountCash into a shared DataRow under End/Init keys by
 * row number. AC_Amount2 balances are then added to that row under End/Init keys by account code.
 * A second pass evaluates each item's CashFormula_ against that row through the row and ac
 * functions, and writes results back so later items can use them. The items dataset is returned
 * with company name and period in its head.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.utils.FinanceUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import lombok.val;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingAmountCash;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.func.FunctionManage;
import site.diteng.common.admin.other.func.Function_AC;
import site.diteng.common.admin.other.func.Function_Row;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrCashFlowAmount implements IService {
    
    // 查询 t_cash_flow 并计算期末数与上年同期数
    public DataSet search(IHandle handle, DataRow handIn) {
        // 获取会计期间，若早于开账期间，则取开账期间
        String curYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) 
                : handIn.getString("YM_");

        // 上年同期
        String lastYM = new Datetime(curYM).inc(Datetime.DateType.Year, -1).getYearMonth();

        // Items are ordered by It_, so a formula sees results already computed for items earlier
        // in the order.
        MysqlQuery query1 = new MysqlQuery(handle);
        query1.add("select tcf.Code_,tcf.Name_,tcf.RowNo_,tcf.CashFormula_,tcf.Level_ from %s tcf", "t_cash_flow");
        query1.add("where tcf.CorpNo_='%s'", handle.getCorpNo());
        query1.add("order by tcf.It_");
        query1.openReadonly();

        // 获取科目方向信息，用于判断余额正负
        final var accMap = EntityQuery.findMany(handle, Acctype2Entity.class, where3 -> {
            // Maps each top-level account code to its DrCr_ flag. Amounts for accounts flagged
            // true are negated when summed.
            where3.eq("Level_", 0);
        }).stream().collect(Collectors.toMap(Acctype2Entity::getCode_, Acctype2Entity::getDrCr_));

        // When last year's period precedes the opening period, only the current period is loaded,
        // so every prior-year amount falls back to 0.
        final boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, lastYM);
        val collect = EntityQuery.findMany(handle, AccountingAmountCash.class, where3 -> {
            if(ltAccOpening) {
                where3.eq("ym_", curYM);
            } else {
                where3.in("ym_", List.of(curYM,lastYM));
            }
            // Only rows without a parent code are summed, so child rows are not counted twice with
            // their parents.
            where3.AND().eq("parent_code_", "").or().isNull("parent_code_", true);
        }).stream().collect(Collectors.groupingBy(item -> item.getYm_() + item.getCode_(),
                Collectors.summingDouble(value -> accMap.getOrDefault(value.getAcc_code_(), false) ?
                        -1 * value.getEnd_amount_() : value.getEnd_amount_())
        ));

        DataRow dataRow1 = new DataRow();
        while (query1.fetch()) {
            // 设置期末数与上年同期数
            String code = query1.getString("Code_");
            // Keys join the period and the item code, matching the groupingBy key above. An item
            // with no amounts gets 0.
            Double endAmount = collect.getOrDefault(curYM + code, 0D);
            Double initAmount = collect.getOrDefault(lastYM + code, 0D);
            query1.setValue("EndAmount_", endAmount);
            query1.setValue("InitAmount_", initAmount);
            // Direct amounts are stored under End<RowNo> and Init<RowNo>, the keys that row(#n)
            // formulas look up.
            dataRow1.setValue("End" + query1.getString("RowNo_"), query1.getDouble("EndAmount_"));
            dataRow1.setValue("Init" + query1.getString("RowNo_"), query1.getDouble("InitAmount_"));
        }
        // Rewinds so the formula pass can fetch the items again from the start.
        query1.first();

        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select YM_,AccCode_,EndAmount_ from %s", "AC_Amount2");
        SqlWhere where2 = query2.addWhere();

        where2.eq("CorpNo_", handle.getCorpNo());
        // 上年同期早于开账期间时，只查询当前期间
        if(ltAccOpening) {
            where2.eq("YM_", curYM);
        } else{
            where2.in("YM_", List.of(curYM, lastYM));
        }
        where2.build();

        query2.openReadonly();
        while (query2.fetch()) {
            if (curYM.equals(query2.getString("YM_"))) {
                // Account balances share dataRow1 under End<AccCode> and Init<AccCode>, the values
                // that ac(...) formulas read.
                dataRow1.setValue("End" + query2.getString("AccCode_"), query2.getDouble("EndAmount_"));
            } else if (lastYM.equals(query2.getString("YM_"))) {
                dataRow1.setValue("Init" + query2.getString("AccCode_"), query2.getDouble("EndAmount_"));
            }
        }

        query2.first();

        // 初始化公式处理
        FunctionManage fManage = new FunctionManage(handle);
        Function_Row fColumn = new Function_Row();
        Function_AC fAc = new Function_AC();
        // Both functions read and write the same dataRow1, so results written during the loop are
        // visible to later formulas.
        fColumn.setCurrent(dataRow1);
        fAc.setCurrent(dataRow1);
        fManage.addFunction(fColumn);
        fManage.addFunction(fAc);

        // 公式计算
        String formula, endAmount, initAmount;
        while (query1.fetch()) {
            // 无公式时只对金额取两位小数
            if (!Utils.isEmpty(query1.getString("CashFormula_"))) {
                // 获取公式
                formula = query1.getString("CashFormula_");
                val f = formula;
                // A leading = marks an arithmetic formula. For example, =row(#1)+row(#2) becomes
                // math(row(#1)+row(#2)).
                if (!"".equals(formula) && "=".equals(f.substring(0, 1)))
                    formula = "math(" + formula.substring(1, f.length()) + ")";

                // 期末公式
                fAc.setEndInit("End");
                // The same formula is evaluated twice. setEndInit switches Function_AC to the End
                // keys here and to the Init keys below.
                endAmount = fColumn.process(fManage, formula, "End");
                endAmount = Utils.isEmpty(endAmount) ? endAmount
                        : new BigDecimal(endAmount).setScale(2, RoundingMode.HALF_UP).toString();
                // Overwrites the item's direct amount under End<RowNo> with the formula result, so
                // later formulas that refer to this row see the computed value.
                dataRow1.setValue("End" + query1.getString("RowNo_"), endAmount);

                // 上年同期公式
                fAc.setEndInit("Init");
                initAmount = fColumn.process(fManage, formula, "Init");
                initAmount = Utils.isEmpty(initAmount) ? initAmount
                        : new BigDecimal(initAmount).setScale(2, RoundingMode.HALF_UP).toString();

                dataRow1.setValue("Init" + query1.getString("RowNo_"), initAmount);
                query1.setValue("EndAmount_", endAmount);
                query1.setValue("InitAmount_", initAmount);
            } else {
                // Items without a formula keep the amounts from the first pass, passed through
                // FinanceUtils.scale.
                query1.setValue("EndAmount_", FinanceUtils.scale(query1.getString("EndAmount_")));
                query1.setValue("InitAmount_", FinanceUtils.scale(query1.getString("InitAmount_")));
            }
        }

        // 取当前公司
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // The head carries the company name and the period actually used. That period may have
        // been moved forward to the opening period.
        query1.head().setValue("CorpName_", corpName);

        query1.head().setValue("YM_", curYM);
        return query1.setState(1);
    }

}
