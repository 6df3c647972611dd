/*
 * Drives the accounting server over HTTP with a signed-in client, and through local service calls
 * with a shared Handle, then checks the rows, pages and PDFs that come back. Accounts and vouchers
 * are made the way the pages make them. account() adds a first-level account, and newVoucher()
 * takes the number the add page moves to. saveLines() posts one debit and one credit line through
 * the voucher service, and updateStatus() posts the voucher. Other fixtures go straight into
 * tables through update(); send() hands a document to its accounting queue and draft() reads back
 * the draft line it produced. RUN is appended to codes and names so that each run's rows stay
 * apart from those of earlier runs.
 */
package com.sytenix.accounting;

import static com.sytenix.TestServer.freeAccountCode;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.FinanceServices;

/**
 * Details of the accounting, cash and trade cost jobs: a voucher printed from its phone page and as a PDF,
 * the default voucher templates of offsets and office supply receipts, the cash flow statement's net
 * figures, the captions of two pages, a line added to a bank change document and the gross margin.
 */
class AccountingCashDetailsTest {
    /**
     * Every row this class inserts carries this corp number in its corp column.
     */
    private static final String CORP = TestServer.CORP_NO;
    /**
     * The remainder of the clock in milliseconds by 1000000, between 0 and 999999 and not
     * zero-padded. For example, ...1700000123456 gives "123456", but ...1700000000042 gives "42".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static HttpClient client;
    private static Handle handle;

    @BeforeAll
    static void signIn() throws Exception {
        // The client keeps the sign-in for every get and post below, and the handle serves the
        // callLocal service calls. @BeforeAll runs once for the class, so both are static and
        // shared by all tests.
        client = TestServer.signedIn();
        handle = new Handle(TestServer.session());
    }

    @Test
    void voucherPrintedFromItsPhonePageHoldsItsLines() throws Exception {
        // Posts a 45 voucher with a new cash account on the debit side and a new income account on
        // the credit side.
        String tbNo = postedVoucher(account("现金", 0, false, "流动资产"), account("收入", 5, true, "营业收入"), "45");
        // The pattern takes the print link up to the next quote. Its query is HTML-escaped, so the
        // "&amp;" is turned back into "&" before the link is followed.
        Matcher link = Pattern.compile("TFrmAccBook\\.sendPrint\\?[^\"']*").matcher(get("/forms/TFrmAccBook.modify_phone?tbNo="
                + tbNo + "-1"));
        assertTrue(link.find(), "the phone page's print link");
        // Following the print link gives a page whose printFile link carries the key of the
        // generated PDF in group 1.
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=(\\w+)")
                .matcher(get("/forms/" + link.group().replace("&amp;", "&")));
        assertTrue(key.find());
        String pdf = TestServer.pdfText(client, "/forms/FrmSendPrint.printFile?printKey=" + key.group(1));
        // The PDF must hold the lines' summary "摘要" + RUN written by saveLines, and the 45 spelled
        // out in capital Chinese numerals.
        assertTrue(pdf.contains("摘要" + RUN) && pdf.contains("肆拾伍元整"), pdf);
    }

    @Test
    void voucherPdfShowsTheAmountsOfItsLines() throws Exception {
        String tbNo = postedVoucher(account("现金", 0, false, "流动资产"), account("收入", 5, true, "营业收入"), "37.5");
        // The voucher is addressed by its number and it=1. A 37.5 line must appear as "37.50", and
        // the totals row must show the same figure for both sides.
        String pdf = TestServer.pdfText(client, "/forms/TFrmAccBook.exportPdf?tbNo=" + tbNo + "&it=1");
        assertTrue(pdf.contains("37.50") && pdf.contains("合计： 37.50 37.50"), pdf);
    }

    @Test
    void offsetAndOfficeSupplyTemplatesPostTheirSides() throws Exception {
        // The trailing "S" keeps this number apart from the other "PR" + RUN numbers made
        // elsewhere.
        String pr = "PR" + RUN + "S";
        // The customer's account is 1122 and its object code is "ACSOC" + RUN. The offset draft's
        // receivable line is later expected to carry that object code.
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_) values (?,?,'冲抵客户',"
                + "'冲抵客户','1122',?,0)", CORP, "ACSC" + RUN, "ACSOC" + RUN);
        supplier("ACSS" + RUN, "2202");
        // The offset head names the supplier as obj_code_ and the customer as offset_code_, with
        // 40 as its amount. The single body line below repeats the 40.
        update("insert into t_arap_offseth (corp_no_,tb_no_,tb_,tb_date_,amount_,status_,final_,to_acc_,to_acc_no_,"
                + "offset_type_,obj_code_,offset_code_) values (?,?,'PR',now(),40,1,1,0,'',3,?,?)",
                CORP, pr, "ACSS" + RUN, "ACSC" + RUN);
        update("insert into t_arap_offsetb (corp_no_,tb_no_,it_,amount_) values (?,?,1,40)", CORP, pr);
        // Hands the offset document to the queue of its type in the effective state. The draft
        // lines checked next come from that call.
        send(TBType.PR, pr);
        // 应付冲应收: the payable goes down (debit), so does the receivable (credit)
        assertEquals("40.0000", draft("QueueAccSourcePR_APOffsetAR", pr, "2202", "dr_amount_"));
        assertEquals("40.0000", draft("QueueAccSourcePR_APOffsetAR", pr, "1122", "cr_amount_"));
        assertEquals("ACSOC" + RUN, draft("QueueAccSourcePR_APOffsetAR", pr, "1122", "obj_code_"));

        String au = "AU" + RUN + "S";
        supplier("ACSU" + RUN, "220209");
        // An office supply receipt of 36 bought from the new supplier, whose account is 220209.
        // Its one body line holds 3 pieces for 36.
        update("insert into t_office_supply_h (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,TOriAmount_,Remark_,Status_,Final_,"
                + "ToAcc_) values (?,?,'AU',curdate(),?,36,'',1,1,0)", CORP, au, "ACSU" + RUN);
        update("insert into t_office_supply_b (CorpNo_,TBNo_,It_,Num_,OriAmount_) values (?,?,1,3,36)", CORP, au);
        send(TBType.AU, au);
        // bought on credit: the supplier's payable grows
        assertEquals("36.0000", draft("QueueAccSourceAU_Default", au, "220209", "cr_amount_"));
    }

    @Test
    void cashPaidOutLowersTheNetCashFlow() throws Exception {
        // Imports the cash flow item list first, so that the codes A011 and A034 exist as rows of
        // the statement searched below.
        FinanceServices.SvrCashFlow.importNew.callLocal(handle, new DataRow()).elseThrow();
        String cash = account("现金", 0, false, "流动资产");
        String expense = account("费用", 5, false, "期间费用");
        // The current year-month. The voucher is dated today, so it falls in this month.
        String ym = new Datetime().getYearMonth();
        DataSet before = cashFlow(ym);
        String tbNo = newVoucher();
        // The expense account is debited and the cash account credited, each with 123.45. In
        // saveLines the credit line is It_ 2, so that is the cash line.
        saveLines(tbNo, expense, "123.45", cash, "123.45").elseThrow();
        // The cash flow code goes on the cash line before the voucher is posted, because posting
        // is the step that moves the statement.
        update("update AC_TranB set CashCode_='A009' where CorpNo_=? and TBNo_=? and It_=2", CORP, tbNo);
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        DataSet after = cashFlow(ym);
        // 经营活动产生的现金流量净额 and 现金及现金等价物净增加额 fall by the payment
        for (String code : new String[] { "A011", "A034" }) {
            // locate moves the cursor to the row with that code, so getDouble on the next line
            // reads it. Both the before set and the after set must hold the code.
            assertTrue(before.locate("Code_", code) && after.locate("Code_", code), code);
            // The after figure minus the before figure must be -123.45. The 0.001 tolerance
            // absorbs rounding in the double arithmetic.
            assertEquals(-123.45, after.getDouble("EndAmount_") - before.getDouble("EndAmount_"), 0.001, code);
        }
    }

    @Test
    void pagesCaptionTheirColumnsAndFields() throws Exception {
        String stock = account("库存", 0, false, "流动资产");
        // The product selection page of the stock account must label both its code and its name
        // fields.
        String page = get("/forms/TFrmAccType2.selectProduct?AccCode=" + stock);
        assertTrue(page.contains("<label for=\"Code_\">科目代码</label>") && page.contains("<label for=\"Name_\">科目名称"), page);
        page = get("/forms/TFrmAccType2.appendSuceesion?AccCode=" + stock);
        assertTrue(page.contains("<label for=\"AccCode_\">科目代码</label>"), page);
        // Reloads the default formulas, so that FrmAssetsFormula shows rows with their columns.
        FinanceServices.SvrAssetsFormula.reload.callLocal(handle, new DataRow()).elseThrow();
        page = get("/forms/FrmAssetsFormula");
        assertFalse(page.contains("setShortName"), page);
        assertTrue(page.contains(">状态</th>"), page);
    }

    @Test
    void lineAddedToABankChangeDocumentKeepsItsAmount() throws Exception {
        String ar = "AR" + RUN + "S";
        // An AR receipt head of 100 that is already effective. Its bank name is unique to this
        // run.
        update("insert into ARCashH (CorpNo_,TB_,TBNo_,TBDate_,ObjCode_,Amount_,OriAmount_,RemainAmount_,BankName_,Status_,"
                + "Final_,Currency_,ExRate_,ToAccNo_,Offset_,BE_,ToAcc_) values (?,'AR',?,curdate(),'C001',100,100,100,?,1,"
                + "1,'CNY',1,'',0,0,0)", CORP, ar, "ACS银行" + RUN);
        // The receipt's single line of 100, with subject 货款.
        update("insert into ARCashB (CorpNo_,TBNo_,It_,Amount_,BillAmount_,Subject_) values (?,?,1,100,0,'货款')", CORP, ar);
        get("/forms/TFrmPaidAR.changeARDetail?TBNo_=" + ar + "&It_=1");
        // Posts a correction of kind 金额错 (wrong amount) with a new amount of 90. This creates a
        // change document whose src_no_ is the receipt.
        TestServer.post(client, "/forms/TFrmPaidAR.changeData", Map.of("opera", "金额错", "newAmount", "90", "newSubject", "货款"));
        // The change document made for the receipt is found through its source number.
        String yd = value("select tb_no_ from cp_change_h where corp_no_=? and src_no_=?", CORP, ar);
        String page = get("/forms/FrmBankAdjust.modify?tbNo=" + yd);
        assertTrue(page.contains("javascript:appendFY()") && page.contains("<div id='append'"), page);
        TestServer.post(client, "/forms/FrmBankAdjust.appendBody", Map.of("subject", "手续费", "amount", "5"));
        // The added fee line keeps the amount as posted, so new_value_ reads "5".
        assertEquals("5", value("select new_value_ from cp_change_b where corp_no_=? and tb_no_=? and subject_='手续费'",
                CORP, yd));
    }

    @Test
    void saleCostDetailShowsTheGrossMarginInPercent() throws Exception {
        String part = "ACSP" + RUN;
        // A part unique to this run, so that the cost detail filtered by part_code_ shows only the
        // row below.
        update("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,'毛利件','M1','个')", CORP, part);
        // A BC row dated 2098-03-05 with num_ 3, inup_ 200 and amount_ 366.67.
        update("insert into t_shift_cost (corp_no_,tb_no_,it_,part_code_,tb_,tb_date_,type_,num_,inup_,lastup_,amount_,"
                + "cost_amount_,cost_stock_,costup_,obj_code_,sales_code_) values (?,?,1,?,'BC','2098-03-05',0,3,200,0,"
                + "366.67,0,0,0,'C1','admin')", CORP, "BC" + RUN + "S", part);
        String page = get("/forms/FrmSaleCostDetail?submit=1&TBDate_From=2098-03-01&TBDate_To=2098-03-31&part_code_=" + part);
        // 38.89% is what (3 × 200 − 366.67) / 600 = 233.33 / 600 gives.
        assertTrue(page.contains(">38.89%<"), page);
    }

    private static DataSet cashFlow(String ym) throws Exception {
        // Searches the statement of one year-month. elseThrow fails the test when the service
        // refuses.
        return FinanceServices.SvrCashFlowAmount.search.callLocal(handle, DataRow.of("YM_", ym)).elseThrow();
    }

    private static void supplier(String code, String accCode) throws Exception {
        // A supplier carrying the given account, with object code "O" + code and tax rate 13.
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,AccCode_,ObjCode_,Disable_,TaxRate_) "
                + "values (?,?,?,?,?,?,0,13)", CORP, code, "供应商" + code, "供应商" + code, accCode, "O" + code);
    }

    private static void send(TBType tb, String tbNo) throws Exception {
        // Sends the document with today's date in the effective state. The queue writes drafts to
        // ac_tran_draft, which draft() then reads.
        ITransferAcc.getBean(tb).sendToAccQueue(handle, tbNo, new FastDate(), tb, TbStateEnum.生效);
    }

    private static String draft(String source, String tbNo, String accCode, String field) throws Exception {
        // The field is joined into the SQL text, so callers pass column names only. At most one
        // value is read, for one source class, document and account.
        String found = value("select " + field + " from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=? "
                + "and acc_code_=?", CORP, source, tbNo, accCode);
        // A missing draft line fails here, and the message names the source class and the account.
        assertNotNull(found, source + " " + accCode);
        return found;
    }

    /** A new first-level account (4 digits the corp does not have yet). */
    private static String account(String name, int type, boolean drCr, String attribute) throws Exception {
        String code = freeAccountCode();
        // DrCr_ false makes a debit account and true a credit account, as the callers use it. The
        // name gets RUN appended, so it is unique to the run.
        FinanceServices.TAppAccType2.Append.callLocal(handle, DataRow.of("Code_", code, "Name_", name + RUN,
                "Type_", type, "DrCr_", drCr, "AccAttribute_", attribute)).elseThrow();
        return code;
    }

