package com.sytenix.ap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.TestServer;
import com.sytenix.ap.services.TranAPLocker;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import jxl.Sheet;
import jxl.Workbook;
import site.diteng.common.sign.FinanceServices;

/**
 * The accounts-payable jobs through the program, as the seeded super user: the module page, AP statements
 * built by hand and from a purchase receipt (and voided with it), payment slips entered and confirmed,
 * payment applications, input invoices and the invoice summary.
 */
class ApJobsTest {
    private static final Pattern MESSAGE = Pattern.compile("<div id=\"message\" class=\"page-message\"[^>]*>([^<]*)");
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static final String CORP = TestServer.CORP_NO;
    private static HttpClient client;
    private static String supCode;

    @BeforeAll
    static void start() throws Exception {
        client = TestServer.signedIn();
        // suppliers and bank accounts are kept by other modules' pages: entered here as those pages would
        supCode = "S" + RUN;
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_,"
                + "SupAccountBank_,SupAccountNo_) values(?,?,?,?,'CNY',13,0,30,0,'招商银行','6225880000000001')",
                CORP, supCode, "华强" + RUN, "深圳华强电子" + RUN);
        update("insert into scmbank(CorpNo_,Code_,Name_,AccCode_,AccountName_,AccountNo_,Currency_,IsDefault_) "
                + "select ?,'B01','工商银行','1002','本公司','6222000000000001','CNY',1 from dual "
                + "where not exists(select 1 from scmbank where CorpNo_=? and Name_='工商银行')", CORP, CORP);
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) select ?,'P01','电阻','1K','个' from dual "
                + "where not exists(select 1 from PartInfo where CorpNo_=? and Code_='P01')", CORP, CORP);
    }

    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/FrmAPManage");
        for (String title : new String[] { "应付对账作业", "应付账款汇总表", "付款单冲账作业", "应付变更单", "进项发票汇总表",
                "应付期初录入", "应付对账单", "进项发票管理" })
            assertTrue(page.contains(title), title);
        for (String form : new String[] { "FrmAPSourceToCP", "FrmTranCPBill", "FrmAPCashApply", "TFrmPaidAP",
                "TFrmCheckAP", "FrmAPOffsetWork", "FrmCpChange", "FrmTranCPInvoice", "FrmCheckCPInvoice", "FrmTranPR",
                "FrmPFSourceToAP" }) {
            String message = message(get("/forms/" + form));
            assertFalse(message.contains("找不到服务"), form + ": " + message);
        }
    }

    @Test
    void statementByHandForASupplier() throws Exception {
        assertEquals("供应商代码不允许为空！", message(get("/forms/FrmTranCPBill.appendHead?code=")));

        String page = get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        String tbNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=? and CreateType_=0", CORP,
                supCode);
        assertNotNull(tbNo);
        assertTrue(page.contains(tbNo), "the new statement opens");
        assertEquals("0", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(get("/forms/FrmTranCPBill").contains(tbNo), "the list shows it");
    }

    @Test
    void statementFromPurchaseReceiptAndVoidedWithIt() throws Exception {
        String abNo = "AB" + RUN + "1";
        receipt(abNo, 1130);

        DataRow headIn = DataRow.of("TBNo_", abNo, "SupCode_", supCode, "TB_", "AB", "TBDate_", today(),
                "Currency_", "CNY");
        // the receipt confirmed: it asks for its statement through the queue, as the source documents do
        SpringBean.get(QueueCreateCP.class).append(handle(), headIn);
        QueueConsumers.runPending();
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and Final_=1", CORP, abNo);
        assertNotNull(cpNo, "a statement line for the receipt");
        assertEquals("1", value("select CreateType_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        assertEquals(1130.0, Double.parseDouble(value("select Amount_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP,
                abNo)));
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
        assertTrue(get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo).contains(abNo), "the statement shows the receipt");
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo), "已生效");

        // the statement printed through the print hub: the PDF shows its head and its line
        String hub = get("/forms/FrmTranCPBill.sendPrint?status=1&printClassName=TRptTranCP&tbNo=" + cpNo);
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=([0-9A-Za-z]+)").matcher(hub);
        assertTrue(key.find(), hub);
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                + "/forms/FrmSendPrint.printFile?printKey=" + key.group(1))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        PdfReader reader = new PdfReader(pdf.body());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        assertTrue(text.indexOf(cpNo) >= 0 && text.indexOf("Amount_ 1130") >= 0 && text.indexOf("件") >= 0,
                text.toString());

        // the receipt cancelled (it clears its own statement number): the statement built with it is voided
        SpringBean.get(QueueCancelCP.class).append(handle(),
                DataRow.of("SrcNo_", abNo, "TBNo_", cpNo, "SupCode_", supCode, "TB_", "AB"));
        QueueConsumers.runPending();
        assertEquals("3", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo), "已作废");
        assertEquals("0", value("select Final_+0 from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo));
    }

    @Test
    void paymentSlipEnteredAndConfirmed() throws Exception {
        String page = post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "bankName", "工商银行", "oriAmount", "500", "subject", "支付货款", "tbDate", today()));
        String apNo = value("select max(TBNo_) from APCashH where CorpNo_=? and ObjCode_=?", CORP, supCode);
        assertNotNull(apNo);
        assertTrue(page.contains(apNo), "the new slip opens");
        assertEquals("500.0000", value("select Amount_ from APCashB where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("1002", value("select AccCode_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));

        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        assertEquals("1", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("1", value("select Final_+0 from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertTrue(get("/forms/TFrmPaidAP").contains(apNo), "the list shows it");
    }

    @Test
    void supplierDetailPrintsAsPdf() throws Exception {
        String month = LocalDate.now().withDayOfMonth(1).toString();
        assertEquals("", message(get("/forms/TFrmCheckAP.showDetail?supCode=" + supCode + "&dateFrom=" + month
                + "&dateTo=" + today())));
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                + "/forms/TFrmCheckAP.printDetailPDF")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        PdfReader reader = new PdfReader(pdf.body());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        assertTrue(text.contains("应付详单") && text.contains("华强" + RUN + "(" + supCode + ")"), text);
    }

    @Test
    void paymentSlipNeedsASupplier() throws Exception {
        HttpResponse<String> response = TestServer.post(client, "/forms/TFrmPaidAP.appendSave", Map.of("objCode",
                "NO" + RUN, "bankName", "工商银行", "oriAmount", "10", "tbDate", today()));
        assertTrue(response.body().contains("NO" + RUN), "the page names the unknown supplier");
        assertEquals(null, value("select TBNo_ from APCashH where CorpNo_=? and ObjCode_=?", CORP, "NO" + RUN));
    }

    @Test
    void bankPaymentNeedsTheBankConfigured() throws Exception {
        post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "bankName", "工商银行",
                "oriAmount", "80", "subject", "网银付款", "tbDate", today()));
        String apNo = value("select max(TBNo_) from APCashH where CorpNo_=? and ObjCode_=?", CORP, supCode);
        // the request lock is kept in Redis by corp and number: one left by another database's slip is let go
        new TranAPLocker(CORP, apNo).unlock();
        ServiceSign svr = FinanceServices.TAppTranAP.payAP.callLocal(handle(), DataRow.of("TBNo_", apNo, "pwd", "1"));
        assertEquals("工商银行 付款银行信息配置不存在", svr.message());
    }

    @Test
    void openingBalanceEnteredAndTakenEffect() throws Exception {
        OptionStore.setCorp(handle(), "AccInitYearMonth", LocalDate.now().toString().substring(0, 7).replace("-", ""));
        assertEquals("金额必须是数字！", message(post("/forms/FrmAcCpInit.append",
                Map.of("opera", "append", "sup_code_", supCode, "amount_", "abc"))));
        post("/forms/FrmAcCpInit.append", Map.of("opera", "append", "sup_code_", supCode, "amount_", "1200"));
        assertEquals("1200.0000", value("select amount_ from ac_cp_init where corp_no_=? and sup_code_=?", CORP, supCode));
        String list = get("/forms/FrmAcCpInit");
        assertTrue(list.contains(supCode) || list.contains("华强" + RUN), list);
        assertEquals("期初金额生效成功！", message(get("/forms/FrmAcCpInit.takeEffect")));
        assertEquals("1", value("select final_+0 from ac_cp_init where corp_no_=? and sup_code_=?", CORP, supCode));
    }

    @Test
    void paymentApplicationSaved() throws Exception {
        String page = post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "oriAmount", "0", "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        assertNotNull(pfNo, message(page));
        assertEquals("0", value("select Status_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo));
        assertTrue(page.contains(pfNo), "the new application opens");

        // a line added on the application's page
        assertEquals("新增成功！", message(get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo
                + "&subject=%E9%A2%84%E4%BB%98%E6%AC%BE&amount=300")));
        assertEquals("300.0000", value("select Amount_ from apcash_applyb where CorpNo_=? and TBNo_=? and It_=2", CORP,
                pfNo));
        assertEquals("300.0000", value("select Amount_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo));
        assertTrue(get("/forms/FrmAPCashApply").contains(pfNo), "the list shows it");
    }

    @Test
    void inputInvoiceForASupplier() throws Exception {
        String page = get("/forms/FrmTranCPInvoice.appendHead?code=" + supCode);
        String ivNo = value("select max(TBNo_) from t_invoice_h where CorpNo_=? and ObjCode_=?", CORP, supCode);
        assertNotNull(ivNo);
        assertTrue(page.contains(ivNo), "the new invoice opens");
        assertTrue(page.contains(supCode), "with its supplier");
        assertEquals("0", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo));
    }

    @Test
    void invoiceTakesStatementLinesButNotUnpaidOnes() throws Exception {
        String abNo = "AB" + RUN + "2";
        receipt(abNo, 565);
        SpringBean.get(QueueCreateCP.class).append(handle(), DataRow.of("TBNo_", abNo, "SupCode_", supCode, "TB_",
                "AB", "TBDate_", today(), "Currency_", "CNY"));
        QueueConsumers.runPending();
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and Final_=1", CORP, abNo);
        assertNotNull(cpNo);

        get("/forms/FrmTranCPInvoice.appendHead?code=" + supCode);
        String ivNo = value("select max(TBNo_) from t_invoice_h where CorpNo_=? and ObjCode_=?", CORP, supCode);
        ServiceSign lines = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(handle(),
                DataRow.of("ObjCode_", supCode, "TBDate_To", today(), "IVNo_", ivNo));
        assertTrue(lines.isOk(), lines.message());
        assertTrue(lines.dataOut().locate("TBNo_", cpNo), "the statement line is offered");
        DataSet one = new DataSet();
        one.append().current().copyValues(lines.dataOut().current());
        String selected = one.json();
        ServiceSign imported = FinanceServices.SvrTranCPInvoice.importCP.callLocal(handle(),
                DataRow.of("TBNo_", ivNo, "SelectSource", selected));
        assertTrue(imported.isOk(), imported.message());
        assertEquals("565.0000", value("select Amount_ from t_invoice_b where CorpNo_=? and TBNo_=? and CRNo_=?", CORP,
                ivNo, cpNo));

        // an invoice of documents not yet paid is refused
        ServiceSign confirmed = FinanceServices.SvrTranCPInvoice.updateStatus.callLocal(handle(),
                DataRow.of("TBNo_", ivNo, "Status_", 1));
        assertEquals(String.format("帐套 %s 进项发票 %s 的业务单据 %s 还未付款，不允许生效！", CORP, ivNo, abNo),
                confirmed.message());
        assertEquals("0", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo));
    }

    @Test
    void payablesRebuiltFromTheDocuments() throws Exception {
        String month = LocalDate.now().toString().substring(0, 7).replace("-", "");
        OptionStore.setCorp(handle(), "AccInitYearMonth", month);
        assertEquals("回算年月不允许为空", new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(handle(),
                DataRow.of("YM", "")).message());
        double before = rebuiltPayable(month);
        receipt("AB" + RUN + "3", 200);
        assertEquals(before + 200, rebuiltPayable(month), 0.001, "the receipt adds to the supplier's payable");
    }

    private static double rebuiltPayable(String month) throws Exception {
        ServiceSign svr = new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(handle(), DataRow.of("YM", month));
        assertTrue(svr.isOk(), svr.message());
        String end = value("select EndAmount_ from ARAPamount where CorpNo_=? and YM_=? and TB_='AP' and ObjCode_=?",
                CORP, month, supCode);
        return end == null ? 0 : Double.parseDouble(end);
    }

    @Test
    void invoiceSummaryRequiresItsMonths() throws Exception {
        ServiceSign svr = FinanceServices.SvrCheckCPInvoiceBase.search.callLocal(handle(),
                DataRow.of("YMFrom", LocalDate.now().toString().substring(0, 7).replace("-", ""), "YMTo",
                        LocalDate.now().toString().substring(0, 7).replace("-", "")));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("", message(get("/forms/FrmCheckCPInvoice")));
    }

    @Test
    void statementTypedByHandConfirmedAddsToThePayable() throws Exception {
        String cpNo = statementByHand(113);
        assertEquals("单据生效成功！", message(get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1")));
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        assertEquals("1", value("select Final_+0 from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
        assertEquals("0", value("select APStatus_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo), "待冲账");
        assertTrue(Double.parseDouble(value("select AddCrCpAmount_ from ARAPamount where CorpNo_=? and TB_='AP' "
                + "and ObjCode_=? and YM_=?", CORP, supCode, today().substring(0, 7).replace("-", ""))) >= 113);
    }

    @Test
    void reconciliationWorkBuildsAStatementFromAReceipt() throws Exception {
        String abNo = "AB" + RUN + "4";
        receipt(abNo, 339);
        String page = get("/forms/FrmAPSourceToCP?submit=search&ToBill_=0&SupCode_=" + supCode + "&TBDate_From="
                + today() + "&TBDate_To=" + today());
        Matcher source = Pattern.compile("id=\"selectSource\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(source.find() && page.contains(abNo), "the receipt waits for its statement");
        page = post("/forms/FrmAPSourceToCP.importTB", Map.of("selectSource", source.group(1).replace("&quot;", "\"")
                .replace("&amp;", "&"), "checkBoxName", abNo + "`" + supCode + "`AB"));
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo);
        assertEquals("生成应付对账单：" + cpNo, message(page));
        assertEquals("339.0000", value("select Amount_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
    }

    @Test
    void statementHeadChangedThroughAChangeDocument() throws Exception {
        String cpNo = statementByHand(50);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        String page = post("/forms/FrmTranCPBill.changeDataHead", Map.of("TBNo_", cpNo, "TBDate_", today(), "Remark_",
                "改备注" + RUN, "opera", "备注写错"));
        String qpNo = value("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, cpNo);
        assertNotNull(qpNo, message(page));
        assertEquals("变更成功!", message(page));
        assertEquals("改备注" + RUN, value("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? "
                + "and change_field_='Remark_'", CORP, qpNo));
        assertTrue(get("/forms/FrmCpChange?submit=search").contains(qpNo), "the change list shows it");
        assertEquals("单据生效成功！", message(get("/forms/FrmCpChange.modify?tbNo=" + qpNo + "&status=1")));
        assertEquals("改备注" + RUN, value("select Remark_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    @Test
    void paymentOffsetAgainstAStatementLine() throws Exception {
        String cpNo = statementByHand(120);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        String apNo = payment(300, Map.of());
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");

        assertTrue(get("/forms/FrmAPOffsetWork?submit=search").contains(apNo), "the confirmed slip waits for offset");
        get("/forms/FrmAPOffsetWork.detail?tbNo=" + apNo);
        String lines = get("/forms/FrmAPOffsetWork.selectCP?submit=search&supCode=" + supCode + "&tbNo=" + apNo
                + "&TBDate_From=" + today() + "&TBDate_To=" + today());
        assertTrue(lines.contains(cpNo + "`1`120"), "the statement line is offered");
        assertEquals("冲账金额不允许大于付款金额", message(post("/forms/FrmAPOffsetWork.importCP",
                Map.of("checkBoxName", cpNo + "`1`301"))));
        assertEquals("导入成功！", message(post("/forms/FrmAPOffsetWork.importCP", Map.of("checkBoxName", cpNo + "`1`120"))));
        assertEquals("120.0000", value("select BillAmount_ from APCashB where CorpNo_=? and TBNo_=? and CPNo_=?", CORP,
                apNo, cpNo));
        assertEquals("1", value("select APStatus_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo), "已冲账");
        assertEquals("冲账完成！", message(get("/forms/FrmAPOffsetWork.workFinish")));
        assertEquals("180.0000", value("select RemainAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
    }

    @Test
    void paymentMadeFromStatementLines() throws Exception {
        String cpNo = statementByHand(260);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        String page = post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "bankName", "工商银行", "oriAmount", "260", "subject", "货款", "tbDate", today(), "offset", "true"));
        assertTrue(page.contains("选择应付对账明细"), "a payment on account goes on to pick statement lines");
        post("/forms/TFrmPaidAP.appendFromCP", Map.of("checkBoxName", cpNo + "`1`260"));
        String apNo = value("select TBNo_ from APCashB where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(apNo);
        assertEquals("单据生效成功！", message(get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1")));
        assertEquals(apNo, value("select APNo_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
        assertEquals("260.0000", value("select BillAmount_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    @Test
    void applicationTurnedIntoAPaymentAndMarkedPaid() throws Exception {
        post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount", "0",
                "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=90");
        assertEquals("单据生效成功！", message(get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo + "&status=1")));
        assertEquals("请选择银行！", message(get("/forms/FrmAPCashApply.sourceToAP")));
        String page = get("/forms/FrmAPCashApply.sourceToAP?bankName=" + URLEncoder.encode("工商银行", StandardCharsets.UTF_8));
        String apNo = value("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=90", CORP, pfNo);
        assertEquals("生成付款单：[" + apNo + "]", message(page));
        assertEquals("90.0000", value("select OriAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        QueueConsumers.runPending();
        assertEquals("1", value("select APStatus_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=90", CORP,
                pfNo), "paid");
    }

    @Test
    void paymentListExportsToAWorkbook() throws Exception {
        String apNo = payment(70, Map.of());
        Matcher link = Pattern.compile("TFrmPaidAP\\.export\\?[^\"]*").matcher(get("/forms/TFrmPaidAP?submit=search"));
        assertTrue(link.find());
        get("/forms/" + link.group().replace("&amp;", "&"));
        QueueConsumers.runPending();
        String key = value("select ObjectKey_ from s_export_file where CorpNo_=? and FuncCode_='TFrmPaidAP.export' "
                + "order by UID_ desc limit 1", CORP);
        HttpResponse<byte[]> book = client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/oss/"
                + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("%2F", "/").replace("+", "%20"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(book.body())).getSheet(0);
        assertNotNull(sheet.findCell(apNo), key);
    }

    @Test
    void adjustmentBillRaisesThePayable() throws Exception {
        String page = get("/forms/TFrmPaidPA.appendHead?code=" + supCode);
        String paNo = value("select max(TBNo_) from APDeptH where CorpNo_=? and DeptCode_=? and TB_='PA'", CORP, supCode);
        assertTrue(page.contains(paNo));
        assertEquals("新增单身明细成功！", message(get("/forms/TFrmPaidPA.appendBody?tbNo=" + paNo
                + "&subject=%E8%B0%83%E5%A2%9E&amount=45")));
        assertEquals("单据状态变更成功！", message(get("/forms/TFrmPaidPA.modify?tbNo=" + paNo + "&status=1")));
        QueueConsumers.runPending();
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and SrcTB_='PA'", CORP, paNo);
        assertNotNull(cpNo, "the adjustment goes into a statement");
        assertEquals("45.0000", value("select Amount_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, paNo));
    }

    @Test
    void payableTransferredToAnotherSupplier() throws Exception {
        String other = "T" + RUN;
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_) "
                + "values(?,?,'华南','华南五金',?,13,0,30,0)", CORP, other, "CNY");
        String cpNo = statementByHand(80);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        post("/forms/FrmTranPR.appendSave", Map.of("obj_code_", supCode, "offset_type_", "2", "offset_code_", other));
        String prNo = value("select tb_no_ from t_arap_offseth where corp_no_=? and offset_code_=?", CORP, other);
        assertNotNull(prNo);
        get("/forms/FrmTranPR.modify?tbNo=" + prNo);
        assertEquals("并账完成！", message(post("/forms/FrmTranPR.appendBody", Map.of("item", cpNo + "`1`30"))));
        assertEquals("单据生效成功！", message(get("/forms/FrmTranPR.modify?tbNo=" + prNo + "&status=1")));
        assertEquals("30.0000", value("select OriAmount_ from APDeptH where CorpNo_=? and DeptCode_=? and TB_='PA'", CORP,
                other), "the payable moves to the other supplier");
        assertEquals("30.0000", value("select OriAmount_ from APDeptH h where CorpNo_=? and TB_='PB' and exists(select 1 "
                + "from t_arap_offsetb b where b.out_no_=h.TBNo_ and b.tb_no_=?)", CORP, prNo));
    }

    @Test
    void supplierDocumentDetailShowsAndPrints() throws Exception {
        String abNo = "AB" + RUN + "5";
        receipt(abNo, 88);
        String ym = today().substring(0, 7).replace("-", "");
        String page = get("/forms/TFrmCheckAP.showTBDetail?supCode=" + supCode + "&ymFrom=" + ym + "&ymTo=" + ym);
        assertEquals("", message(page));
        assertTrue(page.contains(abNo), "the receipt is listed");
        Matcher link = Pattern.compile("TFrmCheckAP\\.printTBDetailPDF\\?[^\"]*").matcher(page);
        assertTrue(link.find());
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/forms/"
                + link.group().replace("&amp;", "&"))).build(), HttpResponse.BodyHandlers.ofByteArray());
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
        assertTrue(text.contains(abNo), text);
    }

    @Test
    void paymentSlipAndItsVoucherPrintAsPdf() throws Exception {
        String apNo = payment(66, Map.of());
        for (String print : new String[] { "exportPdf", "printAPVoucher" }) {
            HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                    + "/forms/TFrmPaidAP." + print + "?tbNo=" + apNo)).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""), print);
            String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
            assertTrue(text.contains(apNo) && text.contains("66"), print + ": " + text);
        }
    }

    @Test
    void invoiceRequestMadeFromAStatement() throws Exception {
        String cpNo = statementByHand(75);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        String page = get("/forms/FrmTranCPBill.createIF");
        String ifNo = value("select TBNo_ from t_invoice_applyb where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(ifNo, message(page));
        assertEquals("75.0000", value("select Amount_ from t_invoice_applyh where CorpNo_=? and TBNo_=?", CORP, ifNo));
        assertEquals(supCode, value("select ObjCode_ from t_invoice_applyh where CorpNo_=? and TBNo_=?", CORP, ifNo));
    }

    @Test
    void payPhrasesAddedAndRemoved() throws Exception {
        String name = "运费" + RUN;
        ServiceSign svr = new ServiceSign("TAppTranAP.paidAppend").callLocal(handle(), DataRow.of("Name_", name,
                "AP_", true));
        assertTrue(svr.isOk(), svr.message());
        String code = svr.dataOut().head().getString("Code_");
        assertEquals(name, value("select Name_ from paidproject where CorpNo_=? and Code_=?", CORP, code));
        assertEquals(String.format("摘要 %s 已经存在，不允许重复建立！", name), new ServiceSign("TAppTranAP.paidAppend")
                .callLocal(handle(), DataRow.of("Name_", name)).message());
        DataSet phrases = new ServiceSign("TAppTranAP.paidDownload").callLocal(handle(), DataRow.of("EnableAP_", true))
                .dataOut();
        assertTrue(phrases.locate("Code_", code), phrases.json());
        ServiceSign deleted = new ServiceSign("TAppTranAP.paidDelete").callLocal(handle(), DataRow.of("Code_", code));
        assertTrue(deleted.isOk(), deleted.message());
        assertEquals(null, value("select Name_ from paidproject where CorpNo_=? and Code_=?", CORP, code));
    }

    @Test
    void payableTypesKept() throws Exception {
        assertEquals("类型名称不允许为空！", new ServiceSign("SvrCpBillType.append").callLocal(handle(),
                DataRow.of("type_name_", "")).message());
        assertTrue(new ServiceSign("SvrCpBillType.append").callLocal(handle(), DataRow.of("type_name_", "工程款" + RUN))
                .isOk());
        DataSet types = new ServiceSign("SvrCpBillType.search").callLocal(handle(), DataRow.of()).dataOut();
        assertTrue(types.locate("type_name_", "工程款" + RUN), types.json());
        assertEquals("工程款" + RUN, value("select type_name_ from t_cpbill_type where corp_no_=? and type_code_=?", CORP,
                types.getString("type_code_")));
    }

    @Test
    void dashboardCardsSumTheMonths() throws Exception {
        statementTypedByHandConfirmedAddsToThePayable();
        String month = today().substring(0, 7).replace("-", "");
        // the cards keep their answer a while per user: a user of this run sees them anew
        Handle card = new Handle(new cn.cerc.db.core.SimpleSession(CORP, "card" + RUN).setSuperUser(true));
        DataSet offset = new ServiceSign("SvrCardCpOffsetAmount.execute").callLocal(card, new DataSet()).dataOut();
        assertTrue(offset.locate("key_", month), offset.json());
        assertEquals(Double.parseDouble(value("select sum(BillAmount_) from ARAPamount where CorpNo_=? and TB_='AP' "
                + "and YM_=?", CORP, month)), offset.getDouble("未冲金额"), 0.001);
        invoiceAmountsRebuiltFromTheStatements();
        DataSet invoice = new ServiceSign("SvrCardCpInvoiceAmount.execute").callLocal(card, new DataSet()).dataOut();
        assertEquals(6, invoice.size(), invoice.json());
        assertTrue(invoice.locate("key_", month) && invoice.getDouble("未开发票") >= 150, invoice.json());
    }

    @Test
    void subLedgerComparedWithTheBooks() throws Exception {
        String month = today().substring(0, 7).replace("-", "");
        assertEquals("年月不允许为空", new ServiceSign("TAppAPAccDiffCheck.APAccDiffCheck").callLocal(handle(),
                DataRow.of("YM_", "")).message());
        statementTypedByHandConfirmedAddsToThePayable();
        ServiceSign svr = new ServiceSign("TAppAPAccDiffCheck.APAccDiffCheck").callLocal(handle(), DataRow.of("YM_",
                month));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("SupCode_", supCode), svr.dataOut().json());
        assertEquals(value("select EndAmount_ from ARAPamount where CorpNo_=? and TB_='AP' and YM_=? and ObjCode_=?",
                CORP, month, supCode), String.format("%.4f", svr.dataOut().getDouble("APEndAmount_")));
    }

    @Test
    void invoiceAmountsRebuiltFromTheStatements() throws Exception {
        String month = today().substring(0, 7).replace("-", "");
        OptionStore.setCorp(handle(), "AccInitYearMonth", month);
        assertEquals("回算年月不允许为空", new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV").callLocal(handle(),
                DataRow.of("YM", "")).message());
        String abNo = "AB" + RUN + "6";
        receipt(abNo, 150);
        SpringBean.get(QueueCreateCP.class).append(handle(), DataRow.of("TBNo_", abNo, "SupCode_", supCode, "TB_",
                "AB", "TBDate_", today(), "Currency_", "CNY"));
        QueueConsumers.runPending();
        ServiceSign svr = new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV").callLocal(handle(), DataRow.of("YM",
                month));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(Double.parseDouble(value("select add_amount_ from t_invoice_month_amount where corp_no_=? and ym_=? "
                + "and obj_code_=? and tb_='CP'", CORP, month, supCode)) >= 150);
    }

    @Test
    void applicationFilledFromStatementLines() throws Exception {
        String cpNo = statementByHand(140);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        String page = post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "oriAmount", "140", "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        assertTrue(page.contains("FrmAPCashApply.appendFromCP"), "a requested amount goes on to pick statement lines");
        post("/forms/FrmAPCashApply.appendFromCP", Map.of("checkBoxName", cpNo + "`1`140"));
        String pfNo = value("select TBNo_ from apcash_applyb where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(pfNo);
        assertEquals("140.0000", value("select Amount_ from apcash_applyb where CorpNo_=? and CPNo_=?", CORP, cpNo));
    }

    @Test
    void approvedApplicationsPaidInOneSlip() throws Exception {
        post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount", "0",
                "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=55");
        get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo + "&status=1");
        String page = get("/forms/FrmPFSourceToAP?submit=search&PayType_=0&ObjCode_=" + supCode);
        String it = value("select It_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=55", CORP, pfNo);
        assertTrue(page.contains(pfNo + "`" + it + "`" + supCode), "the unpaid line is offered");
        assertEquals("请选择银行！", message(post("/forms/FrmPFSourceToAP.importTB", Map.of("checkBoxName", pfNo + "`"
                + it + "`" + supCode))));
        get("/forms/FrmPFSourceToAP?submit=search&PayType_=0&ObjCode_=" + supCode);
        post("/forms/FrmPFSourceToAP.importTB", Map.of("bankName", "工商银行", "checkBoxName", pfNo + "`" + it + "`"
                + supCode));
        String apNo = value("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=? and It_=?", CORP, pfNo, it);
        assertNotNull(apNo);
        assertEquals("55.0000", value("select OriAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
    }

    @Test
    void statementDrillDownsListTheDocuments() throws Exception {
        String cpNo = statementByHand(33);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        String range = "&submit=search&APStatus_=&TBDate_From=" + today() + "&TBDate_To=" + today();
        assertTrue(get("/forms/FrmTranCPBill.showCPDetail?supCode=" + supCode + "&SupCode_=" + supCode + range)
                .contains(cpNo));
    }

    @Test
    void confirmedPaymentDateChangedThroughABankChange() throws Exception {
        String apNo = payment(57, Map.of());
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        get("/forms/TFrmPaidAP.changeAPHead?TBNo_=" + apNo);
        String yesterday = LocalDate.now().minusDays(1).toString();
        String page = post("/forms/TFrmPaidAP.changeDataHead", Map.of("TBNo_", apNo, "TBDate_", yesterday, "opera",
                "日期写错"));
        assertEquals("变更成功!", message(page));
        String ydNo = value("select tb_no_ from cp_change_h where corp_no_=? and src_no_=? and tb_='YD'", CORP, apNo);
        assertNotNull(ydNo);
        assertEquals(yesterday, value("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? "
                + "and change_field_='TBDate_'", CORP, ydNo));
    }

    @Test
    void statementStateRules() throws Exception {
        String cpNo = statementByHand(20);
        // a statement made by hand and voided before it takes effect
        get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        String voidNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=?", CORP, supCode);
        assertTrue(message(get("/forms/FrmTranCPBill.modify?tbNo=" + voidNo + "&status=3")).contains("作废"));
        assertEquals("3", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, voidNo));

        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        ServiceSign svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", cpNo,
                "Status_", 3));
        assertEquals("您不可以直接作废已生效的单据！", svr.message());
        svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", cpNo, "Status_", 1));
        assertTrue(svr.isFail(), "confirmed twice");
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // undone: the lines leave the payable again
        svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", cpNo, "Status_", 0));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("0", value("select Final_+0 from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    @Test
    void receiptImportedIntoAStatementByHand() throws Exception {
        String abNo = "AB" + RUN + "7";
        receipt(abNo, 212);
        get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        String cpNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=?", CORP, supCode);
        String page = get("/forms/FrmTranCPBill.selectCP?submit=search");
        Matcher source = Pattern.compile("name=\"selectSource\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(source.find() && page.contains(abNo), "the receipt is offered");
        assertEquals("导入完成！", message(post("/forms/FrmTranCPBill.importTB", Map.of("tbNo", cpNo, "checkBoxName", abNo,
                "selectSource", source.group(1).replace("&quot;", "\"").replace("&amp;", "&")))));
        assertEquals("212.0000", value("select Amount_ from cpbillb where CorpNo_=? and TBNo_=? and SrcNo_=?", CORP, cpNo,
                abNo));
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
    }

    @Test
    void sourceDocumentsTurnPayableAndRefundTheirPayments() throws Exception {
        String abNo = "AB" + RUN + "8";
        receipt(abNo, 97);
        ServiceSign svr = new ServiceSign("SvrTranCPBill.sourceToPay").callLocal(handle(), DataRow.of("TBNo_", abNo,
                "SupCode_", supCode, "TB_", "AB", "TBDate_", today()));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("97.0000", value("select Amount_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo));

        // the slip paid with the receipt is voided when the receipt is refunded
        String apNo = payment(97, Map.of());
        update("update APCashH set ABNo_=? where CorpNo_=? and TBNo_=?", abNo, CORP, apNo);
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        svr = new ServiceSign("SvrTranCPBill.sourceToRefund").callLocal(handle(), DataRow.of("SrcNo_", abNo));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("3", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo), "已作废");
    }

    private static String statementByHand(double amount) throws Exception {
        get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        String cpNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=? and CreateType_=0", CORP,
                supCode);
        get("/forms/FrmTranCPBill.appendBody?subject=%E8%BF%90%E8%B4%B9&amount=" + amount);
        return cpNo;
    }

    private static String payment(double amount, Map<String, String> more) throws Exception {
        Map<String, String> params = new java.util.HashMap<>(Map.of("objCode", supCode, "objName", "华强" + RUN,
                "bankName", "工商银行", "oriAmount", String.valueOf(amount), "subject", "付款", "tbDate", today()));
        params.putAll(more);
        post("/forms/TFrmPaidAP.appendSave", params);
        return value("select max(TBNo_) from APCashH where CorpNo_=? and ObjCode_=?", CORP, supCode);
    }

    /** A confirmed purchase receipt bought on account, of one line (kept by the trade pages). */
    private static void receipt(String abNo, double amount) throws Exception {
        String value = String.valueOf(amount);
        update("insert into TranA2H(CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,Currency_,ExRate_,"
                + "TOriAmount_,BoxAmount_,Tax_,CashAmount_,ToBill_,BillNo_,Remark_) "
                + "values(?,?,'AB',?,?,1,1,1,'CNY',1,?,?,0,0,0,'','进货')", CORP, abNo, supCode, today(), value, value);
        update("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,"
                + "BoxOriAmount_,ToBill_,BillNo_) values(?,?,1,'P01','电阻','1K','个',1,?,?,?,0,'')",
                CORP, abNo, value, value, value);
    }

    private static Handle handle() {
        return new Handle(TestServer.session());
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String message(String body) {
        Matcher m = MESSAGE.matcher(body);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = TestServer.get(client, path);
        assertTrue(response.statusCode() < 500, path + " " + response.statusCode());
        return response.body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        HttpResponse<String> response = TestServer.post(client, path, params);
        assertTrue(response.statusCode() < 500, path + " " + response.statusCode());
        return response.body();
    }

    private static String value(String sql, String... args) throws Exception {
        try (Connection conn = DriverManager.getConnection(TestServer.DB_URL, "root", "");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void update(String sql, String... args) throws Exception {
        try (Connection conn = DriverManager.getConnection(TestServer.DB_URL, "root", "");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

}
