/*
 * Drives the add flows of several documents end to end through their picker pages, using one
 * signed-in HTTP client. The seed method inserts the customers, member card, supplier, department
 * and staff that the pickers list. Each insert skips its rows when the first code already exists,
 * so the class can run again against the same database. Each test first requests a flow's
 * appendStep1 page, then searches a picker and follows the 选择 link of a seeded row. The number of
 * the new document comes from the modify URL the redirects end on, and the database is checked
 * with value queries. get and post send every request through the one shared client, so its
 * cookies carry the flow from call to call.
 */
package com.sytenix.ap;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

/**
 * The pages the add steps and links lead to: the pickers (customers, member cards, suppliers, departments,
 * staff, complaints) walked from the list to the new document, the AP invoice requests and the statement types.
 */
class PickersPagesTest {
    /**
     * Corp number of the test server, bound to every placeholder of the seed inserts and of the
     * inserts made inside tests.
     */
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Set once in seed and shared by all tests; each flow relies on the pages the same client
     * requested earlier.
     */
    private static HttpClient client;

    /**
     * The union-all inserts check only their first code in "not exists", so both rows of such a
     * pair are added together or neither is.
     */
    @BeforeAll
    static void seed() throws Exception {
        client = TestServer.signedIn();
        // Two customers that differ only in SalesMode_: PPTC1 has 0 and PPTC2 has 1. The EA and RB
        // tests rely on this split.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,ObjType_,TaxRate_)"
                + " select * from (select ? a,'PPTC1' b,'批发客户' c,'批发客户' d,'CNY' e,0 f,'' g,0 h"
                + " union all select ?,'PPTC2','零售客户','零售客户','CNY',1,'',0) x"
                + " where not exists (select 1 from cusinfo where Code_='PPTC1')", CORP, CORP);
        // The card belongs to PPTC2, the sales-mode-1 customer, which is the one the member card
        // test picks.
        update("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_) select ?,'PPTV1','会员甲','PPTC2',0 from dual"
                + " where not exists (select 1 from vipcard where Code_='PPTV1')", CORP);
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_) select ?,'PPTS1','选择供应商',"
                + "'选择供应商','CNY',13,0 from dual where not exists (select 1 from supinfo where Code_='PPTS1')", CORP);
        update("insert into dept (CorpNo_,Code_,Name_) select ?,'PPTD1','选择部门' from dual"
                + " where not exists (select 1 from dept where Code_='PPTD1')", CORP);
        // Both staff belong to department PPTD1, seeded just above; the staff test picks PPTE1 as
        // giver and PPTE2 as receiver.
        update("insert into phr (CorpNo_,Code_,Name_,DeptCode_,WorkStatus_)"
                + " select * from (select ? a,'PPTE1' b,'交接人' c,'PPTD1' d,1 e union all select ?,'PPTE2','接收人','PPTD1',1) x"
                + " where not exists (select 1 from phr where Code_='PPTE1')", CORP, CORP);
    }

    @Test
    void customerPickerListsTheCustomersOfTheSalesModeAndLeadsToTheNewDocument() throws Exception {
        get("/forms/TFrmPaidEA.appendStep1");
        // The search text PPTC matches both seeded customers, so only the sales-mode filter can
        // keep PPTC2 out of the list.
        String page = get("/forms/SelectCusInfo?submit=1&SearchText_=PPTC").body();
        // EA asks for the customers of sales mode 0 only
        assertTrue(page.contains("TFrmPaidEA.appendStep2?code=PPTC1"), page);
        assertFalse(page.contains("code=PPTC2"), page);
        // pick returns a link such as "TFrmPaidEA.appendStep2?code=PPTC1"; following it must end
        // on the new EA document's modify page.
        String tbNo = documentNo(get("/forms/" + pick(page, "PPTC1")), "EA");
        // The EA flow stores the chosen customer's code in APDeptH.DeptCode_.
        assertEquals("PPTC1", value("select DeptCode_ from APDeptH where TBNo_=?", tbNo));
    }

    @Test
    void memberCardPickerFollowsARetailCustomer() throws Exception {
        get("/forms/TFrmPaidRB.appendStep1");
        // Picking PPTC2 does not create a document yet; it returns a second step page that lists
        // the customer's member cards.
        String page = get("/forms/" + pick(get("/forms/SelectCusInfo?submit=1&SearchText_=PPTC").body(), "PPTC2")).body();
        assertTrue(page.contains("第2步:选择会员"), page);
        String tbNo = documentNo(get("/forms/" + pick(page, "PPTV1")), "RB");
        assertEquals("PPTV1", value("select CardNo_ from APDeptH where TBNo_=?", tbNo));
        get("/forms/TFrmPaidRB.appendStep1"); // forgets the card, as the other classes' direct appendHead expects
    }

    @Test
    void supplierPickerLeadsToTheNewStatement() throws Exception {
        get("/forms/FrmTranCPBill.appendStep1");
        // The search text here is Chinese, so enc URL-encodes it as UTF-8; the ASCII searches
        // elsewhere are sent as they are.
        String page = get("/forms/SelectSupInfo?submit=1&SearchText_=" + enc("选择供应")).body();
        String tbNo = documentNo(get("/forms/" + pick(page, "PPTS1")), "CP");
        assertEquals("PPTS1", value("select SupCode_ from cpbillh where TBNo_=?", tbNo));
    }

    @Test
    void departmentPickerGivesTheExpenseItsDepartment() throws Exception {
        // A bank with Used_=1 is added because the FY flow sends the user to the bank picker after
        // the department step.
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_,Used_) select ?,'PPTB1','PPTB1','CNY',1 from dual"
                + " where not exists (select 1 from scmbank where Code_='PPTB1')", CORP);
        get("/forms/TFrmPaidFY.appendStep1");
        String link = pick(get("/forms/SelectDeptInfo?submit=1&SearchText_=PPTD").body(), "PPTD1");
        // The department picker must link back to FY step 2 with a deptCode parameter, not a code
        // parameter.
        assertEquals("TFrmPaidFY.appendStep2?deptCode=PPTD1", link);
        // Following that link must redirect to the bank picker; that page is not parsed here.
        assertTrue(get("/forms/" + link).uri().getPath().endsWith("/SelectBankInfo"));
        // The bank step is done by calling appendHead directly with the seeded bank code.
        String tbNo = documentNo(get("/forms/TFrmPaidFY.appendHead?code=PPTB1"), "FY");
        assertEquals("PPTD1", value("select DeptCode_ from APDeptH where TBNo_=?", tbNo));
    }

    @Test
    void staffPickerTakesTheGiverThenTheReceiver() throws Exception {
        get("/forms/FrmChargeTranRM.appendStep1");
        String page = get("/forms/" + pick(get("/forms/SelectStaff?submit=1&SearchText_=PPTE").body(), "PPTE1")).body();
        assertTrue(page.contains("第2步:选择接收人"), page);
        String tbNo = documentNo(get("/forms/" + pick(page, "PPTE2")), "RM");
        // Both codes are read in one query, so the expected value is "PPTE1,PPTE2": giver in
        // HCode_ and receiver in TransferCode_.
        assertEquals("PPTE1,PPTE2", value("select concat(HCode_,',',TransferCode_) from t_office_supply_h where TBNo_=?", tbNo));
    }

    @Test
    void complaintPickerAddsTheComplaintToTheDocument() throws Exception {
        // Sale PPTBC1 of customer PPTC1, with one line below of part PPTP1 for 80. The complaint
        // PPTK1 refers to this sale.
        update("insert into TranB1H (CorpNo_,TBNo_,CusCode_,TB_) select ?,'PPTBC1','PPTC1','BC' from dual"
                + " where not exists (select 1 from TranB1H where TBNo_='PPTBC1')", CORP);
        update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,OriAmount_) select ?,'PPTBC1',1,'PPTP1',80 from dual"
                + " where not exists (select 1 from TranB1B where TBNo_='PPTBC1')", CORP);
        // PPTK1 comes from the PPTC1 sale, while PPTK2 comes from OTHER. Only PPTK1 may be listed
        // for this customer.
        update("insert into t_customer_complaint_h (corp_no_,tb_no_,src_no_,part_code_,handle_status_)"
                + " select * from (select ? a,'PPTK1' b,'PPTBC1' c,'PPTP1' d,0 e union all select ?,'PPTK2','OTHER','PPTP1',0) x"
                + " where not exists (select 1 from t_customer_complaint_h where tb_no_='PPTK1')", CORP, CORP);
        get("/forms/TFrmPaidRB.appendStep1");
        // PPTC1 has sales mode 0, so picking it in the RB flow leads straight to the new document,
        // with no card step.
        HttpResponse<String> rb = get("/forms/" + pick(get("/forms/SelectCusInfo?submit=1&SearchText_=PPTC").body(), "PPTC1"));
        String rbNo = documentNo(rb, "RB");
        // 从客诉单导入 passes the document's customer (DeptCode_): only its complaints are listed
        Matcher link = Pattern.compile("TFrmPaidRB\\.importKS\\?cusCode=\\w*").matcher(rb.body());
        assertTrue(link.find(), rb.body());
        String page = get("/forms/" + link.group()).body();
        assertFalse(page.contains("PPTK2"), page);
        // The page adds a complaint through a postData(...) call, so the regex captures the quoted
        // URL ending in tbNo=PPTK1.
        Matcher m = Pattern.compile("postData\\('([^']*tbNo=PPTK1)'").matcher(page);
        assertTrue(m.find(), page);
        assertTrue(post("/forms/" + m.group(1), Map.of()).body().contains("添加成功"));
        // The RB line takes the sale line's OriAmount_ of 80; the database returns it with four
        // decimals.
        assertEquals("80.0000", value("select OriAmount_ from APDeptB where TBNo_=?", rbNo));
        // The complaint is linked back to the RB document through do_no_.
        assertEquals(rbNo, value("select do_no_ from t_customer_complaint_h where tb_no_='PPTK1'"));
    }

    @Test
    void invoiceRequestOfAStatementIsShownListedAndVoided() throws Exception {
        get("/forms/FrmTranCPBill.appendStep1");
        // appendHead is called with the supplier code directly, skipping the picker; appendStep1
        // is requested first, as in the other flows.
        String cpNo = documentNo(get("/forms/FrmTranCPBill.appendHead?code=PPTS1"), "CP");
        // One line of 113, with 13 of it tax and nothing invoiced yet (IVAmount_ 0), gives
        // createIF something to request.
        update("insert into cpbillb (CorpNo_,TBNo_,It_,SrcNo_,Subject_,Amount_,IVAmount_,TaxAmount_,Final_)"
                + " values (?,?,1,'PPTAB1','进货',113,0,13,1)", CORP, cpNo);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo);
        HttpResponse<String> resp = get("/forms/FrmTranCPBill.createIF");
        String elNo = documentNo(resp, "EL");
        assertTrue(resp.body().contains("生成发票申请单：[" + elNo + "]") && resp.body().contains(cpNo), resp.body());
        assertTrue(get("/forms/FrmCPInvoiceApply").body().contains("FrmCPInvoiceApply.modify?tbNo=" + elNo));
        // Status 3 is set through a plain GET; the status is then read back from t_invoice_applyh.
        assertTrue(get("/forms/FrmCPInvoiceApply.updateStatus?tbNo=" + elNo + "&status=3").body().contains("单据状态更新成功"));
        assertEquals("3", value("select Status_ from t_invoice_applyh where TBNo_=?", elNo));
    }

    @Test
    void payableTypesAreAddedChangedAndDeleted() throws Exception {
        // An empty type name must be refused with the page's message, and the next save must
        // succeed.
        assertTrue(post("/forms/FrmCpBillType.append", Map.of("opera", "save", "type_name_", "")).body()
                .contains("类型名称不允许为空！"));
        assertTrue(post("/forms/FrmCpBillType.append", Map.of("opera", "save", "type_name_", "PPT应付")).body()
                .contains("PPT应付"));
        // The type code is generated on the server, so it is read back by the name the test saved.
        String code = value("select type_code_ from t_cpbill_type where type_name_='PPT应付'");
        // The modify response is not checked; the changed name is verified in the table instead.
        post("/forms/FrmCpBillType.modify", Map.of("opera", "save", "type_code_", code, "type_name_", "PPT应付2"));
        assertEquals("PPT应付2", value("select type_name_ from t_cpbill_type where type_code_=?", code));
        assertTrue(get("/forms/FrmCpBillType.delete?type_code_=" + code).body().contains("删除成功"));
        // After the delete, the query is expected to yield null, because no row of that code is
        // left.
        assertEquals(null, value("select type_name_ from t_cpbill_type where type_code_=?", code));
    }

    @Test
    void receivableTypesAreAdded() throws Exception {
        assertTrue(post("/forms/FrmCrBillType.append", Map.of("opera", "save", "type_name_", "")).body()
                .contains("类型名称不允许为空！"));
        assertTrue(post("/forms/FrmCrBillType.append", Map.of("opera", "save", "type_name_", "PPT应收")).body()
                .contains("PPT应收"));
        // No delete is made here, so the query expects the name to be found after the save.
        assertEquals("PPT应收", value("select type_name_ from t_crbill_type where type_name_='PPT应收'"));
    }

    /** The target of the 选择 link of the row of that code. */
    private static String pick(String page, String code) {
        // The code must be followed directly by the closing quote, so pick(page, "PPTC1") does not
        // match a link ending in "=PPTC10". The code is put into the pattern unescaped, which
        // works for these alphanumeric codes.
        Matcher m = Pattern.compile("<a href=\"([^\"]*=" + code + ")\">选择</a>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The number of the new document whose modify page the add flow ended on. */
    private static String documentNo(HttpResponse<String> resp, String tb) {
        // The number is read from the final URI after redirects, not from the body. For tb "EA", a
        // URI ending in "modify?tbNo=EA123" yields "EA123".
        Matcher m = Pattern.compile("modify\\?tbNo=(" + tb + "\\w+)").matcher(resp.uri().toString());
        assertTrue(m.find(), resp.uri() + "\n" + resp.body());
        return m.group(1);
    }

    private static String enc(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Both helpers pass the shared client, so every step uses the same signed-in session.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return TestServer.get(client, path);
    }

    private static HttpResponse<String> post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params);
    }
}
