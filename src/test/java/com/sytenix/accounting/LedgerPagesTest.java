/*
 * Signs in once, then builds accounts through TAppAccType2.Append using free codes and
 * RUN-suffixed names. Vouchers are posted either through the voucher page's HTTP flow in post or
 * by direct inserts into AC_TranH and AC_TranB. The tests then open form pages over the signed-in
 * client, or call ledger services locally through the shared handle, and check page text, printed
 * PDF text, DataSet rows or table values. drillDown follows the first link to a named form, so
 * ledger pages are reached from the reports the way a user would reach them. Direct SQL targets
 * corp 100001, except the January test, which uses a session of its own.
 */
package com.sytenix.accounting;

import static com.sytenix.TestServer.freeAccountCode;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.admin.services.options.corp.CarryForwardAccSettings;
import site.diteng.common.sign.FinanceServices;

/**
 * The ledger pages the accounting menu and the reports link to: the P&L carry-over, the account summary
 * and its print, the object and item ledgers of the balance pages, and the vouchers of the 2008 reports.
 */
class LedgerPagesTest {
    /**
     * Six-digit suffix from the clock (millis % 1000000, zero-padded), so account names and
     * document numbers differ between runs.
     */
    private static final String RUN = String.format("%06d", System.currentTimeMillis() % 1000000);
    /**
     * The current year-month. Vouchers dated curdate() fall into it, which is why every page and
     * service query uses it as its period.
     */
    private static final String YM = new Datetime().getYearMonth();
    private static HttpClient client;
    private static Handle handle;

    @BeforeAll
    static void signIn() throws Exception {
        // Both the client and the handle are static and set once here, so all tests share one
        // login and one session.
        client = TestServer.signedIn();
        handle = new Handle(TestServer.session());
    }

