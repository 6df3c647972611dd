/*
 * Drives the test server through pages, uploads and local service calls, and each test checks one
 * behaviour: import buttons and the expense template, search conditions, a fetch loop's cursor,
 * grid lines and their hidden lines, markup that code writes into cells, and the maker recorded on
 * new documents. signIn runs before every test. It creates a super user and the department,
 * suppliers, part and charge type the tests use. The keys carry RUN, so a rerun usually gets fresh
 * rows. get and post return the final address and the body together, and cell and message search
 * that text.
 */
package com.sytenix;

import static com.sytenix.TestServer.documentNo;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.FinanceServices;

/**
 * The framework stand-in as the pages meet it: buttons made without a field, conditions taken from a search,
 * the cursor after a fetch loop, grid lines and their values, the code's own markup in cells, and the maker of
 * a new document.
 */
class FrameworkPagesTest {
    /**
     * The clock in milliseconds modulo one million, zero-padded to six digits; e.g. 1712345678901
     * gives 678901, so SUP is USFA678901 and TYPE is USF6789011.
     */
    private static final String RUN = String.format("%06d", System.currentTimeMillis() % 1000000);
    /**
     * ISO form year-month-day, so substring(0, 7) is the year and month with a dash.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String SUP = "USFA" + RUN;
    private static final String TYPE = "USF" + RUN + "1";
    private static final String USER = "usf" + RUN;
    /**
     * One client shared by all tests, signed in once in signIn, so its cookies carry the session
     * for every page request.
     */
    private static HttpClient client;
    private static Handle handle;

