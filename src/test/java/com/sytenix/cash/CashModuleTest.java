/*
 * Drives the cash module through a running TestServer, using three kinds of calls: pages over HTTP
 * with the signed-in client, services through their signs with callLocal on a Handle, and direct
 * database seeding or checks with update and object. The static client and bankUrl are set once in
 * start and shared by every test, so start has to run before any test, which @BeforeAll ensures.
 * Tests keep their data apart with random codes, bank names and bill numbers. Two tests go further
 * and make a corp number of their own. The bankWithReceipt helper seeds a bank, its month balance
 * and one receipt, which three tests then read back through pages and services.
 */
package com.sytenix.cash;

import static com.sytenix.TestServer.object;
import static com.sytenix.TestServer.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import com.sytenix.TestServer;
import com.sytenix.cash.api.boc.BocReturnCode;
import com.sytenix.cash.api.boc.QuickShip;
import com.sytenix.cash.api.boc.SignIn;
import com.sytenix.cash.api.haixia.BankFindOrder;
import com.sytenix.cash.api.haixia.BankTransfer1;
import com.sytenix.cash.api.haixia.BankTransfer2;
import com.sytenix.cash.api.haixia.QueryBankBalance;
import com.sytenix.cash.api.haixia.ResponseData;
import com.sytenix.cash.api.haixia.ReturnCodeEnum;
import site.diteng.common.sign.FinanceServices;
import standin.bank.BankStandIn;

/**
 * The jobs of the cash module through the start: its module page and forms, its services by their signs, and
 * the bank API clients against the bank stand-in.
 */
class CashModuleTest {
    /**
     * Returned by TestServer.signedIn in start and reused by every test that fetches a page,
     * uploads a file or downloads bytes.
     */
    private static HttpClient client;
    /**
     * Base address of the bank API, ending in /eweb/. The bank clients below take it as their
     * first argument on each call, not at construction.
     */
    private static String bankUrl;

    @BeforeAll
    static void start() throws Exception {
        // Runs first so TestServer is prepared before the signed-in client is asked for and the
        // bank server is started.
        TestServer.context();
        client = TestServer.signedIn();
        // The port in the URL is whatever BankStandIn.start returns for the argument 0, not a
        // fixed number.
        bankUrl = "http://127.0.0.1:" + BankStandIn.start(0) + "/eweb/";
    }

    /**
     * Each call gives a 16-digit account, "62" followed by 14 random digits. A fresh account is
     * expected to start at the opening balance, which the balance test checks before its transfer.
     */
    private static String account() {
        return "62" + Utils.getNumRandom(14);
    }

    @Test
    void modulePageListsItsForms() throws Exception {
        HttpResponse<String> resp = TestServer.get(client, "/forms/FrmCashManage");
        assertEquals(200, resp.statusCode());
        assertTrue(resp.body().contains("资金管理"), resp.body());
        // Checks each form code separately and uses the code as the failure message, so a failure
        // names the missing form.
        for (String form : new String[] { "TFrmPaidBM", "FrmBankAdjust", "FrmBmChange", "FrmAcBankInit",
                "TSchAccBook1300", "FrmCapitalBankJournal", "FrmCapitalCashJournal", "FrmCheckInvoice" })
            assertTrue(resp.body().contains(form), form);
    }

    @Test
    void formsOpen() throws Exception {
        // A 200 status alone does not pass a form. Its body must also not contain the word
        // Exception, so an error page served with status 200 still fails.
        for (String form : new String[] { "TFrmPaidBM", "FrmBankAdjust", "FrmBmChange", "FrmBankExchangeAdjust",
                "FrmInvoiceInfo", "FrmCheckInvoice", "FrmCapitalBankJournal", "FrmCapitalCashJournal" }) {
            HttpResponse<String> resp = TestServer.get(client, "/forms/" + form);
            assertEquals(200, resp.statusCode(), form);
            assertFalse(resp.body().contains("Exception"), form + ": " + resp.body());
        }
    }

