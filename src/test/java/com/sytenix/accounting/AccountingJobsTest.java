package com.sytenix.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Random;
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
import site.diteng.common.sign.FinanceServices;

/**
 * The general ledger jobs as the seeded super user: the module page, the chart of accounts through its
 * pages, the balances rebuilt from posted vouchers, the balance query and the profit statement.
 */
class AccountingJobsTest {
    private static final Pattern MESSAGE = Pattern.compile("<div id=\"message\" class=\"page-message\"[^>]*>([^<]*)");
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static HttpClient client;

    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
    }

    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/TAcc");
        for (String title : new String[] { "会计科目维护", "科目总分类账", "科目明细账", "科目余额查询", "本期利润表", "资产负债表",
                "现金流量报表", "简易记账" })
            assertTrue(page.contains(title), title);
    }

    @Test
    void accountAddedWithSubAccountThenDeleted() throws Exception {
        String code = freeCode();
        String added = post("/forms/TFrmAccType2.append", Map.of("opera", "append", "Code_", code, "Name_",
                "测试资产" + RUN, "Type_", "0", "DrCr_", "false", "AccAttribute_", "流动资产"));
        assertEquals("新增会计科目【测试资产" + RUN + "】成功！", message(added));
        assertEquals("测试资产" + RUN, value("select Name_ from AccType2 where CorpNo_='100001' and Code_=?", code));

        post("/forms/TFrmAccType2.append1", Map.of("PCode", code, "opera", "append", "Name_", "明细" + RUN,
                "DrCr_", "false"));
        String child = code + "0001";
        assertEquals("1", value("select Level_ from AccType2 where CorpNo_='100001' and Code_=?", child));
        assertEquals("1", value("select Children_ from AccType2 where CorpNo_='100001' and Code_=?", code));
        assertTrue(get("/forms/TFrmAccType2?PCode=" + code + "&submit=1").contains("明细" + RUN));

        assertEquals("此科目有下级科目，不允许删除！", message(get("/forms/TFrmAccType2.delete?code=" + code)));
        get("/forms/TFrmAccType2.delete?code=" + child);
        assertNull(value("select Code_ from AccType2 where CorpNo_='100001' and Code_=?", child));
        assertEquals("0", value("select Children_ from AccType2 where CorpNo_='100001' and Code_=?", code));
    }

    @Test
    void bankAccountPageShowsTheTickedBoxStored() throws Exception {
        String name = "BK" + RUN;
        post("/forms/TFrmBankInfo.append", Map.of("opera", "submit", "Name_", name, "Type_", "0", "IsDefault_", "true"));
        assertTrue(get("/forms/TFrmBankInfo.modify?name=" + name).contains("id=\"IsDefault_\" name=\"IsDefault_\" checked"));
    }

    @Test
    void accountNeedsNameAndFourDigitCode() throws Exception {
        assertEquals("科目名称不允许为空！", message(post("/forms/TFrmAccType2.append",
                Map.of("opera", "append", "Code_", freeCode(), "Name_", "", "AccAttribute_", "流动资产"))));
        assertEquals("请输入正确的一级科目代码！", message(post("/forms/TFrmAccType2.append",
                Map.of("opera", "append", "Code_", "12", "Name_", "错码" + RUN, "AccAttribute_", "流动资产"))));
    }

    @Test
    void balancesRebuiltFromPostedVoucherFeedTheStatements() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String ym = new Datetime().getYearMonth();
        if (AccGeneralInitYearMonth.getYearMonth(handle).isEmpty())
            OptionStore.setCorp(handle, AccGeneralInitYearMonth.class.getSimpleName(), ym);
        String cash = freeCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", cash, "Name_", "现金" + RUN,
                "Type_", 0, "DrCr_", false, "AccAttribute_", "流动资产")).elseThrow();
        String income = freeCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", income, "Name_", "收入" + RUN,
                "Type_", 5, "DrCr_", true, "AccAttribute_", "营业收入")).elseThrow();

        // a posted voucher: cash 100 debit, income 100 credit
        String tbNo = "ACT" + RUN;
        exec("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,now(),'AC',2,1,1,100,100)", tbNo);
        exec("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,Final_) "
                + "values ('100001',?,1,1,?,'0',100,100,0,1)", tbNo, cash);
        exec("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,Final_) "
                + "values ('100001',?,1,2,?,'1',100,0,100,1)", tbNo, income);

        ServiceSign rebuilt = new ServiceSign("TAppAccAmount.calAccYM").callLocal(handle, DataRow.of("YM", ym));
        assertTrue(rebuilt.isOk(), rebuilt.message());
        String sql = "select %s from AC_Amount2 where CorpNo_='100001' and YM_=? and AccCode_=?";
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "DrAmount_"), ym, cash)));
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "EndAmount_"), ym, cash)));
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "CrAmount_"), ym, income)));
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "ProfitAmount_"), ym, income)));

        DataSet balance = FinanceServices.TAppAccType2.GetAccAmount
                .callLocal(handle, DataRow.of("YM_", ym, "RootCode_", cash)).elseThrow();
        assertTrue(balance.locate("AccCode_", cash));
        assertEquals(100.0, balance.getDouble("EndAmount_"));
        assertEquals("现金" + RUN, balance.getString("AccName"));

        exec("insert into t_profit_statement (CorpNo_,RowNo_,It_,Name_,Formula_,Display_,Level_) "
                + "values ('100001',?,?,?,?,1,0)", "9" + RUN.substring(RUN.length() - 3), "999", "营业收入" + RUN,
                "=ac(" + income + ")");
        DataSet profit = FinanceServices.SvrProfitStatement.search.callLocal(handle, DataRow.of("YM_", ym))
                .elseThrow();
        assertTrue(profit.locate("Name_", "营业收入" + RUN));
        assertEquals(100.0, profit.getDouble("PPAmount_"));
        assertEquals(100.0, profit.getDouble("PPAmount2_"));
    }

    @Test
    void simpleBookkeepingConfirmedGivesMallPoints() throws Exception {
        System.setProperty("mall.url", TestServer.base() + "/mall");
        Handle handle = new Handle(TestServer.session());
        String bookNo = FinanceServices.SvrSimpleBookKeeping.getDraftNo
                .callLocal(handle, DataRow.of("CreateNew", true)).elseThrow().head().getString("BookNo_");
        ServiceSign refused = FinanceServices.SvrSimpleBookKeeping.modify.callLocal(handle,
                DataRow.of("BookNo_", bookNo, "Confirm", true, "Mobile_", "", "Amount_", 88));
        assertEquals("手机号不允许为空！", refused.message());

        String mobile = "139" + String.format("%08d", Long.parseLong(RUN));
        FinanceServices.SvrSimpleBookKeeping.modify.callLocal(handle, DataRow.of("BookNo_", bookNo, "Confirm", true,
                "Mobile_", mobile, "Name_", "会员" + RUN, "Content_", "洗车", "Amount_", 88)).elseThrow();
        assertEquals("1", value("select Status_ from bookkeeping where CorpNo_='100001' and BookNo_=?", bookNo));
        assertEquals(88.0, Double.parseDouble(
                value("select balance_ from mall_points where corp_no_='100001' and mobile_=?", mobile)));
        DataSet record = FinanceServices.SvrSimpleBookKeeping.download
                .callLocal(handle, DataRow.of("BookNo_", bookNo)).elseThrow();
        assertEquals(88.0, record.getDouble("TotalIntegral"));
    }

    @Test
    void statementTemplatesImportedFromTheDefaults() throws Exception {
        Handle handle = new Handle(TestServer.session());
        FinanceServices.SvrCashFlow.importNew.callLocal(handle, new DataRow()).elseThrow();
        assertEquals("A011", value("select Code_ from t_cash_flow where CorpNo_='100001' and Name_=?",
                "经营活动产生的现金流量净额"));
        FinanceServices.SvrAssetsFormula.reload.callLocal(handle, new DataRow()).elseThrow();
        assertEquals("=row(#108)+row(#116)", value("select Formula_ from t_assets_liabilities_formula "
                + "where CorpNo_='100001' and AccName_=?", "资产总计"));
        FinanceServices.SvrProfitStatementMaintain.importNewTwo.callLocal(handle, new DataRow()).elseThrow();
        assertEquals("=row(#112)-row(#113)", value("select Formula_ from t_profit_statement "
                + "where CorpNo_='100001' and Name_=?", "四、净利润"));

        DataSet sheet = FinanceServices.SvrBalanceSheet.search
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth())).elseThrow();
        assertTrue(sheet.locate("AccName1_", "货币资金"));
        assertTrue(sheet.locate("AccName2_", "应付账款"));
    }

    @Test
    void receivableCrossCheckNeedsItsMonth() throws Exception {
        Handle handle = new Handle(TestServer.session());
        assertEquals("年月不允许为空", FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck
                .callLocal(handle, DataRow.of("YM_", "")).message());
        assertTrue(FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth(), "Diff_", false)).isOk());
        assertEquals("客户代码不允许为空", FinanceServices.TAppARAccDiffCheck.ARAccDiffDetailCheck
                .callLocal(handle, DataRow.of("YM_", new Datetime().getYearMonth())).message());
    }

    @Test
    void expensesComparedByMonthAndSummedByYear() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String code = freeCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", "费用" + RUN,
                "Type_", 5, "DrCr_", false, "AccAttribute_", "期间费用")).elseThrow();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("PCode_", code, "Name_", "差旅" + RUN))
                .elseThrow();
        String child = code + "0001";
        String ym = new Datetime().getYearMonth();
        String lastYear = new Datetime().inc(Datetime.DateType.Month, -12).getYearMonth();
        String sql = "insert into AC_Amount2 (CorpNo_,YM_,AccCode_,DrAmount_,CrAmount_) values ('100001',?,?,?,?)";
        exec(sql, ym, child, "300", "50");
        exec(sql, lastYear, child, "40", "0");

        DataSet month = FinanceServices.TAppAccType2.search_Expenses1_analyse
                .callLocal(handle, DataRow.of("YM_", ym, "RootCode_", code)).elseThrow();
        assertTrue(month.locate("Code_", child));
        assertEquals(250.0, month.getDouble("Amount_"));
        String page = get("/forms/TSchExpenses1?code=" + code + "&YM=" + ym + "&submit=1");
        assertTrue(page.contains("差旅" + RUN) && page.contains("250") && page.contains("40"), page);

        DataSet year = FinanceServices.TAppAccType2.Search_Expenses2
                .callLocal(handle, DataRow.of("Year_", ym.substring(0, 4), "RootCode_", code)).elseThrow();
        assertTrue(year.locate("AccCode_", child));
        assertEquals(ym, year.getString("YM_"));
        assertTrue(get("/forms/TSchExpenses2?rootCode=" + code + "&year=" + ym.substring(0, 4) + "&submit=1")
                .contains("差旅" + RUN));
        assertEquals("查询年份不正确", FinanceServices.TAppAccType2.Search_Expenses2
                .callLocal(handle, DataRow.of("Year_", "20x")).message());
    }

    @Test
    void balanceQueryListsEveryAccountAboveItsTotal() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String code = freeCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", "存货" + RUN,
                "Type_", 0, "DrCr_", false, "AccAttribute_", "流动资产")).elseThrow();
        for (String name : new String[] { "原料" + RUN, "成品" + RUN })
            FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("PCode_", code, "Name_", name))
                    .elseThrow();
        String ym = new Datetime().getYearMonth();
        String sql = "insert into AC_Amount2 (CorpNo_,YM_,AccCode_,DrAmount_,EndAmount_) values ('100001',?,?,?,?)";
        exec(sql, ym, code, "30", "30");
        exec(sql, ym, code + "0001", "10", "10");
        exec(sql, ym, code + "0002", "20", "20");

        DataSet balance = FinanceServices.TAppAccType2.GetAccAmount
                .callLocal(handle, DataRow.of("YM_", ym, "RootCode_", code)).elseThrow();
        balance.last();
        assertEquals("合计：", balance.getString("AccName"));
        assertEquals(30.0, balance.getDouble("EndAmount_"));
        String page = get("/forms/TSchAccBookAll?rootCode=" + code + "&YM=" + ym + "&submit=1");
        assertTrue(page.contains("原料" + RUN) && page.contains("成品" + RUN), page);
    }

    @Test
    void inOutBalanceOfASuppliersParts() throws Exception {
        String part = "IO" + RUN;
        String date = new Datetime().getDate();
        exec("insert into PartInfo (CorpNo_,Code_,Desc_,SupCode_) values ('100001',?,'分析品',?)", part, "S" + RUN);
        exec("insert into TranA2H (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Status_) values ('100001',?,'AB',?,?,1)",
                "AB" + RUN, date, "S" + RUN);
        exec("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('100001',?,1,?,10)", "AB" + RUN, part);
        exec("insert into TranC2H (CorpNo_,TBNo_,TB_,TBDate_,Status_) values ('100001',?,'BO',?,1)", "BO" + RUN,
                date);
        exec("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('100001',?,1,?,3)", "BO" + RUN, part);

        Handle handle = new Handle(TestServer.session());
        String ym = new Datetime().getYearMonth();
        DataSet found = new ServiceSign("TAppInOutBalanceAnalysis.Search").callLocal(handle,
                DataRow.of("YearMonth_", ym, "SupCode_", "S" + RUN, "TBDate_From", date, "TBDate_To", date))
                .elseThrow();
        assertTrue(found.locate("CusPart_", part));
        assertEquals(10.0, found.getDouble("InNum_"));
        assertEquals(-3.0, found.getDouble("OtherNum"));
        assertEquals(7.0, found.getDouble("Stock_"));
        String page = get("/forms/TSchInOutBalanceAnalysis?YM_=" + ym + "&submit=search");
        assertEquals("", message(page));
        assertTrue(get("/forms/TSchInOutBalanceAnalysis.detail?partCode=" + part).contains("BO" + RUN));
    }

    @Test
    void consignmentStatementOfACustomer() throws Exception {
        String part = "CS" + RUN;
        String cus = "C" + RUN;
        String date = new Datetime().getDate();
        String ym = new Datetime().getYearMonth();
        exec("insert into PartInfo (CorpNo_,Code_,Desc_,SupCode_) values ('100001',?,'寄卖品','')", part);
        exec("insert into TranB1H (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,Status_) values ('100001',?,'BC',?,?,1)",
                "BC" + RUN, date, cus);
        exec("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values ('100001',?,1,?,4,10,40)",
                "BC" + RUN, part);

        Handle handle = new Handle(TestServer.session());
        DataRow headIn = DataRow.of("YearMonth_", ym, "TBDate_From", date, "TBDate_To", date, "Brand_", "*",
                "CusCode_", cus);
        DataSet sums = FinanceServices.TAppConsignment.getSendSaleAmount.callLocal(handle, headIn).elseThrow();
        assertTrue(sums.locate("PartCode_", part));
        assertEquals(4.0, sums.getDouble("OutNum_"));
        assertEquals(40.0, sums.getDouble("Amount_"));
        sums.last();
        assertEquals("合计：", sums.getString("PartCode_"));
        DataSet lines = FinanceServices.TAppConsignment.getConsignmentDetail
                .callLocal(handle, DataRow.of("PartCode_", part, "TBDate_From", date, "TBDate_To", date, "CusCode_", cus))
                .elseThrow();
        assertEquals("BC" + RUN, lines.getString("TBNo_"));
        String page = get("/forms/TSchConsignCheck?YM=" + ym + "&brand=*&SelectType=2&CusCode_=" + cus + "&submit=1");
        assertTrue(page.contains(part), page);
        assertEquals("请选择需要查询的供应商！",
                message(get("/forms/TSchConsignCheck?YM=" + ym + "&SelectType=1&SupCode_=&submit=1")));
    }

    @Test
    void receiveDispatchKindsListed() throws Exception {
        exec("insert into t_receive_dispatch (CorpNo_,Code_,Name_) values ('100001',?,?)", "RD" + RUN, "领用" + RUN);
        DataSet kinds = FinanceServices.SvrReceiveDispatch.search
                .callLocal(new Handle(TestServer.session()), new DataRow()).elseThrow();
        assertTrue(kinds.locate("code_", "RD" + RUN));
        assertEquals("领用" + RUN, kinds.getString("name_"));
    }

    /** A first-level account code (4 digits) the corp does not have yet. */
    private static String freeCode() throws Exception {
        Random random = new Random();
        while (true) {
            String code = Integer.toString(5000 + random.nextInt(5000));
            if (value("select Code_ from AccType2 where CorpNo_='100001' and Code_ like ?", code + "%") == null)
                return code;
        }
    }

    private static String message(String body) {
        Matcher m = MESSAGE.matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.body();
    }

    private static void exec(String sql, String... args) throws Exception {
        try (Connection conn = DriverManager.getConnection(TestServer.DB_URL, "root", "");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    private static String value(String sql, String... args) throws Exception {
        try (Connection conn = DriverManager.getConnection(TestServer.DB_URL, "root", "");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
