/*
 * Checks each document type's sign-off bean from the Spring context. The beans are named
 * "WorkFlow" plus the type code, and every test works in corp 100001 as admin. start() seeds the
 * customer, supplier and department rows that the document heads point to. send() replaces the
 * type's scheme, inserts the document row and starts the sign-off. pass() or fail() then runs on a
 * freshly fetched bean, and the tests read wf_flowh and the document's own table. Status values
 * seen here: wf_flowh gets 1 on pass and 2 on refusal, and the refused upper-case documents go
 * back to 0.
 */
package com.sytenix.my;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SimpleSession;
import com.sytenix.TestServer;
import site.diteng.common.my.other.workflow.WorkflowImpl;

/**
 * The sign-off of each document type whose status service is in the program: the workflow of the type
 * starts it from the document's head, the approver passes it (the document gets its status through its
 * service) or refuses it (the document goes back to draft).
 */
class WorkflowTypesTest {
    /**
     * Set once in start() and read by flow(), so every test relies on start() having run first.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        context = TestServer.context();
        // Each INSERT ... WHERE NOT EXISTS adds its row only when it is absent, so repeated runs
        // against the same database neither fail nor add duplicates.
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_) SELECT '100001', 'C001', 'Cus', 'Customer'"
                + " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM cusinfo WHERE CorpNo_='100001' AND Code_='C001')");
        update("INSERT INTO supinfo (CorpNo_, Code_, ShortName_, Name_) SELECT '100001', 'S001', 'Sup', 'Supplier'"
                + " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM supinfo WHERE CorpNo_='100001' AND Code_='S001')");
        update("INSERT INTO dept (CorpNo_, Code_, Name_) SELECT '100001', 'D01', 'Dept' FROM DUAL WHERE NOT EXISTS"
                + " (SELECT 1 FROM dept WHERE CorpNo_='100001' AND Code_='D01')");
    }

    /** A document of the type sent to sign-off, with admin as the approver of its scheme. */
    private static String send(String tb, String table) throws Exception {
        // the sales person approves the types whose rules go by people of the document
        String rule = "OD,BC".contains(tb) ? "WorkflowSalesUser" : "WorkflowUser";
        // Steps are deleted before their scheme because the step delete finds its schemes through
        // wf_scheme. Deleting the scheme first would leave the old steps behind under a UID no
        // scheme has.
        update("DELETE FROM wf_scheme_step WHERE CorpNo_='100001' AND SchemeUID_ IN (SELECT UID_ FROM wf_scheme WHERE"
                + " CorpNo_='100001' AND TB_=?)", tb);
        update("DELETE FROM wf_scheme WHERE CorpNo_='100001' AND TB_=?", tb);
        update("INSERT INTO wf_scheme (CorpNo_, TB_, It_, SchemeClass_, Condition_) VALUES ('100001', ?, 1, '', '')", tb);
        // INSERT ... SELECT takes the UID_ of the scheme just inserted, giving it a single step
        // with admin as the approver.
        update("INSERT INTO wf_scheme_step (CorpNo_, SchemeUID_, It_, RuleClass_, Value_, Type_) SELECT '100001', UID_,"
                + " 1, ?, 'admin', 1 FROM wf_scheme WHERE CorpNo_='100001' AND TB_=?", rule, tb);
        // The number is the type code plus nanoTime modulo 100000000. For example, nanoTime
        // 98765432123 with type OD gives "OD65432123".
        String tbNo = tb + (System.nanoTime() % 100000000L);
        // The row shape follows the table. BX reimbursements start at tb_status_ 7 with payee DRV1
        // and amount 80. Lower-case tables (p_, t_ and TranEOH) use corp_no_, tb_no_ and status_,
        // with PN starting at 1 and the rest at 2. All other tables use CorpNo_, TBNo_, Status_ 2
        // and AppUser_.
        if ("BX".equals(tb))
            update("INSERT INTO p_reimburse_h (corp_no_, tb_no_, tb_status_, status_, pay_to_code_, ori_amount_,"
                    + " create_user_) VALUES ('100001', ?, 7, 0, 'DRV1', 80, 'admin')", tbNo);
        else if (table.startsWith("p_") || table.startsWith("t_") || "TranEOH".equals(table))
            update("INSERT INTO " + table + " (corp_no_, tb_no_, status_, create_user_) VALUES ('100001', ?, ?, 'admin')",
                    tbNo, "PN".equals(tb) ? 1 : 2);
        else
            update("INSERT INTO " + table + " (CorpNo_, TBNo_, Status_, AppUser_) VALUES ('100001', ?, 2, 'admin')",
                    tbNo);
        WorkflowImpl flow = flow(tb);
        // The head holds both upper-case and lower-case field names, so one row serves any type's
        // workflow. Its status_ matches the inserted row (1 for PN, 2 otherwise). Its remark_
        // "lower" is the value later expected in wf_flowh.Remark_.
        DataRow head = DataRow.of("TBNo_", tbNo, "TB_", tb, "Status_", 2, "CusCode_", "C001", "SupCode_", "S001",
                "DeptCode_", "D01", "SalesCode_", "admin", "AppUser_", "admin", "Amount_", 100, "TOriAmount_", 100,
                "ARAmount_", 0, "AllowAmount_", 1000, "Nums_", 1, "WHCode_", "W01", "SrcWHCode_", "W01",
                "TarWHCode_", "W02", "ManageNo_", "", "Remark_", "test", "PayRemark_", "", "Address_", "", "tb_no_", tbNo,
                "status_", "PN".equals(tb) ? 1 : 2, "cus_code_", "C001", "line_name_", "L1", "price_change_type_", 0,
                "tb_type_", 0, "part_code_", "P01", "dept_code_", "D01", "wh_code_", "W01", "ori_amount_", 80, "payment_method_", 0, "reimburse_type_", "", "pay_to_name_", "Driver", "remark_", "lower");
        // A false result means the sign-off was started and now waits for the approver, which
        // pass() and fail() need.
        assertFalse(flow.check(head), "the sign-off of " + tbNo + " waits for its approver");
        return tbNo;
    }

