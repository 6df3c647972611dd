/*
 * Builds a customer's receivables statement in two forms and edits the documents behind it.
 * get_custrade_history and GetARDetailedHistory each call a series of private fetchers that append
 * rows to the one shared dataOut(). Each then sorts the rows with ARDetailSort and walks them to
 * compute running balances. The first gives one row per document, with an opening row, a closing
 * summary row and current-year totals in the head. The second gives line rows with invoicing
 * status, balances and text fields for spreadsheet export. updateRemarkB, updateIsBill,
 * changeBillStatus and saveOriUP write back remarks, reconciliation status and prices; saveOriUP
 * also carries a price change through header totals, the cpbillh/cpbillb statement and the
 * APAmountBook.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.accounting.services.TAppInitAccInput;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.ar.services.book.ARAmount;
import site.diteng.common.ar.utils.ARDetailSort;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.FplServices;

/** 此服务只支持单币别对账
 * 
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-02-02")
public class TAppCusBook extends CustomService {
    /**
     * Used only by updateOriUP, and only when the FrmCurrencyRate menu is ordered, to format the
     * header amount in the document currency and the converted total in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Read by getTCDetail: fee rows from the arrange-car service are fetched only when
     * isFplOriginal() is true, otherwise that step adds nothing.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Turns the AppUser_ and UpdateUser_ codes of each fetched document into the AppUserName and
     * UpdateUserName display columns.
     */
    @Autowired
    private UserList userList;

    /**
     * Reads CusCode_ (required) and the optional TBDate_From/TBDate_To, TB_, Currency_ and
     * AdjAmountTag from the input head. The output has at most one opening row, one row per
     * document and a final summary row. Amount1 is the increase, Amount2 the amount received,
     * Amount3 the running balance, Amount4 the adjustment column used under AdjAmountTag, Amount5
     * the amount from ARAmount.getBackAmount and Amount6 the tax. Failures are thrown; the method
     * returns true otherwise.
     */
    public boolean get_custrade_history()
            throws CusNotFindException, WorkingException, DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        // Starts as today and is replaced by the first sorted row's date when a row exists, so
        // with no rows at all the summary row is dated today.
        Datetime maxDate = new FastDate();
        // t1..t6 collect Amount1..Amount6 of the counted rows for the summary row; t3 is summed
        // but the summary takes its Amount3 from priorAmount instead.
        double t1 = 0, t2 = 0, t3 = 0, t4 = 0, t5 = 0, t6 = 0;

        // Registers these columns before any row is appended, so the output defines them even when
        // no fetcher fills them.
        List<String> codeList = Arrays.asList("TBDate_", "TBNo_", "TB_", "Amount1", "Amount2", "Amount3", "AppUser_",
                "UpdateUser_", "Subject", "TBName", "AppUserName", "UpdateUserName", "PayType_", "CusCode_");
        for (String code : codeList) {
            dataOut.fields().add(code);
        }

        // 依客户代码取得上一帐期帐目
        String cusCode = headIn.getString("CusCode_");
        // An empty customer code ends the call with a validation error before any query runs.
        if ("".equals(cusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空，请重新进入此页面!"));
        }
        // The accounting start year-month; every fetcher below gets it as a Datetime and uses it
        // as the earliest date of its query window.
        String initYM = AccInitYearMonth.getYearMonth(this);
        // A non-empty account code is what adds the opening row; with an empty code no opening row
        // exists, and later steps test accCode to know whether record 1 is an opening row or an
        // ordinary document.
        String accCode = TAppCusInfo.GetAccCode(this, cusCode);
        if (!"".equals(accCode)) {
            // The opening row has Offset_ true so the balance loop reads it. Because the loop only
            // recomputes rows after record 1, its Amount3 stays as the starting balance.
            dataOut.append();
            dataOut.setValue("TBNo_", Lang.as("(期初数据)"));
            dataOut.setValue("Offset_", true);

            // With a date range, the opening date is the start month when the range spans it.
            // Example: start 202301 and range 2022-12-01..2023-02-01 gives 2023-01-01. Otherwise
            // the opening date is the first day of From's month. Example: From 2024-03-15 gives
            // 2024-03-01, and the balance is then read for YM_ 202403.
            if (headIn.exists("TBDate_From")) {
                if (headIn.getFastDate("TBDate_From").compareTo(new Datetime(initYM)) <= 0
                        && headIn.getFastDate("TBDate_To").compareTo(new Datetime(initYM)) >= 0)
                    dataOut.setValue("TBDate_", new Datetime(initYM));
                else {
                    dataOut.setValue("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof().getDate());
                }

                // Sums InitAmount_ in ARAPamount for this corporation, customer and the opening
                // month. The values are escaped because they are formatted straight into the SQL
                // text.
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select sum(InitAmount_) as InitAmount_ from %s ", "ARAPamount");
                cdsTmp.add("where CorpNo_='%s' and ObjCode_='%s' ", escapeSql(this.getCorpNo()), escapeSql(cusCode));
                // The year-month is added as an unquoted number, taken from the TBDate_ just
                // written to the opening row.
                cdsTmp.add("and YM_=%s ", dataOut.getFastDate("TBDate_").getYearMonth());
                // A given TB_ restricts to that ledger type; with none, both AR and AS rows are
                // summed.
                if (headIn.hasValue("TB_"))
                    cdsTmp.add("and TB_='%s' ", escapeSql(headIn.getString("TB_")));
                else
                    cdsTmp.add("and (TB_='AR' or TB_='AS')");

                if (headIn.hasValue("Currency_"))
                    cdsTmp.add("and Currency_='%s'", escapeSql(headIn.getString("Currency_")));

                cdsTmp.openReadonly(); // 获取期初金额
                // An empty result gives an opening balance of 0.
                dataOut.setValue("Amount3", cdsTmp.eof() ? 0 : cdsTmp.getDouble("InitAmount_"));
            } else {
                // Without a date range, the opening row sits at the start month and its amount
                // comes from TAppInitAccInput.GetInitByCode for the customer's account code.
                dataOut.setValue("TBDate_", new Datetime(initYM));
                dataOut.setValue("Amount3", TAppInitAccInput.GetInitByCode(this, accCode, initYM));
            }
        }

        // tb is null when TB_ is blank. Sales orders (BC) are fetched only when no type or AR is
        // asked for. The other fetchers always run and apply TB_ themselves.
        String tb = headIn.hasValue("TB_") ? headIn.getString("TB_") : null;
        // step 2 抓取消售单资料 TranB1H/TranB1B
        if (tb == null || TBType.AR.name().equals(tb))
            this.getTranB1H(cusCode, new Datetime(initYM));

        // step 3 抓取零售单资料 TranB2H/TranB2B
        this.getTranB2H(cusCode, new Datetime(initYM));

        // step 4 客户收款单
        this.getARDetail(cusCode, new Datetime(initYM));

        // step 5 应收调整帐款单
        this.getAPDeptH(cusCode, new Datetime(initYM), true);

        // step 6 应收出货单
        this.getTCDetail(cusCode, new Datetime(initYM));

        // 应收增量功能
        List<Plugin_TAppCusBook_get_custrade_history> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppCusBook_get_custrade_history.class);
        // Each enabled plugin's rows are appended before sorting, so they join the balance walk;
        // only those with Offset_ true change the totals.
        for (Plugin_TAppCusBook_get_custrade_history item : pluginsList) {
            dataOut.appendDataSet(item.getDataSet(this, new Datetime(initYM), headIn));
        }

        // The balance walk depends on this order, and every row after record 1 takes its Amount3
        // from the row before it.
        dataOut.setSort(new ARDetailSort());
        dataOut.first();
        // maxDate starts from the first sorted row and is raised in the loop to the latest date
        // among counted rows.
        if (!dataOut.eof())
            maxDate = dataOut.getFastDate("TBDate_");
        // Holds the balance reached by the previous counted row; after the loop it is the closing
        // balance.
        double priorAmount = 0;
        while (dataOut.fetch()) {
            // Rows with Offset_ false, such as receipts whose Offset_ column is false, are skipped
            // entirely and change neither totals nor balance. Example for a later row: prior 1000,
            // Amount1 500, Amount2 200, Amount5 0 gives Amount3 1300. Under AdjAmountTag, Amount4
            // is added as well. Results are rounded to two decimals.
            if (dataOut.getBoolean("Offset_")) {
                // 累加合计值，并判断是否期初记录，来进行期初的累加动作
                if (dataOut.recNo() > 1) {
                    // 非期初
                    if (headIn.hasValue("AdjAmountTag"))
                        dataOut.setValue("Amount3", Utils
                                .roundTo(priorAmount + dataOut.getDouble("Amount1") + dataOut.getDouble("Amount4")
                                        - dataOut.getDouble("Amount2") - dataOut.getDouble("Amount5"), -2));
                    else
                        dataOut.setValue("Amount3",
                                Utils.roundTo(priorAmount + dataOut.getDouble("Amount1") - dataOut.getDouble("Amount2")
                                        - dataOut.getDouble("Amount5"), -2));
                }

                // Totals include record 1, so the opening row's amounts, normally only Amount3,
                // are added too.
                t1 += dataOut.getDouble("Amount1");
                t4 += dataOut.getDouble("Amount4");
                t2 += dataOut.getDouble("Amount2");
                t3 += dataOut.getDouble("Amount3");
                t5 += dataOut.getDouble("Amount5");
                t6 += dataOut.getDouble("Amount6");
                if (dataOut.getFastDate("TBDate_").compareTo(maxDate) > 0)
                    maxDate = dataOut.getFastDate("TBDate_");

                // Amount3 here is the recomputed value, or record 1's own value, so the next row
                // continues from it.
                priorAmount = dataOut.getDouble("Amount3");
            }
        }

        // Appended after sorting, so the summary row is the last record. It gets no Offset_, and
        // its Amount3 is the closing balance rather than a sum.
        dataOut.append();
        dataOut.setValue("TBDate_", maxDate);
        dataOut.setValue("TBNo_", Lang.as("汇总"));
        dataOut.setValue("Amount1", t1);
        dataOut.setValue("Amount5", t5);
        dataOut.setValue("Amount4", t4);
        dataOut.setValue("Amount2", t2);
        dataOut.setValue("Amount3", priorAmount);
        dataOut.setValue("Amount6", t6);

        // With a range start, rows before From are removed and their balance is carried into the
        // opening row. The totals are then rebuilt from the rows that remain.
        if (headIn.hasValue("TBDate_From")) {
            dataOut.first();
            // Seeded from record 1, so if nothing is removed the opening balance keeps its current
            // value.
            double Amount3 = dataOut.getDouble("Amount3");
            // Only the flow totals are reset; Amount3 is carried separately and the summary's
            // closing balance is not touched.
            t1 = t2 = t4 = t5 = t6 = 0;
            while (dataOut.fetch()) {
                // Record 1 is taken as the opening row when one exists, and the last record as the
                // summary row. Neither is deleted, and the summary row is kept out of the recomputed
                // period totals.
                if (dataOut.recNo() > 1 || "".equals(accCode)) {
                    // Each removed row first hands over its running balance, so after the loop
                    // Amount3 is the balance just before From. Example: opening 100 on 2024-03-01,
                    // a row on 2024-03-05 with balance 300, From 2024-03-10: that row is deleted
                    // and the opening becomes 300.
                    if (dataOut.getFastDate("TBDate_").compareTo(headIn.getFastDate("TBDate_From")) < 0) {
                        Amount3 = dataOut.getDouble("Amount3");
                        dataOut.delete();
                        continue;
                    }

                    // Compared against the size after deletions, so the summary row, being last,
                    // is left out of the rebuilt totals.
                    if (dataOut.recNo() != dataOut.size()) {
                        t1 += dataOut.getDouble("Amount1");
                        t4 += dataOut.getDouble("Amount4");
                        t2 += dataOut.getDouble("Amount2");
                        t5 += dataOut.getDouble("Amount5");
                        t6 += dataOut.getDouble("Amount6");
                    }
                }
            }

            dataOut.first();
            // Only a real opening row is rewritten with the carried balance and the range start
            // date; without an account code record 1 is a document and stays as it is.
            if (!"".equals(accCode)) {
                dataOut.setValue("Amount3", Amount3);
                dataOut.setValue("TBDate_", headIn.getFastDate("TBDate_From"));
            }

            // The summary row gets the in-range totals; its Amount3, the closing balance, is
            // unchanged by the trimming.
            dataOut.last();
            dataOut.setValue("Amount1", t1);
            dataOut.setValue("Amount4", t4);
            dataOut.setValue("Amount2", t2);
            dataOut.setValue("Amount5", t5);
            dataOut.setValue("Amount6", t6);
        }

        // Adds the current calendar year's totals to the head; TB_ is passed as typed, and blank
        // means AR and AS.
        this.setYearAmount(dataOut, cusCode, headIn.getString("TB_"));
        return true;
    }

    /*
     * 合并后的费用单
     */
    private void getTCDetail(String cusCode, Datetime ym) throws DataQueryException {
        // When isFplOriginal() is false no fee rows are added at all.
        if (!serverConfig.isFplOriginal()) {
            return;
        }

        // Works on a copy so YM_ and IsBackCalculate_ are added without changing the caller's
        // input head.
        DataRow headIn = new DataRow();
        headIn.copyValues(this.dataIn().head());
        headIn.setValue("YM_", ym);
        headIn.setValue("IsBackCalculate_", false);

        // Runs the fee service in-process; a failed call is thrown as DataQueryException carrying
        // the service message.
        ServiceSign svr = FplServices.SvrCRArrangeCar.showTCDetailAR.callLocal(this, headIn);
        if (svr.isFail())
            throw new DataQueryException(svr.message());

        DataSet dataSet = svr.dataOut();
        // 为避免 ar_is_bill_ 状态类型不统一造成的问题
        while (dataSet.fetch()) {
            // Every returned row is rewritten in place before the whole set is appended.
            dataSet.setValue("BillStatus_", dataSet.getInt("ar_is_bill_"));
        }
        // These rows get no Offset_ from this method, so in get_custrade_history they count toward
        // the balance only if the service supplies Offset_ true.
        this.dataOut().appendDataSet(svr.dataOut());
    }

    /*
     * 抓取消售单
     */
    private void getTranB1H(String cusCode, Datetime yearMonth) {
        // Fetches confirmed BC sales-order headers for the customer and adds one row per order to
        // the shared output.
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Date window, the same in every fetcher. If From is on or after the start, the window
        // runs from the first day of From's month to To. If the range spans the start, it runs
        // from the start to To. If the range lies wholly before the start, no date condition is
        // added. Without From, it runs from the start to today. Starting at month begin is why
        // rows before From appear and are trimmed later.
        if (headIn.exists("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0)
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        // Only BC documents with Final_ = 1 are read here; the unqualified TB_ refers to the
        // header since cusinfo does not select it.
        f.byField("TB_", TBType.BC.name());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Final_", 1);

        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));

        // When the hide-history option is on, day receives its number of days and an extra lower
        // bound is added. Example: 90 keeps only documents dated on or after today minus 90 days.
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        // The inner join on cusinfo drops orders whose customer code has no cusinfo row, and
        // supplies ShortName_ as CusName_.
        f.add("select h.CusCode_,h.TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,h.CusCode_,h.BillNo_,");
        f.add("h.TOriAmount_,h.Amount_,h.PayType_,h.Profit_,h.Remark_,h.CashAmount_,h.BankAmount_,");
        f.add("h.FastAmount_,h.PayRemark_,h.FastCorpNo_,h.Tax_,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "TranB1H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        MysqlQuery cdsTmp = f.openReadonly();
        cdsTmp.first();

        while (cdsTmp.fetch()) {
            // Cash and bank receipts are added together as the amount already received on the
            // order.
            double cashAmount = cdsTmp.getDouble("CashAmount_") + cdsTmp.getDouble("BankAmount_");
            // Set only when BillNo_ is non-empty and contains the customer code; it decides
            // whether the received amount is shown.
            boolean isHistory = !Utils.isEmpty(cdsTmp.getString("BillNo_"))
                    && cdsTmp.getString("BillNo_").contains(cusCode);
            dataOut.append();
            dataOut.setValue("Offset_", true);
            dataOut.current().copyValues(cdsTmp.current(), "CusCode_", "TBDate_", "TBNo_", "TB_", "PayType_",
                    "AppUser_", "UpdateUser_", "PayRemark_", "CusName_", "Profit_", "Remark_");
            dataOut.setValue("TBName", Lang.as("销售单"));
            dataOut.setValue("Amount6", cdsTmp.getDouble("Tax_"));
            dataOut.setValue("Amount1", cdsTmp.getDouble("Amount_"));
            // PayType_ 0 sets Amount2 equal to Amount_, so the row's net effect is zero. PayType_
            // 1 sets Amount2 to cash plus bank when isHistory holds, otherwise 0. Any other
            // PayType_ leaves Amount2 unset. Example: Amount_ 500, PayType_ 1, cash 200 and bank
            // 100 with isHistory gives Amount2 300 and Amount3 200.
            switch (cdsTmp.getInt("PayType_")) {
            // 现款结算/收款金额订单金额对账单一直保持一致
            case 0:
                dataOut.setValue("Amount2", cdsTmp.getDouble("Amount_"));
                break;

            // 月结
            case 1:
                dataOut.setValue("Amount2", isHistory ? cashAmount : 0D);
                break;
            }
            // Row-level net; Amount5 is not set for sales orders. get_custrade_history recomputes
            // Amount3 for every row after record 1.
            dataOut.setValue("Amount3",
                    dataOut.getDouble("Amount1") - dataOut.getDouble("Amount2") - dataOut.getDouble("Amount5"));
            // Names are resolved per row through userList; an unknown code gives whatever getName
            // returns.
            dataOut.setValue("AppUserName", userList.getName(cdsTmp.getString("AppUser_")));
            dataOut.setValue("UpdateUserName", userList.getName(cdsTmp.getString("UpdateUser_")));
        }
    }

    /*
     * 抓取零售单
     */
    private void getTranB2H(String cusCode, Datetime yearMonth) throws WorkingException {
        // Fetches confirmed retail documents and sales or retail returns from TranB2H, adding one
        // row per header with signed amounts.
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Same date window as getTranB1H.
        if (headIn.exists("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0)
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        // A TB_ of AR keeps only AG sales returns; any other non-empty TB_ restricts types with
        // byRange from BE to AI; a blank TB_ adds no type condition.
        if (headIn.hasValue("TB_")) {
            if (TBType.AR.name().equals(headIn.getString("TB_")))
                f.byField("h.TB_", TBType.AG.name());
            else
                f.byRange("h.TB_", TBType.BE.name(), TBType.AI.name());
        }
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Final_", 1);

        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.add("select h.CusCode_,h.TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,h.CusCode_,h.BillNo_,");
        f.add("h.TOriAmount_,h.Amount_,h.PayType_,h.Profit_,h.Remark_,h.CashAmount_,h.BankAmount_,");
        f.add("h.FastAmount_,h.PayRemark_,h.FastCorpNo_,h.Tax_,c.ShortName_ as CusName_");
        f.add("from %s h ", "TranB2H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");

        MysqlQuery cdsTmp = f.openReadonly();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Cash plus bank received on the document, shown only when isHistory holds.
            double CashAmount = cdsTmp.getDouble("CashAmount_") + cdsTmp.getDouble("BankAmount_");
            // 可能会出现结款日期为达成账款日期情况
            boolean isHistory = !Utils.isEmpty(cdsTmp.getString("BillNo_"))
                    && cdsTmp.getString("BillNo_").contains(cusCode);
            // 判断是否是代收客户
            if (cdsTmp.getString("FastCorpNo_").equals(cdsTmp.getString("CusCode_"))) {
                String err = String.format(Lang.as("单别 %s ,单号 %s 的代收企业不能与客户代码相同"), cdsTmp.getString("TB_"),
                        cdsTmp.getString("TBNo_"));
                throw new WorkingException(err);
            }

            dataOut.append();
            dataOut.setValue("Offset_", true);
            dataOut.current().copyValues(cdsTmp.current(), "CusCode_", "TBDate_", "TBNo_", "TB_", "PayType_",
                    "AppUser_", "UpdateUser_", "PayRemark_", "CusName_", "Profit_", "Remark_");

            String tb = cdsTmp.getString("TB_");
            // BE is a retail sale: received cash is positive. AG is a sales return: tax and
            // received cash are negated. Any other type is treated as a retail return: only the
            // received cash is negated.
            if (tb.equals(TBType.BE.name())) {
                dataOut.setValue("TBName", Lang.as("零售单"));
                dataOut.setValue("Amount2", isHistory ? CashAmount : 0D);
            } else if (tb.equals(TBType.AG.name())) {
                dataOut.setValue("TBName", Lang.as("销售退货单"));
                dataOut.setValue("Amount6", cdsTmp.getDouble("Tax_") * -1);
                dataOut.setValue("Amount2", isHistory ? -CashAmount : 0D);
            } else {
                dataOut.setValue("TBName", Lang.as("零售退货单"));
                dataOut.setValue("Amount2", isHistory ? -CashAmount : 0D);
            }
            // ARAmount derives the original amount and the back amount from the query row and
            // input head; Amount3 is then Amount1 minus Amount2 minus Amount5.
            ARAmount ar = new ARAmount(cdsTmp, headIn);
            dataOut.setValue("Amount1", ar.getOriAmount());
            dataOut.setValue("Amount5", ar.getBackAmount());
            dataOut.setValue("Amount3",
                    dataOut.getDouble("Amount1") - dataOut.getDouble("Amount2") - dataOut.getDouble("Amount5"));
            dataOut.setValue("AppUserName", userList.getName(cdsTmp.getString("AppUser_")));
            dataOut.setValue("UpdateUserName", userList.getName(cdsTmp.getString("UpdateUser_")));
        }
    }

    /*
     * 抓取收款单
     */
    private void getARDetail(String CusCode, Datetime YearMonth) {
        // Fetches customer receipt headers from ARCashH, one row per receipt, with the receipt
        // amount as a decrease in balance.
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Same date window as getTranB1H.
        if (headIn.exists("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(YearMonth) >= 0)
                f.byBetween("h.TBDate_", YearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", YearMonth, new FastDate());
        f.byField("h.ObjCode_", CusCode);
        f.byField("h.Final_", 1);

        // When TB_ is given, IsBE_ must be false for AR and true for any other type; with no TB_
        // both kinds are read.
        if (headIn.hasValue("TB_"))
            f.byField("IsBE_", !TBType.AR.name().equals(headIn.getString("TB_")));

        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.add("select h.ObjCode_,h.TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,");
        f.add("h.ObjCode_,h.OriAmount_,h.Amount_,h.PayRemark_,h.Remark_,c.ShortName_ as CusName_,h.Offset_ ");
        f.add("from %s h ", "ARCashH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.ObjCode_=c.Code_", "cusinfo");

        MysqlQuery cdsTmp = f.openReadonly();
        // Amount2 holds the receipt and Amount3 its negative, so record 1 that is a receipt starts
        // the balance below zero.
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current(), "ObjCode_", "TBDate_", "TBNo_", "TB_", "AppUser_",
                    "UpdateUser_", "PayRemark_", "CusName_", "Remark_");
            dataOut.setValue("CusCode_", cdsTmp.getString("ObjCode_"));
            dataOut.setValue("TBName", Lang.as("客户收款单"));
            dataOut.setValue("Amount2", cdsTmp.getDouble("Amount_"));
            dataOut.setValue("Amount3", -cdsTmp.getDouble("Amount_"));
            String appUser = cdsTmp.getString("AppUser_");
            dataOut.setValue("AppUserName", userList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", userList.getName(updateUser));
            // Offset_ comes from the receipt itself, so receipts stored with Offset_ false stay
            // listed but are skipped by the balance and total loop.
            dataOut.setValue("Offset_", cdsTmp.getBoolean("Offset_"));
        }
    }

    /**
     * 抓取调整帐款
     * 
     * @param CusCode
     * @param YearMonth
     * @param isAPDeptH true:用于帐款对账;false:用于对账明细
     */
    private void getAPDeptH(String CusCode, Datetime YearMonth, boolean isAPDeptH) {
        // Fetches RA/RB adjustment documents from APDeptH, with DeptCode_ holding the customer
        // code. With isAPDeptH true it reads headers and OriAmount_, one row per document. With
        // false it joins the APDeptB lines and AC_TranH, one row per line with BillStatus_, It_,
        // ToAccNo_ and the voucher Desc_ as Subject_.
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Same date window as getTranB1H.
        if (headIn.exists("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(YearMonth) >= 0)
                f.byBetween("h.TBDate_", YearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", YearMonth, new FastDate());
        // Only RA (increase) and RB (decrease) documents are read.
        f.byParam("h.TB_ in('RA','RB')");
        f.byField("h.DeptCode_", CusCode);
        if (headIn.hasValue("TB_"))
            f.byField("h.IsBE_", !TBType.AR.name().equals(headIn.getString("TB_")));
        f.byField("h.Final_", 1);

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        // The line status filter applies only in line mode, because only that mode joins APDeptB
        // as b.
        if (!isAPDeptH && headIn.hasValue("BillStatus_")) {
            f.byField("b.BillStatus_", headIn.getInt("BillStatus_"));
        }

        // TBDate_ is returned as a yyyy-mm-dd string.
        f.add(
                "select h.DeptCode_ as ObjCode_,date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.AppUser_,");
        f.add("h.Remark_ as PayRemark_,h.Remark_,c.ShortName_ as CusName_,");
        f.add("h.UpdateUser_,h.ManageNo_,");

        if (isAPDeptH)
            f.add("h.OriAmount_");
        else
            f.add("ach.Desc_ as Subject_,h.ToAccNo_,b.OriAmount_,b.BillStatus_,b.It_");
        f.add("from %s h ", "APDeptH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.DeptCode_=c.Code_", "cusinfo");

        if (!isAPDeptH) {
            f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APDeptB");
            f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        }

        MysqlQuery cdsTmp = f.openReadonly();

        // Looked up once before the loop and reused for both TBName and the Spec_ prefix.
        String langMsg1 = Lang.as("应收增加");
        String langMsg2 = Lang.as("应收减少");

        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.setValue("Offset_", true);
            dataOut.current().copyValues(cdsTmp.current(), "ObjCode_", "TBDate_", "TBNo_", "TB_", "AppUser_",
                    "UpdateUser_", "PayRemark_", "CusName_", "ManageNo_", "ToAccNo_", "Subject_", "Remark_");
            // Header mode selects no It_, so those rows get item 1, which lets
            // GetARDetailedHistory match invoices by item.
            dataOut.setValue("It_", cdsTmp.current().hasValue("It_") ? cdsTmp.getInt("It_") : 1);
            dataOut.setValue("BillStatus_", cdsTmp.getString("BillStatus_"));
            dataOut.setValue("CusCode_", cdsTmp.getString("ObjCode_"));

            // step 1
            if (cdsTmp.getString("TB_").equals(TBType.RA.name())) {
                dataOut.setValue("TBName", langMsg1);
                dataOut.setValue("Spec_", String.format("%s %s", langMsg1, cdsTmp.getString("Remark_")));

                if (headIn.hasValue("AdjAmountTag"))
                    dataOut.setValue("Amount4", cdsTmp.getDouble("OriAmount_"));
                else
                    dataOut.setValue("Amount1", cdsTmp.getDouble("OriAmount_"));
                dataOut.setValue("Amount3", cdsTmp.getDouble("OriAmount_"));

                dataOut.setValue("OriAmount_", cdsTmp.getDouble("OriAmount_"));
            } else {
                dataOut.setValue("TBName", langMsg2);
                dataOut.setValue("Spec_", String.format("%s %s", langMsg2, cdsTmp.getString("Remark_")));

                // RB puts the negated amount in the same columns as RA uses.
                if (headIn.hasValue("AdjAmountTag"))
                    dataOut.setValue("Amount4", -cdsTmp.getDouble("OriAmount_"));
                else
                    dataOut.setValue("Amount1", -cdsTmp.getDouble("OriAmount_"));
                dataOut.setValue("Amount3", -cdsTmp.getDouble("OriAmount_"));

                // For the detail view a positive RB amount is moved to DaiAmount_ with OriAmount_
                // 0. Example: 80 gives OriAmount_ 0 and DaiAmount_ 80. A negative one stays in
                // OriAmount_ with its sign flipped. Example: -30 gives OriAmount_ 30.
                double amount = cdsTmp.getDouble("OriAmount_");
                dataOut.setValue("OriAmount_", -amount);
                if (amount > 0) {
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("DaiAmount_", amount);
                }
            }

            dataOut.setValue("AppUserName", userList.getName(cdsTmp.getString("AppUser_")));
            dataOut.setValue("UpdateUserName", userList.getName(cdsTmp.getString("UpdateUser_")));
        }
    }

    /**
     * Writes the summed AddAmount_ and ActualAmount_ of the current calendar year into the output
     * head.
     */
    private void setYearAmount(DataSet dataOut, String cusCode, String tb) {
        // Bounds come from the clock, not from the input range. Example: a call in 2024 sums YM_
        // from 202401 to 202412.
        String beginYM = new Datetime().format("yyyy") + "01";
        String endYM = new Datetime().format("yyyy") + "12";

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select sum(AddAmount_) as AddAmount_,sum(ActualAmount_) as ActualAmount_ ");
        cdsTmp.add("from %s ", "ARAPamount");
        cdsTmp.add("where CorpNo_='%s' and YM_ between '%s' and '%s' ", this.getCorpNo(), beginYM, endYM);
        cdsTmp.add("and ObjCode_='%s' ", escapeSql(cusCode));
        // A non-empty tb restricts the sum to that type; an empty one sums AR and AS together.
        if (!"".equals(tb))
            cdsTmp.add("and TB_='%s' ", escapeSql(tb));
        else
            cdsTmp.add("and (TB_='AR' or TB_='AS')");
        cdsTmp.openReadonly();
        // Read directly from the single aggregate row; the values go into the head, not into any
        // record.
        dataOut.head().setValue("AddAmount_", cdsTmp.getDouble("AddAmount_"));
        dataOut.head().setValue("ActualAmount_", cdsTmp.getDouble("ActualAmount_"));
    }

    /**
     * Lists customers with getARInfo2 using the caller's head. For each, it calls
     * GetARDetailedHistory with From set to the first day of YMFrom and To set to the last day of
     * YMTo. The returned rows go into this service's output, tagged with the customer code and
     * short name.
     */
    public DataSet batchExportARDetailed(IHandle handle, DataRow headIn) {
        ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
        // A failing customer list returns the output marked as an error with that message; an
        // empty list returns an empty successful set.
        if (svr.isFail())
            return this.dataOut().setMessage(svr.message()).setError();
        if (svr.dataOut().eof())
            return this.dataOut().setOk();
        while (svr.dataOut().fetch()) {
            String cusCode = svr.dataOut().getString("Code_");
            String cusName = svr.dataOut().getString("ShortName_");
            DataRow cusHeadIn = new DataRow();
            cusHeadIn.setValue("CusCode_", cusCode);
            cusHeadIn.setValue("TBDate_From", headIn.getDatetime("YMFrom").toMonthBof());
            cusHeadIn.setValue("TBDate_To", headIn.getDatetime("YMTo").toMonthEof());
            ServiceSign arSvr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, cusHeadIn);
            // A customer whose detail call fails is skipped silently and the loop goes on with the
            // next one.
            if (arSvr.isFail())
                continue;
            // Each detail row is copied whole, then CusCode_ and CusName_ are overwritten so rows
            // from different customers can be told apart.
            arSvr.dataOut().forEach(item -> {
                this.dataOut().append().copyRecord(item);
                this.dataOut().setValue("CusCode_", cusCode);
                this.dataOut().setValue("CusName_", cusName);
            });
        }
        return this.dataOut().setOk();
    }

    /**
     * Reads CusCode_ (required), with the optional TBDate_From/TBDate_To, Currency_, BillStatus_,
     * TB_ and the print flags. It returns line-level rows with running balances in
     * InitAmount_/EndAmount_, invoice status and amounts, and formatted export columns; the head
     * carries titles for the spreadsheet.
     */
    public boolean GetARDetailedHistory()
            throws TBNotSupportException, ParseException, WorkingException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        String cusCode = headIn.getString("CusCode_");
        if ("".equals(cusCode)) {
            throw new WorkingException(Lang.as("客户代码不允许为空!"));
        }
        // The start year-month is the lower bound of every fetch window and the default start of
        // the balance range below.
        String initYM = AccInitYearMonth.getYearMonth(this);
        // Call order matters: getTranB1B merges adjustment lines only with rows already present,
        // and getARDetail2 folds receipt lines into rows found by TBNo_ in the same output.
        this.getTranB1B(cusCode, new Datetime(initYM));
        this.getTranB2B(cusCode, new Datetime(initYM));
        this.getARDetail2(cusCode, new Datetime(initYM));
        this.getAPDeptH(cusCode, new Datetime(initYM), false);

        this.getTCDetail(cusCode, new Datetime(initYM));

        // 应收增量功能
        List<Plugin_TAppCusBook_GetARDetailedHistory> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppCusBook_GetARDetailedHistory.class);
        // Plugin detail rows are appended before sorting, so they go through date trimming,
        // invoice matching and balance computation like the built-in rows.
        for (Plugin_TAppCusBook_GetARDetailedHistory item : pluginsList) {
            dataOut.appendDataSet(item.getDetailDataSet(this, new Datetime(initYM), headIn));
        }
        dataOut.setSort(new ARDetailSort());

        // 询问销项发票，所开发票如果相等则销账不压款，发票尾差以及折让在需要在内部调整
        BatchCache<CusInfoEntity> sl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        dataOut.head().setValue("ExcelCusName",
                sl.getOrDefault(CusInfoEntity::getName_, cusCode) + "(" + cusCode + ")");
        // Both dates are read from the input head and joined with the localized word for "to".
        dataOut.head().setValue("ExcelDate", (dataIn().head().getFastDate("TBDate_From") + Lang.as("至")
                + dataIn().head().getFastDate("TBDate_To")));
        dataOut.head().setValue("ExcelCorpName", app.getCorpName() + Lang.as("客户对账明细"));

        // With both print flags set, only rows before From are dropped and the method returns at
        // once. Balances, invoice status and export columns are not filled in that case.
        if (headIn.getBoolean("isExportPrintTBDetail") && headIn.getBoolean("customerPrint")) {
            while (dataOut.fetch()) {
                if (dataOut.getFastDate("TBDate_").compareTo(dataIn().head().getFastDate("TBDate_From")) < 0)
                    dataOut.delete();
            }
            return true;
        }

        // Every document number in the output is used to look up effective VR invoice lines by
        // source number and item, summed per SrcNo_/SrcIt_.
        List<String> srcList = dataOut.records().stream().map(item -> item.getString("TBNo_"))
                .collect(Collectors.toList());
        MysqlQuery iv = new MysqlQuery(this);
        // With no rows the invoice query is never opened, and the later locate calls run against
        // an empty query.
        if (!Utils.isEmpty(srcList)) {
            SqlWhere where = iv.addWhere();
            iv.add("select b.SrcNo_,b.SrcIt_,sum(b.Amount_) as Amount_ from %s h", "t_invoice_h");
            iv.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_b");
            where.eq("h.CorpNo_", this.getCorpNo());
            where.in("b.SrcNo_", srcList);
            where.eq("TB_", TBType.VR.name()).eq("h.Status_", TBStatusEnum.已生效).build();
            iv.add("group by b.SrcNo_,b.SrcIt_");
            iv.openReadonly();

        }
        // Balance range defaults to the start month through now. A given From that is after the
        // start replaces the lower bound, and To replaces the upper bound. This is skipped when
        // only unreconciled rows are asked for, which keeps the full history. Example: start
        // 202301 and From 2024-03-10 give dateFrom 2024-03-10.
        Datetime dateFrom = new Datetime(initYM);
        Datetime dateTo = new Datetime();

        boolean billStatus = headIn.hasValue("BillStatus_")
                && headIn.getEnum("BillStatus_", BillStatusEnum.class) == BillStatusEnum.未对账;
        if (headIn.hasValue("TBDate_From") && !billStatus) {
            if (headIn.getFastDate("TBDate_From").after(new Datetime(initYM)))
                dateFrom = headIn.getFastDate("TBDate_From");
            dateTo = headIn.getDatetime("TBDate_To");
        }

        // 没有在这里抓取期初数据而是去应收帐款调用期初数据是由于可能他选时间并没有在期初这个年月上，所以直接调用期初服务进行取值
        DataRow in = DataRow.of("YMFrom_", dateFrom.getYearMonth(), "YMTo_", dateTo.getYearMonth());
        in.setValue("TB_", headIn.getString("TB_")).setValue("CusCode_", cusCode);
        // The first row of the getARInfo2 result supplies the opening balance; no row means 0.
        DataSet buff = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, in).dataOut();

        double initAmount = buff.eof() ? 0 : buff.getDouble("InitAmount_");
        double noIVAmount = 0; // 未开票金额
        // The option is read here only as a switch; the Variant argument is discarded.
        boolean hideHistory = HideHistory.isHideHistoryData(this, new Variant());
        double historyIVAmount = 0; // 历史未开票金额
        // When history is shown, the uninvoiced amount carried in from earlier months is summed
        // from ARAPamount for AR rows before dateFrom. The Currency_ condition is taken from the
        // input head.
        if (!hideHistory) {// 不隐藏未开票金额(隐藏了就不看上期欠款了)
            MysqlQuery dsIV = new MysqlQuery(this);
            SqlWhere where = dsIV.addWhere();
            dsIV.add("select sum(AddAmount_+AdjAmount_-BackAmount_-ifnull(IVAmount_,0)) as Amount_ from %s",
                    "ARAPamount");
            where = dsIV.addWhere(headIn).eq("CorpNo_", this.getCorpNo()).lt("YM_", dateFrom.getYearMonth());
            where.eq("ObjCode_", cusCode).eq("TB_", "AR").eq("Currency_").build();
            dsIV.openReadonly();

            // 存放上月未开票的金额，用于在客户对账单界面显示该用户上月未开票金额
            historyIVAmount = dsIV.getDouble("Amount_");

            // 查询出到当前月为止的未开票金额
            if (headIn.hasValue("printCRDetail")) {
                MysqlQuery dsIV1 = new MysqlQuery(this);
                SqlWhere where1 = dsIV1.addWhere();
                dsIV1.add("select sum(AddAmount_+AdjAmount_-BackAmount_-ifnull(IVAmount_,0)) as Amount_ from %s",
                        "ARAPamount");
                where1 = dsIV1.addWhere(headIn).eq("CorpNo_", this.getCorpNo()).lte("YM_", dateTo.getYearMonth());
                where1.eq("ObjCode_", cusCode).eq("TB_", "AR").eq("Currency_").build();
                dsIV1.openReadonly();

                dataOut.head().setValue("totalNoIVAmount", dsIV1.getDouble("Amount_"));
            }
        }

        dataOut.first();
        // The opening balance is used only when dateFrom is the first day of a month. Example:
        // 2024-03-01 starts at the balance from getARInfo2; 2024-03-15 starts at 0 and gets no
        // opening row.
        boolean isfirstDate = dateFrom.subtract(Datetime.DateType.Day, dateFrom.toMonthBof()) == 0;
        double lastAmount = isfirstDate ? initAmount : 0D;
        String langMsg1 = Lang.as("未开票");
        String langMsg2 = Lang.as("不需开票");
        String langMsg3 = Lang.as("已开票");
        String langMsg4 = Lang.as("部分开票");
        while (dataOut.fetch()) {
            // Rows dated before the balance range are removed here, after the sort, so they no
            // longer affect any running figure.
            if (dataOut.getFastDate("TBDate_").before(dateFrom)) {
                dataOut.delete();
            } else {
                double oriAmount = dataOut.getDouble("OriAmount_");
                // Each row shows the balance before it and after it. Example: previous 1000 with
                // OriAmount_ 500 gives 1500; a receipt with DaiAmount_ 300 then gives 1200.
                dataOut.setValue("InitAmount_", lastAmount);
                dataOut.setValue("EndAmount_", lastAmount + oriAmount - dataOut.getDouble("DaiAmount_"));
                String ivStatus = langMsg1;

                // AR receipt rows need no invoice and add nothing to the uninvoiced totals.
                if (TBType.AR.name().equals(dataOut.getString("TB_"))) {
                    ivStatus = langMsg2;
                    oriAmount = 0D;
                } else {
                    // 存在销账出现一个单据多次冲销的情况，所以要使用单身对单身，金额为代收对应金额判断发票全额
                    if (iv.locate("SrcNo_;SrcIt_", dataOut.getString("TBNo_"), dataOut.getInt("It_"))) {
                        dataOut.setValue("IVAmount_", iv.getDouble("Amount_"));
                        double amount = oriAmount - dataOut.getDouble("DaiAmount_");
                        ivStatus = Math.abs(iv.getDouble("Amount_")) >= Math.abs(amount) ? langMsg3 : langMsg4;
                    } else {
                        // A header-level invoice, found by number with an empty item, marks the
                        // row fully invoiced only when it covers the document's TOriAmount_. RB
                        // rows then take minus DaiAmount_ as IVAmount_, other rows their
                        // OriAmount_. When neither match holds the status stays uninvoiced.
                        if (iv.locate("SrcNo_", dataOut.getString("TBNo_"))
                                && Utils.isEmpty(iv.getString("SrcIt_"))) {
                            if (Math.abs(iv.getDouble("Amount_")) >= Math.abs(dataOut.getDouble("TOriAmount_"))) {
                                dataOut.setValue("IVAmount_",
                                        "RB".equals(dataOut.getString("TB_")) ? -dataOut.getDouble("DaiAmount_")
                                                : dataOut.getDouble("OriAmount_"));
                                ivStatus = langMsg3;
                            }
                        }
                    }
                }

                // For RB rows the uninvoiced totals use minus DaiAmount_, matching how RB
                // decreases were moved into DaiAmount_.
                if (TBType.RB.name().equals(dataOut.getString("TB_"))) {
                    oriAmount = -dataOut.getDouble("DaiAmount_");
                }

                dataOut.setValue("IVStatus_", ivStatus);
                // NoIVAmount_ runs from zero within the range, while HistoryIVAmount_ continues
                // from the earlier-month figure above.
                noIVAmount = noIVAmount + oriAmount - dataOut.getDouble("IVAmount_");
                dataOut.setValue("NoIVAmount_", noIVAmount);

                historyIVAmount += oriAmount - dataOut.getDouble("IVAmount_");
                dataOut.setValue("HistoryIVAmount_", historyIVAmount);

                // Carries this row's closing balance into the next row's InitAmount_.
                lastAmount = dataOut.getDouble("EndAmount_");

                // 如果已经对账了，则不显示未收款金额
                dataOut.setValue("NoCRAmount_",
                        dataOut.getEnum("BillStatus_", BillStatusEnum.class) == BillStatusEnum.已对账 ? 0
                                : dataOut.getString("OriAmount_"));
            }
        }

        // The opening row is appended only when the opening balance was used, dated dateFrom with
        // EndAmount_ set to that balance.
        if (isfirstDate) {
            dataOut.append().setValue("TBDate_", dateFrom).setValue("Spec_", Lang.as("期初余额"))
                    .setValue("EndAmount_", initAmount);
        }

        // Moves the opening row to the front; the comparator returns 0 for every other pair.
        dataOut.setSort((o1, o2) -> {
            if (Lang.as("期初余额").equals(o1.getString("Spec_")))
                return -1;
            if (Lang.as("期初余额").equals(o2.getString("Spec_")))
                return 1;
            return 0;
        });

        // Export amounts show two decimals rounded half up. Example: 0.125 becomes "0.13" and 2.5
        // becomes "2.50".
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);

        dataOut.first();
        // 用于导出EXCEL表格所以做处理
        while (dataOut.fetch()) {
            // Zero values become empty strings so export cells stay blank; the unit price is
            // copied as a number, while the other columns are formatted strings.
            dataOut.setValue("excelOriUP_",
                    dataOut.getDouble("OriUP_") == 0 ? "" : dataOut.getDouble("OriUP_"));
            dataOut.setValue("excelOriAmount_",
                    dataOut.getDouble("OriAmount_") == 0 ? "" : df.format(dataOut.getDouble("OriAmount_")));
            dataOut.setValue("excelDaiAmount_",
                    dataOut.getDouble("DaiAmount_") == 0 ? "" : df.format(dataOut.getDouble("DaiAmount_")));
            dataOut.setValue("excelEndAmount_",
                    dataOut.getDouble("EndAmount_") == 0 ? "" : df.format(dataOut.getDouble("EndAmount_")));
            dataOut.setValue("excelIVAmount_",
                    dataOut.getDouble("IVAmount_") == 0 ? "" : df.format(dataOut.getDouble("IVAmount_")));
            dataOut.setValue("excelNoIVAmount_",
                    dataOut.getDouble("NoIVAmount_") == 0 ? "" : df.format(dataOut.getDouble("NoIVAmount_")));
            dataOut.setValue("excelBoxOriUP_",
                    dataOut.getDouble("BoxOriUP_") == 0 ? "" : df.format(dataOut.getDouble("BoxOriUP_")));
            dataOut.setValue("excelBoxOriAmount_",
                    dataOut.getDouble("BoxOriAmount_") == 0 ? "" : df.format(dataOut.getDouble("BoxOriAmount_")));
            dataOut.setValue("excelHistoryIVAmount_",
                    dataOut.getDouble("HistoryIVAmount_") == 0 ? "" : df.format(dataOut.getDouble("HistoryIVAmount_")));

            dataOut.setValue("DescCusModel", dataOut.getString("Desc_") + dataOut.getString("cusModel_"));
            dataOut.setValue("EnDescSpec_", dataOut.getString("EnDesc_") + dataOut.getString("EnSpec_"));

            String spec = dataOut.getString("Spec_");
            String desc = dataOut.getString("Desc_");

            // The opening row shows only its label. The corporation number compared here gets the
            // description alone. Others get the description, followed by the spec after a comma
            // when a spec exists.
            if (Lang.as("期初余额").equals(spec)) {
                dataOut.setValue("descSpec", spec);
            } else {
                if ("224005".equals(this.getCorpNo())) {
                    dataOut.setValue("descSpec", desc);
                } else {
                    if (Utils.isEmpty(spec)) {
                        dataOut.setValue("descSpec", desc);
                    } else {
                        dataOut.setValue("descSpec", String.join(",", desc, spec));
                    }
                }
            }

        }

        return true;
    }

    /**
     * 抓取消售单
     * 
     * @param cusCode
     * @param YearMonth
     */
    private void getTranB1B(String cusCode, Datetime YearMonth) {
        // Fetches confirmed sales-order lines with part data and adds one row per line, merging
        // adjustment lines into an existing line of the same order and part.
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        // Controls whether customer part models are read from MongoDB below.
        boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Same date window as getTranB1H, but a blank TBDate_From is treated as absent here.
        if (headIn.hasValue("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(YearMonth) >= 0)
                f.byBetween("h.TBDate_", YearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", YearMonth, new FastDate());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("BillStatus_"))
            f.byField("b.BillStatus_", headIn.getInt("BillStatus_"));

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.add(
                "select h.CusCode_,date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ManageNo_,b.ManageNo_ as ManageNoB,");
        f.add("b.SpareNum_,b.Unit_,b.It_,b.OrdNo_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,h.ToAccNo_,");
        f.add("b.Rate1_,b.Num1_,b.BoxOriUP_,b.BoxOriAmount_,b.BillStatus_,b.AdjustNo_,b.Unit1_");
        f.add(",p.EnDesc_,p.EnSpec_,h.TOriAmount_");

        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        // The inner join on PartInfo drops lines whose part code has no PartInfo row and supplies
        // the English description and spec.
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_ =p.Code_", "PartInfo");
        MysqlQuery cdsSrc = f.openReadonly();
        MongoQuery mds = null;
        // Queried only when rows exist, for the customer of the first row; every row has that
        // customer because of the CusCode_ filter.
        if (!cdsSrc.eof() && isJiangShan) {
            mds = new MongoQuery(this);
            mds.add("select cusModel_ from %s ", MongoTable.getCusPart());
            mds.add("where corpNo_='%s' and cusCode_='%s' ", this.getCorpNo(), cdsSrc.getString("CusCode_"));
            mds.open(); // 取得料号用途资料备用
        }
        // When part images are enabled, one PartInfoImage is built for the distinct part codes,
        // and each added row gets its image value.
        boolean showPartImage = CorpConfig.showPartImage(this);

        PartInfoImage partImage = null;
        if (showPartImage) {
            List<String> partCodes = cdsSrc.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        // Reused by getManageNo for every order lookup; it is cleared before each query.
        MysqlQuery ds = new MysqlQuery(this);
        
        String langMsg1 = Lang.as("销售单");
        String langMsg2 = Lang.as("否");
        String langMsg3 = Lang.as("是");
        String langMsg4 = Lang.as("品名：%s 规格：%s 赠品：%s，单位：%s，数量：%s，单价：%s");
        while (cdsSrc.fetch()) {
            // 如果勾选了汇总调整单，那么将重复料号的金额相加到一起
            String tbNo = cdsSrc.getString("TBNo_");
            String partCode = cdsSrc.getString("PartCode_");
            // A line with AdjustNo_ whose order and part already have a row is folded into that
            // row. The amounts are added and the unit price is recomputed to two decimals.
            // Example: 10 units at 100 plus an adjustment of 20 gives OriAmount_ 120 and OriUP_
            // 12.00.
            if (cdsSrc.current().hasValue("AdjustNo_")
                    && dataOut.locate("TBNo_;PartCode_", tbNo, partCode)) {
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_") + cdsSrc.getDouble("OriAmount_"));
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriAmount_") / dataOut.getDouble("Num_"), -2));
            } else {
                dataOut.append();
                dataOut.copyRecord(cdsSrc.current());
                dataOut.setValue("TBName", langMsg1);
                // A non-empty line-level ManageNo_ overrides the header's.
                if (!Utils.isEmpty(cdsSrc.getString("ManageNoB")))
                    dataOut.setValue("ManageNo_", cdsSrc.getString("ManageNoB"));

                // For the corporation number compared here, the order's ManageNo_ replaces both,
                // and is empty when the line has no order number.
                if ("194005".equals(this.getCorpNo())) {
                    // 从订单取得管理编号
                    dataOut.setValue("ManageNo_", getManageNo(ds, cdsSrc.getString("OrdNo_")));
                }
                if (partImage != null) {
                    dataOut.setValue("PDFImageUrl_", partImage.getPartImage(dataOut.getString("PartCode_")));
                }

                // Lines with a spare quantity get unit price 0.
                if (cdsSrc.getDouble("SpareNum_") > 0)
                    dataOut.setValue("OriUP_", 0);

                // 此处用于取得料号的用途
                if (mds != null) {
                    if (mds.locate("partCode_", cdsSrc.getString("PartCode_"))) {
                        dataOut.setValue("cusModel_", mds.getString("cusModel_"));
                    }
                }
                // Subject_ is filled from the localized template with description, spec, gift
                // flag, unit, quantity and unit price.
                String isFree = dataOut.getDouble("SpareNum_") == 0 ? langMsg2 : langMsg3;
                String unit = dataOut.getString("Unit_");
                double num = dataOut.getDouble("Num_");
                double oriUP = dataOut.getDouble("OriUP_");
                String spec = dataOut.getString("Spec_");
                String desc = dataOut.getString("Desc_");
                String format = String.format(langMsg4, desc, spec, isFree, "" + unit, "" + num,
                        "" + oriUP);
                dataOut.setValue("Subject_", format);
            }
            dataOut.post();
        }
    }

    /**
     * 抓取零售单类
     * 
     * @param cusCode
     * @param YearMonth
     */
    private void getTranB2B(String cusCode, Datetime YearMonth) throws TBNotSupportException {
        // Fetches retail and return lines from TranB2B with part data, one row per line, with
        // signs set by document type.
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Same date window as getTranB1H, with a blank TBDate_From treated as absent.
        if (headIn.hasValue("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(YearMonth) >= 0)
                f.byBetween("h.TBDate_", YearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", YearMonth, new FastDate());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Final_", 1);

        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("BillStatus_"))
            f.byField("b.BillStatus_", headIn.getInt("BillStatus_"));

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.add(
                "select h.CusCode_,date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ManageNo_,");
        f.add("b.SpareNum_,b.Unit_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,b.Unit1_,");
        f.add("b.Rate1_,b.Num1_,b.BoxOriUP_,b.BoxOriAmount_,b.BillStatus_,p.EnSpec_,p.EnDesc_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_ =p.Code_", "PartInfo");
        MysqlQuery cdsSrc = f.openReadonly();
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            List<String> partCodes = cdsSrc.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        
        String langMsg1 = Lang.as("零售单");
        String langMsg2 = Lang.as("销售退货单");
        String langMsg3 = Lang.as("零售退货单");
        String langMsg4 = Lang.as("否");
        String langMsg5 = Lang.as("是");
        String langMsg6 = Lang.as("品名：%s 规格：%s 赠品：%s，单位：%s，数量：%s，单价：%s");

        while (cdsSrc.fetch()) {
            dataOut.append();
            // Only these fields are copied, so any other column in the query row is not carried
            // into the output.
            String[] copyFields = { "CusCode_", "TBDate_", "TBNo_", "TB_", "PartCode_", "Desc_", "Spec_", "Num_",
                    "Num1_", "Rate1_", "OriUP_", "BoxOriUP_", "OriAmount_", "Remark_", "SpareNum_", "Unit_", "It_",
                    "ManageNo_", "Remark_", "BoxOriAmount_", "BillStatus_", "EnDesc_", "EnSpec_", "ToAccNo_",
                    "TOriAmount_" };
            dataOut.copyRecord(cdsSrc.current(), copyFields);

            if (partImage != null) {
                dataOut.setValue("PDFImageUrl_", partImage.getPartImage(dataOut.getString("PartCode_")));
            }

            String tb = cdsSrc.getString("TB_");
            // BE keeps its signs. AG negates amount, box amount and quantity. AI negates amount
            // and quantity. Any other type throws TBNotSupportException and aborts the whole
            // detail call.
            switch (TBType.of(tb)) {
            case BE:
                dataOut.setValue("TBName", langMsg1);
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
                break;
            case AG:
                dataOut.setValue("TBName", langMsg2);
                dataOut.setValue("OriAmount_", -dataOut.getDouble("OriAmount_"));
                dataOut.setValue("BoxOriAmount_", -dataOut.getDouble("BoxOriAmount_"));
                dataOut.setValue("Num_", -dataOut.getDouble("Num_"));
                break;
            case AI:
                dataOut.setValue("TBName", langMsg3);
                dataOut.setValue("OriAmount_", -dataOut.getDouble("OriAmount_"));
                dataOut.setValue("Num_", -dataOut.getDouble("Num_"));
                break;
            default:
                throw new TBNotSupportException(tb);
            }
            // Checks the spare quantity after the sign changes; lines with spare quantity get unit
            // price 0.
            if (cdsSrc.getDouble("SpareNum_") > 0)
                dataOut.setValue("OriUP_", 0);

            String isFree = dataOut.getDouble("SpareNum_") == 0 ? langMsg4 : langMsg5;
            String unit = dataOut.getString("Unit_");
            double num = dataOut.getDouble("Num_");
            double oriUP = dataOut.getDouble("OriUP_");
            String spec = dataOut.getString("Spec_");
            String desc = dataOut.getString("Desc_");
            String format = String.format(langMsg6, desc, spec, isFree, "" + unit, "" + num,
                    "" + oriUP);
            dataOut.setValue("Subject_", format);
            dataOut.post();
        }
    }

    /**
     * 抓取收款单类
     * 
     * @param CusCode
     * @param YearMonth
     */
    private void getARDetail2(String CusCode, Datetime YearMonth) {
        // Fetches receipt lines with Offset_ true from ARCashH/ARCashB and folds them into one row
        // per receipt, with the total in DaiAmount_.
        DataSet dataOut = this.dataOut();
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Same date window as getTranB1H, with a blank TBDate_From treated as absent.
        if (headIn.hasValue("TBDate_From"))
            if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(),
                        headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(YearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(YearMonth) >= 0)
                f.byBetween("h.TBDate_", YearMonth, headIn.getFastDate("TBDate_To"));
            else {
            } // 查询日期应在期初的当月、之后
        else
            f.byBetween("h.TBDate_", YearMonth, new FastDate());
        f.byField("h.ObjCode_", CusCode);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
        // The status filter is on receipt lines, so a receipt can appear with only some of its
        // lines counted.
        if (headIn.hasValue("BillStatus_"))
            f.byField("b.BillStatus_", headIn.getInt("BillStatus_"));

        f.byField("h.Offset_", true);

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.add("select h.ObjCode_,date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ToAccNo_,");
        f.add("h.ManageNo_,h.Remark_,h.OriAmount_,b.BillStatus_,b.SrcNo_,h.OriAmount_ as TOriAmount_,");
        f.add("b.It_,b.Amount_,ach.Desc_ as Subject_ from %s h", "ARCashH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashB");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        MysqlQuery cdsSrc = f.openReadonly();

        String langMsg1 = Lang.as("客户收款单");
        
        while (cdsSrc.fetch()) {
            double amount = cdsSrc.getDouble("Amount_"); // 用于单头累计
            // Later lines of a receipt already in the output add their amount to it. Example:
            // lines of 100 and 50 give one row with DaiAmount_ 150.
            if (dataOut.locate("TBNo_", cdsSrc.getString("TBNo_"))) {
                dataOut.edit();
                dataOut.setValue("DaiAmount_", dataOut.getDouble("DaiAmount_") + amount);
            } else {
                // A new receipt row gets item 1, quantity 0 and no part. OriAmount_ is not set, so
                // in the balance walk it only lowers the balance by DaiAmount_.
                dataOut.append();
                dataOut.setValue("CusCode_", cdsSrc.getString("ObjCode_"));
                dataOut.current().copyValues(cdsSrc.current(), "TBDate_", "TBNo_", "TB_", "ManageNo_", "Remark_",
                        "ToAccNo_", "Subject_");
                dataOut.setValue("TBName", langMsg1);
                dataOut.setValue("PartCode_", "");
                dataOut.setValue("Spec_", langMsg1);
                dataOut.setValue("Num_", 0);
                dataOut.setValue("It_", 1);
                dataOut.setValue("OriUP_", 0);

                dataOut.setValue("DaiAmount_", amount);
                // The status is that of the first line read for this receipt.
                dataOut.setValue("BillStatus_", cdsSrc.getInt("BillStatus_"));
            }
            dataOut.post();
        }
    }

    /**
     * An empty order number returns "" without a query; an order with no OrdH row also gives "".
     */
    private String getManageNo(MysqlQuery ds, String ordNo) {
        if (Utils.isEmpty(ordNo))
            return "";
        // Clears the shared query so the previous order's SQL and rows do not carry into this
        // lookup.
        ds.clear();

        ds.add("select ManageNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s'", escapeSql(this.getCorpNo()));
        ds.add("and TBNo_='%s'", escapeSql(ordNo));
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 转义 SQL 字符串中的反斜杠与单引号
    private static String escapeSql(String value) {
        // null passes through unchanged. Backslashes are doubled and single quotes become two
        // quotes. Example: a'b\c becomes a''b\\c.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Writes Remark_ for one document, or one line of it, chosen by TB_. Line tables are matched
     * by TBNo_ and It_. AR and AP update the whole header instead.
     */
    public boolean updateRemarkB() throws DataValidateException, TBNotSupportException {
        DataRow headIn = this.dataIn().head();
        String tbNo = escapeSql(headIn.getString("TBNo_"));
        // The number is escaped before the check; stopRun throws the message only when the
        // condition is true.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        String tb = headIn.getString("TB_");
        String it = escapeSql(headIn.getString("It_"));
        String remark = escapeSql(headIn.getString("Remark_"));

        BatchScript bs = new BatchScript(this);
        // An unknown type code throws; a known type with no case here writes nothing and still
        // returns true.
        switch (TBType.ofElseThrow(tb)) {
        case BE, AG, AI:
            bs.add("update %s set Remark_='%s' where CorpNo_='%s' and TBNo_='%s' and It_='%s'", "TranB2B", remark,
                    this.getCorpNo(), tbNo, it);
            bs.exec();
            break;
        case BC:
            bs.add("update %s set Remark_='%s' where CorpNo_='%s' and TBNo_='%s' and It_='%s'", "TranB1B", remark,
                    this.getCorpNo(), tbNo, it);
            bs.exec();
            break;
        case AR:
            bs.add("update %s set Remark_='%s' where CorpNo_='%s' and TBNo_='%s'", "ARCashH", remark,
                    this.getCorpNo(), tbNo);
            bs.exec();
            break;
        case AB, BG:
            bs.add("update %s set Remark_='%s' where CorpNo_='%s' and TBNo_='%s' and It_='%s'", "TranA2B", remark,
                    this.getCorpNo(), tbNo, it);
            bs.exec();
            break;
        case AP:
            bs.add("update %s set Remark_='%s' where CorpNo_='%s' and TBNo_='%s'", "APCashH", remark,
                    this.getCorpNo(), tbNo);
            bs.exec();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Sets or clears the reconciled status on every listed document line in one transaction.
     * IsBill_ in the head chooses between reconciled and unreconciled.
     */
    public DataSet updateIsBill(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {

        // An input set with no rows is rejected before the transaction opens.
        DataValidateException.stopRun(Lang.as("传入数据为空,无法执行此操作!"), dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            boolean isBill = dataIn.head().getBoolean("IsBill_");
            while (dataIn().fetch()) {
                // The first two characters of TBNo_ give the type, which selects the Spring bean.
                // Example: a number starting with BE uses the bean named billSourceBE.
                TBType tbType = TBType.ofElseThrow(dataIn().getString("TBNo_").substring(0, 2));
                String tbNo = dataIn().getString("TBNo_");
                int it = dataIn().getInt("It_");
                SpringBean.get("billSource" + tbType.name(), BillSource.class).writeBillStatus(handle,
                        TBType.CP, isBill ? BillStatusEnum.已对账 : BillStatusEnum.未对账, tbNo, it);
            }
            // Committed only after every row is written. Any exception skips the commit and is
            // rethrown as WorkingException with its message.
            tx.commit();
            return new DataSet().setOk();
        } catch (Exception e) {
            throw new WorkingException(String.format(Lang.as("单据修改状态失败，原因：%s"), e.getMessage()));
        }
    }

    /**
     * Changes unit prices on AB and BG purchase lines listed in dataIn, all inside one
     * transaction; other types are skipped.
     */
    public boolean saveOriUP() throws WorkingException {
        // Kept outside the loop so the error message can name the document being processed when a
        // failure occurs.
        String tbNo = "";
        try (Transaction tx = new Transaction(this)) {
            // 是否显示单价
            ReportOptions report = new ReportOptions(this);
            // Only users with read-write price rights may change AB or BG prices; otherwise
            // stopRun throws, and the error is wrapped below.
            UserPriceControlEnum showInUP = report.getShowInUP();
            while (dataIn().fetch()) {
                tbNo = dataIn().getString("TBNo_");
                String tb = Utils.copy(tbNo, 1, 2);
                switch (TBType.ofElseThrow(tb)) {
                case AB:
                    DataValidateException.stopRun(Lang.as("您没有进货单的单价修改权限，不允许修改！"),
                            showInUP != UserPriceControlEnum.upReadWrite);
                    updateOriUP("TranA2H", "TranA2B", dataIn().current());
                    break;
                case BG:
                    DataValidateException.stopRun(Lang.as("您没有进货退回单的单价修改权限，不允许修改！"),
                            showInUP != UserPriceControlEnum.upReadWrite);
                    updateOriUP("TranA2H", "TranA2B", dataIn().current());
                    break;
                default:
                    break;
                }
            }
            tx.commit();
            return true;
        } catch (Exception e) {
            throw new WorkingException(String.format(Lang.as("单据%s 修改单价失败，原因："), tbNo) + e.getMessage());
        }
    }

    // 修改单价
    private void updateOriUP(String tableh, String tableb, DataRow row) throws DataException {
        // Applies the new unit price and box price to one line, then updates the header totals and
        // tax, then the statement and payables book.
        String it = row.getString("It_");
        String tbNo = row.getString("TBNo_");
        // 调整单价
        double oriUP = row.getDouble("OriUP_");
        double boxOriUP = row.getDouble("BoxOriUP_");
        MysqlQuery queryH = new MysqlQuery(this);
        queryH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", tableh, escapeSql(this.getCorpNo()),
                escapeSql(tbNo)).open();
        // A missing header throws; a missing line returns with nothing written.
        if (queryH.eof())
            throw new TBNoNotFindException(tbNo);
        MysqlQuery queryB = new MysqlQuery(this);
        queryB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_='%s'", tableb,
                escapeSql(this.getCorpNo()), escapeSql(tbNo), escapeSql(it)).open();
        if (queryB.eof())
            return;
        // If both prices are unchanged nothing is written, so resubmitting the same values has no
        // effect.
        if (queryB.getDouble("OriUP_") == oriUP && queryB.getDouble("BoxOriUP_") == boxOriUP)
            return;
        queryB.edit();
        queryB.setValue("OriUP_", oriUP);// 调整后单价
        double num = queryB.getDouble("Num_");
        // 调整前金额
        double oldAmount = queryB.getDouble("OriAmount_");
        // Discount_ is the new price over GoodUP_, formatted to at most two decimals, and 1 when
        // either price is 0. Example: 8 over 10 gives 0.8.
        double goodUP = queryB.getDouble("GoodUP_");// 商品单价
        /* 获取折扣 = 调整后单价 / 产品定价 */
        if (oriUP == 0 || goodUP == 0) {
            queryB.setValue("Discount_", 1);
        } else {
            queryB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
        }
        // 调整后金额
        double newAmount = Utils.roundTo(oriUP * num, -2);
        queryB.setValue("OriAmount_", Utils.formatFloat("0.##", newAmount));
        queryB.setValue("BoxOriUP_", boxOriUP);
        // The box amount uses the new box price times Num1_.
        queryB.setValue("BoxOriAmount_", queryB.getDouble("Num1_") * queryB.getDouble("BoxOriUP_"));
        queryB.post();

        // 调整后总金额
        queryH.edit();
        double amount = queryH.getDouble("Amount_") + (newAmount - oldAmount);
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) { /* 非多币别 */
            queryH.setValue("Amount_", amount);
            queryH.setValue("TOriAmount_", amount);
        } else { /* 多币别 */
            // With multiple currencies, Amount_ is formatted in the document currency and
            // TOriAmount_ is converted with ExRate_ into the default currency.
            queryH.setValue("Amount_", currencyRate.formatAmount(this, queryH.getString("Currency_"), amount));
            queryH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                    amount * queryH.getDouble("ExRate_")));// 转本位币并格式化，防止出现小数过多现象
        }
        queryH.setValue("BoxAmount_", queryH.getDouble("Amount_"));
        /* 调整后税 */
        Double taxRate = queryH.getDouble("TaxRate_"); /* 税率 */
        // Tax is taken as included in TOriAmount_. Example: 113 at rate 0.13 gives 13.
        String tax = Utils.formatFloat("0.##", (queryH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate));
        queryH.setValue("Tax_", tax);
        queryH.post();
        // Runs after both posts so the statement is updated from the saved header amount.
        this.runAPAmountBook(queryH);// 修改账款
    }

    /**
     * 修改账款
     * 
     * @throws DataException
     * 
     */
    private void runAPAmountBook(MysqlQuery queryH) throws DataException {
        // Finds the cpbillb statement line whose source is this document, within the statement
        // named by the document's BillNo_. If there is none, nothing is updated.
        String tb = queryH.getString("TB_");
        String billNo = queryH.getString("BillNo_");
        String tbNo = queryH.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "cpbillh");
        dsH.add(" where CorpNo_='%s' and TBNo_='%s'", escapeSql(this.getCorpNo()), escapeSql(billNo), escapeSql(tbNo));
        dsH.open();
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "cpbillb");
        dsB.add(" where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", escapeSql(this.getCorpNo()), escapeSql(billNo),
                escapeSql(tbNo));
        dsB.open();
        if (dsB.eof())
            return;

        // A line already written off throws, naming the payment document that must be cancelled
        // first.
        if (dsB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已冲账) {
            throw new WorkingException(
                    String.format(Lang.as("已冲账不允许修改, 请撤销付款单据 %s 之后，再进行修改！"), dsB.getString("APNo_")));
        }
        // 更新对账单单身中的增加与减少金额
        dsB.edit();
        // AB puts the header amount in AddAmount_ and zero in ReduceAmount_; any other type does
        // the reverse and stores Amount_ as negative.
        dsB.setValue("AB".equals(tb) ? "ReduceAmount_" : "AddAmount_", 0);
        dsB.setValue("AB".equals(tb) ? "AddAmount_" : "ReduceAmount_", queryH.getDouble("Amount_"));
        // 更新前的未结金额
        double oldBillAmount = dsB.getDouble("Amount_");
        dsB.setValue("Amount_", queryH.getDouble("Amount_") * ("AB".equals(tb) ? 1 : -1));
        dsB.post();
        // 更新前后的差额
        double difference = dsB.getDouble("Amount_") - oldBillAmount;

        // 更新对账单单头中的金额
        dsH.edit();
        dsH.setValue("Amount_", dsH.getDouble("Amount_") + difference);
        dsH.post();

        // 应付账款部分的修改
        UpdateManager um = new UpdateManager(this);
        // The same difference is posted to the payables book for the statement's month, supplier
        // and currency, both as added amount and as bill amount.
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        APAmountData data = um.add(new APAmountData());
        data.setObjCode(dsH.getString("SupCode_"));
        data.setDate(dsH.getFastDate("TBDate_"));
        data.setCurrency(dsH.getString("Currency_"));
        data.setAddAmount(difference);
        data.setBillAmount(difference);
        um.execute();
    }

    // 更改客户对账明细的状态
    public boolean changeBillStatus() throws WorkingException {
        // Writes the status given in the head's BillStatus_ to every listed document line through
        // the type's billSource bean, all in one transaction. Any failure is rethrown as
        // WorkingException with its message.
        try (Transaction tx = new Transaction(this)) {
            BillStatusEnum status = dataIn().head().getEnum("BillStatus_", BillStatusEnum.class);
            while (dataIn().fetch()) {
                // Like updateIsBill, the bean is chosen from the first two characters of TBNo_,
                // but here the source type passed is CR.
                TBType tbType = TBType.ofElseThrow(dataIn().getString("TBNo_").substring(0, 2));
                String tbNo = dataIn().getString("TBNo_");
                int it = dataIn().getInt("It_");
                // 这里会统一调用客户收款单据修改单据状态，修改金额不用单独修改请注意
                SpringBean.get("billSource" + tbType.name(), BillSource.class).writeBillStatus(this,
                        TBType.CR, status, tbNo, it);
            }
            tx.commit();
            return true;
        } catch (Exception e) {
            throw new WorkingException(String.format(Lang.as("单据修改状态失败，原因：%s"), e.getMessage()));
        }
    }

    /**
     * Extension point for get_custrade_history; each plugin's rows are appended before sorting.
     * Rows with Offset_ true then take part in the running balance and totals.
     */
    public interface Plugin_TAppCusBook_get_custrade_history extends Plugin {
        /**
         * @param handle 当前 handle
         * @param ym     当前帐期
         * @param headIn 参数信息
         * @return DataSet
         */
        DataSet getDataSet(IHandle handle, Datetime ym, DataRow headIn);
    }

    /**
     * Extension point for GetARDetailedHistory.
     */
    public interface Plugin_TAppCusBook_GetARDetailedHistory extends Plugin {
        /**
         * Called with the start year-month and the input head. The returned rows are appended
         * before sorting, and then go through date trimming, invoice matching and balance
         * computation.
         */
        DataSet getDetailDataSet(IHandle handle, Datetime ym, DataRow headIn);
    }

}
