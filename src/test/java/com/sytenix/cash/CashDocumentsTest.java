/*
 * Exercises the cash documents of corp TestServer.CORP_NO and of fresh random corps: bank
 * transfers (APDeptH/APDeptB), receipts and payments (ARCashH/APCashH), their change documents
 * (cp_change_h/cp_change_b), monthly bank balances (BankAmount), invoices, exchange rates and
 * dashboard cards. Most steps go through form pages of one signed-in client, the rest call service
 * signs locally. Page flows carry state between requests: a step such as appendHead,
 * changeBMDetail or changeARDetail is fetched first, and the next appendBody, changeData or status
 * post names no document and acts on the one the step opened. Rows are seeded with update, often
 * under random numbers, and outcomes are read back through number and object.
 */
package com.sytenix.cash;

import static com.sytenix.TestServer.object;
import static com.sytenix.TestServer.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import com.sytenix.TestServer;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.sign.FinanceServices;

/**
 * The cash documents from their pages: transfers entered, confirmed and changed, receipts and payments
 * changed through the bank change documents, the bank balances rebuilt, and the dashboard figures.
 */
class CashDocumentsTest {
    /**
     * Main corp of the signed-in client; the bank(), transfer() and cashDocument() helpers all
     * write under it.
     */
    private static final String CORP = TestServer.CORP_NO;
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestServer.context();
        client = TestServer.signedIn();
    }

    /**
     * A null value, as from a query that finds no row, counts as 0. A check for 0.0 therefore
     * passes whether the month row is missing or holds zero.
     */
    private static double number(String sql, Object... args) throws Exception {
        Object v = object(sql, args);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    /**
     * Only the body is kept; the status code and final address are dropped.
     */
    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    private static HttpResponse<String> post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params);
    }

    /**
     * Encodes a value for a query string in UTF-8.
     */
    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Reads the current month's EndAmount_ of one bank in the main corp; the argument is matched
     * against BankCode_ exactly as passed.
     */
    private static double bankEnd(String bank) throws Exception {
        return number("select EndAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_=?", CORP,
                new Datetime().getYearMonth(), bank);
    }

    /** A bank account added from its page; gives its code. */
    private static String bank(String prefix) throws Exception {
        // The nanoTime suffix gives every call a new name, so the lookup by name below finds this
        // bank's row.
        String name = prefix + System.nanoTime();
        // opera 1 submits the append form; the account number is 6222 followed by eight random
        // digits.
        String page = post("/forms/TFrmBankInfo.append", Map.of("opera", "1", "Name_", name, "Type_", "0",
                "InitAmount_", "0", "AccountNo_", "6222" + Utils.getNumRandom(8))).body();
        // The success message quotes the new name; the code is then looked up by that name.
        assertTrue(page.contains("银行账户【" + name + "】添加成功"), page);
        return (String) object("select Code_ from scmbank where CorpNo_=? and Name_=?", CORP, name);
    }

    /** A transfer from one bank to another, entered in the two steps of its page; gives its number. */
    private static String transfer(String from, String to) throws Exception {
        get("/forms/TFrmPaidBM.appendStep1");
        // Step 2 is opened with the receiving bank and must link onward to appendHead with the
        // paying bank, compared without encoding; fetching that head step with the paying bank
        // creates the transfer.
        assertTrue(get("/forms/TFrmPaidBM.appendStep2?code=" + enc(to)).contains("TFrmPaidBM.appendHead?code=" + from));
        HttpResponse<String> resp = TestServer.get(client, "/forms/TFrmPaidBM.appendHead?code=" + enc(from));
        // The newest APDeptH row (highest UID_) whose BankName_ is the paying bank is taken as the
        // new transfer, and the final address must be its modify page.
        String tbNo = (String) object("select TBNo_ from APDeptH where CorpNo_=? and BankName_=? order by UID_ desc", CORP, from);
        assertTrue(resp.uri().toString().endsWith("TFrmPaidBM.modify?tbNo=" + tbNo), resp.uri().toString());
        // The receiving bank is stored in DeptCode_ of the head.
        assertEquals(to, object("select DeptCode_ from APDeptH where TBNo_=?", tbNo));
        return tbNo;
    }

    @Test
    void transferEnteredConfirmedAndItsAmountChanged() throws Exception {
        String to = bank("转入");
        String from = bank("转出");
        String tbNo = transfer(from, to);
        HttpResponse<String> resp;
        get("/forms/TFrmPaidBM.appendBody?amount=300");
        // appendBody carries no number: it adds a line of 300 to the transfer the last step
        // opened, and the head's OriAmount_ follows.
        assertEquals(300.0, number("select OriAmount_ from APDeptH where TBNo_=?", tbNo));
        // Confirming moves 300 out of the paying bank and into the receiving one in this month's
        // balances.
        assertTrue(post("/forms/TFrmPaidBM.modify", Map.of("status", "1")).body().contains("单据生效成功"));
        assertEquals(-300.0, bankEnd(from));
        assertEquals(300.0, bankEnd(to));
        // The list filtered with Status_=-2 must include the new transfer.
        assertTrue(get("/forms/TFrmPaidBM?submit=1&Status_=-2").contains(tbNo));
        // its print page leads back to the transfer
        assertTrue(get("/forms/TFrmPaidBM.sendPrint?tbNo=" + tbNo + "&status=1&tb=BM&printClassName=TRptPaidFY")
                .contains("href=\"TFrmPaidBM.modify\""));

        // a line changed: a transfer change document, which reposts both banks once confirmed
        get("/forms/TFrmPaidBM.changeBMDetail?TBNo_=" + tbNo + "&It_=1");
        resp = post("/forms/TFrmPaidBM.changeDataDetail", Map.of("opera", "金额录错", "newAmount", "250"));
        // The change document is found by its source number src_no_.
        String qm = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, tbNo);
        assertTrue(resp.uri().toString().contains("FrmBmChange.modify"), resp.uri().toString());
        assertTrue(get("/forms/FrmBmChange?submit=1").contains(qm));
        // Only confirming the change rewrites the line to 250 and reposts both banks, to −250 and
        // +250.
        assertTrue(post("/forms/FrmBmChange.modify?tbNo=" + qm, Map.of("status", "1")).body().contains("单据生效成功"));
        assertEquals(250.0, number("select OriAmount_ from APDeptB where TBNo_=? and It_=1", tbNo));
        assertEquals(-250.0, bankEnd(from));
        assertEquals(250.0, bankEnd(to));
    }

    @Test
    void transferFeeChangedMovesTheFeeBank() throws Exception {
        String bank = "费用银行" + Utils.getNumRandom(6);
        // Random numbers keep the transfer BM and its fee document FY apart from other runs.
        String bm = "BM" + Utils.getNumRandom(10), fy = "FY" + Utils.getNumRandom(10);
        // One head template for both documents, already confirmed and final at rate 1; each names
        // the other in ManageNo_. The BM head carries 300 into a receiving code built from the
        // bank name, the FY head carries 5 with none.
        String head = "insert into APDeptH (CorpNo_,TB_,TBNo_,TBDate_,BankName_,DeptCode_,OriAmount_,ExRate_,Status_,Final_,ManageNo_,ToAccNo_,Currency_) values (?,?,?,curdate(),?,?,?,1,1,1,?,'','CNY')";
        update(head, CORP, "BM", bm, bank, "转入" + bank, 300, fy);
        update(head, CORP, "FY", fy, bank, "", 5, bm);
        String line = "insert into APDeptB (CorpNo_,TBNo_,It_,OriAmount_,BankFee_,Subject_,Final_) values (?,?,?,?,?,'',1)";
        update(line, CORP, bm, 1, 300, false);
        update(line, CORP, bm, 2, 5, true);
        update(line, CORP, fy, 1, 5, false);
        // The bank starts the month with Out 305 and End −305, that is 300 + 5.
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_) values (?,?,?,0,0,305,-305)",
                CORP, new Datetime().getYearMonth(), bank);
        get("/forms/TFrmPaidBM.changeBMDetail?TBNo_=" + bm + "&It_=2");
        post("/forms/TFrmPaidBM.changeDataDetail", Map.of("opera", "手续费录错", "newAmount", "8"));
        String qm = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, bm);
        assertTrue(post("/forms/FrmBmChange.modify?tbNo=" + qm, Map.of("status", "1")).body().contains("单据生效成功"));
        // Confirming rewrites the FY head to 8 and takes the extra 3 from the bank: −305 − 3 =
        // −308.
        assertEquals(8.0, number("select OriAmount_ from APDeptH where TBNo_=?", fy));
        assertEquals(-308.0, bankEnd(bank));
    }

    /** An effective receipt (AR, ARCashH) or payment (AP, APCashH) of one line, counted in its bank. */
    private static String cashDocument(String tb, String bank, double amount) throws Exception {
        // tb is AR or AP and selects both the number prefix and the table pair, for example
        // ARCashH and ARCashB.
        String tbNo = tb + Utils.getNumRandom(10);
        // Status 1 and Final 1 make the document effective, with Amount_, OriAmount_ and
        // RemainAmount_ all equal to the amount and ToAccNo_ blank; changesRefused later fills
        // ToAccNo_ to show the refusal that follows.
        update("insert into " + tb + "CashH (CorpNo_,TB_,TBNo_,TBDate_,ObjCode_,Amount_,OriAmount_,RemainAmount_,BankName_,Status_,Final_,Currency_,ExRate_,ToAccNo_,Offset_,BE_,ToAcc_) values (?,?,?,curdate(),'C001',?,?,?,?,1,1,'CNY',1,'',0,0,0)",
                CORP, tb, tbNo, amount, amount, amount, bank);
        update("insert into " + tb + "CashB (CorpNo_,TBNo_,It_,Amount_,BillAmount_,Subject_) values (?,?,1,?,0,'货款')", CORP, tbNo, amount);
        // The bank's month row mirrors the document: a receipt of 100 gives In 100 and End 100, a
        // payment of 60 gives Out 60 and End −60.
        boolean in = "AR".equals(tb);
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_) values (?,?,?,0,?,?,?)",
                CORP, new Datetime().getYearMonth(), bank, in ? amount : 0, in ? 0 : amount, in ? amount : -amount);
        return tbNo;
    }

    @Test
    void receiptAndPaymentChangedThroughBankChangeDocuments() throws Exception {
        String bank = "变更银行" + Utils.getNumRandom(6);
        String ar = cashDocument("AR", bank, 100);
        get("/forms/TFrmPaidAR.changeARDetail?TBNo_=" + ar + "&It_=1");
        HttpResponse<String> resp = post("/forms/TFrmPaidAR.changeData", Map.of("opera", "金额错", "newAmount", "80", "newSubject", "货款"));
        assertTrue(resp.uri().toString().contains("FrmBankAdjust.modify"), resp.uri().toString());
        String yd = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, ar);
        // Confirming rewrites head, line and bank end to 80; a second confirmation is refused.
        assertTrue(post("/forms/FrmBankAdjust.modify?tbNo=" + yd, Map.of("status", "1")).body().contains("单据生效成功"));
        assertEquals(80.0, number("select Amount_ from ARCashH where TBNo_=?", ar));
        assertEquals(80.0, number("select Amount_ from ARCashB where TBNo_=?", ar));
        assertEquals(80.0, bankEnd(bank));
        assertTrue(post("/forms/FrmBankAdjust.modify?tbNo=" + yd, Map.of("status", "1")).body().contains("不可以重复确认单据！"));

        // a payment moved to last month leaves this month's bank movement
        String bank2 = "变更银行" + Utils.getNumRandom(6);
        String ap = cashDocument("AP", bank2, 60);
        // The first day of this month minus one day is the last day of last month, whatever day
        // the test runs.
        String lastDay = new Datetime().toMonthBof().inc(Datetime.DateType.Day, -1).getDate();
        // A head change posted directly, without first fetching a change page, naming the payment
        // and its new date.
        resp = post("/forms/TFrmPaidAP.changeDataHead", Map.of("opera", "日期错", "TBNo_", ap, "TBDate_", lastDay));
        yd = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, ap);
        // A change document made from a head change must not offer the appendFY() action.
        assertFalse(get("/forms/FrmBankAdjust.modify?tbNo=" + yd).contains("appendFY()"), "增加 only on a line change");
        assertTrue(post("/forms/FrmBankAdjust.modify?tbNo=" + yd, Map.of("status", "1")).body().contains("单据生效成功"));
        assertEquals(lastDay, object("select date_format(TBDate_,'%Y-%m-%d') from APCashH where TBNo_=?", ap));
        // Confirming moves the 60 out of this month's row into last month's; this month reads 0
        // whether the row is zeroed or gone.
        assertEquals(60.0, number("select OutAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_=?", CORP,
                new Datetime(lastDay).getYearMonth(), bank2));
        assertEquals(0.0, number("select OutAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_=?", CORP,
                new Datetime().getYearMonth(), bank2));
    }

    @Test
    void bankBalancesRebuiltAndCarriedForward() throws Exception {
        // A random corp starting with 7 keeps the rebuild away from the main corp's data; its
        // session is a super user.
        String corp = "7" + Utils.getNumRandom(5);
        Handle handle = new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
        String ym = new Datetime().getYearMonth();
        // The corp's AccInitYearMonth option is set to the month being rebuilt.
        OptionStore.setCorp(handle, "AccInitYearMonth", ym);
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,'K1','回算银行','CNY')", corp);
        // BankName_ holds the bank's name, not its code K1.
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,Amount_,OriAmount_,BankName_,Status_,Final_,Offset_) values (?,'AR','AR1',curdate(),200,200,'回算银行',1,1,0)", corp);
        // a receipt posted on a voucher (debit of the bank's account) raises the bank's local balance
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_,AccCode_) values (?,'K2','凭证银行','CNY','13000001')", corp);
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,Final_) values (?,'AC1',1,curdate(),1)", corp);
        // The voucher line is matched to bank K2 through AccCode_ 13000001.
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,AccCode_,DrCr_,DrAmount_,CrAmount_,Final_) values (?,'AC1',1,'13000001','0',300,0,1)", corp);
        // Rebuilt rows carry the bank's name in BankCode_, which is how the checks below query
        // them.
        ServiceSign svr = new ServiceSign("TAppTaskBankInfo.calBankYM").callLocal(handle, DataRow.of("YM", ym));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(300.0, number("select LocalEndAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_='凭证银行'", corp, ym));
        assertEquals(200.0, number("select InAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_='回算银行'", corp, ym));
        assertEquals(200.0, number("select EndAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_='回算银行'", corp, ym));

        String prior = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        // Last month closes with End 500 for a bank that has no scmbank row in this corp.
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_,EndExRate_) values (?,?,'上月银行',0,500,0,500,1)", corp, prior);
        // The carry forward gets an empty row and opens this month with that bank's InitAmount_
        // 500.
        svr = new ServiceSign("TAppTaskBankInfo.carryForwardBank").callLocal(handle, new DataRow());
        assertTrue(svr.isOk(), svr.message());
        assertEquals(500.0, number("select InitAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_='上月银行'", corp, ym));
    }

    @Test
    void transferAtAnotherRateMovesTheSameAmount() throws Exception {
        String to = bank("转入");
        String from = bank("转出");
        String tbNo = transfer(from, to);
        get("/forms/TFrmPaidBM.appendBody?amount=100");
        // ExRate_ 7 is written straight into the head before confirming; the receiving bank still
        // gets 100, not 700.
        update("update APDeptH set ExRate_=7 where TBNo_=?", tbNo);
        assertTrue(post("/forms/TFrmPaidBM.modify", Map.of("status", "1")).body().contains("单据生效成功"));
        assertEquals(100.0, bankEnd(to));
        // rebuilt from the transfers, in a corp of its own
        String corp = "8" + Utils.getNumRandom(5);
        Handle handle = new Handle(TestServer.session(corp));
        String ym = new Datetime().getYearMonth();
        OptionStore.setCorp(handle, "AccInitYearMonth", ym);
        // The USD bank K2 is the transfer's DeptCode_, and the rebuilt balance is keyed by its
        // name.
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,'K2','汇入银行','USD')", corp);
        update("insert into APDeptH (CorpNo_,TB_,TBNo_,TBDate_,BankName_,DeptCode_,OriAmount_,ExRate_,Status_,Final_) values (?,'BM','BM1',curdate(),'汇出银行','K2',100,7,1,1)", corp);
        ServiceSign svr = new ServiceSign("TAppTaskBankInfo.calBankYM").callLocal(handle, DataRow.of("YM", ym));
        assertTrue(svr.isOk(), svr.message());
        // The 100 at rate 7 is rebuilt as In 100 for the receiving bank, matching the confirmed
        // transfer above.
        assertEquals(100.0, number("select InAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_='汇入银行'", corp, ym));
    }

    @Test
    void foreignBankCarriedForwardAtItsCurrencysRate() throws Exception {
        String corp = "7" + Utils.getNumRandom(5);
        Handle handle = new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,'K2','美元银行','USD')", corp);
        // The currency's NewRate_ is 7 while last month closed at rate 6 with End 100; the carry
        // forward takes 7 as this month's rate and values 100 × 7 = 700 locally.
        update("insert into currencyh (CorpNo_,Code_,Name_,NewRate_) values (?,'USD','美元',7)", corp);
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,InitAmount_,InAmount_,OutAmount_,EndAmount_,EndExRate_) values (?,?,'美元银行',0,100,0,100,6)",
                corp, new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
        assertTrue(new ServiceSign("TAppTaskBankInfo.carryForwardBank").callLocal(handle, new DataRow()).isOk());
        String where = " from BankAmount where CorpNo_=? and YM_=? and BankCode_='美元银行'";
        assertEquals(7.0, number("select EndExRate_" + where, corp, new Datetime().getYearMonth()));
        assertEquals(700.0, number("select LocalEndAmount_" + where, corp, new Datetime().getYearMonth()));
    }

    @Test
    void dashboardShowsTheCorpsFigures() throws Exception {
        String corp = "6" + Utils.getNumRandom(5);
        Handle handle = new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
        // In this fresh corp this receipt with Offset_ 1 and OffsetStatus_ 0 is the only ARCashH
        // row, so the card counts 1.
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,Amount_,Status_,Offset_,OffsetStatus_) values (?,'AR','AR1',now(),50,1,1,0)", corp);
        DataSet card = new ServiceSign("SvrCardCashSummary.execute").callLocal(handle, new DataSet()).dataOut();
        assertTrue(card.locate("key_", "可冲账收款单"), card.json());
        assertEquals(1, card.getInt("value_"));
        // the customer owing most this month heads the receivables card
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesCode_) values (?,'C1','丁','丁公司',?)", corp, TestServer.USER_CODE);
        update("insert into ARAPamount (CorpNo_,YM_,TB_,ObjCode_,Currency_,EndAmount_) values (?,?,'AR','C1','CNY',800)", corp,
                new Datetime().getYearMonth());
        card = new ServiceSign("SvrCardARAmountTop.execute").callLocal(handle, new DataSet()).dataOut();
        assertEquals("丁公司", card.getString("key"), card.json());
        assertEquals(800.0, card.getDouble("value"));
        // A different random corp with no receipts reads 0 on the same card.
        Handle other = new Handle(new SimpleSession("5" + Utils.getNumRandom(5), TestServer.USER_CODE).setSuperUser(true));
        card = new ServiceSign("SvrCardCashSummary.execute").callLocal(other, new DataSet()).dataOut();
        assertTrue(card.locate("key_", "可冲账收款单"), card.json());
        assertEquals(0, card.getInt("value_"));
    }

    @Test
    void invoiceSummaryNetsSalesAgainstPurchasesWithItsDetail() throws Exception {
        String corp = "4" + Utils.getNumRandom(5);
        // A client of its own, so the summary sees only this corp's invoices.
        HttpClient own = clientOf(corp);
        // VR IV1 (1000, tax 130) and VP IV2 (600, tax 78) are status 1; VP IV3 (99, tax 9) is
        // status 0. The net row must read 1000 − 600 = 400 and 130 − 78 = 52, leaving IV3 out of
        // both.
        update("insert into t_invoice_h (CorpNo_,TB_,TBNo_,TBDate_,Amount_,Tax_,Status_) values (?,'VR','IV1',curdate(),1000,130,1),(?,'VP','IV2',curdate(),600,78,1),(?,'VP','IV3',curdate(),99,9,0)",
                corp, corp, corp);
        String ym = new Datetime().getYearMonth();
        String page = TestServer.get(own, "/forms/FrmCheckInvoice?submit=1&YMFrom=" + ym + "&YMTo=" + ym).body();
        // The exact HTML of the difference row is matched, including the alignment and data-field
        // attributes.
        assertTrue(page.contains(">差值</td><td align=\"right\" data-field=\"Amount_\">400</td><td align=\"right\" data-field=\"Tax_\">52<"), page);
        page = TestServer.get(own, "/forms/FrmCheckInvoice.showDetail?tb=VP&ymFrom=" + ym + "&ymTo=" + ym).body();
        // The VP detail lists IV2 and must not list the status 0 IV3.
        assertTrue(page.contains("IV2") && !page.contains("IV3"), page);
    }

    private static String setStatus(String url, int status) throws Exception {
        // Posts the status to the given modify page and returns the page text with the result
        // message.
        return post(url, Map.of("status", String.valueOf(status))).body();
    }

    @Test
    void transferLinesEditedAndItsStatusRules() throws Exception {
        String from = bank("转出");
        String tbNo = transfer(from, bank("转入"));
        String modify = "/forms/TFrmPaidBM.modify?tbNo=" + tbNo;
        // Confirming a transfer with no lines is refused.
        assertTrue(setStatus(modify, 1).contains("单身记录为空，不允许确认单据！"));
        get("/forms/TFrmPaidBM.appendBody?amount=10");
        get("/forms/TFrmPaidBM.appendBody?amount=20");
        String json = post("/forms/TFrmPaidBM.saveData", Map.of("data", "{\"head\":{\"Remark_\":\"调拨\"},\"body\":"
                + "[[\"It_\",\"Subject_\",\"OriAmount_\",\"Remark_\",\"BankFee_\"],[1,\"资金调拨\",15,\"\",false]]}")).body();
        assertTrue(json.contains("保存成功"), json);
        assertEquals(35.0, number("select OriAmount_ from APDeptH where TBNo_=?", tbNo));
        assertEquals("调拨", object("select Remark_ from APDeptH where TBNo_=?", tbNo));
        assertTrue(get("/forms/TFrmPaidBM.deleteBody?it=2").contains("删除成功"));
        assertEquals(15.0, number("select OriAmount_ from APDeptH where TBNo_=?", tbNo));

        // Confirming moves the 15 out of the paying bank.
        assertTrue(setStatus(modify, 1).contains("单据生效成功"));
        assertEquals(-15.0, bankEnd(from));
        // A confirmed transfer can be neither confirmed again nor voided directly.
        assertTrue(setStatus(modify, 1).contains("不可以重复确认单据！"));
        assertTrue(setStatus(modify, 3).contains("您不可以直接作废已生效的单据！"));
        // Undoing returns the bank to 0; a second undo is refused.
        assertTrue(setStatus(modify, 0).contains("单据撤销成功"));
        assertEquals(0.0, bankEnd(from));
        assertTrue(setStatus(modify, 0).contains("不可以重复撤消单据！"));
        // Only the undone transfer can be voided, after which confirming is refused and Status_
        // stays 3.
        assertTrue(setStatus(modify, 3).contains("单据作废成功"));
        assertTrue(setStatus(modify, 1).contains("不可以确认已作废单据！"));
        assertEquals(3.0, number("select Status_ from APDeptH where TBNo_=?", tbNo));
    }

    @Test
    void transferListExportedToExcel() throws Exception {
        String tbNo = transfer(bank("转出"), bank("转入"));
        String list = get("/forms/TFrmPaidBM?submit=1&Status_=-2");
        // The export link is found in the list page's HTML; &amp; is turned back into & before it
        // is requested.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("TFrmPaidBM\\.export\\?[^\"']*").matcher(list);
        assertTrue(m.find(), list);
        get("/forms/" + m.group().replace("&amp;", "&"));
        // Pending queue work is run so the export file row exists before it is read.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // The newest export row of this form gives the stored object key.
        String key = (String) object("select ObjectKey_ from s_export_file where CorpNo_=? and FuncCode_='TFrmPaidBM.export' order by UID_ desc", CORP);
        // The file is fetched under /oss/ with only the title part of the key percent-encoded.
        HttpResponse<byte[]> xls = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.base() + "/oss/"
                + key.replace("转帐单登记", enc("转帐单登记")))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, xls.statusCode());
        // The number is looked for as UTF-16LE bytes. Mapping both sides through ISO-8859-1 turns
        // every byte into one char, so String.contains searches the raw bytes.
        assertTrue(new String(xls.body(), StandardCharsets.ISO_8859_1)
                .contains(new String(tbNo.getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1)));
    }

    @Test
    void transferChangeDocumentLinesEditedAndReasonRequired() throws Exception {
        String tbNo = transfer(bank("转出"), bank("转入"));
        get("/forms/TFrmPaidBM.appendBody?amount=250");
        setStatus("/forms/TFrmPaidBM.modify?tbNo=" + tbNo, 1);
        get("/forms/TFrmPaidBM.changeBMDetail?TBNo_=" + tbNo + "&It_=1");
        // An empty reason is refused first, then a non-numeric amount.
        String page = post("/forms/TFrmPaidBM.changeDataDetail", Map.of("opera", "", "newAmount", "230")).body();
        assertTrue(page.contains("原因不允许为空！"), page);
        page = post("/forms/TFrmPaidBM.changeDataDetail", Map.of("opera", "改", "newAmount", "abc")).body();
        assertTrue(page.contains("金额必须是数字！"), page);
        // A valid change from 250 to 240 creates the change document.
        post("/forms/TFrmPaidBM.changeDataDetail", Map.of("opera", "改", "newAmount", "240"));
        String qm = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, tbNo);

        String json = post("/forms/FrmBmChange.saveData", Map.of("data", "{\"head\":{\"remark_\":\"改\"},\"body\":"
                + "[[\"it_\",\"subject_\",\"new_value_\",\"old_value_\"],[1,\"转账金额由250 -> 230\",\"230\",\"250\"]]}")).body();
        assertTrue(json.contains("保存成功"), json);
        assertEquals("230", object("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? and it_=1", CORP, qm));
        assertTrue(get("/forms/FrmBmChange.deleteBody?it=1").contains("删除成功"));
        assertTrue(setStatus("/forms/FrmBmChange.modify?tbNo=" + qm, 1).contains("单身记录为空，不允许确认单据！"));
        assertEquals(250.0, number("select OriAmount_ from APDeptH where TBNo_=?", tbNo));
    }

    @Test
    void bankChangeDocumentLinesAddedEditedAndDeleted() throws Exception {
        String ar = cashDocument("AR", "变更银行" + Utils.getNumRandom(6), 100);
        get("/forms/TFrmPaidAR.changeARDetail?TBNo_=" + ar + "&It_=1");
        post("/forms/TFrmPaidAR.changeData", Map.of("opera", "改", "newAmount", "90", "newSubject", "货款2"));
        String yd = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, ar);
        String lines = "select count(*) from cp_change_b where corp_no_=? and tb_no_=?";
        // Changing both the amount and the subject writes two change lines.
        assertEquals(2.0, number(lines, CORP, yd));
        // a line added by hand takes the next number
        post("/forms/FrmBankAdjust.appendBody", Map.of("subject", "手工行", "amount", "5"));
        // The line added by hand is numbered 3, after the two generated ones.
        assertEquals("手工行", object("select subject_ from cp_change_b where corp_no_=? and tb_no_=? and it_=3", CORP, yd));
        String json = post("/forms/FrmBankAdjust.saveData", Map.of("data", "{\"head\":{\"remark_\":\"改备注\"},\"body\":"
                + "[[\"it_\",\"subject_\",\"new_value_\",\"old_value_\"],[1,\"收款金额由100 -> 95\",\"95\",\"100\"]]}")).body();
        assertTrue(json.contains("保存成功"), json);
        assertEquals("改备注", object("select remark_ from cp_change_h where corp_no_=? and tb_no_=?", CORP, yd));
        assertEquals("95", object("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? and it_=1", CORP, yd));
        assertTrue(get("/forms/FrmBankAdjust.deleteBody?it=3").contains("删除成功"));
        assertEquals(2.0, number(lines, CORP, yd));
        // a line added with an amount changes the line's amount, and the document takes effect
        post("/forms/FrmBankAdjust.appendBody", Map.of("subject", "补行", "amount", "85"));
        assertTrue(setStatus("/forms/FrmBankAdjust.modify?tbNo=" + yd, 1).contains("单据生效成功"));
        // The receipt line takes the 85 of the added line, not the 90 of the change or the 95
        // saved above.
        assertEquals(85.0, number("select Amount_ from ARCashB where TBNo_=?", ar));
    }

    @Test
    void bankChangeDocumentSavesTheLineOfTheGivenNumber() throws Exception {
        String ar = cashDocument("AR", "变更银行" + Utils.getNumRandom(6), 100);
        get("/forms/TFrmPaidAR.changeARDetail?TBNo_=" + ar + "&It_=1");
        post("/forms/TFrmPaidAR.changeData", Map.of("opera", "改", "newAmount", "90", "newSubject", "货款2"));
        String yd = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, ar);
        String line = "select new_value_ from cp_change_b where corp_no_=? and tb_no_=? and it_=?";
        String first = (String) object(line, CORP, yd, 1);
        DataSet dataIn = new DataSet();
        // The head carries the change number and its tb_, read from cp_change_h.
        dataIn.head().setValue("tb_no_", yd).setValue("tb_", object("select tb_ from cp_change_h where tb_no_=?", yd));
        dataIn.append().setValue("it_", 2).setValue("subject_", "只改第2行").setValue("new_value_", "77").setValue("old_value_", "0");
        new ServiceSign("SvrBankAdjust.save").callLocal(new Handle(TestServer.session()), dataIn).elseThrow();
        assertEquals("77", object(line, CORP, yd, 2));
        assertEquals(first, object(line, CORP, yd, 1), "line 1 is left as it was");
    }

    /** A client signed in as the super user of a corp of its own. */
    private static HttpClient clientOf(String corp) throws Exception {
        // The main corp's test user is copied into the new corp as super user with the same
        // password, and the corp row is added before signing in.
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_) select ?,Code_,Name_,Password_,1 from sys_user where CorpNo_=? and Code_=?",
                corp, CORP, TestServer.USER_CODE);
        update("insert into sys_corp (CorpNo_,ShortName_,Name_) values (?,'测试','测试公司')", corp);
        HttpClient other = TestServer.client();
        TestServer.signIn(other, corp, TestServer.USER_CODE, TestServer.PASSWORD);
        return other;
    }

    @Test
    void bankOpeningBalancesFromTheirPage() throws Exception {
        String corp = "3" + Utils.getNumRandom(5);
        HttpClient own = clientOf(corp);
        // The option is set for the new corp before its opening balances are entered.
        OptionStore.setCorp(new Handle(new SimpleSession(corp, TestServer.USER_CODE)), "AccInitYearMonth", new Datetime().getYearMonth());
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,'K1','期初银行','CNY')", corp);
        String url = "/forms/FrmAcBankInit.append";
        // A blank bank name is refused before a non-numeric amount; only the third post is saved.
        assertTrue(TestServer.post(own, url, Map.of("opera", "1", "bank_name_", "", "amount_", "5")).body().contains("银行名称不允许为空！"));
        assertTrue(TestServer.post(own, url, Map.of("opera", "1", "bank_name_", "期初银行", "amount_", "abc")).body().contains("金额必须是数字！"));
        assertTrue(TestServer.post(own, url, Map.of("opera", "1", "bank_name_", "期初银行", "amount_", "500", "remark_", "期初")).body()
                .contains("期初数据录入成功"));
        String list = TestServer.get(own, "/forms/FrmAcBankInit").body();
        // The list shows the amount with two decimals.
        assertTrue(list.contains("期初银行") && list.contains("500.00"), list);
        // takeEffect sets final_ true; deleteAll removes the rows, so final_ then reads null.
        assertTrue(TestServer.get(own, "/forms/FrmAcBankInit.takeEffect").body().contains("期初金额生效成功！"));
        assertEquals(true, object("select final_ from ac_bank_init where corp_no_=?", corp));
        assertTrue(TestServer.get(own, "/forms/FrmAcBankInit.deleteAll").body().contains("删除成功！"));
        assertEquals(null, object("select final_ from ac_bank_init where corp_no_=?", corp));
        // Two rows are imported: the known bank is saved at 300 and the unknown one is reported by
        // name.
        String page = importSheet(own, "/forms/FrmAcBankInit.importExcel", "file", new String[] { "银行名称", "期初金额", "备注" },
                new String[][] { { "期初银行", "300", "导入" }, { "没有的银行", "5", "" } });
        assertTrue(page.contains("银行名称 没有的银行 的信息不存在！"), page);
        assertEquals(300.0, number("select amount_ from ac_bank_init where corp_no_=? and bank_name_='期初银行'", corp));
    }

    @Test
    void receivableTransferConfirmedIntoFeeDocuments() throws Exception {
        String from = "C" + Utils.getNumRandom(6);
        String to = "C" + Utils.getNumRandom(6);
        // Two customers of this user; the amount is moved from the first to the second.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,SalesCode_,ObjType_,TaxRate_) values (?,?,'甲','甲','CNY',0,?,'',0),(?,?,'乙','乙','CNY',0,?,'',0)",
                CORP, from, TestServer.USER_CODE, CORP, to, TestServer.USER_CODE);
        String cr = "CR" + Utils.getNumRandom(10);
        // A statement line of 1000 with no head row.
        update("insert into crbillb (CorpNo_,TBNo_,It_,Amount_,BillAmount_) values (?,?,1,1000,0)", CORP, cr);
        // offset_type_ 0 with a blank date; the new document is found by its obj_code_.
        HttpResponse<String> resp = post("/forms/FrmTranRP.appendSave",
                Map.of("obj_code_", from, "offset_type_", "0", "offset_code_", to, "tb_date_", "", "remark", "转"));
        String rp = (String) object("select tb_no_ from t_arap_offseth where corp_no_=? and obj_code_=?", CORP, from);
        assertTrue(resp.uri().toString().endsWith("modify?tbNo=" + rp), resp.uri().toString());
        assertEquals("转", object("select remark_ from t_arap_offseth where tb_no_=?", rp));
        // item is number`line`amount, taking 300 of the 1000 line; the head amount follows.
        post("/forms/FrmTranRP.appendBody", Map.of("item", cr + "`1`300"));
        assertEquals(300.0, number("select amount_ from t_arap_offseth where tb_no_=?", rp));

        String modify = "/forms/FrmTranRP.modify?tbNo=" + rp;
        assertTrue(setStatus(modify, 1).contains("单据生效成功"));
        // the amount leaves the one customer (RB) and reaches the other (RA), both confirmed
        String outNo = (String) object("select out_no_ from t_arap_offsetb where tb_no_=?", rp);
        String inNo = (String) object("select in_no_ from t_arap_offsetb where tb_no_=?", rp);
        // The out document is RB for the first customer and the in document RA for the second,
        // both at Status_ 1, the RA carrying 300.
        assertEquals(from, object("select DeptCode_ from APDeptH where TBNo_=? and TB_='RB' and Status_=1", outNo));
        assertEquals(to, object("select DeptCode_ from APDeptH where TBNo_=? and TB_='RA' and Status_=1", inNo));
        assertEquals(300.0, number("select OriAmount_ from APDeptH where TBNo_=?", inNo));
        assertTrue(setStatus(modify, 1).contains("不可以重复确认单据！"));
        // Without a customer code, selectCR is refused.
        ServiceSign svr = FinanceServices.SvrArApOffset.selectCR.callLocal(new Handle(TestServer.session()), new DataRow());
        assertEquals("客户代码不允许为空！", svr.message());
    }

    @Test
    void invoiceTakesStatementLinesEditedConfirmedAndUndone() throws Exception {
        String cus = "C" + Utils.getNumRandom(6);
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,ObjType_,TaxRate_) values (?,?,'丙','丙','CNY',0,'',0)", CORP, cus);
        String cr = "CR" + Utils.getNumRandom(10);
        update("insert into crbillh (CorpNo_,TBNo_,TBDate_,CusCode_,Status_,ManageNo_) values (?,?,curdate(),?,1,'')", CORP, cr, cus);
        // A confirmed statement line of 226 with tax 26 and IVAmount_ 0, not yet invoiced.
        update("insert into crbillb (CorpNo_,TBNo_,It_,Amount_,IVAmount_,Final_,Subject_,SrcNo_,Remark_,ARStatus_,IVNo_,TaxAmount_) values (?,?,1,226,0,1,'货款','','',0,'',26)",
                CORP, cr);
        String invoiceNo = "INV" + Utils.getNumRandom(8);
        // The invoice starts at amount 0 with tax rate 0.13.
        post("/forms/FrmInvoiceInfo.appendInvoice", Map.of("tb", "VR", "ObjCode_", cus, "ObjName_", "丙", "InvoiceNo_", invoiceNo,
                "Amount_", "0", "TaxRate_", "0.13", "Subject_", "货款", "opera", "1"));
        String tbNo = (String) object("select TBNo_ from t_invoice_h where CorpNo_=? and InvoiceNo_=?", CORP, invoiceNo);
        // The selectable lines are listed as number`line.
        assertTrue(get("/forms/FrmInvoiceInfo.selectBody?tbNo=" + tbNo + "&objCode=" + cus + "&tb=VR").contains(cr + "`1"));
        // Importing the line copies 226 into the invoice line and its 26 tax into the head.
        String page = post("/forms/FrmInvoiceInfo.importCRCP", Map.of("tbNo", tbNo, "tb", "VR", "checkBoxName", cr + "`1")).body();
        assertTrue(page.contains("导入完成"), page);
        assertEquals(226.0, number("select Amount_ from t_invoice_b where TBNo_=? and CRNo_=? and CRIt_=1", tbNo, cr));
        assertEquals(26.0, number("select Tax_ from t_invoice_h where TBNo_=?", tbNo));

        // The line is rewritten to 200 with tax 23, and the head amount becomes 200.
        String json = post("/forms/FrmInvoiceInfo.saveData", Map.of("data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"票备注\"},"
                + "\"body\":[[\"It_\",\"Remark_\",\"Subject_\",\"Amount_\",\"Tax_\",\"Num_\"],[1,\"\",\"货款\",200,23,1]]}")).body();
        assertTrue(json.contains("保存成功"), json);
        assertEquals(200.0, number("select Amount_ from t_invoice_h where TBNo_=?", tbNo));

        String modify = "/forms/FrmInvoiceInfo.modify?tbNo=" + tbNo;
        // Confirming writes 200 into the statement line's IVAmount_, and undoing sets it back to
        // 0.
        assertTrue(setStatus(modify, 1).contains("单据生效成功"));
        assertEquals(200.0, number("select IVAmount_ from crbillb where TBNo_=?", cr));
        assertTrue(setStatus(modify, 1).contains("不可以重复确认单据！"));
        assertTrue(setStatus(modify, 0).contains("单据撤销成功"));
        assertEquals(0.0, number("select IVAmount_ from crbillb where TBNo_=?", cr));

        // Deleting the only line leaves no lines and a head amount of 0.
        assertTrue(get("/forms/FrmInvoiceInfo.deleteBody?it=1").contains("删除成功"));
        assertEquals(0.0, number("select count(*) from t_invoice_b where TBNo_=?", tbNo));
        assertEquals(0.0, number("select Amount_ from t_invoice_h where TBNo_=?", tbNo));
    }

    /** Posts a sheet of these captions and rows (an .xls) to the import page, as its upload form does. */
    private static String importSheet(HttpClient with, String url, String field, String[] captions, String[][] rows) throws Exception {
        // The sheet is uploaded as data.xls under the given field, with importFile=true.
        return TestServer.upload(with, url, Map.of("importFile", "true"), field, "data.xls", TestServer.sheet(captions, rows))
                .body();
    }

    @Test
    void transfersImportedFromExcel() throws Exception {
        String from = bank("转出");
        String to = bank("转入");
        String ok = "M" + Utils.getNumRandom(8);
        String same = "M" + Utils.getNumRandom(8);
        String today = new Datetime().getDate();
        // Here the captions are field codes. The first two rows share one ManageNo_ and become one
        // transfer of 100 + 50 = 150 with two lines. The third pays and receives on the same bank
        // and is refused with its own message.
        String[] codes = { "ManageNo_", "DeptName_", "BankName_", "TBDate_", "DueDate_", "RemarkH_", "Subject_", "OriAmount_", "RemarkB_", "BankFee_" };
        String[][] rows = { { ok, to, from, today, today, "导入", "调拨一", "100", "", "否" },
                { ok, to, from, today, today, "导入", "调拨二", "50", "", "否" },
                { same, from, from, today, today, "", "同户", "10", "", "否" } };
        String page = importSheet(client, "/forms/TFrmPaidBM.importExcel", "file1", codes, rows);
        String tbNo = (String) object("select TBNo_ from APDeptH where CorpNo_=? and ManageNo_=?", CORP, ok);
        assertTrue(page.contains("导入成功！单号为:" + tbNo), page);
        assertEquals(150.0, number("select OriAmount_ from APDeptH where TBNo_=?", tbNo));
        assertEquals(to, object("select DeptCode_ from APDeptH where TBNo_=?", tbNo));
        assertEquals(2.0, number("select count(*) from APDeptB where TBNo_=?", tbNo));
        assertTrue(page.contains(String.format("管理编号 %s 导入失败，失败原因：付款账户 %s 与收款账户 %s 一致，不允许执行！", same, from, from)), page);
    }

    @Test
    void transferListColumnsChosen() throws Exception {
        transfer(bank("转出"), bank("转入"));
        String list = "/forms/TFrmPaidBM?submit=1&Status_=-2";
        // The custom grid is saved with no visible fields and the column disappears, then saved
        // with UpdateDate_ and it returns.
        assertTrue(get(list).contains("更新时间"));
        post("/forms/TFrmPaidBM.setCustomGrid", Map.of("opera", "save", "visibleFields", ""));
        assertTrue(!get(list).contains("更新时间"));
        post("/forms/TFrmPaidBM.setCustomGrid", Map.of("opera", "save", "visibleFields", "UpdateDate_"));
        assertTrue(get(list).contains("更新时间"));
    }

    @Test
    void invoiceCreatedFromAnApplication() throws Exception {
        DataSet in = new DataSet();
        in.head().setValue("TB_", "VP").setValue("ObjCode_", "S1").setValue("ObjName_", "供应商").setValue("TaxRate_", 0.13)
                .setValue("InvoiceNo_", "INV" + Utils.getNumRandom(8)).setValue("IFNo_", "IF1");
        in.append().setValue("It_", 1).setValue("Amount_", 113).setValue("Subject_", "材料").setValue("CPNo_", "CP1").setValue("CPIt_", 2);
        in.append().setValue("It_", 2).setValue("Amount_", 50).setValue("Tax_", 5).setValue("Subject_", "运费");
        ServiceSign svr = FinanceServices.SvrInvoiceInfo.createVRVP.callLocal(new Handle(TestServer.session()), in);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertEquals(163.0, number("select Amount_ from t_invoice_h where CorpNo_=? and TBNo_=? and TB_='VP' and Status_=0", CORP, tbNo));
        assertEquals(18.0, number("select Tax_ from t_invoice_h where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("CP1", object("select CRNo_ from t_invoice_b where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo));
    }

    @Test
    void invoiceTakesTheSourceLinesOfReceivedStatements() throws Exception {
        String cus = "C" + Utils.getNumRandom(6);
        String ra = "RA" + Utils.getNumRandom(10);
        String ar = "AR" + Utils.getNumRandom(10);
        String cr = "CR" + Utils.getNumRandom(10);
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_,ObjType_,TaxRate_) values (?,?,'戊','戊','CNY',0,'',0)", CORP, cus);
        update("insert into APDeptB (CorpNo_,TBNo_,It_,OriAmount_,Subject_) values (?,?,1,100,'服务费')", CORP, ra);
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_,Amount_) values (?,'AR',?,curdate(),1,1,100)", CORP, ar);
        update("insert into crbillh (CorpNo_,TBNo_,TBDate_,CusCode_,Status_,ManageNo_) values (?,?,curdate(),?,1,'')", CORP, cr, cus);
        update("insert into crbillb (CorpNo_,TBNo_,It_,Amount_,IVAmount_,Final_,Subject_,SrcTB_,SrcNo_,SrcIt_,Remark_,ARStatus_,IVNo_,TaxAmount_,ARNo_) values (?,?,1,100,0,1,'服务费','RA',?,1,'',1,'',0,?)",
                CORP, cr, ra, ar);
        String invoiceNo = "INV" + Utils.getNumRandom(8);
        HttpResponse<String> resp = post("/forms/FrmInvoiceInfo.appendInvoice", Map.of("tb", "VR", "ObjCode_", cus, "ObjName_", "戊",
                "InvoiceNo_", invoiceNo, "Amount_", "0", "TaxRate_", "0.13", "Subject_", "服务", "opera", "1"));
        assertTrue(resp.uri().toString().contains("FrmInvoiceInfo.selectDetail") && resp.body().contains(ra), resp.body());
        String tbNo = (String) object("select TBNo_ from t_invoice_h where CorpNo_=? and InvoiceNo_=?", CORP, invoiceNo);
        String page = post("/forms/FrmInvoiceInfo.importDetailCRCP", Map.of("tbNo", tbNo, "tb", "VR", "checkBoxName", cr + "`1`" + ra + "`1")).body();
        assertTrue(page.contains("导入完成"), page);
        assertEquals(100.0, number("select Amount_ from t_invoice_b where TBNo_=? and CRNo_=? and SrcNo_=?", tbNo, cr, ra));
    }

    @Test
    void exchangeRateEnteredMovesTheBankRateAndCurrencyDisabled() throws Exception {
        String corp = "2" + Utils.getNumRandom(5);
        Handle handle = new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,'K1','美元户','USD')", corp);
        update("insert into BankAmount (CorpNo_,YM_,BankCode_,EndAmount_,EndExRate_) values (?,?,'美元户',100,1)", corp, new Datetime().getYearMonth());
        // The currency is added first, then modified.
        assertTrue(FinanceServices.SvrCurrencyRate.append.callLocal(handle, DataRow.of("Code_", "USD", "Name_", "美元", "Point_", 2)).isOk());
        DataSet in = new DataSet();
        in.head().setValue("Code_", "USD").setValue("Name_", "美元").setValue("Point_", 2);
        // A rate of 0 is refused; setValue below changes the same appended line to 7.1.
        in.append().setValue("It_", 1).setValue("Rate_", 0).setValue("EffectDate_", new Datetime().getDate());
        assertEquals("汇率不允许小于等于0！", FinanceServices.SvrCurrencyRate.modify.callLocal(handle, in).message());
        in.setValue("Rate_", 7.1);
        ServiceSign svr = FinanceServices.SvrCurrencyRate.modify.callLocal(handle, in);
        assertTrue(svr.isOk(), svr.message());
        // The new rate also replaces the bank's EndExRate_ of 1 with 7.1.
        assertEquals(7.1, number("select NewRate_ from currencyh where CorpNo_=? and Code_='USD'", corp));
        assertEquals(7.1, number("select EndExRate_ from BankAmount where CorpNo_=? and BankCode_='美元户'", corp));
        svr = FinanceServices.SvrCurrencyRate.download.callLocal(handle, DataRow.of("Code_", "USD"));
        assertEquals(7.1, svr.dataOut().getDouble("Rate_"), svr.dataOut().json());
        // Disabling stores Disable_ true.
        assertTrue(FinanceServices.SvrCurrencyRate.updateDisable.callLocal(handle, DataRow.of("Code_", "USD", "Disable_", true)).isOk());
        assertEquals(true, object("select Disable_ from currencyh where CorpNo_=? and Code_='USD'", corp));
    }

    @Test
    void invoiceSignedOffTakesEffect() throws Exception {
        // A random corp starting with 11, signed in through its own client.
        String corp = "11" + Utils.getNumRandom(4);
        HttpClient own = clientOf(corp);
        // Sign-off is turned on for VR invoices, with one scheme whose single step is the test
        // user.
        update("insert into s_tb_options (CorpNo_,TB_,WorkFlowEnabled_) values (?,'VR',1)", corp);
        update("insert into wf_scheme (CorpNo_,TB_,It_,SchemeClass_,Condition_) values (?,'VR',1,'','')", corp);
        update("insert into wf_scheme_step (CorpNo_,SchemeUID_,It_,RuleClass_,Value_,Type_) select CorpNo_,UID_,1,'WorkflowUser',?,1 from wf_scheme where CorpNo_=?",
                TestServer.USER_CODE, corp);
        String invoiceNo = "INV" + Utils.getNumRandom(8);
        TestServer.post(own, "/forms/FrmInvoiceInfo.appendInvoice", Map.of("tb", "VR", "ObjName_", "某客户", "InvoiceNo_", invoiceNo,
                "Amount_", "0", "TaxRate_", "0.13", "Subject_", "服务费", "opera", "1"));
        String tbNo = (String) object("select TBNo_ from t_invoice_h where CorpNo_=? and InvoiceNo_=?", corp, invoiceNo);
        // Posting modify with no fields opens the invoice, so the appendBody that follows adds a
        // line of 113 × 1 to it.
        TestServer.post(own, "/forms/FrmInvoiceInfo.modify?tbNo=" + tbNo, Map.of());
        TestServer.post(own, "/forms/FrmInvoiceInfo.appendBody", Map.of("subject", "咨询", "oriUP", "113", "num", "1", "remark", ""));
        String page = TestServer.post(own, "/forms/FrmInvoiceInfo.modify?tbNo=" + tbNo, Map.of("status", "1")).body();
        // With sign-off on, confirming leaves the invoice at Status_ 2, not 1.
        assertEquals(2.0, number("select Status_ from t_invoice_h where TBNo_=?", tbNo), page);
        // A refusal without a remark is rejected; the agreement that follows sets Status_ to 1 and
        // shows in the sign-off record.
        page = TestServer.post(own, "/forms/FrmInvoiceInfo.check", Map.of("flowTBNo", tbNo, "flowIt", "1", "isAgree", "0", "flowRemark", "")).body();
        assertTrue(page.contains("请输入拒签备注！"), page);
        TestServer.post(own, "/forms/FrmInvoiceInfo.check", Map.of("flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "同意"));
        assertEquals(1.0, number("select Status_ from t_invoice_h where TBNo_=?", tbNo));
        page = TestServer.get(own, "/forms/FrmInvoiceInfo.showFlowRecord?TBNo=" + tbNo).body();
        assertTrue(page.contains("签核记录") && page.contains("同意"), page);
    }

    @Test
    void changesRefusedWhenNothingChangesOrTheDocumentMoved() throws Exception {
        String ar = cashDocument("AR", "变更银行" + Utils.getNumRandom(6), 100);
        get("/forms/TFrmPaidAR.changeARDetail?TBNo_=" + ar + "&It_=1");
        // Posting the line's own amount and subject is refused, since nothing changes.
        String page = post("/forms/TFrmPaidAR.changeData", Map.of("opera", "改", "newAmount", "100", "newSubject", "货款")).body();
        assertTrue(page.contains("没有需要变更的数据！"), page);
        // a receipt already in the books keeps its amount
        post("/forms/TFrmPaidAR.changeData", Map.of("opera", "改", "newAmount", "90", "newSubject", "货款"));
        // ToAccNo_ is set after the change is written; confirming is then refused and the amount
        // stays 100.
        update("update ARCashH set ToAccNo_='V1' where TBNo_=?", ar);
        String yd = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, ar);
        page = setStatus("/forms/FrmBankAdjust.modify?tbNo=" + yd, 1);
        assertTrue(page.contains(String.format("收款单：%s，已生成了会计凭证，无法进行变更！", ar)), page);
        assertEquals(100.0, number("select Amount_ from ARCashH where TBNo_=?", ar));

        // a transfer undone after its change was written is not changed
        String tbNo = transfer(bank("转出"), bank("转入"));
        get("/forms/TFrmPaidBM.appendBody?amount=80");
        setStatus("/forms/TFrmPaidBM.modify?tbNo=" + tbNo, 1);
        get("/forms/TFrmPaidBM.changeBMDetail?TBNo_=" + tbNo + "&It_=1");
        post("/forms/TFrmPaidBM.changeDataDetail", Map.of("opera", "改", "newAmount", "70"));
        // The transfer is undone after its change was written, so confirming the change is refused
        // and 80 stays.
        setStatus("/forms/TFrmPaidBM.modify?tbNo=" + tbNo, 0);
        String qm = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, tbNo);
        assertTrue(setStatus("/forms/FrmBmChange.modify?tbNo=" + qm, 1).contains("转账单不是生效状态，无法进行变更，请确认！"));
        assertEquals(80.0, number("select OriAmount_ from APDeptH where TBNo_=?", tbNo));
    }

    @Test
    void transferMovedToLastMonthByAHeadChange() throws Exception {
        String from = bank("转出");
        String tbNo = transfer(from, bank("转入"));
        get("/forms/TFrmPaidBM.appendBody?amount=40");
        setStatus("/forms/TFrmPaidBM.modify?tbNo=" + tbNo, 1);
        // The first day of this month minus one day gives last month's last day.
        String lastDay = new Datetime().toMonthBof().inc(Datetime.DateType.Day, -1).getDate();
        get("/forms/TFrmPaidBM.changeBMHead?TBNo_=" + tbNo);
        // The head change carries the new date and a new Remark_, both written when the change is
        // confirmed.
        HttpResponse<String> resp = post("/forms/TFrmPaidBM.changeDataHead", Map.of("opera", "日期错", "TBNo_", tbNo, "TBDate_", lastDay, "Remark_", "改期"));
        assertTrue(resp.uri().toString().contains("FrmBmChange.modify"), resp.uri().toString());
        String qm = (String) object("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, tbNo);
        assertTrue(setStatus("/forms/FrmBmChange.modify?tbNo=" + qm, 1).contains("单据生效成功"));
        assertEquals(lastDay, object("select date_format(TBDate_,'%Y-%m-%d') from APDeptH where TBNo_=?", tbNo));
        assertEquals("改期", object("select Remark_ from APDeptH where TBNo_=?", tbNo));
        // The 40 leaves this month's Out (0) for last month's (40).
        String out = "select OutAmount_ from BankAmount where CorpNo_=? and YM_=? and BankCode_=?";
        assertEquals(0.0, number(out, CORP, new Datetime().getYearMonth(), from));
        assertEquals(40.0, number(out, CORP, new Datetime(lastDay).getYearMonth(), from));
        // This month's end still reads −40 although its Out is now 0.
        assertEquals(-40.0, bankEnd(from));
    }
}
