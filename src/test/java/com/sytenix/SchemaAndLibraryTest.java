package com.sytenix;

import static com.sytenix.TestServer.message;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.FinanceServices;

/**
 * What rests on the schema, entities and library: a column the SQL reads, columns that start at 0,
 * the SQL Server functions the code's SQL calls, the numbering of accounting objects, an asset's value increase as a
 * number, the employee of a user, the totals row of the income statement.
 */
class SchemaAndLibraryTest {
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static HttpClient client;
    private static Handle handle;

    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
        handle = new Handle(TestServer.session());
    }

    @Test
    void receiptsOfAPurchaseOrderListTheirConfirmedLines() throws Exception {
        String purNo = "DFDA" + RUN, abNo = "DFAB" + RUN;
        update("insert into PurH (CorpNo_,TBNo_,ManageNo_) values ('100001',?,?)", purNo, "DFM" + RUN);
        update("insert into PurB (CorpNo_,TBNo_,It_,Num_,PartCode_,Desc_) values ('100001',?,1,10,'DFP1','螺丝')", purNo);
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,Final_,Status_,TBDate_) values ('100001',?,'AB',1,1,now())", abNo);
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PurNo_,PurIt_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,Final_)"
                + " values ('100001',?,1,?,1,'DFP1','螺丝',4,2.5,10,1)", abNo, purNo);
        String page = get("/forms/TFrmPaidAP.showABDetail?purNo=" + purNo);
        assertTrue(page.contains(abNo) && page.contains("DFM" + RUN), page);
    }

    @Test
    void newDraftBookAndInvoiceStartAtZero() throws Exception {
        ServiceSign draft = new ServiceSign("SvrSimpleBookKeeping.getDraftNo");
        String bookNo = draft.callLocal(handle, new DataRow()).elseThrow().head().getString("BookNo_");
        assertEquals(bookNo, draft.callLocal(handle, new DataRow()).elseThrow().head().getString("BookNo_"));
        String sup = "DFS" + RUN;
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values ('100001',?,?,?)", sup, "二供" + RUN,
                "二号供应商" + RUN);
        get("/forms/FrmTranCPInvoice.appendHead?code=" + sup);
        String ivNo = value("select TBNo_ from t_invoice_h where CorpNo_='100001' and ObjCode_=?", sup);
        String today = LocalDate.now().toString();
        DataSet list = FinanceServices.SvrTranCPInvoice.search.callLocal(handle, DataRow.of("TBDate_From", today,
                "TBDate_To", today, "ObjCode_", sup, "IsRed_", false)).elseThrow();
        assertTrue(list.locate("TBNo_", ivNo), list.json());
    }

    @Test
    void priorMonthBalancesCopiedThroughTheSqlServerFunctions() throws Exception {
        String acc = "DF3" + RUN;
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,DrAmount_,CrAmount_,ProfitAmount_,EndAmount_)"
                + " values ('100001','199001',?,0,40,0,0,40)", acc);
        new ServiceSign("TAppHistoryGetEveryday.CopyFromPriorMonth").callLocal(handle,
                DataRow.of("PriorMonth", "199001", "YearMonth", "199002")).elseThrow();
        String sql = "select %s from AC_Amount2 where CorpNo_='100001' and YM_='199002' and AccCode_=?";
        assertEquals("40.0000", value(String.format(sql, "InitAmount_"), acc));
        assertEquals(36, value(String.format(sql, "UpdateKey_"), acc).length());
    }

    @Test
    void supplierBecomesAnObjectInUse() throws Exception {
        String sup = "DFO" + RUN, name = "三号供应商" + RUN;
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values ('100001',?,?,?)", sup, "三供" + RUN, name);
        assertEquals("添加成功！", message(post("/forms/FrmAccountingObj", Map.of("opera", "add", "code_", sup,
                "name_", name, "obj_type_", "2", "Remark_", ""))));
        String obj = value("select ObjCode_ from supinfo where CorpNo_='100001' and Code_=?", sup);
        assertEquals("1", value("select used_ from ac_accounting_obj where corp_no_='100001' and code_=?", obj));
        assertTrue(get("/forms/FrmAccountingObj?submit=1&used_=1&obj_type_=&SearchText_=" + obj)
                .contains("供应商/" + name + "(" + sup + ")"));
    }

    @Test
    void increaseOfOriginalValueAddsUp() throws Exception {
        String name = "DF设备" + RUN;
        assertEquals("添加成功！", message(post("/forms/FrmWareClassRecord.append", Map.of("opera", "append",
                "ClassName_", name, "FAAccCode_", "1601", "CrAccCode_", "1602", "DrAccCode_", "6602"))));
        String code = value("select Code_ from ware_class_record where CorpNo_='100001' and ClassName_=?", name);
        assertEquals("添加成功！", message(post("/forms/FrmWareClass.append", Map.of("opera", "append", "Code_", code,
                "WareName_", name, "Unit_", "台", "AssetType_", "1", "DeprecationMethod_", "1", "ServiceLife_", "12",
                "SalvageValuePercent_", "0.05"))));
        String classCode = value("select ClassCode_ from ware_class where CorpNo_='100001' and WareName_=?", name);
        Map<String, String> card = new HashMap<>(Map.of("opera", "append", "DeptCode_", "D01", "WareCode_", classCode,
                "Code_", code, "OriginalValue_", "12000", "Num_", "1", "AssetType_", "1", "DeprecationMethod_", "1",
                "ServiceLife_", "12", "SalvageValuePercent_", "0.05"));
        card.putAll(Map.of("FAAccCode_", "1601", "DrAccCode_", "6602", "CrAccCode_", "1602", "IncMethod_", "直接购入",
                "InDate_", LocalDate.now().withDayOfMonth(1).toString()));
        String assetNo = match("assetNo=([0-9A-Za-z]+)", post("/forms/FrmWareCardManage.append", card));
        match("tbNo=(PZ\\d+)", get("/forms/FrmWareTranPZ.appendHead", true));
        post("/forms/FrmWareTranPZ.appendBody", Map.of("chkPartCode", assetNo));
        post("/forms/FrmWareTranPZ.saveData", Map.of("data", "{\"head\":{\"dept_code_\":\"D01\",\"user_code_\":"
                + "\"P001\",\"change_method_\":0},\"body\":[{\"it_\":1,\"after_value_\":\"13000\"}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "1"))));
        assertEquals("1000.0000", value("select OriginalInc_ from ware_info where CorpNo_='100001' and AssetNo_=?",
                assetNo));
    }

    @Test
    void purchaseRequestTakesTheUsersEmployee() throws Exception {
        String user = "df" + RUN, hCode = "DFH" + RUN;
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_,HCode_) values"
                + " ('100001',?,'请购员',SHA2('df123',256),1,1,?)", user, hCode);
        HttpClient own = TestServer.client();
        TestServer.signIn(own, "100001", user, "df123");
        String fbNo = match("tbNo=(FB\\d+)", TestServer.get(own, "/forms/FrmWareTranFB.appendHead?deptCode=D01").uri()
                .toString());
        assertEquals(hCode, value("select UserCode_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo));
    }

    @Test
    void incomeStatementKeepsItsLastAccountBesideTheTotals() throws Exception {
        String first = "DF7" + RUN, last = "DF8" + RUN;
        update("insert into AccType2 (CorpNo_,Code_,Name_,Level_,Children_,PCode_) values ('100001',?,?,1,0,''),"
                + "('100001',?,?,1,0,'')", first, "销售费用" + RUN, last, "办公费" + RUN);
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,DrAmount_,CrAmount_,ProfitAmount_,EndAmount_)"
                + " values ('100001','199003',?,0,30,0,0,30),('100001','199003',?,0,70,0,0,70)", first, last);
        // a user of its own: the page keeps the months searched for the user who searched
        String user = "dfi" + RUN;
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) values"
                + " ('100001',?,'会计',SHA2('df123',256),1,1)", user);
        HttpClient own = TestServer.client();
        TestServer.signIn(own, "100001", user, "df123");
        String page = TestServer.get(own, "/forms/TSchIncomeStatement?submit=search&YMFrom_=199003&YMTo_=199003")
                .body();
        assertTrue(page.contains("办公费" + RUN), page);
        assertTrue(page.contains("借方合计：<strong>100</strong>"), page);
    }

    private static String match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    /** With location: the address the redirects ended at, and the page. */
    private static String get(String path, boolean location) throws Exception {
        HttpResponse<String> resp = TestServer.get(client, path);
        return resp.uri() + "\n" + resp.body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.uri() + "\n" + resp.body();
    }
}
