/*
 * Exercises the trade cost features end to end against a shared test server. Tests seed rows
 * straight into the database with update, then trigger the feature through a signed-in HTTP page,
 * a local ServiceSign call or a Spring bean. They check the stored rows with count or a direct
 * query. Queued work is carried out synchronously by QueueConsumers.runPending before those
 * checks. The tests share one part code, an opening cost row and a client set up once in start,
 * and keep their data apart through distinct far-future months or companies created on the spot.
 */
package com.sytenix.trade;

import static com.sytenix.TestServer.connect;
import static com.sytenix.TestServer.count;
import static com.sytenix.TestServer.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import com.sytenix.TestServer;
import com.sytenix.trade.task.AutoCheckTranOCShipDeadLine;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Trade cost jobs through the running program: the monthly cost run started from the cost summary
 * page, the sales gross profit by salesperson and by part, the month closing that refuses the run,
 * the moving cost of a confirmed purchase, the task that reports overdue drop-ship orders, the cost
 * adjustment and cost change pages, the planned and actual costs, and the opening cost rebuilt from
 * stock or imported from Excel.
 */
class TradeCostTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * A part code unique to each run, the nanosecond clock in base 36, so rows left by earlier
     * runs in the same database do not collide with this run's inserts.
     */
    private static final String PART = "TC" + Long.toString(System.nanoTime(), 36).toUpperCase();
    /**
     * The server's Spring context, used to fetch the queue and task beans directly instead of
     * going through a page.
     */
    private static AnnotationConfigApplicationContext context;
    private static String base;
    /**
     * Local service calls through ServiceSign.callLocal run under this handle, built from the test
     * server's session for CORP.
     */
    private static Handle handle;
    /**
     * An HTTP client already signed in; the get and post helpers send every page request through
     * it.
     */
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        context = TestServer.context();
        base = TestServer.base();
        handle = new Handle(TestServer.session());
        client = TestServer.signedIn();
        // The opening cost row gives the part 5 units worth 50, a unit cost of 10, dated before
        // month 209901 so the monthly run counts it as the opening stock.
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,?,?,?)", CORP, PART, "测试件", "T1", "个");
        update("insert into t_init_cost(corp_no_,part_code_,tb_date_,part_oriup_,work_oriup_,charge_oriup_,other_oriup_,stock_,amount_) "
                + "values(?,?,'2098-12-01',10,0,0,0,5,50)", CORP, PART);
    }

    /**
     * The expected totals trace the moving cost: 5 opening units worth 50 plus a purchase of 10
     * worth 130 make 15 units worth 180, a unit cost of 12; selling 3 takes 36 and leaves 12 units
     * worth 144.
     */
    @Test
    void monthlyCostRunFromTheSummaryPage() throws Exception {
        update("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) "
                + "values(?,?,1,?,'AB','2099-01-03',1,10,13,13,130,180,15,12,'S1','')", CORP, "AB" + PART, PART);
        update("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) "
                + "values(?,?,1,?,'BC','2099-01-05',0,3,20,12,36,144,12,12,'C1','admin')", CORP, "BC" + PART, PART);
        // The page only queues the run, so runPending must carry it out before the total row can
        // be queried.
        HttpResponse<String> page = get("/forms/FrmCostTotal.costCalculate?ym=209901");
        assertEquals(200, page.statusCode());
        QueueConsumers.runPending();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
                "select init_stock_,num_AB_,amount_AB_,num_BC_,amount_BC_,stock_,amount_ from t_stock_cost_total where corp_no_=? and ym_='209901' and part_code_=?")) {
            ps.setString(1, CORP);
            ps.setString(2, PART);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next(), "the month's cost total row of the part");
            assertEquals(5, rs.getDouble("init_stock_"));
            assertEquals(130, rs.getDouble("amount_AB_"));
            assertEquals(36, rs.getDouble("amount_BC_"));
            assertEquals(12, rs.getDouble("stock_"));
            assertEquals(144, rs.getDouble("amount_"));
        }
        assertTrue(count("select count(*) from s_user_message where corp_no_=? and user_code_='admin' and content_ like '209901%'", CORP) > 0,
                "the user is told the run finished");
        // the month's voucher waits for the month closing (its rows are not yet turned into a voucher)
        assertTrue(get("/forms/FrmCostTotal.createAC?ym=209901").body().contains("209901 业务未关账"));
        // a unit cost 10.5% above the opening one is in the band above 10 up to 30
        update("insert into PartInfo(CorpNo_,Code_,Desc_) values(?,?,'差异件')", CORP, PART + "V");
        update("insert into t_stock_cost_total(corp_no_,ym_,part_code_,init_inup_,inup_) values(?,'209901',?,10,11.05)", CORP, PART + "V");
        // (11.05 − 10) / 10 = 0.105, so the search with variance_rate_ 1 is expected to return
        // that one row of the V part.
        assertEquals(1, new ServiceSign("SvrCostTotal.search").callLocal(handle,
                DataRow.of("ym_", "209901", "part_code_", PART + "V", "variance_rate_", 1)).elseThrow().size());
    }

    /**
     * The expected figures come from the sales row: 4 units at the sale price of 25 give 100, and
     * the profit of 60 is that amount less the row's cost amount_ of 40.
     */
    @Test
    void grossProfitBySalespersonAndByPart() throws Exception {
        update("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) "
                + "values(?,?,1,?,'BC','2099-02-05',0,4,25,10,40,0,0,10,'C1',?)", CORP, "BS" + PART, PART, "S" + PART);
        DataSet sales = new ServiceSign("SvrTradeSalesStatistics.searchSales")
                .callLocal(handle, DataRow.of("YM_", "209902", "SalesCode_", "S" + PART)).elseThrow();
        assertEquals(1, sales.size());
        assertEquals(100, sales.getDouble("BCAmount"));
        assertEquals(60, sales.getDouble("profit"));
        DataSet parts = new ServiceSign("SvrTradeSalesStatistics.searchPart")
                .callLocal(handle, DataRow.of("YM_", "209902", "part_code_", PART)).elseThrow();
        assertEquals(1, parts.size());
        assertEquals(4, parts.getDouble("num_"));
        // The part page is asked with submit=1 and shows the description of the PartInfo row
        // inserted in start.
        HttpResponse<String> page = get("/forms/FrmPartCostTotal?submit=1&YM_=209902&part_code_=" + PART);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("测试件"), "the part's line is shown");
        // a customer served by two salespersons is listed once for each
        update("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,amount_,obj_code_,sales_code_) "
                + "values(?,?,1,?,'BC','2099-02-06',0,1,25,10,?,'S1'),(?,?,2,?,'BC','2099-02-06',0,1,25,10,?,'S2')",
                CORP, "BK" + PART, PART, "K" + PART, CORP, "BK" + PART, PART, "K" + PART);
        // Both rows share one document and customer but differ in it_ and sales_code_, so two
        // result rows are expected.
        assertEquals(2, new ServiceSign("SvrTradeSalesStatistics.searchCus")
                .callLocal(handle, DataRow.of("YM_", "209902", "cusCode_", "K" + PART)).elseThrow().size());
    }

    /**
     * Month 209903 is marked locked in ACLockedSet, so costCalculate is expected to fail with the
     * closed-month message rather than start a run.
     */
    @Test
    void closedMonthRefusesTheCostRun() throws Exception {
        update("insert into ACLockedSet(CorpNo_,YM_,Locked_) values(?, '209903', 1)", CORP);
        ServiceSign svr = new ServiceSign("SvrCostTotal.costCalculate").callLocal(handle, DataRow.of("ym_", "209903"));
        assertTrue(svr.isFail());
        assertTrue(svr.message().contains("已关账"), svr.message());
    }

    @Test
    void confirmedPurchaseGetsItsMovingCost() throws Exception {
        String tbNo = "AB" + PART + "M";
        update("insert into TranA2H(CorpNo_,TBNo_,TB_,TBDate_,SupCode_,TaxRate_,ExRate_,Status_) values(?,?,'AB','2099-04-03','S1',0.13,1,1)", CORP, tbNo);
        update("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OriUP_,SpareNum_) values(?,?,1,?,'W1',10,11.3,0)", CORP, tbNo, PART);
        context.getBean(QueueCostPrice.class).appendToLocal(handle, new CostPriceData(tbNo, 1));
        QueueConsumers.runPending();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
                "select inup_,cost_stock_,cost_amount_ from t_shift_cost where corp_no_=? and tb_no_=?")) {
            ps.setString(1, CORP);
            ps.setString(2, tbNo);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next(), "the purchase line's moving cost row");
            // The taxed unit price 11.3 divided by 1 + 0.13 gives the untaxed 10 expected as
            // inup_. cost_stock_ is only bounded below because the part's other rows in the
            // database can add to the 10 received.
            assertEquals(10, rs.getDouble("inup_"), 0.0001);
            assertTrue(rs.getDouble("cost_stock_") >= 10);
        }
    }

    @Test
    void overdueDropShipOrderIsReportedToTheSalesperson() throws Exception {
        // The salesperson code takes the last eight characters of PART, so the user row inserted
        // below is new on each run.
        String tbNo = "OC" + PART, sales = "S" + PART.substring(PART.length() - 8);
        update("insert into sys_user(CorpNo_,Code_,Name_,Enabled_,Mobile_) values(?,?,'业务员',1,'13800000001')", CORP, sales);
        update("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,SalesCode_) values(?,?,'下游客户','下游客户',?)", CORP, "K" + PART, sales);
        // A ship deadline in 2000 is already past. The tradequeue row with ProxyType_ 2 and
        // Status_ 0 is the one the task is expected to move to Status_ 6.
        update("insert into TranOCH(CorpNo_,TBNo_,ProxyCusCode_,ShipDeadLine_) values(?,?,?,'2000-01-01 00:00:00')", CORP, tbNo, "K" + PART);
        update("insert into tradequeue(CorpNo_,TBNo_,ProxyType_,Status_) values(?,?,2,0)", CORP, tbNo);
        // The task is run once, directly from the context, so its effects can be checked right
        // after it returns.
        context.getBean(AutoCheckTranOCShipDeadLine.class).run();
        assertEquals(1, count("select count(*) from tradequeue where CorpNo_=? and TBNo_=? and Status_=6", CORP, tbNo));
        // The message reaches the salesperson linked to the customer through cusinfo.SalesCode_,
        // and its subject is matched by ending with the order number.
        assertEquals(1, count("select count(*) from s_user_message where corp_no_=? and user_code_=? and subject_ like ?", CORP, sales, "%" + tbNo));
        assertEquals(1, count("select count(*) from s_sms_send where corp_no_=? and mobile_='13800000001' and text_ like ?", CORP, "%" + tbNo + "%"),
                "the salesperson gets the SMS too");
    }

    /**
     * The adjustment rules are checked in order. An empty part code is refused, and a first entry
     * for a part and month is stored with its remark. A second entry for the same part and month
     * is refused even with a different amount, and the month's list then shows the part.
     */
    @Test
    void costAdjustmentEnteredOnItsPage() throws Exception {
        HttpResponse<String> page = post("/forms/FrmTradeCostAdjust.append",
                Map.of("opera", "append", "part_code_", "", "ym_", "209905", "amount_", "8"));
        assertTrue(page.body().contains("商品编号不允许为空！"), "an adjustment needs its part");
        page = post("/forms/FrmTradeCostAdjust.append",
                Map.of("opera", "append", "part_code_", PART, "ym_", "209905", "amount_", "8.5", "remark_", "运费"));
        assertTrue(page.body().contains("增加成本调整明细成功"), page.body());
        assertEquals(1, count("select count(*) from t_stock_cost_adjust where corp_no_=? and ym_='209905' and part_code_=? and amount_=8.5 and remark_='运费'", CORP, PART));
        page = post("/forms/FrmTradeCostAdjust.append",
                Map.of("opera", "append", "part_code_", PART, "ym_", "209905", "amount_", "3"));
        assertTrue(page.body().contains("该成本调整金额明细已存在"), "one adjustment a part and month");
        page = get("/forms/FrmTradeCostAdjust?submit=1&ym_=209905");
        assertTrue(page.body().contains("测试件"), "the adjustment is listed");
    }

    @Test
    void costChangeDetailShowsTheMovingCostRows() throws Exception {
        update("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_,confirm_time_) "
                + "values(?,?,1,?,'AB','2099-06-03',1,10,13,13,130,130,10,13,'S1','','2099-06-03 10:00:00')", CORP, "SC" + PART, PART);
        HttpResponse<String> page = get("/forms/FrmShiftCost?submit=1&ym_=209906&part_code_=" + PART);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("SC" + PART), "the document's cost change is listed");
        // its export goes back to the list, which tells where the workbook is downloaded
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("FrmShiftCost\\.exportList\\?[^\"']*").matcher(page.body());
        assertTrue(link.find());
        assertTrue(get("/forms/" + link.group().replace("&amp;", "&")).body().contains("/oss/export/"));
        // with every period closed the recalculation is refused, and the page says why
        String corp = "6" + Long.toString(System.nanoTime() % 100000L);
        update("insert into sys_corp (CorpNo_,ShortName_,Name_) values (?,'成本','成本公司')", corp);
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_) select ?,Code_,Name_,Password_,1 "
                + "from sys_user where CorpNo_=? and Code_=?", corp, CORP, TestServer.USER_CODE);
        update("insert into ACLockedSet(CorpNo_,YM_,Locked_) values(?,'209901',1)", corp);
        HttpClient own = TestServer.client();
        TestServer.signIn(own, corp, TestServer.USER_CODE, TestServer.PASSWORD);
        // The recalculation page is requested with the client signed in to the fresh company, not
        // the shared client of CORP.
        page = TestServer.get(own, "/forms/FrmShiftCost.calHistoryInup");
        assertTrue(page.body().contains("没有未锁定的会计期间"), page.body());
    }

    @Test
    void plannedCostThenActualCostRewritesNextMonthsPlan() throws Exception {
        // Removing the opening-month option and the 2098 plan and actual rows first lets the test
        // run again on the same database without hitting the one-row-a-month checks.
        update("delete from s_corp_option where CorpNo_=? and Code_='StockCostYearMonth'", CORP);
        update("insert into s_corp_option(CorpNo_,Code_,Value_) values(?,'StockCostYearMonth','209801')", CORP);
        update("delete from t_project_cost where corp_no_=? and ym_ like '2098%'", CORP);
        update("delete from t_actual_cost where corp_no_=? and ym_ like '2098%'", CORP);
        // No ym_ is posted: the plan is expected in 209802, the month after the opening month
        // 209801, with cost_amount_ 2 + 1 + 0 + 0 = 3.
        HttpResponse<String> page = post("/forms/FrmProjectCost.modify",
                Map.of("opera", "modify", "part_cost_", "2", "work_cost_", "1", "charge_cost_", "0", "other_cost_", "0"));
        assertTrue(page.body().contains("修改计划成本明细成功"), page.body());
        assertEquals(1, count("select count(*) from t_project_cost where corp_no_=? and ym_='209802' and cost_amount_=3", CORP),
                "the plan of the month after the opening month");

        page = post("/forms/FrmActualCost.append", Map.of("opera", "append", "ym_", "209801", "part_cost_", "1"));
        assertTrue(page.body().contains("只能增加成本期初年月之后的明细！"), "the opening month itself is refused");
        // The four parts sum to 1.5 + 0.5 + 0.2 + 0.1 = 2.3, the stored cost_amount_, and saving
        // the actual cost of 209802 is expected to create the plan of 209803.
        page = post("/forms/FrmActualCost.append", Map.of("opera", "append", "ym_", "209802", "part_cost_", "1.5",
                "work_cost_", "0.5", "charge_cost_", "0.2", "other_cost_", "0.1"));
        assertTrue(page.body().contains("增加实际成本明细成功"), page.body());
        assertEquals(1, count("select count(*) from t_actual_cost where corp_no_=? and ym_='209802' and cost_amount_=2.3", CORP));
        assertEquals(1, count("select count(*) from t_project_cost where corp_no_=? and ym_='209803'", CORP),
                "the next month gets its plan");
        page = post("/forms/FrmActualCost.append", Map.of("opera", "append", "ym_", "209802", "part_cost_", "1"));
        assertTrue(page.body().contains("已存在实际成本明细！"), "one actual cost a month");
    }

    @Test
    void openingCostImportedFromLastMonthsStock() throws Exception {
        // A company code of 9 and up to eight digits of the clock starts without a
        // StockCostYearMonth option, which is what makes the first importStock call fail.
        String corp = "9" + Long.toString(System.nanoTime() % 100000000L);
        Handle other = new Handle(TestServer.session(corp));
        ServiceSign refused = new ServiceSign("SvrInitCost.importStock").callLocal(other, new DataSet());
        assertTrue(refused.isFail());
        assertTrue(refused.message().contains("成本期初年月为空"), refused.message());

        update("insert into s_corp_option(CorpNo_,Code_,Value_) values(?,'StockCostYearMonth','209801')", corp);
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,Classify_) values(?,?,'开账件','S','个',4,0)", corp, PART);
        // Stock comes from 209712, the month before the opening month 209801, and is priced at
        // PartInfo.InUP_ 4; the opening row is then dated the first day of 209801.
        update("insert into StockNum(CorpNo_,PartCode_,YM_,Stock_) values(?,?,'209712',7)", corp, PART);
        // importStock only queues the work, so runPending must run before the count.
        new ServiceSign("SvrInitCost.importStock").callLocal(other, new DataSet()).elseThrow();
        QueueConsumers.runPending();
        assertEquals(1, count("select count(*) from t_init_cost where corp_no_=? and part_code_=? and stock_=7 and part_oriup_=4 and tb_date_='2098-01-01'",
                corp, PART), "the part opens with last month's stock at its purchase price");
    }

    @Test
    void openingCostPricesImportedFromExcel() throws Exception {
        String part = PART + "X";
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'导入件','S','个')", CORP, part);
        update("insert into t_init_cost(corp_no_,part_code_,tb_date_,part_oriup_,work_oriup_,charge_oriup_,other_oriup_,stock_,amount_) "
                + "values(?,?,'2098-12-01',0,0,0,0,4,0)", CORP, part);
        // The sheet has a header row and two data rows: the part at 6 and 0.5, and a row with an
        // empty part code.
        HttpResponse<String> page = TestServer.upload(client, "/forms/FrmInitCost.importExcel", Map.of(), "file", "init.xls",
                TestServer.sheet(new String[] { "*商品编号", "料品成本单价", "人工成本单价" }, new String[] { part, "6", "0.5" },
                        new String[] { "", "1", "0" }));
        // The response reports success for the good row while still naming the refused one.
        assertTrue(page.body().contains("导入成功"), page.body());
        assertTrue(page.body().contains("商品编号不能为空！"), "a row without its part is refused with the code's message");
        // The stock of 4 set above, times the combined unit cost of 6 + 0.5, gives the expected
        // amount_ of 26.
        assertEquals(1, count("select count(*) from t_init_cost where corp_no_=? and part_code_=? and part_oriup_=6 and work_oriup_=0.5 and amount_=26",
                CORP, part), "4 in stock at 6.5");
    }

    /**
     * Both helpers send through the shared signed-in client, so each page runs as the test user of
     * CORP.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return TestServer.get(client, path);
    }

    private static HttpResponse<String> post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params);
    }
}