    private static String postedVoucher(String drAcc, String crAcc, String amount) throws Exception {
        String tbNo = newVoucher();
        // elseThrow makes a refused save fail the test before the voucher is posted.
        saveLines(tbNo, drAcc, amount, crAcc, amount).elseThrow();
        // The status page answers with JSON, in which "status":true marks a voucher that was
        // posted.
        assertTrue(updateStatus(tbNo, "1").contains("\"status\":true"));
        return tbNo;
    }

    /** A new voucher through the page's add button: the number the page goes on to edit. */
    private static String newVoucher() throws Exception {
        String query = TestServer.get(client, "/forms/TFrmAccBook.appendHead").uri().getQuery();
        // The query reads like "tbNo=<number>-1". The 5 skips "tbNo=", and the last '-' cuts off
        // the suffix. For example, "tbNo=AC123-1" gives "AC123".
        return query.substring(5, query.lastIndexOf('-'));
    }

    /** Saves a debit and a credit line on the voucher through the service route, as the voucher page does. */
    private static ServiceSign saveLines(String tbNo, String drAcc, String dr, String crAcc, String cr) throws Exception {
        DataSet dataIn = new DataSet();
        // Downloads the voucher head as the service holds it and copies it into the head of the
        // modify request. elseThrow stops here if the download fails.
        dataIn.head().copyValues(new DataSet().setJson(post("/services/TAppAccBook.download",
                Map.of("dataIn", "{\"head\":{\"TBNo_\":\"" + tbNo + "-1\"}}"))).elseThrow().head());
        dataIn.append().setValue("Pit_", 1).setValue("It_", 1).setValue("AccCode_", drAcc).setValue("DrCr_", false)
                .setValue("Amount_", dr).setValue("DrAmount_", dr).setValue("CrAmount_", 0).setValue("Desc_", "摘要" + RUN);
        dataIn.append().setValue("Pit_", 1).setValue("It_", 2).setValue("AccCode_", crAcc).setValue("DrCr_", true)
                .setValue("Amount_", cr).setValue("DrAmount_", 0).setValue("CrAmount_", cr).setValue("Desc_", "摘要" + RUN);
        // Wraps the service's JSON answer, so that callers can either assert on message() or call
        // elseThrow().
        return ServiceSign.of(new DataSet().setJson(post("/services/TAppAccBook.modify", Map.of("dataIn", dataIn.json()))));
    }

    private static String updateStatus(String tbNo, String status) throws Exception {
        // The voucher is addressed with "-1" appended to its number. The callers pass status "1"
        // to post it.
        return get("/forms/TFrmAccBook.updatStatus?tbNo=" + tbNo + "-1&status=" + status);
    }

    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params).body();
    }
}
