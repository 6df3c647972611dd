/*
 * Builds a two-column balance sheet for one month. It first loads signed ending and opening
 * amounts of the top-level accounts into one row, keyed by an "End" or "LastEnd" prefix plus the
 * account code. It then evaluates the per-corporation formulas from t_assets_liabilities_formula
 * against that row through FunctionManage. Type_ 0 formulas fill the left columns and the other
 * types fill the right columns, with the last displayable formula of each side moved into a
 * closing total row. getCarryForward and profitLossAmount supply the not-yet-carried-forward
 * profit or loss that is added to the ACC_3100_1030 account.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.utils.FinanceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.func.FunctionManage;
import site.diteng.common.admin.other.func.Function_AC;
import site.diteng.common.admin.other.func.Function_Row;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrBalanceSheet implements IService {

    public DataSet search(IHandle handle, DataRow handIn) throws DataException {
        // A requested month earlier than the accounting opening month is raised to the opening
        // month, so the report never reads periods before opening.
        String curYear = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("YM_");
        // The comparison period is curYear cut at Datetime.DateType.Month and then clamped to the
        // opening month in the same way.
        String lastYearPeriod = new Datetime(curYear).cut(Datetime.DateType.Month).getYearMonth();
        lastYearPeriod = AccGeneralInitYearMonth.isLtAccOpening(handle, lastYearPeriod) ? AccGeneralInitYearMonth.getYearMonth(handle) : lastYearPeriod;
        //获得所有一级科目
        Map<String, Acctype2Entity> accMap = EntityQuery.findMany(handle, Acctype2Entity.class, entityWhere -> {
                    entityWhere.eq("Level_", 0);
                }).stream()
                .collect(Collectors.toMap(Acctype2Entity::getCode_, Function.identity()));

        //获得指定期间的科目金额
        MysqlQuery amountQuery = new MysqlQuery(handle);
        amountQuery.add("select AccCode_,YM_,EndAmount_,InitAmount_ from %s", "AC_Amount2");
        SqlWhere amountWhere = amountQuery.addWhere();
        amountWhere.eq("CorpNo_", handle.getCorpNo());
        // If the comparison period is still before opening, only the current month is read;
        // otherwise both months come back in one query and are told apart by YM_.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, lastYearPeriod)) {
            amountWhere.eq("YM_", curYear);
        } else {
            amountWhere.in("YM_", Arrays.asList(curYear, lastYearPeriod));
        }
        amountWhere.build();
        amountQuery.openReadonly();

        DataRow dataRow = new DataRow();
        String endKey = "End", lastEndKey = "LastEnd";
        boolean profitLoss = this.isProfitLoss(handle, curYear);
        while (amountQuery.fetch()) {
            String accCode = amountQuery.getString("AccCode_");
            double amount = amountQuery.getDouble("EndAmount_");
            double initAmount = amountQuery.getDouble("InitAmount_");
            Acctype2Entity entity = accMap.get(accCode);
            if (entity == null) {
                //避免科目不存在报错
                continue;
            }
            // Amounts are sign-normalized per account: Type_ 0 accounts are negated when DrCr_ is
            // true, and other types are negated when DrCr_ is false. For example, a Type_ 0
            // account with DrCr_ true and EndAmount_ 500 is stored as -500.
            if (entity.getType_() == 0) {
                if (entity.getDrCr_()) {
                    amount *= -1;
                    initAmount *= -1;
                }
            } else {
                if (!entity.getDrCr_()) {
                    amount *= -1;
                    initAmount *= -1;
                }
            }
            // The comparison column takes InitAmount_, not EndAmount_. When both periods are the
            // same month, one record fills both the "LastEnd" and "End" keys.
            if (lastYearPeriod.equals(amountQuery.getString("YM_"))) {
                //设置上期
                dataRow.setValue("LastEnd" + accCode, initAmount);
            }

            if (curYear.equals(amountQuery.getString("YM_"))) {
                //设置本期
                if (AccBaseFactory.get(handle).ACC_3100_1030().equals(accCode)) {
                    if (profitLoss) {
                        dataRow.setValue(endKey + accCode, amount);
                    } else {
                        dataRow.setValue(endKey + accCode, Utils.roundTo(amount + this.profitLossAmount(handle, curYear), -2));
                    }
                } else {
                    dataRow.setValue(endKey + accCode, amount);
                }
            }
        }
        amountQuery.first();

        //查询资产负债表公式
        MysqlQuery formulaQuery;
        DataSet dataSet = new DataSet();
        DataRow formulas = new DataRow();
        formulaQuery = new MysqlQuery(handle);
        formulaQuery.add("select AccName_,RowNo_,Formula_,It_,Display_,Type_,Level_ from %s", "t_assets_liabilities_formula");
        SqlWhere formulaWhere = formulaQuery.addWhere();
        formulaWhere.eq("CorpNo_", handle.getCorpNo());
        formulaWhere.build();
        formulaQuery.add("order by Type_,It_");
        formulaQuery.openReadonly();
        // With no formulas at all, the result has no rows and no head values, but its state is
        // still 1.
        if (formulaQuery.eof()) {
            return dataSet.setState(1);
        }
        while (formulaQuery.fetch()) {//根据科目返回平衡表的结构
            // Formulas with Type_ above 2 are removed from the query. They therefore take no part
            // in the formula map, the grouping or the output loop.
            if (formulaQuery.getInt("Type_") > 2) {
                formulaQuery.delete();
                continue;
            }
            // Every kept formula is registered by RowNo_, including hidden ones, so that other
            // formulas can reference it through Function_Row.
            formulas.setValue(formulaQuery.getString("RowNo_"),//主键
                    formulaQuery.getString("Formula_"));//公式
        }
        // Rewinds the query so the output loop below starts again from the first formula.
        formulaQuery.first();
        FunctionManage functionManage = new FunctionManage(handle);
        //创建科目公式处理函数
        Function_Row columnFunction = new Function_Row();
        // Function_Row resolves references to other formula rows, and Function_AC resolves account
        // amounts from the row built above. Both must be registered before any formula is
        // processed.
        columnFunction.setCurrent(formulas);
        Function_AC accFunction = new Function_AC();
        accFunction.setCurrent(dataRow);
        functionManage.addFunction(columnFunction);
        functionManage.addFunction(accFunction);

        DataRow totalRow = new DataRow();
        // Groups the formulas into left (Type_ 0) and right (Type_ 1 or 2), so that each side's
        // total row can be found.
        Map<Integer, List<DataRow>> typeGroups = formulaQuery.records().stream()
                .collect(Collectors.groupingBy(ds -> ds.getInt("Type_") == 0 ? 0 : 1));

        // 确定每个Type_组中可显示项的最大It_值
        int max0It = typeGroups.getOrDefault(0, Collections.emptyList()).stream()
                .filter(ds -> ds.getBoolean("Display_"))
                .mapToInt(ds -> ds.getInt("It_"))
                .max().orElse(1);

        int max1It = typeGroups.getOrDefault(1, Collections.emptyList()).stream()
                .filter(ds -> ds.getBoolean("Display_"))
                .mapToInt(ds -> ds.getInt("It_"))
                .max().orElse(1);
        boolean bool = false;
        while (formulaQuery.fetch()) {
            // Hidden rows produce no output but stay usable as references in the formula map.
            if (true != formulaQuery.getBoolean("Display_")) {//不显示
                continue;
            }
            String formula = formulaQuery.getString("Formula_");
            // A leading "=" turns the rest into a math call; for example, "=A+B" becomes
            // "math(A+B)". The empty check keeps substring from failing on a blank formula.
            if (!"".equals(formula) && "=".equals(formula.substring(0, 1))) {
                formula = "math(" + formula.substring(1, formula.length()) + ")";
            }

            // 检查是否为当前Type_组的最后一个可显示数据行
            if ((formulaQuery.getInt("Type_") == 0 && formulaQuery.getInt("It_") == max0It) ||
                    (formulaQuery.getInt("Type_") >= 1 && max1It == formulaQuery.getInt("It_"))) {
                // 处理总行逻辑
                if (0 == formulaQuery.getInt("Type_")) {//设置左边
                    totalRow.setValue("RowNo1_", formulaQuery.getString("RowNo_"));
                    totalRow.setValue("AccName1_", formulaQuery.getString("AccName_"));
                    totalRow.setValue("Level1_", formulaQuery.getInt("Level_"));

                    // Each formula is evaluated twice, once with each key prefix used when loading
                    // the amounts, giving the current and comparison columns.
                    String endResult = accFunction.process(functionManage, formula, endKey);
                    totalRow.setValue("EndAmount1_", FinanceUtils.scale(endResult));

                    String lastEndResult = accFunction.process(functionManage, formula, lastEndKey);
                    totalRow.setValue("LastEndAmount1_", FinanceUtils.scale(lastEndResult));
                } else if (1 <= formulaQuery.getInt("Type_")) {//设置右边
                    totalRow.setValue("RowNo2_", formulaQuery.getString("RowNo_"));
                    totalRow.setValue("AccName2_", formulaQuery.getString("AccName_"));
                    totalRow.setValue("Level2_", formulaQuery.getInt("Level_"));

                    String endResult = accFunction.process(functionManage, formula, endKey);
                    totalRow.setValue("EndAmount2_", FinanceUtils.scale(endResult));

                    String lastEndResult = accFunction.process(functionManage, formula, lastEndKey);
                    totalRow.setValue("LastEndAmount2_", FinanceUtils.scale(lastEndResult));
                }
            } else {
                if (formulaQuery.getInt("Type_") == 0) {
                    // Left rows are emitted first, because the query is ordered by Type_. Each one
                    // opens a new output record.
                    dataSet.append();
                    dataSet.setValue("RowNo1_", formulaQuery.getString("RowNo_"));
                    dataSet.setValue("AccName1_", formulaQuery.getString("AccName_"));
                    dataSet.setValue("Level1_", formulaQuery.getInt("Level_"));

                    String endResult = accFunction.process(functionManage, formula, endKey);
                    dataSet.setValue("EndAmount1_", FinanceUtils.scale(endResult));

                    String lastEndResult = accFunction.process(functionManage, formula, lastEndKey);
                    dataSet.setValue("LastEndAmount1_", FinanceUtils.scale(lastEndResult));
                    continue;
                }
                if (formulaQuery.getInt("Type_") > 0) {
                    // Right rows walk the existing records from the first onward with fetch, so
                    // the nth right row shares a line with the nth left row.
                    dataSet.fetch();
                    dataSet.setValue("RowNo2_", formulaQuery.getString("RowNo_"));
                    dataSet.setValue("AccName2_", formulaQuery.getString("AccName_"));
                    dataSet.setValue("Level2_", formulaQuery.getInt("Level_"));

                    String endResult = accFunction.process(functionManage, formula, endKey);
                    dataSet.setValue("EndAmount2_", FinanceUtils.scale(endResult));

                    String lastEndResult = accFunction.process(functionManage, formula, lastEndKey);
                    dataSet.setValue("LastEndAmount2_", FinanceUtils.scale(lastEndResult));

                    // When a right row lands on the last record, a blank record is appended so the
                    // next right row has a line to fill. bool remembers this.
                    if (dataSet.recNo() == dataSet.size()) {
                        bool = true;
                        dataSet.append();
                    }
                }
            }
        }
        // Removes the current record when a spare record was appended for the right side.
        if (bool) {
            dataSet.delete();
        }
        // The total row always goes last, below every body line.
        dataSet.append();
        dataSet.copyRecord(totalRow);
        // The left and right totals of both columns must match; otherwise a warning message is
        // placed in the head.
        if (totalRow.getDouble("LastEndAmount1_") != totalRow.getDouble("LastEndAmount2_")
                || totalRow.getDouble("EndAmount1_") != totalRow.getDouble("EndAmount2_")
                || totalRow.getDouble("InitAmount2_") != totalRow.getDouble("InitAmount2_")) {
            dataSet.head().setValue("msgs", Lang.as("资产负债表不平，请检查资产负债表维护公式设置"));
        }
        // The head carries the company name and the effective period actually reported, which may
        // differ from the requested YM_.
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("YM_", curYear);
        return dataSet.setState(1);
    }

    /**
     * True when getCarryForward returns no rows, meaning no profit/loss account has a nonzero
     * ending balance left for ym.
     */
    private boolean isProfitLoss(IHandle handle, String ym) throws DataValidateException, DataQueryException {
        DataSet dataSet = this.getCarryForward(handle, ym);
        return dataSet.eof();
    }

    /**
     * Sums the leaf rows (Children_ 0) with a nonzero amount, then returns debit-side total minus
     * credit-side total, rounded to two decimals. For example, DrCr_ true rows of 300 and DrCr_
     * false rows of 1000 give -700.
     */
    public Double profitLossAmount(IHandle handle, String ym) throws DataException {
        DataSet dataIn = this.getCarryForward(handle, ym);
        double CrAmount = 0;
        double DrAmount = 0;
        while (!dataIn.eof()) {
            if (dataIn.getInt("Children_") == 0 && dataIn.getDouble("Amount_") != 0) {
                if (dataIn.getBoolean("DrCr_")) {
                    DrAmount += dataIn.getDouble("Amount_");
                } else {
                    CrAmount += dataIn.getDouble("Amount_");
                }
            }
            dataIn.next();
        }
        return Utils.roundTo(DrAmount - CrAmount, -2);
    }

    /**
     * Returns the nonzero profit/loss account balances of ym. For accounts with assist control,
     * the account row is replaced by one row per detail code, read from ac_accounting_amount when
     * ObjType_ is -2 and from ac_accounting_obj_amount otherwise. The result is rewound to its
     * first record.
     */
    private DataSet getCarryForward(IHandle handle, String ym) throws DataValidateException, DataQueryException {
        // 获取当前期间损益类科目中金额不为0的本期金额
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.InitAmount_,am.CrAmount_,am.DrAmount_,");
        query.add("am.EndAmount_ as Amount_,ac.Children_,ac.AssistControl_,ac.ObjType_");
        query.add("from %s am", "AC_Amount2");
        query.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.eq("am.YM_", ym);
        where.eq("ac.PLAcc_", true);
        where.neq("am.EndAmount_", 0);
        where.build();
        query.openReadonly().disableStorage();

        //获取辅助信息
        BatchCache<AccountingObjEntity> objFind = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemFind = EntityQuery.findBatch(handle, AccountingItemEntity.class);
        // 解析出明细与客户级别的本期金额
        while (query.fetch()) {
            DataRow current = query.current();
            String accCode = query.getString("Code_");
            boolean drCr = query.getBoolean("DrCr_");
            boolean assistControl = query.getBoolean("AssistControl_");
            int objType = query.getInt("ObjType_");
            String accName = FinanceTools.GetAccName(handle, accCode);
            // 此科目有启用辅助核算，且有余额，就得查询该科目下的明细
            if (!assistControl || !current.hasValue("ObjType_")) {
                continue;
            }
            // ObjType_ -1 asks for no details, so the summary row stays.
            if (objType == -1) {
                continue;
            }
            // The summary row is dropped before its details are added, so profitLossAmount does
            // not count the same balance twice.
            query.delete();
            //objType：-1 不取明细，-2 从分录金额表取数，其它从辅助核算金额表取数
            MysqlQuery objQuery = new MysqlQuery(handle);
            if (objType == -2) {
                objQuery.add("select * from %s", "ac_accounting_amount");
            } else {
                objQuery.add("select * from %s", "ac_accounting_obj_amount");
            }
            SqlWhere accWhere = objQuery.addWhere();
            accWhere.eq("corp_no_", handle.getCorpNo())
                    .eq("ym_", ym)
                    .eq("acc_code_", accCode)
                    .neq("end_amount_", 0);
            accWhere.build();
            objQuery.openReadonly().disableStorage();
            while (objQuery.fetch()) {
                String code = objQuery.getString("code_");
                // Detail rows copy the account's code, name and DrCr_ and set Children_ to 0, so
                // profitLossAmount treats them as leaves.
                DataRow dataRow = query.createDataRow()
                        .setValue("Code_", accCode)
                        .setValue("Name_", accName)
                        .setValue("CrAmount_", objQuery.getDouble("cr_amount_"))
                        .setValue("DrAmount_", objQuery.getDouble("dr_amount_"))
                        .setValue("InitAmount_", objQuery.getDouble("init_amount_"))
                        .setValue("Amount_", objQuery.getDouble("end_amount_"))
                        .setValue("DrCr_", drCr)
                        .setValue("Children_", 0);
                if (objType == -2) {
                    dataRow.setValue("ItemCode_", code);
                    // The detail name is looked up by code from the batch cache, from the item
                    // cache or the object cache depending on ObjType_.
                    dataRow.setValue("ItemName_", itemFind.getOrDefault(AccountingItemEntity::getName_, code));
                } else {
                    dataRow.setValue("ObjCode_", code);
                    dataRow.setValue("ObjName_", objFind.getOrDefault(AccountingObjEntity::getName_, code));
                }
            }

        }
        // Rewinding matters for callers: isProfitLoss tests eof, and profitLossAmount loops with
        // eof and next.
        query.first();
        return query;
    }
}