    @Test
    void profitAndLossCarriedFromItsPage() throws Exception {
        // Checks that the accounting menu links to the carry-over page before the test uses that
        // page.
        assertTrue(get("/forms/TAcc").contains("href=\"FrmProfitLossCarry\""));
        String cash = account("LP现金", 0, false, "流动资产");
        String income = freeAccountCode();
        // The income account is appended here rather than through account because it also needs
        // PLAcc_ true.
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", income, "Name_", "LP收入" + RUN,
                "Type_", 5, "DrCr_", true, "PLAcc_", true, "AccAttribute_", "营业收入")).elseThrow();
        String profit = account("LP本年利润", 3, true, "所有者权益");
        // Points the corp's CarryForwardAccSettings option at the new profit account, so the
        // carry-over posts there.
        OptionStore.setCorp(handle, CarryForwardAccSettings.class.getSimpleName(), profit);
        // Debits cash 37 and credits income 37, so income holds 37 to carry over.
        post(cash, "37", income);

        String page = get("/forms/FrmProfitLossCarry?submit=submit&YM_=" + YM);
        assertTrue(page.contains("LP收入" + RUN) && page.contains("37"), page);
        page = get("/forms/FrmProfitLossCarry.carryForward");
        assertTrue(page.contains("损益结转完成"), page);
        // The carry-over voucher debits income 37 to clear the credit. Its header must have
        // AccType_ 3, and the profit account must end the month at 37.
        String accNo = value("select TBNo_ from AC_TranB where CorpNo_='100001' and AccCode_=? and DrAmount_=37", income);
        assertEquals("3", value("select AccType_ from AC_TranH where CorpNo_='100001' and TBNo_=?", accNo));
        assertEquals(37.0, Double.parseDouble(value("select EndAmount_ from AC_Amount2 where CorpNo_='100001' "
                + "and YM_=? and AccCode_=?", YM, profit)));
        // Reopened without a query, the page lists the carry-over voucher and no longer lists the
        // income account.
        page = get("/forms/FrmProfitLossCarry");
        assertTrue(page.contains(accNo) && !page.contains("LP收入" + RUN), page);
    }

    @Test
    void accountSummaryShownAndPrinted() throws Exception {
        assertTrue(get("/forms/TAcc").contains("href=\"FrmAccBookAll\""));
        String cash = account("LP库存", 0, false, "流动资产");
        String income = account("LP收益", 5, true, "营业收入");
        post(cash, "58", income);
        // Level 4, with one month and a code range limited to the cash account, keeps the summary
        // to the one account just posted.
        String page = get("/forms/FrmAccBookAll?submit=submit&level=4&StartYM_=" + YM + "&EndYM_=" + YM
                + "&StartCode_=" + cash + "&EndCode_=" + cash);
        assertTrue(page.contains("LP库存" + RUN) && page.contains("58"), page);
        // Takes the print key from the sendPrint link and accepts the & written either plain or as
        // &amp;.
        Matcher print = Pattern.compile("FrmAccBookAll\\.sendPrint\\?service=[\\w.]+&(?:amp;)?key=(\\w+)").matcher(page);
        assertTrue(print.find(), page);
        // The print hub page carries a printKey, and that key fetches the PDF whose text is
        // checked.
        String hub = get("/forms/FrmAccBookAll.sendPrint?service=SvrAccBookAll.search&key=" + print.group(1));
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=(\\w+)").matcher(hub);
        assertTrue(key.find(), hub);
        String pdf = TestServer.pdfText(client, "/forms/FrmSendPrint.printFile?printKey=" + key.group(1));
        assertTrue(pdf.contains(cash) && pdf.contains("58"), pdf);
        assertEquals(2, pdf.split("科目名称").length, pdf); // the page's column heads, once
    }

    @Test
    void objectAndItemLedgersOpenFromTheBalancePages() throws Exception {
        String debt = account("LP往来", 0, false, "流动资产");
        String income = account("LP项目收入", 5, true, "营业收入");
        String tbNo = "ACLP" + RUN;
        String obj = "OLP" + RUN;
        String item = "PLP" + RUN;
        // Posted header (Status_ 1, Final_ 1) for 73. The debit line carries ObjCode_ and the
        // credit line ItemCode_, so each ledger has one line to show.
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,curdate(),'AC',2,1,1,73,73)", tbNo);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ObjCode_,Final_) "
                + "values ('100001',?,1,1,?,'0',73,73,0,?,1)", tbNo, debt, obj);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ItemCode_,Final_) "
                + "values ('100001',?,1,2,?,'1',73,0,73,?,1)", tbNo, income, item);
        // Recomputes the month's object and item balances, so the balance pages have rows for the
        // new codes to link from.
        new ServiceSign("SvrObjAccAmount.calObjAccYM").callLocal(handle, DataRow.of("YM", YM)).elseThrow();
        new ServiceSign("SvrItemAccAmount.calItemAccYM").callLocal(handle, DataRow.of("YM", YM)).elseThrow();

        String period = "&StartYM_=" + YM + "&EndYM_=" + YM + "&StartCode_=" + debt + "&EndCode_=" + debt;
        // The object balance page is filtered to the object and to the account's code range, and
        // its first link is followed to the object ledger.
        String ledger = drillDown(get("/forms/FrmObjBookAll?submit=1&ObjCode_=" + obj + period), "FrmObjSubsidiaryLedger");
        assertTrue(ledger.contains(tbNo) && ledger.contains("73") && ledger.contains("LP往来" + RUN), ledger);
        period = "&StartYM_=" + YM + "&EndYM_=" + YM + "&StartCode_=" + income + "&EndCode_=" + income;
        ledger = drillDown(get("/forms/FrmItemBookAll?submit=1&ItemCode_=" + item + period), "FrmItemSubsidiaryLedger");
        assertTrue(ledger.contains(tbNo) && ledger.contains("73") && ledger.contains("LP项目收入" + RUN), ledger);
    }

    @Test
    void objectAndItemLedgersListUnpostedLinesOfAccountsWithOnlyOlderAmounts() throws Exception {
        String debt = account("LP旧往来", 0, false, "流动资产");
        String obj = "OLQ" + RUN;
        String item = "PLQ" + RUN;
        String old = new Datetime().inc(Datetime.DateType.Year, -2).getYearMonth();
        // The only stored balances are 5 in each amount table, two years back. The current month
        // has just the unposted voucher below, with Status_ 0 and Final_ 0.
        update("insert into ac_accounting_obj_amount (corp_no_,ym_,acc_code_,code_,end_amount_) values ('100001',?,?,?,5)",
                old, debt, obj);
        update("insert into ac_accounting_amount (corp_no_,ym_,acc_code_,code_,end_amount_) values ('100001',?,?,?,5)",
                old, debt, item);
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,curdate(),'AC',2,0,0,9,9)", "ACLQ" + RUN);
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ObjCode_,ItemCode_,"
                + "Final_) values ('100001',?,1,1,?,'0',9,9,0,?,?,0)", "ACLQ" + RUN, debt, obj, item);
        // IsPosting true is sent with both codes, and each service must still list the unposted
        // voucher.
        DataRow in = DataRow.of("StartYM_", YM, "EndYM_", YM, "StartCode_", debt, "EndCode_", debt, "IsPosting", true,
                "ObjCode_", obj, "ItemCode_", item);
        assertTrue(new ServiceSign("SvrObjSubsidiaryLedger.search").callLocal(handle, in).elseThrow().locate("TBNo_",
                "ACLQ" + RUN));
        assertTrue(new ServiceSign("SvrItemSubsidiaryLedger.search").callLocal(handle, in).elseThrow().locate("TBNo_",
                "ACLQ" + RUN));
    }

    @Test
    void ledgersOfJanuaryStartTheYearAtZero() throws Exception {
        // A separate corp, "7" plus the last five digits of RUN (for RUN 123456 it is 723456), so
        // its accounts and 2023–2024 rows can't mix with corp 100001.
        Handle corp = new Handle(TestServer.session("7" + RUN.substring(RUN.length() - 5)));
        OptionStore.setCorp(corp, "AccGeneralInitYearMonth", "202301");
        update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Level_) values (?,'1122','应收',0,0)", corp.getCorpNo());
        // last December's debits must not seed this year's 本年累计
        update("insert into AC_Amount2 (CorpNo_,YM_,AccCode_,DrAmount_,CrAmount_,EndAmount_) values (?,'202312','1122',50,0,50)",
                corp.getCorpNo());
        // The same December debit of 50 is set in the object and item balance tables.
        update("insert into ac_accounting_obj_amount (corp_no_,ym_,acc_code_,code_,dr_amount_,cr_amount_,end_amount_) values (?,'202312','1122','OJ1',50,0,50)",
                corp.getCorpNo());
        update("insert into ac_accounting_amount (corp_no_,ym_,acc_code_,code_,dr_amount_,cr_amount_,end_amount_) values (?,'202312','1122','PJ1',50,0,50)",
                corp.getCorpNo());
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values (?,'ACJN1',1,'2024-01-10','AC',2,1,1,9,9)", corp.getCorpNo());
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ObjCode_,ItemCode_,"
                + "Final_) values (?,'ACJN1',1,1,'1122','0',9,9,0,'OJ1','PJ1',1)", corp.getCorpNo());
        DataRow in = DataRow.of("StartYM_", "202401", "EndYM_", "202401", "StartCode_", "1122", "EndCode_", "1122",
                "ObjCode_", "OJ1", "ItemCode_", "PJ1");
        // For each of the three ledgers, the last row must be the 本年累计 line, showing January's 9
        // and not 50 + 9 = 59.
        for (String service : new String[] { "SvrSubsidiaryLedger", "SvrObjSubsidiaryLedger", "SvrItemSubsidiaryLedger" }) {
            DataSet ledger = new ServiceSign(service + ".search").callLocal(corp, in).elseThrow();
            ledger.last();
            assertEquals("本年累计", ledger.getString("Desc_"), service + ledger.json());
            assertEquals(9.0, ledger.getDouble("DrAmount_"), service + ledger.json());
        }
    }

    @Test
    void assistLedgerShowsEveryObjectOfTheMonth() throws Exception {
        String debt = account("LP多对象", 0, false, "流动资产");
        String income = account("LP多对象收入", 5, true, "营业收入");
        String tbNo = "ACMO" + RUN;
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,Status_,Final_,DrAmount_,CrAmount_) "
                + "values ('100001',?,1,curdate(),'AC',2,1,1,30,30)", tbNo);
        String sql = "insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,DrAmount_,CrAmount_,ObjCode_,Final_) "
                + "values ('100001',?,1,?,?,?,?,?,?,?,1)";
        // Two debit lines for different objects, 10 and 20, balanced by one 30 credit line with no
        // object.
        update(sql, tbNo, 1, debt, "0", 10, 10, 0, "OMA" + RUN);
        update(sql, tbNo, 2, debt, "0", 20, 20, 0, "OMB" + RUN);
        update(sql, tbNo, 3, income, "1", 30, 0, 30, "");
        // With IsObj true, the ledger gives one row per account and object, coded account-object,
        // and each row keeps its own amount.
        DataSet ledger = FinanceServices.SvrSubsidiaryLedger.search.callLocal(handle, DataRow.of("StartYM_", YM,
                "EndYM_", YM, "StartCode_", debt, "EndCode_", debt, "IsObj", true)).elseThrow();
        assertTrue(ledger.locate("Code_", debt + "-OMA" + RUN), ledger.json());
        assertEquals(10.0, ledger.getDouble("DrAmount_"));
        assertTrue(ledger.locate("Code_", debt + "-OMB" + RUN), ledger.json());
        assertEquals(20.0, ledger.getDouble("DrAmount_"));
    }

    @Test
    void vouchersOfTheLegacyReportsFigure() throws Exception {
        String cash = account("LP备用金", 0, false, "流动资产");
        String income = account("LP杂项收入", 5, true, "营业收入");
        String tbNo = post(cash, "46", income);
        // The legacy account-book report for the current month must link through to a document
        // list that shows the posted voucher and its 46.
        String report = get("/forms/TSchAccBookAll?rootCode=" + cash + "&YM=" + YM);
        String documents = drillDown(report, "TWebAccDocuments");
        assertTrue(documents.contains(tbNo) && documents.contains("46"), documents);
        get("/forms/TSchAccBookAll?rootCode=" + cash + "&YM=" + new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth());
        // The yearly expense report takes the first four characters of YM as the year and must
        // also lead to the voucher.
        documents = drillDown(get("/forms/TSchExpenses2?rootCode=" + cash + "&year=" + YM.substring(0, 4)), "TWebAccDocuments");
        assertTrue(documents.contains(tbNo), documents);
    }

    /** Follows the first link of the page to the form named. */
    private static String drillDown(String page, String form) throws Exception {
        // Captures the href value from the form name and its '?' up to the closing quote. The
        // HTML's &amp; is turned back into & before the request.
        Matcher link = Pattern.compile("href=\"(" + form + "\\?[^\"]+)\"").matcher(page);
        assertTrue(link.find(), page);
        return get("/forms/" + link.group(1).replace("&amp;", "&"));
    }

    private static String account(String name, int type, boolean drCr, String attribute) throws Exception {
        // Takes a code no account uses yet and appends the account with the RUN-suffixed name, so
        // reruns don't clash.
        String code = freeAccountCode();
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", name + RUN,
                "Type_", type, "DrCr_", drCr, "AccAttribute_", attribute)).elseThrow();
        return code;
    }

    /** A voucher made and posted as the voucher page does: debit drAcc, credit crAcc. */
    private static String post(String drAcc, String amount, String crAcc) throws Exception {
        // The voucher number is the query text after its first five characters, up to the last
        // '-'. The -1 suffix is added back wherever the voucher is addressed.
        String query = TestServer.get(client, "/forms/TFrmAccBook.appendHead").uri().getQuery();
        String tbNo = query.substring(5, query.lastIndexOf('-'));
        // Downloads the new voucher's head and copies it into a fresh DataSet, so the modify call
        // carries the head the server created.
        DataRow head = new DataSet().setJson(TestServer.post(client, "/services/TAppAccBook.download",
                Map.of("dataIn", "{\"head\":{\"TBNo_\":\"" + tbNo + "-1\"}}")).body()).elseThrow().head();
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head);
        // DrCr_ false marks the debit line and true the credit line, which matches the '0' and '1'
        // used in the direct inserts above.
        dataIn.append().setValue("Pit_", 1).setValue("It_", 1).setValue("AccCode_", drAcc).setValue("DrCr_", false)
                .setValue("Amount_", amount).setValue("DrAmount_", amount).setValue("CrAmount_", 0)
                .setValue("Desc_", "LP" + RUN);
        dataIn.append().setValue("Pit_", 1).setValue("It_", 2).setValue("AccCode_", crAcc).setValue("DrCr_", true)
                .setValue("Amount_", amount).setValue("DrAmount_", 0).setValue("CrAmount_", amount)
                .setValue("Desc_", "LP" + RUN);
        TestServer.post(client, "/services/TAppAccBook.modify", Map.of("dataIn", dataIn.json()));
        // Status 1 posts the voucher, and the JSON reply must report success before the voucher
        // number is returned.
        assertTrue(get("/forms/TFrmAccBook.updatStatus?tbNo=" + tbNo + "-1&status=1").contains("\"status\":true"));
        return tbNo;
    }

    private static String get(String path) throws Exception {
        // Returns only the response body from the shared signed-in client.
        return TestServer.get(client, path).body();
    }
}
