/*
 * Drives the accounts-receivable module end to end against the running server under corp 100001.
 * Tests take two paths, often in one test. One is fetching or posting form pages through a single
 * signed-in HTTP client and checking status codes and page text. The other is calling finance or
 * CRM service signs locally with a fresh Handle and checking their results. Rows are seeded and
 * read back with the static update and object helpers. The @BeforeAll step runs first: it builds
 * the context, signs the client in and adds the shared customer and bank when they are absent, so
 * each test sets up only its own extra rows.
 */
package com.sytenix.ar;

import static com.sytenix.TestServer.object;
import static com.sytenix.TestServer.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import com.sytenix.TestServer;
import com.sytenix.ar.queue.change.ChangeCRCusExecute;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.queue.QueueCreateCusARBill;
import site.diteng.common.ar.queue.data.CusARBillData;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

/**
 * The jobs of the AR module through the start: its module page and forms, receipts entered through the
 * receipt form, AR statements and receivable summaries by their service signs, customer statements by
 * their queue.
 */
class ArModuleTest {
    /**
     * Customer code shared by most tests. start() creates its cusinfo row once, and later tests
     * write balances, statements and receipts keyed to it and then locate rows by it.
     */
    static final String CUS = "ARCUS01";
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // The context is built before the client signs in and before any SQL runs;
        // customerStatementsBuiltFromTheBalances later takes a queue bean from this same context.
        TestServer.context();
        client = TestServer.signedIn();
        // The INSERT ... SELECT ... WHERE NOT EXISTS form makes the seed repeatable: a second run
        // finds the existing row and inserts nothing. CUS is bound twice, once as the inserted
        // code and once in the existence check.
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, Disable_, Final_)"
                + " SELECT '100001', ?, '应收客户', '应收客户有限公司', 0, 'CNY', '10021001', 0, 1 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM cusinfo WHERE CorpNo_='100001' AND Code_=?)", CUS, CUS);
        // The existence check is on Name_, not Code_, because receipts are posted with bankName;
        // receiptWithoutBankIsRefused depends on a different name failing that same lookup.
        update("INSERT INTO scmbank (CorpNo_, Code_, Name_, AccCode_, Currency_, IsDefault_)"
                + " SELECT '100001', 'ARB01', '应收测试银行', '1002', 'CNY', 0 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM scmbank WHERE CorpNo_='100001' AND Name_='应收测试银行')");
    }

    /**
     * Each local service call gets its own new Handle over the shared session.
     */
    static Handle handle() {
        return new Handle(TestServer.session());
    }

    @Test
    void modulePageListsItsForms() throws Exception {
        // The module page must answer 200 and carry its title text before the links are checked.
        HttpResponse<String> resp = TestServer.get(client, "/forms/FrmARManage");
        assertEquals(200, resp.statusCode());
        assertTrue(resp.body().contains("应收管理"), resp.body());
        // Each form must appear as an exact href="Name" attribute, so a link written with a path
        // prefix or other quoting would fail; the form name is the failure message.
        for (String form : new String[] { "TFrmPaidAR", "FrmTranCRBill", "TFrmCheckAR", "FrmCusARBill",
                "FrmARSourceToCR", "FrmTranCRInvoice", "FrmAcCrInit" })
            assertTrue(resp.body().contains("href=\"" + form + "\""), form);
    }

    @Test
    void formsOpen() throws Exception {
        // Wider than the module page's link list: it also opens sub-pages such as
        // TFrmPaidAR.append and TFrmCheckAR.checkARNew. Each must answer 200 and must not contain
        // the server's execution-error text, with the form name and body as the message.
        for (String form : new String[] { "TFrmPaidAR", "FrmTranCRBill", "TFrmCheckAR", "FrmCusARBill", "FrmBillAR",
                "FrmARSourceToCR", "FrmCRInvoiceApply", "FrmTranCRInvoice", "FrmARCashApply", "FrmAROffsetWork",
                "FrmCrChange", "FrmAcCrInit", "TFrmPaidAR.append", "TFrmPaidRA", "TFrmPaidRB", "TFrmPaidEA", "TFrmPaidOA",
                "TFrmPaidEB", "TFrmPaidOB", "FrmTranGR", "FrmTranRP", "FrmCPYearReport", "FrmCollectionRegister",
                "FrmRFSourceToAR", "TSchCusInDeal", "FrmAcReceivableOffset", "TFrmCheckAR.checkARNew" }) {
            HttpResponse<String> resp = TestServer.get(client, "/forms/" + form);
            assertEquals(200, resp.statusCode(), form + ": " + resp.body());
            assertFalse(resp.body().contains("执行出错"), form + ": " + resp.body());
        }
    }

    @Test
    void receiptEnteredThroughTheForm() throws Exception {
        // Every appendSave post in this class is preceded by a GET of the append page, and the
        // save itself carries no number.
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", "500", "subject", "货款", "remark", "ar-test"));
        assertEquals(200, resp.statusCode(), resp.body());
        // The new receipt number is read from the query of the address the response ends on,
        // taking that query to be exactly tbNo=<number>.
        String tbNo = resp.uri().getQuery().replace("tbNo=", "");
        assertTrue(tbNo.startsWith("AR"), resp.uri().toString());
        // Subtracting 500 in SQL and comparing the integer to 0 checks the stored amount without
        // depending on the column's decimal scale.
        assertEquals(0, ((Number) object("SELECT OriAmount_ - 500 FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?",
                tbNo)).intValue());
        assertEquals(CUS, object("SELECT ObjCode_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        // One posted amount gives exactly one detail row in ARCashB.
        assertEquals(1L, ((Number) object("SELECT count(*) FROM ARCashB WHERE CorpNo_='100001' AND TBNo_=?", tbNo))
                .longValue());
        // the receipt page shows it, with the customer's receivable
        HttpResponse<String> page = TestServer.get(client, "/forms/TFrmPaidAR.modify?tbNo=" + tbNo);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains(tbNo), page.body());
        // The page must not carry the service-not-found text, so every service the modify page
        // calls has to resolve.
        assertFalse(page.body().contains("找不到服务"), page.body());
        // its attachments page comes from the form's attachment defaults
        HttpResponse<String> files = TestServer.get(client, "/forms/TFrmPaidAR.uploadFile?tbNo=" + tbNo);
        assertEquals(200, files.statusCode(), files.body());
    }

    @Test
    void receiptWithoutBankIsRefused() throws Exception {
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "salesMode", "0", "bankName", "没有这个银行", "oriAmount", "10"));
        // The refusal message repeats the unknown bank name as posted; nothing else about the
        // failed save is checked.
        assertTrue(resp.body().contains("银行账户 没有这个银行 不存在"), resp.body());
    }

    @Test
    void statementAppendedForACustomer() throws Exception {
        // Only the customer and today's date are given; the generated number comes back in the
        // output head and must start with CR.
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_", new Datetime().getDate()));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertTrue(tbNo.startsWith("CR"), tbNo);
        assertEquals(CUS, object("SELECT CusCode_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmTranCRBill.modify?tbNo=" + tbNo);
        assertEquals(200, page.statusCode(), page.body());
    }

    @Test
    void statementWithoutCustomerIsRefused() {
        // An empty customer code fails with this exact message.
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(), DataRow.of("CusCode_", ""));
        assertTrue(svr.isFail());
        assertEquals("客户代码不允许为空", svr.message());
    }

    @Test
    void receivableSummaryByCustomer() throws Exception {
        String ym = new Datetime().getYearMonth();
        // Every ARAPamount row of this customer is deleted first, so the summary sees only the
        // single row inserted below, whatever earlier runs left.
        update("DELETE FROM ARAPamount WHERE CorpNo_='100001' AND ObjCode_=?", CUS);
        // Init 100 + Add 300 − Actual 50 = End 350, and Bill 250 = 300 − 50; the service must hand
        // back the stored Init, Add and End figures.
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, BillAmount_, EndAmount_) VALUES ('100001', ?, ?, 'AR', 'CNY', 100, 300, 0,"
                + " 50, 0, 250, 350)", ym, CUS);
        ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(handle(),
                DataRow.of("YMFrom_", ym, "YMTo_", ym, "CusCode_", CUS));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = svr.dataOut();
        assertTrue(ds.locate("ObjCode_", CUS));
        assertEquals(100, ds.getDouble("InitAmount_"));
        assertEquals(300, ds.getDouble("AddAmount_"));
        assertEquals(350, ds.getDouble("EndAmount_"));
        // the customer's receivable as the receipt form reads it
        ServiceSign cus = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(handle(), DataRow.of("CusCode_", CUS));
        assertTrue(cus.isOk(), cus.message());
        // The receivable comes back with its sign flipped: the End of 350 above is read here as
        // −350.
        assertEquals(-350, cus.dataOut().head().getDouble("ARAmount_"));
        // the summary page lists it
        HttpResponse<String> page = TestServer.post(client, "/forms/TFrmCheckAR",
                Map.of("submit", "1", "YMFrom", ym, "YMTo", ym, "SearchText_", CUS));
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("应收客户"), page.body());
    }

    @Test
    void receivableSummaryNeedsTheMonths() {
        // With only YMTo_ given, the call fails on the missing start month with this exact
        // message.
        ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(handle(), DataRow.of("YMTo_", "202401"));
        assertTrue(svr.isFail());
        assertEquals("未收到需要查找的起始年月！", svr.message());
    }

    @Test
    void customerStatementsBuiltFromTheBalances() throws Exception {
        // A fixed past month keeps this data apart from the current-month rows other tests write.
        // Both the balance and any earlier statement for that month are deleted, so the queue must
        // build a fresh one.
        String ym = "202001";
        update("DELETE FROM ARAPamount WHERE CorpNo_='100001' AND ObjCode_=? AND YM_=?", CUS, ym);
        update("DELETE FROM t_cus_ar_bill WHERE corp_no_='100001' AND cus_code_=? AND ym_=?", CUS, ym);
        // Back 20 makes End 100 + 300 − 50 − 20 = 330 and Bill 300 − 50 − 20 = 230; the
        // statement's total_amount_ must equal 330.
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, BillAmount_, EndAmount_) VALUES ('100001', ?, ?, 'AR', 'CNY', 100, 300, 20,"
                + " 50, 0, 230, 330)", ym, CUS);
        QueueCreateCusARBill queue = TestServer.context().getBean(QueueCreateCusARBill.class);
        CusARBillData data = new CusARBillData("100001", ym);
        // The queue job is run by calling execute directly, with null as its third argument, and
        // must return true before the statement row is read.
        data.setAutoTask(false);
        assertTrue(queue.execute(handle(), data, null));
        assertEquals(330, ((Number) object("SELECT total_amount_ FROM t_cus_ar_bill WHERE corp_no_='100001'"
                + " AND cus_code_=? AND ym_=?", CUS, ym)).intValue());
        ServiceSign svr = FinanceServices.SvrCusARBill.search.callLocal(handle(), DataRow.of("ym_", ym, "cus_code_", CUS));
        assertTrue(svr.isOk(), svr.message());
        // locate moves to the customer's row, and assertNotNull passes only when that row was
        // found.
        assertNotNull(svr.dataOut().locate("cus_code_", CUS) ? svr.dataOut().current() : null);
    }
    @Test
    void receiptConfirmedAndCancelled() throws Exception {
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", "120", "subject", "货款"));
        String tbNo = resp.uri().getQuery().replace("tbNo=", "");
        // Status_ 1 confirms the receipt and Status_ 0 undoes it; each change is read back from
        // ARCashH.
        ServiceSign svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(1, ((Number) object("SELECT Status_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", tbNo))
                .intValue());
        svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(), DataRow.of("TBNo_", tbNo, "Status_", 0));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(0, ((Number) object("SELECT Status_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", tbNo))
                .intValue());
        // its remarks kept from the receivable detail
        svr = FinanceServices.TAppTranA1H.Update_PayRemark.callLocal(handle(),
                DataRow.of("TBNo_", tbNo, "Remark_", "对账备注", "PayRemark_", "已电话确认"));
        // Remark_ is sent as well, but only PayRemark_ is read back.
        assertTrue(svr.isOk(), svr.message());
        assertEquals("已电话确认", object("SELECT PayRemark_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
    }
    @Test
    void statementMadeFromAnOffsetReceipt() throws Exception {
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        // Posted with the offset fields set; confirming this receipt must produce a final
        // statement line sourced from it.
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", "80", "subject", "预收",
                        "offset", "1", "OffsetStatus_", "true"));
        String tbNo = resp.uri().getQuery().replace("tbNo=", "");
        ServiceSign svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                DataRow.of("TBNo_", tbNo, "Status_", 1, "isAsync", true));
        assertTrue(svr.isOk(), svr.message());
        // A statement line whose SrcNo_ is the receipt must exist, and the receipt's BillNo_ must
        // point back at that same statement, so the link runs both ways.
        Object crNo = object("SELECT TBNo_ FROM crbillb WHERE CorpNo_='100001' AND SrcNo_=? AND Final_=1", tbNo);
        assertNotNull(crNo, "no statement made from " + tbNo);
        assertEquals(crNo, object("SELECT BillNo_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        // cancelling the receipt cancels its statement
        svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                DataRow.of("TBNo_", tbNo, "Status_", 0, "isAsync", true));
        assertTrue(svr.isOk(), svr.message());
        // After the receipt is undone, no final statement line sourced from it remains, so object
        // gives null.
        assertEquals(null, object("SELECT TBNo_ FROM crbillb WHERE CorpNo_='100001' AND SrcNo_=? AND Final_=1", tbNo));
    }
    @Test
    void receiptPrintedAsPdf() throws Exception {
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", "66", "subject", "货款PDF"));
        String tbNo = resp.uri().getQuery().replace("tbNo=", "");
        HttpResponse<String> pdf = TestServer.get(client, "/forms/TFrmPaidAR.exportPdf?tbNo=" + tbNo);
        assertEquals(200, pdf.statusCode(), pdf.body());
        // Both the content type and the %PDF signature at the start of the body are checked.
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        assertTrue(pdf.body().startsWith("%PDF"), pdf.body());
    }
    @Test
    void statementChangesListed() throws Exception {
        // The search spans from a fixed early date to today and must only succeed; no rows are
        // required.
        ServiceSign svr = FinanceServices.SvrCrChange.search.callLocal(handle(),
                DataRow.of("tb_date_from", "2020-01-01", "tb_date_to", new Datetime().getDate()));
        assertTrue(svr.isOk(), svr.message());
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmCrChange");
        assertEquals(200, page.statusCode());
        assertFalse(page.body().contains("找不到服务"), page.body());
    }
    @Test
    void salesInvoiceSummaryOpens() throws Exception {
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmCheckCRInvoice");
        assertEquals(200, page.statusCode(), page.body());
        assertFalse(page.body().contains("找不到服务"), page.body());
    }
    @Test
    void linkedCustomerGoodsCompared() throws Exception {
        // Two linked corps are built: customer ARLNK01 in 100001 points at corp 100902 through
        // VineCorp_, and supplier S01 in 100902 points back at 100001. Deleting first keeps reruns
        // from duplicating rows.
        update("DELETE FROM cusinfo WHERE CorpNo_='100001' AND Code_='ARLNK01'");
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, VineCorp_, Disable_, Final_)"
                + " VALUES ('100001', 'ARLNK01', '互联客户', '互联客户公司', 0, 'CNY', '100902', 0, 1)");
        update("DELETE FROM supinfo WHERE CorpNo_='100902'");
        update("INSERT INTO supinfo (CorpNo_, Code_, ShortName_, VineCorp_) VALUES ('100902', 'S01', '上游', '100001')");
        update("DELETE FROM TranB1B WHERE CorpNo_='100001' AND TBNo_='BCARLNK1'");
        update("DELETE FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARLNK1'");
        // All TranA2 rows of corp 100902 are cleared, so ABARLNK1 is the only one on that side.
        update("DELETE FROM TranA2B WHERE CorpNo_='100902'");
        update("DELETE FROM TranA2H WHERE CorpNo_='100902'");
        // The outgoing side sells 10 PCS of ARP01 at 2 = 20; the incoming side below takes 8 at 2
        // = 16, so DiffNum_ is 10 − 8 = 2.
        update("INSERT INTO TranB1H (CorpNo_, TBNo_, TB_, CusCode_, TBDate_, Status_) VALUES ('100001', 'BCARLNK1', 'BC', 'ARLNK01', NOW(), 1)");
        update("INSERT INTO TranB1B (CorpNo_, TBNo_, It_, PartCode_, Desc_, Unit_, Num_, OriUP_, OriAmount_)"
                + " VALUES ('100001', 'BCARLNK1', 1, 'ARP01', '螺丝', 'PCS', 10, 2, 20)");
        update("INSERT INTO TranA2H (CorpNo_, TBNo_, TB_, SupCode_, TBDate_, Status_) VALUES ('100902', 'ABARLNK1', 'AB', 'S01', NOW(), 1)");
        update("INSERT INTO TranA2B (CorpNo_, TBNo_, It_, PartCode_, Desc_, Unit_, Num_, OriUP_, OriAmount_)"
                + " VALUES ('100902', 'ABARLNK1', 1, 'ARP01', '螺丝', 'PCS', 8, 2, 16)");
        String today = new Datetime().getDate();
        // Both dates are today, matching the NOW() dates of the documents above.
        DataRow headIn = DataRow.of("CusCode_", "ARLNK01", "TBDate_From", today, "TBDate_To", today, "Type_", 1);
        ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getSupCusOutInTotal.callLocal(handle(), headIn);
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("PartCode_", "ARP01"));
        assertEquals(10, svr.dataOut().getDouble("OutNum_"));
        assertEquals(8, svr.dataOut().getDouble("InNum_"));
        assertEquals(2, svr.dataOut().getDouble("DiffNum_"));
        // Adding PartCode_ to the same row narrows the two detail calls to ARP01.
        headIn.setValue("PartCode_", "ARP01");
        ServiceSign out = FinanceServices.TAppSupCusOutInDeal.getSupOutDetail.callLocal(handle(), headIn);
        assertEquals("BCARLNK1", out.dataOut().getString("TBNo_"), out.message());
        ServiceSign in = FinanceServices.TAppSupCusOutInDeal.getCusInDetail.callLocal(handle(), headIn);
        assertEquals(16, in.dataOut().getDouble("OriAmount_"), in.message());
        // The shared customer has no VineCorp_, so the total is refused with a message naming its
        // code.
        ServiceSign unlinked = FinanceServices.TAppSupCusOutInDeal.getSupCusOutInTotal.callLocal(handle(),
                DataRow.of("CusCode_", CUS));
        assertTrue(unlinked.isFail());
        assertEquals("客户 " + CUS + " 尚未建立互联关系！", unlinked.message());
    }

    @Test
    void customerMonthCheck() throws Exception {
        // All 2019 rows of the customer are deleted, so only the row below feeds the check.
        String ym = "201901";
        update("DELETE FROM ARAPamount WHERE CorpNo_='100001' AND ObjCode_=? AND YM_ like '2019%'", CUS);
        // Init 100 + Add 300 − Actual 50 − Back 10 − Adj 5 = End 335. The check reports AddAmount_
        // as Amount_, ActualAmount_ as ARAmount_ and BackAmount_ as YearAGAmount_.
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, EndAmount_) VALUES ('100001', ?, ?, 'AR', 'CNY', 100, 300, 10, 50, 5, 335)",
                ym, CUS);
        ServiceSign svr = FinanceServices.TAppCusYMCheck.getCusYMDetailed_new.callLocal(handle(),
                DataRow.of("YMFrom", ym, "YMTo", ym, "SearchText_", CUS, "MaxRecord_", 500));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("Code_", CUS));
        assertEquals(100, svr.dataOut().getDouble("InitAmount_"));
        assertEquals(300, svr.dataOut().getDouble("Amount_"));
        assertEquals(50, svr.dataOut().getDouble("ARAmount_"));
        assertEquals(10, svr.dataOut().getDouble("YearAGAmount_"));
        assertEquals(335, svr.dataOut().getDouble("EndAmount_"));
        // Without YMFrom the same call fails.
        assertTrue(FinanceServices.TAppCusYMCheck.getCusYMDetailed_new.callLocal(handle(), DataRow.of("YMTo", ym))
                .isFail());
    }

    @Test
    void customerChangeRecorded() throws Exception {
        // A fixed number whose rows in all three conversion tables are deleted first, so exactly
        // one change exists after this run.
        String crNo = "CRARQF01";
        update("DELETE FROM t_qf_conversion WHERE CorpNo_='100001' AND tb_no_=?", crNo);
        update("DELETE FROM t_qf_conversion_body WHERE CorpNo_='100001' AND tb_no_=?", crNo);
        update("DELETE FROM t_qf_conversion_detail WHERE CorpNo_='100001' AND tb_no_=?", crNo);
        QueueChangeCRCusData data = new QueueChangeCRCusData();
        data.setCrNo(crNo);
        data.setCusCode(CUS);
        data.setTargetCusCode(CUS);
        data.setReason("开错客户");
        data.setChangeDate(new FastDate());
        QueueChangeCRCusData.TcNoEntity item = new QueueChangeCRCusData.TcNoEntity();
        item.setIt(1);
        item.setTb(TBType.BC);
        item.setTcNo("BCARQF01");
        data.setTcNos(List.of(item));
        // The change is created, then executed; afterwards the search finds one conversion row for
        // the number.
        ChangeCRCusExecute execute = new ChangeCRCusExecute(handle(), data);
        execute.createChange();
        execute.execute();
        ServiceSign search = FinanceServices.SvrQFConversion.search.callLocal(handle(), DataRow.of("tb_no_", crNo));
        assertTrue(search.isOk(), search.message());
        assertEquals(1, search.dataOut().size());
        assertEquals("应收客户", search.dataOut().getString("target_cus_name_"));
        // download and downloadDetail are keyed by number and version 1; the same download without
        // change_version_ fails.
        DataRow key = DataRow.of("tb_no_", crNo, "change_version_", 1);
        ServiceSign download = FinanceServices.SvrQFConversion.download.callLocal(handle(), key);
        assertEquals("开错客户", download.dataOut().head().getString("reason_"), download.message());
        assertEquals("BCARQF01", download.dataOut().getString("src_no_"));
        ServiceSign detail = FinanceServices.SvrQFConversion.downloadDetail.callLocal(handle(), key);
        // The one source line yields three detail rows.
        assertEquals(3, detail.dataOut().size(), detail.message());
        assertTrue(FinanceServices.SvrQFConversion.download.callLocal(handle(), DataRow.of("tb_no_", crNo)).isFail());
    }

    @Test
    void customerHistory() throws Exception {
        update("DELETE FROM crbillh WHERE CorpNo_='100001' AND TBNo_='CRARHIS1'");
        // UpdateUser_ is the session's own user, the same session the history call's handle
        // carries.
        update("INSERT INTO crbillh (CorpNo_, TBNo_, CusCode_, TBDate_, Status_, UpdateUser_, UpdateDate_)"
                + " VALUES ('100001', 'CRARHIS1', ?, NOW(), 0, ?, NOW())", CUS, TestServer.session().getUserCode());
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(handle());
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("CusCode_", CUS));
        assertEquals("应收客户", svr.dataOut().getString("CusName_"));
    }
}
