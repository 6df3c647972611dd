/*
 * Book source over finalized APDeptH records that dispatches each row by its TB_ type. RA and RB
 * rows adjust the credit line and either the VIP or the AR balance, with RB reversing the sign. FY
 * rows become bank movements. BM rows become a pair of bank entries, one for the source account
 * and one for the target. PA and PB rows adjust AP by department with opposite signs, and other
 * types produce nothing. open() stores the manager and loads rows; output() reads them once and
 * then clears them.
 */
package com.sytenix.ap.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.services.book.data.BankData;

@LastModified(name = "王五", date = "2023-10-16")
public class APDeptH implements IBookSource {
    /**
     * Kept from open() because output() needs it to look up bank names for transfers.
     */
    private BatchManager manage;
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        this.manage = manage;
        ds = new MysqlQuery(manage);
        ds.add(
                "select TBNo_,DeptCode_,TBDate_,TB_,BankName_,ExRate_,Currency_,OriAmount_,CardNo_,IsBE_,IsAgencyFund_ from %s",
                "APDeptH");
        ds.add("where CorpNo_=N'%s' and Final_=1", manage.getCorpNo());
        // A past book month uses the closed range; the current month uses only a lower bound, so
        // later-dated rows this month count.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.open();
    }

    @Override
    public void output(BookDataList list) {
        while (ds.fetch()) {
            // The checks below compare against distinct enum names, so a row enters at most one
            // branch.
            String tb = ds.getString("TB_");
            // 处理营销支出资金冻结额
            if (TBType.RA.name().equals(tb)) {
                // 预提单产生信用额度
                if (!ds.getBoolean("IsAgencyFund_")) {
                    CreditLineData data = new CreditLineData();
                    data.setCusCode(ds.getString("DeptCode_"));
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setAmount(ds.getDouble("OriAmount_"));
                    list.add(data);
                }
                if (ds.getBoolean("IsBE_")) { // 预提单产生VIP余额
                    VipAmountData data = new VipAmountData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCusCode(ds.getString("DeptCode_"));
                    data.setCardNo(ds.getString("CardNo_"));
                    data.setCurrency(ds.getString("Currency_"));
                    data.setAdjAmount(ds.getDouble("OriAmount_"));
                    list.add(data);
                } else { // 预提单产生AR余额
                    ARAmountData data = new ARAmountData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCusCode(ds.getString("DeptCode_"));
                    data.setCurrency(ds.getString("Currency_"));
                    data.setAdjAmount(ds.getDouble("OriAmount_"));
                    list.add(data);
                }
            }
            // Mirrors RA with every amount negated: OriAmount_ 200 gives a credit line of -200 and
            // a VIP or AR adjustment of -200.
            if (TBType.RB.name().equals(tb)) {
                // 退回预提单冲销信用额度
                if (!ds.getBoolean("IsAgencyFund_")) {
                    CreditLineData data = new CreditLineData();
                    data.setCusCode(ds.getString("DeptCode_"));
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setAmount(ds.getDouble("OriAmount_") * -1);
                    list.add(data);
                }
                if (ds.getBoolean("IsBE_")) { // 退回预提单冲销VIP余额
                    VipAmountData data = new VipAmountData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCusCode(ds.getString("DeptCode_"));
                    data.setCardNo(ds.getString("CardNo_"));
                    data.setCurrency(ds.getString("Currency_"));
                    data.setAdjAmount(ds.getDouble("OriAmount_") * -1);
                    list.add(data);
                } else { // 退回预提单冲销AR余额
                    ARAmountData data = new ARAmountData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCusCode(ds.getString("DeptCode_"));
                    data.setCurrency(ds.getString("Currency_"));
                    data.setAdjAmount(ds.getDouble("OriAmount_") * -1);
                    list.add(data);
                }
            }
            // 其它资金收付导致银行存款变更 (不包含"期初资金")
            if (TBType.FY.name().equals(tb)) {
                // Document numbers starting with the AC type name are excluded here.
                if (!ds.getString("TBNo_").startsWith(TBType.AC.name())) {
                    BankData data = new BankData();
                    data.setBankCode(ds.getString("BankName_"));
                    data.setDate(ds.getDatetime("TBDate_"));
                    double amount = ds.getDouble("OriAmount_");
                    // For "代收账户" only the bank amount is zeroed. The local end amount still uses
                    // the raw OriAmount_: with 100 and ExRate_ 7 the row takes the inflow branch
                    // with an inflow of 0 and a local amount of +700.
                    if ("代收账户".equals(ds.getString("BankName_"))) {
                        amount = 0.0;
                    }
                    // Without the collection-account case, OriAmount_ 100 at ExRate_ 7 gives an
                    // outflow of 100 and a local amount of -700. OriAmount_ -100 gives an inflow
                    // of 100 and a local amount of -700.
                    if (amount > 0) { // 付款
                        data.setOutAmount(amount);
                        data.setLocalEndAmount(ds.getDouble("OriAmount_") * -1 * ds.getDouble("ExRate_"));
                    } else {
                        data.setInAmount(amount * -1);
                        data.setLocalEndAmount(ds.getDouble("OriAmount_") * 1 * ds.getDouble("ExRate_"));
                    }
                    list.add(data);
                }
            }
            // 处理银行存款转账
            if (TBType.BM.name().equals(tb)) {
                // BankName_ is the account the transfer leaves. For "代收账户" the outflow is 0 and
                // the local amount is positive; otherwise the outflow is OriAmount_ and the local
                // amount is its negative times ExRate_.
                BankData data1 = new BankData();
                data1.setBankCode(ds.getString("BankName_"));
                data1.setDate(ds.getDatetime("TBDate_"));
                if ("代收账户".equals(ds.getString("BankName_"))) {
                    data1.setOutAmount(0.0);
                    data1.setLocalEndAmount(ds.getDouble("OriAmount_") * 1 * ds.getDouble("ExRate_"));
                } else {
                    data1.setOutAmount(ds.getDouble("OriAmount_"));
                    data1.setLocalEndAmount(ds.getDouble("OriAmount_") * -1 * ds.getDouble("ExRate_"));
                }
                list.add(data1);

                // DeptCode_ identifies the receiving bank and is resolved to its name through
                // BankInfoEntity, once per BM row. When no entity is found, the code itself is
                // used as the bank name.
                BankInfoEntity result = EntityQuery.findOne(manage, BankInfoEntity.class, ds.getString("DeptCode_")).orElse(null);
                String deptName = result == null ? ds.getString("DeptCode_") : result.getName_();

                // The receiving side mirrors the sending side's signs, so a normal transfer of 100
                // at rate 1 gives -100 locally on one account and +100 on the other.
                BankData data2 = new BankData();
                data2.setBankCode(deptName);
                data2.setDate(ds.getDatetime("TBDate_"));
                if ("代收账户".equals(deptName)) {
                    data2.setInAmount(0.0);
                    data2.setLocalEndAmount(ds.getDouble("OriAmount_") * -1 * ds.getDouble("ExRate_"));
                } else {
                    data2.setInAmount(ds.getDouble("OriAmount_"));
                    data2.setLocalEndAmount(ds.getDouble("OriAmount_") * 1 * ds.getDouble("ExRate_"));
                }
                list.add(data2);
            }
            // 处理费用预提
            if (TBType.PA.name().equals(tb)) {
                // 生成PA的的统计
                APAmountData data = new APAmountData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setObjCode(ds.getString("DeptCode_"));
                data.setCurrency(ds.getString("Currency_"));
                data.setAdjAmount(ds.getDouble("OriAmount_"));
                list.add(data);
            }
            // 处理费用冲销
            if (TBType.PB.name().equals(tb)) {
                APAmountData data = new APAmountData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setObjCode(ds.getString("DeptCode_"));
                data.setCurrency(ds.getString("Currency_"));
                data.setAdjAmount(ds.getDouble("OriAmount_") * -1);
                list.add(data);
            }
        }
        ds.clear();
    }

}
