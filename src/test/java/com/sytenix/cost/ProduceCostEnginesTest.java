/*
 * Drives the production-cost jobs of the running program through its pages and services. Tests
 * seed tables directly with update and the bom helper. They then trigger work by an HTTP request
 * over the signed-in client, or by ServiceSign.callLocal with the shared handle, and drain
 * deferred work with QueueConsumers.runPending. Results are checked with count or a direct JDBC
 * query. start must run first, since it builds the context and base data and creates the handle
 * and client that the tests share. Some tests take a company number made from the clock, so only
 * their own rows take part in a company-wide calculation.
 */
package com.sytenix.cost;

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
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.Matcher;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import com.sytenix.TestServer;
import com.sytenix.cost.queue.QueueStockPartInit;
import com.sytenix.trade.queue.data.StockPartCostData;
import site.diteng.common.sign.ManufactureServices;

/**
 * Production cost jobs through the running program: the BOM level repair asked from the standard cost
 * page (run later by the request queue, the user told), the order cost taken from a sales order line
 * and then costed, the monthly cost run in its steps with its progress, the summary export, the
 * standard cost calculation, the piece-rate labour share, the process standard labour cost and the
 * work-in-progress cost adjustment.
 */
class ProduceCostEnginesTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Clock-based suffix in base 36, so each run writes fresh codes into a database that may hold
     * rows from earlier runs.
     */
    private static final String KEY = Long.toString(System.nanoTime(), 36).toUpperCase();
    private static AnnotationConfigApplicationContext context;
    /**
     * Session of the shared company, used for every in-process service call not made for a
     * separate company.
     */
    private static Handle handle;
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // Built once before any test; the in-process service calls and the queue draining below
        // run within this setup.
        context = TestServer.context();
        TestServer.base();
        handle = new Handle(TestServer.session());
        client = TestServer.signedIn();
    }

    @Test
    void bomLevelRepairAskedFromTheStandardCostPage() throws Exception {
        // Three parts that the two BOMs chain as product, then semi-finished, then material, all
        // starting at level 0.
        String product = "FP" + KEY, semi = "SP" + KEY, material = "RM" + KEY;
        for (String code : new String[] { product, semi, material })
            update("insert into PartInfo(CorpNo_,Code_,Desc_,BomLevel_) values(?,?,?,0)", CORP, code, code);
        bom("B1" + KEY, product, semi);
        bom("B2" + KEY, semi, material);
        // The page only asks for the repair; the levels are checked after the queue has been
        // drained.
        HttpResponse<String> page = get("/forms/TFrmProductCost.repairPartInfoBomLevel");
        assertEquals(200, page.statusCode());
        QueueConsumers.runPending();
        // A part's level counts the BOM steps below it: product 2, semi-finished 1, raw material
        // 0.
        assertEquals(2, level(product));
        assertEquals(1, level(semi));
        assertEquals(0, level(material));
        // A message to admin on the category subject is how the user learns that the queued repair
        // ran.
        assertTrue(count("select count(*) from s_user_message where corp_no_=? and user_code_='admin' and subject_ like '%料品类别%'", CORP) > 0, "the user is told the repair ran");
    }

    @Test
    void orderLineTakenToOrderCostAndCosted() throws Exception {
        String ordNo = "OD" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'订单件','S','个')", CORP, "OP" + KEY);
        update("insert into OrdH(CorpNo_,TBNo_,TBDate_,CusCode_,Status_,ManageNo_) values(?,?,'2099-05-10','C1',1,'M')", CORP, ordNo);
        // One order line of 100 pieces at 2, amount 200, the revenue the cost is set against.
        update("insert into OrdB(CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values(?,?,1,?,100,2,200)", CORP, ordNo, "OP" + KEY);

        DataSet lines = ManufactureServices.TAppODToTB.SearchODToCost
                .callLocal(handle, DataRow.of("TBNo_", ordNo, "It_", 1)).elseThrow();
        assertEquals(1, lines.size());
        assertEquals("订单件", lines.getString("Desc_"));
        DataSet dataIn = new DataSet();
        // The found line is copied into a fresh data set, the form the append service takes.
        dataIn.append().current().copyValues(lines.current());
        ManufactureServices.TAppODToTB.AppendOrdCost.callLocal(handle, dataIn).elseThrow();
        ServiceSign again = ManufactureServices.TAppODToTB.AppendOrdCost.callLocal(handle, dataIn);
        assertTrue(again.isFail(), "an order line gets one cost only");

        // Cost and unit cost are sent as 0, so the values read back below must be derived from the
        // parts.
        ManufactureServices.TAppODToTB.ModifyOrdCost.callLocal(handle, DataRow.of("OrdNo_", ordNo, "OrdIt_", "1",
                "MatAmount_", 80, "LabAmount_", 20, "MakeAmount_", 10, "CostAmount_", 0, "CostUP_", 0)).elseThrow();
        DataRow cost = ManufactureServices.TAppODToTB.DownloadOrdCost
                .callLocal(handle, DataRow.of("OrdNo_", ordNo, "OrdIt_", "1")).getHeadOutElseThrow();
        // 80 + 20 + 10 = 110; over 100 pieces that is 1.1 a piece; 200 - 110 leaves 90 profit.
        assertEquals(110, cost.getDouble("CostAmount_"));
        assertEquals(1.1, cost.getDouble("CostUP_"), 0.0001);
        assertEquals(90, cost.getDouble("ProfitAmount_"));
        assertEquals(1, ManufactureServices.TAppODToTB.SearchOrdCost
                .callLocal(handle, DataRow.of("OrdNo_", ordNo)).elseThrow().size());
    }

    @Test
    void monthlyCostRunShowsItsProgressThenTheTotals() throws Exception {
        String part = "MC" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_,Classify_) values(?,?,'月结件','S','个',0,0)", CORP, part);
        // Opening stock: 5 units worth 50.
        update("insert into t_stock_init_cost(corp_no_,ym_,part_code_,cw_code_,stock_,material_cost_,labor_cost_,make_cost_,other_cost_,amount_) "
                + "values(?,'209706',?,'总仓',5,10,0,0,0,50)", CORP, part);
        // A posted purchase at 13% tax and rate 1: 10 at 11.3 is 113 with tax, 113 / 1.13 = 100
        // without.
        update("insert into TranA2H(CorpNo_,TBNo_,TB_,TBDate_,SupCode_,TaxRate_,ExRate_,Status_) values(?,?,'AB','2097-06-03','S1',0.13,1,1)", CORP, "AB" + KEY);
        update("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OriUP_,OriAmount_) values(?,?,1,?,'W1',10,11.3,113)", CORP, "AB" + KEY, part);
        // a part bought, returned and taken in at the exchange rate 7, and brought back by a customer
        String fx = "FX" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_,Classify_) values(?,?,'外币件','S','个',0,0)", CORP, fx);
        // AB is the purchase and BG the return to the supplier, both at rate 7.
        update("insert into TranA2H(CorpNo_,TBNo_,TB_,TBDate_,SupCode_,TaxRate_,ExRate_,Status_) values(?,?,'AB','2097-06-04','S1',0.13,7,1),(?,?,'BG','2097-06-05','S1',0.13,7,1)",
                CORP, "AB" + KEY + "F", CORP, "BG" + KEY);
        // 10 bought for 113, and 1 returned for 11.3.
        update("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OriUP_,OriAmount_) values(?,?,1,?,'W1',10,11.3,113),(?,?,1,?,'W1',1,11.3,11.3)",
                CORP, "AB" + KEY + "F", fx, CORP, "BG" + KEY, fx);
        // An AO receipt of 1 at 10, rate 7; its header carries no tax rate.
        update("insert into TranC2H(CorpNo_,TBNo_,TB_,TBDate_,ExRate_,Status_) values(?,?,'AO','2097-06-06',7,1)", CORP, "AO" + KEY);
        update("insert into TranC2B(CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OriUP_,OriAmount_) values(?,?,1,?,'W1',1,10,10)", CORP, "AO" + KEY, fx);
        // The customer's AG return of 1 piece.
        update("insert into TranB2H(CorpNo_,TBNo_,TB_,TBDate_,CusCode_,SalesCode_,Status_) values(?,?,'AG','2097-06-07','C1','admin',1)", CORP, "AG" + KEY);
        update("insert into TranB2B(CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OriUP_,OriAmount_) values(?,?,1,?,'W1',1,90,90)", CORP, "AG" + KEY, fx);

        // The cost run is asked with the parameter ym, while the summary page below filters on
        // ym_.
        HttpResponse<String> page = get("/forms/FrmStockCostTotal.costCalculate?ym=209706");
        assertEquals(200, page.statusCode());
        // The page is read before the queue is drained, so it must show the progress of the steps
        // still waiting.
        assertTrue(page.body().contains("进度"), "the run's progress is shown while its steps wait");
        QueueConsumers.runPending();

        // One statement serves both parts: the second parameter is reset and the query run again.
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
                "select init_stock_,init_amount_,num_AB_,amount_AB_,stock_,amount_ from t_stock_cost_total where corp_no_=? and ym_='209706' and part_code_=?")) {
            ps.setString(1, CORP);
            ps.setString(2, part);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next(), "the part's cost total of the month");
            assertEquals(50, rs.getDouble("init_amount_"));
            assertEquals(100, rs.getDouble("amount_AB_"), "the purchase without its tax");
            // Stock 5 + 10 = 15; amount 50 + 100 = 150.
            assertEquals(15, rs.getDouble("stock_"));
            assertEquals(150, rs.getDouble("amount_"));
            ps.setString(2, fx);
            rs = ps.executeQuery();
            assertTrue(rs.next(), "the foreign-currency part's cost total");
            // 113 / 1.13 = 100 in the foreign currency, times 7 gives 700.
            assertEquals(700, rs.getDouble("amount_AB_"), "the purchase without its tax, in local currency");
            // 10 bought, 1 back to the supplier, 1 other receipt and 1 customer return: 10 - 1 + 1
            // + 1 = 11.
            assertEquals(11, rs.getDouble("stock_"), "the return to the supplier goes out, the customer's return comes in");
        }
        // BG: 11.3 / 1.13 = 10, times 7 = 70; AO: 10 times 7 = 70.
        assertEquals(1, count("select count(*) from t_stock_cost_total where corp_no_=? and ym_='209706' and part_code_=? "
                + "and amount_BG_=70 and amount_AO_=70", CORP, fx), "the supplier return and the other receipt in local currency");
        page = get("/forms/FrmStockCostTotal?submit=1&ym_=209706&part_code_=" + part);
        assertTrue(page.body().contains("月结件"), "the summary page lists the part");
    }

    @Test
    void costRunWithoutMonthIsRefused() throws Exception {
        HttpResponse<String> page = get("/forms/FrmStockCostTotal.costCalculate");
        assertTrue(page.body().contains("成本计算年月不允许为空"), "the code's own message");
    }

    @Test
    void costSummaryExportsItsRows() throws Exception {
        String part = "EX" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'导出件','S','个')", CORP, part);
        // One cost total row for the part, so the export filtered on it has one row.
        update("insert into t_stock_cost_total(corp_no_,ym_,part_code_,cw_code_,init_stock_,stock_,amount_) values(?,'209707',?,'总仓',1,2,20)", CORP, part);
        // a unit cost 10.5% above the standard one is in the band above 10 up to 30
        String band = "EV" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'差异件','S','个')", CORP, band);
        // Unit cost 11.05 against the standard 10 in ProductCost: (11.05 - 10) / 10 = 0.105.
        update("insert into t_stock_cost_total(corp_no_,ym_,part_code_,cw_code_,inup_) values(?,'209707',?,'总仓',11.05)", CORP, band);
        update("insert into ProductCost(CorpNo_,YM_,PartCode_,TotalUP_) values(?,209707,?,10)", CORP, band);
        // variance_rate_ 1 asks for the band the 0.105 falls in, and the part must be found there.
        assertEquals(1, new ServiceSign("SvrStockCost.searchTotal").callLocal(handle,
                DataRow.of("ym_", "209707", "part_code_", band, "variance_rate_", 1)).elseThrow().size());
        HttpResponse<String> page = get("/forms/FrmStockCostTotal?submit=1&ym_=209707&part_code_=" + part);
        // The export link is taken from the page's HTML, up to the next quote.
        Matcher link = Pattern.compile("FrmStockCostTotal\\.exportList\\?[^\"']+").matcher(page.body());
        assertTrue(link.find(), "the page offers its export");
        get("/forms/" + link.group().replace("&amp;", "&"));
        QueueConsumers.runPending();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
                "select Status_,Message_ from s_export_file where CorpNo_=? and FuncCode_='FrmStockCostTotal.exportList' order by UID_ desc limit 1")) {
            ps.setString(1, CORP);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // On failure the export's own message is shown.
            assertEquals(1, rs.getInt("Status_"), rs.getString("Message_"));
            // The page was filtered to one part, so the export's message must end by counting 1
            // row.
            assertTrue(rs.getString("Message_").endsWith("共 1 笔"), rs.getString("Message_"));
        }
    }

    @Test
    void orderCostPageOpensWithItsColumns() throws Exception {
        HttpResponse<String> page = get("/forms/TFrmOrdCost");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("订单成本表"));
    }

    @Test
    void standardCostCalculatedFromThePurchasePrice() throws Exception {
        // Asked with no month at all.
        HttpResponse<String> page = get("/forms/TFrmProductCost.calStandardCost");
        assertTrue(page.body().contains("成本计算年月不允许为空"), "the code's own message");
        // A month and part for which no standard cost exists.
        page = get("/forms/TFrmProductCost.modify?ym=209708&partCode=NO" + KEY);
        assertTrue(page.body().contains("标准成本记录不存在"), "a missing record is told, not shown blank");

        // A separate company whose only part is the material below, so the calculation sees
        // nothing else.
        String corp = "8" + Long.toString(System.nanoTime() % 100000000L);
        Handle other = new Handle(TestServer.session(corp));
        // InUP_ 3 is the purchase price the standard cost is taken from.
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,BomLevel_,Classify_) values(?,?,'原料','S','个',3,0,0)", corp, "RM" + KEY);
        new ServiceSign("SvrProductCost.calStandardCost").callLocal(other, DataRow.of("ym_", "209708")).elseThrow();
        QueueConsumers.runPending();
        assertEquals(1, count("select count(*) from productcost where CorpNo_=? and YM_='209708' and PartCode_=? and MaterialUP_=3 and TotalUP_=3",
                corp, "RM" + KEY), "the material's standard cost is its purchase price");
        // a product of the highest level made of a part of that same level is an anomaly
        update("insert into PartInfo(CorpNo_,Code_,Desc_,BomLevel_,Classify_) values(?,?,'成品',1,0),(?,?,'半成品',1,0)", corp, "FP" + KEY, corp, "SP" + KEY);
        update("insert into BOMH(CorpNo_,TBNo_,Status_,Final_,CusCode_) values(?,?,1,1,'')", corp, "BL" + KEY);
        update("insert into BOMB(CorpNo_,TBNo_,PartCode_,Code_) values(?,?,?,?)", corp, "BL" + KEY, "FP" + KEY, "FP" + KEY);
        update("insert into BOML1(CorpNo_,TBNo_,PartCode_,AssNum_,BaseNum_) values(?,?,?,1,1)", corp, "BL" + KEY, "SP" + KEY);
        // The same run again, this time checked for failure instead of thrown.
        ServiceSign refused = new ServiceSign("SvrProductCost.calStandardCost").callLocal(other, DataRow.of("ym_", "209708"));
        assertTrue(refused.isFail() && refused.message().contains("阶次异常"), refused.message());
    }

    @Test
    void pieceRateLabourSharedFromTheDailyReports() throws Exception {
        // D plus the last six characters of KEY keeps the department code to seven characters.
        String dept = "D" + KEY.substring(KEY.length() - 6), part = "PW" + KEY;
        update("insert into Dept(CorpNo_,Code_,Name_,CalType_) values(?,?,'计件车间',1)", CORP, dept);
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'计件品','S','个')", CORP, part);
        // A piece-rate report in that department: 20 pieces at 1.5 each.
        update("insert into ProDayH(CorpNo_,TB_,TBNo_,TBDate_,Status_,DeptCode_) values(?,'OP',?,'2097-09-05',1,?)", CORP, "OP" + KEY, dept);
        update("insert into ProDayB(CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,OutNum_,OriUP_) values(?,?,1,'MK1',1,'P01',?,20,1.5)", CORP, "OP" + KEY, part);

        // A second report with no department and WorkTime_ 3600, with two lines of 10 and 30 on
        // the process T plus KEY.
        update("insert into ProDayH(CorpNo_,TB_,TBNo_,TBDate_,Status_,DeptCode_,WorkTime_) values(?,'OP',?,'2097-09-06',1,'',3600)", CORP, "OT" + KEY);
        update("insert into ProDayB(CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,OutNum_) values(?,?,1,'MK1',1,?,?,10),(?,?,2,'MK1',2,?,?,30)",
                CORP, "OT" + KEY, "T" + KEY, part, CORP, "OT" + KEY, "T" + KEY, part);
        // The month's standard cost for that process: labour 40.
        update("insert into t_produce_proc_cost(corp_no_,ym_,proc_code_,labor_cost_,make_cost_) values(?,'209709',?,40,0)", CORP, "T" + KEY);

        // Before the import the month has no total for the department, so downloading it must
        // fail.
        ServiceSign missing = new ServiceSign("SvrStockProc.downloadTotal").callLocal(handle, DataRow.of("ym_", "209709", "dept_code_", dept));
        assertTrue(missing.isFail() && missing.message().contains("工费明细不存在"), "no total of the month yet: " + missing.message());
        get("/forms/FrmStockProcTotal.importProc?ym=209709");
        QueueConsumers.runPending();
        assertEquals(1, count("select count(*) from t_stock_process_detail where corp_no_=? and ym_=209709 and tb_no_=? and labor_cost_=30",
                CORP, "OP" + KEY), "20 pieces at 1.5");
        // count here reads a sum, and the two lines' shares must add back to 40.
        assertEquals(40, count("select sum(labor_cost_) from t_stock_process_detail where corp_no_=? and ym_=209709 and tb_no_=?",
                CORP, "OT" + KEY), "the report's hour at 40 is shared among its lines");
        HttpResponse<String> page = get("/forms/FrmStockProcPiece?submit=1&ym_=209709");
        assertTrue(page.body().contains("计件品"), "the share detail report lists the line");
    }

    @Test
    void processStandardLabourCostEnteredOnItsPage() throws Exception {
        String proc = "P" + KEY;
        HttpResponse<String> page = post("/forms/FrmProcStandardCost.append",
                Map.of("opera", "append", "ym_", "209710", "proc_code_", "", "labor_cost_", "1"));
        assertTrue(page.body().contains("制程不允许为空！"), "a cost needs its process");
        page = post("/forms/FrmProcStandardCost.append",
                Map.of("opera", "append", "ym_", "209710", "proc_code_", proc, "labor_cost_", "1.2", "make_cost_", "0.3"));
        assertTrue(page.body().contains("增加标准工费明细成功"), page.body());
        // Both costs are stored as posted, with no rounding.
        assertEquals(1, count("select count(*) from t_produce_proc_cost where corp_no_=? and ym_='209710' and proc_code_=? and labor_cost_=1.2 and make_cost_=0.3",
                CORP, proc));
        page = post("/forms/FrmProcStandardCost.append",
                Map.of("opera", "append", "ym_", "209710", "proc_code_", proc, "labor_cost_", "2"));
        assertTrue(page.body().contains("已存在该制程的标准工费明细"), "one cost a process and month");
        page = get("/forms/FrmProcStandardCost?submit=1&ym_=209710");
        assertTrue(page.body().contains(proc), "the cost is listed");
    }

    @Test
    void workInProgressCostAdjustmentPickedFromTheOrderLines() throws Exception {
        String ord = "MK" + KEY, product = "WF" + KEY, material = "WM" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'在制成品','S','个')", CORP, product);
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'在制材料','S','个')", CORP, material);
        update("insert into t_stock_part_detail(corp_no_,ym_,dept_code_,tb_no_,it_,part_code_,ba_code_,make_num_,in_num_,end_material_cost_) "
                + "values(?,209711,'D01',?,1,?,?,10,0,30)", CORP, ord, product, material);
        // The pick key joins order, line, product and material with backticks; the page offers it
        // and appendPartAdjust takes it back in tbNos.
        String item = ord + "`1`" + product + "`" + material;
        HttpResponse<String> page = get("/forms/FrmStockPartAdjust.append?submit=1&ym_=209711&tb_no_=" + ord);
        assertTrue(page.body().contains(item), "the order line's material can be picked");
        page = post("/forms/FrmStockPartAdjust.appendPartAdjust", Map.of("tbNos", item, "ym_", "209711"));
        assertTrue(page.body().contains("添加成功"), page.body());
        assertEquals(1, count("select count(*) from t_stock_part_adjust where corp_no_=? and ym_='209711' and tb_no_=? and ba_code_=?",
                CORP, ord, material));
        page = post("/forms/FrmStockPartAdjust.appendPartAdjust", Map.of("tbNos", item, "ym_", "209711"));
        assertTrue(page.body().contains("请不要重复添加"), "a material of an order line is adjusted once");
        // No tbNos at all.
        page = post("/forms/FrmStockPartAdjust.appendPartAdjust", Map.of("ym_", "209711"));
        assertTrue(page.body().contains("请先勾选导入的商品明细"), "nothing picked");
    }

    @Test
    void openingStockCostEditedOnItsPage() throws Exception {
        String part = "IC" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'期初件','S','个')", CORP, part);
        // Opening stock of 7 with every cost at 0.
        update("insert into t_stock_init_cost(corp_no_,ym_,part_code_,cw_code_,stock_,material_cost_,labor_cost_,make_cost_,other_cost_,amount_) "
                + "values(?,'209706',?,'总仓',7,0,0,0,0,0)", CORP, part);
        // The part is named in the query and its four costs are posted.
        HttpResponse<String> page = post("/forms/FrmStockInitCost.modify?code=" + part, Map.of("opera", "modify",
                "material_cost_", "2", "labor_cost_", "1", "make_cost_", "0.5", "other_cost_", "0.5"));
        assertTrue(page.body().contains("修改成功"), page.body());
        // 2 + 1 + 0.5 + 0.5 = 4 a unit; 7 × 4 = 28.
        assertEquals(1, count("select count(*) from t_stock_init_cost where corp_no_=? and part_code_=? and material_cost_=2 and amount_=28",
                CORP, part), "7 in stock at 4");
    }

    @Test
    void workInProgressOpeningAmountSavedFromTheGrid() throws Exception {
        String ord = "MI" + KEY, material = "MM" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'期初材料','S','个')", CORP, material);
        // Opening row for the order's material: 5 units with an amount of 0.
        update("insert into t_stock_part_init(corp_no_,ym_,tb_no_,it_,part_code_,make_num_,ba_code_,init_num_,init_amount_,total_num_) "
                + "values(?,'209706',?,1,?,10,?,5,0,10)", CORP, ord, material, material);
        HttpResponse<String> page = get("/forms/FrmStockPartInit?submit=1&tb_no_=" + ord);
        // The grid cell carries the row's key as data attributes, the values saveData needs back.
        assertTrue(page.body().contains("data-field=\"tb_no_\" data-value=\"" + ord + "\""), "the row carries its key");
        // The body row names the key fields tb_no_, it_ and ba_code_ with the new amount; the head
        // is left empty.
        String row = String.format("{\"head\":{},\"body\":[{\"tb_no_\":\"%s\",\"it_\":\"1\",\"ba_code_\":\"%s\",\"init_amount_\":\"12.5\"}]}",
                ord, material);
        page = post("/forms/FrmStockPartInit.saveData", Map.of("data", row));
        assertTrue(page.body().contains("\"result\":true"), page.body());
        assertEquals(1, count("select count(*) from t_stock_part_init where corp_no_=? and tb_no_=? and init_amount_=12.5", CORP, ord));
        // A body with no rows must be refused with its own message.
        page = post("/forms/FrmStockPartInit.saveData", Map.of("data", "{\"head\":{},\"body\":[]}"));
        assertTrue(page.body().contains("没有需要保存的数据"), page.body());

        // An open order picked before the month, with no receipt or return in it, opens with the picked quantity.
        String corp = "8" + Long.toString(System.nanoTime() % 100000000L), product = "WP" + KEY;
        // The product at price 0, the material at price 2.
        update("insert into PartInfo(CorpNo_,Code_,Desc_,InUP_) values(?,?,'在制品',0),(?,?,'期初材料',2)", corp, product, corp, material);
        update("insert into OrdH(CorpNo_,TBNo_,TBDate_,CusCode_,Status_) values(?,?,'2096-01-10','',1)", corp, ord);
        // Order line: 10 to make, none received, not finished.
        update("insert into OrdB(CorpNo_,TBNo_,It_,PartCode_,MKFinish_,MakeNum_,Final_,InNum_) values(?,?,1,?,0,10,1,0)", corp, ord, product);
        update("insert into BOMH(CorpNo_,TBNo_,Status_,Final_,CusCode_) values(?,?,1,1,'')", corp, "BW" + KEY);
        update("insert into BOMB(CorpNo_,TBNo_,PartCode_,Code_) values(?,?,?,?)", corp, "BW" + KEY, product, product);
        // One material a product, 1 per 1.
        update("insert into BOML1(CorpNo_,TBNo_,PartCode_,AssNum_,BaseNum_) values(?,?,?,1,1)", corp, "BW" + KEY, material);
        update("insert into TranC2H(CorpNo_,TBNo_,TB_,TBDate_,Status_) values(?,?,'BA','2096-02-10',1)", corp, "BA" + KEY);
        update("insert into TranC2B(CorpNo_,TBNo_,It_,PartCode_,OrdNo_,OrdIt_,Num_,Final_) values(?,?,1,?,?,1,6,1)", corp, "BA" + KEY, material, ord);
        // The opening job is put on the queue for that company; runPending then executes it.
        SpringBean.get(QueueStockPartInit.class).appendToLocal(new Handle(TestServer.session(corp)), new StockPartCostData("209603"));
        QueueConsumers.runPending();
        assertEquals(1, count("select count(*) from t_stock_part_init where corp_no_=? and ym_='209602' and tb_no_=? and ba_code_=? and init_num_=6 and init_amount_=12",
                corp, ord, material), "6 picked at 2");
    }

    /**
     * Writes a BOM with Status_ and Final_ 1: header, the product line in BOMB, and one component
     * at 1 per 1 in BOML1.
     */
    private static void bom(String tbNo, String product, String part) throws SQLException {
        update("insert into BOMH(CorpNo_,TBNo_,Status_,Final_,CusCode_) values(?,?,1,1,'')", CORP, tbNo);
        update("insert into BOMB(CorpNo_,TBNo_,PartCode_,Code_) values(?,?,?,?)", CORP, tbNo, product, product);
        update("insert into BOML1(CorpNo_,TBNo_,PartCode_,AssNum_,BaseNum_) values(?,?,?,1,1)", CORP, tbNo, part);
    }

    private static int level(String code) throws SQLException {
        // count returns the query's single number, here the part's BomLevel_.
        return count("select BomLevel_ from PartInfo where CorpNo_=? and Code_=?", CORP, code);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // The whole response is returned so tests can check the status code as well as the body.
        return TestServer.get(client, path);
    }

    private static HttpResponse<String> post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params);
    }
}