    /**
     * Each call fetches the bean again and gives it a new session. The tests assert that two calls
     * return different instances, so no session is carried between calls.
     */
    private static WorkflowImpl flow(String tb) {
        WorkflowImpl flow = context.getBean("WorkFlow" + tb, WorkflowImpl.class);
        flow.setSession(new SimpleSession("100001", "admin"));
        return flow;
    }

    /**
     * The second column names the document's table. After pass, both wf_flowh and that table's
     * Status_ must read 1.
     */
    @ParameterizedTest
    @CsvSource({ "AB,TranA2H", "AE,TranC2H", "AH,TranB3H", "AM,TranC2H", "AO,TranC2H", "BA,TranC2H",
            "BC,TranB1H", "BO,TranC2H", "CA,creditlimit_applyh", "DA,PurH", "DB,PurH", "MK,OrdH", "OD,OrdH",
            "OP,ProDayH", "OM,BOMH" })
    void passedDocumentTakesEffect(String tb, String table) throws Exception {
        // the sign-off keeps the session of its request: each request gets its own
        assertNotSame(flow(tb), flow(tb));
        String tbNo = send(tb, table);
        flow(tb).pass(tbNo, 1, "ok");
        assertEquals("1", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        assertEquals("1", value("SELECT Status_ FROM " + table + " WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
    }

    /**
     * The third column is the status_ the document table must hold after pass: 1 for TQ and 2 for
     * PN.
     */
    @ParameterizedTest
    @CsvSource({ "TQ,p_transport_quote_h,1,0", "PN,t_price_adjust_notice,2,0" })
    void logisticsDocumentsSignedOff(String tb, String table, String passed, String refused) throws Exception {
        String tbNo = send(tb, table);
        // the remark of the lower-case header goes with the sign-off
        assertEquals("lower", value("SELECT Remark_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        flow(tb).pass(tbNo, 1, "ok");
        assertEquals(passed, value("SELECT status_ FROM " + table + " WHERE corp_no_='100001' AND tb_no_=?", tbNo));
        // the passed header, loaded again, needs no new sign-off
        assertTrue(flow(tb).check(DataRow.of("tb_no_", tbNo, "status_", Integer.parseInt(passed), "tb_type_", 0,
                "price_change_type_", 0)));
        // A second document is sent and refused, and wf_flowh.Status_ 2 records the refusal.
        String other = send(tb, table);
        flow(tb).fail(other, 1, "no");
        assertEquals("2", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", other));
    }

    /**
     * These types keep lower-case columns, so the passed status is read through corp_no_ and
     * tb_no_, while the refusal is still read from wf_flowh.
     */
    @ParameterizedTest
    @CsvSource({ "CN,t_ecn_change_h", "EO,TranEOH", "KS,t_customer_complaint_h", "PWO,t_production_work_order",
            "RN,t_pur_receipt_h" })
    void lowerCaseDocumentsSignedOff(String tb, String table) throws Exception {
        assertNotSame(flow(tb), flow(tb));
        String tbNo = send(tb, table);
        flow(tb).pass(tbNo, 1, "ok");
        assertEquals("1", value("SELECT status_ FROM " + table + " WHERE corp_no_='100001' AND tb_no_=?", tbNo));
        String other = send(tb, table);
        flow(tb).fail(other, 1, "no");
        assertEquals("2", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", other));
    }

    @org.junit.jupiter.api.Test
    void documentWithoutSignOff() {
        // The "Normal" bean has nothing to sign: check() returns true, and pass() throws with the
        // message asserted below.
        WorkflowImpl flow = flow("Normal");
        assertTrue(flow.check(DataRow.of("TBNo_", "XX1")), "nothing to sign");
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> flow.pass("XX1", 1, ""));
        assertEquals("当前单据暂不支持签核", e.getMessage());
    }

    @org.junit.jupiter.api.Test
    void driverReimbursementSignedOff() throws Exception {
        // On pass, tb_status_ moves from 7 to 2 and the payee code is expected to read DRV1. On
        // refusal, tb_status_ becomes 3 and remark_ carries the refusal text.
        String tbNo = send("BX", "p_reimburse_h");
        flow("BX").pass(tbNo, 1, "ok");
        assertEquals("2", value("SELECT tb_status_ FROM p_reimburse_h WHERE corp_no_='100001' AND tb_no_=?", tbNo));
        assertEquals("DRV1", value("SELECT pay_to_code_0 FROM p_reimburse_h WHERE corp_no_='100001' AND tb_no_=?",
                tbNo));
        String other = send("BX", "p_reimburse_h");
        flow("BX").fail(other, 1, "票据不全");
        assertEquals("3", value("SELECT tb_status_ FROM p_reimburse_h WHERE corp_no_='100001' AND tb_no_=?", other));
        assertTrue(value("SELECT remark_ FROM p_reimburse_h WHERE corp_no_='100001' AND tb_no_=?", other)
                .contains("票据不全"));
    }

    /**
     * On refusal, wf_flowh.Status_ becomes 2 and the document's Status_ returns from 2 to 0, its
     * draft state.
     */
    @ParameterizedTest
    @CsvSource({ "AB,TranA2H", "AE,TranC2H", "AM,TranC2H", "AO,TranC2H", "BA,TranC2H", "BC,TranB1H",
            "CA,creditlimit_applyh", "DA,PurH", "DB,PurH", "OD,OrdH", "OP,ProDayH" })
    void refusedDocumentGoesBackToDraft(String tb, String table) throws Exception {
        String tbNo = send(tb, table);
        flow(tb).fail(tbNo, 1, "no");
        assertEquals("2", value("SELECT Status_ FROM wf_flowh WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
        assertEquals("0", value("SELECT Status_ FROM " + table + " WHERE CorpNo_='100001' AND TBNo_=?", tbNo));
    }
}
