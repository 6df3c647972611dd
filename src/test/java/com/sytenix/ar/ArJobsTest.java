package com.sytenix.ar;

import static com.sytenix.ar.ArModuleTest.CUS;
import static com.sytenix.ar.ArModuleTest.handle;
import static com.sytenix.ar.ArModuleTest.sql;
import static com.sytenix.ar.ArModuleTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import com.sytenix.TestServer;
import site.diteng.common.sign.FinanceServices;

/**
 * AR statements from a confirmed sale through the statement page: import, confirm, cancel, void, head change.
 */
class ArJobsTest {
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        ArModuleTest.start();
        client = TestServer.signedIn();
    }

    private static int num(String sql, Object... args) throws Exception {
        Object v = value(sql, args);
        return v == null ? -1 : ((Number) v).intValue();
    }

    /** A confirmed sale (BC) of the customer, waiting for its statement. */
    static void sale(String tbNo, double amount) throws Exception {
        sql("DELETE FROM TranB1H WHERE CorpNo_='100001' AND TBNo_=?", tbNo);
        sql("DELETE FROM TranB1B WHERE CorpNo_='100001' AND TBNo_=?", tbNo);
        sql("INSERT INTO TranB1H (CorpNo_, TBNo_, TB_, CusCode_, TBDate_, Status_, Final_, ToBill_, ToAcc_, BoxAmount_,"
                + " Amount_, Tax_, Currency_, ManageNo_, Remark_) VALUES ('100001', ?, 'BC', ?, CURDATE(), 1, 1, 0, 0, ?, ?, 0,"
                + " 'CNY', '', '')", tbNo, CUS, amount, amount);
        sql("INSERT INTO TranB1B (CorpNo_, TBNo_, It_, PartCode_, Desc_, Unit_, Num_, OriUP_, OriAmount_, BoxOriAmount_)"
                + " VALUES ('100001', ?, 1, 'ARP01', '螺丝', 'PCS', 1, ?, ?, ?)", tbNo, amount, amount, amount);
    }

    /** A statement of the customer with the sale imported through the statement page. */
    static String statementOf(String saleNo) throws Exception {
        ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(handle(),
                DataRow.of("CusCode_", CUS, "TBDate_", new Datetime().getDate()));
        assertTrue(svr.isOk(), svr.message());
        String crNo = svr.dataOut().head().getString("TBNo_");
        TestServer.get(client, "/forms/FrmTranCRBill.modify?tbNo=" + crNo);
        HttpResponse<String> pick = TestServer.get(client, "/forms/FrmTranCRBill.selectCR?submit=1&SearchText_=" + saleNo);
        assertTrue(pick.body().contains(saleNo), pick.body());
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmTranCRBill.importTB",
                Map.of("tbNo", crNo, "checkBoxName", saleNo));
        assertEquals(200, resp.statusCode(), resp.body());
        return crNo;
    }

    static HttpResponse<String> status(String crNo, int status) throws Exception {
        return TestServer.post(client, "/forms/FrmTranCRBill.modify", Map.of("tbNo", crNo, "status", "" + status));
    }

    @Test
    void statementImportedConfirmedCancelledVoided() throws Exception {
        sale("BCARJ001", 300);
        String crNo = statementOf("BCARJ001");
        assertEquals(300, num("SELECT Amount_ FROM crbillb WHERE CorpNo_='100001' AND TBNo_=? AND SrcNo_=?", crNo,
                "BCARJ001"));
        assertEquals(300, num("SELECT Amount_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals(crNo, value("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ001'"));

        HttpResponse<String> page = status(crNo, 1);
        assertTrue(page.body().contains("成功"), page.body());
        assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        page = status(crNo, 1);
        assertTrue(page.body().contains("不可以重复确认单据"), page.body());
        status(crNo, 0);
        assertEquals(0, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        status(crNo, 3);
        assertEquals(3, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        assertEquals("", value("SELECT BillNo_ FROM TranB1H WHERE CorpNo_='100001' AND TBNo_='BCARJ001'"));
    }

    @Test
    void statementHeadChanged() throws Exception {
        sale("BCARJ002", 200);
        String crNo = statementOf("BCARJ002");
        sql("UPDATE crbillh SET CreateType_=0 WHERE CorpNo_='100001' AND TBNo_=?", crNo);
        status(crNo, 1);
        assertEquals(1, num("SELECT Status_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        HttpResponse<String> resp = TestServer.post(client, "/forms/FrmTranCRBill.changeDataHead",
                Map.of("TBNo_", crNo, "TBDate_", new Datetime().getDate(), "Remark_", "改过的备注", "opera", "备注写错"));
        assertTrue(resp.uri().toString().contains("FrmCrChange.modify"), resp.uri() + resp.body());
        String qrNo = resp.uri().getQuery().replace("tbNo=", "");
        assertEquals(crNo, value("SELECT src_no_ FROM cr_change_h WHERE corp_no_='100001' AND tb_no_=?", qrNo));
        assertEquals("改过的备注", value("SELECT new_value_ FROM cr_change_b WHERE corp_no_='100001' AND tb_no_=?"
                + " AND change_field_='Remark_'", qrNo));
        HttpResponse<String> page = TestServer.post(client, "/forms/FrmCrChange.modify",
                Map.of("tbNo", qrNo, "status", "1"));
        assertFalse(page.body().contains("失败"), page.body());
        assertEquals(1, num("SELECT status_ FROM cr_change_h WHERE corp_no_='100001' AND tb_no_=?", qrNo));
        assertEquals("改过的备注", value("SELECT Remark_ FROM crbillh WHERE CorpNo_='100001' AND TBNo_=?", crNo));
        // a confirmed change is not confirmed twice
        ServiceSign again = FinanceServices.SvrCrChange.updateStatus.callLocal(handle(),
                DataRow.of("tb_no_", qrNo, "status_", 1));
        assertEquals("不可以重复确认单据！", again.message());
    }
}
