/*
 * Reads final TranB2H rows for the corp within the book period and converts each row into book
 * items added to the list: credit-line items for nonzero pay types, cash and bank items for
 * history rows, VIP items for BE and AI rows, and AR items for AG and LG rows with a positive pay
 * type. open must run before output, and output clears the query when it finishes.
 */
package com.sytenix.ar.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.cash.services.book.data.BankData;

public class TranB2H implements IBookSource {
    /**
     * Filled by open and consumed by output.
     */
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.add("select TB_,CusCode_,CardNo_,FastCorpNo_,TBNo_,TBDate_,PayType_,Currency_,Tax_,BillNo_,");
        ds.add("TOriAmount_,BoxAmount_,Amount_,CashAmount_,BankName_,BankAmount_,FastAmount_,Jifen_");
        // TallyAmount_ is selected only for the csm industry; the LG branches read it.
        if("csm".equals(SpringBean.get(ServerConfig.class).getIndustry())) {
            ds.add(",TallyAmount_");
        }
        ds.add("from %s ", "TranB2H");
        ds.add("where CorpNo_=N'%s' and Final_=1", manage.getCorpNo());
        // 非当月按账期起止日期读取，当月读取账期起始日之后的全部记录
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and TBDate_ >= '%s'", manage.getDateFrom());
        }
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws WorkingException, TBNotSupportException {
        // Each row can add several items, one for each table it affects, checked in the order
        // credit line, bank, VIP, AR.
        while (ds.fetch()) {
            String tb = ds.getString("TB_");
            int payType = ds.getInt("PayType_");
            String billNo = ds.getString("BillNo_");
            // A row counts as history when BillNo_ is non-empty and contains the customer code;
            // for example, customer C01 with bill X-C01-7 is history.
            boolean isHistory = !Utils.isEmpty(billNo) && billNo.contains(ds.getString("CusCode_"));

            /*
             * #用户账务表（CreditLine）的数据写入
             */
            if (payType != 0) {
                // 记录账务表数据
                String cusCode = ds.getString("CusCode_");
                // Any nonzero PayType_ produces exactly one credit-line item, unless the row fails
                // one of the collection checks and throws WorkingException.
                CreditLineData data = new CreditLineData();
                data.setDate(ds.getDatetime("TBDate_"));
                // Without a collecting corp, FastAmount_ must be 0, and the item is booked to the
                // customer itself.
                if ("".equals(ds.getString("FastCorpNo_"))) {
                    // 记录金额表数据
                    if (ds.getDouble("FastAmount_") != 0)
                        throw new WorkingException(ds.getString("TBNo_") + Lang.as("代收记录有误！"));

                    data.setCusCode(cusCode);
                    // Each type branch assigns this value: LG uses TallyAmount_, AG uses
                    // BoxAmount_, and every other type uses TOriAmount_. For history rows in AG
                    // and the other types, cash and bank are subtracted.
                    double amount  ;
                    if (TBType.LG.name().equals(tb)) {
                        // 补销时特殊处理
                        amount = ds.getDouble("TallyAmount_");
                    } else if (TBType.AG.name().equals(tb)) {
                        // 货到付款订单时
                        if (isHistory) {
                            amount = ds.getDouble("BoxAmount_") - ds.getDouble("CashAmount_") - ds.getDouble("BankAmount_");
                        } else {
                            amount = ds.getDouble("BoxAmount_");
                        }
                    } else {
                        // 汇总金额表分支金额
                        if (isHistory) {
                            amount = ds.getDouble("TOriAmount_") - ds.getDouble("CashAmount_") - ds.getDouble("BankAmount_");
                        } else {
                            amount = ds.getDouble("TOriAmount_");
                        }
                    }
                    // For example, TOriAmount_ 100 with cash 30 and bank 20 on a history row gives
                    // 50, booked as +50 for BE and -50 for every other type.
                    data.setAmount(TBType.BE.name().equals(tb) ? amount : -amount);
                } else if (ds.getString("FastCorpNo_").equals(cusCode)) {
                    // A row whose collecting corp is the customer itself is rejected.
                    throw new WorkingException(ds.getString("TBNo_") + Lang.as("代收记录有误！"));
                } else {
                    // With a collecting corp, FastAmount_ must be nonzero, and the whole
                    // FastAmount_ is booked to that corp instead of the customer.
                    if (ds.getDouble("FastAmount_") == 0)
                        throw new WorkingException(ds.getString("TBNo_") + Lang.as("代收记录有误！"));

                    // 记入代收方
                    data.setCusCode(ds.getString("FastCorpNo_"));
                    double amount = ds.getDouble("FastAmount_");
                    data.setAmount(TBType.BE.name().equals(tb) ? amount : -amount);
                }
                list.add(data);
            }

            /*
             * #用户资金表（BankAmount）的数据写入
             * 查看是否属于历史内容的补录
             */
            if (isHistory) {
                // 记录账务表数据
                if (ds.getInt("PayType_") == 0 || ds.getDouble("CashAmount_") != 0) {
                    // 现金支付或现金金额不为0
                    BankData data = new BankData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setBankCode(Lang.as("现金"));
                    // The cash item uses CashAmount_ when it is nonzero, otherwise TOriAmount_.
                    // This covers pay type 0 rows that have no separate cash amount.
                    if (ds.getDouble("CashAmount_") != 0) {
                        // TB_ values starting with B keep a positive sign; all others are negated.
                        if ("B".equals(tb.substring(0, 1))) {
                            // 订单
                            data.setInAmount(ds.getDouble("CashAmount_"));
                        } else {
                            // 退货
                            data.setInAmount(ds.getDouble("CashAmount_") * -1);
                        }
                    } else {
                        if ("B".equals(tb.substring(0, 1))) {
                            // 订单
                            data.setInAmount(ds.getDouble("TOriAmount_"));
                        } else {
                            // 退货
                            data.setInAmount(ds.getDouble("TOriAmount_") * -1);
                        }
                    }
                    list.add(data);
                }
                // A bank item is added for any nonzero BankAmount_, booked under BankName_.
                if (ds.getDouble("BankAmount_") != 0) {
                    BankData data = new BankData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setBankCode(ds.getString("BankName_"));
                    double bankAmount = ds.getDouble("BankAmount_");
                    // A bank named 代收账户 still gets an item, but with amount 0.
                    if ("代收账户".equals(ds.getString("BankName_")))
                        bankAmount = 0;
                    if ("B".equals(tb.substring(0, 1))) {
                        // 订单
                        data.setInAmount(bankAmount);
                    } else {
                        // 退货
                        data.setInAmount(bankAmount * -1);
                    }
                    list.add(data);
                }
            }

            /*
             * #用户金额表（VIPAmount）的数据写入
             */
            String currency = ds.getString("Currency_");
            String cardNo = ds.getString("CardNo_");
            double tOriAmount = ds.getDouble("TOriAmount_");
            double cashAmount = ds.getDouble("CashAmount_");
            double bankAmount = ds.getDouble("BankAmount_");
            double amount = ds.getDouble("BoxAmount_");
            // Cash plus bank is the amount paid, used as the diff on history rows.
            double actualAmount = cashAmount + bankAmount;
            // Only BE and AI rows produce VIP items: BE as an added amount and AI as a returned
            // amount with its diff negated.
            if (TBType.BE.name().equals(tb)) {
                VipAmountData data = new VipAmountData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setCusCode(ds.getString("CusCode_"));
                data.setCardNo(cardNo);
                data.setCurrency(currency);
                data.setAddAmount(tOriAmount);
                if (isHistory) {
                    data.setDiffAmount(actualAmount);
                }
                list.add(data);
            } else if (TBType.AI.name().equals(tb)) {
                // 会员充值被退
                VipAmountData data = new VipAmountData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setCusCode(ds.getString("CusCode_"));
                data.setCardNo(cardNo);
                data.setCurrency(currency);
                data.setBackAmount(tOriAmount);
                if (isHistory) {
                    data.setDiffAmount(actualAmount * -1);
                }
                list.add(data);
            }

            /*
             * #用户应收表（ARAmount）的数据写入
             */
            if (payType > 0) {
                // Only a positive pay type qualifies here, so a negative pay type gives a
                // credit-line item but no AR item.
                if (TBType.AG.name().equals(tb)) {
                    // 货到付款订单退货
                    ARAmountData data = new ARAmountData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCusCode(ds.getString("CusCode_"));
                    data.setCurrency(currency);
                    data.setBackAmount(amount);
                    if (isHistory) {
                        data.setDiffAmount(actualAmount * -1);
                    }
                    // Tax is negated so that it reduces the receivable along with the returned
                    // amount.
                    data.setTaxAmount(ds.getDouble("Tax_") * -1);
                    list.add(data);
                } else if (TBType.LG.name().equals(tb)) {
                    // 老单补销
                    ARAmountData data = new ARAmountData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCusCode(ds.getString("CusCode_"));
                    data.setCurrency(currency);
                    // LG books TallyAmount_ as the returned amount and sets no diff, even on
                    // history rows.
                    data.setBackAmount(ds.getDouble("TallyAmount_"));
                    data.setTaxAmount(ds.getDouble("Tax_") * -1);
                    list.add(data);
                }
            }
        }
        // The query is cleared once all rows are read, so open must run again before another
        // output.
        ds.clear();
    }
}
