/*
 * Produces the general ledger for one month: for each account, an opening-balance row, a
 * period-total row and a year-to-date row. Accounts come either from a code range or, when RowNo_
 * is given, from the account terms of a balance-sheet or profit-statement formula row, expanded
 * recursively through referenced rows. Stored figures come from AC_Amount2. When IsPosting is
 * present, unposted vouchers of the month are added in, with each voucher line counted toward its
 * own account and its parent accounts. The head carries the company name and the month.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.AssetsFormulaEntity;
import com.sytenix.accounting.entity.ProfitStatementEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 总账: 产出总账报表
 *
 */
@Component
public class SvrGeneralIedger implements IService {

    /**
     *
     * @param handle 一个用户与服务建立的连接
     * @param handIn
     * 	 handIn.head: StartCode_ 起始科目编号
     * 	 handIn.head: EndCode_ 结束科目编号
     * 	 handIn.head: YM_ 账务年月
     * 	 handIn.head: RowNo_ 行号
     * 	 handIn.head: classState 1,利润表,其他,资产负债表
     * @return DataSet
     * @throws DataValidateException，DataQueryException
     */
    public DataSet search(IHandle handle, DataRow handIn)
            throws DataValidateException, DataQueryException {

        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");

        String endYm = handIn.getString("YM_");
        // A month before the accounting opening is replaced by the opening month.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, endYm)) {
            endYm = AccGeneralInitYearMonth.getYearMonth(handle);
        }
        // 期区间
        Datetime datetime = new Datetime(endYm);
        endYm = datetime.getYearMonth();
        // ym is only the month number and labels every output row; endYm is the normalized yyyymm
        // used in the SQL.
        int ym = datetime.get(Datetime.DateType.Month);
        String startYm = datetime.cut(Datetime.DateType.Month).getYearMonth();
        // startYm, adjusted by getAccOpening, is the lower bound of the cumulative sums used for
        // the year-to-date row.
        startYm = AccGeneralInitYearMonth.getAccOpening(handle, startYm);

