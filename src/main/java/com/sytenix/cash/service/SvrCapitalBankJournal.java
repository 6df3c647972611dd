/*
 * Builds a bank journal for one named bank over a start-to-end range inside a single year. It
 * first resolves an opening balance, then merges the effective AP, AR, BM and FY documents for
 * that bank into one list sorted by TBDate_. Documents dated before the start are folded into the
 * opening balance, and the rest are walked in order to emit one row per document with a running
 * balance, plus day, month and year subtotal rows. The bank name must exist in BankInfoEntity, and
 * the BankamountEntity row chosen by the start month seeds both the opening balance and the
 * year-to-date totals.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.cash.entity.Apcashh;
import com.sytenix.cash.entity.Arcashh;
import com.sytenix.cash.entity.BankamountEntity;
import com.sytenix.charge.entity.Apdepth;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.cash.entity.BankInfoEntity;

@LastModified(main = "王小明", name = "王小明", date = "2024-03-29")
@Component
public class SvrCapitalBankJournal implements IService {

    /**
     * Reads StartYM_, EndYM_ and Name_ from handIn. It throws DataValidateException when the name
     * is empty, the bank is unknown, or the start and end fall in different years; otherwise it
     * returns the journal rows, ending with the year total.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        // 起始时间
        Datetime startYm;
        // When AccInitYearMonth.isLtOpening is true for the requested start month, the start is
        // replaced by the year-month from AccInitYearMonth.getYearMonth, so the journal begins
        // there instead.
        if (AccInitYearMonth.isLtOpening(handle, handIn.getDatetime("StartYM_").getYearMonth())) {
            startYm = new Datetime(AccInitYearMonth.getYearMonth(handle));
        } else {
            startYm = handIn.getDatetime("StartYM_");
        }
        // 结束时间
        Datetime endYm = handIn.getDatetime("EndYM_");
        String name = handIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("银行名称不允许为空！"), Utils.isEmpty(name));
        EntityOne<BankInfoEntity> bankOne = EntityOne.open(handle, BankInfoEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("Name_", name));
        DataValidateException.stopRun(String.format(Lang.as("该银行：%s，不存在！"), name), bankOne.isEmpty());
        // The year check uses the possibly adjusted start, so replacing the start can change which
        // years are compared.
        DataValidateException.stopRun(Lang.as("不支持跨年查询！"),
                !startYm.getYear().equals(endYm.getYear()));
        // incYM is the month before the start. For a May start it is April of the same year, so
        // the April balance row is read. For a January start it falls in the prior year, so ym
        // stays on January itself and that row's opening amount is used instead.
        Datetime incYM = new Datetime(startYm.getYearMonth())
                .inc(Datetime.DateType.Month, -1);
        String ym;
        if (incYM.getYear().equals(startYm.getYear()))
            ym = incYM.getYearMonth();
        else
            ym = startYm.getYearMonth();
        // The row is matched by BankCode_ equal to the bank name, not the bank code. When no row
        // matches, the opening balance and year totals stay at zero.
        EntityOne<BankamountEntity> bankAmountOne = EntityOne.open(handle, BankamountEntity.class,
                (Consumer<SqlWhere>) where -> {
                    where.eq("YM_", ym);
                    where.eq("BankCode_", name);
                });

        // 获取AR、AP、BM、FY
        EntityMany<Apcashh> apMany = EntityMany.open(handle, Apcashh.class, (Consumer<SqlWhere>) where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("BankName_", name);
            where.eq("Status_", TBStatusEnum.已生效);
        });
        EntityMany<Arcashh> arMany = EntityMany.open(handle, Arcashh.class, (Consumer<SqlWhere>) where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("BankName_", name);
            where.eq("Status_", TBStatusEnum.已生效);
        });
        // BM documents match on either side: DeptCode_ equal to the bank's code, or BankName_
        // equal to the name.
        EntityMany<Apdepth> bmMany = EntityMany.open(handle, Apdepth.class, (Consumer<SqlWhere>) where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("TB_", TBType.BM.name());
            where.eq("Status_", TBStatusEnum.已生效);
            where.AND()
                    .eq("DeptCode_",
                            bankOne.get().getCode_())
                    .or()
                    .eq("BankName_", name);
        });
        EntityMany<Apdepth> fyMany = EntityMany.open(handle, Apdepth.class, (Consumer<SqlWhere>) where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("TB_", TBType.FY.name());
            where.eq("Status_", TBStatusEnum.已生效);
            where.eq("BankName_", name);
        });

        DataSet arApData = new DataSet();
        arApData.appendDataSet(apMany.dataSet());
        arApData.appendDataSet(arMany.dataSet());
        arApData.appendDataSet(bmMany.dataSet());
        arApData.appendDataSet(fyMany.dataSet());
        // The sort by TBDate_ lets the loop below stop at the first document not before startYm,
        // and makes the day and month breaks follow date order.
        arApData.setSort(new String[]{"TBDate_"});

        Double initAmount = 0.00;
        double arYearAmount = 0.00;
        double apYearAmount = 0.00;
        // From a prior-year row (January start), the opening is InitAmount_ and the year totals
        // restart at zero. From a same-year row, the opening is the previous month's EndAmount_,
        // and InAmount_/OutAmount_ carry the year-to-date receipts and payments.
        if (bankAmountOne.isPresent()) {
            if (!incYM.getYear().equals(startYm.getYear())) {
                initAmount = bankAmountOne.get().getInitAmount_();
                arYearAmount = 0.00;
                apYearAmount = 0.00;
            } else {
                initAmount = bankAmountOne.get().getEndAmount_();
                arYearAmount = bankAmountOne.get().getInAmount_();
                apYearAmount = bankAmountOne.get().getOutAmount_();
            }
        }

        // 起始日期之前的余额计算
        while (arApData.fetch()) {
            // 如果小于开始时间，计入期初余额并移除该单据
            Datetime tbDate = arApData.getDatetime("TBDate_");
            if (!tbDate.before(startYm)) {
                break;
            }

            double amount = 0.00;
            // Sign rules: AR adds Amount_ and AP subtracts it; FY subtracts OriAmount_; BM adds
            // OriAmount_ when the bank is the DeptCode_ side and subtracts it when it is the
            // BankName_ side. Any other type adds nothing. For example, an opening of 1000 with an
            // AR of 200 and an FY of 50 before startYm gives 1150.
            if (arApData.getString("TB_").equals(TBType.AR.name())) {
                amount = arApData.getDouble("Amount_");
            } else if (arApData.getString("TB_").equals(TBType.AP.name())) {
                amount = arApData.getDouble("Amount_") * -1;
            } else if (arApData.getString("TB_").equals(TBType.BM.name())) {
                if (arApData.getString("DeptCode_").equals(bankOne.get().getCode_())) {
                    amount = arApData.getDouble("OriAmount_");
                } else if (arApData.getString("BankName_").equals(name)) {
                    amount = arApData.getDouble("OriAmount_") * -1;
                }
            } else if (arApData.getString("TB_").equals(TBType.FY.name())) {
                amount = arApData.getDouble("OriAmount_") * -1;
            }
            initAmount = Utils.roundTo(initAmount + amount, -2);

            // Deleting the folded document keeps it out of the listing pass that follows.
            arApData.delete();
        }

        // Rewinds the cursor so the listing pass starts at the first remaining document.
        arApData.first();

        DataSet dataSet = new DataSet();
        double arDayAmount = 0;
        double apDayAmount = 0;
        double arMonthAmount = 0;
        double apMonthAmount = 0;
        // With no remaining documents, the day and month trackers start at startYm, so the closing
        // subtotal rows still get dates.
        Datetime dayDate = arApData.eof() ? startYm : arApData.getDatetime("TBDate_");
        Integer yearMonth = arApData.eof() ? Integer.parseInt(startYm.getYearMonth()) : Integer.parseInt(arApData.getDatetime("TBDate_").getYearMonth());
        // The first output row is the opening balance, dated startYm.
        dataSet.append();
        dataSet.setValue("TBDate_", startYm);
        dataSet.setValue("Desc_", Lang.as("期初余额"));
        dataSet.setValue("Amount_", getAmount(initAmount));
        while (arApData.fetch()) {
            // A date change first closes the previous day with its totals and the balance reached
            // so far. A change of year-month then also closes the month, dated at its last day by
            // taking the first ten characters of the month-end value.
            if (dayDate.before(arApData.getDatetime("TBDate_")) || dayDate.after(arApData.getDatetime("TBDate_"))) {
                dataSet.append();
                dataSet.setValue("TBDate_", dayDate);
                dataSet.setValue("Desc_", Lang.as("本日合计"));
                dataSet.setValue("Amount_", getAmount(initAmount));
                dataSet.setValue("ArAmount_", getAmount(arDayAmount));
                dataSet.setValue("ApAmount_", getAmount(apDayAmount));
                // 下一天记录
                dayDate = arApData.getDatetime("TBDate_");
                arDayAmount = 0;
                apDayAmount = 0;
                if (yearMonth != Integer.parseInt(arApData.getDatetime("TBDate_").getYearMonth())) {
                    dataSet.append();
                    dataSet.setValue("TBDate_", new FastDate(yearMonth + "").toMonthEof().toString().substring(0, 10));
                    dataSet.setValue("Desc_", Lang.as("本月合计"));
                    dataSet.setValue("Amount_", getAmount(initAmount));
                    dataSet.setValue("ArAmount_", getAmount(arMonthAmount));
                    dataSet.setValue("ApAmount_", getAmount(apMonthAmount));
                    yearMonth = Integer.parseInt(arApData.getDatetime("TBDate_").getYearMonth());
                    arMonthAmount = 0;
                    apMonthAmount = 0;
                }
            }

            dataSet.append();
            dataSet.setValue("TBDate_", arApData.getDatetime("TBDate_"));
            dataSet.setValue("TBNo_", arApData.getString("TBNo_"));
            // 类型
            String tb = arApData.getString("TB_");
            TBType tbType = TBType.of(tb);
            dataSet.setValue("TBType_", tbType.title());
            // AR and AP rows take Subject_ and Amount_. FY and BM rows take Remark_ and
            // OriAmount_, with BM placed in ArAmount_ or ApAmount_ by the same DeptCode_/BankName_
            // test used in the fold above.
            if (TBType.AR == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Subject_"));
                dataSet.setValue("ArAmount_", arApData.getString("Amount_"));
            } else if (TBType.AP == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Subject_"));
                dataSet.setValue("ApAmount_", arApData.getString("Amount_"));
            } else if (TBType.FY == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Remark_"));
                dataSet.setValue("ApAmount_", arApData.getString("OriAmount_"));
            } else if (TBType.BM == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Remark_"));
                if (arApData.getString("DeptCode_").equals(bankOne.get().getCode_())) {
                    dataSet.setValue("ArAmount_", arApData.getString("OriAmount_"));
                } else if (arApData.getString("BankName_").equals(name)) {
                    dataSet.setValue("ApAmount_", arApData.getString("OriAmount_"));
                }
            }

            // The running balance adds the row's ArAmount_ and subtracts its ApAmount_, rounded to
            // two decimals. For example, a balance of 1150 plus a 300 AR row gives 1450, and a
            // following 100 AP row gives 1350.
            initAmount = Utils.roundTo(initAmount + dataSet.getDouble("ArAmount_") - dataSet.getDouble("ApAmount_"), -2);
            dataSet.setValue("Amount_", getAmount(initAmount));
            // 本日合计
            arDayAmount = Utils.roundTo(arDayAmount + dataSet.getDouble("ArAmount_"), -2);
            apDayAmount = Utils.roundTo(apDayAmount + dataSet.getDouble("ApAmount_"), -2);
            // 本月合计
            arMonthAmount = Utils.roundTo(arMonthAmount + dataSet.getDouble("ArAmount_"), -2);
            apMonthAmount = Utils.roundTo(apMonthAmount + dataSet.getDouble("ApAmount_"), -2);
            // 本年累计
            arYearAmount = Utils.roundTo(arYearAmount + dataSet.getDouble("ArAmount_"), -2);
            apYearAmount = Utils.roundTo(apYearAmount + dataSet.getDouble("ApAmount_"), -2);
        }
        // 計算完成后 添加本日合计、本月合计
        dataSet.append();
        dataSet.setValue("TBDate_", dayDate);
        dataSet.setValue("Desc_", Lang.as("本日合计"));
        dataSet.setValue("Amount_", getAmount(initAmount));
        dataSet.setValue("ArAmount_", getAmount(arDayAmount));
        dataSet.setValue("ApAmount_", getAmount(apDayAmount));

        dataSet.append();
        dataSet.setValue("TBDate_", new FastDate(yearMonth + "").toMonthEof().toString().substring(0, 10));
        dataSet.setValue("Desc_", Lang.as("本月合计"));
        dataSet.setValue("Amount_", getAmount(initAmount));
        dataSet.setValue("ArAmount_", getAmount(arMonthAmount));
        dataSet.setValue("ApAmount_", getAmount(apMonthAmount));

        // 本年累计
        dataSet.append();
        dataSet.setValue("TBDate_", new FastDate(yearMonth + "").toMonthEof().toString().substring(0, 10));
        dataSet.setValue("Desc_", Lang.as("本年累计"));
        dataSet.setValue("Amount_", getAmount(initAmount));
        dataSet.setValue("ArAmount_", getAmount(arYearAmount));
        dataSet.setValue("ApAmount_", getAmount(apYearAmount));
        return dataSet.setOk();
    }

    // 用于显示的金额 如果为0时 返回为空
    private String getAmount(double amount) {
        // Zero prints as an empty string. Any other value uses Java's default double text, so
        // 1500.5 becomes "1500.5" and 100 becomes "100.0".
        return amount == 0.00 ? "" : "" + amount;
    }

}
