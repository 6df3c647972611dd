package site.diteng.common.fpl.services;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.client.ServiceSign;
import com.sytenix.TestServer;
import site.diteng.common.sign.FinanceServices;

/**
 * Jobs of the logistics edition (server.fpl_original on): finished waybills go into payable and receivable
 * statements, show in the statements' detail and the supplier/customer books, sum up by department and month;
 * drivers are found in the address book.
 */
class FplJobsTest {
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000, 36).toUpperCase();
    private static final String SUP = "FS" + RUN;
    private static final String CUS = "FC" + RUN;
    private static final String TODAY = LocalDate.now().toString();
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        client = TestServer.signedIn();
        System.setProperty("server.fpl_original", "true");
        update("INSERT INTO cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesMode_,Currency_,ObjType_,Disable_,Final_) VALUES ('100001',?,?,?,0,'CNY','10021001',0,1)",
                CUS, "货主" + RUN, "货主" + RUN);
        update("INSERT INTO supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) VALUES ('100001',?,?,?,'CNY')", SUP,
                "承运商" + RUN, "承运商" + RUN);
        update("INSERT INTO p_cargo_order (corp_no_,cargo_no_,cus_code_) VALUES ('100001',?,?)", "CG" + RUN, CUS);
        waybill("W1", 4, 300, 450);
        waybill("W2", 4, 200, 260);
        waybill("W3", 2, 50, 80);
    }

    @AfterAll
    static void stop() {
        System.clearProperty("server.fpl_original");
    }

    private static void waybill(String no, int status, double freight, double invoice) throws Exception {
        update("INSERT INTO p_arrange_car (corp_no_,tb_no_,cargo_no_,delivery_status_,ar_status_,sup_code_,arrange_date_,"
                + "freight_amount_,invoice_amount_,num_,unload_pound_list_,dept_code_) VALUES ('100001',?,?,?,0,?,now(),?,?,1,12,?)",
                no + RUN, "CG" + RUN, status, SUP, freight, invoice, "FD" + RUN);
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> resp = TestServer.get(client, path);
        assertEquals(200, resp.statusCode(), path + ": " + resp.body());
        assertFalse(resp.body().contains("执行出错"), path + ": " + resp.body());
        return resp.body();
    }

    private static Handle handle() {
        return new Handle(TestServer.session());
    }

    /** The statement import of the statement form: one waybill line, confirmed at once. */
    private static ServiceSign importWaybill(ServiceSign sign, String objField, String objCode, String tbNo,
            String waybill) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue(objField, objCode).setValue("TBDate_", TODAY).setValue("Status_", "是")
                .setValue("ManageNo_", "M" + RUN);
        if (tbNo != null)
            dataIn.head().setValue("TBNo_", tbNo);
        dataIn.append().setValue("SrcTB_", "TC").setValue("SrcNo_", waybill).setValue("Subject_", "运费");
        return sign.callLocal(handle(), dataIn);
    }

    @Test
    void waybillsOnAPayableStatement() throws Exception {
        ServiceSign svr = importWaybill(FinanceServices.SvrTranCPBill.importExcel, "SupCode_", SUP, null, "W1" + RUN);
        assertTrue(svr.isOk(), svr.message());
        String cpNo = svr.dataOut().head().getString("TBNo_");
        assertEquals("300.0000", value("select Amount_ from cpbillb where CorpNo_='100001' and TBNo_=? and SrcNo_=?",
                cpNo, "W1" + RUN));
        assertEquals(cpNo, value("select bill_cp_no_ from p_arrange_car where corp_no_='100001' and tb_no_=?", "W1" + RUN));
        assertEquals("1", value("select Status_ from cpbillh where CorpNo_='100001' and TBNo_=?", cpNo));
        svr = importWaybill(FinanceServices.SvrTranCPBill.importExcel, "SupCode_", SUP, null, "W3" + RUN);
        assertTrue(svr.isFail() && svr.message().contains("未完成或已导入"), svr.message());

        String detail = get("/forms/FrmTranCPBill.showABDetail?submit=1&supCode=" + SUP + "&TBDate_From="
                + LocalDate.now().withDayOfMonth(1) + "&TBDate_To=" + TODAY);
        assertTrue(detail.contains("W1" + RUN) && !detail.contains("W2" + RUN), detail);

        DataSet book = FinanceServices.TAppSupBook.get_SupTrade_Detail.callLocal(handle(), DataRow.of("SupCode_", SUP,
                "TBDate_From", LocalDate.now().withDayOfMonth(1).toString(), "TBDate_To", TODAY)).dataOut();
        assertTrue(book.locate("TBNo_", "W1" + RUN) && book.getBoolean("IsBill_"), book.json());
        assertTrue(book.locate("TBNo_", "W2" + RUN) && !book.getBoolean("IsBill_") && book.getDouble("Amount1") == 200);
        assertFalse(book.locate("TBNo_", "W3" + RUN));
    }

    @Test
    void waybillsOnAReceivableStatement() throws Exception {
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_", TODAY));
        String crNo = svr.dataOut().head().getString("TBNo_");
        svr = importWaybill(FinanceServices.SvrTranCRBill.importExcel, "CusCode_", CUS, crNo, "W2" + RUN);
        assertTrue(svr.isOk(), svr.message());
        assertEquals("260.0000", value("select Amount_ from crbillb where CorpNo_='100001' and TBNo_=? and SrcNo_=?",
                crNo, "W2" + RUN));
        assertEquals(crNo, value("select bill_cr_no_ from p_arrange_car where corp_no_='100001' and tb_no_=?", "W2" + RUN));

        String detail = get("/forms/FrmTranCRBill.showBCDetail?cusCode=" + CUS);
        assertTrue(detail.contains("W2" + RUN) && !detail.contains("W1" + RUN), detail);
        DataSet book = FinanceServices.TAppCusBook.get_custrade_history.callLocal(handle(), DataRow.of("CusCode_", CUS,
                "TBDate_From", LocalDate.now().withDayOfMonth(1).toString(), "TBDate_To", TODAY)).dataOut();
        assertTrue(book.locate("TBNo_", "W2" + RUN) && book.getInt("BillStatus_") == 1, book.json());
        assertTrue(book.locate("TBNo_", "W1" + RUN) && book.getInt("BillStatus_") == 0);

        svr = FinanceServices.SvrTranCRBill.updateStatus.callLocal(handle(), DataRow.of("TBNo_", crNo, "Status_", 0));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("0", value("select Status_ from crbillh where CorpNo_='100001' and TBNo_=?", crNo));
    }

    @Test
    void freightSummaryByMonthAndDepartment() throws Exception {
        String year = TODAY.substring(0, 4);
        String ym = TODAY.substring(0, 4) + TODAY.substring(5, 7);
        update("INSERT INTO Dept (CorpNo_,Code_,Name_) VALUES ('100001',?,?)", "FD" + RUN, "车队" + RUN);
        get("/forms/FrmFinancialSummaryReport.recalculate?year_=" + year);
        assertEquals("500.0000", value("select cp_amount_ from p_financial_summary where corp_no_='100001' and ym_=? and dept_code_=?",
                ym, "FD" + RUN));
        assertEquals("210.0000", value("select profit_ from p_financial_summary where corp_no_='100001' and ym_=? and dept_code_=?",
                ym, "FD" + RUN));
        String page = get("/forms/FrmFinancialSummaryReport?submit=1&year_=" + year);
        assertTrue(page.contains(ym) && page.contains("合计"), page);
        assertTrue(get("/forms/FrmFinancialSummaryReport.deptDetail?submit=1&ym_=" + ym).contains("车队" + RUN));
    }

    @Test
    void driversInTheAddressBook() throws Exception {
        update("INSERT INTO sys_corp (CorpNo_,ShortName_,Name_) VALUES ('1FPL01','物流公司','物流公司')");
        update("INSERT INTO OurInfo (CorpNo_,Original_) VALUES ('1FPL01',1)");
        for (int type = 0; type < 3; type++)
            update("INSERT INTO p_driver_details (corp_no_,driver_user_code_,name_,phone_num_,DeptCode_,remark_,type_) VALUES ('1FPL01',?,?,'139','','',?)",
                    "D" + type + RUN, "司机" + type + RUN, type);
        Handle fpl = new Handle(new SimpleSession("1FPL01", "admin"));
        DataSet found = new ServiceSign("SvrAddressBookSearch.search").callLocal(fpl,
                DataRow.of("search", RUN, "type", 0)).dataOut();
        assertTrue(found.locate("user_code_", "D0" + RUN) && "司机0".concat(RUN).equals(found.getString("name_")));
        assertTrue(found.locate("user_code_", "D2" + RUN));
        assertFalse(found.locate("user_code_", "D1" + RUN));
    }

    @Test
    void waybillReceivedThroughAReceipt() throws Exception {
        waybill("W4", 4, 100, 500);
        update("update p_arrange_car set dept_code_='FR' where corp_no_='100001' and tb_no_=?", "W4" + RUN);
        String crNo = FinanceServices.SvrTranCRBill.append.callLocal(handle(), DataRow.of("CusCode_", CUS, "TBDate_", TODAY))
                .dataOut().head().getString("TBNo_");
        assertTrue(importWaybill(FinanceServices.SvrTranCRBill.importExcel, "CusCode_", CUS, crNo, "W4" + RUN).isOk());
        update("INSERT INTO t_cash_advanceb (CorpNo_,TBNo_,It_,CRNo_,CRIt_,ARStatus_,Final_,Amount_) VALUES ('100001',?,1,?,1,0,0,500)",
                "FP" + RUN, crNo);
        update("INSERT INTO scmbank (CorpNo_,Code_,Name_,AccCode_,Currency_,IsDefault_) VALUES ('100001',?,?,'1002','CNY',0)",
                "FB" + RUN, "运费银行" + RUN);
        HttpResponse<String> resp = TestServer.post(client, "/forms/TFrmPaidAR.appendSave", java.util.Map.of("objCode", CUS,
                "salesMode", "0", "bankName", "运费银行" + RUN, "tbDate", TODAY, "oriAmount", "500", "subject", "运费"));
        String arNo = resp.uri().getQuery().replace("tbNo=", "");
        update("update ARCashB set CRNo_=?,CRIt_=1,SrcNo_=?,BillAmount_=500 where CorpNo_='100001' and TBNo_=?", crNo,
                "W4" + RUN, arNo);

        ServiceSign svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(), DataRow.of("TBNo_", arNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("1", value("select ar_status_ from p_arrange_car where corp_no_='100001' and tb_no_=?", "W4" + RUN));
        assertEquals("1", value("select ARStatus_ from t_cash_advanceb where CorpNo_='100001' and TBNo_=?", "FP" + RUN));
        assertEquals(arNo, value("select ARNo_ from crbillb where CorpNo_='100001' and TBNo_=?", crNo));

        svr = FinanceServices.TAppTranAR.update_status.callLocal(handle(), DataRow.of("TBNo_", arNo, "Status_", 0));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("0", value("select ar_status_ from p_arrange_car where corp_no_='100001' and tb_no_=?", "W4" + RUN));
        assertEquals("0", value("select ARStatus_ from t_cash_advanceb where CorpNo_='100001' and TBNo_=?", "FP" + RUN));
    }
}
