/*
 * Builds a multi-column ledger for a non-leaf account: a running-balance column for the chosen
 * account plus one amount column per sub-account met in the amounts or voucher lines. An amount
 * query per sub-account supplies the opening balance, year-to-date sums and closing values. A
 * voucher query ordered by date, voucher number and account drives the detail rows. Three
 * accumulator rows, for period total, year-to-date and closing balance, grow while the vouchers
 * are walked and are copied into the result at each month change and once at the end.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

/**
 * 多栏账
 *
 */
@Component
public class SvrMultiColumnAccount implements IService {
    /**
     * 检索多栏账
     *
     * @param handle 上下文
     * @param handIn 请求参数
     */
    @DataValidate(value = "AccCode_", message = "会计科目不允许为空！")
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        // A start month before the accounting opening is replaced by the opening year-month.
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String code = handIn.getString("AccCode_");

        // A child count of zero marks a detail account, which is rejected with a message asking
        // for a non-detail account.
        var acc = EntityOne.open(handle, Acctype2Entity.class, new String[]{code}).get();
        if (acc.getChildren_() == 0)
            throw new WorkingException(String.format(Lang.as("您所选的科目:%s 无法生成多栏账，请选择非明细科目！"), code));

        var h = new MysqlQuery(handle);
        h.add("select h.TBDate_,b.TBNo_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,acc.Code_,acc.Name_,acc.DrCr_ from %s h", "AC_TranH");
        h.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        h.add("inner join %s acc on b.CorpNo_=acc.CorpNo_ and b.AccCode_=acc.Code_", "AccType2");
        var where2 = h.addWhere();
        where2.eq("h.CorpNo_", handle.getCorpNo());
        where2.between("h.TBDate_", startDate, endDate);
        if (handIn.hasValue("IsPosting")) {
            where2.in("h.Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        } else
            where2.eq("h.Status_", TBStatusEnum.已生效);
        where2.build();
        // The code has backslashes and quotes escaped and gets a trailing %, so both queries match
        // the account itself and every code that starts with it.
        String codePattern = code.replace("\\", "\\\\").replace("'", "''") + "%";
        h.add("and b.AccCode_ like '%s'", codePattern);
        // Date order groups lines by month, which the month-change flush below depends on.
        h.add("order by h.TBDate_,b.TBNo_,b.AccCode_");
        h.openReadonly();

        var query = new MysqlQuery(handle);
        // The window runs from the start of YM's year to the month before YM: YM 202305 reads
        // 202301 to 202304, and in January the window shrinks to the prior December alone.
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        if (Integer.parseInt(startYM) > Integer.parseInt(endYM))
            startYM = endYM;
        // InitAmount_ and EndAmount_ keep only the endYM row, so EndAmount_ is each account's
        // balance going into YM.
        query.add("select acc.PCode_,acc.Name_,acc.DrCr_,ao.AccCode_,sum(if(YM_='%s',ao.InitAmount_,0)) as InitAmount_,", endYM);
        query.add("sum(ao.DrAmount_) as DrAmount_,sum(ao.CrAmount_) as CrAmount_,");
        query.add("sum(if(YM_='%s',ao.EndAmount_,0)) as EndAmount_ from %s ao", endYM, "AC_Amount2");
        query.add("inner join %s acc on ao.CorpNo_=acc.CorpNo_ and ao.AccCode_=acc.Code_", "AccType2");
        query.add("where ao.CorpNo_='%s'", handle.getCorpNo());
        query.add("and ao.YM_ between '%s' and '%s'", startYM, endYM);
        query.add("and ao.AccCode_ like '%s'", codePattern);
        query.add("group by ao.AccCode_");
        query.add("order by ao.AccCode_");
        query.openReadonly();

        Boolean drCr_ = acc.getDrCr_();
        String DrCr = drCr_ ? Lang.as("贷") : Lang.as("借");
        // The opening balance is read from the first row. Sorted by code, the chosen code comes
        // before any code that extends it, so that row is the chosen account whenever it has
        // amounts.
        double initAmount = query.eof() ? 0 : query.getDouble("EndAmount_");

        DataSet dataSet = new DataSet();
        DataRow dataRow1 = new DataRow();//本期合计
        DataRow dataRow2 = new DataRow();//本年累计
        DataRow dataRow3 = new DataRow();//期末余额
        DataRow head = dataSet.head();
        // With no amount rows at all, a single zero opening row marked as balanced is written.
        if (query.eof()) {
            dataSet.append();
            dataSet.setValue("TBDate_", startDate);//起始日期
            dataSet.setValue("Desc_", Lang.as("期初余额"));
            dataSet.setValue("DrCr_", Lang.as("平"));
            dataSet.setValue("Amount_", 0);
        }

        while (query.fetch()) {

            // The chosen account's own row writes the opening row and seeds the period and year
            // accumulators with the opening balance.
            if (code.equals(query.getString("AccCode_"))) {//所选科目本身：输出期初余额
                dataSet.append();
                dataSet.setValue("TBDate_", startDate);//起始日期
                dataSet.setValue("Desc_", Lang.as("期初余额"));
                dataSet.setValue("DrCr_", initAmount == 0 ? Lang.as("平") : DrCr);
                dataSet.setValue("Amount_", initAmount);

                dataRow1.setValue("Amount_", initAmount);
                dataRow2.setValue("Amount_", initAmount);
                // This test is false only when YM is January; then the summed month belongs to the
                // prior year, and its debit and credit are left out.
                if (Integer.parseInt(new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth()) <= Integer.parseInt(endYM)) {
                    dataRow2.setValue("DrAmount_", query.getDouble("DrAmount_"));
                    dataRow2.setValue("CrAmount_", query.getDouble("CrAmount_"));
                }

                continue;
            }

            String Drcr = query.getBoolean("DrCr_") ? Lang.as("贷方") : Lang.as("借方");
            String pcKey = "CodeName_" + query.getString("PCode_");
            String accKey = "CodeName_" + query.getString("AccCode_");

            // Codes arrive in order, so a parent comes before its children. When a child appears,
            // its parent's column header and year entry are removed.
            head.remove(pcKey);
            head.setValue(accKey, Drcr + "<br>" + query.getString("AccCode_") + "<br>" + query.getString("Name_"));
            // Writes the sub-account balance into the current record, which is the opening row
            // when one was appended; the closing accumulator gets the same value as text.
            dataSet.setValue(accKey, query.getDouble("EndAmount_"));
            dataRow3.setValue(accKey, query.getString("EndAmount_"));
            dataRow2.remove(pcKey);

            double amount = 0;
            // The year-to-date column value is the net movement on the sub-account's own side:
            // credit minus debit for credit-side accounts, debit minus credit otherwise.
            if (Integer.parseInt(new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth()) <= Integer.parseInt(endYM)) {
                if (query.getBoolean("DrCr_"))
                    amount = query.getDouble("CrAmount_") - query.getDouble("DrAmount_");
                else amount = query.getDouble("DrAmount_") - query.getDouble("CrAmount_");
            }
            dataRow2.setValue(accKey, amount);
        }

        String lastYM = null;
        // Starting side labels for the three accumulators; each detail line overwrites them.
        String dc = drCr_ ? Lang.as("贷") : Lang.as("借");
        dc = initAmount == 0 ? Lang.as("平") : dc;
        dataRow1.setValue("Desc_", Lang.as("本期合计"));
        dataRow1.setValue("DrCr_", dc);

        dataRow2.setValue("Desc_", Lang.as("本年累计"));
        dataRow2.setValue("DrCr_", dc);

        dataRow3.setValue("Desc_", Lang.as("期末余额"));
        dataRow3.setValue("DrCr_", dc);

        while (h.fetch()) {
            String codeKey = "CodeName_" + h.getString("Code_");
            String Drcr = h.getBoolean("DrCr_") ? Lang.as("贷方") : Lang.as("借方");
            // Every line registers its account's column header, so accounts found only in vouchers
            // still get a column.
            head.setValue(codeKey, Drcr + "<br>" + h.getString("AccCode_") + "<br>" + h.getString("Name_"));
            String dateKey = h.getFastDate("TBDate_").getYearMonth();
            if (lastYM == null) {
                lastYM = dateKey;
            } else if (!lastYM.equals(dateKey)) {//月份变化时输出上月的合计行
                dataSet.append();
                dataSet.copyRecord(dataRow1);
                dataRow1 = new DataRow();

                dataSet.append();
                dataSet.copyRecord(dataRow2);
                if (Integer.parseInt(lastYM.substring(0, 4)) != Integer.parseInt(dateKey.substring(0, 4))) {
                    dataRow2 = new DataRow();
                }

                dataSet.append();
                dataSet.copyRecord(dataRow3);
            }

            lastYM = dateKey;
            String drCr = drCr_ ? Lang.as("贷") : Lang.as("借");
            // The running balance follows the chosen account's side; a debit-side balance of 500
            // with a 120 credit line becomes 380.
            if (drCr_) {//判断是不是贷方发生 是true，不是false
                if (h.getDouble("DrAmount_") != 0) //判断借发生是否为0，不是则此发生做减法
                    initAmount = initAmount - (h.getDouble("DrAmount_"));
                else
                    initAmount = initAmount + h.getDouble("CrAmount_");
            } else {
                if (h.getDouble("DrAmount_") != 0) //判断借发生是否为0，不是则此发生做加法
                    initAmount = initAmount + (h.getDouble("DrAmount_"));
                else
                    initAmount = initAmount - h.getDouble("CrAmount_");
            }
            drCr = initAmount == 0 ? Lang.as("平") : drCr;
            dataSet.append();
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", initAmount);

            dataSet.setValue("TBDate_", h.getString("TBDate_"));
            dataSet.setValue("TBNo_", h.getString("TBNo_"));
            dataSet.setValue("AccCode_", h.getString("AccCode_"));
            dataSet.setValue("Desc_", h.getString("Desc_"));
            dataSet.setValue("DrAmount_", h.getString("DrAmount_"));
            dataSet.setValue("CrAmount_", h.getString("CrAmount_"));
            double amount = 0;
            // The column amount follows the side of the line's own account, which can differ from
            // the chosen account's side.
            if (h.getBoolean("DrCr_")) {//判断是不是贷方发生 是true，不是false
                amount = h.getDouble("CrAmount_") - (h.getDouble("DrAmount_"));
            } else {
                amount = h.getDouble("DrAmount_") - h.getDouble("CrAmount_");
            }
            dataSet.setValue(codeKey, amount);
            dataRow1.setValue("Desc_", Lang.as("本期合计"));
            dataRow1.setValue("DrCr_", drCr);
            // Each line adds its debit, credit and column amount to the period and year
            // accumulators, and the closing row gets the column amount and the new balance.
            dataRow1.setValue("DrAmount_", dataRow1.getDouble("DrAmount_") + h.getDouble("DrAmount_"));
            dataRow1.setValue("CrAmount_", dataRow1.getDouble("CrAmount_") + h.getDouble("CrAmount_"));
            dataRow1.setValue(codeKey, dataRow1.getDouble(codeKey) + amount);
            dataRow1.setValue("Amount_", initAmount);

            dataRow2.setValue("Desc_", Lang.as("本年累计"));
            dataRow2.setValue("DrCr_", drCr);
            dataRow2.setValue("DrAmount_", dataRow2.getDouble("DrAmount_") + h.getDouble("DrAmount_"));
            dataRow2.setValue("CrAmount_", dataRow2.getDouble("CrAmount_") + h.getDouble("CrAmount_"));
            dataRow2.setValue(codeKey, dataRow2.getDouble(codeKey) + amount);
            dataRow2.setValue("Amount_", initAmount);

            dataRow3.setValue("Amount_", initAmount);//期末余额
            dataRow3.setValue("DrCr_", drCr);
            dataRow3.setValue(codeKey, dataRow3.getDouble(codeKey) + amount);

        }
        // Final flush for the last month. With no voucher lines, these three rows still appear,
        // holding the seeded values.
        dataSet.append();
        dataSet.copyRecord(dataRow1);//一遍结束复制一次本期合计
        dataSet.append();
        dataSet.copyRecord(dataRow2);

        dataSet.append();
        dataSet.copyRecord(dataRow3);

        return dataSet.setState(1);
    }
}
