/*
 * Exercises the cost, expense and fixed-asset features of the running program from outside. Tests
 * insert their own rows with the update helper, or post a form. They then call a page over the
 * signed-in HTTP client, or a service in-process through ServiceSign.callLocal. They check the
 * returned page, data set or the rows left in the tables. Where work is deferred,
 * QueueConsumers.runPending drains the queue before anything is read. Codes carry the per-run KEY
 * suffix, and tests that need a company with no other rows take one from other().
 */
package com.sytenix.cost;

import static com.sytenix.TestServer.count;
import static com.sytenix.TestServer.object;
import static com.sytenix.TestServer.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import com.sytenix.TestServer;
import site.diteng.common.sign.FinanceServices;

/**
 * Details of the cost, fixed-asset and expense code: the carry-over to pending vouchers, the
 * assembly replenishment in the weighted average, the piece-rate report's document filter, the opening cost
 * import's warehouse, the expense category card's amounts, the asset category's duplicate name, the
 * fixed-asset ledger's accounts and the export links of four report pages.
 */
class CostPaChargeDetailsTest {
    /**
     * Company the shared session works for; rows written by page calls are looked up under it.
     */
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Clock-based suffix in base 36, so codes written by one run don't clash with rows left by an
     * earlier run against the same database.
     */
    private static final String KEY = "CS" + Long.toString(System.nanoTime(), 36).toUpperCase();
    /**
     * One signed-in session, set once in start and used by every get and post.
     */
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        client = TestServer.signedIn();
    }

    @Test
    void carryOverLeavesItsPendingVouchers() throws Exception {
        // Month 209512 is recorded as locked for the company; in that state the test expects the
        // carry-over page to report that it is running.
        update("insert into ACLockedSet(CorpNo_,YM_,Locked_) values(?,'209512',1)", CORP);
        // One AB cost total of 100 for 10 units, with to_acc_ 0, is the row the carry-over has to
        // turn into a voucher.
        update("insert into t_tb_cost_total(corp_no_,ym_,tb_,cost_amount_,cost_num_,to_acc_) values(?,'209512','AB',100,10,0)", CORP);
        String page = get("/forms/FrmStockCostTotal.createAcc?ym_=209512");
        assertTrue(page.contains("正在结转中"), page);
        // The source row's number joins FD, the document type AB and the month 209512, and it must
        // still have state_ 0, not posted.
        assertEquals(1, count("select count(*) from ac_source_data where corp_no_=? and tb_no_='FDAB209512' and state_=0", CORP));
    }

    @Test
    void assemblyReplenishmentEntersTheWeightedAverage() throws Exception {
        // A company of its own, so only this test's part and documents enter the weighted average.
        Handle other = other();
        String corp = other.getCorpNo(), part = "AL" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_,Classify_) values(?,?,'补货件','S','个',0,0)", corp, part);
        // Opening stock for the part: 10 units worth 100 in total.
        update("insert into t_stock_init_cost(corp_no_,ym_,part_code_,cw_code_,stock_,material_cost_,labor_cost_,make_cost_,other_cost_,amount_) "
                + "values(?,'209901',?,'总仓',10,10,0,0,0,100)", corp, part);
        // A posted AL header (Status_ 1) and its line add 10 more units worth 60, so the month
        // holds 20 units worth 160.
        update("insert into TranD2H(CorpNo_,TBNo_,TB_,TBDate_,Status_) values(?,?,'AL','2099-01-10',1)", corp, "AL" + KEY);
        update("insert into TranD2B(CorpNo_,TBNo_,It_,Type_,PartCode_,Num_,OriAmount_) values(?,?,1,1,?,10,60)", corp, "AL" + KEY, part);
        // The cost run for 209901 is asked in-process; the queue is drained next so its steps
        // finish before the total is read.
        new ServiceSign("SvrStockCost.costCalculate").callLocal(other, DataRow.of("ym_", "209901")).elseThrow();
        QueueConsumers.runPending();
        assertEquals(8, ((Number) object("select WAP_ from t_stock_cost_total where corp_no_=? and ym_='209901' and part_code_=?",
                corp, part)).doubleValue(), "(100 + 60) / 20");
    }

    @Test
    void pieceRateReportFiltersByReportNumber() throws Exception {
        // The part's code doubles as its description.
        String part = "PP" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,?,'S','个')", CORP, part, part);
        // Two reports of the same part, month and department differ only in their numbers, so the
        // filter alone keeps OB off the page.
        for (String tb : new String[] { "OA" + KEY, "OB" + KEY })
            update("insert into t_stock_process_detail(corp_no_,ym_,tb_no_,it_,part_code_,dept_code_,cal_type_,num_,labor_cost_) "
                    + "values(?,209602,?,1,?,'D01',1,1,1)", CORP, tb, part);
        String page = get("/forms/FrmStockProcPiece?submit=1&ym_=209602&tb_no_=OA" + KEY);
        // The form must name its field tb_no_, or the filter sent in the query would not reach the
        // search.
        assertTrue(page.contains("name=\"tb_no_\""), "the 报工单号 field is the one the service reads");
        assertTrue(page.contains("OA" + KEY), page);
        assertFalse(page.contains("OB" + KEY), "the other report is left out");
    }

    @Test
    void openingCostImportCarriesTheWarehouse() throws Exception {
        String part = "IC" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) values(?,?,'导入期初件','S','个')", CORP, part);
        update("insert into t_stock_init_cost(corp_no_,ym_,part_code_,cw_code_,stock_,material_cost_,labor_cost_,make_cost_,other_cost_,amount_) "
                + "values(?,'209706',?,'总仓',4,0,0,0,0,0)", CORP, part);
        // Uploads a one-row sheet built in memory for the part and warehouse of the existing
        // opening row, with material 5 and labour 0.5.
        String page = TestServer.upload(client, "/forms/FrmStockInitCost.importExcel", Map.of(), "file", "init.xls",
                TestServer.sheet(new String[] { "*商品编号", "*仓别", "材料成本", "人工成本" },
                        new String[] { part, "总仓", "5", "0.5" })).body();
        assertTrue(page.contains("共 1 笔，导入成功 1 笔，失败 0 笔"), page);
        // Material 5 plus labour 0.5 gives 5.5 a unit; the stock of 4 already on the row makes 4 ×
        // 5.5 = 22, so the amount is rebuilt from the imported costs.
        assertEquals(1, count("select count(*) from t_stock_init_cost where corp_no_=? and part_code_=? and material_cost_=5 and amount_=22",
                CORP, part), "4 in stock at 5.5");
    }

    @Test
    void categoryCardKeepsTheFraction() throws Exception {
        // A company of its own, so the card's total holds only this one reimbursement.
        Handle other = other();
        update("insert into t_charge_reimbursed_h(CorpNo_,TBNo_,TBDate_,Status_) values(?,?,?,1)", other.getCorpNo(), "ER" + KEY,
                java.time.LocalDate.now().toString()); // the card's month is the program's clock, not the database's
        update("insert into t_charge_reimbursed_b(CorpNo_,TBNo_,It_,ExpenseCode_,Amount_) values(?,?,1,'F001',177.6)",
                other.getCorpNo(), "ER" + KEY);
        // The card service takes an empty data set as input; the test reads back its value field.
        DataSet card = new ServiceSign("SvrCardChargeTypeERAmount.execute").callLocal(other, new DataSet()).elseThrow();
        // 177.6 must come back with its fraction; the 0.001 delta only absorbs floating-point
        // error.
        assertEquals(177.6, card.getDouble("value"), 0.001);
    }

    @Test
    void assetCategoryNameIsUnique() throws Exception {
        // The same form map is posted twice, so the second post repeats the name and every
        // account.
        Map<String, String> category = Map.of("opera", "append", "ClassName_", "类" + KEY, "FAAccCode_", "1601",
                "CrAccCode_", "1602", "DrAccCode_", "6602");
        assertTrue(post("/forms/FrmWareClassRecord.append", category).contains("添加成功！"));
        assertTrue(post("/forms/FrmWareClassRecord.append", category).contains("类别名称已存在"));
        // The refused second post must not leave a second row behind.
        assertEquals(1, count("select count(*) from ware_class_record where CorpNo_=? and ClassName_=?", CORP, "类" + KEY));
    }

    @Test
    void fixedAssetLedgerShowsTheFixedAssetAccount() throws Exception {
        Handle other = other();
        String corp = other.getCorpNo();
        // Each account code the category refers to gets a row in the company's account table,
        // named after its own code.
        for (String acc : new String[] { "1601", "1602", "1603", "6602" })
            update("insert into AccType2(CorpNo_,Code_,Name_) values(?,?,?)", corp, acc, acc);
        // Category 101 points its fixed-asset account at 1601, the account both voucher lines
        // below are posted to.
        update("insert into ware_class_record(CorpNo_,Code_,ClassName_,FAAccCode_,CrAccCode_,DrAccCode_,MrAccCode_) "
                + "values(?,'101','设备','1601','1602','6602','1603')", corp);
        // A final voucher dated inside the range the ledger is asked for.
        update("insert into AC_TranH(CorpNo_,TBNo_,It_,TBDate_,Final_) values(?,?,1,'2095-03-05',1)", corp, "AC" + KEY);
        update("insert into AC_TranB(CorpNo_,TBNo_,It_,Pit_,AccCode_,Name_,DrAmount_,CrAmount_,Final_) values(?,?,1,1,'1601','购入设备',15000,0,1)",
                corp, "AC" + KEY);
        // a part returned in the same voucher: debit and credit on the one account
        update("insert into AC_TranB(CorpNo_,TBNo_,It_,Pit_,AccCode_,Name_,DrAmount_,CrAmount_,Final_) values(?,?,2,1,'1601','退回部件',0,3000,1)",
                corp, "AC" + KEY);
        // ClassName_ is given the category code 101.
        ServiceSign svr = FinanceServices.SvrWareInfo.downloadWareDetailAccount.callLocal(other,
                DataRow.of("ClassName_", "101", "StartDate", "2095-03-01", "EndDate", "2095-03-31"));
        assertTrue(svr.isOk(), svr.message());
        DataSet ledger = svr.dataOut();
        assertTrue(ledger.locate("AccNo_", "AC" + KEY), "the posted voucher is in the ledger");
        // The ledger row was located by voucher number above, so these reads are from that row.
        assertEquals(15000, ledger.getDouble("OriginalDrAmount_"), "as 原值 debit");
        assertEquals(3000, ledger.getDouble("OriginalCrAmount_"));
        // 15000 debit less 3000 credit leaves 12000.
        assertEquals(12000, ledger.getDouble("OriginalAmount_"), "the balance takes both sides");
        // No line touches any account but 1601, so the depreciation credit stays 0.
        assertEquals(0, ledger.getDouble("DeprecationCrAmount_"));
    }

    @Test
    void reportPagesOfferTheirExports() throws Exception {
        // a sales return's profit rate is a percentage; a customer served by two salespersons is listed once for each
        String part = "RP" + KEY, cus = "K" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_) values(?,?,'退货件')", CORP, part);
        // One customer on two lines: AG sold at 100 against a cost of 80 by S1, BC at 50 against
        // 40 by S2.
        update("insert into t_stock_cost_detail(corp_no_,ym_,tb_,tb_no_,it_,obj_code_,sales_code_,part_code_,num_,out_amount_,cost_amount_) "
                + "values(?,'209603','AG',?,1,?,'S1',?,1,100,80),(?,'209603','BC',?,1,?,'S2',?,1,50,40)",
                CORP, "AG" + KEY, cus, part, CORP, "BC" + KEY, cus, part);
        // Each service call gets a new handle on the shared company's session.
        DataSet lines = FinanceServices.SvrProSalesStatistics.search.callLocal(new Handle(TestServer.session()),
                DataRow.of("ym_", "209603", "part_code_", part)).elseThrow();
        assertTrue(lines.locate("tb_", "AG"));
        // The AG row earns 20 on 100, and the test expects that rate as -20.
        assertEquals(-20, lines.getDouble("profitRate"));
        assertEquals(2, FinanceServices.SvrProSalesStatistics.searchCus.callLocal(new Handle(TestServer.session()),
                DataRow.of("YM_", "209603", "cusCode_", cus)).elseThrow().size());
        // Each entry gives the page, its export method and the query to open the page with; the
        // last page opens with no query.
        String[][] pages = { { "FrmStockPartTotal", "exportList", "?submit=1&ym_=209603" },
                { "FrmStockPartDetail", "exportList", "?submit=1&ym_=209603" },
                { "FrmSaleCostProduceDetail", "exportList", "?submit=1&ym_=209603" }, { "FrmWareShareTotal", "export", "" } };
        for (String[] p : pages) {
            // The export link is found in the page's HTML as the page and method names followed by
            // a query up to the next quote.
            Matcher link = Pattern.compile(p[0] + "\\." + p[1] + "\\?[^\"']+").matcher(get("/forms/" + p[0] + p[2]));
            assertTrue(link.find(), p[0] + " offers its export");
            get("/forms/" + link.group().replace("&amp;", "&"));
            // The export runs from the queue; draining it lets the newest export row for this page
            // and method reach Status_ 1.
            QueueConsumers.runPending();
            assertEquals("1", TestServer.value("select Status_ from s_export_file where CorpNo_=? and FuncCode_=? order by UID_ desc limit 1",
                    CORP, p[0] + "." + p[1]), p[0]);
        }
    }

    @Test
    void salesLineExpectsItsQuantityAtTheOrderCost() throws Exception {
        String part = "EX" + KEY;
        update("insert into PartInfo(CorpNo_,Code_,Desc_) values(?,?,'预期件')", CORP, part);
        update("insert into t_stock_cost_detail(corp_no_,ym_,tb_,tb_no_,it_,obj_code_,part_code_,num_,out_amount_,cost_amount_) "
                + "values(?,'209605','BC',?,1,'C1',?,3,200,30)", CORP, "BC" + KEY, part);
        update("insert into TranB1B(CorpNo_,TBNo_,It_,PartCode_,Num_,OrdNo_,OrdIt_) values(?,?,1,?,3,?,1)", CORP, "BC" + KEY, part, "OD" + KEY);
        update("insert into OrdB(CorpNo_,TBNo_,It_,PartCode_,Num_,CostUP_) values(?,?,1,?,3,12.5)", CORP, "OD" + KEY, part);
        DataSet lines = FinanceServices.SvrProSalesStatistics.search.callLocal(new Handle(TestServer.session()),
                DataRow.of("ym_", "209605", "part_code_", part)).elseThrow();
        assertEquals(37.5, lines.getDouble("expectAmount"), 0.001, "3 at the order's cost of 12.5");
        assertEquals(-7.5, lines.getDouble("expectDiff"), 0.001);
    }

    private static Handle other() {
        // A company number built from the clock with a leading 7, so the caller works in a company
        // that holds none of the shared company's rows.
        String corp = "7" + Long.toString(System.nanoTime() % 100000000L);
        return new Handle(TestServer.session(corp));
    }

    private static String get(String path) throws Exception {
        // Only the body is needed by callers; the status code is not checked.
        return TestServer.get(client, path).body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params).body();
    }
}