    @Test
    void exchangeAdjustmentStoredAndFound() throws Exception {
        // A Handle over the test session lets services run in-process through callLocal, without
        // HTTP.
        Handle handle = new Handle(TestServer.session());
        // A random bank code narrows the later search to the single row this test appends, so the
        // size check of 1 holds across repeated runs.
        String bank = "B" + Utils.getNumRandom(6);
        ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.append.callLocal(handle,
                DataRow.of("BankCode_", bank, "AccCode_", "1300", "Subject_", "汇差", "AdjustAmount_", 12.5));
        assertTrue(svr.isOk(), svr.message());
        svr = FinanceServices.SvrBankExchangeAdjust.search.callLocal(handle, DataRow.of("BankCode_", bank));
        assertTrue(svr.isOk(), svr.message());
        DataSet found = svr.dataOut();
        assertEquals(1, found.size());
        assertEquals(12.5, found.getDouble("AdjustAmount_"));
        // YM_ is never passed to append, so the service must fill it with the current year-month.
        // It is compared as an int parsed from Datetime's year-month string.
        assertEquals(Integer.parseInt(new Datetime().getYearMonth()), found.getInt("YM_"));
    }

    @Test
    void exchangeAdjustmentOfAnotherCorpNotFound() throws Exception {
        String bank = "B" + Utils.getNumRandom(6);
        // Inserts a row directly for corp 100999, with the same month and a random bank code. The
        // search under the session's own corp must not return it.
        update("insert into t_bank_exchange_adjust (CorpNo_,YM_,BankCode_,AdjustAmount_) values ('100999',?,?,5)",
                new Datetime().getYearMonth(), bank);
        ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.search.callLocal(new Handle(TestServer.session()),
                DataRow.of("BankCode_", bank));
        // Prints the rows found as JSON if any slip through.
        assertEquals(0, svr.dataOut().size(), svr.dataOut().json());
    }

    @Test
    void exchangeAdjustmentNeedsItsBank() throws Exception {
        // Only an amount is passed and no BankCode_, so append must refuse with this exact
        // message.
        ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.append.callLocal(new Handle(TestServer.session()),
                DataRow.of("AdjustAmount_", 1));
        assertFalse(svr.isOk());
        assertEquals("银行名称不允许为空", svr.message());
    }

    @Test
    void currencyAddedOnceWithItsName() throws Exception {
        Handle handle = new Handle(TestServer.session());
        // "X" plus two random digits allows only 100 codes, so an earlier run may have left the
        // same one. The delete makes sure the first append below is a fresh insert.
        String code = "X" + Utils.getNumRandom(2);
        update("delete from currencyh where CorpNo_=? and Code_=?", TestServer.CORP_NO, code);
        ServiceSign svr = FinanceServices.SvrCurrencyRate.append.callLocal(handle,
                DataRow.of("Code_", code, "Name_", "测试币", "Point_", 2));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("测试币", object("select Name_ from currencyh where CorpNo_=? and Code_=?", TestServer.CORP_NO, code));
        // The same code and name a second time must be refused with a message containing the
        // duplicate wording.
        svr = FinanceServices.SvrCurrencyRate.append.callLocal(handle,
                DataRow.of("Code_", code, "Name_", "测试币", "Point_", 2));
        assertFalse(svr.isOk());
        assertTrue(svr.message().contains("已存在"), svr.message());
        // This uses the existing code but leaves out Name_. The expected message is the name one,
        // not the duplicate one, so the empty-name check has to come before the existence check.
        svr = FinanceServices.SvrCurrencyRate.append.callLocal(handle, DataRow.of("Code_", code, "Point_", 2));
        assertEquals("币别名称不允许空！", svr.message());
    }

