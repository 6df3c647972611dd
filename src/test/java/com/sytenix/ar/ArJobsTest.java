/*
 * Tests the receivable (AR) side of the application: statements, receipts, invoices, cash
 * requests, bills, balances and customer changes. Each test drives it three ways: pages over the
 * signed-in HTTP client, services called in process through callLocal with ArModuleTest.handle(),
 * and direct SQL through update and object. The helpers build documents in order: sale writes a
 * confirmed sale, statementOf imports it into a new statement, confirmedStatement confirms that,
 * and confirmedRequest and receipt build on them. Work the application queues, such as customer
 * changes, exports and invoice-apply updates, is run by calling QueueConsumers.runPending after
 * the request that queued it. Tests that switch corp options or register plugin beans put them
 * back in finally blocks. All rows are in corp 100001 except in the balance-rebuild test, which
 * uses a corp of its own.
 */
package com.sytenix.ar;

import static com.sytenix.TestServer.object;
import static com.sytenix.TestServer.pdfText;
import static com.sytenix.TestServer.update;
import static com.sytenix.ar.ArModuleTest.CUS;
import static com.sytenix.ar.ArModuleTest.handle;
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

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.client.ServiceSign;
import jxl.Cell;
import jxl.Sheet;
import com.sytenix.TestServer;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.sign.FinanceServices;

/**
 * AR statements from a confirmed sale through the statement page: import, confirm, cancel, void, head change.
 */