    @BeforeAll
    static void signIn() throws Exception {
        // Reached before any insert or sign-in; the same base address prefixes every URI sent
        // below.
        TestServer.base();
        // a super user of this class: its documents and the categories it last used stay its own
        update("insert into sys_user(CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) values('100001',?,'界面',SHA2(?,256),1,1)",
                USER, USER);
        // The user also goes into UserInfo. sys_user stores SHA2(USER,256) as the password, which
        // is why signIn passes USER as both code and password.
        update("insert into UserInfo(CorpNo_,Code_,Name_,SuperUser_,Enabled_) values('100001',?,'界面',1,1)", USER);
        client = TestServer.client();
        TestServer.signIn(client, "100001", USER, USER);
        // Local service calls run under this session, as a super user of corp 100001, without
        // HTTP.
        handle = new Handle(new SimpleSession("100001", USER).setSuperUser(true));
        // The department and part P01 are inserted only when absent, so they are shared across
        // runs. The suppliers and the charge type carry RUN and are new each run.
        update("insert into dept (CorpNo_,Code_,Name_) select '100001','USFD','行政部' from dual"
                + " where not exists (select 1 from dept where CorpNo_='100001' and Code_='USFD')");
        // Two suppliers; SUP, the first, is the one the tests name.
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_) values"
                + "('100001',?,'甲','甲公司','CNY',13,0,30,0),('100001',?,'乙','乙公司','CNY',13,0,30,0)", SUP, "USFB" + RUN);
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) select '100001','P01','电阻','1K','个' from dual"
                + " where not exists(select 1 from PartInfo where CorpNo_='100001' and Code_='P01')");
        // TYPE is USF+RUN followed by 1, so the search text USF+RUN used in the search test is a
        // prefix of it.
        update("insert into t_charge_type(CorpNo_,Code_,Name_,Used_,IsVisible_,IsSpecialType_) values('100001',?,'快递费',1,1,0)",
                TYPE);
    }

    @Test
    void importButtonsPostAndTheExpenseTemplateIsReadBack() throws Exception {
        // get prefixes the final address, so these contains checks look at the page body after it.
        String page = get("/forms/TFrmPaidFY.importExcel");
        assertTrue(page.contains("name=\"exportTemplate\"") && page.contains("name=\"importFile\""), page);
        // exportTemplate=true asks for the template. The body is read as bytes because it is a
        // workbook parsed with jxl.
        HttpResponse<byte[]> template = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                + "/forms/TFrmPaidFY.importExcel?exportTemplate=true")).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The captions are the contents of the first row of the first sheet, in column order.
        String[] captions = Arrays.stream(jxl.Workbook.getWorkbook(new ByteArrayInputStream(template.body())).getSheet(0)
                .getRow(0)).map(jxl.Cell::getContents).toArray(String[]::new);
        // the template filled in under its own captions
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_,Used_,Disable_) values ('100001',?,?,'CNY',1,0)",
                "USF" + RUN, "USF户" + RUN);
        Map<String, String> line = Map.of("管理编号", "USF" + RUN, "付款日期", TODAY, "应付日期", TODAY, "部门代码", "USFD",
                "付款账户", "USF户" + RUN, "摘要", "快递费" + RUN, "金额", "12");
        // Each caption takes its value from line, or an empty cell when line has none, so the row
        // follows whatever column order the template has.
        String[] row = Arrays.stream(captions).map(caption -> line.getOrDefault(caption, "")).toArray(String[]::new);
        // The sheet built from captions and row is sent as fy.xls in field file1, with
        // importFile=true beside it.
        String result = TestServer.upload(client, "/forms/TFrmPaidFY.importExcel", Map.of("importFile", "true"), "file1",
                "fy.xls", TestServer.sheet(captions, row)).body();
        assertTrue(result.contains("导入成功！单号为:FY"), result);
        // The amount 12 is read back as text with four decimals. The row is found by Subject_,
        // which holds the summary given in the sheet.
        assertEquals("12.0000", value("select OriAmount_ from APDeptB where CorpNo_='100001' and Subject_=?", "快递费" + RUN));
    }

    @Test
    void searchesKeepTheirAliasedAndPrefixConditions() throws Exception {
        // two confirmed payment requests to the supplier, the one asked for by its number
        for (String tbNo : new String[] { "PFUSF" + RUN + "1", "PFUSF" + RUN + "2" }) {
            // Both requests are confirmed and their lines carry no AP number yet, so only the
            // TBNo_ condition tells them apart.
            update("insert into apcash_applyh(CorpNo_,TBNo_,ObjCode_,Status_,Final_,PayType_,TBDate_) values('100001',?,?,1,1,0,?)",
                    tbNo, SUP, TODAY);
            update("insert into apcash_applyb(CorpNo_,TBNo_,It_,Amount_,APStatus_,APNo_) values('100001',?,1,30,0,'')", tbNo);
        }
        DataSet list = FinanceServices.SvrAPCashApply.searchPFCanToAP.callLocal(handle, DataRow.of("ObjCode_", SUP,
                "TBNo_", "PFUSF" + RUN + "1")).dataOut();
        // A single row shows that the TBNo_ condition was kept alongside ObjCode_.
        assertEquals(1, list.size(), list.json());
        // a typed code finds the codes it begins
        DataSet types = FinanceServices.SvrChargeType.search.callLocal(handle, DataRow.of("SearchText_", "USF" + RUN))
                .dataOut();
        // locate succeeds only if the charge type whose code begins with the typed text is listed.
        assertTrue(types.locate("Code_", TYPE), types.json());
    }

    @Test
    void setWalkedByFetchIsNotTakenForEmpty() throws Exception {
        // A corp of its own, 7 followed by the last five digits of RUN (e.g. 678901 gives 778901),
        // so only this receipt enters its totals.
        String corp = "7" + RUN.substring(1);
        // One AR receipt of 70 dated now, so the card's current month should carry 70.
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,OriAmount_,Status_) values (?,'AR','AR1',now(),70,1)", corp);
        Handle other = new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
        // An empty DataSet is the whole input; the service works from the session's corp.
        DataSet card = new ServiceSign("SvrCardCashARAPAmount.execute").callLocal(other, new DataSet()).dataOut();
        // key_ is matched against the first seven characters of TODAY, the year and month. locate
        // also moves the cursor to that row.
        assertTrue(card.locate("key_", TODAY.substring(0, 7)), card.json());
        // Read from the row locate moved to, which shows the fetch loop left the set with its
        // rows.
        assertEquals(70.0, card.getDouble("value1_"));
    }

    @Test
    void gridLinesKeepTheirValuesAndHiddenLines() throws Exception {
        // a receipt line without a remark: its remark line is there, hidden, and the line's keys go with it
        String abNo = "ABUSF" + RUN;
        // One confirmed receipt of 88 with a single line and no remark.
        update("insert into TranA2H(CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,Currency_,ExRate_,TOriAmount_,"
                + "BoxAmount_,Tax_,CashAmount_,ToBill_,BillNo_) values('100001',?,'AB',?,?,1,1,1,'CNY',1,88,88,0,0,0,'')",
                abNo, SUP, TODAY);
        update("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,BoxOriAmount_,ToBill_,"
                + "BillNo_) values('100001',?,1,'P01','电阻','个',1,88,88,0,0,'')", abNo);
        // Year and month without the dash, six digits, as both ends of the page's range.
        String ym = TODAY.substring(0, 7).replace("-", "");
        String page = get("/forms/TFrmCheckAP.showTBDetail?supCode=" + SUP + "&ymFrom=" + ym + "&ymTo=" + ym);
        // Group 1 is the row number in tr<n>_0. Group 2 is the visible line holding a cell whose
        // data-value is abNo, and the (?!</tr>) guard keeps it inside one row. Group 3 is the
        // following tr<n>_1 row, which must carry display:none. DOTALL lets the match cross
        // newlines.
        Matcher line = Pattern.compile("<tr id=\"tr(\\d+)_0\">((?:(?!</tr>).)*data-value=\"" + abNo + "\".*?)</tr>"
                + "<tr id=\"tr\\1_1\" style=\"display:none\">(.*?)</tr>", Pattern.DOTALL).matcher(page);
        assertTrue(line.find() && line.group(3).contains("name=\"Remark_\""), page);
        // The TBNo_ and It_ sent back are the values the line's own cells carry, so a successful
        // save shows that the keys travel with the line.
        assertEquals(abNo + "-1、备注保存成功！", message(post("/forms/TFrmCheckAP.saveRemarkB", Map.of("data", "[{\"TBNo_\":\""
                + cell(line.group(2), "TBNo_") + "\",\"It_\":\"" + cell(line.group(2), "It_") + "\",\"Remark_\":\"少一箱\"}]"))));
        assertEquals("少一箱", value("select Remark_ from TranA2B where CorpNo_='100001' and TBNo_=?", abNo));

        // a grid made without an id is the page's grid, and its date cell written by code gives its value
        String code = "U" + RUN.substring(RUN.length() - 2);
        post("/forms/FrmCurrencyRate.append", Map.of("opera", "save", "Code_", code, "Name_", "币" + RUN, "Point_", "2",
                "Remark_", ""));
        // This post names no currency and relies on the append just before it, so the order of the
        // two posts matters.
        post("/forms/FrmCurrencyRate.appendBody", Map.of("effectDate", TODAY, "rate", "6.85"));
        page = get("/forms/FrmCurrencyRate.modify?code=" + code);
        assertTrue(page.contains("<div id=\"grid\""), page);
        // It_ and EffectDate_ come from the first cells of those fields on the page, so the save
        // targets the line just appended and changes only its rate from 6.85 to 7.1.
        String saved = post("/forms/FrmCurrencyRate.saveData", Map.of("data", "{\"head\":{},\"body\":[{\"It_\":\""
                + cell(page, "It_") + "\",\"EffectDate_\":\"" + cell(page, "EffectDate_") + "\",\"Rate_\":\"7.1\"}]}"));
        assertEquals("保存成功！", message(saved));
        // Rate_ is read back with six decimals.
        assertEquals("7.100000", value("select Rate_ from currencyb where CorpNo_='100001' and Code_=?", code));
    }

    @Test
    void codesOwnMarkupIsWrittenAsMarkup() throws Exception {
        // a voucher of a month long closed, so no balance rebuilt by other tests reads it
        String acNo = "ACUSF" + RUN;
        // The same day serves as TBDate_ and as both ends of the search range.
        String day = "2001-01-15";
        update("insert into AC_TranH(CorpNo_,TBNo_,TB_,TBDate_,It_,Status_,Final_,AppUser_) values('100001',?,'AC',?,1,1,1,?)",
                acNo, day, USER);
        // A balanced voucher: 100 debit to 1001 and 100 credit to 6001, the first line described
        // as 收现金.
        update("insert into AC_TranB(CorpNo_,TBNo_,It_,Pit_,AccCode_,Name_,DrAmount_,CrAmount_,Desc_,Final_)"
                + " values('100001',?,1,1,'1001','库存现金',100,0,'收现金',1),('100001',?,2,1,'6001','收入',0,100,'收入',1)", acNo, acNo);
        String page = get("/forms/FrmAccEntry?submit=search&TBNo_=" + acNo + "&TBDate_From=" + day + "&TBDate_To=" + day);
        // The description must arrive inside the nowrap span followed by <br/>, exactly as that
        // markup, not as escaped text.
        assertTrue(page.contains("<span style='white-space: nowrap'>收现金</span><br/>"), page);
    }

    @Test
    void newDocumentsRecordTheirMaker() throws Exception {
        // Opening appendHead creates the claim; documentNo takes its ER number from the address
        // and page.
        String erNo = documentNo(get("/forms/FrmChargeReimbursed.appendHead"), "ER");
        assertEquals(USER, value("select AppUser_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", erNo));
        // The office-supply document is opened for supplier SUP and must also record USER.
        String fcNo = documentNo(get("/forms/FrmChargeTranFC.appendHead?code=" + SUP), "FC");
        assertEquals(USER, value("select AppUser_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", fcNo));
        // the maker's next claim starts with the category of the last one confirmed
        update("update t_charge_reimbursed_h set Final_=1 where CorpNo_='100001' and TBNo_=?", erNo);
        // The first claim is made final and its lines take TYPE, which makes it the user's last
        // confirmed claim.
        update("update t_charge_reimbursed_b set ExpenseCode_=? where CorpNo_='100001' and TBNo_=?", TYPE, erNo);
        String next = documentNo(get("/forms/FrmChargeReimbursed.appendHead"), "ER");
        // The new claim's body must start with TYPE, copied from that confirmed claim.
        assertEquals(TYPE, value("select ExpenseCode_ from t_charge_reimbursed_b where CorpNo_='100001' and TBNo_=?", next));
    }

    /** The value a cell of the field carries for the page scripts (the first such cell of the text). */
    private static String cell(String html, String field) {
        // data-value must follow data-field after exactly one space. Without a match, the test
        // fails with the field name and the whole text.
        Matcher m = Pattern.compile("data-field=\"" + field + "\" data-value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), field + ": " + html);
        return m.group(1);
    }

    /** The message of a page, or the message of a JSON answer. */
    private static String message(String body) {
        // Two alternatives: the text of an element whose attribute ends in page-message, or the
        // string after "message": in JSON. Group 1 is trimmed, group 2 is returned unchanged, and
        // no match gives an empty string.
        Matcher m = Pattern.compile("page-message\"[^>]*>([^<]*)|\"message\":\"([^\"]*)\"").matcher(body);
        return !m.find() ? "" : m.group(1) != null ? m.group(1).trim() : m.group(2);
    }

    /** The address the redirects ended at, and the page. */
    private static String get(String path) throws Exception {
        HttpResponse<String> resp = TestServer.get(client, path);
        // resp.uri() is the address after any redirects, so a test can see where it landed as well
        // as what it shows.
        return resp.uri() + "\n" + resp.body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        // Same shape as get: final address, newline, body.
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.uri() + "\n" + resp.body();
    }
}
