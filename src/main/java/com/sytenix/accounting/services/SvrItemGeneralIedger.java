/*
 * Builds an item general ledger for one month. Every account type of the company within the code
 * range is left-joined to its amounts in ac_accounting_amount for one item, and each account
 * becomes three rows: opening balance, period total and year-to-date total. The month is clamped
 * to the accounting opening month, and the cumulative sums run from the adjusted year start up to
 * that month; quoteText escapes values formatted into the SQL text.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrItemGeneralIedger implements IService {

    /**
     * Reads YM_ as a yyyyMM month and ItemCode_ as the item. StartCode_/EndCode_ optionally bound
     * the account codes, and ItemName_ only goes into the header.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        // 若起始年月小于初始年月时，则以初始年月作为查询的初始
        String endYm = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("YM_");
        Datetime datetime = new Datetime(endYm);
        // ym holds only the month number of endYm, which each row shows as YM_; the full
        // year-month goes into the header instead.
        int ym = datetime.get(Datetime.DateType.Month);
        // startYm opens the cumulative window: endYm is cut at the month field and adjusted by
        // getAccOpening. DrAmount2_/CrAmount2_ therefore sum every month from startYm to endYm,
        // while the other four sums take endYm alone.
        String startYm = datetime.cut(Datetime.DateType.Month).getYearMonth();
        startYm = AccGeneralInitYearMonth.getAccOpening(handle, startYm);

        MysqlQuery query = new MysqlQuery(handle);
        // The left join keeps accounts that have no amounts for the item; their amount columns
        // come back empty.
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.DrAmount_,am.CrAmount_,am.InitAmount_,am.EndAmount_,am.DrAmount2_,am.CrAmount2_ from");
        query.add("%s ac left join", "AccType2");
        query.add("(select corp_no_,acc_code_,sum(dr_amount_) as DrAmount2_,sum(cr_amount_) as CrAmount2_,");
        query.add("sum(if(ym_='%s', dr_amount_, 0)) as DrAmount_,", quoteText(endYm));
        query.add("sum(if(ym_='%s', cr_amount_, 0)) as CrAmount_,", quoteText(endYm));
        query.add("sum(if(ym_='%s', init_amount_, 0)) as InitAmount_,", quoteText(endYm));
        query.add("sum(if(ym_='%s', end_amount_, 0)) as EndAmount_ from %s", quoteText(endYm),
                "ac_accounting_amount");
        query.add("where corp_no_='%s' and ym_ between '%s' and '%s' and code_='%s' group by acc_code_) am",
                quoteText(handle.getCorpNo()), quoteText(startYm), quoteText(endYm),
                quoteText(handIn.getString("ItemCode_")));
        query.add("on ac.CorpNo_=am.corp_no_ and ac.Code_=am.acc_code_");
        SqlWhere where = query.addWhere();// 拼where
        where.eq("ac.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode)) {
            where.gte("ac.Code_", startCode);
        }
        // Unlike the item book, endCode is compared as is, so a child of "1001" such as "10010001"
        // falls outside an upper bound of "1001".
        if (!Utils.isEmpty(endCode)) {
            where.lte("ac.Code_", endCode);
        }
        where.build();

        query.add("order by ac.Code_");
        query.openReadonly();
        int it = 1;
        DataSet dataSet = new DataSet();

        while (query.fetch()) {
            String drCr = Lang.as("平");
            // Direction is 平 unless there is cumulative activity or a nonzero opening or closing
            // balance. When there is, it follows the account side, not the sign of the balance.
            if (query.getDouble("DrAmount2_") != 0 || query.getDouble("CrAmount2_") != 0
                    || query.getDouble("InitAmount_") != 0 || query.getDouble("EndAmount_") != 0) {
                // DrCr_ true labels the row 贷 and false labels it 借, whatever the sign of the
                // balance.
                drCr = query.getBoolean("DrCr_") ? Lang.as("贷") : Lang.as("借");
            }
            query.getString("DrCr");
            // Only the first of the three rows carries It_, Code_ and Name_; the next two belong
            // to the same account by position. Both the period row and the year row show
            // EndAmount_ as their balance.
            dataSet.append();
            dataSet.setValue("It_", it);
            dataSet.setValue("Code_", query.getString("Code_"));
            dataSet.setValue("Name_", query.getString("Name_"));
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("期初余额"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("InitAmount_"));
            // 本期合计
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("本期合计"));
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount_"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("EndAmount_"));
            // 本年累计
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", Lang.as("本年累计"));
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount2_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount2_"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("EndAmount_"));
            it++;
        }

        // 表头读取
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();

        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ItemName_", handIn.getString("ItemName_"));
        dataSet.head().setValue("YM_", endYm);
        return dataSet.setState(1);
    }

    private static String quoteText(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes, then single quotes, so the value fits inside a '%s' literal; null
        // passes through unchanged.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
