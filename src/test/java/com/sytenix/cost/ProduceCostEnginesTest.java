package com.sytenix.cost;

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
import site.diteng.common.sign.ManufactureServices;

/**
 * Production cost jobs that run on the engines: the BOM level repair asked from the standard cost
 * page (run later by the request queue, the user told), and the order cost taken from a sales order
 * line and then costed.
 */
class ProduceCostEnginesTest {
    private static final String CORP = TestServer.CORP_NO;
    private static final String KEY = Long.toString(System.nanoTime(), 36).toUpperCase();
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
    }

    @Test
    void bomLevelRepairAskedFromTheStandardCostPage() throws Exception {
        String product = "FP" + KEY, semi = "SP" + KEY, material = "RM" + KEY;
        for (String code : new String[] { product, semi, material })
            exec("insert into PartInfo(CorpNo_,Code_,Desc_,BomLevel_) values(?,?,?,0)", CORP, code, code);
        bom("B1" + KEY, product, semi);
        bom("B2" + KEY, semi, material);
        HttpResponse<String> page = get("/forms/TFrmProductCost.repairPartInfoBomLevel");
        assertEquals(200, page.statusCode());
        QueueConsumers.runPending();
        assertEquals(2, level(product));
        assertEquals(1, level(semi));
        assertEquals(0, level(material));
        assertTrue(count("select count(*) from s_user_message where corp_no_=? and user_code_='admin' and subject_ like '%料品类别%'", CORP) > 0, "the user is told the repair ran");
    }

    @Test
    void orderLineTakenToOrderCostAndCosted() throws Exception {
        String ordNo = "OD" + KEY;
        exec("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'订单件','S','个')", CORP, "OP" + KEY);
        exec("insert into OrdH(CorpNo_,TBNo_,TBDate_,CusCode_,Status_,ManageNo_) values(?,?,'2099-05-10','C1',1,'M')", CORP, ordNo);
        exec("insert into OrdB(CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values(?,?,1,?,100,2,200)", CORP, ordNo, "OP" + KEY);

        DataSet lines = ManufactureServices.TAppODToTB.SearchODToCost
                .callLocal(handle, DataRow.of("TBNo_", ordNo, "It_", 1)).elseThrow();
        assertEquals(1, lines.size());
        assertEquals("订单件", lines.getString("Desc_"));
        DataSet dataIn = new DataSet();
        dataIn.append().current().copyValues(lines.current());
        ManufactureServices.TAppODToTB.AppendOrdCost.callLocal(handle, dataIn).elseThrow();
        ServiceSign again = ManufactureServices.TAppODToTB.AppendOrdCost.callLocal(handle, dataIn);
        assertTrue(again.isFail(), "an order line gets one cost only");

        ManufactureServices.TAppODToTB.ModifyOrdCost.callLocal(handle, DataRow.of("OrdNo_", ordNo, "OrdIt_", "1",
                "MatAmount_", 80, "LabAmount_", 20, "MakeAmount_", 10, "CostAmount_", 0, "CostUP_", 0)).elseThrow();
        DataRow cost = ManufactureServices.TAppODToTB.DownloadOrdCost
                .callLocal(handle, DataRow.of("OrdNo_", ordNo, "OrdIt_", "1")).getHeadOutElseThrow();
        assertEquals(110, cost.getDouble("CostAmount_"));
        assertEquals(1.1, cost.getDouble("CostUP_"), 0.0001);
        assertEquals(90, cost.getDouble("ProfitAmount_"));
        assertEquals(1, ManufactureServices.TAppODToTB.SearchOrdCost
                .callLocal(handle, DataRow.of("OrdNo_", ordNo)).elseThrow().size());
    }

    private static void bom(String tbNo, String product, String part) throws SQLException {
        exec("insert into BOMH(CorpNo_,TBNo_,Status_,Final_,CusCode_) values(?,?,1,1,'')", CORP, tbNo);
        exec("insert into BOMB(CorpNo_,TBNo_,PartCode_,Code_) values(?,?,?,?)", CORP, tbNo, product, product);
        exec("insert into BOML1(CorpNo_,TBNo_,PartCode_,AssNum_,BaseNum_) values(?,?,?,1,1)", CORP, tbNo, part);
    }

    private static int level(String code) throws SQLException {
        return count("select BomLevel_ from PartInfo where CorpNo_=? and Code_=?", CORP, code);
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
