/*
 * Tests payable and receivable forms end to end against a signed-in test server: each test seeds
 * rows through SQL updates, drives a form over HTTP with the shared client, then checks the
 * returned page or the database. The client is set once before all tests, and every seeded key
 * carries the RUN suffix so that repeated runs do not collide. YM, the current year-month, fixes
 * the period that the seeded rows and the form queries share.
 */
package com.sytenix.ap;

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

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.queue.QueueConsumers;

/**
 * Details of the payable and receivable jobs: the batch export of the suppliers' details over the months,
 * the column choice of the payment offset work list, the total of a customer's amounts incurred and a
 * received bill settled with a cost.
 */
class ApArDetailsTest {
    private static final String CORP = TestServer.CORP_NO;
    /**
     * The last six digits of the clock in milliseconds, so a clock ending in 678901 gives codes
     * such as "AAS678901".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    /**
     * Read as yyyyMM, as the substring split further down shows.
     */
    private static final String YM = new Datetime().getYearMonth();
    private static HttpClient client;

    /**
     * Every test relies on the client signed in here, and the get helper reads it too.
     */
    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
    }

    @Test
    void batchExportOfSupplierDetailsHoldsTheMonthsReceipts() throws Exception {
        // Dating the receipt on the month's last day checks that the export reaches the end of the
        // month and not just its start.
        String sup = "AAS" + RUN, abNo = "AB" + RUN + "S", day = new Datetime().toMonthEof().getDate();
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_) values (?,?,?,?,'CNY',13,0)",
                CORP, sup, "批量商" + RUN, "批量商" + RUN);
        update("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,'垫片','M3','个')", CORP, "AASP" + RUN);
        update("insert into TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,Currency_,ExRate_,TOriAmount_,"
                + "Remark_) values (?,?,'AB',?,?,1,1,1,'CNY',1,88,'')", CORP, abNo, sup, day);
        update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) "
                + "values (?,?,1,?,'垫片','M3','个',1,88,88)", CORP, abNo, "AASP" + RUN);
        // The balance row's added 88 matches the receipt's total of 88 for the same supplier and
        // month.
        update("insert into ARAPamount (CorpNo_,YM_,ObjCode_,TB_,Currency_,InitAmount_,AddAmount_,EndAmount_) "
                + "values (?,?,?,'AP','CNY',0,88,88)", CORP, YM, sup);
        String page = get("/forms/TFrmCheckAP?submit=search&SearchText_=" + sup + "&YMFrom=" + YM + "&YMTo=" + YM);
        // Takes the export link's query up to the closing quote, so the page must carry the link
        // for this supplier.
        Matcher link = Pattern.compile("TFrmCheckAP\\.batchExportAPDetailed\\?[^\"']*").matcher(page);
        assertTrue(link.find(), page);
        get("/forms/" + link.group().replace("&amp;", "&"));
        // The export runs as a queued job, so the pending jobs are run here before its record is
        // looked up.
        QueueConsumers.runPending();
        // The newest export record for this function, by descending UID_, is the one the link just
        // made.
        String key = value("select ObjectKey_ from s_export_file where CorpNo_=? and FuncCode_=? order by UID_ desc limit 1",
                CORP, "TFrmCheckAP.batchExportAPDetailed");
        assertNotNull(TestServer.storedSheet(client, key).findCell(abNo), "the receipt of the month's last day");
    }

    @Test
    void offsetWorkListColumnsChosen() throws Exception {
        // Dated today, the row falls inside the list's date range built below.
        update("insert into APCashH (CorpNo_,TB_,TBNo_,TBDate_,ObjCode_,Amount_,OriAmount_,RemainAmount_,BankName_,Status_,"
                + "Final_,Offset_,OffsetStatus_,Currency_,ExRate_) values (?,'AP',?,curdate(),?,50,50,50,'冲账行',1,1,1,0,"
                + "'CNY',1)", CORP, "AP" + RUN + "S", "AAO" + RUN);
        String list = "/forms/FrmAPOffsetWork?submit=1&TBDate_From=" + new Datetime().getDate() + "&TBDate_To="
                + new Datetime().getDate();
        assertTrue(get(list).contains("原币金额"));
        assertTrue(get("/forms/FrmAPOffsetWork.setCustomGrid").contains("value=\"Amount_\""));
        // The saved visible fields leave out Amount_, so the amount column heading checked before
        // must drop from the list.
        TestServer.post(client, "/forms/FrmAPOffsetWork.setCustomGrid", Map.of("opera", "save", "visibleFields",
                "CusSalesCode,SalesCode_"));
        assertFalse(get(list).contains("原币金额"));
    }

    @Test
    void amountsIncurredTotalLeavesOutTheTotalRow() throws Exception {
        String cus = "AAC" + RUN, crNo = "CR" + RUN + "S";
        update("insert into crbillh (CorpNo_,TBNo_,CusCode_,Currency_,TBDate_,Status_) values (?,?,?,'CNY',?,1)",
                CORP, crNo, cus, YM.substring(0, 4) + "-" + YM.substring(4) + "-01"); // in YM, whatever curdate()
        // The two items add up to 1130 + 565 = 1695; a total row summed in as well would double
        // this to 3390.
        update("insert into crbillb (CorpNo_,TBNo_,It_,SrcTB_,SrcNo_,Subject_,AddAmount_,ReduceAmount_) values "
                + "(?,?,1,'BC','BCA1','货款',1130,0),(?,?,2,'BC','BCA2','货款',565,0)", CORP, crNo, CORP, crNo);
        String page = get("/forms/FrmTranCRBill.showAmountIncurred?cusCode=" + cus + "&ymFrom=" + YM + "&ymTo=" + YM
                + "&objType=0");
        assertTrue(page.contains("总金额：<strong>1695</strong>"), page);
    }

    @Test
    void receivedBillSettledLessItsCost() throws Exception {
        String bill = "AAB" + RUN;
        update("insert into t_ar_bill (corp_no_,tb_number_,process_mode_,amount_,bill_type_,exchange_rate_,currency_,"
                + "receive_date_,begin_date_,expire_date_) values (?,?,0,5000,0,1,'CNY',curdate(),curdate(),curdate())", CORP, bill);
        // The settlement splits the bill's 5000 into 4980 received and a cost of 20, with no
        // interest.
        String page = TestServer.post(client, "/forms/FrmBillAR.settleAccounts?tb_number_=" + bill, Map.of("opera",
                "settle", "receive_date_", new Datetime().getDate(), "amount_", "4980", "interest_", "0", "cost_", "20",
                "settle_code_", "1002", "cost_code_", "6603", "exchange_rate_", "1")).body();
        // Settling moves the bill from mode 0 to mode 1 and records only the 4980 received as its
        // processed amount.
        assertEquals("1", value("select process_mode_ from t_ar_bill where corp_no_=? and tb_number_=?", CORP, bill), page);
        assertEquals("4980.0000", value("select process_amount_ from t_ar_bill where corp_no_=? and tb_number_=?", CORP,
                bill));
        // its voucher: bank 4980 and cost 20 against the bill's 5000
        for (String acc : new String[] { "1002", "1121", "6603" })
            update("insert into AccType2 (CorpNo_,Code_,Name_,DrCr_,Children_,AssistControl_) select ?,?,?,0,0,0 from dual "
                    + "where not exists (select 1 from AccType2 where CorpNo_=? and Code_=?)", CORP, acc, "科目" + acc, CORP, acc);
        // Builds the voucher of the settlement, and the bill's acc_no_ joins it to its lines in
        // AC_TranB.
        page = get("/forms/FrmBillAR.createAccBook?tb_number_=" + bill);
        assertEquals("5000.0000", value("select b.CrAmount_ from t_ar_bill t inner join AC_TranB b on b.CorpNo_=t.corp_no_ "
                + "and b.TBNo_=t.acc_no_ where t.corp_no_=? and t.tb_number_=? and b.AccCode_='1121'", CORP, bill), page);
    }

    /**
     * Returns just the response body, with the shared signed-in client.
     */
    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }
}