    @Test
    void bankBalanceAndInBankTransfer() throws Exception {
        String payer = account();
        String payee = account();
        // Opening balance for a new account, read from configuration with 1000000 as the default.
        double opening = Double.parseDouble(ServerConfig.getProperty("bank.standin.opening", "1000000"));
        assertEquals(opening, new QueryBankBalance().getAmount(bankUrl, payer, "pw"));

        // In-bank transfer of 100 from payer to payee. With the default opening the payer should
        // drop to 999900 and the payee rise to 1000100, as the next two checks compute.
        ResponseData resp = new BankTransfer1(payer, "付款公司", payee, "收款公司").transfer(bankUrl, 100.0, "T001", "pw");
        assertEquals(ReturnCodeEnum.交易成功, ReturnCodeEnum.getEnum(resp.getItem("ReturnCode")));
        assertEquals(opening - 100, new QueryBankBalance().getAmount(bankUrl, payer, "pw"));
        assertEquals(opening + 100, new QueryBankBalance().getAmount(bankUrl, payee, "pw"));

        // the transfer is found again by its serial number
        ResponseData found = new BankFindOrder().find(bankUrl, new Datetime(), resp.getBizNo(), "pw");
        assertEquals("000000", found.getItem("ReturnCode"));
        // Trailing zeros are folded into one before comparing. For example, "100.00" becomes
        // "100.0", so the bank may report any number of decimal zeros.
        assertEquals("100.0", found.getItem("Amount").replaceAll("0+$", "0"));

        // the call is logged through SvrBankApiLogs (on its own thread)
        Object logged = null;
        // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as a row with this
        // serial number appears.
        for (int i = 0; i < 50 && logged == null; i++) {
            Thread.sleep(100);
            logged = object("select status_ from t_bank_api_logs where biz_no_=?", resp.getBizNo());
        }
        // The logged status must match the transfer's own return code.
        assertEquals("000000", logged);
    }

    @Test
    void crossBankTransferAcceptedAndRefusals() throws Exception {
        String payer = account();
        // A cross-bank transfer to a person is expected to come back as accepted, not as completed
        // like the in-bank one.
        ResponseData resp = new BankTransfer2(payer, "付款公司", account(), "张三").transfer(bankUrl, 50.0, "T002", "pw");
        assertEquals(ReturnCodeEnum.银行已受理, ReturnCodeEnum.getEnum(resp.getItem("ReturnCode")));

        // An amount of 1e12 is far above the default opening balance, so the bank must answer with
        // its insufficient-balance code.
        resp = new BankTransfer1(payer, "付款公司", account(), "李四").transfer(bankUrl, 1e12, "T003", "pw");
        assertEquals(ReturnCodeEnum.付款账户余额不足, ReturnCodeEnum.getEnum(resp.getItem("ReturnCode")));
        // Payer and payee are the same account, so the bank must refuse the transfer.
        resp = new BankTransfer1(payer, "付款公司", payer, "付款公司").transfer(bankUrl, 1, "T004", "pw");
        assertEquals(ReturnCodeEnum.转入方账号不能等于转出方账号, ReturnCodeEnum.getEnum(resp.getItem("ReturnCode")));

        // An empty purpose, the fourth argument, makes transfer throw a RuntimeException carrying
        // this message instead of returning a ResponseData.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new BankTransfer1(payer, "付款公司", account(), "李四").transfer(bankUrl, 1, "", "pw"));
        assertEquals("付款用途不允许为空", e.getMessage());
        // This serial number was never issued, so the lookup must report no record. Here the code
        // is read through getResultCode rather than getItem.
        ResponseData none = new BankFindOrder().find(bankUrl, new Datetime(), "B2EBankInnerTransfer0", "pw");
        assertEquals(ReturnCodeEnum.无记录, ReturnCodeEnum.getEnum(none.getResultCode()));
    }

    @Test
    void bocSignInAndQuickPayment() throws Exception {
        String payer = account();
        // The first request goes out with no password set and must get B002. The same request
        // object, after setPassword, must get B001 and the token used for payment.
        var signIn = new SignIn.SignInRequest(bankUrl, "T1", Utils.getNumRandom(10), "C1", "O1");
        assertEquals(BocReturnCode.B002.name(), signIn.request().status().rspcod());
        var response = signIn.setPassword("pw").request();
        assertEquals(BocReturnCode.B001.name(), response.status().rspcod());

        // Instruction id of "100001" plus ten random digits, fresh on each run so the first
        // payment below is not taken as a repeat.
        String insid = "100001" + Utils.getNumRandom(10);
        var ship = new QuickShip.QuickShipRequest(bankUrl, "T1", Utils.getNumRandom(10), "C1", "O1", insid,
                response.token());
        ship.setFrActnam("付款公司").setFrActacn(payer);
        // Pays 20.0 CNY, so with the default opening the payer is expected at 999980 afterwards.
        ship.setToactn(account()).setToname("王五").setPydcur("CNY").setPydamt("20.0").setCrdtyp("6");
        var paid = ship.request();
        assertEquals(BocReturnCode.B001.name(), paid.status().rspcod());
        // bizResponse is cast to QuickShipRs to read back the instruction id the bank echoes.
        assertEquals(insid, ((QuickShip.QuickShipRs) paid.bizResponse()).insid());
        assertEquals(Double.parseDouble(ServerConfig.getProperty("bank.standin.opening", "1000000")) - 20,
                new QueryBankBalance().getAmount(bankUrl, payer, "pw"));
        // the same instruction again is refused, and so is a payment without a session
        assertEquals(BocReturnCode.B005.name(), ship.request().status().rspcod());
        // A new insid (the old one plus "1") with a null token, so the missing session is what
        // gets this payment refused with B004.
        var noToken = new QuickShip.QuickShipRequest(bankUrl, "T1", Utils.getNumRandom(10), "C1", "O1", insid + "1", null);
        assertEquals(BocReturnCode.B004.name(), noToken.setFrActacn(payer).setPydamt("1").request().status().rspcod());
    }

