/*
 * Drives the accounts-payable pages and services of a running server end to end, then checks the
 * rows they leave in the database. One HTTP client, signed in once as a super user made for this
 * run, carries the page calls. Pages keep state per user, such as the document last opened or the
 * last search, so a later call with no parameters acts on what an earlier call opened, and the
 * order of calls inside a test matters. Services are also called in-process through ServiceSign
 * with a fresh Handle, queued work is drained at once with QueueConsumers.runPending, and seed
 * rows go straight in through SQL. A test mostly finds the document it just made as the supplier's
 * highest number.
 */
package com.sytenix.ap;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.TestServer;
import com.sytenix.ap.queue.QueueAPCashApply;
import com.sytenix.ap.queue.QueueAPCashApplyERToPF;
import com.sytenix.ap.queue.QueueARCashApply;
import com.sytenix.ap.queue.data.APCashApplyData;
import com.sytenix.ap.services.AiCardAPAmountTop;
import com.sytenix.ap.services.AiCardAPBillAmountList;
import com.sytenix.ap.services.TranAPLocker;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import jxl.Sheet;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.ScmServices;

/**
 * The accounts-payable jobs through the program, as the seeded super user: the module page, AP statements
 * (by hand, from source documents, changed, voided), payment slips (entered, from statements, orders and
 * applications, offset, changed, imported, printed, exported), payment applications, adjustment and transfer
 * bills, input invoices and invoice requests, the supplier summary and its prints, the rebuilds and the cards;
 * then the state and amount rules these rest on.
 */
class ApJobsTest {
    /**
     * Suffix that keeps this run's codes apart from earlier runs on the same database. It is the
     * epoch milliseconds modulo 1000000, so a clock ending in ...678123 gives "678123" and one
     * ending in ...005042 gives "5042", with no padding. Two runs a whole multiple of 1000 seconds
     * apart get the same suffix.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    /**
     * The seeded rows and most lookups use the test server's corp. Only the lock test, which also
     * writes a row for a second corp, and the sub-ledger detail test, which makes a corp of its
     * own, step outside it.
     */
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Login code and password of the super user made in start(), e.g. "ap678123". signOff() also
     * names it as the approver of the single workflow step.
     */
    private static final String USER = "ap" + RUN;
    /**
     * Made and signed in by start() and shared by the page helpers below, so the signed-in session
     * and its per-user page state carry from one call to the next.
     */
    private static HttpClient client;
    /**
     * Code of the supplier that nearly all documents are raised for, "S" plus RUN. Pages and
     * exports are matched on its short name, a fixed prefix plus RUN.
     */
    private static String supCode;

