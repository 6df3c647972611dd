/*
 * Exercises the general ledger jobs against a running server, in three ways. It fetches and posts
 * forms with a signed-in HTTP client, calls services locally through a Handle, and reads or seeds
 * tables directly with value() and update(). Most tests first confirm the books are open
 * (openedBooks), then build their own accounts with account(). A voucher is created with
 * newVoucher(), its lines are saved with saveLines(), and it is posted with updateStatus(). The
 * test then checks the balances, ledgers, statements and pages that the posting produced. RUN is
 * suffixed to every code and name, so one run's rows stay apart from another's in the shared corp
 * '100001'. A few tests use corps of their own, built from the last five digits of RUN, so that
 * counts or lookups see only their own rows. Cleanup deletes are run where a leftover row would
 * throw other opening balances out of balance.
 */
package com.sytenix.accounting;

import static com.sytenix.TestServer.freeAccountCode;
import static com.sytenix.TestServer.message;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.CarryForwardAccSettings;
import site.diteng.common.sign.FinanceServices;

/**
 * The general ledger jobs as the seeded super user: the module page, the chart of accounts through its
 * pages, the balances rebuilt from posted vouchers, the balance query and the profit statement.
 */
class AccountingJobsTest {
    /**
     * Six digits, zero-padded. For example, a clock ending ...000004567 gives "004567". The tests
     * parse it back as a number to build phone numbers, and take its last digits for corp numbers
     * and currency codes.
     */
    private static final String RUN = String.format("%06d", System.currentTimeMillis() % 1000000);
    private static HttpClient client;

