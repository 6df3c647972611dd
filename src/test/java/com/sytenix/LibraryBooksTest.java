/*
 * Checks the books the program keeps. Each test writes rows straight into the database, runs a
 * service locally, posts a form or calls a book class, then reads the balances back with SQL. Most
 * tests make a fresh corp with corp(), so their rebuilt balances stay apart from other tests'
 * rows. books() adds the accounts, supplier and transfer mode that the receipt tests need, and
 * receipt() writes a confirmed receipt with one line. value returns text, so amounts are compared
 * as strings or parsed to doubles.
 */
package com.sytenix;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.IResetBook;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import com.sytenix.accounting.services.book.AccTaskBook;
import com.sytenix.accounting.services.book.CashAccTaskBook;
import com.sytenix.accounting.services.book.ItemAccTaskBook;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.book.data.AccAmountData;
import site.diteng.common.accounting.services.book.data.AccData;
import site.diteng.common.accounting.services.book.data.CashAccData;
import site.diteng.common.accounting.services.book.data.ItemAccData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * The books the library keeps, through the program: a bank account's ledger account, the payable of a
 * receipt on its statement, the receivable summary's totals, a document's way to the voucher books (its
 * amount, details and automatic voucher) and back (vouchers deleted by document and by summary voucher),
 * the rebuilds that start from the opening balances and count the movements before the month in them, a day's
 * vouchers posted again into the ledger balances, and the trade cost adjustment in the cost summary.
 */
class LibraryBooksTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * Not padded, unlike a six-digit form; the receivable test parses it back to a number.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    /**
     * The current year and month, the month each rebuild below runs for.
     */
    private static final String YM = new Datetime().getYearMonth();
    private static final String TODAY = new FastDate().getDate();
    /**
     * Used as both the code and the source class of the ac_type row written by books(), and as the
     * first part of each tbNos and accNos value the source pages take.
     */
    private static final String SOURCE = "QueueAccSourceAB_Default";

    @BeforeAll
    static void start() {
        TestServer.base();
    }

    // ---- master data and balances ----

    @Test
    void bankAccountTakesItsLedgerAccount() throws Exception {
        String bank = "BDF银行" + RUN;
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_,Used_) values (?,?,?,'CNY',1)", CORP, bank, bank);
        DataSet dataIn = new DataSet();
        // Only Name_ and AccCode_ are sent, and the check reads the bank back by Name_.
        dataIn.head().setValue("Name_", bank).setValue("AccCode_", "100201");
        // Posted as a service call with the dataset in JSON. The answer is a dataset in JSON whose
        // state decides isOk.
        String answer = TestServer.post(TestServer.signedIn(), "/services/TAppBankInfo.Modify",
                Map.of("dataIn", dataIn.json())).body();
        assertTrue(ServiceSign.of(new DataSet().setJson(answer)).isOk(), answer);
        assertEquals("100201", value("select AccCode_ from scmbank where CorpNo_=? and Name_=?", CORP, bank));
    }

    @Test
    void receiptOnItsStatementIsPayableOnce() throws Exception {
        Handle own = corp();
        // AccInitYearMonth is set to YM, the month rebuilt below.
        OptionStore.setCorp(own, "AccInitYearMonth", YM);
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_) values (?,'S1','供方','供方','CNY',0)",
                own.getCorpNo());
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,Currency_,TOriAmount_,"
                + "CashAmount_,Tax_) values (?,'AB1','AB','S1',curdate(),1,1,1,'CNY',100,0,0)", own.getCorpNo());
        update("insert into cpbillh (CorpNo_,TBNo_,SupCode_,TBDate_,Currency_,Amount_,Status_,Final_) "
                + "values (?,'CP1','S1',curdate(),'CNY',100,1,1)", own.getCorpNo());
        // The statement CP1 lists receipt AB1 for its full 100.
        update("insert into cpbillb (CorpNo_,TBNo_,It_,SrcTB_,SrcNo_,Amount_,AddAmount_,ReduceAmount_,Final_) "
                + "values (?,'CP1',1,'AB','AB1',100,0,0,1)", own.getCorpNo());
        ServiceSign svr = new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(own, DataRow.of("YM", YM));
        assertTrue(svr.isOk(), svr.message());
        String sql = "select %s from ARAPamount where CorpNo_=? and YM_=? and TB_='AP' and ObjCode_='S1'";
        // AddAmount_ of 100, not 200, shows that the receipt counts once even though its statement
        // lists it too. With no opening amount, EndAmount_ is also 100.
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "AddAmount_"), own.getCorpNo(), YM)));
        assertEquals(100.0, Double.parseDouble(value(String.format(sql, "EndAmount_"), own.getCorpNo(), YM)));
    }

    @Test
    void receivableSummaryTotalsReceivableAndPrepaid() throws Exception {
        // A month of 2016 picked by RUN; e.g. 678901 % 12 is 1, so 1 + 1 gives 201602.
        String ym = "2016" + String.format("%02d", 1 + Integer.parseInt(RUN) % 12);
        String sql = "insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_) values (?,?,?,?,'CNY',0)";
        update(sql, CORP, "BDF" + RUN + "A", "对账客户A", "对账客户A");
        update(sql, CORP, "BDF" + RUN + "B", "对账客户B", "对账客户B");
        sql = "insert into ARAPamount (CorpNo_,YM_,TB_,ObjCode_,Currency_,InitAmount_,AddAmount_,BillAmount_,EndAmount_) "
                + "values (?,?,'AR',?,'CNY',?,?,?,?)";
        update(sql, CORP, ym, "BDF" + RUN + "A", 100, 350, 350, 450);
        // Negative amounts are prepaid and appear as positive totals: B's -30 and -80 give opening
        // 30 and closing 80 prepaid, while A's 100 and 450 give the receivable totals.
        update(sql, CORP, ym, "BDF" + RUN + "B", -30, 0, -50, -80);
        // The search text BDF+RUN begins both customers' codes, so both rows are summed.
        String page = TestServer.post(TestServer.signedIn(), "/forms/TFrmCheckAR",
                Map.of("submit", "1", "YMFrom", ym, "YMTo", ym, "SearchText_", "BDF" + RUN)).body();
        assertTrue(page.contains("期末应收合计：<strong>450</strong>"), page);
        assertTrue(page.contains("期末预收合计：<strong>80</strong>"), page);
        assertTrue(page.contains("期初应收合计：<strong>100</strong>"), page);
        assertTrue(page.contains("期初预收合计：<strong>30</strong>"), page);
    }

    // ---- documents to the voucher books and back ----

    @Test
    void documentGoesToTheBooksWithItsAmountDetailsAndAutomaticVoucher() throws Exception {
        // Mode 1, so confirming a receipt makes its voucher at once.
        Handle own = books(1);
        receipt(own, "AB1", 113);
        receipt(own, "AB2", 226);
        for (String tbNo : new String[] { "AB1", "AB2" })
            ITransferAcc.getBean(TBType.AB, TBType.CP).sendToAccQueue(own, tbNo, new FastDate(), TBType.AB, TbStateEnum.生效);
        String corp = own.getCorpNo();
        String accNo = value("select ToAccNo_ from TranA2H where CorpNo_=? and TBNo_='AB1'", corp);
        assertNotNull(accNo, "自动抛转 makes the voucher on confirmation");
        assertEquals("1", value("select state_ from ac_source_data where corp_no_=? and tb_no_='AB1'", corp));
        assertEquals(accNo, value("select acc_no_ from ac_source_data where corp_no_=? and tb_no_='AB1'", corp));
        // The source row keeps the document's own amount, 113.
        assertEquals(113.0, Double.parseDouble(value("select amount_ from ac_source_data where corp_no_=? and tb_no_='AB1'", corp)));
        // The debit total equals AB1's 113, which shows AB2 went to a voucher of its own.
        assertEquals("113.0000", value("select sum(DrAmount_) from AC_TranB where CorpNo_=? and TBNo_=?", corp, accNo));
        // the voucher's details: its document, the template lines of its group and the lines it was made from
        String page = TestServer.get(client(corp), "/forms/FrmSourceRecords.details?acc_no_=" + accNo).body();
        assertTrue(page.contains("AB1") && page.contains("进货AB1"), "the document row: " + page);
        assertTrue(page.contains("={toriAmount}/(1+{taxRate})"), "the template lines: " + page);
        // 339 is 113 + 226, so its absence shows the details list only AB1's lines.
        assertTrue(page.contains("2202") && page.contains("113") && !page.contains("339"), "its own lines: " + page);
    }

    @Test
    void vouchersDeletedByDocumentAndBySummaryVoucher() throws Exception {
        // Mode 0, so sending the receipts makes no voucher; the page post below makes one for
        // both.
        Handle own = books(0);
        String corp = own.getCorpNo();
        receipt(own, "AB1", 113);
        receipt(own, "AB2", 226);
        for (String tbNo : new String[] { "AB1", "AB2" })
            ITransferAcc.getBean(TBType.AB, TBType.CP).sendToAccQueue(own, tbNo, new FastDate(), TBType.AB, TbStateEnum.生效);
        HttpClient client = client(corp);
        // The URL ends at state_=, and 0 or 1 is appended for the voucher-making post and the
        // deleting post.
        String list = "/forms/FrmSourceRecords?submit=1&tbType=AB&tb_state_=1&rule_=1&tb_date_from=" + TODAY
                + "&tb_date_to=" + TODAY + "&state_=";
        // the page posts each checked document as a tbNos value
        String form = "opera=0";
        for (String tbNo : new String[] { "AB1", "AB2" })
            form += "&tbNos=" + URLEncoder.encode(SOURCE + "`" + tbNo + "`" + TODAY, StandardCharsets.UTF_8);
        // The answer is not read; the database checks below show the outcome.
        client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + list + "0"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        String accNo = value("select acc_no_ from ac_source_data where corp_no_=? and tb_no_='AB2'", corp);
        // Both documents share one voucher number, the summary voucher.
        assertEquals(accNo, value("select acc_no_ from ac_source_data where corp_no_=? and tb_no_='AB1'", corp));
        // Deletes by voucher: SOURCE and the voucher number joined by a backquote.
        String page = TestServer.post(client, list + "1", Map.of("opera", "1", "accNos", SOURCE + "`" + accNo)).body();
        assertTrue(page.contains("操作成功！"), page);
        assertEquals("0", value("select count(*) from AC_TranH where CorpNo_=? and TBNo_=?", corp, accNo));
        // Every source row of the corp is back to no voucher number and state 0.
        assertEquals("0", value("select count(*) from ac_source_data where corp_no_=? and (acc_no_<>'' or state_<>0)", corp));
        // ToAcc_ is cleared on every receipt of the corp.
        assertEquals("0", value("select sum(ToAcc_) from TranA2H where CorpNo_=?", corp));

        // a voucher made by the legacy transfer carries the document number in BusNo_
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,Amount_,Status_,Final_,ToAcc_) values (?,'AR','AR1',curdate(),50,1,1,1)",
                corp);
        // AC9 points to AR1 only through BusNo_ and is not final.
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,BusNo_,TBDate_,Final_) values (?,'AC9',1,'AR1',curdate(),0)", corp);
        DataSet dataIn = new DataSet();
        dataIn.append().setValue("TBNo_", "AR1").setValue("TBType_", "AR");
        // elseThrow throws when the call fails, otherwise it yields the dataOut checked next.
        DataSet out = new ServiceSign("TAppTBToACC.deleteAcc").callLocal(own, dataIn).elseThrow();
        assertEquals("撤销并删除成功！", out.getString("Result_"));
        assertEquals("0", value("select count(*) from AC_TranH where CorpNo_=? and TBNo_='AC9'", corp));
        // Deleting the voucher also clears the document's ToAcc_ flag.
        assertEquals("0", value("select ToAcc_ from ARCashH where CorpNo_=? and TBNo_='AR1'", corp));
    }

    // ---- rebuilds and costs ----

    @Test
    void rebuildsStartFromTheOpeningBalances() throws Exception {
        Handle own = corp();
        String corp = own.getCorpNo();
        OptionStore.setCorp(own, "AccInitYearMonth", YM);
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_) values (?,'K1','期初行','CNY')", corp);
        // Opening balance of 800 for the bank named 期初行, the name the receipt below also uses.
        update("insert into ac_bank_init (corp_no_,ym_,bank_name_,amount_,final_) values (?,?,'期初行',800,1)", corp, YM);
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,TOriAmount_,BankName_) "
                + "values (?,'AB1','AB','S1',curdate(),1,1,0,100,'期初行')", corp);
        ServiceSign svr = new ServiceSign("TAppTaskBankInfo.calBankYM").callLocal(own, DataRow.of("YM", YM));
        assertTrue(svr.isOk(), svr.message());
        String sql = "select %s from BankAmount where CorpNo_=? and YM_=? and BankCode_='期初行'";
        assertEquals(800.0, Double.parseDouble(value(String.format(sql, "InitAmount_"), corp, YM)));
        // 800 opening less the receipt's 100 paid from that bank gives 700.
        assertEquals(700.0, Double.parseDouble(value(String.format(sql, "EndAmount_"), corp, YM)));

        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_) values (?,'C1','期初客户','期初客户','CNY',0)",
                corp);
        update("insert into ac_cr_init (corp_no_,ym_,cus_code_,amount_,final_) values (?,?,'C1',200,1)", corp, YM);
        svr = new ServiceSign("TAppTaskTranAR.calARYM").callLocal(own, DataRow.of("YM", YM));
        assertTrue(svr.isOk(), svr.message());
        // With no movement, the customer's end is its opening 200.
        assertEquals(200.0, Double.parseDouble(value("select EndAmount_ from ARAPamount where CorpNo_=? and YM_=? "
                + "and TB_='AR' and ObjCode_='C1'", corp, YM)));

        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_) values (?,'S2','期初厂商',"
                + "'期初厂商','CNY',13,0)", corp);
        update("insert into ac_cp_init (corp_no_,ym_,sup_code_,amount_,final_) values (?,?,'S2',300,1)", corp, YM);
        svr = new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(own, DataRow.of("YM", YM));
        assertTrue(svr.isOk(), svr.message());
        // Likewise the supplier ends at its opening 300.
        assertEquals(300.0, Double.parseDouble(value("select EndAmount_ from ARAPamount where CorpNo_=? and YM_=? "
                + "and TB_='AP' and ObjCode_='S2'", corp, YM)));
    }

    @Test
    void movementsBeforeTheMonthCountInTheRebuiltOpening() throws Exception {
        Handle own = corp();
        String corp = own.getCorpNo();
        update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Children_) values (?,'1001','现金',0,0)", corp);
        // One manager is shared by all three books of this corp.
        BatchManager manage = new BatchManager(own);
        ItemAccData item = new ItemAccData();
        item.setItemCode("P1");
        CashAccData cash = new CashAccData();
        cash.setCashCode("A01");
        // Map.of fixes no iteration order, so each book has to stand alone whatever order they run
        // in.
        Map<IResetBook, AccAmountData> books = Map.of(new AccTaskBook(), new AccData(), new ItemAccTaskBook(), item,
                new CashAccTaskBook(), cash);
        for (Map.Entry<IResetBook, AccAmountData> book : books.entrySet()) {
            book.getValue().setAccCode("1001");
            book.getValue().setAmount(40);
            book.getValue().setTbDate(new FastDate());
            // The calls go init, ready, enroll of the 40 dated today, reset, save, in that order
            // for each book.
            book.getKey().init(manage);
            book.getKey().ready();
            book.getKey().enroll(book.getValue(), true);
            book.getKey().reset();
            book.getKey().save();
        }
        assertEquals(40.0, Double.parseDouble(value("select EndAmount_ from AC_Amount2 where CorpNo_=? and AccCode_='1001'", corp)));
        assertEquals(40.0, Double.parseDouble(value("select end_amount_ from ac_accounting_amount where corp_no_=?", corp)));
        // Each book's table ends at 40 for account 1001.
        assertEquals(40.0, Double.parseDouble(value("select end_amount_ from ac_accounting_cash_amount where corp_no_=?", corp)));
    }

    @Test
    void dayOfVouchersPostedAgainIntoTheLedgerBalances() throws Exception {
        Handle own = corp();
        String corp = own.getCorpNo();
        update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Children_) values (?,'1001','现金',0,0),(?,'6001','收入',1,0)",
                corp, corp);
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,AccType_,Final_) values (?,'AC1',1,curdate(),0,1)", corp);
        // Voucher AC1: a debit of 60 to 1001 and a credit of 60 to 6001.
        update("insert into AC_TranB (CorpNo_,TBNo_,Pit_,It_,AccCode_,DrCr_,Amount_,Final_) values (?,'AC1',1,1,'1001',0,60,1),"
                + "(?,'AC1',1,2,'6001',1,60,1)", corp, corp);
        ServiceSign svr = new ServiceSign("TAppHistoryGetEveryday.Process").callLocal(own,
                DataRow.of("TB_", "AC", "TBDate_", new FastDate()));
        assertTrue(svr.isOk(), svr.message());
        String sql = "select EndAmount_ from AC_Amount2 where CorpNo_=? and YM_=? and AccCode_=?";
        assertEquals(60.0, Double.parseDouble(value(sql, corp, YM, "1001")));
        // Both accounts end at 60: 1001 from its debit line and 6001 from its credit line.
        assertEquals(60.0, Double.parseDouble(value(sql, corp, YM, "6001")));
    }

    @Test
    void tradeCostAdjustmentReachesTheCostSummary() throws Exception {
        String corp = corp().getCorpNo();
        update("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P1','调整件','T1','个')", corp);
        // The part's cost row for AB1: 10 units at 12, 120 in all.
        update("insert into t_shift_cost (corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,"
                + "cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) values (?,'AB1',1,'P1','AB',curdate(),1,10,12,12,"
                + "120,120,10,12,'S1','')", corp);
        HttpClient client = client(corp);
        // Adds an adjustment of 30 for P1 in YM.
        String page = TestServer.post(client, "/forms/FrmTradeCostAdjust.append", Map.of("opera", "append", "part_code_",
                "P1", "ym_", YM, "amount_", "30", "remark_", "运费")).body();
        assertTrue(page.contains("增加成本调整明细成功"), page);
        TestServer.get(client, "/forms/FrmCostTotal.costCalculate?ym=" + YM);
        // Run after the calculation request and before the reads, which see its results.
        QueueConsumers.runPending();
        String sql = "select %s from t_stock_cost_total where corp_no_=? and ym_=? and part_code_='P1'";
        assertEquals(30.0, Double.parseDouble(value(String.format(sql, "adjust_amount_"), corp, YM)));
        // 120 of cost plus the 30 adjustment gives 150.
        assertEquals(150.0, Double.parseDouble(value(String.format(sql, "amount_"), corp, YM)));
        // the part had no opening cost: its cost variance rate has no base, and the summary page still shows it
        page = TestServer.post(client, "/forms/FrmCostTotal", Map.of("ym_", YM, "submit", "search")).body();
        // The page must still list the part, with ∞ as its variance rate.
        assertTrue(page.contains("调整件") && page.contains("∞"), page);
    }

    /** A corp of its own, so its books touch no other test's. */
    private static Handle corp() throws Exception {
        // 5 followed by five random digits, e.g. 512345.
        String corp = "5" + Utils.getNumRandom(5);
        while (value("select CorpNo_ from sys_corp where CorpNo_=?", corp) != null) // taken by an earlier corp() of the run
            corp = "5" + Utils.getNumRandom(5);
        update("insert into sys_corp (CorpNo_,ShortName_,Name_) values (?,'账簿','账簿公司')", corp);
        // A super-user session of the new corp under the shared test user code.
        return new Handle(new SimpleSession(corp, TestServer.USER_CODE).setSuperUser(true));
    }

    /** A client signed in as the corp's super user. */
    private static HttpClient client(String corp) throws Exception {
        // Copies the test user's row from CORP into this corp with SuperUser_ 1 and the same
        // password, so signing in with TestServer.PASSWORD works.
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_) select ?,Code_,Name_,Password_,1 "
                + "from sys_user where CorpNo_=? and Code_=?", corp, CORP, TestServer.USER_CODE);
        HttpClient client = TestServer.client();
        TestServer.signIn(client, corp, TestServer.USER_CODE, TestServer.PASSWORD);
        return client;
    }

    /** A corp with the accounts of the receipts' template and a supplier, its receipts transferred by mode (1 自动抛转). */
    private static Handle books(int mode) throws Exception {
        Handle own = corp();
        String corp = own.getCorpNo();
        // The three accounts of the receipts' template; the supplier below points at 2202.
        for (String code : new String[] { "1403", "222101", "2202" })
            update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Children_) values (?,?,?,0,0)", corp, code, "科目" + code);
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,'S1','供方','供方','2202','',0)",
                corp);
        // Picks how the receipts are transferred to vouchers: the ac_type row whose code and
        // source class are both SOURCE carries the mode.
        update("insert into ac_type (corp_no_,code_,source_class_,transfer_mode_) values (?,?,?,?)", corp, SOURCE, SOURCE, mode);
        return own;
    }

    private static void receipt(Handle own, String tbNo, double amount) throws Exception {
        // A confirmed receipt of S1 at tax rate 0.13, with every amount equal to amount and Tax_
        // 0. ToAcc_ is 0 and ToAccNo_ is empty, so it is not yet on a voucher. Its remark, 进货
        // followed by the number, is what the details page shows.
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,TaxRate_,BoxAmount_,TOriAmount_,Amount_,Tax_,"
                + "Remark_,Status_,Final_,ToAcc_,ToAccNo_) values (?,?,'AB','S1',curdate(),0.13,?,?,?,0,?,1,1,0,'')",
                own.getCorpNo(), tbNo, amount, amount, amount, "进货" + tbNo);
        // A single line: one P1 at price amount.
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',1,?,?)",
                own.getCorpNo(), tbNo, amount, amount);
    }
}