        MysqlQuery query = new MysqlQuery(handle);
        // The subquery groups by account: DrAmount2_ and CrAmount2_ total the whole startYm..endYm
        // range, while the other four amounts keep only endYm's values; the left join keeps
        // accounts with no amount rows.
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.DrAmount_,am.CrAmount_,am.InitAmount_,am.EndAmount_,"
                + "am.DrAmount2_,am.CrAmount2_ from");
        query.add("%s ac left join", "AccType2");
        query.add("(select CorpNo_,AccCode_,sum(DrAmount_) as DrAmount2_,sum(CrAmount_) as CrAmount2_,");
        query.add("sum(if(YM_='%s', DrAmount_, 0)) as DrAmount_,", endYm);
        query.add("sum(if(YM_='%s', CrAmount_, 0)) as CrAmount_,", endYm);
        query.add("sum(if(YM_='%s', InitAmount_, 0)) as InitAmount_,", endYm);
        query.add("sum(if(YM_='%s', EndAmount_, 0)) as EndAmount_ from %s", endYm, "AC_Amount2");
        query.add("where CorpNo_='%s' and YM_ between '%s' and '%s' group by AccCode_) am", handle.getCorpNo(), startYm, endYm);
        query.add("on ac.CorpNo_=am.CorpNo_ and ac.Code_=am.AccCode_");

        SqlWhere where = query.addWhere();
        where.eq("ac.CorpNo_", handle.getCorpNo());
        // 查询科目公式
        if (handIn.hasValue("RowNo_")) {
            // 资产负债表
            List<Object> accCodes = accCodes(handle, AssetsFormulaEntity.class, handIn.getString("RowNo_"));
            // Balance-sheet formulas are the default; classState "1" switches to the profit
            // statement, and the code range is then ignored.
            if ("1".equals(handIn.getString("classState"))) {
                // 损益表
                accCodes = accCodes(handle, ProfitStatementEntity.class, handIn.getString("RowNo_"));
            }
            where.in("ac.Code_", accCodes);
        } else {
            // An empty bound leaves that side of the range open.
            if (!Utils.isEmpty(startCode))
                where.gte("ac.Code_", startCode);
            if (!Utils.isEmpty(endCode))
                where.lte("ac.Code_", endCode);
        }
        where.build();
        query.add("order by ac.Code_");
        query.openReadonly();

        MysqlQuery query2 = new MysqlQuery(handle);
        if (handIn.hasValue("IsPosting")) {
            query2.add("select b.* from %s h", "AC_TranH");
            query2.add(
                    "inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
            where = query2.addWhere();
            where.eq("h.CorpNo_", handle.getCorpNo());
            where.between("h.TBDate_", new Datetime(endYm), new Datetime(endYm).toMonthEof());
            where.eq("h.Status_", TBStatusEnum.未生效);
            where.build();
            query2.add("order by AccCode_");
            query2.openReadonly();
        }

        Map<String, List<DataRow>> datasMap = new HashMap<>();
        while (query2.fetch()) {

            String accCode = query2.getString("AccCode_");
            // Each voucher line is registered under its code and each prefix shortened by four
            // characters while at least four remain; e.g. a 12-character code 660201010101 is
            // filed under itself, 66020101 and 6602.
            do {
                List<DataRow> datas = datasMap.get(accCode);
                if (datas == null) {
                    datas = new ArrayList<>();
                    datasMap.put(accCode, datas);
                }
                datas.add(query2.current());
                accCode = accCode.substring(0, accCode.length() - 4);
            } while (accCode.length() >= 4);
        }

        int it = 1;
        DataSet dataSet = new DataSet();
        while (query.fetch()) {

            String code = query.getString("Code_");

            // 平账
            String drCr = Lang.as("平");
            // The label is 平 only when the range totals and the month's opening and ending amounts
            // are all zero; otherwise a true DrCr_ gives 贷 and false gives 借.
            if (query.getDouble("DrAmount2_") != 0 || query.getDouble("CrAmount2_") != 0
                    || query.getDouble("InitAmount_") != 0 || query.getDouble("EndAmount_") != 0) {
                drCr = query.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借");
            }
            query.getString("DrCr");

            // The first row is the opening balance and is the only one that carries It_; the
            // second append creates the period-total row, which is filled after the voucher loop.
            dataSet.append();
            dataSet.setValue("It_", it);
            dataSet.setValue("Code_", code);
            dataSet.setValue("Name_", FinanceTools.GetAccName(handle, code));
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("期初余额"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("InitAmount_"));
            dataSet.append();

            List<DataRow> datas = datasMap.get(code);
            if (datas == null)
                datas = new ArrayList<>();

            double drAmount = 0;
            double crAmount = 0;
            double endAmount = query.getDouble("EndAmount_");
            for (int i = 0; i < datas.size(); i++) {
                DataRow dataRow = datas.get(i);
                drAmount += dataRow.getDouble("DrAmount_");
                crAmount += dataRow.getDouble("CrAmount_");
                // A voucher amount is added when its DrCr_ matches the account's and subtracted
                // otherwise; e.g. a true-flag account with EndAmount_ 500 and a false-flag line of
                // 80 ends at 420.
                if (query.getBoolean("DrCr_")) {
                    if (dataRow.getBoolean("DrCr_")) {
                        endAmount = endAmount + dataRow.getDouble("Amount_");
                    } else {
                        endAmount = endAmount - dataRow.getDouble("Amount_");
                    }
                } else {
                    if (dataRow.getBoolean("DrCr_")) {
                        endAmount = endAmount - dataRow.getDouble("Amount_");
                    } else {
                        endAmount = endAmount + dataRow.getDouble("Amount_");
                    }
                }

            }
            // 本期合计
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("本期合计"));
            dataSet.setValue("AccCode_", query.getString("Code_"));
            // Period totals are the stored month figures plus the unposted voucher totals.
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount_") + drAmount);
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount_") + crAmount);
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", endAmount);
            // 本年累计
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("本年累计"));
            dataSet.setValue("AccCode_", query.getString("Code_"));
            // Year-to-date uses the range totals plus the same voucher totals and shows the same
            // ending balance as the period row.
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount2_") + drAmount);
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount2_") + crAmount);
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", endAmount);
            it++;
        }
        // 公司名称获取
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("YM_", endYm);
        return dataSet.setState(1);
    }

    /**
     * 通过行号获取科目
     */
    private List<Object> accCodes(IHandle handle, Class<? extends EntityImpl> entityClass, String rowNo) {
        // Every row of the formula entity is loaded into a RowNo_-to-Formula_ map; a repeated
        // RowNo_ keeps the last formula read.
        DataSet dataSet = EntityMany.open(handle, entityClass).dataSet();
        Map<String, String> rowMap = new HashMap<String, String>();
        if (!dataSet.eof()) {
            while (dataSet.fetch()) {
                rowMap.put(dataSet.getString("RowNo_"), dataSet.getString("Formula_"));
            }
        }
        List<Object> accList = new ArrayList<>();
        addAcc(rowMap, rowNo, accList);
        return accList;
    }

    private void addAcc(Map<String, String> rowMap, String rowNo, List<Object> accList) {
        // A row with no formula, or a row number absent from the map, contributes no accounts.
        String rowFormula = rowMap.get(rowNo);
        if (Utils.isEmpty(rowFormula)) {
            return;
        }
        String reg = "[=+-]";
        // Splitting on =, + and - leaves terms like ac(1001) or row(#3); e.g.
        // "=ac(1001)+ac(1002)-row(#3)" adds 1001 and 1002, then expands row 3, while the empty
        // leading term is skipped.
        String[] formulas = rowFormula.split(reg);
        for (int i = 0; i < formulas.length; i++) {
            String formula = formulas[i];
            if (Utils.isEmpty(formula)) {
                continue;
            }
            if (formula.startsWith("row")) {
                // The row number sits between "row(#" and the closing parenthesis.
                rowNo = formula.substring("row(#".length(), formula.length() - 1);
                addAcc(rowMap, rowNo, accList);
            } else if (formula.startsWith("ac")) {
                accList.add(formula.substring("ac(".length(), formula.length() - 1));
            }
        }
    }
}