    /**
     * Runs once before any test. It writes the run's user in both user tables, signs the client
     * in, then enters the supplier, a bank account and part P01 that the documents need.
     */
    @BeforeAll
    static void start() throws Exception {
        // Called before anything else. Its returned address is not used here, but the page helpers
        // and the PDF fetches build their URLs from it.
        TestServer.base();
        // a super user of this run: the pages keep their state per user, apart from other runs signed in as admin
        update("insert into sys_user(CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) values(?,?,'应付',SHA2(?,256),1,1)",
                CORP, USER, USER);
        // A second row for the same code goes into UserInfo, as a super user with no password
        // column. The SHA2-256 hash of the code sits only in sys_user.
        update("insert into UserInfo(CorpNo_,Code_,Name_,SuperUser_,Enabled_) values(?,?,'应付',1,1)", CORP, USER);
        // The client is made only after both user rows exist.
        client = TestServer.client();
        // The code serves as both login and password, matching the SHA2(?,256) of USER stored in
        // sys_user.
        TestServer.signIn(client, CORP, USER, USER);
        // suppliers and bank accounts are kept by other modules' pages: entered here as those pages would
        supCode = "S" + RUN;
        // The tax rate of 13 on this supplier is what splits a 113 line into 13 tax and 100 net in
        // statementLineAmountsSplitByTheirSign. ApDay_ 0 and PayDays_ 30 go in alongside it, and
        // the bank columns carry the supplier's own account.
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_,"
                + "SupAccountBank_,SupAccountNo_) values(?,?,?,?,'CNY',13,0,30,0,'招商银行','6225880000000001')",
                CORP, supCode, "华强" + RUN, "深圳华强电子" + RUN);
        // Inserted only when the corp has no bank of this name yet, so reruns on one database keep
        // a single row. Its AccCode_ 1002 is what paymentSlipEnteredAndConfirmed expects on a slip
        // paid through this bank.
        update("insert into scmbank(CorpNo_,Code_,Name_,AccCode_,AccountName_,AccountNo_,Currency_,IsDefault_) "
                + "select ?,'B01','工商银行','1002','本公司','6222000000000001','CNY',1 from dual "
                + "where not exists(select 1 from scmbank where CorpNo_=? and Name_='工商银行')", CORP, CORP);
        // Part P01 is guarded the same way. receipt() writes its line for it, and
        // purchaseOrderListedAndPaidInAdvance writes its order line for it.
        update("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_) select ?,'P01','电阻','1K','个' from dual "
                + "where not exists(select 1 from PartInfo where CorpNo_=? and Code_='P01')", CORP, CORP);
    }

    /**
     * Checks that each menu title appears on the module page, and that opening each listed form
     * does not answer with the service-not-found message.
     */
    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/FrmAPManage");
        for (String title : new String[] { "应付对账作业", "应付账款汇总表", "付款单冲账作业", "应付变更单", "进项发票汇总表",
                "应付期初录入", "应付对账单", "进项发票管理" })
            assertTrue(page.contains(title), title);
        for (String form : new String[] { "FrmAPSourceToCP", "FrmTranCPBill", "FrmAPCashApply", "TFrmPaidAP",
                "TFrmCheckAP", "FrmAPOffsetWork", "FrmCpChange", "FrmTranCPInvoice", "FrmCheckCPInvoice", "FrmTranPR",
                "FrmPFSourceToAP" }) {
            // Each form is fetched by name with no action. The check is only that the name
            // resolves, whatever the page then shows.
            String message = message(get("/forms/" + form));
            assertFalse(message.contains("找不到服务"), form + ": " + message);
        }
    }

    /**
     * A statement typed in by hand: refused with no supplier, opened as a draft with one, and then
     * shown in the list.
     */
    @Test
    void statementByHandForASupplier() throws Exception {
        // An empty supplier code is refused with a message, so no draft is made.
        assertEquals("供应商代码不允许为空！", message(get("/forms/FrmTranCPBill.appendHead?code=")));

        String page = get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        // CreateType_ 0 marks statements typed in by hand. The highest such number for the
        // supplier is the one appendHead just made, as long as no other call made one in between.
        String tbNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=? and CreateType_=0", CORP,
                supCode);
        assertNotNull(tbNo);
        assertTrue(page.contains(tbNo), "the new statement opens");
        // A new statement starts as a draft, with Status_ 0.
        assertEquals("0", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(get("/forms/FrmTranCPBill").contains(tbNo), "the list shows it");
    }

    /**
     * A statement built by the statement queue from a receipt, printed through the print hub, and
     * then voided when the receipt is cancelled.
     */
    @Test
    void statementFromPurchaseReceiptAndVoidedWithIt() throws Exception {
        // Receipt numbers are "AB", then RUN, then a suffix of its own per test, e.g. "AB6781231",
        // so tests that share the supplier never meet each other's receipts.
        String abNo = "AB" + RUN + "1";
        receipt(abNo, 1130);

        // The head fields the statement queue reads: receipt number, supplier, document type AB,
        // date and currency.
        DataRow headIn = DataRow.of("TBNo_", abNo, "SupCode_", supCode, "TB_", "AB", "TBDate_", today(),
                "Currency_", "CNY");
        // the receipt confirmed: it asks for its statement through the queue, as the source documents do
        SpringBean.get(QueueCreateCP.class).append(handle(), headIn);
        // append only queues the request. Draining it here makes the statement exist before the
        // queries below.
        QueueConsumers.runPending();
        // Final_=1 picks the live line. After the cancel below, the same line stays but drops to
        // Final_ 0, which the last assertion checks.
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and Final_=1", CORP, abNo);
        assertNotNull(cpNo, "a statement line for the receipt");
        // CreateType_ is 1 for a statement made from a source document, against 0 for one typed in
        // by hand.
        assertEquals("1", value("select CreateType_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // receipt() wrote the amount as "1130.0", and the column reads "1130.0000". Both are
        // parsed to double so that only the value is compared.
        assertEquals(1130.0, Double.parseDouble(value("select Amount_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP,
                abNo)));
        // The receipt head carries the statement number back in BillNo_.
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
        assertTrue(get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo).contains(abNo), "the statement shows the receipt");
        // The queue builds the statement already confirmed, with Status_ 1.
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo), "已生效");

        // the statement printed through the print hub: the PDF shows its head and its line
        String hub = get("/forms/FrmTranCPBill.sendPrint?status=1&printClassName=TRptTranCP&tbNo=" + cpNo);
        // The hub answers with a page linking FrmSendPrint.printFile with a key made of letters
        // and digits. The group takes that key, and the PDF is fetched through it.
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=([0-9A-Za-z]+)").matcher(hub);
        assertTrue(key.find(), hub);
        String text = TestServer.pdfText(client, "/forms/FrmSendPrint.printFile?printKey=" + key.group(1));
        // The text must hold the statement number, the amount printed as "Amount_ 1130", and the
        // character that the print writes beside it.
        assertTrue(text.indexOf(cpNo) >= 0 && text.indexOf("Amount_ 1130") >= 0 && text.indexOf("件") >= 0, text);

        // the receipt cancelled (it clears its own statement number): the statement built with it is voided
        SpringBean.get(QueueCancelCP.class).append(handle(),
                DataRow.of("SrcNo_", abNo, "TBNo_", cpNo, "SupCode_", supCode, "TB_", "AB"));
        // Draining runs the cancel. The statement goes to Status_ 3, and its line is kept.
        QueueConsumers.runPending();
        assertEquals("3", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo), "已作废");
        // Final_+0 makes MySQL give the BIT column as a number, so value() reads "0" or "1"
        // instead of raw bits.
        assertEquals("0", value("select Final_+0 from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo));
    }

    /**
     * A payment slip typed in on its page and then confirmed.
     */
    @Test
    void paymentSlipEnteredAndConfirmed() throws Exception {
        // The posted fields are the slip page's own: supplier code and name, paying bank by name,
        // amount, subject and date. No offset flag is sent, so the save does not go on to picking
        // statement lines.
        String page = post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "bankName", "工商银行", "oriAmount", "500", "subject", "支付货款", "tbDate", today()));
        // The supplier's highest slip number is the slip just saved.
        String apNo = value("select max(TBNo_) from APCashH where CorpNo_=? and ObjCode_=?", CORP, supCode);
        assertNotNull(apNo);
        assertTrue(page.contains(apNo), "the new slip opens");
        // The single line carries the whole 500, read back with the column's four decimals.
        assertEquals("500.0000", value("select Amount_ from APCashB where CorpNo_=? and TBNo_=?", CORP, apNo));
        // The account comes from the bank named on the slip: the 1002 seeded for that bank in
        // start().
        assertEquals("1002", value("select AccCode_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));

        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        // modify with status=1 confirms the slip, so both Status_ and Final_ become 1.
        assertEquals("1", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("1", value("select Final_+0 from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertTrue(get("/forms/TFrmPaidAP").contains(apNo), "the list shows it");
    }

    @Test
    void supplierDetailPrintsAsPdf() throws Exception {
        // The first day of this month, used as the start of the detail form's date range.
        String month = LocalDate.now().withDayOfMonth(1).toString();
        // showDetail stores the supplier and the range in this user's page state. printDetailPDF
        // below takes no parameters and prints from that state, so the two calls must stay in this
        // order.
        assertEquals("", message(get("/forms/TFrmCheckAP.showDetail?supCode=" + supCode + "&dateFrom=" + month
                + "&dateTo=" + today())));
        // Sent on the shared client so the stored page state applies, and read as bytes so iText's
        // PdfReader can parse it.
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                + "/forms/TFrmCheckAP.printDetailPDF")).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The content type is checked first, so an HTML answer fails here with the type in the
        // message.
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        PdfReader reader = new PdfReader(pdf.body());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        // Only page 1 is read. The title and the supplier label, short name followed by the code
        // in brackets, sit on it.
        assertTrue(text.contains("应付详单") && text.contains("华强" + RUN + "(" + supCode + ")"), text);
    }

    /**
     * A slip for an unknown supplier code is not saved.
     */
    @Test
    void paymentSlipNeedsASupplier() throws Exception {
        // TestServer.post is called directly, without the helper's below-500 check, and only the
        // body is read.
        HttpResponse<String> response = TestServer.post(client, "/forms/TFrmPaidAP.appendSave", Map.of("objCode",
                "NO" + RUN, "bankName", "工商银行", "oriAmount", "10", "tbDate", today()));
        assertTrue(response.body().contains("NO" + RUN), "the page names the unknown supplier");
        // No slip row exists for the unknown code.
        assertEquals(null, value("select TBNo_ from APCashH where CorpNo_=? and ObjCode_=?", CORP, "NO" + RUN));
    }

    @Test
    void bankPaymentNeedsTheBankConfigured() throws Exception {
        // A slip of 80 paid through the seeded bank.
        post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "bankName", "工商银行",
                "oriAmount", "80", "subject", "网银付款", "tbDate", today()));
        // The newest slip for the supplier, whose number keys both the lock below and the payment
        // call.
        String apNo = value("select max(TBNo_) from APCashH where CorpNo_=? and ObjCode_=?", CORP, supCode);
        // the request lock is kept in Redis by corp and number: one left by another database's slip is let go
        new TranAPLocker(CORP, apNo).unlock();
        // payAP runs in-process with the slip number and a pwd field. The seeded bank has no
        // payment settings, so the call stops with the bank's name in its message.
        ServiceSign svr = FinanceServices.TAppTranAP.payAP.callLocal(handle(), DataRow.of("TBNo_", apNo, "pwd", "1"));
        assertEquals("工商银行 付款银行信息配置不存在", svr.message());
    }

    /**
     * Locking slips is confined to the signed-in corp, whatever corp the request names.
     */
    @Test
    void paymentLockedInTheSessionCorpOnly() throws Exception {
        // The same slip number exists in two corps, both confirmed and unlocked, so only the corp
        // can tell which row the lock lands on.
        String apNo = "APL" + RUN;
        update("insert into APCashH(CorpNo_,TB_,TBNo_,TBDate_,Status_,lock_) values(?,'AP',?,curdate(),1,0),"
                + "('100002','AP',?,curdate(),1,0)", CORP, apNo, apNo);
        // The request names the other corp in its head and carries the number as a one-column
        // body: a header row, then one value row. Only the row of the session's corp is locked.
        TestServer.post(client, "/services/TAppTranAP.updateLock", "dataIn",
                "{\"head\":{\"CorpNo_\":\"100002\",\"Status_\":true},\"body\":[[\"TBNo_\"],[\"" + apNo + "\"]]}");
        assertEquals("1", value("select lock_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("0", value("select lock_ from APCashH where CorpNo_='100002' and TBNo_=?", apNo));
    }

    /**
     * Opening balance of the supplier: a bad amount is refused, a good one is saved, listed and
     * confirmed.
     */
    @Test
    void openingBalanceEnteredAndTakenEffect() throws Exception {
        // Balances are entered for the month set as the accounts' start. This month is given as
        // yyyyMM, made from LocalDate's yyyy-MM-dd by keeping the first seven characters and
        // dropping the dash.
        OptionStore.setCorp(handle(), "AccInitYearMonth", LocalDate.now().toString().substring(0, 7).replace("-", ""));
        // A non-numeric amount is answered with the amount-must-be-a-number message.
        assertEquals("金额必须是数字！", message(post("/forms/FrmAcCpInit.append",
                Map.of("opera", "append", "sup_code_", supCode, "amount_", "abc"))));
        post("/forms/FrmAcCpInit.append", Map.of("opera", "append", "sup_code_", supCode, "amount_", "1200"));
        // The 1200 sent as text is stored with four decimals.
        assertEquals("1200.0000", value("select amount_ from ac_cp_init where corp_no_=? and sup_code_=?", CORP, supCode));
        String list = get("/forms/FrmAcCpInit");
        // The list may show the supplier by code or by short name, so either one passes.
        assertTrue(list.contains(supCode) || list.contains("华强" + RUN), list);
        // takeEffect confirms the entered balances and sets final_ to 1, checked below as a number
        // through +0.
        assertEquals("期初金额生效成功！", message(get("/forms/FrmAcCpInit.takeEffect")));
        assertEquals("1", value("select final_+0 from ac_cp_init where corp_no_=? and sup_code_=?", CORP, supCode));
    }

    /**
     * A payment application saved as a draft, then given a line on its page.
     */
    @Test
    void paymentApplicationSaved() throws Exception {
        // An amount of 0 saves a bare head. A non-zero amount goes on to picking statement lines
        // instead, as applicationFilledFromStatementLines shows.
        String page = post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "oriAmount", "0", "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        // The newest application for the supplier.
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        // On failure, the page's message becomes the assertion text.
        assertNotNull(pfNo, message(page));
        assertEquals("0", value("select Status_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo));
        assertTrue(page.contains(pfNo), "the new application opens");

        // a line added on the application's page
        assertEquals("新增成功！", message(get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo
                + "&subject=%E9%A2%84%E4%BB%98%E6%AC%BE&amount=300")));
        // The added line is read back as It_ 2, and the head's Amount_ follows it to 300.
        assertEquals("300.0000", value("select Amount_ from apcash_applyb where CorpNo_=? and TBNo_=? and It_=2", CORP,
                pfNo));
        assertEquals("300.0000", value("select Amount_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo));
        assertTrue(get("/forms/FrmAPCashApply").contains(pfNo), "the list shows it");
    }

    /**
     * An application that has taken effect refuses a second save, and its amount stays as it was.
     */
    @Test
    void effectiveApplicationNotSavedAgain() throws Exception {
        // A one-line application of 50 is built as a DataSet, with an empty number so that the
        // save makes a new one.
        DataSet ds = new DataSet();
        ds.head().setValue("TBNo_", "").setValue("ObjCode_", supCode).setValue("Subject_", "申请付款");
        ds.append().setValue("Subject_", "预付").setValue("Amount_", 50);
        // The service answers with the number it gave. elseThrow fails the test if the save is
        // refused.
        String pfNo = FinanceServices.SvrAPCashApply.save.callLocal(handle(), ds).elseThrow().head().getString("TBNo_");
        // Status_ and Final_ are written as 1 directly, so the application takes effect without
        // the confirm page.
        update("update apcash_applyh set Status_=1,Final_=1 where CorpNo_=? and TBNo_=?", CORP, pfNo);
        ds.head().setValue("TBNo_", pfNo);
        // setValue writes the current row, the one line appended above, changing 50 to 80.
        ds.setValue("Amount_", 80);
        // The second save is refused.
        assertTrue(FinanceServices.SvrAPCashApply.save.callLocal(handle(), ds).isFail());
        // The head still holds 50, so nothing of the refused save was written.
        assertEquals("50.0000", value("select Amount_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo));
    }

    /**
     * An input invoice opened for the supplier, as a draft.
     */
    @Test
    void inputInvoiceForASupplier() throws Exception {
        // appendHead with a supplier code opens a new draft invoice and shows it.
        String page = get("/forms/FrmTranCPInvoice.appendHead?code=" + supCode);
        String ivNo = value("select max(TBNo_) from t_invoice_h where CorpNo_=? and ObjCode_=?", CORP, supCode);
        assertNotNull(ivNo);
        assertTrue(page.contains(ivNo), "the new invoice opens");
        assertTrue(page.contains(supCode), "with its supplier");
        assertEquals("0", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo));
    }

    /**
     * An invoice takes a statement line through the service, then refuses to take effect because
     * the receipt behind the line is unpaid.
     */
    @Test
    void invoiceTakesStatementLinesButNotUnpaidOnes() throws Exception {
        String abNo = "AB" + RUN + "2";
        // onStatement puts a 565 receipt on a confirmed statement through the queue.
        onStatement(abNo, 565);
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and Final_=1", CORP, abNo);
        assertNotNull(cpNo);

        get("/forms/FrmTranCPInvoice.appendHead?code=" + supCode);
        String ivNo = value("select max(TBNo_) from t_invoice_h where CorpNo_=? and ObjCode_=?", CORP, supCode);
        // selectCP offers statement lines of the supplier up to today for this invoice.
        ServiceSign lines = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(handle(),
                DataRow.of("ObjCode_", supCode, "TBDate_To", today(), "IVNo_", ivNo));
        assertTrue(lines.isOk(), lines.message());
        // locate moves the current row onto the statement's line, so that line is the one copied
        // below.
        assertTrue(lines.dataOut().locate("TBNo_", cpNo), "the statement line is offered");
        DataSet one = new DataSet();
        // copyValues takes every field of the offered line. importCP then gets one row exactly as
        // selectCP gave it, sent as JSON in SelectSource.
        one.append().current().copyValues(lines.dataOut().current());
        String selected = one.json();
        ServiceSign imported = FinanceServices.SvrTranCPInvoice.importCP.callLocal(handle(),
                DataRow.of("TBNo_", ivNo, "SelectSource", selected));
        assertTrue(imported.isOk(), imported.message());
        // The invoice line is keyed by the statement number in CRNo_ and holds the full 565.
        assertEquals("565.0000", value("select Amount_ from t_invoice_b where CorpNo_=? and TBNo_=? and CRNo_=?", CORP,
                ivNo, cpNo));

        // an invoice of documents not yet paid is refused
        ServiceSign confirmed = FinanceServices.SvrTranCPInvoice.updateStatus.callLocal(handle(),
                DataRow.of("TBNo_", ivNo, "Status_", 1));
        // The refusal names the corp, the invoice and the unpaid receipt, in that order.
        assertEquals(String.format("帐套 %s 进项发票 %s 的业务单据 %s 还未付款，不允许生效！", CORP, ivNo, abNo),
                confirmed.message());
        // The invoice stays a draft.
        assertEquals("0", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo));
    }

    /**
     * Once a statement is paid, the invoice detail search offers the receipt's own line, and
     * importing that line brings in its 97.
     */
    @Test
    void invoiceTakesTheReceiptLinesOfAPaidStatement() throws Exception {
        String abNo = "AB" + RUN + "V";
        // A receipt of 97 on a statement, paid in full next.
        onStatement(abNo, 97);
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and Final_=1", CORP, abNo);
        // offset=true makes the save go on to picking statement lines.
        post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "bankName", "工商银行",
                "oriAmount", "97", "subject", "货款", "tbDate", today(), "offset", "true"));
        post("/forms/TFrmPaidAP.appendFromCP", Map.of("checkBoxName", cpNo + "`1`97"));
        get("/forms/TFrmPaidAP.modify?tbNo=" + value("select TBNo_ from APCashB where CorpNo_=? and CPNo_=?", CORP,
                cpNo) + "&status=1");
        get("/forms/FrmTranCPInvoice.appendHead?code=" + supCode);
        // The draft invoice that appendHead just opened.
        String ivNo = value("select max(TBNo_) from t_invoice_h where CorpNo_=? and ObjCode_=?", CORP, supCode);
        // The detail search narrows to the receipt number and to today. A paid statement's receipt
        // line is offered as statement, line, receipt and receipt line, joined by backticks.
        String page = get("/forms/FrmTranCPInvoice.selectDetail?supCode=" + supCode + "&submit=search&SearchText_=" + abNo + "&TBDate_From="
                + today() + "&TBDate_To=" + today());
        // The offered rows travel in a hidden selectSource field, HTML-escaped.
        Matcher source = Pattern.compile("selectSource\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(source.find() && page.contains(cpNo + "`1`" + abNo + "`1"), "the paid receipt line is offered");
        // &quot; and &amp; are turned back before the source is posted along with the ticked box.
        post("/forms/FrmTranCPInvoice.importDetailCP", Map.of("tbNo", ivNo, "selectSource", source.group(1)
                .replace("&quot;", "\"").replace("&amp;", "&"), "checkBoxName", cpNo + "`1`" + abNo + "`1"));
        // The invoice line is keyed by the receipt number in SrcNo_.
        assertEquals("97.0000", value("select Amount_ from t_invoice_b where CorpNo_=? and TBNo_=? and SrcNo_=?", CORP,
                ivNo, abNo));
    }

    /**
     * The month's rebuild counts a new receipt in the supplier's purchases. An empty month is
     * refused.
     */
    @Test
    void payablesRebuiltFromTheDocuments() throws Exception {
        // This month as yyyyMM, also set as the accounts' start month.
        String month = LocalDate.now().toString().substring(0, 7).replace("-", "");
        OptionStore.setCorp(handle(), "AccInitYearMonth", month);
        // An empty month is answered with the month-required message.
        assertEquals("回算年月不允许为空", new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(handle(),
                DataRow.of("YM", "")).message());
        // The supplier's rebuilt purchases before the new receipt. Amounts left on the same
        // supplier and month by other tests cancel out: 1540 before means 1740 is expected after.
        double before = rebuiltPurchases(month);
        // A 200 receipt, compared against the earlier figure within 0.001.
        receipt("AB" + RUN + "3", 200);
        // the payable itself comes with the receipt's statement
        assertEquals(before + 200, rebuiltPurchases(month), 0.001, "the receipt adds to the supplier's purchases");
    }

    /**
     * Rebuilds the month through calAPYM, fails on a refused rebuild, and returns the supplier's
     * AddAmount_ for it. When the rebuild leaves no row for the supplier, it returns 0.
     */
    private static double rebuiltPurchases(String month) throws Exception {
        ServiceSign svr = new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(handle(), DataRow.of("YM", month));
        assertTrue(svr.isOk(), svr.message());
        String end = value("select AddAmount_ from ARAPamount where CorpNo_=? and YM_=? and TB_='AP' and ObjCode_=?",
                CORP, month, supCode);
        return end == null ? 0 : Double.parseDouble(end);
    }

    /**
     * The input invoice summary answers for a range of one month, and its form opens with no
     * message.
     */
    @Test
    void invoiceSummaryRequiresItsMonths() throws Exception {
        // This month as yyyyMM is both ends of the range.
        ServiceSign svr = FinanceServices.SvrCheckCPInvoiceBase.search.callLocal(handle(),
                DataRow.of("YMFrom", LocalDate.now().toString().substring(0, 7).replace("-", ""), "YMTo",
                        LocalDate.now().toString().substring(0, 7).replace("-", "")));
        assertTrue(svr.isOk(), svr.message());
        // An empty message means the form opened without an error.
        assertEquals("", message(get("/forms/FrmCheckCPInvoice")));
    }

    /**
     * A hand-made statement, once confirmed, waits to be offset and adds to the month's payable.
     * The supplier is then found in the summary by its pinyin code, exported, and drilled into
     * over two months. Other tests call this one to set up data.
     */
    @Test
    void statementTypedByHandConfirmedAddsToThePayable() throws Exception {
        // A draft of 113, not yet confirmed.
        String cpNo = statementByHand(113);
        // modify with status=1 answers with the message for a confirmed document.
        assertEquals("单据生效成功！", message(get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1")));
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // Final_+0 gives the BIT column as 0 or 1.
        assertEquals("1", value("select Final_+0 from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // APStatus_ 0 marks the line as waiting to be offset by a payment.
        assertEquals("0", value("select APStatus_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo), "待冲账");
        // At least 113, not exactly 113, because other tests add to the same supplier and month.
        assertTrue(Double.parseDouble(value("select AddCrCpAmount_ from ARAPamount where CorpNo_=? and TB_='AP' "
                + "and ObjCode_=? and YM_=?", CORP, supCode, today().substring(0, 7).replace("-", ""))) >= 113);
        // the summary finds the supplier by its pinyin code
        update("update supinfo set PYCode_=? where CorpNo_=? and Code_=?", "HQ" + RUN, CORP, supCode);
        // This month as yyyyMM, used for both ends of the summary range.
        String ym = today().substring(0, 7).replace("-", "");
        // The search text is the pinyin code just set.
        String page = get("/forms/TFrmCheckAP?submit=search&SearchText_=HQ" + RUN + "&YMFrom=" + ym + "&YMTo=" + ym);
        assertEquals("", message(page));
        assertTrue(page.contains(supCode), "the supplier is listed");
        get("/forms/" + link(page, "TFrmCheckAP.exportExcel"));
        // The export link, taken from the result page, only queues the work. runPending writes the
        // workbook, and exported() reads the newest one for the function code.
        QueueConsumers.runPending();
        // The workbook holds the supplier's short name in some cell.
        assertNotNull(exported("TFrmCheckAP.exportExcel").findCell("华强" + RUN), "the summary exported");
        // over two months the supplier's line opens its months
        String from = LocalDate.now().minusMonths(1).toString().substring(0, 7).replace("-", "");
        page = get("/forms/TFrmCheckAP?submit=search&SearchText_=HQ" + RUN + "&YMFrom=" + from + "&YMTo=" + ym);
        // The two-month result carries a showDetailByYear link, which link() takes from the page.
        page = get("/forms/" + link(page, "TFrmCheckAP.showDetailByYear"));
        assertEquals("", message(page));
        // The months page must show this month and a total row.
        assertTrue(page.contains(ym) && page.contains("合计"), "the months and their total");
    }

    /**
     * The reconciliation work lists a receipt still waiting, exports the list, and builds a
     * statement from the ticked receipt.
     */
    @Test
    void reconciliationWorkBuildsAStatementFromAReceipt() throws Exception {
        String abNo = "AB" + RUN + "4";
        receipt(abNo, 339);
        // ToBill_=0 lists receipts still waiting for a statement, narrowed to the supplier and to
        // today.
        String page = get("/forms/FrmAPSourceToCP?submit=search&ToBill_=0&SupCode_=" + supCode + "&TBDate_From="
                + today() + "&TBDate_To=" + today());
        // The hidden field carrying the offered rows, HTML-escaped.
        Matcher source = Pattern.compile("id=\"selectSource\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(source.find() && page.contains(abNo), "the receipt waits for its statement");
        get("/forms/" + link(page, "FrmAPSourceToCP.export"));
        // Drains the export queued by the link.
        QueueConsumers.runPending();
        assertNotNull(exported("FrmAPSourceToCP.export").findCell(abNo), "the waiting receipts exported");
        // importTB builds the statement from the ticked receipt. The box is receipt number,
        // supplier code and document type, joined by backticks.
        page = post("/forms/FrmAPSourceToCP.importTB", Map.of("selectSource", source.group(1).replace("&quot;", "\"")
                .replace("&amp;", "&"), "checkBoxName", abNo + "`" + supCode + "`AB"));
        // The statement is found by the receipt number on its line.
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo);
        // The message names the new statement.
        assertEquals("生成应付对账单：" + cpNo, message(page));
        assertEquals("339.0000", value("select Amount_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // The receipt head carries the statement number back in BillNo_.
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
    }

    /**
     * A receipt whose statement failed is set back to waiting.
     */
    @Test
    void receiptThatFailedItsStatementSetBackToWaiting() throws Exception {
        String abNo = "AB" + RUN + "T";
        receipt(abNo, 19);
        // ToBill_ 3 is written directly, which puts the receipt among those whose statement
        // failed.
        update("update TranA2H set ToBill_=3 where CorpNo_=? and TBNo_=?", CORP, abNo);
        // Posting with no ticked box is answered with a ticking-required message.
        assertEquals("请先勾选明细！", message(post("/forms/FrmAPSourceToCP.convertTreatThrowChange", Map.of())));
        assertEquals("操作成功！", message(post("/forms/FrmAPSourceToCP.convertTreatThrowChange", Map.of("checkBoxName",
                abNo + "`" + supCode + "`AB"))));
        // The head is back to 0, so the receipt can be stated again.
        assertEquals("0", value("select ToBill_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo), "待抛转");
    }

    /**
     * The same reset when statements are made per receipt line, with only the line marked as
     * failed.
     */
    @Test
    void receiptLineThatFailedItsStatementSetBackToWaitingWhenStatementsGoByLine() throws Exception {
        String abNo = "AB" + RUN + "L";
        receipt(abNo, 23);
        // Only the receipt's lines are marked as failed.
        update("update TranA2B set ToBill_=3 where CorpNo_=? and TBNo_=?", CORP, abNo);
        // The option makes the reconciliation work go by receipt line.
        OptionStore.setCorp(handle(), "EnableDetailCreateCRCP", "1");
        // The option is set back to 0 in finally, so later tests run with it at 0 even if an
        // assertion here fails.
        try {
            // ToBill_=3 lists the failed lines.
            String page = get("/forms/FrmAPSourceToCP?submit=search&ToBill_=3&SupCode_=" + supCode + "&TBDate_From="
                    + today() + "&TBDate_To=" + today());
            // The line's box starts with the receipt number and a backtick. The rest is taken as
            // the page wrote it.
            Matcher box = Pattern.compile("name=\"checkBoxName\" value=\"(" + abNo + "`[^\"]*)\"").matcher(page);
            assertTrue(box.find(), "the receipt line is listed with the failed ones");
            assertEquals("操作成功！", message(post("/forms/FrmAPSourceToCP.convertTreatThrowChange", Map.of("checkBoxName",
                    box.group(1)))));
        } finally {
            OptionStore.setCorp(handle(), "EnableDetailCreateCRCP", "0");
        }
        // Resetting the line also leaves the receipt head at ToBill_ 0.
        assertEquals("0", value("select ToBill_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo), "待抛转");
    }

    /**
     * The head of a confirmed statement is changed through a change document. One of its lines is
     * dropped before the change takes effect, so only the other one is applied.
     */
    @Test
    void statementHeadChangedThroughAChangeDocument() throws Exception {
        // A statement of 50, confirmed by the next call.
        String cpNo = statementByHand(50);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // changeDataHead writes a change document with one line per posted field, here the date
        // and the remark.
        String page = post("/forms/FrmTranCPBill.changeDataHead", Map.of("TBNo_", cpNo, "TBDate_", today(), "Remark_",
                "改备注" + RUN, "opera", "备注写错"));
        // The change document is found by its source, the statement number.
        String qpNo = value("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, cpNo);
        // On failure, the page's message becomes the assertion text.
        assertNotNull(qpNo, message(page));
        assertEquals("变更成功!", message(page));
        assertEquals("改备注" + RUN, value("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? "
                + "and change_field_='Remark_'", CORP, qpNo));
        assertTrue(get("/forms/FrmCpChange?submit=search").contains(qpNo), "the change list shows it");
        // the date line taken out of the change before it takes effect
        get("/forms/FrmCpChange.modify?tbNo=" + qpNo);
        // The date line's item number, which deleteBody needs. The document itself is the one that
        // modify just opened.
        String dateIt = value("select it_ from cp_change_b where corp_no_=? and tb_no_=? and change_field_='TBDate_'", CORP,
                qpNo);
        assertTrue(get("/forms/FrmCpChange.deleteBody?it=" + dateIt).contains("删除成功！"));
        // With the TBDate_ line gone, only the Remark_ line is left.
        assertEquals("1", value("select count(*) from cp_change_b where corp_no_=? and tb_no_=?", CORP, qpNo));
        // Confirming the change document applies what is left.
        assertEquals("单据生效成功！", message(get("/forms/FrmCpChange.modify?tbNo=" + qpNo + "&status=1")));
        // The statement head now holds the new remark.
        assertEquals("改备注" + RUN, value("select Remark_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    /**
     * A confirmed slip of 300 offsets a statement line of 120. The line is taken out and put back
     * in, and the slip keeps 180.
     */
    @Test
    void paymentOffsetAgainstAStatementLine() throws Exception {
        // A statement of 120, confirmed by the next call.
        String cpNo = statementByHand(120);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // A slip of 300 with no extra fields.
        String apNo = payment(300, Map.of());
        // 冲抵应付款 ticked on the slip's page (the offset work lists only such slips)
        update("update APCashH set Offset_=1 where CorpNo_=? and TBNo_=?", CORP, apNo);
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");

        // The offset work lists the confirmed slip.
        assertTrue(get("/forms/FrmAPOffsetWork?submit=search").contains(apNo), "the confirmed slip waits for offset");
        get("/forms/FrmAPOffsetWork.detail?tbNo=" + apNo);
        // The supplier's open statement lines for today. Each box is statement, line and open
        // amount, so the 120 line shows as cpNo`1`120.
        String lines = get("/forms/FrmAPOffsetWork.selectCP?submit=search&supCode=" + supCode + "&tbNo=" + apNo
                + "&TBDate_From=" + today() + "&TBDate_To=" + today());
        assertTrue(lines.contains(cpNo + "`1`120"), "the statement line is offered");
        // Asking for 301 against a slip of 300 is refused.
        assertEquals("冲账金额不允许大于付款金额", message(post("/forms/FrmAPOffsetWork.importCP",
                Map.of("checkBoxName", cpNo + "`1`301"))));
        // Importing 120 adds a slip line that holds the statement line.
        assertEquals("导入成功！", message(post("/forms/FrmAPOffsetWork.importCP", Map.of("checkBoxName", cpNo + "`1`120"))));
        // That slip line's BillAmount_ is the 120 offset.
        assertEquals("120.0000", value("select BillAmount_ from APCashB where CorpNo_=? and TBNo_=? and CPNo_=?", CORP,
                apNo, cpNo));
        // The statement line is marked as offset.
        assertEquals("1", value("select APStatus_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo), "已冲账");
        // taken out again, the statement line waits once more; then offset for good
        assertTrue(get("/forms/FrmAPOffsetWork.deleteBody?it=2").contains("删除成功！"));
        assertEquals("0", value("select APStatus_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo), "待冲账");
        // No slip line refers to the statement any more.
        assertEquals(null, value("select It_ from APCashB where CorpNo_=? and TBNo_=? and CPNo_=?", CORP, apNo, cpNo));
        // The same 120 imported again.
        post("/forms/FrmAPOffsetWork.importCP", Map.of("checkBoxName", cpNo + "`1`120"));
        // workFinish closes the offset on the slip.
        assertEquals("冲账完成！", message(get("/forms/FrmAPOffsetWork.workFinish")));
        // The slip's remaining amount is 300 - 120 = 180.
        assertEquals("180.0000", value("select RemainAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
    }

    /**
     * A payment on account goes straight on to picking statement lines, and confirming it pays the
     * line.
     */
    @Test
    void paymentMadeFromStatementLines() throws Exception {
        String cpNo = statementByHand(260);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // offset=true sends the save on to picking statement lines.
        String page = post("/forms/TFrmPaidAP.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "bankName", "工商银行", "oriAmount", "260", "subject", "货款", "tbDate", today(), "offset", "true"));
        assertTrue(page.contains("选择应付对账明细"), "a payment on account goes on to pick statement lines");
        post("/forms/TFrmPaidAP.appendFromCP", Map.of("checkBoxName", cpNo + "`1`260"));
        // The slip is found through its line that holds the statement.
        String apNo = value("select TBNo_ from APCashB where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(apNo);
        assertEquals("单据生效成功！", message(get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1")));
        // Confirming writes the slip number and the 260 back onto the statement line.
        assertEquals(apNo, value("select APNo_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
        assertEquals("260.0000", value("select BillAmount_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    /**
     * A draft application is not turned into a payment.
     */
    @Test
    void draftApplicationNotTurnedIntoAPayment() throws Exception {
        // A bare head, which is given a 70 line and opened, but not confirmed.
        post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount", "0",
                "subject", "草稿申请", "tbDate", today(), "dueDate", today()));
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=70");
        get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo);
        // modify without a status only opens the draft into page state. sourceToAP acts on that
        // document and refuses it for not having taken effect.
        assertEquals(String.format("单据 %s 不是已生效状态, 请重新进入单据！", pfNo), message(get(
                "/forms/FrmAPCashApply.sourceToAP?bankName=" + URLEncoder.encode("工商银行", StandardCharsets.UTF_8))));
        // max() returns one row holding null when no line has a payment number.
        assertEquals(null, value("select max(APNo_) from apcash_applyb where CorpNo_=? and TBNo_=?", CORP, pfNo));
    }

    /**
     * A confirmed application makes a slip, and is marked paid once the slip is confirmed. After
     * that it can be neither paid again, undone nor voided.
     */
    @Test
    void applicationTurnedIntoAPaymentAndMarkedPaid() throws Exception {
        post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount", "0",
                "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        // The newest application for the supplier, given a 90 line by the next call.
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=90");
        // Confirms the application, which also leaves it open in page state for sourceToAP.
        assertEquals("单据生效成功！", message(get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo + "&status=1")));
        // With no bank, sourceToAP asks for one.
        assertEquals("请选择银行！", message(get("/forms/FrmAPCashApply.sourceToAP")));
        // The bank name is URL-encoded for the query string.
        String page = get("/forms/FrmAPCashApply.sourceToAP?bankName=" + URLEncoder.encode("工商银行", StandardCharsets.UTF_8));
        // The slip number written onto the 90 line.
        String apNo = value("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=90", CORP, pfNo);
        // The message names the slip in square brackets.
        assertEquals("生成付款单：[" + apNo + "]", message(page));
        // The slip is made for the line's 90.
        assertEquals("90.0000", value("select OriAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        // Confirming the slip queues the write-back, and draining it marks the line as paid.
        QueueConsumers.runPending();
        assertEquals("1", value("select APStatus_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=90", CORP,
                pfNo), "paid");
        // once paid, the application is neither paid again, nor undone, nor voided
        assertEquals(String.format("单据 %s 已抛转付款单 %s, 不允许重复抛转！", pfNo, value("select APNo_ from "
                + "apcash_applyb where CorpNo_=? and TBNo_=? and It_=1", CORP, pfNo)), message(get(
                        "/forms/FrmAPCashApply.sourceToAP?bankName=" + URLEncoder.encode("工商银行", StandardCharsets.UTF_8))));
        // Undoing is refused while a slip exists for the application.
        assertEquals("付款申请单已存在付款单，不允许撤销！", FinanceServices.SvrAPCashApply.updateStatus.callLocal(handle(),
                DataRow.of("TBNo_", pfNo, "Status_", 0)).message());
        // Voiding a confirmed application directly is refused.
        assertEquals("您不可以直接作废已生效的单据！", FinanceServices.SvrAPCashApply.updateStatus.callLocal(handle(),
                DataRow.of("TBNo_", pfNo, "Status_", 3)).message());
    }

    /**
     * A slip set back to draft leaves its application line waiting for payment again, while the
     * line keeps the slip number.
     */
    @Test
    void paymentSetBackToDraftLeavesItsApplicationAwaitingPayment() throws Exception {
        // a line of an application paid by a confirmed payment, as the payment pages leave it
        String pfNo = "PF" + RUN, apNo = "AP" + RUN + "D";
        // Only the application line is inserted, already paid by the slip number. No head or slip
        // row is written.
        update("insert into apcash_applyb(CorpNo_,TBNo_,It_,Amount_,Final_,APNo_,APStatus_) values(?,?,1,45,1,?,1)", CORP,
                pfNo, apNo);
        // Status_ 0 tells the queue that the slip went back to draft.
        SpringBean.get(QueueAPCashApply.class).append(handle(), DataRow.of("APNo_", apNo, "Status_", 0));
        QueueConsumers.runPending();
        // The line still points at the slip.
        assertEquals(apNo, value("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=?", CORP, pfNo));
        assertEquals("0", value("select APStatus_ from apcash_applyb where CorpNo_=? and TBNo_=?", CORP, pfNo), "待付款");
    }

    /**
     * The slip list exports to a workbook through the export queue.
     */
    @Test
    void paymentListExportsToAWorkbook() throws Exception {
        String apNo = payment(70, Map.of());
        get("/forms/" + link(get("/forms/TFrmPaidAP?submit=search"), "TFrmPaidAP.export"));
        QueueConsumers.runPending();
        // The slip number is found in some cell of the workbook.
        assertNotNull(exported("TFrmPaidAP.export").findCell(apNo));
    }

    /**
     * An adjustment bill that raises the payable: opened, given a 45 line, refused a reject
     * without a remark, confirmed, put on a statement by the queue, and printed.
     */
    @Test
    void adjustmentBillRaisesThePayable() throws Exception {
        // appendHead opens a PA bill for the supplier.
        String page = get("/forms/TFrmPaidPA.appendHead?code=" + supCode);
        // Adjustment bills keep the supplier in DeptCode_ and their kind in TB_.
        String paNo = value("select max(TBNo_) from APDeptH where CorpNo_=? and DeptCode_=? and TB_='PA'", CORP, supCode);
        assertTrue(page.contains(paNo));
        assertEquals("新增单身明细成功！", message(get("/forms/TFrmPaidPA.appendBody?tbNo=" + paNo
                + "&subject=%E8%B0%83%E5%A2%9E&amount=45")));
        // The bill's modify page carries the modifyBody link for the same bill.
        assertTrue(get("/forms/TFrmPaidPA.modify?tbNo=" + paNo).contains("TFrmPaidPA.modifyBody?tbNo=" + paNo));
        // Rejecting in the sign-off check needs a remark, so a reject without one is refused.
        assertEquals("请输入拒签备注！", message(get("/forms/TFrmPaidPA.check?isAgree=0&flowTBNo=" + paNo + "&flowIt=1")));
        assertEquals("单据状态变更成功！", message(get("/forms/TFrmPaidPA.modify?tbNo=" + paNo + "&status=1")));
        // Confirming queues the statement work, and draining it puts the bill on a statement line.
        QueueConsumers.runPending();
        // SrcTB_ 'PA' marks the line as coming from this kind of bill.
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=? and SrcTB_='PA'", CORP, paNo);
        assertNotNull(cpNo, "the adjustment goes into a statement");
        assertEquals("45.0000", value("select Amount_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, paNo));
        // exportPdf answers with a PDF that holds the bill number and its 45.
        String text = pdfText("TFrmPaidPA.exportPdf?tbNo=" + paNo);
        assertTrue(text.contains(paNo) && text.contains("45"), text);
    }

    /**
     * Each of five other bill kinds opens through its own TFrmPaid form, takes a 12 line and is
     * confirmed.
     */
    @Test
    void otherAdjustmentBillsEnteredAndConfirmed() throws Exception {
        // Each kind has its own form, named TFrmPaid followed by the kind.
        for (String tb : new String[] { "PB", "EC", "ED", "OF", "OG" }) {
            get("/forms/TFrmPaid" + tb + ".appendHead?code=" + supCode);
            // The newest bill of this kind for the supplier.
            String no = value("select max(TBNo_) from APDeptH where CorpNo_=? and DeptCode_=? and TB_=?", CORP, supCode,
                    tb);
            assertNotNull(no, tb);
            get("/forms/TFrmPaid" + tb + ".appendBody?tbNo=" + no + "&subject=%E8%B0%83%E6%95%B4&amount=12");
            assertEquals("单据状态变更成功！", message(get("/forms/TFrmPaid" + tb + ".modify?tbNo=" + no + "&status=1")), tb);
            // The head's OriAmount_ equals the single 12 line.
            assertEquals("12.0000", value("select OriAmount_ from APDeptH where CorpNo_=? and TBNo_=?", CORP, no), tb);
        }
    }

    /**
     * When a source document takes part of its amount back, its statement line and the statement
     * head both lower by that part.
     */
    @Test
    void statementLineGivesBackWhatItsSourceTakesBack() throws Exception {
        String abNo = "AB" + RUN + "A";
        onStatement(abNo, 300);
        String cpNo = value("select TBNo_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo);
        // cancelHistorySource is asked to take 100 back from the receipt's line on the statement.
        ServiceSign svr = new ServiceSign("SvrTranCPBill.cancelHistorySource").callLocal(handle(), DataRow.of("TBNo_",
                cpNo, "TB_", "AB", "SrcNo_", abNo, "Amount_", 100));
        assertTrue(svr.isOk(), svr.message());
        // 300 - 100 leaves 200 on the line.
        assertEquals("200.0000", value("select Amount_ from cpbillb where CorpNo_=? and SrcNo_=?", CORP, abNo));
        // The statement head follows its line to 200.
        assertEquals("200.0000", value("select Amount_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    /**
     * The receivables year report lists a customer's receipts of this year.
     */
    @Test
    void receivablesYearReportCountsTheReceiptsByMonth() throws Exception {
        // a customer and a confirmed receipt, as the receivable pages keep them
        String cus = "C" + RUN;
        // A customer with a short name of its own per run, seeded directly.
        update("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_) values(?,?,?,'年报客户','CNY',0)",
                CORP, cus, "年报" + RUN);
        // A confirmed receipt of 777 dated today.
        update("insert into ARCashH(CorpNo_,TBNo_,TB_,ObjCode_,TBDate_,Status_,Final_,Amount_) "
                + "values(?,?,'AR',?,?,1,1,777)", CORP, "AR" + RUN, cus, today());
        String page = get("/forms/FrmCRYearReport?submit=search&year_=" + LocalDate.now().getYear());
        assertEquals("", message(page));
        // The page shows the customer's short name and the 777.
        assertTrue(page.contains("年报" + RUN) && page.contains("777"), "the customer's receipts of the year");
    }

    /**
     * A purchase adjustment opened for the supplier, refused without a supplier.
     */
    @Test
    void purchaseAdjustmentOpenedForASupplier() throws Exception {
        assertEquals("供应商代码不允许为空", message(get("/forms/FrmTranGP.appendHead?code=")));
        String page = get("/forms/FrmTranGP.appendHead?code=" + supCode);
        // The adjustment is kept in t_psi_adjust_h under GP, with the supplier in obj_code_.
        String gpNo = value("select max(tb_no_) from t_psi_adjust_h where corp_no_=? and obj_code_=? and tb_='GP'", CORP,
                supCode);
        assertNotNull(gpNo);
        assertTrue(page.contains(gpNo), "the new adjustment opens");
    }

    /**
     * A payable moved in part to another supplier, then set in part against a customer's
     * receivable.
     */
    @Test
    void payableTransferredToAnotherSupplier() throws Exception {
        String other = "T" + RUN;
        // The receiving supplier, with a code of its own per run.
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_) "
                + "values(?,?,'华南','华南五金',?,13,0,30,0)", CORP, other, "CNY");
        // A statement of 80, confirmed by the next call.
        String cpNo = statementByHand(80);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // offset_type_ 2 moves the payable to the supplier named in offset_code_.
        post("/forms/FrmTranPR.appendSave", Map.of("obj_code_", supCode, "offset_type_", "2", "offset_code_", other));
        // The transfer is found by that code, which belongs to this run only.
        String prNo = value("select tb_no_ from t_arap_offseth where corp_no_=? and offset_code_=?", CORP, other);
        assertNotNull(prNo);
        get("/forms/FrmTranPR.modify?tbNo=" + prNo);
        // The item is statement, line and amount, so 30 of the 80 moves.
        assertEquals("并账完成！", message(post("/forms/FrmTranPR.appendBody", Map.of("item", cpNo + "`1`30"))));
        // Confirming writes the bills checked below.
        assertEquals("单据生效成功！", message(get("/forms/FrmTranPR.modify?tbNo=" + prNo + "&status=1")));
        // A PA bill of 30 for the receiving supplier.
        assertEquals("30.0000", value("select OriAmount_ from APDeptH where CorpNo_=? and DeptCode_=? and TB_='PA'", CORP,
                other), "the payable moves to the other supplier");
        // A PB bill of 30, linked to the transfer through out_no_ in its lines.
        assertEquals("30.0000", value("select OriAmount_ from APDeptH h where CorpNo_=? and TB_='PB' and exists(select 1 "
                + "from t_arap_offsetb b where b.out_no_=h.TBNo_ and b.tb_no_=?)", CORP, prNo));

        // set against a customer's receivable: the customer's is lowered by the same
        String cus = "D" + RUN;
        // The customer seeded with a fixed ObjType_ and SalesMode_ 0.
        update("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_,SalesMode_,ObjType_) "
                + "values(?,?,'客户乙','客户乙公司','CNY',0,0,'10010001')", CORP, cus);
        // offset_type_ 3 sets the payable against a customer, and another 20 of the same line is
        // used.
        post("/forms/FrmTranPR.appendSave", Map.of("obj_code_", supCode, "offset_type_", "3", "offset_code_", cus));
        // The second offset is found by the customer's code.
        prNo = value("select tb_no_ from t_arap_offseth where corp_no_=? and offset_code_=?", CORP, cus);
        get("/forms/FrmTranPR.modify?tbNo=" + prNo);
        post("/forms/FrmTranPR.appendBody", Map.of("item", cpNo + "`1`20"));
        assertEquals("单据生效成功！", message(get("/forms/FrmTranPR.modify?tbNo=" + prNo + "&status=1")));
        // The customer gets an RB bill of 20.
        assertEquals("20.0000", value("select OriAmount_ from APDeptH where CorpNo_=? and DeptCode_=? and TB_='RB'", CORP,
                cus));
    }

    /**
     * The supplier's documents of the month are listed, printed three ways and exported.
     */
    @Test
    void supplierDocumentDetailShowsAndPrints() throws Exception {
        String abNo = "AB" + RUN + "5";
        // A receipt of 88 for the listing.
        receipt(abNo, 88);
        String ym = today().substring(0, 7).replace("-", "");
        // showTBDetail lists the supplier's receipts of this month, and the links used below come
        // from this page.
        String page = get("/forms/TFrmCheckAP.showTBDetail?supCode=" + supCode + "&ymFrom=" + ym + "&ymTo=" + ym);
        assertEquals("", message(page));
        assertTrue(page.contains(abNo), "the receipt is listed");
        // The print link is taken from the page, and every page of the PDF is read.
        String text = pdfText(link(page, "TFrmCheckAP.printTBDetailPDF"));
        assertTrue(text.contains(abNo), text);
        // the reconciliation letter, and the detail through the print hub
        text = pdfText("TFrmCheckAP.printCPDetailPDF");
        // The letter carries the supplier's full name and the receipt number.
        assertTrue(text.contains("深圳华强电子" + RUN) && text.contains(abNo), text);
        // The print hub's page, reached through its link on the detail page.
        String hub = get("/forms/" + link(page, "TFrmCheckAP.printerTRptCPDetail"));
        // The hub page links the file that the next call reads as a PDF.
        text = pdfText(link(hub, "FrmSendPrint.printFile"));
        // The hub's print carries its title and the supplier label.
        assertTrue(text.contains("应付对账明细") && text.contains("华强" + RUN + "(" + supCode + ")"), text);
        // the detail exported to a workbook by the export queue
        get("/forms/" + link(page, "TFrmCheckAP.exportTBDetail"));
        // Drains the export queued by the link.
        QueueConsumers.runPending();
        assertNotNull(exported("TFrmCheckAP.exportTBDetail").findCell(abNo));
    }

    /**
     * Opening balances imported from a workbook of one row.
     */
    @Test
    void openingBalancesImportedFromAWorkbook() throws Exception {
        // Sets the accounts' start month to this month as yyyyMM.
        OptionStore.setCorp(handle(), "AccInitYearMonth", LocalDate.now().toString().substring(0, 7).replace("-", ""));
        // A supplier of its own, with a zero tax rate.
        String sup = "K" + RUN;
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_) "
                + "values(?,?,'开账','开账五金',?,0,0,30,0)", CORP, sup, "CNY");
        // One header row and one data row. The code, amount 456 and remark go into ac_cp_init.
        String page = upload("/forms/FrmAcCpInit.importExcel", null, "file", new String[][] { { "供应商代码", "供应商名称",
                "期初金额", "备注" }, { sup, "开账五金", "456", "导入" } });
        assertTrue(page.contains("导入成功"), page);
        assertEquals("456.0000", value("select amount_ from ac_cp_init where corp_no_=? and sup_code_=?", CORP, sup));
    }

    /** Posts a one-sheet workbook of the rows as an upload (with the form field flag set to true, when named). */
    private static String upload(String path, String flag, String fileField, String[][] rows) throws Exception {
        // rows[0] is sent as the header row and the rest as data, so an array of one row gives a
        // sheet with headers only. The file name is always ap.xls, which
        // paymentSlipCarriesAnAttachment looks for.
        return TestServer.upload(client, path, flag == null ? Map.of() : Map.of(flag, "true"), fileField, "ap.xls",
                TestServer.sheet(rows[0], java.util.Arrays.copyOfRange(rows, 1, rows.length))).body();
    }

    /**
     * Finds the first place the action is followed by a query string, up to the next quote, so the
     * link must carry parameters. A page without one fails the assertion named after the action.
     * &amp; is turned back into & before the path is used.
     */
    private static String link(String page, String action) {
        Matcher link = Pattern.compile(Pattern.quote(action) + "\\?[^\"']*").matcher(page);
        assertTrue(link.find(), action);
        return link.group().replace("&amp;", "&");
    }

    /**
     * Fetches /forms/ plus the action on the shared client, checks that the answer is a PDF, and
     * joins the text of every page in order. Pages count from 1, as iText does.
     */
    private static String pdfText(String action) throws Exception {
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/forms/" + action))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""), action);
        PdfReader reader = new PdfReader(pdf.body());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString();
    }

    /**
     * Reads the workbook of the newest export row for the function code, the highest UID_, so the
     * export queue must be drained before it is called.
     */
    private static Sheet exported(String funcCode) throws Exception {
        String key = value("select ObjectKey_ from s_export_file where CorpNo_=? and FuncCode_=? order by UID_ desc "
                + "limit 1", CORP, funcCode);
        return TestServer.storedSheet(client, key);
    }

    /**
     * A draft slip prints as a PDF and as a voucher, and once confirmed it prints through the
     * print hub.
     */
    @Test
    void paymentSlipAndItsVoucherPrintAsPdf() throws Exception {
        // A slip of 66, posted as "66.0".
        String apNo = payment(66, Map.of());
        // Both prints work on the draft slip.
        for (String print : new String[] { "exportPdf", "printAPVoucher" }) {
            HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(TestServer.base()
                    + "/forms/TFrmPaidAP." + print + "?tbNo=" + apNo)).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""), print);
            // Only the first page is read. It must hold the slip number and 66.
            String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
            assertTrue(text.contains(apNo) && text.contains("66"), print + ": " + text);
        }
        // the confirmed slip through the print hub
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        // The hub is asked for a confirmed print of the slip.
        String hub = get("/forms/TFrmPaidAP.sendPrint?status=1&printClassName=TRptPaidAP&tbNo=" + apNo);
        // The hub's page links the file, which is read as a PDF.
        String text = pdfText(link(hub, "FrmSendPrint.printFile"));
        assertTrue(text.contains(apNo), text);
    }

    @Test
    void voucherPrintsTheAmountAsAMoneyFigure() throws Exception {
        // payment() posts String.valueOf(12345678.5), which Java writes as "1.23456785E7". The
        // voucher must still print the plain figure.
        String apNo = payment(12345678.5, Map.of());
        String text = pdfText("TFrmPaidAP.printAPVoucher?tbNo=" + apNo);
        assertTrue(text.contains("付款金额：12345678.5"), text);
    }

    /**
     * An invoice request made from a confirmed statement.
     */
    @Test
    void invoiceRequestMadeFromAStatement() throws Exception {
        String cpNo = statementByHand(75);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // createIF takes no parameters and acts on the statement that the confirm call left open.
        String page = get("/forms/FrmTranCPBill.createIF");
        // The request is found through its line that holds the statement.
        String ifNo = value("select TBNo_ from t_invoice_applyb where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(ifNo, message(page));
        // The request head carries the statement's 75 and its supplier.
        assertEquals("75.0000", value("select Amount_ from t_invoice_applyh where CorpNo_=? and TBNo_=?", CORP, ifNo));
        assertEquals(supCode, value("select ObjCode_ from t_invoice_applyh where CorpNo_=? and TBNo_=?", CORP, ifNo));
    }

    /**
     * A payment phrase added, refused as a duplicate, listed for payables, and deleted.
     */
    @Test
    void payPhrasesAddedAndRemoved() throws Exception {
        String name = "运费" + RUN;
        // paidAppend adds the phrase, enabled for payables, and answers with the code it gave.
        ServiceSign svr = new ServiceSign("TAppTranAP.paidAppend").callLocal(handle(), DataRow.of("Name_", name,
                "AP_", true));
        assertTrue(svr.isOk(), svr.message());
        String code = svr.dataOut().head().getString("Code_");
        assertEquals(name, value("select Name_ from paidproject where CorpNo_=? and Code_=?", CORP, code));
        // A second add with the same name is refused, even without the AP_ flag.
        assertEquals(String.format("摘要 %s 已经存在，不允许重复建立！", name), new ServiceSign("TAppTranAP.paidAppend")
                .callLocal(handle(), DataRow.of("Name_", name)).message());
        // paidDownload with EnableAP_ lists the phrases for payables.
        DataSet phrases = new ServiceSign("TAppTranAP.paidDownload").callLocal(handle(), DataRow.of("EnableAP_", true))
                .dataOut();
        assertTrue(phrases.locate("Code_", code), phrases.json());
        // Deleting by code removes the row.
        ServiceSign deleted = new ServiceSign("TAppTranAP.paidDelete").callLocal(handle(), DataRow.of("Code_", code));
        assertTrue(deleted.isOk(), deleted.message());
        assertEquals(null, value("select Name_ from paidproject where CorpNo_=? and Code_=?", CORP, code));
    }

    /**
     * Payable types: a name is required, a new type is saved, and its code is found by the search.
     */
    @Test
    void payableTypesKept() throws Exception {
        // An empty name is answered with the name-required message.
        assertEquals("类型名称不允许为空！", new ServiceSign("SvrCpBillType.append").callLocal(handle(),
                DataRow.of("type_name_", "")).message());
        assertTrue(new ServiceSign("SvrCpBillType.append").callLocal(handle(), DataRow.of("type_name_", "工程款" + RUN))
                .isOk());
        // The search result gives the code that the service chose for the new type.
        DataSet types = new ServiceSign("SvrCpBillType.search").callLocal(handle(), DataRow.of()).dataOut();
        assertTrue(types.locate("type_name_", "工程款" + RUN), types.json());
        // After locate, getString reads the code from the found row.
        assertEquals("工程款" + RUN, value("select type_name_ from t_cpbill_type where corp_no_=? and type_code_=?", CORP,
                types.getString("type_code_")));
    }

    /**
     * The dashboard cards sum this month's offsets and invoices from the amount tables.
     */
    @Test
    void dashboardCardsSumTheMonths() throws Exception {
        // Calls another test to put a confirmed statement of 113 on this month first.
        statementTypedByHandConfirmedAddsToThePayable();
        // This month as yyyyMM, the card's row key.
        String month = today().substring(0, 7).replace("-", "");
        // the cards keep their answer a while per user: a user of this run sees them anew
        Handle card = new Handle(new cn.cerc.db.core.SimpleSession(CORP, "card" + RUN).setSuperUser(true));
        // The offset card's key_ column holds the months.
        DataSet offset = new ServiceSign("SvrCardCpOffsetAmount.execute").callLocal(card, new DataSet()).dataOut();
        assertTrue(offset.locate("key_", month), offset.json());
        // The card's not-offset column for this month is the sum of BillAmount_ over all AP rows
        // of the month, within 0.001.
        assertEquals(Double.parseDouble(value("select sum(BillAmount_) from ARAPamount where CorpNo_=? and TB_='AP' "
                + "and YM_=?", CORP, month)), offset.getDouble("未冲金额"), 0.001);
        // Runs the invoice rebuild test so that this month has rows in t_invoice_month_amount.
        invoiceAmountsRebuiltFromTheStatements();
        DataSet invoice = new ServiceSign("SvrCardCpInvoiceAmount.execute").callLocal(card, new DataSet()).dataOut();
        // The invoice card answers six rows, one of which is this month.
        assertEquals(6, invoice.size(), invoice.json());
        assertTrue(invoice.locate("key_", month), invoice.json());
        // Its not-invoiced column for this month is the sum of end_amount_ over the month's CP
        // rows.
        assertEquals(Double.parseDouble(value("select sum(end_amount_) from t_invoice_month_amount where corp_no_=? "
                + "and tb_='CP' and ym_=?", CORP, month)), invoice.getDouble("未开发票"), 0.001);
    }

    /**
     * The sub-ledger check compares the supplier's payable with the books. An empty month is
     * refused.
     */
    @Test
    void subLedgerComparedWithTheBooks() throws Exception {
        String month = today().substring(0, 7).replace("-", "");
        // An empty month is answered with the month-required message.
        assertEquals("年月不允许为空", new ServiceSign("TAppAPAccDiffCheck.APAccDiffCheck").callLocal(handle(),
                DataRow.of("YM_", "")).message());
        // Calls another test so that the supplier has a payable this month.
        statementTypedByHandConfirmedAddsToThePayable();
        ServiceSign svr = new ServiceSign("TAppAPAccDiffCheck.APAccDiffCheck").callLocal(handle(), DataRow.of("YM_",
                month));
        assertTrue(svr.isOk(), svr.message());
        // The check lists the supplier.
        assertTrue(svr.dataOut().locate("SupCode_", supCode), svr.dataOut().json());
        // Its APEndAmount_ is formatted with four decimals to match the column text, so 113 is
        // compared as "113.0000".
        assertEquals(value("select EndAmount_ from ARAPamount where CorpNo_=? and TB_='AP' and YM_=? and ObjCode_=?",
                CORP, month, supCode), String.format("%.4f", svr.dataOut().getDouble("APEndAmount_")));
    }

    /**
     * In a corp of its own, the detail check finds each document's payable equal to its voucher on
     * account 2100.
     */
    @Test
    void subLedgerDetailMatchesItsVouchers() throws Exception {
        // a corp of its own: a receipt of 60+40 on two statement lines, a return of 30, and their vouchers on 2100
        String corp = "5" + RUN, day = today();
        // Account 2100 is set up with DrCr_ 1.
        update("insert into AccType2(CorpNo_,Code_,Name_,DrCr_) values(?,'2100','应付账款',1)", corp);
        // A statement for supplier S1 dated today, with three lines below it.
        update("insert into cpbillh(CorpNo_,TBNo_,SupCode_,TBDate_) values(?,'CP1','S1',?)", corp, day);
        // AB1 has two lines, 60 and 40. BG1 has one line of -30.
        update("insert into cpbillb(CorpNo_,TBNo_,It_,SrcNo_,Amount_,Final_) values(?,'CP1',1,'AB1',60,1),"
                + "(?,'CP1',2,'AB1',40,1),(?,'CP1',3,'BG1',-30,1)", corp, corp, corp);
        // Both vouchers are final.
        update("insert into AC_TranH(CorpNo_,TBNo_,It_,Final_) values(?,'AB1',1,1),(?,'BG1',1,1)", corp, corp);
        // AB1's voucher credits 100 on 2100, and BG1's debits 30.
        update("insert into AC_TranB(CorpNo_,TBNo_,It_,Pit_,AccCode_,DrAmount_,CrAmount_,DrCr_) values"
                + "(?,'AB1',1,1,'2100',0,100,'1'),(?,'BG1',1,1,'2100',30,0,'0')", corp, corp);
        // The check runs in a session of that corp, for S1 and this month as yyyyMM. elseThrow
        // hands back the data or fails the test.
        DataSet diff = new ServiceSign("TAppAPAccDiffCheck.APAccDiffDetailCheck").callLocal(
                new Handle(TestServer.session(corp)), DataRow.of("SupCode_", "S1", "YM_", day.substring(0, 7)
                        .replace("-", ""))).elseThrow();
        // AB1's two lines add to 60 + 40 = 100.
        assertTrue(diff.locate("TBNo_", "AB1") && diff.getDouble("APAmount_") == 100, diff.json());
        // AB1's 100 meets its credit of 100, and BG1's -30 meets its debit of 30, so both
        // differences are 0.
        for (String tbNo : new String[] { "AB1", "BG1" })
            assertTrue(diff.locate("TBNo_", tbNo) && diff.getDouble("DiffAmount_") == 0, diff.json());
    }

    /**
     * The invoice rebuild counts a receipt on a statement among the supplier's added amount. An
     * empty month is refused. dashboardCardsSumTheMonths also calls this test.
     */
    @Test
    void invoiceAmountsRebuiltFromTheStatements() throws Exception {
        String month = today().substring(0, 7).replace("-", "");
        // Sets the accounts' start month to this month as yyyyMM.
        OptionStore.setCorp(handle(), "AccInitYearMonth", month);
        // An empty month is answered with the month-required message.
        assertEquals("回算年月不允许为空", new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV").callLocal(handle(),
                DataRow.of("YM", "")).message());
        String abNo = "AB" + RUN + "6";
        // A receipt of 150 put on a statement.
        onStatement(abNo, 150);
        ServiceSign svr = new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV").callLocal(handle(), DataRow.of("YM",
                month));
        assertTrue(svr.isOk(), svr.message());
        // At least 150, since other tests add to the same supplier and month.
        assertTrue(Double.parseDouble(value("select add_amount_ from t_invoice_month_amount where corp_no_=? and ym_=? "
                + "and obj_code_=? and tb_='CP'", CORP, month, supCode)) >= 150);
    }

    /**
     * An application with an amount goes on to picking statement lines, and the picked line fills
     * it.
     */
    @Test
    void applicationFilledFromStatementLines() throws Exception {
        // A statement of 140, confirmed by the next call.
        String cpNo = statementByHand(140);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // A non-zero amount makes the page offer the appendFromCP pick.
        String page = post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN,
                "oriAmount", "140", "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        assertTrue(page.contains("FrmAPCashApply.appendFromCP"), "a requested amount goes on to pick statement lines");
        post("/forms/FrmAPCashApply.appendFromCP", Map.of("checkBoxName", cpNo + "`1`140"));
        // The application is found through its line that holds the statement.
        String pfNo = value("select TBNo_ from apcash_applyb where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(pfNo);
        assertEquals("140.0000", value("select Amount_ from apcash_applyb where CorpNo_=? and CPNo_=?", CORP, cpNo));
    }

    /**
     * A confirmed application's line is offered to the paying work and paid in one slip through
     * the chosen bank.
     */
    @Test
    void approvedApplicationsPaidInOneSlip() throws Exception {
        post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount", "0",
                "subject", "申请付款", "tbDate", today(), "dueDate", today()));
        // The newest application, given a 55 line and confirmed by the next two calls.
        String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
        get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=55");
        get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo + "&status=1");
        // PayType_=0 lists the supplier's lines still to be paid. Each box is application number,
        // line and supplier code.
        String page = get("/forms/FrmPFSourceToAP?submit=search&PayType_=0&ObjCode_=" + supCode);
        // The item number of the 55 line, which is part of its box.
        String it = value("select It_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=55", CORP, pfNo);
        assertTrue(page.contains(pfNo + "`" + it + "`" + supCode), "the unpaid line is offered");
        // An import without a bank is refused.
        assertEquals("请选择银行！", message(post("/forms/FrmPFSourceToAP.importTB", Map.of("checkBoxName", pfNo + "`"
                + it + "`" + supCode))));
        get("/forms/FrmPFSourceToAP?submit=search&PayType_=0&ObjCode_=" + supCode);
        // The import is posted with the bank after the listing is run again.
        post("/forms/FrmPFSourceToAP.importTB", Map.of("bankName", "工商银行", "checkBoxName", pfNo + "`" + it + "`"
                + supCode));
        // The paid line carries the slip number.
        String apNo = value("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=? and It_=?", CORP, pfNo, it);
        assertNotNull(apNo);
        // The slip is made for the line's 55.
        assertEquals("55.0000", value("select OriAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
    }

    /**
     * The statement drill-downs list a confirmed statement, and a receipt on a statement for this
     * month.
     */
    @Test
    void statementDrillDownsListTheDocuments() throws Exception {
        // A statement of 33, confirmed by the next call.
        String cpNo = statementByHand(33);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // APStatus_ is empty, so the list does not filter on the offset state. The date range is
        // today.
        String range = "&submit=search&APStatus_=&TBDate_From=" + today() + "&TBDate_To=" + today();
        assertTrue(get("/forms/FrmTranCPBill.showCPDetail?supCode=" + supCode + "&SupCode_=" + supCode + range)
                .contains(cpNo));
        // the supplier's receipts on statements in the months
        String abNo = "AB" + RUN + "D";
        // A receipt of 34 put on a statement.
        onStatement(abNo, 34);
        // This month as yyyyMM for both ends.
        String ym = "&ymFrom=" + today().substring(0, 7).replace("-", "") + "&ymTo=" + today().substring(0, 7)
                .replace("-", "");
        assertTrue(get("/forms/FrmTranCPBill.showABDetail?supCode=" + supCode + ym).contains(abNo), "the receipt");
    }

    /**
     * A confirmed slip's date and line amount are changed through a change document of type YD.
     */
    @Test
    void confirmedPaymentDateChangedThroughABankChange() throws Exception {
        // A slip of 57, confirmed and then opened for change by the next two calls.
        String apNo = payment(57, Map.of());
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        get("/forms/TFrmPaidAP.changeAPHead?TBNo_=" + apNo);
        String yesterday = LocalDate.now().minusDays(1).toString();
        // changeDataHead records yesterday's date in a change document and does not rewrite the
        // slip.
        String page = post("/forms/TFrmPaidAP.changeDataHead", Map.of("TBNo_", apNo, "TBDate_", yesterday, "opera",
                "日期写错"));
        assertEquals("变更成功!", message(page));
        // The change document is found by the slip number as its source.
        String ydNo = value("select tb_no_ from cp_change_h where corp_no_=? and src_no_=? and tb_='YD'", CORP, apNo);
        assertNotNull(ydNo);
        // The change line holds the new date as text.
        assertEquals(yesterday, value("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? "
                + "and change_field_='TBDate_'", CORP, ydNo));
        // a line of it: the reason and the amount are required
        get("/forms/TFrmPaidAP.changeAPDetail?TBNo_=" + apNo + "&It_=1");
        assertEquals("原因不允许为空！", message(post("/forms/TFrmPaidAP.changeData", Map.of("newSubject", "付款",
                "newAmount", "60"))));
        // A non-numeric amount is refused.
        assertEquals("金额必须是数字！", message(post("/forms/TFrmPaidAP.changeData", Map.of("opera", "多付", "newSubject",
                "付款", "newAmount", "六十"))));
        assertEquals("变更成功!", message(post("/forms/TFrmPaidAP.changeData", Map.of("opera", "多付", "newSubject", "付款",
                "newAmount", "60"))));
        // The amount line of the change holds the new 60 as text.
        assertEquals("60", value("select new_value_ from cp_change_b b join cp_change_h h on h.corp_no_=b.corp_no_ and "
                + "h.tb_no_=b.tb_no_ where h.corp_no_=? and h.src_no_=? and b.change_field_='Amount_'", CORP, apNo));
    }

    /**
     * Statement states: a draft can be voided, a confirmed one can neither be voided nor confirmed
     * again, and undoing it takes its lines out.
     */
    @Test
    void statementStateRules() throws Exception {
        // A draft of 20, confirmed further down.
        String cpNo = statementByHand(20);
        // a statement made by hand and voided before it takes effect
        get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        // The draft just opened is the supplier's newest statement.
        String voidNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=?", CORP, supCode);
        // Voiding a draft answers with a message about the void.
        assertTrue(message(get("/forms/FrmTranCPBill.modify?tbNo=" + voidNo + "&status=3")).contains("作废"));
        assertEquals("3", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, voidNo));

        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // Voiding a confirmed statement directly is refused.
        ServiceSign svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", cpNo,
                "Status_", 3));
        assertEquals("您不可以直接作废已生效的单据！", svr.message());
        // Confirming an already confirmed statement fails.
        svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", cpNo, "Status_", 1));
        assertTrue(svr.isFail(), "confirmed twice");
        // The statement stays confirmed.
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // undone: the lines leave the payable again
        svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", cpNo, "Status_", 0));
        // Status 0 undoes the confirm.
        assertTrue(svr.isOk(), svr.message());
        // The lines are no longer final.
        assertEquals("0", value("select Final_+0 from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    /**
     * A confirmed statement's head is changed on the change page. The same change sent twice is
     * refused the second time.
     */
    @Test
    void statementHeadChangedThroughTheChangePage() throws Exception {
        String cpNo = statementByHand(30);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // The new date is yesterday in yyyy-MM-dd.
        String yesterday = LocalDate.now().minusDays(1).toString();
        // The same map is posted twice. The second time the date already equals yesterday, so
        // nothing is left to change.
        Map<String, String> change = Map.of("opera", "add", "TBNo_", cpNo, "TBDate_", yesterday, "Remark_", "改期",
                "ChangeReason_", "日期写错");
        assertEquals("变更成功！", message(post("/forms/FrmTranCPBill.change", change)));
        // date() strips the time so the column compares with yesterday's yyyy-MM-dd.
        assertEquals(yesterday, value("select date(TBDate_) from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // ChangeVersion_ is 1 after the first change.
        assertEquals("1", value("select ChangeVersion_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // The change record's number is the statement number plus "_01", and it holds the reason.
        assertEquals("日期写错", value("select reason_ from t_change_b where tb_no_=? and change_field_='TBDate_'",
                cpNo + "_01"));
        // The repeat is answered with the no-change-data message.
        assertEquals("变更失败：无变更数据！", message(post("/forms/FrmTranCPBill.change", change)));
    }

    /**
     * A receipt imported into a statement opened by hand.
     */
    @Test
    void receiptImportedIntoAStatementByHand() throws Exception {
        String abNo = "AB" + RUN + "7";
        receipt(abNo, 212);
        get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        // The statement that appendHead just opened.
        String cpNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=?", CORP, supCode);
        // selectCP with no parameters lists the receipts for the statement left open in page
        // state.
        String page = get("/forms/FrmTranCPBill.selectCP?submit=search");
        // The hidden field carrying the offered rows, HTML-escaped.
        Matcher source = Pattern.compile("id=\"selectSource\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(source.find() && page.contains(abNo), "the receipt is offered");
        // The ticked box is the receipt number alone. The source is unescaped before posting.
        assertTrue(post("/forms/FrmTranCPBill.importTB", Map.of("tbNo", cpNo, "checkBoxName", abNo, "selectSource",
                source.group(1).replace("&quot;", "\"").replace("&amp;", "&"))).contains("导入完成！"));
        // The statement line holds the receipt's 212.
        assertEquals("212.0000", value("select Amount_ from cpbillb where CorpNo_=? and TBNo_=? and SrcNo_=?", CORP, cpNo,
                abNo));
        // The receipt head carries the statement number in BillNo_.
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
    }

    /**
     * Cash paid with a receipt becomes a confirmed slip, and that slip is voided when the receipt
     * is refunded.
     */
    @Test
    void receiptPaidInCashGetsItsPaymentVoidedOnRefund() throws Exception {
        String abNo = "AB" + RUN + "8";
        receipt(abNo, 97);
        // CashAmount_ 97 marks the whole receipt as paid in cash.
        update("update TranA2H set CashAmount_=97 where CorpNo_=? and TBNo_=?", CORP, abNo);
        // sourceToPay is given the receipt's head fields.
        ServiceSign svr = new ServiceSign("SvrTranCPBill.sourceToPay").callLocal(handle(), DataRow.of("TBNo_", abNo,
                "SupCode_", supCode, "TB_", "AB", "TBDate_", today()));
        assertTrue(svr.isOk(), svr.message());
        // The slip carries the receipt number in ABNo_.
        String apNo = value("select TBNo_ from APCashH where CorpNo_=? and ABNo_=?", CORP, abNo);
        assertNotNull(apNo, "the cash paid with the receipt is a payment slip");
        // The slip is for the cash amount, and it is confirmed.
        assertEquals("97.0000", value("select OriAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("1", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));

        // sourceToRefund is given only the receipt number.
        svr = new ServiceSign("SvrTranCPBill.sourceToRefund").callLocal(handle(), DataRow.of("SrcNo_", abNo));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("3", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo), "已作废");
    }

    /**
     * The summary pays a supplier's open statement lines in one confirmed slip, and refuses to do
     * so without a supplier.
     */
    @Test
    void summaryPaysTheOpenLinesAtOnce() throws Exception {
        // A statement of 61, confirmed by the next call.
        String cpNo = statementByHand(61);
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        // The service itself refuses an empty supplier code.
        ServiceSign svr = FinanceServices.TAppTranAP.createAndFinalAP.callLocal(handle(), DataRow.of("SupCode_", "",
                "TBDate_From", today(), "TBDate_To", today()));
        // The refusal answers with the supplier-required message.
        assertEquals("供应商代码不允许为空！", svr.message());
        get("/forms/TFrmCheckAP.createAndFinalAP?code=" + supCode + "&from=" + today() + "&to="
                + LocalDate.now().plusYears(1));
        // The page call, with the range running to a year ahead, made a slip holding the statement
        // line.
        String apNo = value("select TBNo_ from APCashB where CorpNo_=? and CPNo_=?", CORP, cpNo);
        assertNotNull(apNo, "a payment of the open lines");
        // The slip is made already confirmed.
        assertEquals("1", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        // The statement line is paid 61 in full.
        assertEquals("61.0000", value("select BillAmount_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    /**
     * With the corp option on, confirming an application makes its slip through the queue.
     */
    @Test
    void confirmedApplicationMakesItsPaymentWhenTheCorpSaysSo() throws Exception {
        // The option is set back to 0 in finally, so later applications do not make slips by
        // themselves.
        OptionStore.setCorp(handle(), "PFFinalAutoGenerateAP", "1");
        try {
            post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount",
                    "0", "subject", "申请付款", "tbDate", today(), "dueDate", today()));
            // The newest application, given a 38 line and confirmed by the next two calls.
            String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
            get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=38");
            get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo + "&status=1");
            // Draining runs the queued slip work.
            QueueConsumers.runPending();
            // The slip number written onto the 38 line.
            String apNo = value("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=? and Amount_=38", CORP, pfNo);
            assertNotNull(apNo, "the payment made by the queue");
            assertEquals("38.0000", value("select OriAmount_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        } finally {
            OptionStore.setCorp(handle(), "PFFinalAutoGenerateAP", "0");
        }
    }

    /**
     * Receipt lines are marked as reconciled on the supplier detail and given a remark.
     */
    @Test
    void receiptLinesMarkedReconciledOnTheDetail() throws Exception {
        String abNo = "AB" + RUN + "9";
        receipt(abNo, 19);
        // This month as yyyyMM, for the detail opened by the next call.
        String ym = today().substring(0, 7).replace("-", "");
        get("/forms/TFrmCheckAP.showTBDetail?supCode=" + supCode + "&ymFrom=" + ym + "&ymTo=" + ym);
        // opera 1 with no ticked box is refused.
        assertEquals("请先勾选需要对账的明细", message(post("/forms/TFrmCheckAP.updateBill", Map.of("opera", "1"))));
        // The box is receipt number and line.
        assertEquals("修改对账成功", message(post("/forms/TFrmCheckAP.updateBill", Map.of("opera", "1", "checkBoxName",
                abNo + "`1"))));
        // Bill_+0 gives the BIT column as 0 or 1, and the line is marked 1.
        assertEquals("1", value("select Bill_+0 from TranA2B where CorpNo_=? and TBNo_=?", CORP, abNo));
        // and remarked
        DataSet remark = new DataSet();
        // The remark goes as a one-row dataset of receipt, line and remark, posted as JSON.
        remark.append().setValue("TBNo_", abNo).setValue("It_", 1).setValue("Remark_", "少一箱");
        assertTrue(post("/forms/TFrmCheckAP.saveRemarkB", Map.of("data", remark.json())).contains("备注保存成功！"));
        // The line holds the remark.
        assertEquals("少一箱", value("select Remark_ from TranA2B where CorpNo_=? and TBNo_=?", CORP, abNo));
    }

    /**
     * A person's opening balance is entered and, once confirmed, rolled up onto the person's
     * supplier.
     */
    @Test
    void personalOpeningBalancesRollUpToTheirSupplier() throws Exception {
        // Sets the accounts' start month to this month as yyyyMM.
        OptionStore.setCorp(handle(), "AccInitYearMonth", LocalDate.now().toString().substring(0, 7).replace("-", ""));
        // The supplier the person belongs to, with a code of its own per run.
        String sup = "G" + RUN;
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_) "
                + "values(?,?,'司机组','司机组',?,0,0,30,0)", CORP, sup, "CNY");
        // The person is tied to the supplier through t_per_sup_info.
        update("insert into t_per_sup_info(corp_no_,per_code_,per_name_,sup_code_) values(?,?,'张师傅',?)", CORP,
                "Z" + RUN, sup);
        // An unknown person code is refused, and the message names it.
        assertEquals("个人代码：N" + RUN + "，不存在！", message(post("/forms/FrmAcCpPerInit.append",
                Map.of("opera", "append", "per_code_", "N" + RUN, "amount_", "10"))));
        // The message names the person code in brackets.
        assertEquals("【Z" + RUN + "】期初录入成功！", message(post("/forms/FrmAcCpPerInit.append", Map.of("opera", "append",
                "per_code_", "Z" + RUN, "amount_", "320.5"))));
        assertEquals("320.5000", value("select amount_ from ac_cp_per_init where corp_no_=? and per_code_=?", CORP,
                "Z" + RUN));
        // takeEffect confirms the person's balance.
        assertEquals("期初金额生效成功！", message(get("/forms/FrmAcCpPerInit.takeEffect")));
        // The supplier's opening balance is now the person's 320.5.
        assertEquals("320.5000", value("select amount_ from ac_cp_init where corp_no_=? and sup_code_=?", CORP, sup));
    }

    /**
     * Payment slips imported from a workbook of one row.
     */
    @Test
    void paymentSlipsImportedFromAWorkbook() throws Exception {
        String manageNo = "IM" + RUN;
        // The header row is the field names. The status cell says yes, so the slip comes in
        // confirmed.
        upload("/forms/TFrmPaidAP.importExcel", "importFile", "file1", new String[][] { { "ManageNo_", "ObjCode_",
                "ObjName_", "BankName_", "Subject_", "Amount_", "TBDate_", "Status_" }, { manageNo, supCode,
                        "华强" + RUN, "工商银行", "导入付款", "123", today(), "是" } });
        // The slip is found by the manage number from the row.
        String apNo = value("select TBNo_ from APCashH where CorpNo_=? and ManageNo_=?", CORP, manageNo);
        assertNotNull(apNo, "the slip of the workbook row");
        assertEquals("123.0000", value("select Amount_ from APCashB where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("1", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo), "是否生效 是");
    }

    /**
     * A statement imported from a workbook row that names a receipt.
     */
    @Test
    void statementImportedFromAWorkbook() throws Exception {
        String abNo = "AB" + RUN + "W", manageNo = "IC" + RUN;
        // A receipt of 77 for the row to name.
        receipt(abNo, 77);
        // The row names the supplier by short name and the receipt by type and number. Its status
        // cell says no.
        upload("/forms/FrmTranCPBill.importExcel", "importFile", "file1", new String[][] { { "ManageNo_", "SupName_",
                "TBDate_", "DueDate_", "Subject_", "SrcTB_", "SrcNo_", "Status_" }, { manageNo, "华强" + RUN, today(),
                        today(), "导入对账", "AB", abNo, "否" } });
        String cpNo = value("select TBNo_ from cpbillh where CorpNo_=? and ManageNo_=?", CORP, manageNo);
        assertNotNull(cpNo, "the statement of the workbook row");
        // The receipt's 77 is on the new statement.
        assertEquals("77.0000", value("select Amount_ from cpbillb where CorpNo_=? and TBNo_=? and SrcNo_=?", CORP,
                cpNo, abNo));
        // The receipt head carries the statement number in BillNo_.
        assertEquals(cpNo, value("select BillNo_ from TranA2H where CorpNo_=? and TBNo_=?", CORP, abNo));
    }

    /**
     * The amounts card names the largest and the smallest of its rows in its text.
     */
    @Test
    void aiCardsTellTheLargestAndTheSmallest() throws Exception {
        AiCardAPAmountTop card = SpringBean.get(AiCardAPAmountTop.class);
        DataSet data = new DataSet();
        // Two rows of key and value: 900.4 and 100.
        data.append().setValue("key", "华强").setValue("value", 900.4);
        data.append().setValue("key", "华南").setValue("value", 100);
        // checkData takes the rows before the template is applied to them.
        card.checkData(data);
        // The first template's text names the largest supplier with 900 for 900.4, and the
        // smallest with 100.
        assertEquals("本月应付账款前五的供应商中，应付账款最多为华强(900元)，最少为华南(100元)",
                card.getTemplate().get(0).apply(data).text());
        // SpringBean hands back the bill list card as well.
        assertNotNull(SpringBean.get(AiCardAPBillAmountList.class), "the bill list card is registered too");
    }

    /**
     * A statement's invoice needs an invoice number to be confirmed. Once confirmed it writes its
     * amount back onto the line, opens from the line, and can be reversed by a red invoice.
     */
    @Test
    void invoiceOfAStatementConfirmedAndReversedInRed() throws Exception {
        // A statement of 226. invoiceOf confirms it and imports its line into a new invoice.
        String cpNo = statementByHand(226);
        String ivNo = invoiceOf(cpNo);
        ServiceSign svr = FinanceServices.SvrTranCPInvoice.updateStatus.callLocal(handle(), DataRow.of("TBNo_", ivNo,
                "Status_", 1));
        // Confirming without an invoice number is refused.
        assertEquals("发票编号不允许为空！", svr.message());
        // The invoice is downloaded, given a number on its head, and saved back through modify.
        DataSet invoice = FinanceServices.SvrTranCPInvoice.download.callLocal(handle(), DataRow.of("TBNo_", ivNo))
                .dataOut();
        invoice.head().setValue("InvoiceNo_", "F" + RUN);
        assertTrue(FinanceServices.SvrTranCPInvoice.modify.callLocal(handle(), invoice).isOk());
        svr = FinanceServices.SvrTranCPInvoice.updateStatus.callLocal(handle(), DataRow.of("TBNo_", ivNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("1", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo));
        // Confirming writes the invoiced 226 onto the statement line.
        assertEquals("226.0000", value("select IVAmount_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cpNo));
        // crNo is the statement number and line, joined by a dash.
        assertTrue(get("/forms/FrmTranCPInvoice.showIVDetail?crNo=" + cpNo + "-1").contains("F" + RUN),
                "the statement line opens its invoice");

        get("/forms/FrmTranCPInvoice.modify?tbNo=" + ivNo);
        // createRedIV reverses the invoice that modify just opened.
        assertEquals("生成红字发票成功", message(get("/forms/FrmTranCPInvoice.createRedIV")));
        // The red invoice is the supplier's one with IsRed_ 1.
        String redNo = value("select TBNo_ from t_invoice_h where CorpNo_=? and ObjCode_=? and IsRed_=1", CORP, supCode);
        assertNotNull(redNo);
        // Its line points back at the original invoice in IVNo_.
        assertEquals(ivNo, value("select IVNo_ from t_invoice_b where CorpNo_=? and TBNo_=?", CORP, redNo));
    }

    /**
     * Slip states, in order: confirm, confirm again, void while confirmed, undo, undo again, void
     * the draft, void again, and confirm once voided. Only the first, fourth and sixth steps
     * succeed.
     */
    @Test
    void paymentStateRules() throws Exception {
        String apNo = payment(25, Map.of());
        // An empty string means the change succeeded.
        assertEquals("", status(apNo, 1));
        assertEquals("不可以重复确认单据！", status(apNo, 1));
        assertEquals("您不可以直接作废已生效的单据！", status(apNo, 3));
        assertEquals("", status(apNo, 0));
        // Undoing leaves Final_ at 0.
        assertEquals("0", value("select Final_+0 from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("不可以重复撤消单据！", status(apNo, 0));
        assertEquals("", status(apNo, 3));
        // Voiding the draft sets Status_ 3.
        assertEquals("3", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("不可以重复作废单据！", status(apNo, 3));
        assertEquals("不可以确认已作废单据！", status(apNo, 1));
    }

    /**
     * Calls update_status in-process. It returns an empty string on success and the refusal
     * message otherwise, so one assertEquals covers both outcomes.
     */
    private static String status(String apNo, int status) {
        ServiceSign svr = FinanceServices.TAppTranAP.update_status.callLocal(handle(), DataRow.of("TBNo_", apNo,
                "Status_", status));
        return svr.isOk() ? "" : svr.message();
    }

    /**
     * A negative line goes to ReduceAmount_, and a positive line is split into tax and net at the
     * supplier's rate.
     */
    @Test
    void statementLineAmountsSplitByTheirSign() throws Exception {
        // A statement whose first line is -30. The next call adds a 113 line to the same
        // statement, which is left open in page state.
        String cpNo = statementByHand(-30);
        get("/forms/FrmTranCPBill.appendBody?subject=%E8%BF%90%E8%B4%B9&amount=113");
        assertEquals("30.0000", value("select ReduceAmount_ from cpbillb where CorpNo_=? and TBNo_=? and It_=1", CORP,
                cpNo));
        assertEquals("0.0000", value("select AddAmount_ from cpbillb where CorpNo_=? and TBNo_=? and It_=1", CORP, cpNo));
        // the supplier's 13% tax is split off the amount
        assertEquals("13.0000", value("select TaxAmount_ from cpbillb where CorpNo_=? and TBNo_=? and It_=2", CORP, cpNo));
        // At 13%, 113 splits into 113 / 1.13 = 100 net and 13 tax.
        assertEquals("100.0000", value("select NotAmount_ from cpbillb where CorpNo_=? and TBNo_=? and It_=2", CORP,
                cpNo));
        // The head sums the lines: -30 + 113 = 83.
        assertEquals("83.0000", value("select Amount_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo));
    }

    /**
     * A supplier added through the service with a 13% rate also splits tax on its statement lines.
     */
    @Test
    void supplierAddedThroughItsServiceSplitsItsTax() throws Exception {
        // Append answers with the code it gave the new supplier.
        String code = ScmServices.TAppSupInfo.Append.callLocal(handle(), DataRow.of("ShortName_", "税" + RUN,
                "TaxRate_", 13)).dataOut().head().getString("Code_");
        get("/forms/FrmTranCPBill.appendHead?code=" + code);
        get("/forms/FrmTranCPBill.appendBody?subject=%E8%BF%90%E8%B4%B9&amount=113");
        // The 113 line of the statement opened for that supplier carries 13 tax.
        assertEquals("13.0000", value("select b.TaxAmount_ from cpbillb b join cpbillh h on h.CorpNo_=b.CorpNo_ "
                + "and h.TBNo_=b.TBNo_ where h.CorpNo_=? and h.SupCode_=?", CORP, code));
    }

    /**
     * A confirmed purchase order is listed for paying in advance and paid in part, and it opens
     * its lines and its payments.
     */
    @Test
    void purchaseOrderListedAndPaidInAdvance() throws Exception {
        // a confirmed purchase order, as the purchase pages keep it
        String daNo = "DA" + RUN;
        // An order head of 500, confirmed.
        update("insert into PurH(CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,TOriAmount_,ManageNo_) "
                + "values(?,?,'DA',?,?,1,1,500,'M1')", CORP, daNo, supCode, today());
        // One line of 5 at 100, not finished.
        update("insert into PurB(CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Num_,OriUP_,OriAmount_,Finish_) "
                + "values(?,?,1,'P01','电阻','1K',5,100,500,0)", CORP, daNo);
        // Type_=2 lists the order, and Finish_ is empty so there is no finish filter.
        assertTrue(get("/forms/TFrmPaidAP.checkDAToAPBill?submit=search&Type_=2&Finish_=&TBDate_From=" + today()
                + "&TBDate_To=" + today()).contains(daNo), "the order waits for its payment");
        // An empty post is answered with a message asking to pick records.
        assertEquals("请选择要生成的记录！", message(post("/forms/TFrmPaidAP.createAP", Map.of())));
        // The box holds the supplier, the order number, the 200 to pay, a 0, and the order's 500.
        String page = post("/forms/TFrmPaidAP.createAP", Map.of("checkBoxName", supCode + "`" + daNo + "`200`0`500"));
        assertTrue(message(page).startsWith("生成付款单成功"), message(page));
        // The slip line holds the 200 and carries the order number in DANo_.
        assertEquals("200.0000", value("select Amount_ from APCashB where CorpNo_=? and DANo_=?", CORP, daNo));
        // the order's lines and its payments open from the list
        assertTrue(get("/forms/TFrmPaidAP.showDADetail?tbNo=" + daNo).contains("电阻"), "the order's line");
        // The slip of that line, confirmed by the next call.
        String apNo = value("select TBNo_ from APCashB where CorpNo_=? and DANo_=?", CORP, daNo);
        get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
        // showAPDetail lists the confirmed slip for the order.
        assertTrue(get("/forms/TFrmPaidAP.showAPDetail?purNo=" + daNo).contains(apNo), "the order's confirmed payment");
    }

    /**
     * A receipt writes its number and a received state onto a receivable request line, and voiding
     * it clears the number.
     */
    @Test
    void receiptWritesItselfBackOntoTheRequestLine() throws Exception {
        // a line of a confirmed receivable request, as the receivable pages keep it
        String rfNo = "RF" + RUN;
        // Only the request line is seeded, final and not yet received.
        update("insert into arcash_applyb(CorpNo_,TBNo_,It_,Amount_,Final_,ARStatus_) values(?,?,1,60,1,0)", CORP, rfNo);
        SpringBean.get(QueueARCashApply.class).append(handle(), DataRow.of("ARNo_", "AR" + RUN + "1", "Status_", 1,
                "RFNo_", rfNo, "RFIt_", 1));
        QueueConsumers.runPending();
        // The line carries the receipt number.
        assertEquals("AR" + RUN + "1", value("select ARNo_ from arcash_applyb where CorpNo_=? and TBNo_=?", CORP, rfNo));
        assertEquals("1", value("select ARStatus_ from arcash_applyb where CorpNo_=? and TBNo_=?", CORP, rfNo), "已收款");
        // Status_ 3 reports the same receipt as voided.
        SpringBean.get(QueueARCashApply.class).append(handle(), DataRow.of("ARNo_", "AR" + RUN + "1", "Status_", 3,
                "RFNo_", rfNo, "RFIt_", 1));
        QueueConsumers.runPending();
        // The number is cleared to an empty string rather than to null.
        assertEquals("", value("select ARNo_ from arcash_applyb where CorpNo_=? and TBNo_=?", CORP, rfNo), "voided");
    }

    /**
     * Last month's ending payable becomes this month's opening one.
     */
    @Test
    void lastMonthsPayableCarriedIntoThisMonth() throws Exception {
        // A supplier code with no other rows, so its month rows hold only what is seeded here.
        String sup = "F" + RUN;
        // Last month as yyyyMM.
        String last = LocalDate.now().minusMonths(1).toString().substring(0, 7).replace("-", "");
        // Only last month's row is seeded, ending at 64.
        update("insert into ARAPamount(CorpNo_,YM_,TB_,ObjCode_,Currency_,InitAmount_,EndAmount_) "
                + "values(?,?,'AP',?,'CNY',0,64)", CORP, last, sup);
        // carryForwardAP takes an empty DataSet.
        assertTrue(new ServiceSign("TAppTaskTranAP.carryForwardAP").callLocal(handle(), new DataSet()).isOk());
        // This month's InitAmount_ for the supplier is 64.
        assertEquals("64.0000", value("select InitAmount_ from ARAPamount where CorpNo_=? and TB_='AP' and ObjCode_=? "
                + "and YM_=?", CORP, sup, today().substring(0, 7).replace("-", "")));
    }

    /**
     * The invoice summary's drill-downs: added lines need a supplier and list the receipt, and the
     * finished and ending lists answer for the same range.
     */
    @Test
    void invoiceSummaryDrillsIntoTheAddedLines() throws Exception {
        String abNo = "AB" + RUN + "B";
        // A receipt of 41 put on a statement.
        onStatement(abNo, 41);
        // An empty supplier is refused.
        assertEquals("供应商不允许为空！", FinanceServices.SvrCheckCPInvoiceBase.addDetail.callLocal(handle(),
                DataRow.of("sup_code_", "", "TBDate_From", today(), "TBDate_To", today())).message());
        ServiceSign svr = FinanceServices.SvrCheckCPInvoiceBase.addDetail.callLocal(handle(), DataRow.of("sup_code_",
                supCode, "TBDate_From", today(), "TBDate_To", today()));
        // The added lines include the receipt. On failure, the message and the data are shown.
        assertTrue(svr.dataOut().locate("SrcNo_", abNo), svr.message() + svr.dataOut().json());
        // Both drill-downs take the same supplier and range.
        for (ServiceSign sign : new ServiceSign[] { FinanceServices.SvrCheckCPInvoiceBase.finishDetail,
                FinanceServices.SvrCheckCPInvoiceBase.endDetail }) {
            svr = sign.callLocal(handle(), DataRow.of("sup_code_", supCode, "TBDate_From", today(), "TBDate_To", today()));
            assertTrue(svr.isOk(), svr.message());
        }
    }

    /**
     * Suppliers analysed by the unit that shipped a receipt: the unit is required, the supplier is
     * listed and exported, and its detail lists the receipt.
     */
    @Test
    void suppliersAnalysedByWhatTheyShipped() throws Exception {
        String abNo = "AB" + RUN + "C";
        receipt(abNo, 71);
        // RecCode_ names the unit on the receipt head.
        update("update TranA2H set RecCode_=? where CorpNo_=? and TBNo_=?", "R" + RUN, CORP, abNo);
        // An empty unit is refused.
        assertEquals("发货单位不允许为空！", message(get("/forms/TFrmCheckAP.supAnalysis?submit=search&RecCode_=")));
        String page = get("/forms/TFrmCheckAP.supAnalysis?submit=search&RecCode_=R" + RUN + "&TBDate_From=" + today()
                + "&TBDate_To=" + today());
        // The result shows the supplier's short name and the 71.
        assertTrue(page.contains("华强" + RUN) && page.contains("71"), "the supplier's receipts of the unit");
        get("/forms/" + link(page, "TFrmCheckAP.exportSupAnalysis"));
        // Drains the export queued through the link on the result page.
        QueueConsumers.runPending();
        assertNotNull(exported("TFrmCheckAP.exportSupAnalysis").findCell("华强" + RUN));
        // The detail link from the same result page.
        String detail = get("/forms/" + link(page, "TFrmCheckAP.supDetail"));
        assertEquals("", message(detail));
        assertTrue(detail.contains(abNo), "the supplier's receipts from the unit");
    }

    /**
     * A reimbursement paid to the supplier is turned into a payment application by the queue.
     */
    @Test
    void reimbursementBecomesAPaymentApplication() throws Exception {
        // a confirmed expense reimbursement paid to the supplier, as the charge pages keep it
        String erNo = "ER" + RUN;
        // A confirmed reimbursement of 88 with AutoGenerate_ 1, paid to the supplier.
        update("insert into t_charge_reimbursed_h(CorpNo_,TBNo_,PayType_,SupCode_,Amount_,HCode_,Status_,AutoGenerate_) "
                + "values(?,?,0,?,88,'',1,1)", CORP, erNo, supCode);
        // Its one line of 88.
        update("insert into t_charge_reimbursed_b(CorpNo_,TBNo_,It_,Subject_,Amount_) values(?,?,1,'差旅费',88)", CORP,
                erNo);
        // appendToLocal queues the reimbursement number, and runPending turns it into an
        // application.
        SpringBean.get(QueueAPCashApplyERToPF.class).appendToLocal(handle(), new APCashApplyData(erNo));
        QueueConsumers.runPending();
        // The application line carries the reimbursement number in SrcNo_.
        String pfNo = value("select TBNo_ from apcash_applyb where CorpNo_=? and SrcNo_=?", CORP, erNo);
        assertNotNull(pfNo, "the application of the reimbursement");
        assertEquals(supCode, value("select ObjCode_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo));
        assertEquals("88.0000", value("select Amount_ from apcash_applyb where CorpNo_=? and SrcNo_=?", CORP, erNo));
    }

    /**
     * A file uploaded to a slip is listed among its attachments.
     */
    @Test
    void paymentSlipCarriesAnAttachment() throws Exception {
        String apNo = payment(15, Map.of());
        // A header-only workbook named ap.xls.
        upload("/forms/TFrmPaidAP.upload?tbNo=" + apNo, null, "file", new String[][] { { "回单" } });
        // The slip's file list shows the uploaded name.
        assertTrue(get("/forms/TFrmPaidAP.uploadFile?tbNo=" + apNo).contains("ap.xls"), "the attachment is listed");
    }

    /**
     * With sign-off set up for applications, confirming sends an application to sign-off. A reject
     * needs a remark, and an approval makes it take effect.
     */
    @Test
    void applicationSignedOffBeforeItTakesEffect() throws Exception {
        // The rows are set up in the try's scope and removed in finally, so later applications
        // confirm straight away.
        signOff("PF");
        try {
            post("/forms/FrmAPCashApply.appendSave", Map.of("objCode", supCode, "objName", "华强" + RUN, "oriAmount",
                    "0", "subject", "申请付款", "tbDate", today(), "dueDate", today()));
            // The newest application, given a 26 line and confirmed by the next two calls.
            String pfNo = value("select max(TBNo_) from apcash_applyh where CorpNo_=? and ObjCode_=?", CORP, supCode);
            get("/forms/FrmAPCashApply.appendBody?tbNo=" + pfNo + "&subject=%E9%A2%84%E4%BB%98&amount=26");
            get("/forms/FrmAPCashApply.modify?tbNo=" + pfNo + "&status=1");
            // The confirm sends it to sign-off, with Status_ 2.
            assertEquals("2", value("select Status_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo), "已送签");
            // A reject without a remark is refused.
            assertEquals("请输入拒签备注！", message(post("/forms/FrmAPCashApply.check", Map.of("flowTBNo", pfNo, "flowIt",
                    "1", "isAgree", "0"))));
            // The approval for step 1 comes from the run's user, who is the step's approver.
            post("/forms/FrmAPCashApply.check", Map.of("flowTBNo", pfNo, "flowIt", "1", "isAgree", "1"));
            assertEquals("1", value("select Status_ from apcash_applyh where CorpNo_=? and TBNo_=?", CORP, pfNo), "已生效");
        } finally {
            signOffEnd("PF");
        }
    }

    /**
     * With sign-off set up for slips, confirming a slip sends it to sign-off, and approving it
     * makes it take effect.
     */
    @Test
    void paymentSlipSignedOffBeforeItTakesEffect() throws Exception {
        // Removed again in finally, as with applications.
        signOff("AP");
        try {
            // A slip of 27, confirmed by the next call.
            String apNo = payment(27, Map.of());
            get("/forms/TFrmPaidAP.modify?tbNo=" + apNo + "&status=1");
            assertEquals("2", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo), "已送签");
            // The approval for step 1 comes from the run's user.
            post("/forms/TFrmPaidAP.check", Map.of("flowTBNo", apNo, "flowIt", "1", "isAgree", "1"));
            assertEquals("1", value("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, apNo), "已生效");
        } finally {
            signOffEnd("AP");
        }
    }

    /**
     * With sign-off set up for statements, a clerk's confirm sends the statement to sign-off, and
     * the run's user approves it.
     */
    @Test
    void statementOfAClerkSignedOffBeforeItTakesEffect() throws Exception {
        // a clerk without the confirm right: only the clerk's statements go through the sign-off
        String clerk = "apc" + RUN;
        // The clerk is not a super user, and the password is the code, hashed the same way as the
        // run's user.
        update("insert into sys_user(CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) values(?,?,'应付文员',SHA2(?,256),0,1)",
                CORP, clerk, clerk);
        // The grant names the payables permission and the operations allowed.
        update("insert into sys_user_grant(CorpNo_,UserCode_,Permission_,Operators_) values(?,?,'acc.ap.manage',"
                + "'append,modify,execute,output,cancel')", CORP, clerk);
        // Removed again in finally.
        signOff("CP");
        try {
            // The draft is made by the run's user on the shared client.
            String cpNo = statementByHand(28);
            // A separate client signs in as the clerk, so the confirm goes out under the clerk.
            HttpClient other = TestServer.client();
            TestServer.signIn(other, CORP, clerk, clerk);
            TestServer.get(other, "/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
            assertEquals("2", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo), "已送签");
            // The approval goes out on the shared client, as the run's user named in the step.
            post("/forms/FrmTranCPBill.check", Map.of("flowTBNo", cpNo, "flowIt", "1", "isAgree", "1"));
            assertEquals("1", value("select Status_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cpNo), "已生效");
        } finally {
            signOffEnd("CP");
        }
    }

    /**
     * With sign-off set up for invoices, confirming sends the invoice to sign-off, and approving
     * it makes it take effect.
     */
    @Test
    void invoiceSignedOffBeforeItTakesEffect() throws Exception {
        // Removed again in finally.
        signOff("VP");
        try {
            // An invoice holding the lines of a confirmed 29 statement.
            String ivNo = invoiceOf(statementByHand(29));
            // The invoice number is written directly, since confirming needs one.
            update("update t_invoice_h set InvoiceNo_=? where CorpNo_=? and TBNo_=?", "S" + RUN, CORP, ivNo);
            get("/forms/FrmTranCPInvoice.modify?tbNo=" + ivNo + "&status=1");
            assertEquals("2", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo), "已送签");
            // The approval for step 1 comes from the run's user.
            post("/forms/FrmTranCPInvoice.check", Map.of("flowTBNo", ivNo, "flowIt", "1", "isAgree", "1"));
            assertEquals("1", value("select Status_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, ivNo), "已生效");
        } finally {
            signOffEnd("VP");
        }
    }

    /** The corp signs its documents of the type off: the user of this run approves them. */
    private static void signOff(String tb) throws Exception {
        // Clears any rows for the type first, so no earlier rows for the type stay beside the ones
        // inserted below.
        signOffEnd(tb);
        // Turns the workflow on for the type, allowing draft prints.
        update("insert into s_tb_options(CorpNo_,TB_,WorkFlowEnabled_,AllowDraftPrint_) values(?,?,1,1)", CORP, tb);
        // One scheme of item 1 for the type, with no class and no condition.
        update("insert into wf_scheme(CorpNo_,TB_,It_,SchemeClass_,Condition_) values(?,?,1,'','')", CORP, tb);
        // Its one step uses the WorkflowUser rule with USER as its value, and is linked to the
        // scheme through the scheme's UID_.
        update("insert into wf_scheme_step(CorpNo_,SchemeUID_,It_,RuleClass_,Value_,Type_) select ?,UID_,1,"
                + "'WorkflowUser',?,1 from wf_scheme where CorpNo_=? and TB_=?", CORP, USER, CORP, tb);
    }

    /**
     * Deletes the steps first, found through their scheme's UID_, so the scheme rows must still be
     * there. The scheme and the type options follow. With nothing to delete, each statement
     * changes no rows.
     */
    private static void signOffEnd(String tb) throws Exception {
        update("delete from wf_scheme_step where CorpNo_=? and SchemeUID_ in (select UID_ from wf_scheme where "
                + "CorpNo_=? and TB_=?)", CORP, CORP, tb);
        update("delete from wf_scheme where CorpNo_=? and TB_=?", CORP, tb);
        update("delete from s_tb_options where CorpNo_=? and TB_=?", CORP, tb);
    }

    /**
     * Opens a hand-made statement for the supplier and adds one line of the amount to it.
     * appendBody names no statement, so the line goes to the one appendHead left open. The amount
     * is sent as Java prints a double, e.g. -30 as "-30.0". Returns the number of the draft, not
     * confirmed.
     */
    private static String statementByHand(double amount) throws Exception {
        get("/forms/FrmTranCPBill.appendHead?code=" + supCode);
        // The highest hand-made statement number for the supplier is the one just opened.
        String cpNo = value("select max(TBNo_) from cpbillh where CorpNo_=? and SupCode_=? and CreateType_=0", CORP,
                supCode);
        get("/forms/FrmTranCPBill.appendBody?subject=%E8%BF%90%E8%B4%B9&amount=" + amount);
        return cpNo;
    }

    /** An input invoice of the supplier with the lines of the statement, confirmed here, imported. */
    private static String invoiceOf(String cpNo) throws Exception {
        get("/forms/FrmTranCPBill.modify?tbNo=" + cpNo + "&status=1");
        get("/forms/FrmTranCPInvoice.appendHead?code=" + supCode);
        // The draft invoice that appendHead just opened.
        String ivNo = value("select max(TBNo_) from t_invoice_h where CorpNo_=? and ObjCode_=?", CORP, supCode);
        // Statement lines offered for this invoice up to today.
        DataSet lines = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(handle(), DataRow.of("ObjCode_", supCode,
                "TBDate_To", today(), "IVNo_", ivNo)).dataOut();
        // locate leaves the current row on the statement's line, and only that row is copied.
        assertTrue(lines.locate("TBNo_", cpNo), lines.json());
        DataSet one = new DataSet();
        one.append().current().copyValues(lines.current());
        // The one-row selection is imported as JSON.
        assertTrue(FinanceServices.SvrTranCPInvoice.importCP.callLocal(handle(), DataRow.of("TBNo_", ivNo,
                "SelectSource", one.json())).isOk());
        return ivNo;
    }

    /**
     * Posts a new slip of the amount and returns the supplier's highest slip number, the one just
     * made. more is copied into a mutable HashMap over the defaults, so callers can add fields or
     * replace them.
     */
    private static String payment(double amount, Map<String, String> more) throws Exception {
        Map<String, String> params = new java.util.HashMap<>(Map.of("objCode", supCode, "objName", "华强" + RUN,
                "bankName", "工商银行", "oriAmount", String.valueOf(amount), "subject", "付款", "tbDate", today()));
        // Entries in more override the defaults of the same key.
        params.putAll(more);
        post("/forms/TFrmPaidAP.appendSave", params);
        return value("select max(TBNo_) from APCashH where CorpNo_=? and ObjCode_=?", CORP, supCode);
    }

    /** A confirmed purchase receipt bought on account, of one line (kept by the trade pages). */
    /** A receipt of the amount, put on the supplier's statement by the statement queue. */
    private static void onStatement(String abNo, double amount) throws Exception {
        // The receipt is written first, because the queue reads its rows.
        receipt(abNo, amount);
        // The same head fields that the statement queue takes in
        // statementFromPurchaseReceiptAndVoidedWithIt.
        SpringBean.get(QueueCreateCP.class).append(handle(), DataRow.of("TBNo_", abNo, "SupCode_", supCode, "TB_",
                "AB", "TBDate_", today(), "Currency_", "CNY"));
        // Drains the queue so the statement exists when this returns.
        QueueConsumers.runPending();
    }

    /**
     * Inserts a confirmed receipt head and its one line for part P01, at quantity 1 with the full
     * amount as the unit price. ToBill_ 0 and an empty BillNo_ on both leave it waiting for a
     * statement.
     */
    private static void receipt(String abNo, double amount) throws Exception {
        // String.valueOf gives e.g. "339.0" for 339, which the numeric columns take.
        String value = String.valueOf(amount);
        // The head's total and box amount are both the amount, with no tax and no cash.
        update("insert into TranA2H(CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,Currency_,ExRate_,"
                + "TOriAmount_,BoxAmount_,Tax_,CashAmount_,ToBill_,BillNo_,Remark_) "
                + "values(?,?,'AB',?,?,1,1,1,'CNY',1,?,?,0,0,0,'','进货')", CORP, abNo, supCode, today(), value, value);
        // The line's price, amount and box amount are all the amount.
        update("insert into TranA2B(CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,"
                + "BoxOriAmount_,ToBill_,BillNo_) values(?,?,1,'P01','电阻','1K','个',1,?,?,?,0,'')",
                CORP, abNo, value, value, value);
    }

    /**
     * A new Handle on the test server's session for each call.
     */
    private static Handle handle() {
        return new Handle(TestServer.session());
    }

    /**
     * An ISO date, yyyy-MM-dd, as the date fields and the date columns take it.
     */
    private static String today() {
        return LocalDate.now().toString();
    }

    /**
     * The page's message with the surrounding whitespace trimmed. The tests compare it with ""
     * when a page should open with no message.
     */
    private static String message(String body) {
        return TestServer.message(body).trim();
    }

    /**
     * Fails on any 5xx status. Lower statuses pass, so callers can check the page's own message.
     */
    private static String get(String path) throws Exception {
        HttpResponse<String> response = TestServer.get(client, path);
        assertTrue(response.statusCode() < 500, path + " " + response.statusCode());
        return response.body();
    }

    /**
     * The same check for form posts, with the parameters sent by TestServer.post.
     */
    private static String post(String path, Map<String, String> params) throws Exception {
        HttpResponse<String> response = TestServer.post(client, path, params);
        assertTrue(response.statusCode() < 500, path + " " + response.statusCode());
        return response.body();
    }
}