class ArJobsTest {
    /**
     * One client for all tests, signed in after the shared setup; the pages remember earlier steps
     * by this session.
     */
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // The module's shared setup runs first; it provides CUS, handle() and data such as the
        // bank 应收测试银行 the receipts name.
        ArModuleTest.start();
        // a downstream corp linked to a customer (before the corp list is first read)
        update("INSERT IGNORE INTO sys_corp (CorpNo_, ShortName_, Name_) VALUES ('100903', '下游公司', '下游有限公司')");
        // Part ARP01 is the one every line written by sale uses; it is added only if the corp
        // lacks it.
        update("INSERT INTO PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_) SELECT '100001', 'ARP01', '螺丝', 'M8', 'PCS' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM PartInfo WHERE CorpNo_='100001' AND Code_='ARP01')");
        client = TestServer.signedIn();
    }

    /**
     * Returns -1 when the query yields null, so a missing row can be asserted as -1. intValue
     * truncates, so 1234.57 would read as 1234.
     */
    private static int num(String sql, Object... args) throws Exception {
        Object v = object(sql, args);
        return v == null ? -1 : ((Number) v).intValue();
    }

    /** A confirmed sale (BC) of the customer, waiting for its statement. */
    static void sale(String tbNo, double amount) throws Exception {
        // Deleting header and lines first lets each test reuse its fixed sale number on every run.
        update("DELETE FROM TranB1H WHERE CorpNo_='100001' AND TBNo_=?", tbNo);
        update("DELETE FROM TranB1B WHERE CorpNo_='100001' AND TBNo_=?", tbNo);
        // Status_ 1 and Final_ 1 make the sale confirmed, and ToBill_ 0 leaves it waiting for a
        // statement. The amount fills BoxAmount_ and Amount_ here, and price and amount of the one
        // line below (Num_ 1).
        update("INSERT INTO TranB1H (CorpNo_, TBNo_, TB_, CusCode_, TBDate_, Status_, Final_, ToBill_, ToAcc_, BoxAmount_,"
                + " Amount_, Tax_, Currency_, ManageNo_, Remark_) VALUES ('100001', ?, 'BC', ?, CURDATE(), 1, 1, 0, 0, ?, ?, 0,"
                + " 'CNY', '', '')", tbNo, CUS, amount, amount);
        update("INSERT INTO TranB1B (CorpNo_, TBNo_, It_, PartCode_, Desc_, Unit_, Num_, OriUP_, OriAmount_, BoxOriAmount_)"
                + " VALUES ('100001', ?, 1, 'ARP01', '螺丝', 'PCS', 1, ?, ?, ?)", tbNo, amount, amount, amount);
    }

    /** The statement's source search for one sale, every condition given (the page keeps them per user). */
    static String pickQuery(String saleNo) {
        // The dates run from the first of this month to today. Empty ManageNo_ and ManageNoB_
        // overwrite any conditions left from an earlier search.
        return "?submit=1&ManageNo_=&ManageNoB_=&SearchText_=" + saleNo + "&TBDate_From="
                + new Datetime().toMonthBof().getDate() + "&TBDate_To=" + new Datetime().getDate();
    }

    /** A statement of the customer with the sale imported through the statement page. */
    static String statementOf(String saleNo) throws Exception {
        // The statement head is made through the service, dated today, with no lines yet; its
        // number is read from the returned head.
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_", new Datetime().getDate()));
        assertTrue(svr.isOk(), svr.message());
        String crNo = svr.dataOut().head().getString("TBNo_");
        // The modify page is opened so that the selectSource, selectCR and importTB calls after it
        // act on this statement.
        TestServer.get(client, "/forms/FrmTranCRBill.modify?tbNo=" + crNo);
        assertTrue(TestServer.get(client, "/forms/FrmTranCRBill.selectSource").body().contains("FrmTranCRBill.selectCR?"),
                "the import choice offers the sales");
        // The sale must be listed by selectCR before importTB is posted; importTB is then posted
        // with the sale's number as the checked box.
        HttpResponse<String> pick = TestServer.get(client, "/forms/FrmTranCRBill.selectCR" + pickQuery(saleNo));
        assertTrue(pick.body().contains(saleNo), pick.body());
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmTranCRBill.importTB",
                Map.of("tbNo", crNo, "checkBoxName", saleNo));
        // Exactly one line must exist; on failure the import page's body is shown.
        assertEquals(1, num("SELECT count(*) FROM crbillb WHERE CorpNo_='100001' AND TBNo_=?", crNo), resp.body());
        return crNo;
    }

    static HttpResponse<String> status(String crNo, int status) throws Exception {
        // Posts a status change from the modify form. The tests use 1 to confirm, 0 to return to
        // draft and 3 to void.
        return TestServer.post(client, "/forms/FrmTranCRBill.modify", Map.of("tbNo", crNo, "status", "" + status));
    }

    @Test
    void statementImportedConfirmedCancelledVoided() throws Exception {
        sale("BCARJ001", 300);
        String crNo = statementOf("BCARJ001");
        // The line and the header must both carry the sale's 300.
        assertEquals(300, num("SELECT Amount_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=? AND SrcNo_=?", crNo,
                "BCARJ001"));
        assertEquals(300, num("SELECT Amount_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // The sale records its statement in BillNo_. Voiding the statement clears it again to an
        // empty string, as the end of this test checks.
        assertEquals(crNo, object("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ001'"));

        HttpResponse<String> page = status(crNo, 1);
        assertTrue(page.body().contains("成功"), page.body());
        assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // Confirming a second time is refused with 不可以重复确认单据 (a document cannot be confirmed
        // twice).
        page = status(crNo, 1);
        assertTrue(page.body().contains("不可以重复确认单据"), page.body());
        // The statement goes back to draft before the void; the rules test shows that a confirmed
        // statement cannot be voided directly.
        status(crNo, 0);
        assertEquals(0, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        status(crNo, 3);
        assertEquals(3, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals("", object("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ001'"));
    }

    @Test
    void statementHeadChanged() throws Exception {
        sale("BCARJ002", 200);
        String crNo = statementOf("BCARJ002");
        // CreateType_ is written as 0 directly in the table before the statement is confirmed.
        update("UPDATE crbillh SET CreateType_=0 WHERE CorpNo_='100001' AND TBNo_=?", crNo);
        status(crNo, 1);
        assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // Changing the head of a confirmed statement does not edit it in place. The request ends
        // on the modify page of a change document (FrmCrChange), whose number is read from the
        // query.
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmTranCRBill.changeDataHead",
                Map.of("TBNo_", crNo, "TBDate_", new Datetime().getDate(), "Remark_", "改过的备注", "opera", "备注写错"));
        assertTrue(resp.uri().toString().contains("FrmCrChange.modify"), resp.uri() + resp.body());
        // The query is "tbNo=<number>", so removing the prefix leaves the change document's
        // number.
        String qrNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals(crNo, object("SELECT src_no_ FROM cr_change_h WHERE corp_no_='100001' AND tb_no_=?", qrNo));
        // The change records the new remark by field name in cr_change_b; the statement keeps its
        // old remark until the change is confirmed.
        assertEquals("改过的备注", object("SELECT new_value_ FROM cr_change_b WHERE corp_no_='100001' AND tb_no_=?"
                + " AND change_field_='Remark_'", qrNo));
        // the change documents page lists it
        assertTrue(TestServer.get(client, "/forms/FrmCrChange?submit=search").body().contains(qrNo));
        // lines added to the change and taken out again before it takes effect
        String lines = "SELECT count(distinct it_) FROM cr_change_b WHERE corp_no_='100001' AND tb_no_=?";
        // Rows of cr_change_b are stored per changed field, so the count uses distinct it_ to
        // count lines. n is the number of lines before the two added below.
        int n = num(lines, qrNo);
        TestServer.get(client, "/forms/FrmCrChange.modify?tbNo=" + qrNo);
        // The subject parameter is 运费 URL-encoded. The lines are added to the change opened by
        // modify on the line above.
        TestServer.get(client, "/forms/FrmCrChange.appendBody?subject=%E8%BF%90%E8%B4%B9&amount=1");
        TestServer.get(client, "/forms/FrmCrChange.appendBody?subject=%E8%BF%90%E8%B4%B9&amount=2");
        assertEquals(n + 2, num(lines, qrNo));
        // The added lines are deleted from the highest it_ down; with n=1 it deletes it 3, then it
        // 2.
        for (int it = n + 2; it > n; it--)
            assertTrue(TestServer.get(client, "/forms/FrmCrChange.deleteBody?it=" + it).body().contains("删除成功"));
        assertEquals(n, num(lines, qrNo));
        // Confirming the change is what writes the new remark into crbillh, as the next assertions
        // check.
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmCrChange.modify",
                Map.of("tbNo", qrNo, "status", "1"));
        assertFalse(page.body().contains("失败"), page.body());
        assertEquals(1, num("SELECT status_ FROM cr_change_h WHERE corp_no_='100001' AND tb_no_=?", qrNo));
        assertEquals("改过的备注", object("SELECT Remark_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // a confirmed change is not confirmed twice
        ServiceSign again = FinanceServices.SvrCrChange.updateStatus.callLocal(handle(),
                DataRow.of("tb_no_", qrNo, "status_", 1));
        assertEquals("不可以重复确认单据！", again.message());
    }

    /** A confirmed statement of a new sale. */
    static String confirmedStatement(String saleNo, double amount) throws Exception {
        sale(saleNo, amount);
        String crNo = statementOf(saleNo);
        status(crNo, 1);
        // Guards the callers: status(..., 1) is not checked inside status itself.
        assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        return crNo;
    }

    @Test
    void invoiceMadeFromStatementLines() throws Exception {
        String crNo = confirmedStatement("BCARJ003", 250);
        // appendHead with the customer code creates the invoice head and ends on its modify page,
        // whose query gives the number.
        HttpResponse<String> resp = TestServer.get(client, "/forms/FrmTranCRInvoice.appendHead?code=" + CUS);
        String ivNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals(CUS, object("SELECT ObjCode_ FROM t_invoice_h WHERE CorpNo_='100001' AND TBNo_=?", ivNo));
        // The service lists the confirmed statement lines that can be invoiced. Its output is
        // posted back as JSON in selectSource, so the import works from the same rows.
        ServiceSign lines = FinanceServices.SvrTranCRInvoice.selectCR.callLocal(handle(),
                DataRow.of("ObjCode_", CUS, "IVNo_", ivNo, "TBDate_To", new Datetime().getDate()));
        assertTrue(lines.dataOut().locate("TBNo_", crNo), lines.message());
        resp = TestServer.post(client, "/forms/FrmTranCRInvoice.importCR",
                Map.of("tbNo", ivNo, "checkBoxName", crNo + "`1", "selectSource", lines.dataOut().json()));
        assertEquals(250, num("SELECT Amount_ FROM t_invoice_h WHERE CorpNo_='100001' AND TBNo_=?", ivNo));
        assertEquals(crNo, object("SELECT CRNo_ FROM t_invoice_b WHERE CorpNo_='100001' AND TBNo_=?", ivNo));
        // no invoice number yet, then a line still not received: refused with the code's messages
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmTranCRInvoice.modify",
                Map.of("tbNo", ivNo, "status", "1"));
        // Confirming before an invoice number is saved is refused with 发票编号不允许为空 (the invoice
        // number must not be empty).
        assertTrue(page.body().contains("发票编号不允许为空！"), page.body());
        // saveData takes a JSON head and sets only the invoice number; the response must report
        // 保存成功 (saved).
        resp = TestServer.post(client, "/forms/FrmTranCRInvoice.saveData",
                Map.of("data", "{\"head\":{\"TBNo_\":\"" + ivNo + "\",\"InvoiceNo_\":\"FP20240001\"}}"));
        assertTrue(resp.body().contains("保存成功"), resp.body());
        page = TestServer.post(client, "/forms/FrmTranCRInvoice.modify", Map.of("tbNo", ivNo, "status", "1"));
        // With a number set, the next refusal names the sale whose line has not been received
        // (还未收款).
        assertTrue(page.body().contains("BCARJ003 还未收款"), page.body());
        // ARStatus_ 1 is written directly to mark the line as received, so the third confirm
        // succeeds.
        update("UPDATE crbillb SET ARStatus_=1 WHERE CorpNo_='100001' AND TBNo_=?", crNo);
        page = TestServer.post(client, "/forms/FrmTranCRInvoice.modify", Map.of("tbNo", ivNo, "status", "1"));
        assertEquals(1, num("SELECT Status_ FROM t_invoice_h WHERE CorpNo_='100001' AND TBNo_=?", ivNo), page.body());
        assertEquals(250, num("SELECT IVAmount_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // The statement collects its invoice numbers with a trailing comma, so one invoice reads
        // "FP20240001,".
        assertEquals("FP20240001,", object("SELECT InvoiceNo_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        page = TestServer.post(client, "/forms/FrmTranCRBill.applyForInvoicing", Map.of("CusCode_", CUS, "tbNos", crNo));
        // Asking for invoicing again must be refused, because the statement is already invoiced.
        assertTrue(page.body().contains("对账单" + crNo + " 已被开票，不允许重复开票！"), page.body());
        // the output-invoice summary: the statement added and the invoice issued this month
        String ym = new Datetime().getYearMonth();
        // One month, the current one, used as both start and end of the summary drill-downs.
        String q = "?cusCode=" + CUS + "&ymFrom=" + ym + "&ymTo=" + ym;
        page = TestServer.get(client, "/forms/FrmCheckCRInvoice?submit=search&cus_code_=" + CUS);
        assertTrue(page.body().contains("应收客户"), page.body());
        assertTrue(TestServer.get(client, "/forms/FrmCheckCRInvoice.addDetail" + q).body().contains(crNo));
        page = TestServer.get(client, "/forms/FrmCheckCRInvoice.finishDetail" + q);
        assertTrue(page.body().contains(ivNo) && page.body().contains("250.00"), page.body());
        // endDetail is checked only for a 200 response.
        assertEquals(200, TestServer.get(client, "/forms/FrmCheckCRInvoice.endDetail" + q).statusCode());
        // the dashboard cards of the module (kept in the service cache by what they are asked)
        DataSet ask = new DataSet();
        // The cards are cached by their request (see the comment above), so a fresh nanoTime value
        // in the head makes this request differ from any earlier one and forces a new result.
        ask.head().setValue("run", System.nanoTime());
        ServiceSign card = new ServiceSign("SvrCardCrInvoiceAmount.execute").callLocal(handle(), ask);
        // locate moves to this month's row, and getDouble then reads 已开发票 (invoices issued) from
        // that row: the 250 of this test's invoice.
        assertTrue(card.dataOut().locate("key_", ym), card.message());
        assertEquals(250, card.dataOut().getDouble("已开发票"));
        // The two other cards are only checked to answer without error on an empty request.
        for (String other : new String[] { "SvrCardCrOffsetAmount", "SvrCardCpCrTaxSummary" })
            assertTrue(new ServiceSign(other + ".execute").callLocal(handle(), new DataSet()).isOk(), other);
    }

    @Test
    void receiptOffsetAgainstStatementLines() throws Exception {
        String crNo = confirmedStatement("BCARJ004", 90);
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        // Offset 1 marks the receipt as one to be offset against statements. The receipt is 100,
        // more than the 90 statement line.
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", "100", "subject", "冲账", "offset", "1"));
        String arNo = resp.uri().getQuery().replace("tbNo=", "");
        // The receipt is confirmed through the service; only receipts in effect are offered on the
        // offset page.
        ServiceSign svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                DataRow.of("TBNo_", arNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        // A second receipt is left in draft; it must stay out of the offset list.
        String draft = receipt("7", "未生效");
        HttpResponse<String> list = TestServer.get(client, "/forms/FrmAROffsetWork?submit=search");
        assertTrue(list.body().contains(arNo), list.body());
        assertFalse(list.body().contains(draft), "a receipt not in effect is not offered");
        // Opening the detail page selects the receipt; the later selectCR and importCR calls pass
        // no receipt number.
        TestServer.get(client, "/forms/FrmAROffsetWork.detail?tbNo=" + arNo);
        HttpResponse<String> pick = TestServer.get(client, "/forms/FrmAROffsetWork.selectCR?submit=search&cusCode=" + CUS);
        assertTrue(pick.body().contains(crNo), pick.body());
        // more than the receipt is refused
        resp = TestServer.post(client, "/forms/FrmAROffsetWork.importCR", Map.of("checkBoxName", crNo + "`1`190"));
        assertTrue(resp.body().contains("冲账金额不允许大于收款金额"), resp.body());
        // Offsetting the full 90 leaves 100 − 90 = 10 on the receipt's RemainAmount_ and marks the
        // statement line settled (ARStatus_ 1).
        resp = TestServer.post(client, "/forms/FrmAROffsetWork.importCR", Map.of("checkBoxName", crNo + "`1`90"));
        assertEquals(90, num("SELECT BillAmount_ FROM ARCashB WHERE CorpNo_='100001' AND TBNo_=? AND CRNo_=?", arNo,
                crNo), resp.body());
        assertEquals(10, num("SELECT RemainAmount_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
        assertEquals(1, num("SELECT ARStatus_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        TestServer.get(client, "/forms/FrmAROffsetWork.workFinish");
        // OffsetStatus_+0 turns the stored flag into a number for num.
        assertEquals(1, num("SELECT OffsetStatus_+0 FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
    }

    @Test
    void statementLinesMovedToAnotherCustomer() throws Exception {
        secondCustomer();
        String crNo = confirmedStatement("BCARJ005", 70);
        // Moving a line to the customer it already has is refused with 客户没有发生变化 (the customer has
        // not changed).
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmTranCRBill.changeCusCode",
                Map.of("tbNo", crNo, "checkBoxName", "1`BCARJ005", "changeCus", CUS, "changeReason", "开错客户"));
        assertTrue(resp.body().contains("客户没有发生变化，不允许执行此操作！"), resp.body());
        // checkBoxName is "<line>`<sale>". The move is only queued, and the response reports it as
        // in progress.
        resp = TestServer.post(client, "/forms/FrmTranCRBill.changeCusCode",
                Map.of("tbNo", crNo, "checkBoxName", "1`BCARJ005", "changeCus", "ARCUS02", "changeReason", "开错客户"));
        assertTrue(resp.body().contains("应收对账单变更客户中"), resp.body());
        // Runs the queued conversion in this thread, so its results can be read right after.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        assertEquals("ARCUS02", object("SELECT target_cus_code_ FROM t_qf_conversion WHERE CorpNo_='100001' AND tb_no_=?",
                crNo));
        // every line moved: the statement itself goes to the new customer, each step ran
        assertEquals("ARCUS02", object("SELECT CusCode_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals(0, num("SELECT count(*) FROM t_qf_conversion_detail WHERE CorpNo_='100001' AND tb_no_=?"
                + " AND state_<>1", crNo));
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmTranCRBill.QFConversionInfo?tbNo=" + crNo);
        assertTrue(page.body().contains("新客户"), page.body());
        // one line of two moved: a new statement of the new customer takes it
        sale("BCARJ006", 40);
        sale("BCARJ007", 60);
        String two = statementOf("BCARJ006");
        TestServer.get(client, "/forms/FrmTranCRBill.selectCR" + pickQuery("BCARJ007"));
        TestServer.post(client, "/forms/FrmTranCRBill.importTB", Map.of("tbNo", two, "checkBoxName", "BCARJ007"));
        status(two, 1);
        TestServer.post(client, "/forms/FrmTranCRBill.changeCusCode",
                Map.of("tbNo", two, "checkBoxName", "2`BCARJ007", "changeCus", "ARCUS02", "changeReason", "拆分"));
        cn.cerc.mis.queue.QueueConsumers.runPending();
        assertEquals(40, num("SELECT Amount_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", two));
        // The moved sale now points, through BillNo_, to a new statement of ARCUS02 carrying the
        // 60.
        Object moved = object("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ007'");
        assertEquals("ARCUS02", object("SELECT CusCode_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", moved));
        assertEquals(60, num("SELECT Amount_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", moved));
        assertEquals(0, num("SELECT count(*) FROM t_qf_conversion_detail WHERE CorpNo_='100001' AND tb_no_=?"
                + " AND state_<>1", two));
    }

    @Test
    void receiptOfAMovedLineSplitWithIt() throws Exception {
        secondCustomer();
        sale("BCARJE01", 40);
        sale("BCARJE02", 60);
        String crNo = statementOf("BCARJE01");
        TestServer.get(client, "/forms/FrmTranCRBill.selectCR" + pickQuery("BCARJE02"));
        TestServer.post(client, "/forms/FrmTranCRBill.importTB", Map.of("tbNo", crNo, "checkBoxName", "BCARJE02"));
        status(crNo, 1);
        // The corp option is switched on for this test only and reset to 0 in the finally block.
        OptionStore.setCorp(handle(), "EnableAPCashOffset", "1");
        try {
            TestServer.get(client, "/forms/TFrmPaidAR.append");
            TestServer.post(client, "/forms/TFrmPaidAR.appendSave", Map.of("objCode", CUS, "objName", "应收客户",
                    "salesMode", "0", "bankName", "应收测试银行", "tbDate", new Datetime().getDate(), "oriAmount", "100",
                    "subject", "对账收款"));
            HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.createAR",
                    Map.of("checkBoxName", crNo + "`1`40"));
            String arNo = resp.uri().getQuery().replace("tbNo=", "");
            assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                    DataRow.of("TBNo_", arNo, "Status_", 1)).isOk());
            // Runs the work the confirmed receipt queued; ARCashH.BillNo_ is read only after it
            // has run.
            cn.cerc.mis.queue.QueueConsumers.runPending();
            // The statement the receipt was booked to; after the move it must carry −60, the 100
            // received minus the 40 that went with the moved line.
            Object arBill = object("SELECT BillNo_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo);
            TestServer.post(client, "/forms/FrmTranCRBill.changeCusCode",
                    Map.of("tbNo", crNo, "checkBoxName", "1`BCARJE01", "changeCus", "ARCUS02", "changeReason", "开错客户"));
            cn.cerc.mis.queue.QueueConsumers.runPending();
            // the receipt's step ran: 40 of it went to the new customer, its statement keeps the other 60
            assertEquals(0, num("SELECT count(*) FROM t_qf_conversion_detail WHERE CorpNo_='100001' AND tb_no_=?"
                    + " AND state_<>1", crNo));
            assertEquals(-60, num("SELECT Amount_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", arBill));
        } finally {
            OptionStore.setCorp(handle(), "EnableAPCashOffset", "0");
        }
    }

    /** The business center's plugin, keeping the receipt numbers a customer change tells it of (test only). */
    public static class ArrangeCars_100001 implements site.diteng.common.cargo.services.Plugin_SvrArrangeCarModifyChild_Center {
        /**
         * Static so the test can read what the bean instance was told. The test clears it before
         * the change.
         */
        static final java.util.List<String> told = new java.util.ArrayList<>();

        @Override
        public void updateArrangeCar(cn.cerc.db.core.IHandle handle, java.util.List<String> srcNos) {
            told.addAll(srcNos);
        }
    }

    @Test
    void receiptsOfTwoMovedLinesSplitAndBothTold() throws Exception {
        secondCustomer();
        sale("BCARJ041", 40);
        sale("BCARJ042", 60);
        sale("BCARJ043", 50);
        String crNo = statementOf("BCARJ041");
        for (String saleNo : new String[] { "BCARJ042", "BCARJ043" }) {
            TestServer.get(client, "/forms/FrmTranCRBill.selectCR" + pickQuery(saleNo));
            TestServer.post(client, "/forms/FrmTranCRBill.importTB", Map.of("tbNo", crNo, "checkBoxName", saleNo));
        }
        status(crNo, 1);
        OptionStore.setCorp(handle(), "EnableAPCashOffset", "1");
        // Business-center mode is switched on as well, so the customer change reports the new
        // receipts to the plugin bean registered on the next line.
        OptionStore.setCorp(handle(), "EnableBusiCenterMode", "1");
        TestServer.context().registerBean("ArrangeCars_100001", ArrangeCars_100001.class);
        try {
            // a receipt of 100 on each of the first two lines
            for (String line : new String[] { "`1`40", "`2`60" }) {
                TestServer.get(client, "/forms/TFrmPaidAR.append");
                TestServer.post(client, "/forms/TFrmPaidAR.appendSave", Map.of("objCode", CUS, "objName", "应收客户",
                        "salesMode", "0", "bankName", "应收测试银行", "tbDate", new Datetime().getDate(), "oriAmount", "100",
                        "subject", "对账收款"));
                HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.createAR",
                        Map.of("checkBoxName", crNo + line));
                String arNo = resp.uri().getQuery().replace("tbNo=", "");
                assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                        DataRow.of("TBNo_", arNo, "Status_", 1)).isOk());
            }
            cn.cerc.mis.queue.QueueConsumers.runPending();
            // Cleared after the receipts' queued work has run, so only the calls made by the
            // customer change are counted.
            ArrangeCars_100001.told.clear();
            TestServer.post(client, "/forms/FrmTranCRBill.changeCusCode?checkBoxName=2%60BCARJ042",
                    Map.of("tbNo", crNo, "checkBoxName", "1`BCARJ041", "changeCus", "ARCUS02", "changeReason", "拆分"));
            cn.cerc.mis.queue.QueueConsumers.runPending();
            // each receipt split off a new one of the new customer, and both new receipts are told
            assertEquals(2, ArrangeCars_100001.told.stream().distinct().count(), ArrangeCars_100001.told.toString());
            for (String arNo : ArrangeCars_100001.told)
                assertEquals("ARCUS02", object("SELECT ObjCode_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
        } finally {
            // The bean is removed and both options are reset, even when an assertion fails.
            TestServer.context().removeBeanDefinition("ArrangeCars_100001");
            OptionStore.setCorp(handle(), "EnableBusiCenterMode", "0");
            OptionStore.setCorp(handle(), "EnableAPCashOffset", "0");
        }
    }

    @Test
    void linesOnTwoPayableStatementsMovedWholeRecordEachStatement() throws Exception {
        secondCustomer();
        sale("BCARJ044", 30);
        sale("BCARJ045", 20);
        String crNo = statementOf("BCARJ044");
        TestServer.get(client, "/forms/FrmTranCRBill.selectCR" + pickQuery("BCARJ045"));
        TestServer.post(client, "/forms/FrmTranCRBill.importTB", Map.of("tbNo", crNo, "checkBoxName", "BCARJ045"));
        status(crNo, 1);
        // each sale also on a payable statement of its own
        update("DELETE FROM cpbillb WHERE CorpNo_='100001' AND TBNo_ IN ('CPARJ044', 'CPARJ045')");
        for (String no : new String[] { "044", "045" })
            update("INSERT INTO cpbillb (CorpNo_, TBNo_, It_, SrcNo_, SrcTB_, Amount_, Final_) VALUES ('100001', ?, 1, ?,"
                    + " 'BC', 10, 1)", "CPARJ" + no, "BCARJ" + no);
        TestServer.post(client, "/forms/FrmTranCRBill.changeCusCode?checkBoxName=2%60BCARJ045",
                Map.of("tbNo", crNo, "checkBoxName", "1`BCARJ044", "changeCus", "ARCUS02", "changeReason", "开错客户"));
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The conversion body must record the payable statement of each moved sale in src_cp_no_.
        for (String no : new String[] { "044", "045" })
            assertEquals("CPARJ" + no, object("SELECT src_cp_no_ FROM t_qf_conversion_body WHERE CorpNo_='100001'"
                    + " AND tb_no_=? AND src_no_=?", crNo, "BCARJ" + no));
    }

    @Test
    void draftCashRequestNotTurnedIntoAReceipt() throws Exception {
        String crNo = confirmedStatement("BCARJ046", 80);
        TestServer.get(client, "/forms/FrmARCashApply.append");
        TestServer.post(client, "/forms/FrmARCashApply.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "oriAmount", "80", "subject", "请款"));
        // The cash request is created from the statement line but never confirmed.
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmARCashApply.createAR",
                Map.of("checkBoxName", crNo + "`1`80"));
        String rfNo = resp.uri().getQuery().replace("tbNo=", "");
        // Turning the unconfirmed request into a receipt is refused with a message that names its
        // number.
        resp = TestServer.post(client, "/forms/FrmARCashApply.sourceToAR", Map.of("bankName", "应收测试银行"));
        assertTrue(resp.body().contains(String.format("单据 %s 不是已生效状态, 请重新进入单据！", rfNo)), resp.body());
        // No request line may have received a receipt number (ARNo_).
        assertEquals(0, num("SELECT count(*) FROM arcash_applyb WHERE CorpNo_='100001' AND TBNo_=? AND ARNo_<>''", rfNo));
    }

    /** Follows the page's export link, runs the export queue and opens the workbook it stored. */
    static Sheet exported(String page, String link) throws Exception {
        // The link is found in the HTML with its query up to the next quote; &amp; is then turned
        // back into & before the request.
        Matcher m = Pattern.compile(Pattern.quote(link) + "\\?[^\"']*").matcher(page);
        assertTrue(m.find(), link + ": " + page);
        TestServer.get(client, "/forms/" + m.group().replace("&amp;", "&"));
        // The export runs as queued work and stores its workbook; runPending completes it before
        // the row is read.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The newest s_export_file row of the corp by UID_ is taken as the export just run.
        // Status_ must be 1; if not, its Message_ is shown.
        String last = " FROM s_export_file WHERE CorpNo_='100001' ORDER BY UID_ DESC LIMIT 1";
        assertEquals("1", String.valueOf(object("SELECT Status_" + last)), String.valueOf(object("SELECT Message_" + last)));
        String key = (String) object("SELECT ObjectKey_" + last);
        return TestServer.storedSheet(client, key);
    }

    @Test
    void exportsCarryTheRows() throws Exception {
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", "33", "subject", "导出"));
        String arNo = resp.uri().getQuery().replace("tbNo=", "");
        // The list is filtered to this receipt, so the export link on it carries the same search.
        String list = TestServer.get(client, "/forms/TFrmPaidAR?submit=search&SearchText_=" + arNo).body();
        assertTrue(exported(list, "TFrmPaidAR.export").findCell(arNo) != null, arNo);

        // The month 201805 is written fresh on each run, with opening 10, added 20, received 5 and
        // closing 25, which is 10 + 20 − 5.
        update("DELETE FROM ARAPamount WHERE CorpNo_='100001' AND YM_='201805'");
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, BillAmount_, EndAmount_) VALUES ('100001', '201805', ?, 'AR', 'CNY', 10,"
                + " 20, 0, 5, 0, 0, 25)", CUS);
        String summary = TestServer.post(client, "/forms/TFrmCheckAR",
                Map.of("submit", "1", "YMFrom", "201805", "YMTo", "201805", "SearchText_", CUS)).body();
        assertTrue(exported(summary, "TFrmCheckAR.exportExcel").findCell("应收客户") != null, summary);
        // A search text of * must list all customers, so CUS appears.
        assertTrue(TestServer.post(client, "/forms/TFrmCheckAR", Map.of("submit", "1", "YMFrom", "201805", "YMTo", "201805",
                "SearchText_", "*")).body().contains(CUS), "* lists every customer, as the page's help says");
        // the customers' details through the service the link names (a line 期初余额), not the summary rows
        Cell opening = exported(summary, "TFrmCheckAR.batchExportARDetailed").findCell("期初余额");
        assertTrue(opening != null && opening.getRow() > 0);
        // the summary printed through the print hub, the customers' details in one PDF
        Matcher print = Pattern.compile("TFrmCheckAR\\.sendPrint\\?[^\"']*printClassName=TRptCheckAR[&\"'][^\"']*")
                .matcher(summary);
        assertTrue(print.find(), summary);
        // The print link must redirect to the print hub page, FrmSendPrint.
        assertTrue(TestServer.get(client, "/forms/" + print.group().replace("&amp;", "&")).uri().toString()
                .contains("FrmSendPrint"));
        // The hub's printed file must not report 找不到 (not found).
        assertFalse(pdfText(client, "/forms/FrmSendPrint.printFile").contains("找不到"));
        // cusCodes is "<customer>`<from>`<to>", with the backticks sent as %60.
        assertFalse(pdfText(client, "/forms/TFrmCheckAR.printPDF?cusCodes=" + CUS + "%602018-05-01%602018-05-31").isBlank());
        // every customer of the summary printed at once: their details, their arrears notices
        Matcher xls = Pattern.compile("TFrmCheckAR\\.exportExcel\\?([^\"']*)").matcher(summary);
        assertTrue(xls.find());
        // The query of the summary's export link carries its conditions; the month range is added
        // for the batch prints.
        String query = xls.group(1).replace("&amp;", "&") + "&ymFrom=201805&ymTo=201805";
        assertFalse(pdfText(client, "/forms/TFrmCheckAR.batchPrintCusDetailPDF?" + query).isBlank());
        assertFalse(pdfText(client, "/forms/TFrmCheckAR.batchPrintCusArrearsVoucher?" + query).isBlank());
        // a summary without customers: a notice, not an error
        xls = Pattern.compile("TFrmCheckAR\\.exportExcel\\?([^\"']*)").matcher(TestServer.post(client, "/forms/TFrmCheckAR",
                Map.of("submit", "1", "YMFrom", "201001", "YMTo", "201001", "SearchText_", "NOSUCHCUS")).body());
        assertTrue(xls.find());
        assertTrue(pdfText(client, "/forms/TFrmCheckAR.batchPrintCusArrearsVoucher?" + xls.group(1).replace("&amp;", "&"))
                .contains("没有需要打印的客户"));
    }

    @Test
    void detailExportOfAnEmptyListIsAnEmptyWorkbook() throws Exception {
        // NOSUCH put before the code makes sure no document matches; the export must still
        // complete and store a sheet with no rows.
        String list = TestServer.get(client, "/forms/TFrmPaidAR?submit=search&SearchText_=NOSUCH" + CUS).body();
        // no document listed: no lines, the download service is not asked for a document without its number
        assertEquals(0, exported(list, "TFrmPaidAR.exportDetail").getRows());
    }

    @Test
    void reconciliationWorkMakesAStatement() throws Exception {
        sale("BCARJ010", 120);
        String page = TestServer.get(client, "/forms/FrmARSourceToCR?submit=search&CusCode_=" + CUS
                + "&SearchText_=BCARJ010").body();
        assertTrue(page.contains("BCARJ010"), page);
        assertTrue(exported(page, "FrmARSourceToCR.export").findCell("BCARJ010") != null);
        // The service returns the waiting sources. They are posted back as JSON in selectSource,
        // and checkBoxName is "<sale>`<customer>`<type>".
        ServiceSign src = FinanceServices.SvrTranCRBill.selectSourceToCR.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_To", new Datetime().getDate(), "SearchText_", "BCARJ010"));
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmARSourceToCR.importTB",
                Map.of("selectSource", src.dataOut().json(), "checkBoxName", "BCARJ010`" + CUS + "`BC"));
        // Importing makes a new statement and ends on its modify page.
        assertTrue(resp.uri().toString().contains("FrmTranCRBill.modify"), resp.uri() + resp.body());
        Object crNo = object("SELECT TBNo_ FROM crbillb WHERE CorpNo_='100001' AND SrcNo_='BCARJ010'");
        assertEquals(CUS, object("SELECT CusCode_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals(crNo, object("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ010'"));
        // a sale kept out of the statements goes back to waiting
        sale("BCARJ011", 10);
        // ToBill_ 4 is written directly to keep the sale out of the statements;
        // convertTreatThrowChange must put it back to 0.
        update("UPDATE TranB1H SET ToBill_=4 WHERE CorpNo_='100001' AND TBNo_='BCARJ011'");
        TestServer.post(client, "/forms/FrmARSourceToCR.convertTreatThrowChange",
                Map.of("checkBoxName", "BCARJ011`" + CUS + "`BC"));
        assertEquals(0, num("SELECT ToBill_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ011'"));
    }

    @Test
    void saleKeptOutOfStatementsGoesBackToWaitingWhenStatementsGoByLine() throws Exception {
        sale("BCARJ038", 10);
        // With ToBill_ 3 the sale shows up under the page's ToBill_=3 tab, which the search below
        // asks for.
        update("UPDATE TranB1H SET ToBill_=3 WHERE CorpNo_='100001' AND TBNo_='BCARJ038'");
        OptionStore.setCorp(handle(), "EnableDetailCreateCRCP", "1");
        try {
            String page = TestServer.get(client, "/forms/FrmARSourceToCR?submit=search&ToBill_=3&CusCode_=" + CUS
                    + "&SearchText_=BCARJ038").body();
            // The checkbox value is read from the page, as rendered with the per-line option on,
            // rather than built by hand.
            Matcher box = Pattern.compile("name=\"checkBoxName\" value=\"(BCARJ038`[^\"]*)\"").matcher(page);
            assertTrue(box.find(), page);
            TestServer.post(client, "/forms/FrmARSourceToCR.convertTreatThrowChange", Map.of("checkBoxName", box.group(1)));
        } finally {
            OptionStore.setCorp(handle(), "EnableDetailCreateCRCP", "0");
            // the page keeps its tab per user: back to the waiting documents for the other cases
            TestServer.get(client, "/forms/FrmARSourceToCR?submit=search&ToBill_=0");
        }
        // Checked after the finally block, so the option is already back to 0 and the tab reset
        // when this runs.
        assertEquals(0, num("SELECT ToBill_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ038'"));
    }

    @Test
    void openingBalancesEnteredTakenIntoEffectDeleted() throws Exception {
        // Sets the corp's starting year-month for opening balances before any are entered.
        OptionStore.setCorp(handle(), "AccInitYearMonth", "202001");
        // Clears opening balances left by earlier runs, so the duplicate check below starts clean.
        TestServer.get(client, "/forms/FrmAcCrInit.deleteAll");
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmAcCrInit.append",
                Map.of("cus_code_", CUS, "amount_", "abc", "opera", "save"));
        // A non-numeric amount is refused with 金额必须是数字 (the amount must be a number).
        assertTrue(resp.body().contains("金额必须是数字！"), resp.body());
        resp = TestServer.post(client, "/forms/FrmAcCrInit.append",
                Map.of("cus_code_", CUS, "amount_", "1234.567", "remark_", "期初", "opera", "save"));
        assertTrue(resp.body().contains("期初录入成功"), resp.body());
        // 1234.567 is stored rounded to two decimals. The CAST gives something like "1234.5700",
        // and stripping trailing zeros leaves "1234.57".
        assertEquals("1234.57", String.valueOf(object("SELECT CAST(amount_ AS CHAR) FROM ac_cr_init"
                + " WHERE corp_no_='100001' AND cus_code_=?", CUS)).replaceAll("0+$", ""));
        resp = TestServer.post(client, "/forms/FrmAcCrInit.append",
                Map.of("cus_code_", CUS, "amount_", "1", "opera", "save"));
        // A second entry for the same customer is refused while one already exists.
        assertTrue(resp.body().contains("已录入期初金额，请勿重复录入!"), resp.body());
        assertTrue(TestServer.get(client, "/forms/FrmAcCrInit?submit=search").body().contains("应收客户有限公司"));
        resp = TestServer.get(client, "/forms/FrmAcCrInit.takeEffect");
        assertTrue(resp.body().contains("期初金额生效成功！"), resp.body());
        assertEquals(1, num("SELECT final_+0 FROM ac_cr_init WHERE corp_no_='100001' AND cus_code_=?", CUS));
        resp = TestServer.get(client, "/forms/FrmAcCrInit.takeEffect");
        // A second takeEffect finds nothing left to put in effect.
        assertTrue(resp.body().contains("没有需要生效的期初明细！"), resp.body());
        TestServer.get(client, "/forms/FrmAcCrInit.delete?cusCode=" + CUS);
        // -1 from num means the row is gone after the delete.
        assertEquals(-1, num("SELECT final_+0 FROM ac_cr_init WHERE corp_no_='100001' AND cus_code_=?", CUS));
        // imported from a workbook
        secondCustomer();
        // The workbook headers are the page's Chinese column names: customer code, name, opening
        // amount and remark.
        resp = upload("/forms/FrmAcCrInit.importExcel", new String[] { "客户代码", "客户名称", "期初金额", "备注" },
                new String[] { "ARCUS02", "新客户", "66", "导入期初" });
        assertEquals(66, num("SELECT amount_ FROM ac_cr_init WHERE corp_no_='100001' AND cus_code_='ARCUS02'"),
                resp.body());
    }

    @Test
    void offsetAccountsPerInventoryClass() throws Exception {
        // Deleted first so a row left by an earlier run does not trigger 已存在 (already exists) on
        // the first add.
        TestServer.get(client, "/forms/FrmAcReceivableOffset.delete?class1_=ARK&class2_=M8&class3_=");
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmAcReceivableOffset.append",
                Map.of("classify_", "", "bc_code_", "6001", "opera", "add"));
        assertTrue(resp.body().contains("大类不允许为空！"), resp.body());
        // classify "ARK->M8" is split into class1_ ARK and class2_ M8, with class3_ left empty, as
        // the modify and delete parameters show.
        resp = TestServer.post(client, "/forms/FrmAcReceivableOffset.append",
                Map.of("classify_", "ARK->M8", "bc_code_", "6001", "ag_code_", "6001", "opera", "add"));
        assertTrue(resp.body().contains("添加成功！"), resp.body());
        resp = TestServer.post(client, "/forms/FrmAcReceivableOffset.append",
                Map.of("classify_", "ARK->M8", "bc_code_", "6001", "ag_code_", "6001", "opera", "add"));
        assertTrue(resp.body().contains("已存在！"), resp.body());
        // The mapping's bc_code_ changes from 6001 to 6051; the response and the table must both
        // show it.
        resp = TestServer.post(client, "/forms/FrmAcReceivableOffset.modify", Map.of("class1_", "ARK", "class2_", "M8",
                "class3_", "", "bc_code_", "6051", "ag_code_", "6001", "opera", "add"));
        assertTrue(resp.body().contains("ARK") && resp.body().contains("6051"), resp.body());
        assertEquals("6051", object("SELECT bc_code_ FROM ac_receivable_offset WHERE corp_no_='100001' AND class1_='ARK'"));
        TestServer.get(client, "/forms/FrmAcReceivableOffset.delete?class1_=ARK&class2_=M8&class3_=");
        assertEquals(null, object("SELECT bc_code_ FROM ac_receivable_offset WHERE corp_no_='100001' AND class1_='ARK'"));
    }

    /** A new receipt entered on the receipt page, its number. */
    static String receipt(String amount, String subject) throws Exception {
        TestServer.get(client, "/forms/TFrmPaidAR.append");
        // Posts a plain receipt in draft and ends on its modify page, whose query gives the
        // number.
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                        "tbDate", new Datetime().getDate(), "oriAmount", amount, "subject", subject));
        return resp.uri().getQuery().replace("tbNo=", "");
    }

    @Test
    void receiptMadeFromStatementLines() throws Exception {
        String crNo = confirmedStatement("BCARJ012", 80);
        OptionStore.setCorp(handle(), "EnableAPCashOffset", "1");
        try {
            TestServer.get(client, "/forms/TFrmPaidAR.append");
            HttpResponse<String> pick = TestServer.post(client, "/forms/TFrmPaidAR.appendSave",
                    Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "bankName", "应收测试银行",
                            "tbDate", new Datetime().getDate(), "oriAmount", "80", "subject", "对账收款"));
            // With the offset option on, saving the receipt returns the list of the customer's
            // statement lines to choose from instead of leaving the page.
            assertTrue(pick.body().contains(crNo), pick.body());
            HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.createAR",
                    Map.of("checkBoxName", crNo + "`1`80"));
            String arNo = resp.uri().getQuery().replace("tbNo=", "");
            assertTrue(arNo.startsWith("AR"), resp.uri().toString());
            assertEquals(80, num("SELECT BillAmount_ FROM ARCashB WHERE CorpNo_='100001' AND TBNo_=? AND CRNo_=?",
                    arNo, crNo));
            // The fee column must be 0 rather than empty on the offset line.
            assertEquals(0, num("SELECT HandlingFee_ FROM ARCashB WHERE CorpNo_='100001' AND TBNo_=? AND CRNo_=?",
                    arNo, crNo), "the offset line has no fee, which the receipt's save takes as a number");
        } finally {
            OptionStore.setCorp(handle(), "EnableAPCashOffset", "0");
        }
    }

    @Test
    void decreaseBillMadeFromAReceipt() throws Exception {
        String arNo = receipt("200", "返点");
        assertTrue(TestServer.get(client, "/forms/TFrmPaidAR.createRB?tbNo=" + arNo).body().contains("调整金额"));
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.confirmCreateRB",
                Map.of("cusCode", CUS, "subject", "返点", "remark", "", "tbNo", arNo, "amount", "20"));
        assertTrue(resp.body().contains("已生成应收减少单"), resp.body());
        assertEquals(1, num("SELECT Status_ FROM APDeptH WHERE CorpNo_='100001' AND ManageNo_=? AND TB_='RB'", arNo));
        // Without cusCode the same request is refused with 客户代码不允许为空 (customer code must not be
        // empty).
        resp = TestServer.post(client, "/forms/TFrmPaidAR.confirmCreateRB", Map.of("tbNo", arNo, "amount", "20"));
        assertTrue(resp.body().contains("客户代码不允许为空！"), resp.body());
    }

    @Test
    void confirmedReceiptDateChanged() throws Exception {
        String arNo = receipt("45", "变更日期");
        assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(handle(), DataRow.of("TBNo_", arNo, "Status_", 1))
                .isOk());
        // Takes the first of the month, or the last of the month when today is the first, so the
        // new date always differs from the receipt's date of today.
        String day = new Datetime().toMonthBof().getDate();
        if (day.equals(new Datetime().getDate()))
            day = new Datetime().toMonthEof().getDate();
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.changeDataHead",
                Map.of("TBNo_", arNo, "TBDate_", day, "opera", "日期填错"));
        // Changing a confirmed receipt's date goes through a bank adjustment document, whose
        // modify page the request ends on.
        assertTrue(resp.uri().toString().contains("FrmBankAdjust.modify"), resp.uri() + resp.body());
        String adjNo = resp.uri().getQuery().replace("tbNo=", "");
        // Confirming the adjustment is what moves the receipt to the new date.
        TestServer.post(client, "/forms/FrmBankAdjust.modify", Map.of("tbNo", adjNo, "status", "1"));
        assertEquals(day, String.valueOf(object("SELECT DATE(TBDate_) FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?",
                arNo)));
    }

    @Test
    void receivedBillRegisteredSettledDeleted() throws Exception {
        String today = new Datetime().getDate();
        // Copied into a HashMap because Map.of holds at most ten pairs and cannot be changed; the
        // opera and drawee_ entries are put in afterwards.
        Map<String, String> bill = new java.util.HashMap<>(Map.of("tb_number_", "PJAR0001", "bill_type_", "0",
                "receive_date_", today, "drawer_", CUS, "begin_date_", today, "expire_date_", today, "settle_",
                "应收测试银行", "exchange_rate_", "1", "amount_", "500", "drawee_", "工商银行"));
        bill.put("opera", "true");
        // An empty drawee_ bank is refused first; the real value is put back before the next post.
        bill.put("drawee_", "");
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmBillAR.modify", bill);
        assertTrue(resp.body().contains("付款人银行不允许为空！"), resp.body());
        bill.put("drawee_", "工商银行");
        resp = TestServer.post(client, "/forms/FrmBillAR.modify", bill);
        assertTrue(resp.body().contains("保存成功") || resp.uri().toString().contains("PJAR0001"), resp.body());
        // The registered bill is tied to a receipt of its 500 through ar_no_.
        Object arNo = object("SELECT ar_no_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0001'");
        assertEquals(500, num("SELECT OriAmount_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
        assertTrue(TestServer.get(client, "/forms/FrmBillAR?submit=search").body().contains("PJAR0001"));
        // The same form posted again is refused, because the bill number already exists.
        resp = TestServer.post(client, "/forms/FrmBillAR.modify", bill);
        assertTrue(resp.body().contains("票据编号：PJAR0001 已重复！"), resp.body());
        // 500 − 5 interest + 0 cost ≠ 500, so settling is refused; the message states that this
        // sum must equal the balance of 500.
        resp = TestServer.post(client, "/forms/FrmBillAR.settleAccounts?tb_number_=PJAR0001", Map.of("opera", "settle",
                "receive_date_", today, "amount_", "500", "interest_", "5", "cost_", "0", "settle_code_", "1002"));
        assertTrue(resp.body().contains("结算金额-利息+费用应等于余额500"), resp.body());
        resp = TestServer.post(client, "/forms/FrmBillAR.settleAccounts?tb_number_=PJAR0001", Map.of("opera", "settle",
                "receive_date_", today, "amount_", "500", "interest_", "0", "cost_", "0", "settle_code_", "1002",
                "exchange_rate_", "1"));
        // process_mode_ 1 is what the test expects once the bill is settled.
        assertEquals(1, num("SELECT process_mode_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0001'"),
                resp.body());
        // the settled bill's voucher
        for (String[] acc : new String[][] { { "1002", "银行存款" }, { "1122", "应收账款" }, { "1121", "应收票据" } }) {
            update("INSERT INTO AccType2 (CorpNo_, Code_, Name_, DrCr_, Children_) SELECT '100001', ?, ?, 0, 0 FROM DUAL"
                    + " WHERE NOT EXISTS (SELECT 1 FROM AccType2 WHERE CorpNo_='100001' AND Code_=?)", acc[0], acc[1], acc[0]);
            update("UPDATE AccType2 SET AssistControl_=0 WHERE CorpNo_='100001' AND Code_=? AND AssistControl_ IS NULL", acc[0]);
        }
        resp = TestServer.get(client, "/forms/FrmBillAR.createAccBook?tb_number_=PJAR0001");
        Object accNo = object("SELECT acc_no_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0001'");
        assertTrue(accNo != null && !"".equals(accNo), resp.uri() + resp.body());
        TestServer.get(client, "/forms/FrmBillAR.delete?tb_number_=PJAR0001");
        assertEquals(null, object("SELECT ar_no_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0001'"));
        // bills imported from a workbook, the drawer named by the customer's name
        update("DELETE FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0002'");
        // The drawer is named by the customer's full name (出票人 column), not its code.
        resp = upload("/forms/FrmBillAR.importExcel", new String[] { "票据编号", "票据类型", "收到日期", "出票人", "出票日期",
                "到期日期", "结算方式", "汇率", "金额", "付款人银行", "背书人", "背书人金额", "备注", "票据摘要" },
                new String[] { "PJAR0002", "商业承兑汇票", today, "应收客户有限公司", today, today, "应收测试银行", "1", "700",
                        "工商银行", "", "", "", "导入票据" });
        assertEquals(700, num("SELECT amount_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0002'"),
                resp.body());
    }

    @Test
    void receivedBillEndorsedToASupplier() throws Exception {
        String today = new Datetime().getDate();
        // The bill number is freed first, so the registration below does not hit the duplicate
        // check.
        update("DELETE FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0036'");
        update("INSERT IGNORE INTO supinfo (CorpNo_, Code_, ShortName_) VALUES ('100001', 'ARSUP36', '背书厂商')");
        Map<String, String> bill = new java.util.HashMap<>(Map.of("tb_number_", "PJAR0036", "bill_type_", "0",
                "receive_date_", today, "drawer_", CUS, "begin_date_", today, "expire_date_", today, "settle_",
                "应收测试银行", "exchange_rate_", "1", "amount_", "300", "drawee_", "工商银行"));
        bill.put("opera", "true");
        TestServer.post(client, "/forms/FrmBillAR.modify", bill);
        // an open line of the supplier's confirmed AP statement, offset by the endorsement
        update("DELETE FROM cpbillh WHERE CorpNo_='100001' AND TBNo_='CPAR36'");
        update("DELETE FROM cpbillb WHERE CorpNo_='100001' AND TBNo_='CPAR36'");
        update("INSERT INTO cpbillh (CorpNo_, TBNo_, SupCode_, Currency_, TBDate_, DueDate_, Status_, Final_, Amount_,"
                + " BillAmount_) VALUES ('100001', 'CPAR36', 'ARSUP36', 'CNY', CURDATE(), CURDATE(), 1, 1, 300, 0)");
        update("INSERT INTO cpbillb (CorpNo_, TBNo_, It_, Amount_, BillAmount_, APStatus_, SrcNo_, SrcTB_, Subject_, Final_)"
                + " VALUES ('100001', 'CPAR36', 1, 300, 0, 0, 'ABAR36', 'AB', '进货', 1)");
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmBillAR.getEndorse", Map.of("checkBoxName", "PJAR0036"));
        assertTrue(resp.body().contains("背书金额"), resp.body());
        // Built as a mutable map so opera can change: "settle" lists the supplier's statements,
        // then "endorse" with checkBoxName "<statement>`<line>`<amount>" performs the endorsement.
        Map<String, String> step = new java.util.HashMap<>(Map.of("tb_number_", "PJAR0036", "endorsee_", "ARSUP36",
                "endorser_date_", today, "endorser_amount_", "300", "subject_", "背书付款", "execute", "FrmBillAR"));
        step.put("opera", "settle");
        resp = TestServer.post(client, "/forms/FrmBillAR.selectCP", step);
        assertTrue(resp.body().contains("CPAR36"), resp.body());
        step.put("opera", "endorse");
        step.put("checkBoxName", "CPAR36`1`300");
        resp = TestServer.post(client, "/forms/FrmBillAR.selectCP", step);
        // The endorsement makes a payment (APCashH) to the supplier; its number is kept in ap_no_,
        // and it must be confirmed.
        Object apNo = object("SELECT ap_no_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0036'");
        assertEquals(1, num("SELECT Status_ FROM APCashH WHERE CorpNo_='100001' AND TBNo_=? AND ObjCode_='ARSUP36'", apNo),
                resp.uri() + resp.body());
        // process_mode_ 2 is what the test expects for an endorsed bill, against 1 for a settled
        // one.
        assertEquals(2, num("SELECT process_mode_ FROM t_ar_bill WHERE corp_no_='100001' AND tb_number_='PJAR0036'"));
        assertEquals(300, num("SELECT BillAmount_ FROM APCashB WHERE CorpNo_='100001' AND TBNo_=? AND CPNo_='CPAR36'", apNo));
    }

    /** A corp's plugin naming its child corp and the customer's code there (test only). */
    public static class ChildCorps_100001 implements com.sytenix.ar.forms.TFrmCheckAR.Plugin_TFrmCheckAR_execute {
        @Override
        public Map<String, String> getChildCorpNos(cn.cerc.db.core.IHandle handle) {
            // Always names the one child corp 100903, whatever the handle.
            return Map.of("100903", "下游公司");
        }

        @Override
        public DataSet getChildCusCode(cn.cerc.db.core.IHandle handle, String corpNo, String code) {
            // Ignores corpNo and code and always returns one row, mapping CUS to NETCUS1 in corp
            // 100903.
            DataSet ds = new DataSet();
            ds.append().setValue("cus_code_", CUS).setValue("net_corp_no_", "100903").setValue("net_cus_code_", "NETCUS1");
            return ds;
        }
    }

    @Test
    void customerReceivableShownPerChildCorp() throws Exception {
        String ym = new Datetime().getYearMonth();
        // The child corp's customer that CUS maps to, with a receivable of 77 this month written
        // just below.
        update("INSERT IGNORE INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, Disable_, Final_)"
                + " VALUES ('100903', 'NETCUS1', '子公司客户', '子公司客户', 0, 'CNY', '10021001', 0, 1)");
        update("DELETE FROM ARAPamount WHERE CorpNo_='100903'");
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, BillAmount_, EndAmount_) VALUES ('100903', ?, 'NETCUS1', 'AR', 'CNY', 0, 77,"
                + " 0, 0, 0, 0, 77)", ym);
        // The bean is registered only for this request and removed in finally.
        TestServer.context().registerBean("ChildCorps_100001", ChildCorps_100001.class);
        try {
            String page = TestServer.get(client, "/forms/TFrmCheckAR.showChildCorpDetail?cusCode=" + CUS + "&ymFrom=" + ym
                    + "&ymTo=" + ym).body();
            assertTrue(page.contains("下游公司") && page.contains("77"), page);
        } finally {
            TestServer.context().removeBeanDefinition("ChildCorps_100001");
        }
    }

    /** A confirmed cash request over the whole statement line of a new sale, its number. */
    static String confirmedRequest(String saleNo, double amount) throws Exception {
        // The amount is sent as a whole number: 150.0 becomes "150". A fraction would be cut off,
        // for example 12.5 becoming "12".
        String crNo = confirmedStatement(saleNo, amount);
        String sum = String.valueOf((int) amount);
        TestServer.get(client, "/forms/FrmARCashApply.append");
        HttpResponse<String> pick = TestServer.post(client, "/forms/FrmARCashApply.appendSave",
                Map.of("objCode", CUS, "objName", "应收客户", "salesMode", "0", "oriAmount", sum, "subject", "请款"));
        assertTrue(pick.body().contains(crNo), pick.body());
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmARCashApply.createAR",
                Map.of("checkBoxName", crNo + "`1`" + sum));
        String rfNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals(crNo, object("SELECT CRNo_ FROM arcash_applyb WHERE CorpNo_='100001' AND TBNo_=?", rfNo), rfNo);
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmARCashApply.modify",
                Map.of("tbNo", rfNo, "status", "1"));
        assertEquals(1, num("SELECT Status_ FROM arcash_applyh WHERE CorpNo_='100001' AND TBNo_=?", rfNo), page.body());
        // Once the request is confirmed, the statement line's ARStatus_ is expected to be 3.
        assertEquals(3, num("SELECT ARStatus_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        return rfNo;
    }

    @Test
    void cashRequestFromStatementLinesTurnedIntoAReceipt() throws Exception {
        String rfNo = confirmedRequest("BCARJ013", 150);
        // sourceToAR acts on the request confirmed inside confirmedRequest. An empty bank is
        // refused with 请选择银行 (choose a bank).
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmARCashApply.sourceToAR", Map.of("bankName", ""));
        assertTrue(resp.body().contains("请选择银行！"), resp.body());
        resp = TestServer.post(client, "/forms/FrmARCashApply.sourceToAR", Map.of("bankName", "应收测试银行"));
        Object arNo = object("SELECT ARNo_ FROM arcash_applyb WHERE CorpNo_='100001' AND TBNo_=?", rfNo);
        assertEquals(150, num("SELECT OriAmount_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo), resp.body());
        // Turning the same request into a receipt again is refused (不允许重复抬转).
        resp = TestServer.post(client, "/forms/FrmARCashApply.sourceToAR", Map.of("bankName", "应收测试银行"));
        assertTrue(resp.body().contains("不允许重复抬转"), resp.body());
    }

    @Test
    void statementDrillDownsPrintAndInvoiceRequest() throws Exception {
        String crNo = confirmedStatement("BCARJ014", 55);
        String ym = new Datetime().getYearMonth();
        // The drill-downs share this query: customer, current month as both range ends, and
        // currency CNY.
        String q = "?cusCode=" + CUS + "&ymFrom=" + ym + "&ymTo=" + ym + "&currency=CNY";
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmTranCRBill.showCRDetail" + q);
        assertTrue(page.body().contains(crNo), page.body());
        page = TestServer.get(client, "/forms/FrmTranCRBill.showBCDetail" + q);
        assertTrue(page.body().contains("BCARJ014"), page.body());
        for (String drill : new String[] { "showAGDetail", "showRADetail", "showARDetail", "showAmountIncurred" }) {
            page = TestServer.get(client, "/forms/FrmTranCRBill." + drill + q);
            // These drill-downs are only checked to answer 200 without a page-message element.
            assertEquals(200, page.statusCode(), drill);
            assertFalse(page.body().contains("class=\"page-message\">"), page.body());
        }
        page = TestServer.get(client, "/forms/FrmTranCRBill.sendPrint?status=1&tbNo=" + crNo);
        // Printing from the statement page with no print type set reports 打印类别为空 (print type
        // empty).
        assertTrue(page.body().contains("打印类别为空"), page.body());
        page = TestServer.post(client, "/forms/FrmTranCRBill.applyForInvoicing", Map.of("CusCode_", CUS));
        // Applying for invoicing with no statement chosen is refused.
        assertTrue(page.body().contains("请选择需要申请开票的对账单！"), page.body());
    }

    @Test
    void invoiceRequestedForTwoReceivedStatements() throws Exception {
        String[] crNos = { confirmedStatement("BCARJ036", 30), confirmedStatement("BCARJ037", 45) };
        // One receipt of 75 (30 + 45) is written directly and marked as receiving both statements'
        // lines.
        update("DELETE FROM ARCashH WHERE CorpNo_='100001' AND TBNo_='ARINV36'");
        update("INSERT INTO ARCashH (CorpNo_, TB_, TBNo_, TBDate_, Status_, Final_, Amount_) VALUES ('100001', 'AR', 'ARINV36',"
                + " CURDATE(), 1, 1, 75)");
        update("UPDATE crbillb SET ARNo_='ARINV36', ARStatus_=1 WHERE CorpNo_='100001' AND TBNo_ IN (?, ?)", crNos[0], crNos[1]);
        // Both statement numbers go in the query as repeated tbNos; the customer is sent in the
        // form.
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmTranCRBill.applyForInvoicing?tbNos=" + crNos[0]
                + "&tbNos=" + crNos[1], Map.of("CusCode_", CUS));
        assertTrue(page.body().contains("开票成功"), page.body());
        for (String crNo : crNos)
            assertEquals(1, num("SELECT count(*) FROM t_invoice_b WHERE CorpNo_='100001' AND CRNo_=?", crNo), page.body());
    }

    @Test
    void receivableDetailsPrintedAndFollowedUp() throws Exception {
        String crNo = confirmedStatement("BCARJ015", 77);
        String ym = new Datetime().getYearMonth();
        String from = new Datetime().toMonthBof().getDate(), to = new Datetime().toMonthEof().getDate();
        // The drill-downs read different parameter names for the same period (ymFrom/ymTo, ym,
        // dateFrom/dateTo), so the query carries all of them.
        String q = "?cusCode=" + CUS + "&ymFrom=" + ym + "&ymTo=" + ym + "&ym=" + ym + "&dateFrom=" + from + "&dateTo=" + to;
        // from the summary of this month, as a user comes to the details
        TestServer.post(client, "/forms/TFrmCheckAR", Map.of("submit", "1", "YMFrom", ym, "YMTo", ym, "SearchText_", CUS));
        HttpResponse<String> page = TestServer.get(client, "/forms/TFrmCheckAR.showTBDetail" + q);
        assertTrue(page.body().contains("BCARJ015"), page.body());
        assertTrue(exported(page.body(), "TFrmCheckAR.exportTBDetail").findCell("BCARJ015") != null);
        for (String drill : new String[] { "showDetail", "showDetailByYear", "checkTotal", "searchCusCoupon" }) {
            page = TestServer.get(client, "/forms/TFrmCheckAR." + drill + q);
            assertEquals(200, page.statusCode(), drill);
            assertFalse(page.body().contains("class=\"page-message\">"), drill + page.body());
        }
        assertTrue(pdfText(client, "/forms/TFrmCheckAR.printCRDetailPDF" + q).contains("BCARJ015"));
        // the detail print (its font keeps no text map): the lines the detail page shows
        assertTrue(TestServer.get(client, "/forms/TFrmCheckAR.showDetail" + q).body().contains("BCARJ015"));
        assertFalse(pdfText(client, "/forms/TFrmCheckAR.printDetailPDF" + q).isBlank());
        // the delivery reconciliation of the month, exported
        String total = TestServer.get(client, "/forms/TFrmCheckAR.checkTotal" + q).body();
        assertTrue(total.contains("BCARJ015"), total);
        assertTrue(exported(total, "TFrmCheckAR.exportCheckTotal").findCell("BCARJ015") != null);
        // its lines marked as reconciled and annotated from the detail page
        TestServer.post(client, "/forms/TFrmCheckAR.changeBillStatus", Map.of("opera", "2", "checkBoxName", "BCARJ015`1"));
        assertEquals(2, num("SELECT BillStatus_ FROM TranB1B WHERE CorpNo_='100001' AND TBNo_='BCARJ015'"));
        // The remarks are sent as a JSON array of sale, line and remark.
        TestServer.post(client, "/forms/TFrmCheckAR.saveRemarkB",
                Map.of("data", "[{\"TBNo_\":\"BCARJ015\",\"It_\":\"1\",\"Remark_\":\"已电话确认\"}]"));
        assertEquals("已电话确认", object("SELECT Remark_ FROM TranB1B WHERE CorpNo_='100001' AND TBNo_='BCARJ015'"));
        page = TestServer.get(client, "/forms/TFrmCheckAR.appendAR?cusCode=" + CUS);
        // appendAR sends the user on to the receipt's append page for the customer.
        assertTrue(page.uri().toString().contains("TFrmPaidAR.append"), page.uri().toString());
    }

    static void secondCustomer() throws Exception {
        // Adds the second customer ARCUS02 only if absent, so any test can call this.
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, Disable_, Final_)"
                + " SELECT '100001', 'ARCUS02', '新客户', '新客户有限公司', 0, 'CNY', '10021001', 0, 1 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM cusinfo WHERE CorpNo_='100001' AND Code_='ARCUS02')");
    }

    @Test
    void collectionOnBehalfRegisteredAndAudited() throws Exception {
        secondCustomer();
        // The steps must follow this order: choose the delivering customer, then the collecting
        // one in append.
        TestServer.get(client, "/forms/FrmCollectionRegister.selectCus");
        TestServer.get(client, "/forms/FrmCollectionRegister.appendStep2?code=" + CUS);
        // The same customer as both delivering and collecting customer is refused, and the user is
        // sent back to the customer picker.
        HttpResponse<String> resp = TestServer.get(client, "/forms/FrmCollectionRegister.append?code=" + CUS);
        // refused: back to choosing the collecting customer, which shows the refusal once; nothing stored
        assertTrue(resp.uri().toString().endsWith("SelectCusInfo") && resp.body().contains("发货客户不能与代收客户相同"), resp.body());
        // Opening the picker again must not repeat the message, so it is shown only once.
        assertFalse(TestServer.get(client, "/forms/SelectCusInfo").body().contains("发货客户不能与代收客户相同"));
        assertEquals(0, num("SELECT count(*) FROM t_fast_register WHERE CorpNo_='100001' AND FastCusCode_=?", CUS));
        resp = TestServer.get(client, "/forms/FrmCollectionRegister.append?code=ARCUS02");
        // The new register row is addressed by UID_, read from the query "uid=...".
        String uid = resp.uri().getQuery().replace("uid=", "");
        assertEquals(CUS, object("SELECT CusCode_ FROM t_fast_register WHERE UID_=?", uid), resp.uri().toString());
        // modify with no uid acts on the register opened by the append above; an amount of zero is
        // refused.
        resp = TestServer.post(client, "/forms/FrmCollectionRegister.modify", Map.of("opera", "audit"));
        assertTrue(resp.body().contains("审核失败，代收金额不允许为零！"), resp.body());
        TestServer.post(client, "/forms/FrmCollectionRegister.modify",
                Map.of("opera", "modify", "Amount_", "300", "Remark_", "代收"));
        assertEquals(300, num("SELECT Amount_ FROM t_fast_register WHERE UID_=?", uid));
        resp = TestServer.post(client, "/forms/FrmCollectionRegister.modify", Map.of("opera", "audit"));
        assertTrue(resp.body().contains("已审核"), resp.body());
        // Auditing makes two bills: an increase (RANo_) on CUS and a decrease (RBNo_) on ARCUS02.
        Object raNo = object("SELECT RANo_ FROM t_fast_register WHERE UID_=?", uid);
        assertEquals(CUS, object("SELECT DeptCode_ FROM APDeptH WHERE CorpNo_='100001' AND TBNo_=?", raNo));
        assertEquals("ARCUS02", object("SELECT DeptCode_ FROM APDeptH WHERE CorpNo_='100001' AND TBNo_=?",
                object("SELECT RBNo_ FROM t_fast_register WHERE UID_=?", uid)));
        // reAudit returns the register to Status_ 0.
        TestServer.post(client, "/forms/FrmCollectionRegister.modify", Map.of("opera", "reAudit"));
        assertEquals(0, num("SELECT Status_ FROM t_fast_register WHERE UID_=?", uid));
    }

    @Test
    void collectionAuditRefusedToAUserWithoutTheRightThroughTheServiceRoute() throws Exception {
        secondCustomer();
        // A user without super-user rights and without the audit permission; INSERT IGNORE keeps
        // reruns from failing.
        update("INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_, Password_, SuperUser_, Enabled_) VALUES ('100001',"
                + " 'arviewer', '应收查询', SHA2('viewer123', 256), 0, 1)");
        update("INSERT INTO t_fast_register (CorpNo_, TBNo_, FastCusCode_, CusCode_, Status_, Amount_, TBDate_, CreateType_, TB_)"
                + " VALUES ('100001', 'FRJ01', 'ARCUS02', ?, 0, 80, now(), 0, 'FR')", CUS);
        Object uid = object("SELECT UID_ FROM t_fast_register WHERE CorpNo_='100001' AND TBNo_='FRJ01'");
        // A separate client, so the admin session used by the other tests stays signed in.
        HttpClient viewer = TestServer.client();
        TestServer.signIn(viewer, "100001", "arviewer", "viewer123");
        // The service route is called directly, with a dataIn JSON head; uid is numeric, so it is
        // not quoted.
        HttpResponse<String> resp = TestServer.post(viewer, "/services/SvrCollectionRegister.auditStatus",
                "dataIn", "{\"head\":{\"uid\":" + uid + ",\"isAsync\":true}}");
        assertTrue(resp.body().contains("您没有代收款登记表审核权限"), resp.body());
        assertEquals(0, num("SELECT Status_ FROM t_fast_register WHERE UID_=?", uid));
    }

    @Test
    void customerInvoiceRequestReviewedIntoAnInvoice() throws Exception {
        // A customer whose VineCorp_ is 100903, the CusCorpNo_ named by the request below; it is
        // written fresh on each run.
        update("DELETE FROM cusinfo WHERE CorpNo_='100001' AND Code_='ARLNK03'");
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, VineCorp_, TaxRate_, Disable_,"
                + " Final_) VALUES ('100001', 'ARLNK03', '互联开票客户', '互联开票客户公司', 0, 'CNY', '100903', 0, 0, 1)");
        DataSet lines = new DataSet();
        lines.head().setValue("CusCorpNo_", "100903").setValue("ManageNo_", "APPLYAR1");
        // One line of 10 at 9 gives the request amount of 90.
        lines.append().setValue("SupSrcNo_", "BCARJ099").setValue("SupSrcIt_", 1).setValue("PartCode_", "ARP01")
                .setValue("Desc_", "螺丝").setValue("Num_", 10).setValue("OriUP_", 9).setValue("Amount_", 90);
        ServiceSign svr = FinanceServices.SvrCRInvoiceApply.createIFByCP.callLocal(handle(), lines);
        assertTrue(svr.isOk(), svr.message());
        String elNo = svr.dataOut().head().getString("TBNo_");
        assertEquals(90, num("SELECT Amount_ FROM t_invoice_applyh WHERE CorpNo_='100001' AND TBNo_=?", elNo));
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmCRInvoiceApply?submit=search");
        assertTrue(page.body().contains(elNo), page.body());
        page = TestServer.get(client, "/forms/FrmCRInvoiceApply.detail?tbNo=" + elNo);
        assertTrue(page.body().contains("BCARJ099"), page.body());
        // createVR takes no number, so it acts on the request opened by the detail page just
        // before.
        page = TestServer.get(client, "/forms/FrmCRInvoiceApply.createVR");
        assertTrue(page.uri().toString().contains("FrmInvoiceInfo.modify"), page.uri() + page.body());
        Object vrNo = object("SELECT IVNo_ FROM t_invoice_applyh WHERE CorpNo_='100001' AND TBNo_=?", elNo);
        assertEquals(90, num("SELECT Amount_ FROM t_invoice_h WHERE CorpNo_='100001' AND TBNo_=?", vrNo));
        // the invoice confirmed: the request is told it is invoiced (by the invoice apply queue)
        TestServer.post(client, "/forms/FrmTranCRInvoice.saveData",
                Map.of("data", "{\"head\":{\"TBNo_\":\"" + vrNo + "\",\"InvoiceNo_\":\"FPEL0001\"}}"));
        page = TestServer.post(client, "/forms/FrmTranCRInvoice.modify", Map.of("tbNo", "" + vrNo, "status", "1"));
        assertEquals(1, num("SELECT Status_ FROM t_invoice_h WHERE CorpNo_='100001' AND TBNo_=?", vrNo), page.body());
        // The request's ApplyStatus_ is updated by queued work, so runPending must run before the
        // check.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        assertEquals(3, num("SELECT ApplyStatus_ FROM t_invoice_applyh WHERE CorpNo_='100001' AND TBNo_=?", elNo));
    }

    @Test
    void balancesRebuiltFromTheDocumentsAndCarriedForward() throws Exception {
        // a corp of its own, so the rebuild touches no other test's balances
        String corp = "93" + (System.nanoTime() % 10000 + 10000);
        // A super-user handle for the new corp, so the services act on it rather than on 100001.
        Handle own = new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
        String ym = new Datetime().getYearMonth();
        OptionStore.setCorp(own, "AccInitYearMonth", ym);
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, TaxRate_, Disable_,"
                + " Final_) VALUES (?, 'C1', '重算客户', '重算客户', 0, 'CNY', '10021001', 0, 0, 1)", corp);
        update("INSERT INTO TranB1H (CorpNo_, TBNo_, TB_, CusCode_, TBDate_, Status_, Final_, ToBill_, ToAcc_, BoxAmount_,"
                + " Amount_, TOriAmount_, Tax_, Currency_, ExRate_, PayType_) VALUES (?, 'BCRECALC1', 'BC', 'C1', CURDATE(), 1, 1,"
                + " 0, 0, 640, 640, 640, 0, 'CNY', 1, 1)", corp);
        update("INSERT INTO TranB1B (CorpNo_, TBNo_, It_, PartCode_, Desc_, Unit_, Num_, OriUP_, OriAmount_, BoxOriAmount_)"
                + " VALUES (?, 'BCRECALC1', 1, 'ARP01', '螺丝', 'PCS', 1, 640, 640, 640)", corp);
        // Rebuilding the month from the documents turns the 640 sale into AddAmount_ 640 of
        // customer C1.
        ServiceSign svr = new ServiceSign("TAppTaskTranAR.calARYM").callLocal(own, DataRow.of("YM", ym));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(640, num("SELECT AddAmount_ FROM ARAPamount WHERE CorpNo_=? AND ObjCode_='C1' AND YM_=? AND TB_='AR'",
                corp, ym));
        // Without YM the rebuild is refused with 回算年月不允许为空 (the year-month must not be empty).
        assertEquals("回算年月不允许为空", new ServiceSign("TAppTaskTranAR.calARYM").callLocal(own, new DataRow()).message());
        // the output-invoice month amounts rebuilt from its confirmed statement lines
        update("INSERT INTO crbillh (CorpNo_, TBNo_, CusCode_, TBDate_, Status_, Final_, CrBillType_) VALUES (?, 'CRRECALC1',"
                + " 'C1', CURDATE(), 1, 1, 0)", corp);
        update("INSERT INTO crbillb (CorpNo_, TBNo_, It_, SrcTB_, SrcNo_, Amount_, Final_) VALUES (?, 'CRRECALC1', 1, 'BC',"
                + " 'BCRECALC1', 640, 1)", corp);
        // This service takes the month as lower-case ym_, not YM.
        assertTrue(new ServiceSign("TAppTaskTranCRIV.calHistoryCRIV").callLocal(own, DataRow.of("ym_", ym)).isOk());
        assertEquals(640, num("SELECT add_amount_ FROM t_invoice_month_amount WHERE corp_no_=? AND obj_code_='C1'"
                + " AND ym_=?", corp, ym));
        // last month's closing balance opens this month
        String prior = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        // All of the corp's balance rows are cleared, so only last month's closing of 80 exists to
        // carry forward.
        update("DELETE FROM ARAPamount WHERE CorpNo_=?", corp);
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, BillAmount_, EndAmount_) VALUES (?, ?, 'C1', 'AR', 'CNY', 0, 80, 0, 0, 0, 0, 80)",
                corp, prior);
        assertTrue(new ServiceSign("TAppTaskTranAR.carryForwardAR").callLocal(own, new DataRow()).isOk());
        assertEquals(80, num("SELECT InitAmount_ FROM ARAPamount WHERE CorpNo_=? AND ObjCode_='C1' AND YM_=? AND TB_='AR'",
                corp, ym));
    }

    @Test
    void receivableTypesMaintained() throws Exception {
        ServiceSign list = new ServiceSign("SvrCrBillType.search").callLocal(handle(), new DataRow());
        assertTrue(list.isOk() && list.dataOut().size() > 0, list.message());
        // locate leaves the cursor on a built-in type, whose code is read next for the refused
        // delete below.
        assertTrue(list.dataOut().locate("system_", true));
        String systemType = list.dataOut().getString("type_code_");
        // Both names are removed first, so the add and rename below start clean on every run.
        update("DELETE FROM t_crbill_type WHERE corp_no_='100001' AND type_name_ IN ('工程款', '工程尾款')");
        assertEquals("类型名称不允许为空！", new ServiceSign("SvrCrBillType.append").callLocal(handle(),
                DataRow.of("type_name_", "")).message());
        assertTrue(new ServiceSign("SvrCrBillType.append").callLocal(handle(), DataRow.of("type_name_", "工程款")).isOk());
        assertEquals("类型名称 工程款 已存在！", new ServiceSign("SvrCrBillType.append").callLocal(handle(),
                DataRow.of("type_name_", "工程款")).message());
        assertEquals("类型名称 工程款 已存在！", new ServiceSign("SvrCrBillType.append").callLocal(handle(),
                DataRow.of("type_name_", "工程款", "default_", true)).message());
        // A second add marked as default was refused; a default type must still exist.
        assertTrue(num("SELECT count(*) FROM t_crbill_type WHERE corp_no_='100001' AND default_=1") > 0,
                "a refused default type leaves the default");
        Object code = object("SELECT type_code_ FROM t_crbill_type WHERE corp_no_='100001' AND type_name_='工程款'");
        assertTrue(new ServiceSign("SvrCrBillType.modify").callLocal(handle(),
                DataRow.of("type_code_", code, "type_name_", "工程尾款")).isOk());
        // The rename keeps the same type code.
        assertEquals(code, object("SELECT type_code_ FROM t_crbill_type WHERE corp_no_='100001' AND type_name_='工程尾款'"));
        assertEquals("系统内置类型不允许删除！", new ServiceSign("SvrCrBillType.delete").callLocal(handle(),
                DataRow.of("type_code_", systemType)).message());
        assertTrue(new ServiceSign("SvrCrBillType.delete").callLocal(handle(), DataRow.of("type_code_", code)).isOk());
        assertEquals(null, object("SELECT type_code_ FROM t_crbill_type WHERE corp_no_='100001' AND type_code_=?", code));
    }

    @Test
    void statementMadeWithItsSaleAndVoidedWithIt() throws Exception {
        sale("BCARJ020", 130);
        // CreateType_ 1 with the sale's own fields; createCRBill makes a confirmed statement that
        // the sale points to through BillNo_.
        DataRow src = DataRow.of("TBNo_", "BCARJ020", "TB_", "BC", "CusCode_", CUS, "TBDate_", new Datetime().getDate(),
                "Currency_", "CNY", "CreateType_", 1);
        ServiceSign svr = new ServiceSign("SvrTranCRBill.createCRBill").callLocal(handle(), src);
        assertTrue(svr.isOk(), svr.message());
        Object crNo = object("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ020'");
        assertEquals(130, num("SELECT Amount_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // the sale cancelled: its statement is voided
        assertEquals("业务单号不允许为空！", new ServiceSign("SvrTranCRBill.cancelCRBill").callLocal(handle(),
                new DataRow()).message());
        // Cancelling by the sale's number and type voids the statement (Status_ 3) and clears
        // Final_ on its lines.
        svr = new ServiceSign("SvrTranCRBill.cancelCRBill").callLocal(handle(), DataRow.of("SrcNo_", "BCARJ020", "TB_", "BC"));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(3, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals(0, num("SELECT Final_+0 FROM crbillb WHERE CorpNo_='100001' AND TBNo_=?", crNo));
    }

    @Test
    void salePaidAtOnceMakesItsReceiptReversedAndRefunded() throws Exception {
        sale("BCARJ021", 200);
        // A cash amount equal to the whole 200 makes the sale paid at once.
        update("UPDATE TranB1H SET CashAmount_=200 WHERE CorpNo_='100001' AND TBNo_='BCARJ021'");
        // sourceToPay uses a bank named 现金 (cash); one is added if the corp lacks it.
        update("INSERT INTO scmbank (CorpNo_, Code_, Name_, AccCode_, Currency_, IsDefault_) SELECT '100001', 'ARCASH', '现金',"
                + " '1001', 'CNY', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM scmbank WHERE CorpNo_='100001' AND Name_='现金')");
        ServiceSign svr = new ServiceSign("SvrTranCRBill.sourceToPay").callLocal(handle(),
                DataRow.of("TBNo_", "BCARJ021", "TB_", "BC", "CusCode_", CUS, "TBDate_", new Datetime().getDate()));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(200, num("SELECT OriAmount_ FROM ARCashH WHERE CorpNo_='100001' AND BCNo_='BCARJ021' AND Status_=1"));
        Object crNo = object("SELECT BillNo_ FROM ARCashH WHERE CorpNo_='100001' AND BCNo_='BCARJ021'");
        // Baseline of the receipt line's reduce amount, so the check below does not depend on a
        // fixed starting value.
        int reduce = num("SELECT ReduceAmount_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=? AND SrcTB_='AR'", crNo);
        // Cancelling 50 of the receipt's source must raise ReduceAmount_ by exactly 50.
        svr = new ServiceSign("SvrTranCRBill.cancelHistorySource").callLocal(handle(),
                DataRow.of("TBNo_", crNo, "TB_", "AR", "Amount_", 50, "CusCode_", CUS));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(reduce + 50, num("SELECT ReduceAmount_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=? AND SrcTB_='AR'",
                crNo));
        // the sale refunded: its receipt is voided
        svr = new ServiceSign("SvrTranCRBill.sourceToRefund").callLocal(handle(), DataRow.of("SrcNo_", "BCARJ021"));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(3, num("SELECT Status_ FROM ARCashH WHERE CorpNo_='100001' AND BCNo_='BCARJ021'"));
    }

    @Test
    void customerMonthlyStatementBuiltSentRepliedAndRejected() throws Exception {
        // A fixed past month, cleared first, so the statement holds only the row written below.
        String ym = "201903";
        update("DELETE FROM ARAPamount WHERE CorpNo_='100001' AND YM_=?", ym);
        update("DELETE FROM t_cus_ar_bill WHERE corp_no_='100001' AND ym_=?", ym);
        // Opening 100, added 60, received 40 and closing 120, which is 100 + 60 − 40; the reply
        // below must match the 120.
        update("INSERT INTO ARAPamount (CorpNo_, YM_, ObjCode_, TB_, Currency_, InitAmount_, AddAmount_, BackAmount_,"
                + " ActualAmount_, AdjAmount_, BillAmount_, EndAmount_) VALUES ('100001', ?, ?, 'AR', 'CNY', 100, 60, 0, 40,"
                + " 0, 0, 120)", ym, CUS);
        // The search sets the month that createBill then builds for; the build is queued and run
        // by runPending.
        TestServer.post(client, "/forms/FrmCusARBill", Map.of("submit", "search", "ym_", ym));
        TestServer.get(client, "/forms/FrmCusARBill.createBill");
        cn.cerc.mis.queue.QueueConsumers.runPending();
        String list = TestServer.post(client, "/forms/FrmCusARBill", Map.of("submit", "search", "ym_", ym)).body();
        assertTrue(list.contains("应收客户"), list);
        assertTrue(exported(list, "FrmCusARBill.export").findCell("应收客户") != null);
        // sent (to the customers linked to a corp of their own; this one is not)
        HttpResponse<String> sent = TestServer.post(client, "/forms/FrmCusARBill.sendBill", Map.of("checkBoxName", CUS));
        assertTrue(sent.body().contains("对账年月 " + ym + " 的客户应收账款对账单已寄送！"), sent.body());
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmARCashApplyDetail?corpNo=100001&ym=" + ym
                + "&cusCode=" + CUS);
        assertTrue(page.body().contains("120"), page.body());
        // Agreeing with 100 against a total of 120 is refused: an agreeing reply must equal the
        // total.
        page = TestServer.post(client, "/forms/FrmARCashApplyDetail.replyMessage", Map.of("reply_type_", "0",
                "reply_amount_", "100", "total_amount_", "120"));
        assertTrue(page.body().contains("账款核对正确，回签金额应与合计应收金额需一致！"), page.body());
        page = TestServer.post(client, "/forms/FrmARCashApplyDetail.replyMessage", Map.of("reply_type_", "0",
                "reply_amount_", "120", "total_amount_", "120", "reply_msg_", "无误", "Signature_", "签名"));
        // A correct reply with a signature sets reply_status_ to 4, and decisive below returns it
        // to 0.
        assertEquals(4, num("SELECT reply_status_ FROM t_cus_ar_bill WHERE corp_no_='100001' AND ym_=? AND cus_code_=?",
                ym, CUS), page.body());
        TestServer.get(client, "/forms/FrmARCashApplyDetail.decisive");
        assertEquals(0, num("SELECT reply_status_ FROM t_cus_ar_bill WHERE corp_no_='100001' AND ym_=? AND cus_code_=?",
                ym, CUS));
    }

    @Test
    void cashRequestsCollectedIntoOneReceipt() throws Exception {
        String rfNo = confirmedRequest("BCARJ016", 35);
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmRFSourceToAR?submit=search&CusCode_=" + CUS
                + "&TBDate_To=" + new Datetime().getDate() + "&SearchText_=" + rfNo + "&SrcNo_=&CRNo_=");
        assertTrue(page.body().contains(rfNo), page.body());
        // checkBoxName is "<request>`<line>". The first post, with no bank, is refused.
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmRFSourceToAR.importTB",
                Map.of("bankName", "", "checkBoxName", rfNo + "`1"));
        assertTrue(resp.body().contains("请选择银行！"), resp.body());
        TestServer.post(client, "/forms/FrmRFSourceToAR.importTB",
                Map.of("bankName", "应收测试银行", "checkBoxName", rfNo + "`1"));
        Object arNo = object("SELECT ARNo_ FROM arcash_applyb WHERE CorpNo_='100001' AND TBNo_=?", rfNo);
        // The receipt collected from the request must carry the request's 35.
        assertEquals(35, num("SELECT OriAmount_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo), "" + arNo);
    }

    @Test
    void receiptStatementAndDetailPrintedThroughThePrintHub() throws Exception {
        String arNo = receipt("88", "打印收款");
        String crNo = confirmedStatement("BCARJ017", 99);
        // The print hub is given the print class and the document number directly, and the PDF
        // text must contain that number.
        String receiptPdf = pdfText(client, "/forms/FrmSendPrint.printFile?printClassName=TRptPaidAR&tbNo=" + arNo);
        assertTrue(receiptPdf.contains(arNo), receiptPdf);
        String statementPdf = pdfText(client, "/forms/FrmSendPrint.printFile?printClassName=TRptTranCR&tbNo=" + crNo);
        assertTrue(statementPdf.contains(crNo), statementPdf);
        // the customer detail printed from its page's print link
        String ym = new Datetime().getYearMonth();
        String page = TestServer.get(client, "/forms/TFrmCheckAR.showTBDetail?cusCode=" + CUS + "&ymFrom=" + ym + "&ymTo="
                + ym).body();
        // The print link is taken from the detail page, then followed after unescaping &amp;.
        Matcher link = Pattern.compile("TFrmCheckAR\\.printerTRptCRDetail\\?[^\"']*").matcher(page);
        assertTrue(link.find(), page);
        HttpResponse<String> hub = TestServer.get(client, "/forms/" + link.group().replace("&amp;", "&"));
        assertTrue(hub.uri().toString().contains("FrmSendPrint"), hub.uri().toString());
        assertFalse(pdfText(client, "/forms/FrmSendPrint.printFile").contains("找不到"));
    }

    @Test
    void receiptAndStatementStatusRules() throws Exception {
        String arNo = receipt("12", "规则");
        // Returning a draft receipt to draft is refused as a repeated cancel.
        DataRow draft = DataRow.of("TBNo_", arNo, "Status_", 0);
        assertEquals("不可以重复撤消单据！", FinanceServices.TAppTranAR.update_status.callLocal(handle(), draft).message());
        DataRow confirm = DataRow.of("TBNo_", arNo, "Status_", 1);
        assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(handle(), confirm).isOk());
        assertEquals("不可以重复确认单据！", FinanceServices.TAppTranAR.update_status.callLocal(handle(), confirm).message());
        // voided only from draft, once
        DataRow voided = DataRow.of("TBNo_", arNo, "Status_", 3);
        // Voiding a confirmed receipt is refused, and its status stays 1.
        assertEquals("您不可以直接作废已生效的单据！", FinanceServices.TAppTranAR.update_status.callLocal(handle(), voided)
                .message());
        assertEquals(1, num("SELECT Status_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
        // Back to draft first; the void then succeeds once, and a second void is refused.
        FinanceServices.TAppTranAR.update_status.callLocal(handle(), draft);
        assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(handle(), voided).isOk());
        assertEquals("不可以重复作废单据！", FinanceServices.TAppTranAR.update_status.callLocal(handle(), voided).message());
        // a statement without lines is not confirmed; a confirmed one is not voided directly
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_", new Datetime().getDate()));
        String empty = svr.dataOut().head().getString("TBNo_");
        // A statement with no lines cannot be confirmed (单身数据为空).
        assertTrue(status(empty, 1).body().contains("单身数据为空，不允许生效！"));
        String crNo = confirmedStatement("BCARJ018", 18);
        assertTrue(status(crNo, 3).body().contains("您不可以直接作废已生效的单据！"));
        // The services refuse calls without their key field with their own messages.
        assertEquals("应收对账单号不允许为空！", FinanceServices.SvrTranCRBill.download.callLocal(handle(),
                new DataRow()).message());
        assertEquals("客户代码不允许为空", FinanceServices.SvrTranCRInvoice.append.callLocal(handle(), new DataRow()).message());
    }

    @Test
    void effectiveReceiptNotDeletedAndSubmittedOneNotCancelled() throws Exception {
        String arNo = receipt("15", "删除");
        assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(handle(), DataRow.of("TBNo_", arNo, "Status_", 1)).isOk());
        assertEquals("已生效的单据不允许删除！", new ServiceSign("TAppTranAR.delete").callLocal(handle(),
                DataRow.of("TBNo_", arNo)).message());
        assertEquals(1, num("SELECT count(*) FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
        // awaiting sign-off: nothing was posted, so there is nothing to cancel
        String sent = receipt("16", "送签");
        // Status 2 (awaiting sign-off) is written directly; cancelling from it is refused and the
        // status stays 2.
        update("UPDATE ARCashH SET Status_=2 WHERE CorpNo_='100001' AND TBNo_=?", sent);
        assertEquals("只有已生效的单据才可以撤销！", FinanceServices.TAppTranAR.update_status.callLocal(handle(),
                DataRow.of("TBNo_", sent, "Status_", 0)).message());
        assertEquals(2, num("SELECT Status_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", sent));
    }

    static HttpResponse<String> upload(String path, String[] head, String[]... rows) throws Exception {
        // Builds an .xls from the header and rows and posts it as file1, with the importFile flag
        // the import pages read.
        return TestServer.upload(client, path, Map.of("importFile", "true"), "file1", "in.xls", TestServer.sheet(head, rows));
    }

    @Test
    void receiptsImportedFromAWorkbook() throws Exception {
        String today = new Datetime().getDate();
        // Field-name headers; 否 and 是 are no and yes. Status_ 是 makes the imported receipt take
        // effect.
        String[] head = { "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject_", "TBDate_", "DueDate_", "Remark_",
                "Offset_", "Status_", "OffsetStatus_", "CardNo_", "Amount_" };
        HttpResponse<String> resp = upload("/forms/TFrmPaidAR.importExcel", head,
                new String[] { "IMPAR1", CUS, "应收客户", "应收测试银行", "导入货款", today, today, "导入", "否", "是", "否", "", "30" },
                new String[] { "IMPAR1", CUS, "应收客户", "应收测试银行", "导入运费", today, today, "导入", "否", "是", "否", "", "12" });
        Matcher m = Pattern.compile("导入成功！单号为:(AR\\w+)").matcher(resp.body());
        assertTrue(m.find(), resp.body());
        // Both rows share ManageNo_ IMPAR1 and become one receipt of 30 + 12 = 42, with two lines.
        assertEquals(42, num("SELECT OriAmount_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", m.group(1)));
        assertEquals(1, num("SELECT Status_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", m.group(1)));
        assertEquals(2, num("SELECT count(*) FROM ARCashB WHERE CorpNo_='100001' AND TBNo_=?", m.group(1)));
    }

    @Test
    void statementImportedFromAWorkbook() throws Exception {
        sale("BCARJ019", 45);
        String today = new Datetime().getDate();
        // Chinese column headers; the sale is named by type BC and its number, and 否 leaves the
        // statement unconfirmed.
        String[] head = { "管理编号", "客户简称", "对账日期", "预估收款日", "对账摘要", "业务单别", "业务单号", "单据备注", "是否生效" };
        HttpResponse<String> resp = upload("/forms/FrmTranCRBill.importExcel", head,
                new String[] { "IMPCR1", "应收客户", today, today, "导入对账", "BC", "BCARJ019", "", "否" });
        Object crNo = object("SELECT TBNo_ FROM crbillb WHERE CorpNo_='100001' AND SrcNo_='BCARJ019'");
        assertEquals(CUS, object("SELECT CusCode_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo), resp.body());
        assertEquals(crNo, object("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ019'"));
        // the same sale again is refused
        resp = upload("/forms/FrmTranCRBill.importExcel", head,
                new String[] { "IMPCR2", "应收客户", today, today, "导入对账", "BC", "BCARJ019", "", "否" });
        // Importing the same sale again is refused, because it is already on a statement.
        assertTrue(resp.body().contains("业务单据 BCARJ019 已导入或不满足生成对账单的条件，请检查！"), resp.body());
    }

    @Test
    void salesOrdersReconciledWithReceipts() throws Exception {
        update("DELETE FROM OrdH WHERE CorpNo_='100001' AND TBNo_='ODARJ01'");
        update("DELETE FROM OrdB WHERE CorpNo_='100001' AND TBNo_='ODARJ01'");
        // An order of 500 with one open line (Finish_ 0), and a sale of 300 tied to it through
        // OrdNo_.
        update("INSERT INTO OrdH (CorpNo_, TBNo_, TB_, CusCode_, TBDate_, OutDate_, Status_, Amount_, Currency_, ManageNo_,"
                + " Remark_) VALUES ('100001', 'ODARJ01', 'OD', ?, CURDATE(), CURDATE(), 1, 500, 'CNY', '', '')", CUS);
        update("INSERT INTO OrdB (CorpNo_, TBNo_, It_, Finish_, Amount_) VALUES ('100001', 'ODARJ01', 1, 0, 500)");
        sale("BCARJ022", 300);
        update("UPDATE TranB1B SET OrdNo_='ODARJ01' WHERE CorpNo_='100001' AND TBNo_='BCARJ022'");
        String today = new Datetime().getDate();
        HttpResponse<String> page = TestServer.post(client, "/forms/TFrmPaidAR.checkODToARBill", Map.of("submit", "search",
                "CusCode_", CUS, "TBDate_From", today, "TBDate_To", today, "Type_", "0", "TBNo_", "ODARJ01"));
        assertTrue(page.body().contains("ODARJ01"), page.body());
        // the receipt takes the order's amount
        String arNo = receipt("1", "订单收款");
        TestServer.get(client, "/forms/TFrmPaidAR.selectOD?cusCode=" + CUS + "&tbNo=" + arNo);
        // This page reads chkBoxName, not checkBoxName; "ODARJ01`300" books 300 of the order to
        // the receipt.
        TestServer.post(client, "/forms/TFrmPaidAR.appendODToAR", Map.of("arNo", arNo, "chkBoxName", "ODARJ01`300"));
        assertEquals(300, num("SELECT Amount_ FROM ARCashB WHERE CorpNo_='100001' AND TBNo_=? AND ODNo_='ODARJ01'", arNo));
    }

    @Test
    void memberReceiptStartedFromTheCard() throws Exception {
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, Disable_, Final_)"
                + " SELECT '100001', 'ARRET01', '零售客户', '零售客户', 1, 'CNY', '10021001', 0, 1 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM cusinfo WHERE CorpNo_='100001' AND Code_='ARRET01')");
        update("INSERT INTO vipcard (CorpNo_, Code_, Name_, CusCode_) SELECT '100001', 'VIPAR01', '会员甲', 'ARRET01' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM vipcard WHERE CorpNo_='100001' AND Code_='VIPAR01')");
        // A default bank is added only when the corp has none, so append2 can fill the receipt's
        // bank.
        update("INSERT INTO scmbank (CorpNo_, Code_, Name_, AccCode_, Currency_, IsDefault_) SELECT '100001', 'ARDEF', '默认银行',"
                + " '1002', 'CNY', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM scmbank WHERE CorpNo_='100001' AND IsDefault_=1)");
        // append2 makes a receipt for the card's customer and stores the card number; it ends on
        // the receipt's modify page.
        HttpResponse<String> resp = TestServer.get(client, "/forms/TFrmPaidAR.append2?cardNo=VIPAR01");
        String arNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals("VIPAR01", object("SELECT CardNo_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo), resp.body());
        assertEquals("ARRET01", object("SELECT ObjCode_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo));
        // Without cardNo the page reports 会员代码不允许为空 (member code must not be empty).
        assertTrue(TestServer.get(client, "/forms/TFrmPaidAR.append2").body().contains("调用错误，会员代码不允许为空！"));
        // the member of a receipt changed from the member search
        TestServer.get(client, "/forms/TFrmPaidAR.modify?tbNo=" + arNo);
        assertEquals(200, TestServer.get(client, "/forms/TFrmPaidAR.searchVipInfo").statusCode());
        update("INSERT INTO vipcard (CorpNo_, Code_, Name_, CusCode_) SELECT '100001', 'VIPAR02', '会员乙', 'ARRET01' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM vipcard WHERE CorpNo_='100001' AND Code_='VIPAR02')");
        resp = TestServer.get(client, "/forms/TFrmPaidAR.setCardNo?cardNo=VIPAR02&cusCode=ARRET01");
        assertEquals("VIPAR02", object("SELECT CardNo_ FROM ARCashH WHERE CorpNo_='100001' AND TBNo_=?", arNo), resp.body());
    }

    @Test
    void cashRequestsMadeFromChosenStatementLines() throws Exception {
        String crNo = confirmedStatement("BCARJ031", 25);
        assertTrue(TestServer.get(client, "/forms/FrmARCashApply.detailCR?submit=search&CusCode_=" + CUS).body()
                .contains(crNo));
        // checkBoxName is "<customer>`<statement>`<line>".
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmARCashApply.createARList",
                Map.of("checkBoxName", CUS + "`" + crNo + "`1", "subject", "按明细请款"));
        assertTrue(resp.body().contains("生成请款单成功"), resp.body());
        assertEquals(25, num("SELECT Amount_ FROM arcash_applyb WHERE CorpNo_='100001' AND CRNo_=?", crNo));
        // a customer with nothing waiting gets no request
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, Disable_, Final_)"
                + " SELECT '100001', 'ARCUS09', '无账客户', '无账客户', 0, 'CNY', '10021001', 0, 1 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM cusinfo WHERE CorpNo_='100001' AND Code_='ARCUS09')");
        // A customer with no open statements gets 没有需要请款的单据 (nothing to request) rather than an
        // empty request.
        resp = TestServer.get(client, "/forms/FrmARCashApply.createRF?cusCode=ARCUS09");
        assertTrue(resp.body().contains("没有需要请款的单据"), resp.body());
    }

    @Test
    void salesAdjustmentEnteredAndConfirmed() throws Exception {
        sale("BCARJ023", 80);
        HttpResponse<String> resp = TestServer.get(client, "/forms/FrmTranGR.appendHead?code=" + CUS);
        String grNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals(CUS, object("SELECT obj_code_ FROM t_psi_adjust_h WHERE corp_no_='100001' AND tb_no_=?", grNo),
                resp.uri().toString());
        // item is "<sale>`<line>`<part>`<desc>`<spec>`<amount>"; −5 lowers the sale's line.
        TestServer.post(client, "/forms/FrmTranGR.appendBody", Map.of("item", "BCARJ023`1`ARP01`螺丝`M8`-5"));
        assertEquals(-5, num("SELECT amount_ FROM t_psi_adjust_b WHERE corp_no_='100001' AND tb_no_=?", grNo));
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmTranGR.modify", Map.of("tbNo", grNo, "status", "1"));
        assertEquals(1, num("SELECT status_ FROM t_psi_adjust_h WHERE corp_no_='100001' AND tb_no_=?", grNo), page.body());
    }

    @Test
    void receivableTransferredToAnotherCustomer() throws Exception {
        secondCustomer();
        // offset_type_ 0 with offset_code_ ARCUS02 moves the receivable from CUS to that customer.
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmTranRP.appendSave", Map.of("obj_code_", CUS,
                "offset_type_", "0", "offset_code_", "ARCUS02", "tb_date_", new Datetime().getDate(), "remark", "转账"));
        String rpNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals("ARCUS02", object("SELECT offset_code_ FROM t_arap_offseth WHERE corp_no_='100001' AND tb_no_=?",
                rpNo), resp.uri().toString());
        assertTrue(resp.body().contains("转入客户"), resp.body());
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmTranRP.modify", Map.of("tbNo", rpNo, "status", "1"));
        // Confirming with no lines is refused.
        assertTrue(page.body().contains("单身记录为空，不允许确认单据！"), page.body());
        // a statement line of the customer moved over
        String crNo = confirmedStatement("BCARJ032", 28);
        TestServer.get(client, "/forms/FrmTranRP.modify?tbNo=" + rpNo);
        // item is "<statement>`<line>`<amount>"; the header amount follows the line total of 28.
        TestServer.post(client, "/forms/FrmTranRP.appendBody", Map.of("item", crNo + "`1`28"));
        assertEquals(28, num("SELECT amount_ FROM t_arap_offsetb WHERE corp_no_='100001' AND tb_no_=?", rpNo));
        assertEquals(28, num("SELECT amount_ FROM t_arap_offseth WHERE corp_no_='100001' AND tb_no_=?", rpNo));
        // confirmed: a decrease bill (RB) out of the customer, an increase bill (RA) into the other
        page = TestServer.post(client, "/forms/FrmTranRP.modify", Map.of("tbNo", rpNo, "status", "1"));
        assertEquals(1, num("SELECT status_ FROM t_arap_offseth WHERE corp_no_='100001' AND tb_no_=?", rpNo), page.body());
        // in_no_ names the increase bill, which belongs to ARCUS02.
        Object inNo = object("SELECT in_no_ FROM t_arap_offsetb WHERE corp_no_='100001' AND tb_no_=?", rpNo);
        assertEquals("ARCUS02", object("SELECT DeptCode_ FROM APDeptH WHERE CorpNo_='100001' AND TBNo_=?", inNo));
    }

    @Test
    void statementAttachmentKept() throws Exception {
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_", new Datetime().getDate()));
        String crNo = svr.dataOut().head().getString("TBNo_");
        // The upload page is opened first, so the upload below goes to this statement.
        TestServer.get(client, "/forms/FrmTranCRBill.uploadFile?tbNo=" + crNo);
        // The workbook builder is reused only to produce an attachment file.
        assertEquals(200, upload("/forms/FrmTranCRBill.upload?tbNo=" + crNo, new String[] { "附件" },
                new String[] { "对账确认" }).statusCode());
        String page = TestServer.get(client, "/forms/FrmTranCRBill.uploadFile?tbNo=" + crNo).body();
        // The page must link the stored attachment under /oss/annex/, and that link must answer
        // 200.
        Matcher m = Pattern.compile("/oss/annex/[^\"'<>]*").matcher(page);
        assertTrue(m.find(), page);
        assertEquals(200, TestServer.get(client, m.group()).statusCode());
    }

    @Test
    void customerRebatesAndTheirUse() throws Exception {
        update("DELETE FROM CusCoupon WHERE CorpNo_='100001' AND CusCode_=?", CUS);
        // One rebate of 50 and one use of 20, which leaves the 30 the search must show.
        update("INSERT INTO CusCoupon (CorpNo_, CusCode_, TBNo_, TBDate_, Subject_, AddAmount_, UseAmount_, Remark_)"
                + " VALUES ('100001', ?, 'RBCPN01', CURDATE(), '返点', 50, 0, ''), ('100001', ?, 'ARCPN01', CURDATE(), '抵用', 0,"
                + " 20, '')", CUS, CUS);
        HttpResponse<String> page = TestServer.post(client, "/forms/TFrmCheckAR.searchCusCoupon",
                Map.of("submit", "search", "CusCode_", CUS, "SearchText_", "", "SalesCode_", ""));
        assertTrue(page.body().contains("应收客户") && page.body().contains("30"), page.body());
        page = TestServer.get(client, "/forms/TFrmCheckAR.couponDetail?cusCode=" + CUS);
        assertTrue(page.body().contains("RBCPN01") && page.body().contains("ARCPN01"), page.body());
    }

    @Test
    void yearlyPaymentsReportedPerSupplier() throws Exception {
        update("DELETE FROM supinfo WHERE CorpNo_='100001' AND Code_='ARSUP01'");
        update("INSERT INTO supinfo (CorpNo_, Code_, ShortName_) VALUES ('100001', 'ARSUP01', '年报厂商')");
        update("DELETE FROM APCashH WHERE CorpNo_='100001' AND TBNo_='APYEAR01'");
        // A confirmed payment of 88 dated in 2017, the year the report is asked for.
        update("INSERT INTO APCashH (CorpNo_, TBNo_, TB_, ObjCode_, TBDate_, Status_, Amount_) VALUES ('100001', 'APYEAR01',"
                + " 'AP', 'ARSUP01', '2017-03-15', 1, 88)");
        HttpResponse<String> page = TestServer.get(client, "/forms/FrmCPYearReport?submit=search&year_=2017");
        assertTrue(page.body().contains("年报厂商") && page.body().contains("88"), page.body());
    }

    @Test
    void statementSignedOffByTheApprover() throws Exception {
        // a clerk without the confirm right; statements of the corp go through admin's sign-off
        update("INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_, Password_, SuperUser_, Enabled_) VALUES ('100001',"
                + " 'arclerk', '应收文员', SHA2('clerk123', 256), 0, 1)");
        // The clerk may modify but lacks the confirm right, so a confirm goes to sign-off.
        update("INSERT IGNORE INTO sys_user_grant (CorpNo_, UserCode_, Permission_, Operators_) VALUES ('100001', 'arclerk',"
                + " 'acc.ar.manage', 'append,modify,execute,output,cancel')");
        // Replaces all CR sign-off schemes of the corp with one scheme whose only step is user
        // admin.
        update("DELETE FROM wf_scheme_step WHERE CorpNo_='100001' AND SchemeUID_ IN (SELECT UID_ FROM wf_scheme"
                + " WHERE CorpNo_='100001' AND TB_='CR')");
        update("DELETE FROM wf_scheme WHERE CorpNo_='100001' AND TB_='CR'");
        update("INSERT INTO wf_scheme (CorpNo_, TB_, It_, SchemeClass_, Condition_) VALUES ('100001', 'CR', 1, '', '')");
        update("INSERT INTO wf_scheme_step (CorpNo_, SchemeUID_, It_, RuleClass_, Value_, Type_) SELECT '100001', UID_,"
                + " 1, 'WorkflowUser', 'admin', 1 FROM wf_scheme WHERE CorpNo_='100001' AND TB_='CR'");
        try {
            sale("BCARJ033", 66);
            String crNo = statementOf("BCARJ033");
            // Workflow is enabled only after the statement is made, and switched off in finally.
            update("INSERT INTO s_tb_options (CorpNo_, TB_, WorkFlowEnabled_) VALUES ('100001', 'CR', 1)");
            HttpClient clerk = TestServer.client();
            TestServer.signIn(clerk, "100001", "arclerk", "clerk123");
            TestServer.post(clerk, "/forms/FrmTranCRBill.modify", Map.of("tbNo", crNo, "status", "1"));
            // The clerk's confirm leaves the statement awaiting sign-off (Status_ 2).
            assertEquals(2, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
            // admin, through the shared client, passes step 1, which confirms the statement.
            HttpResponse<String> passed = TestServer.get(client, "/forms/FrmMyWorkFlow.pass?tbNo=" + crNo + "&it=1");
            assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo), passed.body());
            HttpResponse<String> record = TestServer.get(client, "/forms/FrmTranCRBill.showFlowRecord?tbNo=" + crNo);
            assertFalse(record.body().contains("执行出错"), record.body());
            assertTrue(record.body().contains("系统管理员") || record.body().contains("admin"), record.body());
        } finally {
            update("DELETE FROM s_tb_options WHERE CorpNo_='100001' AND TB_='CR'");
        }
    }

    @Test
    void statementHeadChangedThroughTheChangePage() throws Exception {
        String crNo = confirmedStatement("BCARJ034", 40);
        String yesterday = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        // The change page applies the new date and remark at once, without a separate change
        // document.
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmTranCRBill.change", Map.of("opera", "add",
                "TBNo_", crNo, "TBDate_", yesterday, "Remark_", "改期", "ChangeReason_", "日期写错"));
        assertTrue(page.body().contains("变更成功"), page.body());
        assertEquals(yesterday, object("SELECT date(TBDate_) FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo).toString());
        assertEquals("改期", object("SELECT Remark_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // One change raises ChangeVersion_ to 1.
        assertEquals("1", object("SELECT ChangeVersion_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo).toString());
    }
}
