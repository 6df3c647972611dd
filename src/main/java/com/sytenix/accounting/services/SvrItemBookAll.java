/*
 * Builds an item-level account balance report for one company. For each account type in a code
 * range, search reads opening, period and cumulative debit/credit and closing amounts from
 * ac_accounting_amount. It can optionally fold in voucher lines that are not yet effective, then
 * appends a 合计 row and header fields. The steps run in a fixed order: pick months, load accounts,
 * aggregate amounts, gather unposted lines by account and ancestor code, split balances by account
 * side, total the four-character codes, then drop all-zero rows. download returns one amount
 * record for the current month, and quoteText escapes values that are formatted into SQL literals.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccoutingAmountEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
@LastModified(name = "王小明", date = "2023-12-06")
public class SvrItemBookAll implements IService {

    /**
     * StartCode_/EndCode_ bound the account codes and StartYM_/EndYM_ are yyyyMM months. An
     * optional ItemCode_ narrows the report to one item, a present IsPosting adds unposted
     * vouchers, and ItemName_ is only echoed into the header.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        // 若起始年月小于初始年月时，则以初始年月作为查询的起始
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        // initYM starts the window for the DrAmount2_/CrAmount2_ cumulative columns: startYM is
        // cut at the month field and passed through getAccOpening. The amount query reads only
        // months from initYM to endYM, so startYM and endYM must lie in that window for their
        // columns to be filled.
        String initYM = new Datetime(startYM).cut(Datetime.DateType.Month).getYearMonth();
        initYM = AccGeneralInitYearMonth.getAccOpening(handle, initYM);
        String endYM = handIn.getString("EndYM_");

        Set<Acctype2Entity> accType2 = EntityQuery.findMany(handle, Acctype2Entity.class, where -> {
            if (!Utils.isEmpty(startCode)) {
                where.gte("Code_", startCode);
            }
            // Appending "9" to the upper bound keeps child accounts of endCode in range. With
            // endCode "1001", "10010003" sorts below "10019" and is included, while a plain bound
            // of "1001" would exclude it.
            if (!Utils.isEmpty(endCode)) {
                where.lte("Code_", endCode + "9");
            }
        });

        //sum 求和
        MysqlQuery itemAmount = new MysqlQuery(handle);
        itemAmount.add("select acc_code_,");
        // Each sum(if(...)) picks its own month window from the same rows, so one pass grouped by
        // acc_code_ gives all six figures. These are opening (startYM only), period debit/credit
        // (startYM to endYM), cumulative debit/credit (initYM to endYM) and closing (endYM only).
        itemAmount.add("sum(if(YM_='%s',init_amount_,0)) as InitAmount_,", quoteText(startYM));
        itemAmount.add("sum(if(YM_ between '%s' and '%s',dr_amount_,0)) as DrAmount_,", quoteText(startYM),
                quoteText(endYM));
        itemAmount.add("sum(if(YM_ between '%s' and '%s',cr_amount_,0)) as CrAmount_,", quoteText(startYM),
                quoteText(endYM));
        itemAmount.add("sum(if(YM_ between '%s' and '%s',dr_amount_,0)) as DrAmount2_,", quoteText(initYM),
                quoteText(endYM));
        itemAmount.add("sum(if(YM_ between '%s' and '%s',cr_amount_,0)) as CrAmount2_,", quoteText(initYM),
                quoteText(endYM));
        itemAmount.add("sum(if(YM_='%s',end_amount_,0)) as EndAmount_", quoteText(endYM));
        itemAmount.add("from %s", "ac_accounting_amount");

        //构建where
        SqlWhere where = itemAmount.addWhere();//拼where
        where.eq("corp_no_", handle.getCorpNo());
        where.between("ym_", initYM, endYM);
        // ItemCode_ filters on the code_ column; without it, the amounts of every item for an
        // account are summed together.
        if (handIn.hasValue("ItemCode_")) {
            where.eq("code_", handIn.getString("ItemCode_"));
        }
        where.build();

        itemAmount.add("group by acc_code_");
        itemAmount.openReadonly();

        DataSet dataSet = new DataSet();
        for (Acctype2Entity item : accType2) {
            dataSet.append();
            dataSet.setValue("Code_", item.getCode_());
            dataSet.setValue("Name_", item.getName_());
            dataSet.setValue("DrCr_", item.getDrCr_());

            // An account with no amount row still gets a report row; an empty DataRow is read for
            // its six amount fields.
            DataRow current = itemAmount.locate("acc_code_", item.getCode_()) ? itemAmount.current() : new DataRow();
            dataSet.setValue("InitAmount_", current.getDouble("InitAmount_"));
            dataSet.setValue("DrAmount_", current.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", current.getDouble("CrAmount_"));
            dataSet.setValue("DrAmount2_", current.getDouble("DrAmount2_"));
            dataSet.setValue("CrAmount2_", current.getDouble("CrAmount2_"));
            dataSet.setValue("EndAmount_", current.getDouble("EndAmount_"));
        }

        // 按科目 将其下的明细放在 MAP 里
        Map<String, List<DataRow>> datasMap = new HashMap<>();
        Map<String, List<DataRow>> objDatasMap = new HashMap<>();

        MysqlQuery postingQuery = new MysqlQuery(handle);
        // 未生效分录求和
        if (handIn.hasValue("IsPosting")) {
            // Only lines of vouchers whose header status is 未生效 are read, dated from the first day
            // of startYM to the end of the endYM month. Without ItemCode_, only lines that carry
            // some item code are taken.
            postingQuery.add("select b.* from %s h", "AC_TranH");
            postingQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
            SqlWhere postingWhere = postingQuery.addWhere();
            postingWhere.eq("h.CorpNo_", handle.getCorpNo());
            postingWhere.between("h.TBDate_", new Datetime(startYM), new Datetime(endYM).toMonthEof());
            postingWhere.eq("h.Status_", TBStatusEnum.未生效);
            if (handIn.hasValue("ItemCode_")) {
                postingWhere.eq("b.ItemCode_", handIn.getString("ItemCode_"));
            } else {
                postingWhere.neq("b.ItemCode_", "");
            }
            postingWhere.build();
            postingQuery.add("order by AccCode_");
            postingQuery.openReadonly();

            while (postingQuery.fetch()) {
                // Group by AccCode_
                String accCode = postingQuery.getString("AccCode_");
                String objCode = postingQuery.getString("ItemCode_");
                // Each unposted line is filed under its account and under every ancestor, found by
                // dropping four characters at a time. "100100020003" is added under
                // "100100020003", "10010002" and "1001", so parent rows also see their children's
                // lines. A leftover shorter than four characters, such as "10" from a
                // six-character code, gets no entry.
                do {
                    List<DataRow> datas = datasMap.get(accCode);
                    if (datas == null) {
                        datasMap.put(accCode, datas = new ArrayList<>());
                    }
                    datas.add(postingQuery.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
                // 科目项目二维
                if (!Utils.isEmpty(objCode)) {
                    List<DataRow> objDataList = objDatasMap.get(accCode + objCode);
                    if (objDataList == null) {
                        objDatasMap.put(postingQuery.getString("AccCode_") + objCode, objDataList = new ArrayList<>());
                    }
                    objDataList.add(postingQuery.current());
                }
            }
        }

        double initDrAmount = 0, initCrAmount = 0;
        double drAmount = 0, crAmount = 0, drAmount2 = 0, crAmount2 = 0;
        double endDrAmount = 0, endCrAmount = 0;

        dataSet.first();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            boolean drCr = dataSet.getBoolean("DrCr_");
            double initAmount = dataSet.getDouble("InitAmount_");
            double endAmount = dataSet.getDouble("EndAmount_");
            //判断是否查询未生效
            if (handIn.hasValue("IsPosting")) {
                // Unposted lines change the period and cumulative debit/credit columns and the
                // closing balance, but not InitAmount_ or the stored EndAmount_ column.
                endAmount = getPosting(dataSet, datasMap, code, drCr, endAmount);
            }

            // DrCr_ true marks a credit-side account, so its balances go to the Cr columns.
            // Debit-side accounts fill the Dr columns and leave the Cr ones unset.
            if (drCr) {
                dataSet.setValue("InitCrAmount_", initAmount);
                dataSet.setValue("EndCrAmount_", endAmount);
            } else {
                dataSet.setValue("InitDrAmount_", initAmount);
                dataSet.setValue("EndDrAmount_", endAmount);
            }

            //合计最上级科目
            if (code.length() == 4) {
                initCrAmount += dataSet.getDouble("InitCrAmount_");
                initDrAmount += dataSet.getDouble("InitDrAmount_");
                crAmount += dataSet.getDouble("CrAmount_");
                drAmount += dataSet.getDouble("DrAmount_");
                crAmount2 += dataSet.getDouble("CrAmount2_");
                drAmount2 += dataSet.getDouble("DrAmount2_");
                endCrAmount += dataSet.getDouble("EndCrAmount_");
                endDrAmount += dataSet.getDouble("EndDrAmount_");
            }
        }

        dataSet.first();
        // The total row has no Code_, which keeps it out of the zero-row removal below.
        dataSet.append();
        dataSet.setValue("Name_", Lang.as("合计"));
        dataSet.setValue("InitDrAmount_", initDrAmount);
        dataSet.setValue("InitCrAmount_", initCrAmount);
        dataSet.setValue("DrAmount_", drAmount);
        dataSet.setValue("CrAmount_", crAmount);
        dataSet.setValue("DrAmount2_", drAmount2);
        dataSet.setValue("CrAmount2_", crAmount2);
        dataSet.setValue("EndDrAmount_", endDrAmount);
        dataSet.setValue("EndCrAmount_", endCrAmount);

        // 表头读取
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();

        // Months are yyyyMM, so "202403" becomes "2024年03期". When the start and end months differ,
        // the header reads "<start> 至 <end>".
        String lastYM = startYM.substring(0, 4) + Lang.as("年") + startYM.substring(4, startYM.length()) + Lang.as("期");
        String nextYM = endYM.substring(0, 4) + Lang.as("年") + endYM.substring(4, endYM.length()) + Lang.as("期");
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + Lang.as(" 至 ") + nextYM;
        }

        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ItemName_", handIn.getString("ItemName_"));
        dataSet.head().setValue("YM_", ym);
        // 删除为 0 的数据
        while (dataSet.fetch()) {
            // A row is dropped only when it has a Code_ and all six raw amount columns are zero.
            // Unposted activity still counts, because getPosting wrote it into the Dr/Cr columns.
            if (!Utils.isEmpty(dataSet.getString("Code_"))
                    && dataSet.getDouble("InitAmount_") == 0 && dataSet.getDouble("DrAmount_") == 0 && dataSet.getDouble("CrAmount_") == 0
                    && dataSet.getDouble("DrAmount2_") == 0 && dataSet.getDouble("CrAmount2_") == 0 && dataSet.getDouble("EndAmount_") == 0) {
                dataSet.delete();
            }
        }

        return dataSet.setState(1);
    }

    /**
     * Both AccCode_ and ObjCode_ are required, and the record key is the current year-month, then
     * ObjCode_, then AccCode_, in that order.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String accCode = headIn.getString("AccCode_");
        if (Utils.isEmpty(accCode)) {
            throw new WorkingException(Lang.as("科目代码不得为空！"));
        }
        String objCode = headIn.getString("ObjCode_");
        if (Utils.isEmpty(objCode)) {
            throw new WorkingException(Lang.as("项目代码不得为空！"));
        }
        // 本期
        String ym = new Datetime().getYearMonth();
        DataSet dataSet = EntityOne.open(handle, AccoutingAmountEntity.class, new String[]{ym, objCode, accCode}).dataSet().disableStorage();
        return dataSet.setState(1);
    }

    private static String quoteText(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then single quotes, so that a value fits inside the '%s'
        // literals of the queries: a'b\c becomes a''b\\c. A null value is returned as is.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Adds every unposted line filed under code to the row's debit or credit columns, chosen by
     * the line's own DrCr_, and returns endAmount moved by each line. A credit-side account with
     * closing 500 and lines of credit 100 and debit 30 gets CrAmount_ +100 and DrAmount_ +30, and
     * returns 570; a debit-side account returns 430. A row that receives lines also gets isBoolean
     * set to 0.
     */
    private double getPosting(DataSet dataSet, Map<String, List<DataRow>> datasMap, String code,
                              boolean drCr, double endAmount) {
        List<DataRow> datas = datasMap.get(code);
        // A code with no lines leaves the row untouched and returns endAmount unchanged.
        if (datas == null) {
            datas = new ArrayList<>();
        }
        if (datas.size() > 0) {
            dataSet.setValue("isBoolean", 0);
        }
        for (int i = 0; i < datas.size(); i++) {
            DataRow data = datas.get(i);
            boolean itemDrCr = data.getBoolean("DrCr_");
            if (itemDrCr) {
                dataSet.setValue("CrAmount_", dataSet.getDouble("CrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("CrAmount2_", dataSet.getDouble("CrAmount2_") + data.getDouble("Amount_"));
            } else {
                dataSet.setValue("DrAmount_", dataSet.getDouble("DrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("DrAmount2_", dataSet.getDouble("DrAmount2_") + data.getDouble("Amount_"));
            }
            if (drCr) {
                if (itemDrCr) {
                    endAmount += data.getDouble("Amount_");
                } else {
                    endAmount -= data.getDouble("Amount_");
                }
            } else {
                if (itemDrCr) {
                    endAmount -= data.getDouble("Amount_");
                } else {
                    endAmount += data.getDouble("Amount_");
                }
            }
        }
        return endAmount;
    }
}