    @BeforeAll
    static void signIn() throws Exception {
        // Signed in once for the whole class. Every get, post and newVoucher below goes through
        // this client and its session.
        client = TestServer.signedIn();
    }

    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/TAcc");
        // Each title of the module page is checked on its own, and a failure names the title that
        // is missing.
        for (String title : new String[] { "会计科目维护", "科目总分类账", "科目明细账", "科目余额查询", "本期利润表", "资产负债表",
                "现金流量报表", "简易记账" })
            assertTrue(page.contains(title), title);
    }

    @Test
    void accountAddedWithSubAccountThenDeleted() throws Exception {
        String code = freeAccountCode();
        // Adds a first-level asset account through the page's form post. The answer is the page
        // shown next.
        String added = post("/forms/TFrmAccType2.append", Map.of("opera", "append", "Code_", code, "Name_",
                "测试资产" + RUN, "Type_", "0", "DrCr_", "false", "AccAttribute_", "流动资产"));
        assertEquals("新增会计科目【测试资产" + RUN + "】成功！", message(added));
        assertEquals("测试资产" + RUN, value("select Name_ from AccType2 where CorpNo_='100001' and Code_=?", code));
        // The page escapes quotes as &#39;. The captured group is the form id that the save button
        // submits, and that id must occur as an element id on the same page.
        Matcher save = Pattern.compile("submitForm\\(&#39;(\\w+)&#39;,&#39;modify&#39;\\)").matcher(added);
        assertTrue(save.find() && added.contains(" id=\"" + save.group(1) + "\""), "the save button posts the page's form");

        // Adds a sub-account under the code with PCode. The server numbers it, and the first child
        // of a four-digit code is that code plus "0001".
        post("/forms/TFrmAccType2.append1", Map.of("PCode", code, "opera", "append", "Name_", "明细" + RUN,
                "DrCr_", "false"));
        // For example, the code "1234" gives the child "12340001".
        String child = code + "0001";
        // The child is stored at Level_ 1, and its parent's Children_ is set to 1.
        assertEquals("1", value("select Level_ from AccType2 where CorpNo_='100001' and Code_=?", child));
        assertEquals("1", value("select Children_ from AccType2 where CorpNo_='100001' and Code_=?", code));
        assertTrue(get("/forms/TFrmAccType2?PCode=" + code + "&submit=1").contains("明细" + RUN));

        // A parent with children is refused before any balance check.
        assertEquals("此科目有下级科目，不允许删除！", message(get("/forms/TFrmAccType2.delete?code=" + code)));
        // an opening balance refuses the delete, a balance row gone back to zero does not
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,EndAmount_) values ('100001','209001',?,100,100)", child);
        // A balance row with 100 as both its opening and its ending amount makes the child refuse
        // the delete.
        assertEquals("此科目已有余额，不允许删除！", message(get("/forms/TFrmAccType2.delete?code=" + child)));
        // With both amounts set back to 0, the same balance row no longer stops the delete.
        update("update AC_Amount2 set InitAmount_=0,EndAmount_=0 where CorpNo_='100001' and AccCode_=?", child);
        get("/forms/TFrmAccType2.delete?code=" + child);
        assertNull(value("select Code_ from AccType2 where CorpNo_='100001' and Code_=?", child));
        // Deleting the last child sets the parent's Children_ back to 0.
        assertEquals("0", value("select Children_ from AccType2 where CorpNo_='100001' and Code_=?", code));
    }

    @Test
    void bankAccountPageShowsTheTickedBoxStored() throws Exception {
        String name = "BK" + RUN;
        // Posts a bank account with IsDefault_ ticked.
        post("/forms/TFrmBankInfo.append", Map.of("opera", "submit", "Name_", name, "Type_", "0", "IsDefault_", "true"));
        // The modify page must render the ticked box as a checked input.
        assertTrue(get("/forms/TFrmBankInfo.modify?name=" + name).contains("id=\"IsDefault_\" name=\"IsDefault_\" checked"));
    }

    @Test
    void accountNeedsNameAndFourDigitCode() throws Exception {
        // The code is valid and free, so the refusal comes from the empty name alone.
        assertEquals("科目名称不允许为空！", message(post("/forms/TFrmAccType2.append",
                Map.of("opera", "append", "Code_", freeAccountCode(), "Name_", "", "AccAttribute_", "流动资产"))));
        // A two-digit code is refused as a first-level code.
        assertEquals("请输入正确的一级科目代码！", message(post("/forms/TFrmAccType2.append",
                Map.of("opera", "append", "Code_", "12", "Name_", "错码" + RUN, "AccAttribute_", "流动资产"))));
    }

    @Test
    void balancesRebuiltFromPostedVoucherFeedTheStatements() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String ym = new Datetime().getYearMonth();
        String cash = freeAccountCode();
        // Type_ 0 with DrCr_ false makes a debit asset account. Type_ 5 with DrCr_ true makes a
        // credit income account.
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", cash, "Name_", "现金" + RUN,
                "Type_", 0, "DrCr_", false, "AccAttribute_", "流动资产")).elseThrow();
        String income = freeAccountCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", income, "Name_", "收入" + RUN,
                "Type_", 5, "DrCr_", true, "AccAttribute_", "营业收入")).elseThrow();

        // a posted voucher: cash 100 debit, income 100 credit
        String tbNo = "ACT" + RUN;
        // The voucher is written straight into the tables as already posted (Status_ 1, Final_ 1).
        // No balance row exists for it until calAccYM rebuilds the month.
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,now(),'AC',2,1,1,100,100)", tbNo);
        // DrCr_ '0' marks the debit line of 100 on the cash account. The credit line below, marked
        // '1', books the 100 to income.
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,Final_) "
                + "values ('100001',?,1,1,?,'0',100,100,0,1)", tbNo, cash);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,Final_) "
                + "values ('100001',?,1,2,?,'1',100,0,100,1)", tbNo, income);

        // Rebuilds the AC_Amount2 rows of the month from the posted lines. The message is shown if
        // the rebuild fails.
        ServiceSign rebuilt = new ServiceSign("TAppAccAmount.calAccYM").callLocal(handle, DataRow.of("YM", ym));
        assertTrue(rebuilt.isOk(), rebuilt.message());
        // The first %s is filled with the column to read, and the parameters pick the month and
        // the account.
        String sql = "select %s from AC_Amount2 where CorpNo_='100001' and YM_=? and AccCode_=?";
        // The cash account gets DrAmount_ 100 and EndAmount_ 100, since it is debited once from
        // zero.
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "DrAmount_"), ym, cash)));
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "EndAmount_"), ym, cash)));
        // The income account gets CrAmount_ 100, and the same 100 shows as ProfitAmount_.
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "CrAmount_"), ym, income)));
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "ProfitAmount_"), ym, income)));

        // The balance query of the cash account as its root. The row's AccName column carries the
        // account name.
        DataSet balance = FinanceServices.TAppAccType2.GetAccAmount
                .callLocal(handle, DataRow.of("YM_", ym, "RootCode_", cash)).elseThrow();
        assertTrue(balance.locate("AccCode_", cash));
        assertEquals(100.0, balance.getDouble("EndAmount_"));
        assertEquals("现金" + RUN, balance.getString("AccName"));

        // Adds a profit statement line whose formula takes the income account's balance.
        post("/forms/FrmProfitStatementMaintain.append", Map.of("opera", "add", "Name_", "营业收入" + RUN,
                "Formula_", "=ac(" + income + ")", "Display_", "true", "Remark_", ""));
        DataSet profit = FinanceServices.SvrProfitStatement.search.callLocal(handle, DataRow.of("YM_", ym))
                .elseThrow();
        assertTrue(profit.locate("Name_", "营业收入" + RUN));
        // Both the PPAmount_ and PPAmount2_ columns of the new line hold the income of 100.
        assertEquals(100.0, profit.getDouble("PPAmount_"));
        assertEquals(100.0, profit.getDouble("PPAmount2_"));
    }

    @Test
    void simpleBookkeepingConfirmedGivesMallPoints() throws Exception {
        // The simple bookkeeping service reaches the points service at mall.url. Pointing it at
        // the test server keeps the call inside this setup.
        System.setProperty("mall.url", TestServer.base() + "/mall");
        Handle handle = new Handle(TestServer.session());
        // Asks for a new draft and takes its BookNo_ from the head of the answer.
        String bookNo = FinanceServices.SvrSimpleBookKeeping.getDraftNo
                .callLocal(handle, DataRow.of("CreateNew", true)).elseThrow().head().getString("BookNo_");
        // Confirming with an empty mobile number is refused.
        ServiceSign refused = FinanceServices.SvrSimpleBookKeeping.modify.callLocal(handle,
                DataRow.of("BookNo_", bookNo, "Confirm", true, "Mobile_", "", "Amount_", 88));
        assertEquals("手机号不允许为空！", refused.message());

        // Builds an eleven-digit mobile number from RUN. For example, "004567" parses to 4567,
        // which pads to "00004567" and gives "13900004567".
        String mobile = "139" + String.format("%08d", Long.parseLong(RUN));
        FinanceServices.SvrSimpleBookKeeping.modify.callLocal(handle, DataRow.of("BookNo_", bookNo, "Confirm", true,
                "Mobile_", mobile, "Name_", "会员" + RUN, "Content_", "洗车", "Amount_", 88)).elseThrow();
        assertEquals("1", value("select Status_ from bookkeeping where CorpNo_='100001' and BookNo_=?", bookNo));
        assertEquals(88.0, Double.parseDouble(
                value("select balance_ from mall_points where corp_no_='100001' and mobile_=?", mobile)));
        DataSet record = FinanceServices.SvrSimpleBookKeeping.download
                .callLocal(handle, DataRow.of("BookNo_", bookNo)).elseThrow();
        // The downloaded record sums the points given, 88.
        assertEquals(88.0, record.getDouble("TotalIntegral"));
        // confirming the book again gives no second points
        assertEquals("该记录已确认，不允许重复确认", FinanceServices.SvrSimpleBookKeeping.modify.callLocal(handle,
                DataRow.of("BookNo_", bookNo, "Confirm", true, "Mobile_", mobile, "Amount_", 88)).message());
        // After the refused second confirm, the balance is still 88.
        assertEquals(88.0, Double.parseDouble(
                value("select balance_ from mall_points where corp_no_='100001' and mobile_=?", mobile)));
    }

    @Test
    void simpleBookkeepingRefusedDeductionGivesNoPoints() throws Exception {
        System.setProperty("mall.url", TestServer.base() + "/mall");
        Handle handle = new Handle(TestServer.session());
        String mobile = "138" + String.format("%08d", Long.parseLong(RUN));
        // The member starts with 200 points. This is fewer than the 300 that the deduction below
        // counts on.
        update("insert into mall_points (corp_no_,mobile_,name_,balance_) values ('100001',?,?,200)", mobile, mobile);
        String bookNo = FinanceServices.SvrSimpleBookKeeping.getDraftNo
                .callLocal(handle, DataRow.of("CreateNew", true)).elseThrow().head().getString("BookNo_");
        // the page was opened while the member still had 300 points (3.00 to deduct); 100 were spent since
        ServiceSign refused = FinanceServices.SvrSimpleBookKeeping.modify.callLocal(handle, DataRow.of("BookNo_", bookNo,
                "Confirm", true, "Mobile_", mobile, "Amount_", 30, "Integral_", 3, "IntegralAmount_", 3));
        // The refusal message starts with 积分不足 (not enough points).
        assertTrue(refused.isFail() && refused.message().startsWith("积分不足"), refused.message());
        // The book stays unconfirmed (Status_ 0), and the member's 200 points are untouched.
        assertEquals("0", value("select Status_ from bookkeeping where CorpNo_='100001' and BookNo_=?", bookNo));
        assertEquals(200.0, Double.parseDouble(
                value("select balance_ from mall_points where corp_no_='100001' and mobile_=?", mobile)));
    }

    @Test
    void statementTemplatesImportedFromTheDefaults() throws Exception {
        Handle handle = new Handle(TestServer.session());
        // Each import writes the default template rows. The checks read one known row from each
        // table.
        FinanceServices.SvrCashFlow.importNew.callLocal(handle, new DataRow()).elseThrow();
        assertEquals("A011", value("select Code_ from t_cash_flow where CorpNo_='100001' and Name_=?",
                "经营活动产生的现金流量净额"));
        FinanceServices.SvrAssetsFormula.reload.callLocal(handle, new DataRow()).elseThrow();
        // The default total line is a formula over two other rows.
        assertEquals("=row(#108)+row(#116)", value("select Formula_ from t_assets_liabilities_formula "
                + "where CorpNo_='100001' and AccName_=?", "资产总计"));
        FinanceServices.SvrProfitStatementMaintain.importNewTwo.callLocal(handle, new DataRow()).elseThrow();
        assertEquals("=row(#112)-row(#113)", value("select Formula_ from t_profit_statement "
                + "where CorpNo_='100001' and Name_=?", "四、净利润"));

        // Once the formulas are loaded, the balance sheet of the month holds both the asset
        // caption and the liability caption.
        DataSet sheet = FinanceServices.SvrBalanceSheet.search
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth())).elseThrow();
        assertTrue(sheet.locate("AccName1_", "货币资金"));
        assertTrue(sheet.locate("AccName2_", "应付账款"));
    }

    @Test
    void receivableCrossCheckNeedsItsMonth() throws Exception {
        Handle handle = new Handle(TestServer.session());
        // An empty month is refused by message, with no exception thrown.
        assertEquals("年月不允许为空", FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck
                .callLocal(handle, DataRow.of("YM_", "")).message());
        assertTrue(FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth(), "Diff_", false)).isOk());
        // The detail check takes a month, but it needs a customer code as well.
        assertEquals("客户代码不允许为空", FinanceServices.TAppARAccDiffCheck.ARAccDiffDetailCheck
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth())).message());
    }

    @Test
    void expensesComparedByMonthAndSummedByYear() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String code = freeAccountCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", "费用" + RUN,
                "Type_", 5, "DrCr_", false, "AccAttribute_", "期间费用")).elseThrow();
        // Adds the first sub-account, so its code is code + "0001".
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("PCode_", code, "Name_", "差旅" + RUN))
                .elseThrow();
        String child = code + "0001";
        String ym = new Datetime().getYearMonth();
        // The same month one year back. The expense figures are compared against it.
        String lastYear = new Datetime().inc(Datetime.DateType.Month, -12).getYearMonth();
        String sql = "insert into AC_Amount2 (CorpNo_,YM_,AccCode_,DrAmount_,CrAmount_) values ('100001',?,?,?,?)";
        // This month the sub-account has 300 debit and 50 credit. Last year it had 40 debit.
        update(sql, ym, child, "300", "50");
        update(sql, lastYear, child, "40", "0");

        DataSet month = FinanceServices.TAppAccType2.search_Expenses1_analyse
                .callLocal(handle, DataRow.of("YM_", ym, "RootCode_", code)).elseThrow();
        assertTrue(month.locate("Code_", child));
        // The month's amount is debit minus credit: 300 − 50 = 250.
        assertEquals(250.0, month.getDouble("Amount_"));
        String page = get("/forms/TSchExpenses1?code=" + code + "&YM=" + ym + "&submit=1");
        // The monthly comparison page shows this month's 250 and last year's 40.
        assertTrue(page.contains("差旅" + RUN) && page.contains("250") && page.contains("40"), page);

        DataSet year = FinanceServices.TAppAccType2.Search_Expenses2
                .callLocal(handle, DataRow.of("Year_", ym.substring(0, 4), "RootCode_", code)).elseThrow();
        assertTrue(year.locate("AccCode_", child));
        // The yearly search gives one row per month, and the seeded month is found.
        assertEquals(ym, year.getString("YM_"));
        assertTrue(get("/forms/TSchExpenses2?rootCode=" + code + "&year=" + ym.substring(0, 4) + "&submit=1")
                .contains("差旅" + RUN));
        // A year that is not four digits is refused.
        assertEquals("查询年份不正确", FinanceServices.TAppAccType2.Search_Expenses2
                .callLocal(handle, DataRow.of("Year_", "20x")).message());
    }

    @Test
    void balanceQueryListsEveryAccountAboveItsTotal() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String code = freeAccountCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", "存货" + RUN,
                "Type_", 0, "DrCr_", false, "AccAttribute_", "流动资产")).elseThrow();
        // Adds two sub-accounts, numbered "0001" and "0002" under the parent code.
        for (String name : new String[] { "原料" + RUN, "成品" + RUN })
            FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("PCode_", code, "Name_", name))
                    .elseThrow();
        String ym = new Datetime().getYearMonth();
        String sql = "insert into AC_Amount2 (CorpNo_,YM_,AccCode_,DrAmount_,EndAmount_) values ('100001',?,?,?,?)";
        // The parent's 30 equals its children's 10 + 20.
        update(sql, ym, code, "30", "30");
        update(sql, ym, code + "0001", "10", "10");
        update(sql, ym, code + "0002", "20", "20");

        DataSet balance = FinanceServices.TAppAccType2.GetAccAmount
                .callLocal(handle, DataRow.of("YM_", ym, "RootCode_", code)).elseThrow();
        // The last row is the totals row that the service adds.
        balance.last();
        assertEquals("合计：", balance.getString("AccName"));
        // The total reads 30. This matches both the parent's own row and 10 + 20, not the 60 of
        // adding all three rows.
        assertEquals(30.0, balance.getDouble("EndAmount_"));
        String page = get("/forms/TSchAccBookAll?rootCode=" + code + "&YM=" + ym + "&submit=1");
        assertTrue(page.contains("原料" + RUN) && page.contains("成品" + RUN), page);
    }

    @Test
    void inOutBalanceOfASuppliersParts() throws Exception {
        String part = "IO" + RUN;
        String date = new Datetime().getDate();
        // The part is tied to supplier "S" + RUN, which the search below filters on.
        update("insert into PartInfo (CorpNo_,Code_,Desc_,SupCode_) values ('100001',?,'分析品',?)", part, "S" + RUN);
        // An AB receipt brings 10 of the part in.
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Status_) values ('100001',?,'AB',?,?,1)",
                "AB" + RUN, date, "S" + RUN);
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('100001',?,1,?,10)", "AB" + RUN, part);
        // A BO issue takes 3 of the part out.
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,Status_) values ('100001',?,'BO',?,1)", "BO" + RUN,
                date);
        update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('100001',?,1,?,3)", "BO" + RUN, part);

        Handle handle = new Handle(TestServer.session());
        String ym = new Datetime().getYearMonth();
        DataSet found = new ServiceSign("TAppInOutBalanceAnalysis.Search").callLocal(handle,
                DataRow.of("YearMonth_", ym, "SupCode_", "S" + RUN, "TBDate_From", date, "TBDate_To", date))
                .elseThrow();
        assertTrue(found.locate("CusPart_", part));
        // InNum_ is 10, the issue shows as OtherNum -3, and Stock_ is 10 − 3 = 7.
        assertEquals(10.0, found.getDouble("InNum_"));
        assertEquals(-3.0, found.getDouble("OtherNum"));
        assertEquals(7.0, found.getDouble("Stock_"));
        String page = get("/forms/TSchInOutBalanceAnalysis?YM_=" + ym + "&submit=search");
        // The search page carries no message, so it ran without a refusal.
        assertEquals("", message(page));
        // The detail page of the part lists the BO document.
        assertTrue(get("/forms/TSchInOutBalanceAnalysis.detail?partCode=" + part).contains("BO" + RUN));
        // the supplier picked in the search, not the one the page was opened with
        assertTrue(get("/forms/TSchInOutBalanceAnalysis?supCode=X" + RUN + "&SupCode_=S" + RUN + "&YM_=" + ym
                + "&submit=search").contains(part));
    }

    @Test
    void consignmentStatementOfACustomer() throws Exception {
        String part = "CS" + RUN;
        String cus = "C" + RUN;
        String date = new Datetime().getDate();
        String ym = new Datetime().getYearMonth();
        update("insert into PartInfo (CorpNo_,Code_,Desc_,SupCode_) values ('100001',?,'寄卖品','')", part);
        // A BC sale to the customer of 4 pieces at 10, which is 40, dated today.
        update("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,Status_) values ('100001',?,'BC',?,?,1)",
                "BC" + RUN, date, cus);
        update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values ('100001',?,1,?,4,10,40)",
                "BC" + RUN, part);

        Handle handle = new Handle(TestServer.session());
        // Brand_ "*" leaves the brand open.
        DataRow headIn = DataRow.of("YearMonth_", ym, "TBDate_From", date, "TBDate_To", date, "Brand_", "*",
                "CusCode_", cus);
        DataSet sums = FinanceServices.TAppConsignment.getSendSaleAmount.callLocal(handle, headIn).elseThrow();
        assertTrue(sums.locate("PartCode_", part));
        // OutNum_ holds the 4 pieces and Amount_ holds 40.
        assertEquals(4.0, sums.getDouble("OutNum_"));
        assertEquals(40.0, sums.getDouble("Amount_"));
        // As in the balance query, the last row is the totals row.
        sums.last();
        assertEquals("合计：", sums.getString("PartCode_"));
        DataSet lines = FinanceServices.TAppConsignment.getConsignmentDetail
                .callLocal(handle, DataRow.of("PartCode_", part, "TBDate_From", date, "TBDate_To", date, "CusCode_", cus))
                .elseThrow();
        assertEquals("BC" + RUN, lines.getString("TBNo_"));
        String page = get("/forms/TSchConsignCheck?YM=" + ym + "&brand=*&SelectType=2&CusCode_=" + cus + "&submit=1");
        assertTrue(page.contains(part), page);
        assertTrue(page.contains("本期销售合计") && page.contains("应收金额合计"), page);
        // With SelectType 1, a search by supplier, an empty supplier code is refused.
        assertEquals("请选择需要查询的供应商！",
                message(get("/forms/TSchConsignCheck?YM=" + ym + "&SelectType=1&SupCode_=&submit=1")));
    }

    @Test
    void receiveDispatchKindsListed() throws Exception {
        update("insert into t_receive_dispatch (CorpNo_,Code_,Name_) values ('100001',?,?)", "RD" + RUN, "领用" + RUN);
        DataSet kinds = FinanceServices.SvrReceiveDispatch.search
                .callLocal(new Handle(TestServer.session()), new DataRow()).elseThrow();
        // The service answers with lowercase column names, code_ and name_.
        assertTrue(kinds.locate("code_", "RD" + RUN));
        assertEquals("领用" + RUN, kinds.getString("name_"));
    }

    @Test
    void voucherEnteredConfirmedPostsThenCancelled() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String tbNo = newVoucher();
        // elseThrow makes the test stop here if the balanced save is refused. The count confirms
        // both lines were written.
        saveLines(tbNo, cash, "80", income, "80").elseThrow();
        assertEquals("2", value("select count(*) from AC_TranB where CorpNo_='100001' and TBNo_=?", tbNo));
        // The post names no voucher, and its It_ 1 is resolved by the server. The check below
        // shows that it lands on tbNo, the voucher this client saved last.
        String saved = post("/forms/TFrmAccBook.saveData", Map.of("data",
                "{\"body\":[{\"It_\":1,\"Amount_\":80,\"Desc_\":\"收现" + RUN + "\",\"Remark_\":\"\"}]}"));
        assertTrue(saved.contains("保存成功！"), saved);
        assertEquals("收现" + RUN, value("select Desc_ from AC_TranB where CorpNo_='100001' and TBNo_=? and It_=1", tbNo));
        String phone = get("/forms/TFrmAccBook.modify_phone?tbNo=" + tbNo + "-1");
        // its status buttons post back to the phone page, which changes the status
        assertTrue(phone.contains("收现" + RUN) && phone.contains("action=\"TFrmAccBook.modify_phone\""));

        // Status "1" posts the voucher. Its answer is JSON with "status":true.
        String posted = updateStatus(tbNo, "1");
        assertTrue(posted.contains("\"status\":true"), posted);
        assertEquals("1", value("select Status_ from AC_TranH where CorpNo_='100001' and TBNo_=?", tbNo));
        String ym = new Datetime().getYearMonth();
        String sql = "select %s from AC_Amount2 where CorpNo_='100001' and YM_=? and AccCode_=?";
        // Posting updates AC_Amount2 for the month straight away, with no rebuild call: cash ends
        // at 80 and income has 80 on the credit side.
        assertEquals(80.0, Double.parseDouble(value(String.format(sql, "EndAmount_"), ym, cash)));
        assertEquals(80.0, Double.parseDouble(value(String.format(sql, "CrAmount_"), ym, income)));

        // Status "0" cancels the posting and takes the cash balance back to 0.
        updateStatus(tbNo, "0");
        assertEquals("0", value("select Status_ from AC_TranH where CorpNo_='100001' and TBNo_=?", tbNo));
        assertEquals(0.0, Double.parseDouble(value(String.format(sql, "EndAmount_"), ym, cash)));
        // Status "3" stores 3 on an unposted voucher.
        updateStatus(tbNo, "3");
        assertEquals("3", value("select Status_ from AC_TranH where CorpNo_='100001' and TBNo_=?", tbNo));
    }

    @Test
    void voucherRulesRefuseWhatCannotBePosted() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String tbNo = newVoucher();
        // A voucher with no lines is refused.
        assertRefused(updateStatus(tbNo, "1"), "单身记录为空，不允许确认单据！");
        assertEquals("序：1, 会计科目不允许为空！", saveLines(tbNo, "", "50", income, "50").message());
        // an unbalanced voucher is not saved
        assertTrue(saveLines(tbNo, cash, "50", income, "40").elseThrow().head().getBoolean("flag"));
        assertEquals("0", value("select count(*) from AC_TranB where CorpNo_='100001' and TBNo_=?", tbNo));

        saveLines(tbNo, cash, "50", income, "50").elseThrow();
        String line = "update AC_TranB set %s where CorpNo_='100001' and TBNo_=? and It_=%s";
        // Each broken field is set directly in the table, checked, and then put back, so every
        // refusal below is caused by one condition only.
        update(String.format(line, "Desc_=''", "1"), tbNo);
        assertRefused(updateStatus(tbNo, "1"), "单身序1的摘要为空，不允许生效单据！");
        update(String.format(line, "Desc_='摘要'", "1"), tbNo);
        // A date before the books' opening month is refused.
        update("update AC_TranH set TBDate_='2001-01-01' where CorpNo_='100001' and TBNo_=?", tbNo);
        assertRefused(updateStatus(tbNo, "1"), "单据日期小于总帐期初开帐日期，不允许生效单据！");
        update("update AC_TranH set TBDate_=curdate() where CorpNo_='100001' and TBNo_=?", tbNo);
        // Credit 40 against debit 50 is refused.
        update("update AC_TranB set CrAmount_=40 where CorpNo_='100001' and TBNo_=? and It_=2", tbNo);
        assertRefused(updateStatus(tbNo, "1"), "借贷金额不相等，不能确认，请核查！");
        update("update AC_TranB set CrAmount_=50 where CorpNo_='100001' and TBNo_=? and It_=2", tbNo);
        String ym = new Datetime().getYearMonth();
        // Creates the lock row of the current month, so the count below finds exactly one row.
        new ServiceSign("TAppTaskACLockedSet.autoAppendYMRecord").callLocal(handle).elseThrow();
        assertEquals("1", value("select count(*) from ACLockedSet where CorpNo_='100001' and YM_=?", ym));
        // Closing the general ledger of the month refuses both posting and saving lines.
        update("update ACLockedSet set GaccLocked_=1 where CorpNo_='100001' and YM_=?", ym);
        try {
            assertRefused(updateStatus(tbNo, "1"), ym + " 总账已关账，不允许执行此操作！");
            assertEquals(ym + " 总账已关账，不允许执行此操作！", saveLines(tbNo, cash, "60", income, "60").message());
        } finally {
            // Reopens the month even when an assertion above fails. Otherwise the lock row would
            // keep refusing every later voucher of this corp in this month.
            update("update ACLockedSet set GaccLocked_=0 where CorpNo_='100001' and YM_=?", ym);
        }
        assertEquals("0", value("select Status_ from AC_TranH where CorpNo_='100001' and TBNo_=?", tbNo));
        // Cancelling a voucher that is not posted is refused as a repeated cancel.
        assertRefused(updateStatus(tbNo, "0"), "不可以重复撤消单据！");
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        // Once the voucher is posted, status 3 is refused, as is posting it again.
        assertRefused(updateStatus(tbNo, "3"), "您不可以直接作废已生效的单据！");
        assertRefused(updateStatus(tbNo, "1"), "不可以重复确认单据！");
    }

    @Test
    void voucherMadeOnTheAppendPageThroughTheServiceRoute() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String page = get("/forms/TFrmAccBook.modify?isAppend=true");
        // The page hands its data to the script in the data-props attribute, as escaped JSON.
        Matcher props = Pattern.compile("data-props=\"([^\"]*)\"").matcher(page);
        assertTrue(props.find());
        // "&amp;" is undone last. If it were undone first, "&amp;quot;" would become a quote
        // instead of the text "&quot;".
        DataRow reactIn = new DataRow().setJson(props.group(1).replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&"));
        DataRow head = new DataSet().setJson(reactIn.getString("data")).head();
        // The append page's head is marked isAppend and carries only the prefix "AC" as its TBNo_.
        assertTrue(head.getBoolean("isAppend") && "AC".equals(head.getString("TBNo_")), head.json());

        // An unbalanced save from the append head answers flag true and writes no line of 61.
        assertTrue(saveLines(head, cash, "71", income, "61").elseThrow().head().getBoolean("flag"));
        assertEquals("0", value("select count(*) from AC_TranB where CorpNo_='100001' and AccCode_=? and Amount_=61",
                income));
        // The balanced save gives the voucher number in the head of its answer. The voucher's head
        // total is 70.
        String tbNo = saveLines(head, cash, "70", income, "70").elseThrow().head().getString("TBNo_");
        assertEquals("2", value("select count(*) from AC_TranB where CorpNo_='100001' and TBNo_=?", tbNo));
        assertEquals("70.0000", value("select DrAmount_ from AC_TranH where CorpNo_='100001' and TBNo_=?", tbNo));
        // TestServer.client() carries no sign-in. The voucher download must answer 403 to it.
        HttpResponse<String> stranger = TestServer.post(TestServer.client(), "/services/TAppAccBook.download",
                Map.of("dataIn", "{\"head\":{\"TBNo_\":\"" + tbNo + "-1\"}}"));
        assertEquals(403, stranger.statusCode());
    }

    @Test
    void ledgersShowThePostedVoucher() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        // A sub-account under income. The voucher below credits it as income + "0001".
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("PCode_", income, "Name_", "服务" + RUN))
                .elseThrow();
        String tbNo = newVoucher();
        saveLines(tbNo, cash, "60", income + "0001", "60").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        String ym = new Datetime().getYearMonth();

        // The general ledger page of the cash account alone must show its name and the 60.
        String general = get("/forms/FrmGeneralIedger?submit=1&YM_=" + ym + "&StartCode_=" + cash + "&EndCode_=" + cash);
        assertTrue(general.contains("现金" + RUN) && general.contains("60"), general);
        // The subsidiary ledger has one row per voucher line. The located row is the voucher's
        // debit of 60.
        DataSet ledger = new ServiceSign("SvrSubsidiaryLedger.subsidiaryLedger").callLocal(handle,
                DataRow.of("StartYM_", ym, "EndYM_", ym, "AccCode_", cash)).elseThrow();
        assertTrue(ledger.locate("TBNo_", tbNo), ledger.json());
        assertEquals(60.0, ledger.getDouble("DrAmount_"));
        // The trial balance row of the income account shows the 60 credit, and the ending amount
        // is also 60. The last row is the 合计 totals row.
        DataSet trial = new ServiceSign("SvrTrialBalanceSurface.search").callLocal(handle, DataRow.of("YM_", ym))
                .elseThrow();
        assertTrue(trial.locate("Code_", income));
        assertEquals(60.0, trial.getDouble("CrAmount_"));
        assertEquals(60.0, trial.getDouble("EndAmount_"));
        trial.last();
        assertEquals("合计", trial.getString("Name_"));
        // Level 4 is asked for, and only the JSON text is checked for the code and the amount.
        String summary = new ServiceSign("SvrAccBookAll.search").callLocal(handle, DataRow.of("StartYM_", ym, "EndYM_",
                ym, "StartCode_", cash, "EndCode_", cash, "level", 4)).elseThrow().json();
        assertTrue(summary.contains(cash) && summary.contains("60"), summary);
        // Level 0 must still list the cash account with its 60 debit.
        DataSet top = new ServiceSign("SvrAccBookAll.search").callLocal(handle, DataRow.of("StartYM_", ym, "EndYM_", ym,
                "StartCode_", cash, "EndCode_", cash, "level", 0)).elseThrow();
        assertTrue(top.locate("Code_", cash), top.json());
        assertEquals(60.0, top.getDouble("DrAmount_")); // first-level accounts (Level_ 0) keep their amounts

        assertTrue(get("/forms/FrmAccEntry?submit=1").contains(tbNo));
        String period = "&StartYM_=" + ym + "&EndYM_=" + ym;
        // The phone subsidiary ledger, the multi-column account and the income statement page each
        // show the voucher, the sub-account or the income.
        assertTrue(get("/forms/FrmSubsidiaryLedger.execute_phone?submit=1&Code_=" + cash + "&YM_=" + ym).contains(tbNo));
        assertTrue(get("/forms/FrmMultiColumnAccount?submit=1&AccCode_=" + income + period).contains("服务" + RUN));
        String legacy = get("/forms/TSchIncomeStatement?submit=1&YM_=" + ym);
        assertTrue(legacy.contains("收入" + RUN) && legacy.contains("60"), legacy);
        // The export must answer with a PDF content type, and the body must start with the "%PDF"
        // file signature.
        HttpResponse<String> pdf = TestServer.get(client, "/forms/TFrmAccBook.exportPdf?tbNo=" + tbNo + "&it=1");
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        assertTrue(pdf.body().startsWith("%PDF"));
    }

    @Test
    void objectAndItemBalancesRebuiltFromPostedLines() throws Exception {
        Handle handle = openedBooks();
        String debt = account(handle, "往来", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String tbNo = "ACO" + RUN;
        String obj = "O" + RUN;
        String item = "P" + RUN;
        // A posted voucher inserted directly. Its debit line carries an accounting object, and its
        // credit line carries an item.
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,curdate(),'AC',2,1,1,70,70)", tbNo);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ObjCode_,Final_) "
                + "values ('100001',?,1,1,?,'0',70,70,0,?,1)", tbNo, debt, obj);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ItemCode_,Final_) "
                + "values ('100001',?,1,2,?,'1',70,0,70,?,1)", tbNo, income, item);
        String ym = new Datetime().getYearMonth();
        // Rebuilds the object balances and the item balances of the month from the posted lines.
        new ServiceSign("SvrObjAccAmount.calObjAccYM").callLocal(handle, DataRow.of("YM", ym)).elseThrow();
        new ServiceSign("SvrItemAccAmount.calItemAccYM").callLocal(handle, DataRow.of("YM", ym)).elseThrow();
        // The first %s is the column and the second is the table. The parameters pick the month,
        // the object or item code, and the account.
        String sql = "select %s from %s where corp_no_='100001' and ym_=? and code_=? and acc_code_=?";
        assertEquals(70.0, Double.parseDouble(value(String.format(sql, "dr_amount_", "ac_accounting_obj_amount"), ym, obj, debt)));
        assertEquals(70.0, Double.parseDouble(value(String.format(sql, "end_amount_", "ac_accounting_obj_amount"), ym, obj, debt)));
        // The object's line has no row in ac_accounting_amount, while the item's line ends there
        // at 70.
        assertNull(value(String.format(sql, "end_amount_", "ac_accounting_amount"), ym, obj, debt));
        assertEquals(70.0, Double.parseDouble(value(String.format(sql, "end_amount_", "ac_accounting_amount"), ym, item, income)));
        String period = "&StartYM_=" + ym + "&EndYM_=" + ym + "&StartCode_=" + debt + "&EndCode_=" + debt;
        assertTrue(get("/forms/FrmObjBookAll?submit=1&ObjCode_=" + obj + period).contains("往来" + RUN));
        period = "&StartYM_=" + ym + "&EndYM_=" + ym + "&StartCode_=" + income + "&EndCode_=" + income;
        assertTrue(get("/forms/FrmItemBookAll?submit=1&ItemCode_=" + item + period).contains("收入" + RUN));

        // The same month is passed as YM_ and as a start and end range, and the account range
        // covers the debt account only.
        DataRow objIn = DataRow.of("ObjCode_", obj, "YM_", ym, "StartYM_", ym, "EndYM_", ym, "StartCode_", debt,
                "EndCode_", debt);
        String general = new ServiceSign("SvrObjGeneralIedger.search").callLocal(handle, objIn).elseThrow().json();
        assertTrue(general.contains(debt) && general.contains("70"), general);
        String detail = new ServiceSign("SvrObjSubsidiaryLedger.search").callLocal(handle, objIn).elseThrow().json();
        assertTrue(detail.contains(tbNo), detail);
        DataRow itemIn = DataRow.of("ItemCode_", item, "YM_", ym, "StartYM_", ym, "EndYM_", ym, "StartCode_", income,
                "EndCode_", income);
        general = new ServiceSign("SvrItemGeneralIedger.search").callLocal(handle, itemIn).elseThrow().json();
        assertTrue(general.contains(income) && general.contains("70"), general);
        detail = new ServiceSign("SvrItemSubsidiaryLedger.search").callLocal(handle, itemIn).elseThrow().json();
        assertTrue(detail.contains(tbNo), detail);
    }

    @Test
    void profitAndLossCarriedForwardAtMonthEnd() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = freeAccountCode();
        // Marks the income account PLAcc_, so the carry-forward search lists it.
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", income, "Name_", "收入" + RUN,
                "Type_", 5, "DrCr_", true, "PLAcc_", true, "AccAttribute_", "营业收入")).elseThrow();
        String profit = account(handle, "本年利润", 3, true, "所有者权益");
        String tbNo = newVoucher();
        saveLines(tbNo, cash, "90", income, "90").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        String ym = new Datetime().getYearMonth();
        // Lists what would be carried for the month: the income account with 90.
        DataSet toCarry = new ServiceSign("SvrProfitLossCarry.search").callLocal(handle, DataRow.of("YM_", ym))
                .elseThrow();
        assertTrue(toCarry.locate("Code_", income));
        assertEquals(90.0, toCarry.getDouble("Amount_"));
        ServiceSign carry = new ServiceSign("TAppAccBook.carryForward");
        // With an empty carry-forward account set, the carry is refused with a message pointing to
        // the system settings.
        OptionStore.setCorp(handle, CarryForwardAccSettings.class.getSimpleName(), "");
        assertEquals("损益科目的结转科目： 不存在，请前往系统参数设置！", carry.callLocal(handle, DataRow.of("YM_", ym)).message());

        OptionStore.setCorp(handle, CarryForwardAccSettings.class.getSimpleName(), profit);
        // With the profit account set, the carry makes a voucher that debits income with 90.
        carry.callLocal(handle, DataRow.of("YM_", ym)).elseThrow();
        String accNo = value("select TBNo_ from AC_TranB where CorpNo_='100001' and AccCode_=? and DrAmount_=90", income);
        // The carry's voucher is AccType_ 3, and the profit-and-loss voucher list shows it.
        assertEquals("3", value("select AccType_ from AC_TranH where CorpNo_='100001' and TBNo_=?", accNo));
        assertTrue(new ServiceSign("SvrProfitLossCarry.profitLossVoucher").callLocal(handle, DataRow.of("YM_", ym))
                .elseThrow().locate("TBNo_", accNo));
        String sql = "select EndAmount_ from AC_Amount2 where CorpNo_='100001' and YM_=? and AccCode_=?";
        // Income ends at 0 and the profit account ends at 90.
        assertEquals(0.0, Double.parseDouble(value(sql, ym, income)));
        assertEquals(90.0, Double.parseDouble(value(sql, ym, profit)));
        // A second carry of the same month fails.
        assertEquals("结转失败！", carry.callLocal(handle, DataRow.of("YM_", ym)).message());
    }

    @Test
    void profitAndLossOfBothSidesCarriedWithTheirTotals() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String expense = account(handle, "费用", 5, false, "营业成本");
        // Both accounts are marked PLAcc_ directly, so both are carried.
        update("update AccType2 set PLAcc_=1 where CorpNo_='100001' and Code_ in (?,?)", income, expense);
        String tbNo = newVoucher();
        saveLines(tbNo, cash, "90", income, "90").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        tbNo = newVoucher();
        saveLines(tbNo, expense, "30", cash, "30").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        OptionStore.setCorp(handle, CarryForwardAccSettings.class.getSimpleName(),
                account(handle, "本年利润", 3, true, "所有者权益"));
        String ym = new Datetime().getYearMonth();
        new ServiceSign("TAppAccBook.carryForward").callLocal(handle, DataRow.of("YM_", ym)).elseThrow();
        // The carry voucher's line that credits the expense with 30 identifies it.
        String accNo = value("select TBNo_ from AC_TranB where CorpNo_='100001' and AccCode_=? and CrAmount_=30", expense);
        // the head totals both sides of its lines
        for (String side : new String[] { "DrAmount_", "CrAmount_" })
            assertEquals(Double.parseDouble(value("select sum(" + side + ") from AC_TranB where CorpNo_='100001' and TBNo_=?", accNo)),
                    Double.parseDouble(value("select " + side + " from AC_TranH where CorpNo_='100001' and TBNo_=?", accNo)));
    }

    @Test
    void balanceSheetTakesThePostedCash() throws Exception {
        Handle handle = openedBooks();
        // The code 1001 is fixed, so the account is created only when an earlier run has not made
        // it yet.
        if (value("select Code_ from AccType2 where CorpNo_='100001' and Code_='1001'") == null)
            FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", "1001", "Name_", "库存现金",
                    "Type_", 0, "DrCr_", false, "AccAttribute_", "流动资产")).elseThrow();
        String income = account(handle, "收入", 5, true, "营业收入");
        // The balance sheet formulas must be loaded for the 货币资金 row to exist.
        FinanceServices.SvrAssetsFormula.reload.callLocal(handle, new DataRow()).elseThrow();
        String ym = new Datetime().getYearMonth();
        double before = cashOnSheet(handle, ym);
        String tbNo = newVoucher();
        saveLines(tbNo, "1001", "120", income, "120").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        // The posted 120 raises the sheet's cash by exactly 120.
        assertEquals(before + 120, cashOnSheet(handle, ym));
        String page = get("/forms/FrmBalanceSheet?submit=1&YM_=" + ym);
        assertTrue(page.contains("货币资金") && page.contains("负债和所有者权益"), page);
        assertTrue(get("/forms/TSchBalanceSheet?submit=1&YM=" + ym).contains("库存现金"));
    }

    @Test
    void balanceSheetLineAddedWithACheckedFormula() throws Exception {
        Handle handle = openedBooks();
        FinanceServices.SvrAssetsFormula.reload.callLocal(handle, new DataRow()).elseThrow();
        // Copied into a HashMap because Map.of gives an immutable map. The line is changed with
        // put below for the second post.
        Map<String, String> line = new java.util.HashMap<>(Map.of("opera", "append", "AccName_", "备用金" + RUN,
                "Type_", "0", "Formula_", "=ac(1001)", "Display_", "true", "Remark_", ""));
        assertEquals("添加成功", message(post("/forms/FrmAssetsFormula.append", line)));
        assertEquals("=ac(1001)", value("select Formula_ from t_assets_liabilities_formula where CorpNo_='100001' "
                + "and AccName_=?", "备用金" + RUN));
        DataSet sheet = FinanceServices.SvrBalanceSheet.search
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth())).elseThrow();
        assertTrue(sheet.locate("AccName1_", "备用金" + RUN));
        line.put("AccName_", "错式" + RUN);
        line.put("Formula_", "=acc(1001)");
        // The formula check names the text after the "=" in its message.
        assertEquals("资产负债公式格式错误: acc(1001)", message(post("/forms/FrmAssetsFormula.append", line)));
    }

    private static double cashOnSheet(Handle handle, String ym) throws Exception {
        DataSet sheet = FinanceServices.SvrBalanceSheet.search.callLocal(handle, DataRow.of("YM_", ym)).elseThrow();
        assertTrue(sheet.locate("AccName1_", "货币资金"));
        // The amount of the 货币资金 row is read from the EndAmount1_ column.
        return sheet.getDouble("EndAmount1_");
    }

    @Test
    void openingBalancesTakeEffectOnlyWhenBalanced() throws Exception {
        Handle handle = openedBooks();
        String asset = account(handle, "设备", 0, false, "非流动资产");
        // the account page's type 所有者权益类 is counted against the assets
        Matcher type = Pattern.compile("<option value=\"(\\d)\"[^>]*>所有者权益类<").matcher(get("/forms/TFrmAccType2.append"));
        assertTrue(type.find());
        String equity = account(handle, "资本", Integer.parseInt(type.group(1)), true, "所有者权益");
        // The asset gets 500 as a debit opening balance (DrCr_ 0).
        assertEquals("【" + asset + "】期初录入成功！", message(post("/forms/FrmAcGeneralInit.append",
                Map.of("opera", "append", "Code_", asset, "DrCr_", "0", "Amount_", "500"))));
        // The equity gets only 400 on the credit side, so the two sides differ.
        post("/forms/FrmAcGeneralInit.append", Map.of("opera", "append", "Code_", equity, "DrCr_", "1", "Amount_", "400"));
        // A zero amount and an empty account are each refused before anything is stored.
        assertEquals("请输入正确的期初金额！", message(post("/forms/FrmAcGeneralInit.append",
                Map.of("opera", "append", "Code_", equity, "DrCr_", "1", "Amount_", "0"))));
        assertEquals("请选择正确的会计科目", message(post("/forms/FrmAcGeneralInit.append",
                Map.of("opera", "append", "Code_", "", "DrCr_", "1", "Amount_", "10"))));
        String sql = "select %s from ac_general_init where CorpNo_='100001' and AccCode_=?";
        assertEquals(500.0, Double.parseDouble(value(String.format(sql, "Amount_"), asset)));

        // With 500 against 400, taking effect is refused and Final_ stays 0.
        String refused = message(get("/forms/FrmAcGeneralInit.takeEffect"));
        assertTrue(refused.contains("二者不一致，无法生效！"), refused);
        // The "+0" makes the column read back as the number 0 or 1.
        assertEquals("0", value(String.format(sql, "Final_+0"), asset));
        // Raising the equity to 500 balances both sides, and then the balances take effect.
        update("update ac_general_init set Amount_=500 where CorpNo_='100001' and AccCode_=?", equity);
        assertEquals("期初金额生效成功！", message(get("/forms/FrmAcGeneralInit.takeEffect")));
        assertEquals("1", value(String.format(sql, "Final_+0"), asset));

        // a voucher posted in the opening month starts from them, as 科目余额回算 of the balance query does
        String tbNo = newVoucher();
        saveLines(tbNo, asset, "50", equity, "50").elseThrow();
        // Posting adds 50 to the asset's 500 opening, which gives 550.
        updateStatus(tbNo, "1");
        String amount = "select %s from AC_Amount2 where CorpNo_='100001' and YM_=? and AccCode_=?";
        String ym = new Datetime().getYearMonth();
        assertEquals(550.0, Double.parseDouble(value(String.format(amount, "EndAmount_"), ym, asset)));
        // The recalculation keeps the opening 500 and the ending 550.
        assertEquals("科目余额回算执行完成", message(get("/forms/TWebSysDataCheck.calAcc")));
        assertEquals(500.0, Double.parseDouble(value(String.format(amount, "InitAmount_"), ym, asset)));
        assertEquals(550.0, Double.parseDouble(value(String.format(amount, "EndAmount_"), ym, asset)));
    }

    @Test
    void accountingObjectAddedWithTheNextCode() throws Exception {
        String name = "项目部" + RUN;
        assertEquals("添加成功！", message(post("/forms/FrmAccountingObj.append",
                Map.of("opera", "add", "obj_type_", "3", "name_", name, "remark_", ""))));
        String code = value("select code_ from ac_accounting_obj where corp_no_='100001' and name_=?", name);
        // The code starts with "O" followed by at least three digits.
        assertTrue(code.matches("O\\d{3,}"), code);
        assertEquals("3", value("select obj_type_ from ac_accounting_obj where corp_no_='100001' and code_=?", code));
        assertTrue(get("/forms/FrmAccountingObj?submit=1&used_=1&SearchText_=" + code).contains(name));
        // A second object with the same name is refused.
        assertEquals("对象名称：" + name + " 已存在，无法新增！", message(post("/forms/FrmAccountingObj.append",
                Map.of("opera", "add", "obj_type_", "3", "name_", name, "remark_", ""))));
    }

    @Test
    void cashFlowStatementTakesTheLinesCashItem() throws Exception {
        Handle handle = openedBooks();
        // The cash flow item list must exist for A002 to be found by cashFlow().
        FinanceServices.SvrCashFlow.importNew.callLocal(handle, new DataRow()).elseThrow();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String ym = new Datetime().getYearMonth();
        double before = cashFlow(handle, ym);
        String tbNo = newVoucher();
        saveLines(tbNo, cash, "100", income, "100").elseThrow();
        // A002 is set on the debit cash line before posting.
        update("update AC_TranB set CashCode_='A002' where CorpNo_='100001' and TBNo_=? and It_=1", tbNo);
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        // Posting raises the A002 row of the statement by 100.
        assertEquals(before + 100, cashFlow(handle, ym));
        // Rebuilds the balances by cash item. The cash account's A002 row then ends at 100.
        new ServiceSign("SvrCashAccAmount.calCashAccYM").callLocal(handle, DataRow.of("YM", ym)).elseThrow();
        assertEquals(100.0, Double.parseDouble(value("select end_amount_ from ac_accounting_cash_amount where "
                + "corp_no_='100001' and ym_=? and code_='A002' and acc_code_=?", ym, cash)));

        String book = get("/forms/FrmCashBookAll?submit=1&ym_=" + ym + "&code_=A002");
        assertTrue(book.contains("现金" + RUN) && book.contains("100"), book);
        assertTrue(get("/forms/FrmCashFlowAmount?submit=1&YM_=" + ym).contains("销售商品、提供劳务收到的现金"));
    }

    private static double cashFlow(Handle handle, String ym) throws Exception {
        DataSet statement = FinanceServices.SvrCashFlowAmount.search.callLocal(handle, DataRow.of("YM_", ym))
                .elseThrow();
        // The statement must hold an A002 row, and its EndAmount_ is returned.
        assertTrue(statement.locate("Code_", "A002"));
        return statement.getDouble("EndAmount_");
    }

    @Test
    void bankJournalListsTheBankLines() throws Exception {
        Handle handle = openedBooks();
        // As with 1001, the fixed code 1300 is created only when it is missing.
        if (value("select Code_ from AccType2 where CorpNo_='100001' and Code_='1300'") == null)
            FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", "1300", "Name_", "银行存款",
                    "Type_", 0, "DrCr_", false, "AccAttribute_", "流动资产")).elseThrow();
        String income = account(handle, "收入", 5, true, "营业收入");
        String tbNo = newVoucher();
        saveLines(tbNo, "1300", "200", income, "200").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        String today = new Datetime().getDate();
        // StartYM_ and EndYM_ are given full dates. Today's date covers the voucher.
        DataSet journal = FinanceServices.SvrCashBankJournal.search.callLocal(handle,
                DataRow.of("Code_", "1300", "StartYM_", today, "EndYM_", today)).elseThrow();
        assertTrue(journal.locate("TBNo_", tbNo), journal.json());
        assertEquals(200.0, journal.getDouble("DrAmount_"));
        assertTrue(get("/forms/FrmCashBankJournal?submit=1&Code_=1300&StartYM_=" + today + "&EndYM_=" + today)
                .contains(tbNo));
    }

    @Test
    void bankJournalOpensWithTheMonthsEarlierLines() throws Exception {
        Handle handle = openedBooks();
        String bank = account(handle, "银行", 0, false, "流动资产");
        // The voucher is dated the first day of the month.
        String first = new Datetime().toMonthBof().getDate();
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,?,'AC',2,1,1,90,90)", "ACJ" + RUN, first);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,Final_) "
                + "values ('100001',?,1,1,?,'0',90,90,0,1)", "ACJ" + RUN, bank);
        // The search starts the day after, so the voucher's 90 goes into the first row, the 期初余额
        // (opening balance).
        DataSet journal = FinanceServices.SvrCashBankJournal.search.callLocal(handle, DataRow.of("Code_", bank,
                "StartYM_", new Datetime(first).inc(Datetime.DateType.Day, 1).getDate(), "EndYM_",
                new Datetime().toMonthEof().getDate())).elseThrow();
        journal.first();
        assertEquals("期初余额", journal.getString("Desc_"));
        assertEquals(90.0, journal.getDouble("Amount_"), journal.json());
        // its 本年累计 sums the year's months before the start month, from January on
        Handle corp = new Handle(TestServer.session("7" + RUN.substring(RUN.length() - 5)));
        OptionStore.setCorp(corp, AccGeneralInitYearMonth.class.getSimpleName(), "202401");
        // A first-level bank account (Level_ 0) under the fixed code 1002 of that corp.
        update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Level_) values (?,'1002','银行',0,0)", corp.getCorpNo());
        // Debits of 10 in January and 20 in February.
        for (String[] month : new String[][] { { "202401", "10" }, { "202402", "20" } })
            update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,DrAmount_,CrAmount_,EndAmount_) values (?,?,'1002',0,?,0,?)",
                    corp.getCorpNo(), month[0], month[1], month[1]);
        // A March search. The last row, 本年累计 (year to date), sums the earlier months' debits: 10 +
        // 20 = 30.
        journal = FinanceServices.SvrCashBankJournal.search.callLocal(corp, DataRow.of("Code_", "1002", "StartYM_",
                "2024-03-05", "EndYM_", "2024-03-31")).elseThrow();
        journal.last();
        assertEquals("本年累计", journal.getString("Desc_"));
        assertEquals(30.0, journal.getDouble("DrAmount_"), journal.json());
    }

    @Test
    void legacyOpeningBalancesEnteredAndTakenIntoEffect() throws Exception {
        Handle handle = openedBooks();
        // The first sub-account's code is made up front as the new code + "0001". The loop below
        // creates it through PCode_, the first four characters.
        String asset = account(handle, "存货", 0, false, "流动资产") + "0001";
        String equity = account(handle, "资本", 2, true, "所有者权益") + "0001";
        for (String code : new String[] { asset, equity })
            FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("PCode_", code.substring(0, 4),
                    "Name_", "期初" + code)).elseThrow();
        // Both accounts get 300, so their opening balances agree and can take effect.
        for (String code : new String[] { asset, equity })
            assertEquals("【" + code + "】期初录入成功！", message(post("/forms/TFrmInitInput.append",
                    Map.of("opera", "append", "AccCode_", code, "Amount_", "300", "Remark_", ""))));
        assertEquals("期初金额生效成功！", message(get("/forms/TFrmInitInput.takeEffect")));
        assertEquals("1", value("select Final_+0 from AC_Init where CorpNo_='100001' and AccCode_=?", equity));
        assertTrue(get("/forms/TFrmInitInput?submit=1").contains("期初" + equity));
    }

    @Test
    void postedLinesGetTheirCashItemAfterwards() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String tbNo = newVoucher();
        saveLines(tbNo, cash, "35", income, "35").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        String ym = new Datetime().getYearMonth();
        assertTrue(get("/forms/FrmAccountingVoucher?submit=1").contains(tbNo));
        // An empty change list is refused.
        assertTrue(post("/forms/FrmAccountingVoucher.saveData", Map.of("data", "[]")).contains("未做任何改动，拒绝处理"));

        String saved = post("/forms/FrmAccountingVoucher.saveData", Map.of("data", "{\"body\":[{\"tb_no_id_\":\""
                + tbNo + "-1-1\",\"cash_code_\":\"A009\",\"cash_name_\":\"\",\"item_code_\":\"\",\"item_name_\":\"\","
                + "\"obj_code_\":\"\",\"obj_name_\":\"\"}]}"));
        assertTrue(saved.contains("保存成功"), saved);
        assertEquals("A009", value("select CashCode_ from AC_TranB where CorpNo_='100001' and TBNo_=? and It_=1", tbNo));
        // Saving the cash item updates ac_accounting_cash_amount with no rebuild call, and the
        // cash account ends at 35 there.
        assertEquals(35.0, Double.parseDouble(value("select end_amount_ from ac_accounting_cash_amount where "
                + "corp_no_='100001' and ym_=? and code_='A009' and acc_code_=?", ym, cash)));
    }

    @Test
    void inventoryClassLinkedToAnAccountOnceOnly() throws Exception {
        Handle handle = openedBooks();
        String stock = account(handle, "库存商品", 0, false, "流动资产");
        String cls = "类" + RUN;
        // A part of class1 cls. The succession page of the stock account offers this class.
        update("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_,Class2_,Class3_) values ('100001',?,'分类品',?,'','')",
                "PC" + RUN, cls);
        String url = "/forms/TFrmAccType2.appendSuceesion?AccCode=" + stock;
        assertTrue(get(url + "&submit=1").contains(cls));
        // The checkbox value is the class followed by ";;". The delete link below names the class
        // by Class1, Class2 and Class3, with the last two empty.
        assertEquals("保存成功！", message(post(url, Map.of("opera", "save", "checkBoxName", cls + ";;"))));
        assertEquals(stock, value("select acc_code_ from ac_succession where corp_no_='100001' and class1_=?", cls));
        assertTrue(get("/forms/TFrmAccType2.selectProduct?AccCode=" + stock).contains(cls));
        // Linking the same class again is refused, and so is a save with no class ticked.
        assertTrue(post(url, Map.of("opera", "save", "checkBoxName", cls + ";;")).contains("不允许重复关联"));
        assertEquals("请选择商品系列！", message(post(url, Map.of("opera", "save"))));

        // The class holds Chinese text, so it is URL-encoded into the query.
        assertEquals("删除成功！", message(get("/forms/TFrmAccType2.deleteProduct?AccCode=" + stock + "&Class1="
                + java.net.URLEncoder.encode(cls, "UTF-8") + "&Class2=&Class3=")));
        assertNull(value("select acc_code_ from ac_succession where corp_no_='100001' and class1_=?", cls));
    }

    @Test
    void turnoverRecalculatedThroughTheQueue() throws Exception {
        String today = new Datetime().getDate();
        // A final BC sale of 77 dated today.
        update("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,PayType_,TOriAmount_,CashAmount_,BankAmount_,"
                + "FastAmount_,Profit_,Final_,Status_) values ('100001',?,'BC',?,'',0,77,0,0,0,'7',1,1)", "BT" + RUN, today);
        get("/forms/TFrmProfitDay?submit=1&TBDate_From=" + today + "&TBDate_To=" + today);
        // The reset only queues the recalculation, and the message says it was sent.
        assertTrue(message(get("/forms/TFrmProfitDay.reset")).startsWith("您的执行计算已发送成功"));
        // The pending queued work is run here, so that the TodayTotal check below sees the
        // recalculated figures.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The expected total is the sum of every final sale of the corp today, not just the 77.
        // Other tests insert sales on the same day.
        String sales = value("select sum(TOriAmount_) from TranB1H where CorpNo_='100001' and TBDate_=? and Final_=1", today);
        assertEquals(Double.parseDouble(sales), Double.parseDouble(value("select BCAmount_ from TodayTotal "
                + "where CorpNo_='100001' and TBDate_=? and Subject_='销售金额'", today)));
        String page = get("/forms/TFrmProfitDay?submit=1&TBDate_From=" + today + "&TBDate_To=" + today);
        assertTrue(page.contains("销售金额"));
        // The page's export key picks the data for the PDF layouts.
        Matcher key = Pattern.compile("exportKey=([\\w-]+)").matcher(page);
        assertTrue(key.find(), page);
        // Both the 01 and the 02 A4 layouts must answer with a PDF. The body is shown if one does
        // not.
        for (String layout : new String[] { "01", "02" }) {
            HttpResponse<String> pdf = TestServer.get(client, "/forms/FrmProfitDayReport.exportProfitDay" + layout
                    + "_A4?service=TAppTodayTotal.Download&exportKey=" + key.group(1));
            assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""), pdf.body());
        }
    }

    @Test
    void todayTotalsAddUpAndTheDetailKeepsToItsDepartment() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String today = new Datetime().getDate();
        String dept = "TD" + RUN;
        // Two rows for the same department and subject, with 10 and 20.
        update("insert into TodayTotal (CorpNo_,TBDate_,ObjType_,ObjCode_,Subject_,BAAmount_) values "
                + "('100001',?,300,?,'领料',10),('100001',?,300,?,'领料',20)", today, dept, today, dept);
        DataSet total = FinanceServices.TAppTodayTotal.Download.callLocal(handle,
                DataRow.of("TBDate_From", today, "TBDate_To", today)).elseThrow();
        assertTrue(total.locate("ObjType_;ObjCode_", 300, dept), total.json());
        // The download adds them to 30 for the department.
        assertEquals(30.0, total.getDouble("BAAmount_"));
        // Two AD documents, one for this department and one for "TE" + RUN.
        update("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,TOriAmount_,Final_) values "
                + "('100001',?,'AD',?,?,7,1),('100001',?,'AD',?,?,8,1)", "AD" + RUN, today, dept, "AE" + RUN, today,
                "TE" + RUN);
        DataSet detail = FinanceServices.TAppTodayTotal.GetDetail.callLocal(handle, DataRow.of("FieldCode", "ADAmount_",
                "TBDateFrom", today, "TBDateTo", today, "ObjType", 310, "ObjCode", dept)).elseThrow();
        // The detail of the department holds only its own document.
        assertEquals(1, detail.size(), detail.json());
    }

    @Test
    void voucherAndLedgerPrintedThroughThePrintHub() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String tbNo = newVoucher();
        saveLines(tbNo, cash, "45", income, "45").elseThrow();
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        // Prints the posted voucher through the print hub and reads the PDF's first page.
        String voucher = printed("/forms/TFrmAccBook.sendPrint?status=1&tbNo=" + tbNo + "-1");
        assertTrue(voucher.contains(tbNo) && voucher.contains("45"), voucher);

        String ym = new Datetime().getYearMonth();
        String page = get("/forms/FrmGeneralIedger?submit=1&YM_=" + ym + "&StartCode_=" + cash + "&EndCode_=" + cash);
        Matcher key = Pattern.compile("key=([\\w-]+)").matcher(page);
        assertTrue(key.find());
        // The general ledger export must contain a cell with the account name, and the voucher
        // list export a cell with the voucher number.
        assertNotNull(exported(page, "FrmGeneralIedger.export").findCell("现金" + RUN));
        assertNotNull(exported(get("/forms/TFrmAccBook?submit=1"), "TFrmAccBook.exportDetail").findCell(tbNo));
        // The print link is built from the key that the ledger page carries.
        String ledger = printed("/forms/FrmGeneralIedger.sendPrint?service=SvrGeneralIedger.search&key=" + key.group(1));
        assertTrue(ledger.contains("现金" + RUN), ledger);
    }

    @Test
    void offsetLinesPickedEditedAndDeleted() throws Exception {
        // Two customers, from and to. The statement line of 1000 belongs to from.
        String from = "OF" + RUN, to = "OT" + RUN, cr = "CRO" + RUN;
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,SalesCode_,ObjType_,TaxRate_) "
                + "values ('100001',?,'甲','甲','CNY',0,'admin','',0),('100001',?,'乙','乙','CNY',0,'admin','',0)", from, to);
        update("insert into crbillh (CorpNo_,TBNo_,CusCode_,Status_,Final_,TBDate_,DueDate_) "
                + "values ('100001',?,?,1,1,curdate(),curdate())", cr, from);
        update("insert into crbillb (CorpNo_,TBNo_,It_,Amount_,BillAmount_,ARStatus_,SrcTB_,IVAmount_) "
                + "values ('100001',?,1,1000,0,0,'BC',0)", cr);
        // Creates an offset document between the two customers. Its number is read back from the
        // table through from.
        post("/forms/FrmTranRP.appendSave", Map.of("obj_code_", from, "offset_type_", "0", "offset_code_", to));
        String rp = value("select tb_no_ from t_arap_offseth where corp_no_='100001' and obj_code_=?", from);
        assertTrue(get("/forms/FrmTranRP.selectCR").contains(cr + "`1"), "the customer's statement line is offered");
        // Picks the line with 300, in the form number`item`amount.
        post("/forms/FrmTranRP.appendBody", Map.of("item", cr + "`1`300"));
        String saved = post("/forms/FrmTranRP.saveData", Map.of("data", "{\"head\":{\"offset_type_\":\"应收冲应收\"},"
                + "\"body\":[{\"it_\":1,\"subject_\":\"转\",\"amount_\":250,\"remark_\":\"改" + RUN + "\"}]}"));
        assertTrue(saved.contains("保存成功！"), saved);
        assertEquals("250.0000", value("select amount_ from t_arap_offseth where tb_no_=?", rp));
        assertEquals("改" + RUN, value("select remark_ from t_arap_offsetb where tb_no_=?", rp));
        assertTrue(get("/forms/FrmTranRP.deleteBody?it=1").contains("删除成功！"));
        assertEquals("0", value("select count(*) from t_arap_offsetb where tb_no_=?", rp));
    }

    @Test
    void adjustmentLinesPickedEditedAndDeleted() throws Exception {
        String cus = "AJ" + RUN, cr = "CRA" + RUN, bc = "BCA" + RUN, iv = "BCI" + RUN;
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,SalesCode_,ObjType_,TaxRate_) "
                + "values ('100001',?,'丙','丙','CNY',0,'admin','',0)", cus);
        update("insert into crbillb (CorpNo_,TBNo_,It_,Amount_,BillAmount_,ARStatus_,SrcTB_,IVAmount_,SrcNo_) "
                + "values ('100001',?,1,100,0,0,'BC',0,?),('100001',?,2,100,0,0,'BC',100,?)", cr, bc, cr, iv);
        for (String no : new String[] { bc, iv }) { // the second sale is invoiced
            update("insert into TranB1H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,Status_,BillNo_) "
                    + "values ('100001',?,'BC',?,curdate(),1,?)", no, cus, cr);
            update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,OriAmount_,Num_,SpareNum_) "
                    + "values ('100001',?,1,'P1','螺丝','M8',100,10,0)", no);
        }
        // This add page's query holds "code=" followed by the number alone, with no suffix, so
        // only the first five characters are dropped.
        String gr = TestServer.get(client, "/forms/FrmTranGR.appendHead?code=" + cus).uri().getQuery().substring(5);
        String offered = get("/forms/FrmTranGR.selectSrc");
        // Offers are number`item`part. Only the uninvoiced sale bc is offered.
        assertTrue(offered.contains(bc + "`1`P1") && !offered.contains(iv), "the customer's uninvoiced line is offered");
        post("/forms/FrmTranGR.appendBody", Map.of("item", bc + "`1`P1`螺丝`M8`-5"));
        String saved = post("/forms/FrmTranGR.saveData", Map.of("data",
                "{\"head\":{},\"body\":[{\"it_\":1,\"subject_\":\"调\",\"amount_\":-8,\"remark_\":\"\"}]}"));
        assertTrue(saved.contains("保存成功！"), saved);
        // The saved -8 becomes the head amount, and the subject is kept on the line.
        assertEquals("-8.0000", value("select amount_ from t_psi_adjust_h where tb_no_=?", gr));
        assertEquals("调", value("select subject_ from t_psi_adjust_b where tb_no_=?", gr));
        assertTrue(get("/forms/FrmTranGR.deleteBody?it=1").contains("删除成功！"));
        assertEquals("0", value("select count(*) from t_psi_adjust_b where tb_no_=?", gr));
    }

    @Test
    void openingBalancesImportedFromAWorkbook() throws Exception {
        String asset = account(openedBooks(), "仓储", 0, false, "流动资产");
        // The row for the account code 0000 is refused by name, while the row for the new account
        // is imported.
        String page = importSheet("/forms/FrmAcGeneralInit.importExcel", new String[] { "科目代码", "借贷", "期初金额" },
                new String[][] { { asset, "借", "120" }, { "0000", "借", "5" } });
        assertTrue(page.contains("会计科目: 0000 不存在！"), page);
        assertEquals("120.0000", value("select Amount_ from ac_general_init where CorpNo_='100001' and AccCode_=? "
                + "and DrCr_=0", asset));
        update("delete from ac_general_init where CorpNo_='100001' and AccCode_=?", asset); // keeps the others balanced
    }

    @Test
    void stockImportRefusedAtAParentAccountKeepsTheOpeningRows() throws Exception {
        Handle handle = openedBooks();
        // The opening month. The rows inserted below are dated in it.
        String ym = AccGeneralInitYearMonth.getYearMonth(handle);
        String stock = account(handle, "存货", 0, false, "流动资产");
        String parent = account(handle, "存货类", 0, false, "流动资产");
        // Marks the parent account as having children, so it is not a detail account.
        update("update AccType2 set Children_=1 where CorpNo_='100001' and Code_=?", parent);
        // Links class 甲 to the stock account and class 乙 to the parent. The only part, of class 乙,
        // points the import at the parent.
        update("insert into ac_succession (corp_no_,acc_code_,class1_,class2_,class3_) values ('100001',?,?,'',''),"
                + "('100001',?,?,'','')", stock, "甲" + RUN, parent, "乙" + RUN);
        // An existing opening row of 70 on the stock account.
        update("insert into ac_general_init (CorpNo_,YM_,AccCode_,Amount_,DrCr_,Final_) values ('100001',?,?,70,0,0)", ym, stock);
        update("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_,Class2_,Class3_,CostUP_) values ('100001',?,'存货件',?,'','',2)",
                "PS" + RUN, "乙" + RUN);
        update("insert into StockNum (CorpNo_,YM_,PartCode_,InitStock_) values ('100001',?,?,5)", ym, "PS" + RUN);
        // The import is refused at the parent account, and the stock account's 70 is left as it
        // was.
        assertEquals("会计科目：" + parent + "，不是明细科目！", message(get("/forms/FrmAcGeneralInit.stockImport")));
        assertEquals("70.0000", value("select Amount_ from ac_general_init where CorpNo_='100001' and AccCode_=?", stock));
        update("delete from ac_general_init where CorpNo_='100001' and AccCode_=?", stock); // keeps the others balanced
        // Removes the stock row and the class links, along with the opening row.
        update("delete from StockNum where CorpNo_='100001' and PartCode_=?", "PS" + RUN);
        update("delete from ac_succession where corp_no_='100001' and acc_code_ in (?,?)", stock, parent);
    }

    @Test
    void receivableAdjustmentsImportedFromAWorkbook() throws Exception {
        String cus = "IA" + RUN;
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,SalesCode_,ObjType_,TaxRate_) "
                + "values ('100001',?,'丁','丁','CNY',0,'admin','',0)", cus);
        get("/forms/TFrmPaidRA.importExcel?tb=RARB");
        // The first row matches the customer and is imported. The second gives the wrong short
        // name. The third gives a customer that does not exist.
        String page = importSheet("/forms/TFrmPaidRA.importExcel", new String[] { "管理编号", "单别", "对象代码", "对象简称",
                "单据日期", "摘要", "金额" },
                new String[][] { { "IM" + RUN, "RA", cus, "丁", new Datetime().getDate(), "补收", "45" },
                        { "IN" + RUN, "RA", cus, "戊", new Datetime().getDate(), "补收", "5" },
                        { "IO" + RUN, "RA", "NX" + RUN, "无", new Datetime().getDate(), "补收", "5" } });
        String tbNo = value("select TBNo_ from APDeptH where CorpNo_='100001' and ManageNo_=?", "IM" + RUN);
        // The page names the number of the imported document, found through its ManageNo_, next to
        // the refusals.
        assertTrue(page.contains("导入成功！单号为:" + tbNo) && page.contains("不一致，不允许导入！"), page);
        assertTrue(page.contains("对象代码：NX" + RUN + " 不存在请核查！"), page);
        assertEquals("45.0000", value("select OriAmount_ from APDeptH where TBNo_=?", tbNo));
    }

    @Test
    void legacyOpeningBalancesImportedFromTheCustomers() throws Exception {
        Handle handle = openedBooks();
        String receivable = account(handle, "应收", 0, false, "流动资产");
        // The customer's InitAmount_ 260 is booked to its account.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,AccCode_,InitAmount_) "
                + "values ('100001',?,'期初','期初','CNY',?,260)", "IC" + RUN, receivable);
        // An import with no resource is refused, and resource=Cus imports the customers.
        assertEquals("导入类型不允许为空！", message(get("/forms/TFrmInitInput.importDatas")));
        assertEquals("成功导入【客户】期初金额！", message(get("/forms/TFrmInitInput.importDatas?resource=Cus")));
        assertEquals("260.0000", value("select Amount_ from AC_Init where CorpNo_='100001' and AccCode_=?", receivable));
        // A second customer import is refused because the amount already exists.
        assertTrue(message(get("/forms/TFrmInitInput.importDatas?resource=Cus")).contains("已经存在，拒绝执行！"));
        update("delete from AC_Init where CorpNo_='100001' and AccCode_=?", receivable); // keeps the others balanced
    }

    @Test
    void voucherCopiedAndPastedIntoANewOne() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String src = newVoucher();
        saveLines(src, cash, "66", income, "66").elseThrow();
        // Copies the source voucher.
        assertTrue(post("/forms/FrmTicket", Map.of("tb", "AC", "tbNo", src + "-1")).contains("复制成功"));
        // The source voucher's page no longer offers saveTicket( once it has been copied.
        assertTrue(!get("/forms/TFrmAccBook.modify?tbNo=" + src + "-1").contains("saveTicket("), "copied already");
        String target = newVoucher();
        String page = get("/forms/TFrmAccBook.modify?tbNo=" + target + "-1");
        // The paste link may carry its "&" escaped or plain.
        Matcher paste = Pattern.compile("TFrmAccBook\\.modify\\?ticket=1&(amp;)?tbNo=" + target + "-1").matcher(page);
        assertTrue(page.contains("saveTicket(") && paste.find(), "the new voucher offers copy and paste");
        get("/forms/" + paste.group().replace("&amp;", "&"));
        assertEquals(cash, value("select AccCode_ from AC_TranB where CorpNo_='100001' and TBNo_=? and It_=1", target));
        assertEquals("66.0000", value("select CrAmount_ from AC_TranH where CorpNo_='100001' and TBNo_=?", target));
    }

    /** Uploads a one-sheet workbook (captions, then rows) to an import page: the page that answers. */
    private static String importSheet(String url, String[] captions, String[][] rows) throws Exception {
        // Posted as a multipart upload with importFile=true. The file field carries the workbook
        // that TestServer.sheet builds.
        return TestServer.upload(client, url, Map.of("importFile", "true"), "file", "data.xls",
                TestServer.sheet(captions, rows)).body();
    }

    /** The first sheet of the workbook the export link of a page gives, written by the export queue. */
    private static jxl.Sheet exported(String page, String action) throws Exception {
        // The action's dots are escaped for the pattern, and the link runs up to the next quote.
        Matcher link = Pattern.compile(action.replace(".", "\\.") + "\\?[^\"]*").matcher(page);
        assertTrue(link.find(), page);
        // the page the export returns to says where the workbook will be
        assertTrue(message(get("/forms/" + link.group().replace("&amp;", "&"))).startsWith("已开始导出"), action);
        // Runs the export job that was queued, so that s_export_file holds the workbook.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The newest export of this action (highest UID_) is the one just made.
        String file = value("select ObjectKey_ from s_export_file where CorpNo_='100001' and FuncCode_=? "
                + "order by UID_ desc limit 1", action);
        return TestServer.storedSheet(client, file);
    }

    /** The text of the PDF the print hub gives for a print action. */
    private static String printed(String action) throws Exception {
        String hub = get(action);
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=(\\w+)").matcher(hub);
        assertTrue(key.find(), hub);
        // Read as bytes, because the PDF is binary and the String body of get() would not keep it
        // intact.
        HttpResponse<byte[]> pdf = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                TestServer.base() + "/forms/FrmSendPrint.printFile?printKey=" + key.group(1))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // iText parses the bytes and returns the text of page 1.
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(pdf.body());
        return com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(reader, 1);
    }

    @Test
    void payableBookComparedWithTheLedger() throws Exception {
        String ym = new Datetime().getYearMonth();
        String sup = "SD" + RUN;
        // A supplier on account 2100 with object code "OP" + RUN.
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values ('100001',?,?,?,'2100',?,0)",
                sup, "比对商" + RUN, "比对商" + RUN, "OP" + RUN);
        // The payable book says 500, while the object's ledger balance is 450.
        update("insert into ARAPamount (CorpNo_,YM_,ObjCode_,TB_,InitAmount_,EndAmount_) values ('100001',?,?,'AP',0,500)",
                ym, sup);
        update("insert into ac_accounting_obj_amount (corp_no_,ym_,code_,acc_code_,init_amount_,end_amount_) "
                + "values ('100001',?,?,'2100',0,450)", ym, "OP" + RUN);
        DataSet diff = FinanceServices.TAppAPAccDiffCheck.APAccDiffCheck.callLocal(new Handle(TestServer.session()),
                DataRow.of("YM_", ym, "Diff_", true)).elseThrow();
        assertTrue(diff.locate("SupCode_", sup));
        // The ledger's 450 is shown, and the difference is 500 − 450 = 50.
        assertEquals(450.0, diff.getDouble("AccEndAmount_"));
        assertEquals(50.0, diff.getDouble("DiffEndAmount_"));
        assertTrue(get("/forms/TWebAccDiffAP?submit=search&Diff_=true&YM_=" + ym).contains("比对商" + RUN));
    }

    @Test
    void payableBookComparedWithTheSuppliersPayableAccountOnly() throws Exception {
        // a corp of its own; the supplier has no accounting object, so its accounts are looked up, the
        // other payable (2241) found before its payable under 2100
        String corp = "6" + RUN.substring(RUN.length() - 5), ym = new Datetime().getYearMonth();
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,ObjCode_,Disable_) values (?,'SF1','科目商','科目商','',0)",
                corp);
        update("insert into ARAPamount (CorpNo_,YM_,ObjCode_,TB_,InitAmount_,EndAmount_) values (?,?,'SF1','AP',0,500)",
                corp, ym);
        // Both accounts name the supplier SF1 in ObjCode_.
        update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,ObjCode_) values (?,'2241001','其他应付',1,'SF1'),"
                + "(?,'2100001','应付账款',1,'SF1')", corp, corp);
        // The other payable ends at 80 and the payable at 500.
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,EndAmount_) values (?,?,'2241001',0,80),"
                + "(?,?,'2100001',0,500)", corp, ym, corp, ym);
        DataSet diff = FinanceServices.TAppAPAccDiffCheck.APAccDiffCheck.callLocal(new Handle(TestServer.session(corp)),
                DataRow.of("YM_", ym, "Diff_", false)).elseThrow();
        assertTrue(diff.locate("SupCode_", "SF1"), diff.json());
        assertEquals(500.0, diff.getDouble("AccEndAmount_"));
        // Only the payable's 500 is compared with the book's 500, so the difference is 0 and the
        // other payable's 80 is not counted.
        assertEquals(0.0, diff.getDouble("DiffEndAmount_"));
    }

    @Test
    void receivableBookComparedWithTheCustomersReceivableAccountOnly() throws Exception {
        // as above: the customer's other receivable (1221) found before its receivable under 1400
        String corp = "6" + RUN.substring(RUN.length() - 5), ym = new Datetime().getYearMonth();
        // The same corp as the payable test, with a customer CF1 of its own.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesMode_,Currency_,ObjType_,ObjCode_,Disable_,Final_)"
                + " values (?,'CF1','科目客','科目客',0,'CNY','','',0,1)", corp);
        update("insert into ARAPamount (CorpNo_,YM_,ObjCode_,TB_,InitAmount_,EndAmount_) values (?,?,'CF1','AR',0,300)",
                corp, ym);
        update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,ObjCode_) values (?,'1221001','其他应收',0,'CF1'),"
                + "(?,'1400001','应收账款',0,'CF1')", corp, corp);
        // The other receivable ends at 70 and the receivable at 300.
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,EndAmount_) values (?,?,'1221001',0,70),"
                + "(?,?,'1400001',0,300)", corp, ym, corp, ym);
        DataSet diff = FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck.callLocal(new Handle(TestServer.session(corp)),
                DataRow.of("YM_", ym, "Diff_", false)).elseThrow();
        assertTrue(diff.locate("CusCode_", "CF1"), diff.json());
        // As with the payable, only the 300 is taken, so the difference is 0.
        assertEquals(300.0, diff.getDouble("AccEndAmount_"));
        assertEquals(0.0, diff.getDouble("DiffEndAmount_"));
    }

    @Test
    void bankBookComparedWithTheLedger() throws Exception {
        Handle handle = openedBooks();
        String ym = new Datetime().getYearMonth();
        String bank = account(handle, "专户", 0, false, "流动资产");
        String obj = "OK" + RUN;
        // Ties the new account to the bank code obj, whose bank book ends at 300.
        update("update AccType2 set ObjCode_=? where CorpNo_='100001' and Code_=?", obj, bank);
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,InitAmount_,EndAmount_) values ('100001',?,?,0,300)", ym, obj);
        // The ledger ends at 280, so the difference is 300 − 280 = 20.
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,EndAmount_) values ('100001',?,?,0,280)", ym, bank);
        DataSet diff = FinanceServices.TAppBankAccDiffCheck.bankAccDiffCheck.callLocal(handle,
                DataRow.of("YM_", ym, "Diff_", true)).elseThrow();
        assertTrue(diff.locate("BankCode_", obj));
        assertEquals(20.0, diff.getDouble("DiffEndAmount_"));
        assertTrue(get("/forms/TWebAccDiffBank?submit=search&Diff_=true&YM_=" + ym).contains(obj));
    }

    @Test
    void currencyAddedWithADatedRate() throws Exception {
        // "X" plus the last two digits of RUN. There are only 100 such codes, so one may be left
        // from an earlier run.
        String code = "X" + RUN.substring(RUN.length() - 2);
        // Deletes any earlier currency with the code before adding it, so the add always starts
        // from nothing.
        update("delete from currencyh where CorpNo_='100001' and Code_=?", code);
        update("delete from currencyb where CorpNo_='100001' and Code_=?", code);
        String page = post("/forms/FrmCurrencyRate.append", Map.of("opera", "save", "Code_", code, "Name_",
                "测试币" + RUN, "Point_", "2", "Remark_", ""));
        assertTrue(page.contains("测试币" + RUN), page);
        // Adds a rate of 6.85, effective today.
        assertEquals("添加成功！", message(post("/forms/FrmCurrencyRate.appendBody", Map.of("effectDate",
                new Datetime().getDate(), "rate", "6.85"))));
        assertEquals(6.85, Double.parseDouble(value("select Rate_ from currencyb where CorpNo_='100001' and Code_=?",
                code)));
    }

    @Test
    void paymentSummaryPhraseAddedOnce() throws Exception {
        String phrase = "预付货款" + RUN;
        // A HashMap, so the subject can be cleared with put for the last post.
        Map<String, String> form = new java.util.HashMap<>(Map.of("type", "AP", "opera", "save", "subject", phrase,
                "it", "1", "group", "", "remark", ""));
        String page = post("/forms/TWebPaidProject.append", form);
        assertEquals("新增成功！", message(page));
        assertTrue(page.contains(phrase), page);
        assertTrue(get("/forms/TWebPaidProject.select?submit=1&searchText=" + RUN).contains(phrase));
        // a phrase both sides use is not deleted
        update("update paidproject set EnableAR_=1,EnableAP_=1 where CorpNo_='100001' and Name_=?", phrase);
        String code = value("select Code_ from paidproject where CorpNo_='100001' and Name_=?", phrase);
        assertEquals("摘要不允许删除！", message(get("/forms/TWebPaidProject.delete?code=" + code + "&AP=true")));
        form.put("subject", "");
        assertEquals("摘要不能为空！", message(post("/forms/TWebPaidProject.append", form)));
    }

    @Test
    void dashboardCardsCountManualAndAutomaticVouchers() throws Exception {
        // a corp of its own, so the counts are only this test's vouchers
        String corp = "8" + RUN.substring(RUN.length() - 5);
        // A session of the corp "8" plus RUN's last five digits, with the test user.
        Handle handle = new Handle(new cn.cerc.db.core.SimpleSession(corp, TestServer.USER_CODE));
        Datetime lastMonth = new Datetime().inc(Datetime.DateType.Month, -1);
        String sql = "insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,BusNo_) "
                + "values (?,?,1,?,'AC',2,1,1,?)";
        // Three vouchers dated last month. The one with an empty BusNo_ is counted as manual, and
        // the two with a BusNo_ as automatic.
        update(sql, corp, "ACM" + RUN, lastMonth.getDate(), "");
        update(sql, corp, "ACA" + RUN, lastMonth.getDate(), "AB" + RUN);
        update(sql, corp, "ACB" + RUN, lastMonth.getDate(), "BC" + RUN);
        DataSet card = new ServiceSign("SvrCardAccBookNumber.execute").callLocal(handle, new DataSet()).elseThrow();
        // The card has one row per year-month, under the key column.
        assertTrue(card.locate("key", lastMonth.getYearMonth()), card.json());
        assertEquals(1, card.getInt("手工笔数"));
        assertEquals(2, card.getInt("自动笔数"));
        assertTrue(new ServiceSign("SvrAccAutomaticNumber.execute").callLocal(handle, new DataSet()).isOk());
    }

    @Test
    void accountingItemsNumberedInTurn() throws Exception {
        Handle handle = new Handle(TestServer.session());
        ServiceSign append = new ServiceSign("SvrAccountingItem.append");
        // Each append answers with the new code.
        String first = append.callLocal(handle, DataRow.of("name_", "工程甲" + RUN, "remark_", "")).elseThrow().getString("code_");
        String second = append.callLocal(handle, DataRow.of("name_", "工程乙" + RUN, "remark_", "")).elseThrow().getString("code_");
        // The code's first character is dropped, and the rest is a number that goes up by 1 from
        // one item to the next.
        assertEquals(Integer.parseInt(first.substring(1)) + 1, Integer.parseInt(second.substring(1)));
        new ServiceSign("SvrAccountingItem.modify").callLocal(handle, DataRow.of("code_", second, "name_",
                "工程丙" + RUN, "used_", 0, "remark_", "")).elseThrow();
        assertEquals("工程丙" + RUN, value("select name_ from ac_accounting_item where corp_no_='100001' and code_=?", second));
        // A modify with an empty code is refused.
        assertEquals("项目代码不允许为空", new ServiceSign("SvrAccountingItem.modify").callLocal(handle,
                DataRow.of("code_", "")).message());
    }

    @Test
    void setUpChecklistMarkedOnlyWithData() throws Exception {
        // A session of the corp "7" plus RUN's last five digits, with the test user.
        Handle empty = new Handle(new cn.cerc.db.core.SimpleSession("7" + RUN.substring(RUN.length() - 5),
                TestServer.USER_CODE));
        ServiceSign update = new ServiceSign("TAppInitSystem.UpdateStatus");
        // Marking the chart of accounts done is refused for this corp.
        assertEquals("AccType2未找到开账数据,拒绝执行！",
                update.callLocal(empty, DataRow.of("Code_", "AccType2", "Final_", true)).message());
        Handle handle = openedBooks();
        account(handle, "科目", 0, false, "流动资产");
        // In corp '100001', once an account exists, AccType2 can be marked done.
        update.callLocal(handle, DataRow.of("Code_", "AccType2", "Final_", true)).elseThrow();
        DataSet list = new ServiceSign("TAppInitSystem.Download").callLocal(handle, new DataRow()).elseThrow();
        assertTrue(list.locate("Code_", "AccType2"));
        assertTrue(list.getBoolean("Final_"));
        // The checklist row says whether it is done and which menu it opens.
        assertEquals("TFrmAccType2", list.getString("InitMenu_"));
    }

    @Test
    void stockStatisticsByClassWithDrillDown() throws Exception {
        String class1 = "大类" + RUN;
        // A part with cost price 5 in class1 class1 and class2 "中类" + RUN.
        update("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_,Class2_,Class3_,Brand_,CostUP_) "
                + "values ('100001',?,'统计品',?,?,'','',5)", "ST" + RUN, class1, "中类" + RUN);
        // Stock 4 this month, so the value shown is 4 × 5 = 20.
        update("insert into StockNum (CorpNo_,YM_,PartCode_,Stock_) values ('100001',?,?,4)",
                new Datetime().getYearMonth(), "ST" + RUN);
        String page = get("/forms/TFrmStockTotal_1?submit=1&selectType=0");
        assertTrue(page.contains(class1), page);
        String detail = get("/forms/TFrmStockTotal_1.class1_detail?class1=" + java.net.URLEncoder.encode(class1, "UTF-8"));
        // The class1 drill-down lists the class2 with its 20.
        assertTrue(detail.contains("中类" + RUN) && detail.contains("20"), detail);
        // the drill-down's rows are the pie's slices, drawn by ECharts
        assertTrue(detail.contains("var data = [{\"name\":\"中类" + RUN + "\",\"value\":\"20\"}];")
                && detail.contains("new ChartStockPie('chart', legendData, data)"), detail);
        String init = get("/forms/js/arap/TFrmStockTotal_1.js");
        // Cuts the script down to the pie's init, so the check below looks at that function only.
        init = init.substring(init.indexOf("ChartStockPie.prototype.init"));
        assertTrue(init.contains("echarts.init(document.getElementById(this.id)).setOption("), init);
        assertTrue(get("/forms/js/echarts/echarts-all.js").contains("e.echarts=a"));
    }

    @Test
    void vouchersConfirmedInABatch() throws Exception {
        Handle handle = openedBooks();
        String cash = account(handle, "现金", 0, false, "流动资产");
        String income = account(handle, "收入", 5, true, "营业收入");
        String first = newVoucher();
        saveLines(first, cash, "11", income, "11").elseThrow();
        String second = newVoucher();
        saveLines(second, cash, "22", income, "22").elseThrow();
        // "%60" is the URL-encoded backtick, so each item is "<number>`1".
        String batch = "/forms/TFrmAccBook.updateStatusAll?opera=1&items=" + first + "%601&items=" + second + "%601";
        assertEquals("生效成功", message(get(batch)));
        String sql = "select Status_ from AC_TranH where CorpNo_='100001' and TBNo_=?";
        assertEquals("1", value(sql, first));
        assertEquals("1", value(sql, second));
        // Both postings add to the cash account: 11 + 22 = 33.
        assertEquals(33.0, Double.parseDouble(value("select EndAmount_ from AC_Amount2 where CorpNo_='100001' "
                + "and YM_=? and AccCode_=?", new Datetime().getYearMonth(), cash)));

        String third = newVoucher();
        saveLines(third, cash, "5", income, "5").elseThrow();
        // The batch lists the new voucher first and the already posted one second.
        String refused = message(get("/forms/TFrmAccBook.updateStatusAll?opera=1&items=" + third + "%601&items="
                + first + "%601"));
        // The refusal names the posted voucher, and the new voucher is left unposted.
        assertEquals("凭证单号：" + first + " 不可以重复确认单据！", refused);
        assertEquals("0", value(sql, third));
    }

    /** The opening month set (the current one when none) and a session of the seeded user. */
    private static Handle openedBooks() {
        Handle handle = new Handle(TestServer.session());
        // the seeded corp's books open in the month the database was made
        assertEquals(new Datetime().getYearMonth(), AccGeneralInitYearMonth.getYearMonth(handle));
        assertEquals(new Datetime().getYearMonth(), AccInitYearMonth.getYearMonth(handle));
        return handle;
    }

    private static String account(Handle handle, String name, int type, boolean drCr, String attribute)
            throws Exception {
        // Makes a first-level account with the given type and side, under a free code. The name
        // gets RUN appended, so it is unique to the run.
        String code = freeAccountCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", name + RUN,
                "Type_", type, "DrCr_", drCr, "AccAttribute_", attribute)).elseThrow();
        return code;
    }

    /** A new voucher through the page's add button: the number the page goes on to edit. */
    private static String newVoucher() throws Exception {
        // The add button's page ends at a URI whose query holds the voucher number. A missing
        // query or another form fails here.
        String query = TestServer.get(client, "/forms/TFrmAccBook.appendHead").uri().getQuery();
        assertTrue(query != null && query.startsWith("tbNo="), query);
        // For example, "tbNo=AC123-1" gives "AC123".
        return query.substring(5, query.lastIndexOf('-'));
    }

    /** Saves a debit and a credit line on the voucher as the voucher page does: through the service route. */
    private static ServiceSign saveLines(String tbNo, String drAcc, String dr, String crAcc, String cr)
            throws Exception {
        // Downloads the stored voucher, so that modify gets its head as the service holds it.
        DataSet voucher = new DataSet().setJson(post("/services/TAppAccBook.download",
                Map.of("dataIn", "{\"head\":{\"TBNo_\":\"" + tbNo + "-1\"}}"))).elseThrow();
        // Uses the same saving path as the append page, which passes a head of its own.
        return saveLines(voucher.head(), drAcc, dr, crAcc, cr);
    }

    private static ServiceSign saveLines(DataRow head, String drAcc, String dr, String crAcc, String cr)
            throws Exception {
        DataSet dataIn = new DataSet();
        // Copies the head, so that modify knows which voucher, or which new voucher, the lines
        // belong to.
        dataIn.head().copyValues(head);
        dataIn.append().setValue("Pit_", 1).setValue("It_", 1).setValue("AccCode_", drAcc).setValue("DrCr_", false)
                .setValue("Amount_", dr).setValue("DrAmount_", dr).setValue("CrAmount_", 0).setValue("Desc_", "摘要" + RUN);
        dataIn.append().setValue("Pit_", 1).setValue("It_", 2).setValue("AccCode_", crAcc).setValue("DrCr_", true)
                .setValue("Amount_", cr).setValue("DrAmount_", 0).setValue("CrAmount_", cr).setValue("Desc_", "摘要" + RUN);
        // The lines are posted as JSON through the service route.
        String answer = post("/services/TAppAccBook.modify", Map.of("dataIn", dataIn.json()));
        // The caller can either assert on the message or call elseThrow. A refusal is not thrown
        // here.
        return ServiceSign.of(new DataSet().setJson(answer));
    }

    private static void assertRefused(String answer, String message) {
        // The answer is JSON. A refusal is "status":false and the message text.
        assertTrue(answer.contains("\"status\":false") && answer.contains(message), answer);
    }

    private static String updateStatus(String tbNo, String status) throws Exception {
        // The voucher is addressed with "-1" appended to its number. The status "1" posts, "0"
        // cancels and "3" voids, as the tests use them.
        return get("/forms/TFrmAccBook.updatStatus?tbNo=" + tbNo + "-1&status=" + status);
    }

    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        // Posts through the signed-in client, like get(), and gives back only the body.
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.body();
    }
}
