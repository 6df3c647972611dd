package com.sytenix.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import com.sytenix.TestServer;
import com.sytenix.trade.task.AutoCheckTranOCShipDeadLine;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Trade cost jobs through the running program: the monthly cost run started from the cost summary
 * page, the sales gross profit by salesperson and by part, the month closing that refuses the run,
 * the moving cost of a confirmed purchase, and the task that reports overdue drop-ship orders.
 */
class TradeCostTest {
    private static final String CORP = TestServer.CORP_NO;
    private static final String PART = "TC" + Long.toString(System.nanoTime(), 36).toUpperCase();
    private static AnnotationConfigApplicationContext context;
    private static String base;
    private static Handle handle;
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        context = TestServer.context();
        base = TestServer.base();
        handle = new Handle(new SimpleSession(TestServer.CORP_NO, TestServer.USER_CODE)
                .setUserName("系统管理员").setSuperUser(true));
        client = TestServer.client();
        post("/forms/Login.check", Map.of("corpNo", TestServer.CORP_NO, "userCode", TestServer.USER_CODE,
                "password", TestServer.PASSWORD));
        exec("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,?,?,?)", CORP, PART, "测试件", "T1", "个");
        exec("insert into t_init_cost(corp_no_,part_code_,tb_date_,part_oriup_,work_oriup_,charge_oriup_,other_oriup_,stock_,amount_) "
                + "values(?,?,'2098-12-01',10,0,0,0,5,50)", CORP, PART);
    }

    @Test
    void monthlyCostRunFromTheSummaryPage() throws Exception {
        exec("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) "
                + "values(?,?,1,?,'AB','2099-01-03',1,10,13,13,130,180,15,12,'S1','')", CORP, "AB" + PART, PART);
        exec("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) "
                + "values(?,?,1,?,'BC','2099-01-05',0,3,20,12,36,144,12,12,'C1','admin')", CORP, "BC" + PART, PART);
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
    }

    @Test
    void grossProfitBySalespersonAndByPart() throws Exception {
        exec("insert into t_shift_cost(corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) "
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
        HttpResponse<String> page = get("/forms/FrmPartCostTotal?submit=1&YM_=209902&part_code_=" + PART);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("测试件"), "the part's line is shown");
    }

    @Test
    void closedMonthRefusesTheCostRun() throws Exception {
        exec("insert into ACLockedSet(CorpNo_,YM_,Locked_) values(?, '209903', 1)", CORP);
        ServiceSign svr = new ServiceSign("SvrCostTotal.costCalculate").callLocal(handle, DataRow.of("ym_", "209903"));
        assertTrue(svr.isFail());
        assertTrue(svr.message().contains("已关账"), svr.message());
    }

    @Test
    void confirmedPurchaseGetsItsMovingCost() throws Exception {
        String tbNo = "AB" + PART + "M";
        exec("insert into TranA2H(CorpNo_,TBNo_,TB_,TBDate_,SupCode_,TaxRate_,ExRate_,Status_) values(?,?,'AB','2099-04-03','S1',0.13,1,1)", CORP, tbNo);
        exec("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OriUP_,SpareNum_) values(?,?,1,?,'W1',10,11.3,0)", CORP, tbNo, PART);
        context.getBean(QueueCostPrice.class).appendToLocal(handle, new CostPriceData(tbNo, 1));
        QueueConsumers.runPending();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
                "select inup_,cost_stock_,cost_amount_ from t_shift_cost where corp_no_=? and tb_no_=?")) {
            ps.setString(1, CORP);
            ps.setString(2, tbNo);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next(), "the purchase line's moving cost row");
            assertEquals(10, rs.getDouble("inup_"), 0.0001);
            assertTrue(rs.getDouble("cost_stock_") >= 10);
        }
    }

    @Test
    void overdueDropShipOrderIsReportedToTheSalesperson() throws Exception {
        String tbNo = "OC" + PART;
        exec("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,SalesCode_) values(?,?,'下游客户','下游客户','admin')", CORP, "K" + PART);
        exec("insert into TranOCH(CorpNo_,TBNo_,ProxyCusCode_,ShipDeadLine_) values(?,?,?,'2000-01-01 00:00:00')", CORP, tbNo, "K" + PART);
        exec("insert into tradequeue(CorpNo_,TBNo_,ProxyType_,Status_) values(?,?,2,0)", CORP, tbNo);
        context.getBean(AutoCheckTranOCShipDeadLine.class).run();
        assertEquals(1, count("select count(*) from tradequeue where CorpNo_=? and TBNo_=? and Status_=6", CORP, tbNo));
        assertEquals(1, count("select count(*) from s_user_message where corp_no_=? and user_code_='admin' and subject_ like ?", CORP, "%" + tbNo));
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> post(String path, Map<String, String> params) throws Exception {
        String body = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return client.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(TestServer.DB_URL, "root", "");
    }

    private static void exec(String sql, Object... args) throws SQLException {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    private static int count(String sql, Object... args) throws SQLException {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