    @Test
    void invoiceAttachmentUploadedAndDownloaded() throws Exception {
        String tbNo = "VR" + Utils.getNumRandom(10);
        // Random bytes make the byte-for-byte comparison after download prove the file came back
        // unchanged.
        byte[] content = new byte[2048];
        new java.util.Random().nextBytes(content);
        // Uploads with no extra form fields, sending the bytes as part "file" under a PDF file
        // name.
        HttpResponse<String> resp = TestServer.upload(client, "/forms/FrmInvoiceInfo.upload?tbNo=" + tbNo, java.util.Map.of(), "file",
                "发票.pdf", content);
        assertEquals(200, resp.statusCode());

        // the attachment page links the file under /oss/, and the link gives the same bytes back
        String page = TestServer.get(client, "/forms/FrmInvoiceInfo.uploadFile?tbNo=" + tbNo).body();
        // Takes the first /oss/annex/ path in the page, stopping at a quote or angle bracket so
        // the match ends where the HTML attribute does.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/oss/annex/[^\"'<>]*").matcher(page);
        assertTrue(m.find(), page);
        HttpResponse<byte[]> file = client.send(java.net.http.HttpRequest
                .newBuilder(java.net.URI.create(TestServer.base() + m.group())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode());
        assertTrue(java.util.Arrays.equals(content, file.body()));
        // The last path segment is URL-decoded to the stored file name, then encoded again as the
        // fileName query value for deleteFile.
        String fileName = java.net.URLDecoder.decode(m.group().substring(m.group().lastIndexOf('/') + 1), "UTF-8");
        String back = TestServer.get(client, "/forms/FrmInvoiceInfo.deleteFile?tbNo=" + tbNo + "&fileName="
                + java.net.URLEncoder.encode(fileName, "UTF-8")).body();
        assertTrue(back.contains("删除成功"), back);
        // After the delete the same link must give 404, and so must a name that was never uploaded
        // for this bill.
        assertEquals(404, TestServer.get(client, m.group()).statusCode());
        assertEquals(404, TestServer.get(client, "/oss/annex/" + TestServer.CORP_NO + "/" + tbNo + "/none.pdf").statusCode());
    }

    /** A bank with its balance of this month and one effective receipt today; gives the bank's name. */
    private static String bankWithReceipt(String tbNo) throws Exception {
        // The receipt and balance rows are written under this corp, so the pages and services read
        // them through the signed-in session.
        String corp = TestServer.CORP_NO;
        String bank = "测试银行" + Utils.getNumRandom(4);
        String ym = new Datetime().getYearMonth();
        // The bank gets a random code, but the rows below refer to it by its name.
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,?,?,'CNY')", corp, "K" + Utils.getNumRandom(6), bank);
        // BankCode_ here holds the bank name. Opening 1000 plus 200 in minus 0 out gives the end
        // balance of 1200 that the list and ledger tests expect.
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_) values (?,?,?,1000,200,0,1200)",
                corp, ym, bank);
        // Clears any earlier receipt with this number so the insert cannot clash.
        update("delete from ARCashH where CorpNo_=? and TBNo_=?", corp, tbNo);
        // A receipt of 200 dated today with Status_ 1, paid into the bank by name; its amount
        // equals the month's InAmount_.
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,ObjCode_,Amount_,BankName_,Status_,Subject_) values (?,'AR',?,curdate(),'C001',200,?,1,'货款')",
                corp, tbNo, bank);
        return bank;
    }

    @Test
    void bankDepositBalanceDetailAndPdf() throws Exception {
        String tbNo = "AR" + Utils.getNumRandom(8);
        String bank = bankWithReceipt(tbNo);
        String ym = new Datetime().getYearMonth();
        // submit=1 runs the search for the current month. The list must show the seeded bank with
        // its end balance written as 1200.00.
        String list = TestServer.get(client, "/forms/TSchAccBook1300?submit=1&YM_=" + ym).body();
        assertTrue(list.contains(bank), list);
        assertTrue(list.contains("1200.00"), list);

        // The bank name is URL-encoded, since it holds Chinese characters and is passed as
        // bankCode.
        String detail = TestServer.get(client, "/forms/TSchAccBook1300.detail?YM=" + ym + "&bankCode="
                + java.net.URLEncoder.encode(bank, "UTF-8")).body();
        assertTrue(detail.contains(tbNo), detail);
        // The detail must include the opening-balance row as well as the receipt.
        assertTrue(detail.contains("（期初数据）"), detail);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("TSchAccBook1300\\.printDetailPDF[^\"']*")
                .matcher(detail);
        assertTrue(m.find(), detail);
        // The link is taken from HTML, so &amp; is turned back into & before the request.
        HttpResponse<byte[]> pdf = client.send(java.net.http.HttpRequest
                .newBuilder(java.net.URI.create(TestServer.base() + "/forms/" + m.group().replace("&amp;", "&")))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        // Only the first five bytes are decoded, and they must begin with the PDF signature
        // "%PDF".
        assertTrue(new String(pdf.body(), 0, 5).startsWith("%PDF"));

        // the detail exported to a workbook with the receipt
        m = java.util.regex.Pattern.compile("TSchAccBook1300\\.detailExport[^\"']*").matcher(detail);
        assertTrue(m.find(), detail);
        // The export response is ignored. runPending is called before the query so the queued
        // export work has written its row in s_export_file.
        TestServer.get(client, "/forms/" + m.group().replace("&amp;", "&"));
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The newest export row for this function, by UID_, is taken as the one just made.
        String key = (String) object("select ObjectKey_ from s_export_file where CorpNo_=? and FuncCode_='TSchAccBook1300.detail' order by UID_ desc",
                TestServer.CORP_NO);
        // URLEncoder turns slashes into %2F and spaces into +. The slashes are put back to keep
        // the key's path, and + becomes %20 because a plus in a path is a literal plus.
        byte[] xls = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.base() + "/oss/"
                + java.net.URLEncoder.encode(key, "UTF-8").replace("%2F", "/").replace("+", "%20"))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // Searches the workbook for the bill number in UTF-16LE. Mapping both sides through
        // ISO-8859-1 gives one char per byte, so contains works as a byte search; "AR1" becomes
        // the bytes 41 00 52 00 31 00.
        assertTrue(new String(xls, java.nio.charset.StandardCharsets.ISO_8859_1).contains(new String(
                tbNo.getBytes(java.nio.charset.StandardCharsets.UTF_16LE), java.nio.charset.StandardCharsets.ISO_8859_1)), key);
    }

    @Test
    void bankJournalListsTheReceipt() throws Exception {
        String tbNo = "AR" + Utils.getNumRandom(8);
        String bank = bankWithReceipt(tbNo);
        String today = new Datetime().getDate();
        // Both journal forms take the same fields and must list the seeded receipt.
        for (String form : new String[] { "FrmCapitalBankJournal", "FrmCapitalCashJournal" }) {
            // Start and end are both today's date, which covers the receipt dated with curdate().
            String page = TestServer.post(client, "/forms/" + form,
                    java.util.Map.of("Name_", bank, "StartYM_", today, "EndYM_", today, "submit", "1")).body();
            assertTrue(page.contains(tbNo), page);
            // The receipt's 200 must appear with two decimals, along with the daily-total row.
            assertTrue(page.contains("200.00"), page);
            assertTrue(page.contains("本日合计"), page);
        }
    }

    @Test
    void bankJournalRefusesNoBankAndUnknownBank() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String today = new Datetime().getDate();
        // With no Name_ the journal search is refused before any date handling.
        ServiceSign svr = FinanceServices.SvrCapitalBankJournal.search.callLocal(handle,
                DataRow.of("StartYM_", today, "EndYM_", today));
        assertEquals("银行名称不允许为空！", svr.message());
        // A bank name absent from scmbank is refused with a message that repeats the name.
        svr = FinanceServices.SvrCapitalBankJournal.search.callLocal(handle,
                DataRow.of("Name_", "没有的银行", "StartYM_", today, "EndYM_", today));
        assertEquals("该银行：没有的银行，不存在！", svr.message());
    }

    @Test
    void dashboardCardsAnswer() throws Exception {
        Handle handle = new Handle(TestServer.session());
        // Each card service is called by the sign name card + ".execute" with an empty DataSet.
        // Only isOk is checked, not what it returns.
        for (String card : new String[] { "SvrCardCashSummary", "SvrCardCashARAPAmount", "SvrCardCashARAPNum",
                "SvrCardAGYearAnalysis", "SvrCardAPAmountTop", "SvrCardARAmountTop", "SvrCardAPManagerSummary",
                "SvrCardARManagerSummary", "SvrCardAPBillAmountList", "SvrCardARBillAmountList" }) {
            ServiceSign svr = new ServiceSign(card + ".execute").callLocal(handle, new DataSet());
            assertTrue(svr.isOk(), card + ": " + svr.message());
        }
    }

    @Test
    void bankOpeningBalanceEnteredOnceAndTakesEffect() throws Exception {
        // a corp of its own, so its opening month touches no other test
        String corp = "9" + Utils.getNumRandom(5);
        // SimpleSession pairs the new corp with the test user, so every service call here sees
        // only this corp.
        Handle handle = new Handle(new cn.cerc.db.core.SimpleSession(corp, TestServer.USER_CODE));
        String bank = "期初银行" + Utils.getNumRandom(4);
        // The fixed code K1 cannot clash, since the corp is new.
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,?,?,'CNY')", corp, "K1", bank);

        // The corp has no AccInitYearMonth option yet, so append is refused before the amount or
        // bank are looked at.
        ServiceSign svr = FinanceServices.SvrAcBankInit.append.callLocal(handle, DataRow.of("bank_name_", bank, "amount_", 500));
        assertEquals("开账年月不允许为空！", svr.message());
        String ym = new Datetime().getYearMonth();
        // Sets the opening month to the current one for this corp only, which lets the appends
        // below get past that check.
        site.diteng.common.admin.services.options.OptionStore.setCorp(handle, "AccInitYearMonth", ym);

        // The checks that follow run in order: a zero amount, then an unknown bank name, then a
        // valid entry, then a second entry for the same bank.
        svr = FinanceServices.SvrAcBankInit.append.callLocal(handle, DataRow.of("bank_name_", bank, "amount_", 0));
        assertEquals("期初金额不允许为零！", svr.message());
        svr = FinanceServices.SvrAcBankInit.append.callLocal(handle, DataRow.of("bank_name_", "没有的银行", "amount_", 5));
        assertEquals("银行名称 没有的银行 的信息不存在！", svr.message());
        svr = FinanceServices.SvrAcBankInit.append.callLocal(handle, DataRow.of("bank_name_", bank, "amount_", 500.456));
        assertTrue(svr.isOk(), svr.message());
        svr = FinanceServices.SvrAcBankInit.append.callLocal(handle, DataRow.of("bank_name_", bank, "amount_", 1));
        assertTrue(svr.message().contains("已录入期初金额"), svr.message());

        svr = FinanceServices.SvrAcBankInit.search.callLocal(handle, DataRow.of("ym_", ym));
        assertTrue(svr.isOk(), svr.message());
        // The amount 500.456 is stored as 500.46, rounded to two places.
        assertEquals(500.46, svr.dataOut().getDouble("amount_"));
        // takeEffect takes no fields. The first call marks the pending row final_; the second
        // finds nothing left and says so.
        svr = FinanceServices.SvrAcBankInit.takeEffect.callLocal(handle, new DataRow());
        assertTrue(svr.isOk(), svr.message());
        assertEquals(true, object("select final_ from ac_bank_init where corp_no_=? and bank_name_=?", corp, bank));
        svr = FinanceServices.SvrAcBankInit.takeEffect.callLocal(handle, new DataRow());
        assertEquals("没有需要生效的期初明细！", svr.message());
    }

    @Test
    void invoiceRecordAddedWithLines() throws Exception {
        String invoiceNo = "INV" + Utils.getNumRandom(8);
        // Posts a VR-type invoice of 113 at a tax rate of 0.13.
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmInvoiceInfo.appendInvoice",
                java.util.Map.of("tb", "VR", "ObjName_", "某客户", "InvoiceNo_", invoiceNo, "Amount_", "113",
                        "TaxRate_", "0.13", "Subject_", "服务费", "opera", "1"));
        // resp.uri() is the final address, so this expects the append to end on the modify page.
        assertTrue(resp.uri().toString().contains("FrmInvoiceInfo.modify"), resp.uri().toString());
        assertTrue(resp.body().contains(invoiceNo), resp.body());
        String tbNo = (String) object("select TBNo_ from t_invoice_h where CorpNo_=? and InvoiceNo_=?", TestServer.CORP_NO,
                invoiceNo);
        // The stored bill number starts with IV even though the type sent was VR.
        assertTrue(tbNo.startsWith("IV"), tbNo);

        // a line of 5 at 22.6, tax split out of the amount at the head's rate
        TestServer.post(client, "/forms/FrmInvoiceInfo.appendBody",
                java.util.Map.of("subject", "咨询", "oriUP", "22.6", "num", "5", "remark", ""));
        assertEquals(0, new java.math.BigDecimal("113").compareTo((java.math.BigDecimal) object(
                "select Amount_ from t_invoice_h where CorpNo_=? and TBNo_=?", TestServer.CORP_NO, tbNo)));
        assertEquals(0, new java.math.BigDecimal("13").compareTo((java.math.BigDecimal) object(
                "select Tax_ from t_invoice_h where CorpNo_=? and TBNo_=?", TestServer.CORP_NO, tbNo)));
        // Two body lines are expected after one appendBody, so one line must already exist from
        // the invoice append itself.
        assertEquals(2L, ((Number) object("select count(*) from t_invoice_b where CorpNo_=? and TBNo_=?",
                TestServer.CORP_NO, tbNo)).longValue());
    }

    @Test
    void invoiceTypeRequired() throws Exception {
        // An empty tb must make the append page show its empty-type message.
        String page = TestServer.get(client, "/forms/FrmInvoiceInfo.appendInvoice?tb=").body();
        assertTrue(page.contains("发票类型不允许为空"), page);
    }

    @Test
    void exchangeAdjustmentApprovedAndDeletedFromItsPage() throws Exception {
        String bank = "汇差银行" + Utils.getNumRandom(4);
        // The append form is posted with opera=add, and the new row is then found by its random
        // bank name.
        TestServer.post(client, "/forms/FrmBankExchangeAdjust.append", java.util.Map.of("BankCode_", bank,
                "AccCode_", "1300", "Subject_", "汇差", "AdjustAmount_", "8", "opera", "add"));
        Object uid = object("select UID_ from t_bank_exchange_adjust where CorpNo_=? and BankCode_=?", TestServer.CORP_NO, bank);
        // Saves amount 9 and a new subject through the modify form, then reads the amount back
        // from the table.
        String page = TestServer.post(client, "/forms/FrmBankExchangeAdjust.modify?UID_=" + uid, java.util.Map.of("UID_", String.valueOf(uid),
                "BankCode_", bank, "AccCode_", "1300", "Subject_", "汇差调整", "AdjustAmount_", "9", "opera", "save")).body();
        assertTrue(page.contains("操作成功"), page);
        assertEquals(0, new java.math.BigDecimal("9").compareTo((java.math.BigDecimal) object(
                "select AdjustAmount_ from t_bank_exchange_adjust where UID_=?", uid)));
        // checkBoxName carries the UID_ to approve, and afterwards Final_ must read true.
        page = TestServer.post(client, "/forms/FrmBankExchangeAdjust.updateStatus",
                java.util.Map.of("checkBoxName", String.valueOf(uid), "opera", "true")).body();
        assertTrue(page.contains("审核成功"), page);
        assertEquals(true, object("select Final_ from t_bank_exchange_adjust where UID_=?", uid));

        page = TestServer.get(client, "/forms/FrmBankExchangeAdjust.delete?UID_=" + uid).body();
        assertTrue(page.contains("操作成功"), page);
        // After the delete the select finds no row, so object returns null.
        assertEquals(null, object("select UID_ from t_bank_exchange_adjust where UID_=?", uid));
        // nothing checked: nothing approved
        page = TestServer.post(client, "/forms/FrmBankExchangeAdjust.updateStatus", java.util.Map.of("opera", "true")).body();
        assertTrue(page.contains("您未选中需要审核的内容"), page);
    }

    @Test
    void defaultCurrencyCreatedAndAllDeleted() throws Exception {
        // A fresh corp number so the default currency and its delete-all touch no shared rows.
        String corp = "8" + Utils.getNumRandom(5);
        Handle handle = new Handle(new cn.cerc.db.core.SimpleSession(corp, TestServer.USER_CODE));
        // Both calls use a ServiceSign built from its name. appendDefault must create one
        // currencyh head and one currencyb line for CNY.
        ServiceSign svr = new ServiceSign("SvrCurrency.appendDefault").callLocal(handle, DataRow.of("currency_", "CNY"));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("CNY", object("select Code_ from currencyh where CorpNo_=?", corp));
        assertEquals(1L, ((Number) object("select count(*) from currencyb where CorpNo_=? and Code_='CNY'", corp)).longValue());
        // deleteAll takes the corp in corp_no_ and must leave no currencyb rows for it.
        svr = new ServiceSign("SvrCurrency.deleteAll").callLocal(handle, DataRow.of("corp_no_", corp));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(0L, ((Number) object("select count(*) from currencyb where CorpNo_=?", corp)).longValue());
    }

    @Test
    void bankLedgerComparedWithTheBooks() throws Exception {
        String bank = bankWithReceipt("AR" + Utils.getNumRandom(8));
        Handle handle = new Handle(TestServer.session());
        // Compares the bank ledger with the books for the current month.
        ServiceSign svr = FinanceServices.TAppBankAccDiffCheck.bankAccDiffCheck.callLocal(handle,
                DataRow.of("YM_", new Datetime().getYearMonth()));
        assertTrue(svr.isOk(), svr.message());
        DataSet out = svr.dataOut();
        // locate moves the cursor to the seeded bank's row, so the next getDouble reads that row's
        // end amount, 1200 from bankWithReceipt.
        assertTrue(out.locate("BankCode_", bank), out.json());
        assertEquals(1200.0, out.getDouble("BankEndAmount_"));
        // An empty YM_ must be refused with this message.
        svr = FinanceServices.TAppBankAccDiffCheck.bankAccDiffCheck.callLocal(handle, DataRow.of("YM_", ""));
        assertEquals("年月日不允许为空", svr.message());
    }

    @Test
    void transferDocumentPrintsAsPdf() throws Exception {
        String corp = TestServer.CORP_NO;
        String tbNo = "BM" + Utils.getNumRandom(10);
        // Seeds a BM transfer bill directly: a head of 300 with Status_ 0 for the test user, and
        // one line of 300.
        update("insert into APDeptH (CorpNo_,TB_,TBNo_,TBDate_,BankName_,DeptCode_,OriAmount_,Status_,Remark_,AppUser_) values (?,'BM',?,now(),'转出银行','',300,0,'调拨',?)",
                corp, tbNo, TestServer.USER_CODE);
        update("insert into APDeptB (CorpNo_,TBNo_,It_,OriAmount_,Subject_,Remark_) values (?,?,1,300,'资金调拨','')", corp, tbNo);
        HttpResponse<byte[]> pdf = client.send(java.net.http.HttpRequest
                .newBuilder(java.net.URI.create(TestServer.base() + "/forms/TFrmPaidBM.exportPdf?tbNo=" + tbNo)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        assertTrue(new String(pdf.body(), 0, 5).startsWith("%PDF"));
        // A body over 1000 bytes besides the PDF signature rules out an almost empty file.
        assertTrue(pdf.body().length > 1000);
    }
}
