/*
 * Exercises finance features that rely on data owned by other modules (banks, stock, trade
 * documents, members, staff, supplier corps) through the forms and services of the running server.
 * Every test inserts its fixture rows straight into the tables of corp 100001, opens or posts to a
 * form with the one signed-in client, and then checks the returned page, the stored rows, or both.
 * Codes built from RUN keep each run's rows apart from earlier runs. The shared customer and
 * supplier are created once before any test and are reused by several tests.
 */
package site.diteng.common;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;

import cn.cerc.db.core.DataSet;

/**
 * Jobs of the finance code that run through services of other modules (stock, trade, pdm, manufacture):
 * each through the form that calls the service, asserting what the form shows and what got stored.
 */
class OtherModulesJobsTest {
    /**
     * Adding 100000000 before formatting in base 36 keeps the value between 100000000 and
     * 199999999, and every number in that range has six base-36 digits, so RUN is always six
     * upper-case characters.
     */
    private static final String RUN = Long.toString(100000000 + System.currentTimeMillis() % 100000000, 36).toUpperCase();
    private static final String CUS = "OMC" + RUN;
    private static final String SUP = "OMS" + RUN;
    /**
     * The one signed-in client is shared by every test, so all requests run in the same session.
     */
    private static HttpClient client;

    /**
     * Creates the customer and supplier that several tests use; a failing insert stops the whole
     * class before any test runs.
     */
    @BeforeAll
    static void start() throws Exception {
        client = TestServer.signedIn();
        update("INSERT INTO cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesMode_,Currency_,Disable_,Final_)"
                + " VALUES ('100001',?,?,?,0,'CNY',0,1)", CUS, "客户" + RUN, "客户" + RUN + "有限公司");
        update("INSERT INTO supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) VALUES ('100001',?,?,?,'CNY')", SUP,
                "厂商" + RUN, "厂商" + RUN + "有限公司");
    }

    /**
     * Fails the calling test unless the status is 200 and the body lacks the "执行出错" (execution
     * error) text, then returns the body for further checks.
     */
    static String get(String path) throws Exception {
        HttpResponse<String> resp = TestServer.get(client, path);
        assertEquals(200, resp.statusCode(), path + ": " + resp.body());
        assertFalse(resp.body().contains("执行出错"), path + ": " + resp.body());
        return resp.body();
    }

    /**
     * Arguments alternate name and value, so an odd count throws on pairs[i + 1], and a repeated
     * name keeps its last value. Unlike get, the response is returned unchecked.
     */
    static HttpResponse<String> post(String path, String... pairs) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            params.put(pairs[i], pairs[i + 1]);
        return TestServer.post(client, path, params);
    }

    /**
     * Walks one bank account through append, modify, the used flag, the filtered list and delete.
     */
    @Test
    void bankAccountKeptThroughTheBankForm() throws Exception {
        String name = "账户" + RUN;
        HttpResponse<String> page = post("/forms/TFrmBankInfo.append", "opera", "append", "Name_", name, "Type_", "0",
                "AccountBank_", "测试银行", "AccountNo_", "6222" + RUN, "InitAmount_", "0");
        // A successful append ends on the modify page of the new account, which shows its number
        // and links to the admin user as keeper.
        assertTrue(page.uri().getPath().endsWith("TFrmBankInfo.modify"), page.uri() + page.body());
        assertTrue(page.body().contains("6222" + RUN) && page.body().contains("code=admin'>系统管理员</a>"), page.body());
        assertEquals("admin", value("select AppUser_ from scmbank where CorpNo_='100001' and Name_=?", name));

        // The modify post names no account; the read-back by name shows it changed the account
        // just appended.
        post("/forms/TFrmBankInfo.modify", "opera", "modify", "AccountName_", "户名" + RUN, "Remark_", "改过");
        assertEquals("户名" + RUN, value("select AccountName_ from scmbank where CorpNo_='100001' and Name_=?", name));
        post("/forms/TFrmBankInfo.updateUsed", "name", name, "used", "2");
        assertEquals(2, Integer.parseInt(value("select Used_ from scmbank where CorpNo_='100001' and Name_=?", name)));
        // With the used flag set to 2, a search filtered on Used_=1 must miss the account, while
        // an empty filter must still find it.
        assertFalse(get("/forms/TFrmBankInfo?submit=1&Used_=1&SearchText_=" + RUN).contains(name));
        assertTrue(get("/forms/TFrmBankInfo?submit=1&Used_=&SearchText_=" + RUN).contains(name));

        post("/forms/TFrmBankInfo.delete", "name", name);
        assertNull(value("select Code_ from scmbank where CorpNo_='100001' and Name_=?", name));
    }

    /**
     * The expected totals follow from the fixture: the part costs 12.5 and has a stock of 4,
     * giving 50 per class; in the warehouse 3 are received and 1 returned, so (3 − 1) × 12.5 = 25.
     */
    @Test
    void stockTotalsByClassBrandAndWarehouse() throws Exception {
        String part = "P" + RUN;
        update("INSERT INTO PartInfo (CorpNo_,Code_,Desc_,Class1_,Class2_,Class3_,Brand_,CostUP_) VALUES ('100001',?,?,?,?,?,?,12.5)",
                part, "零件" + RUN, "K1" + RUN, "K2" + RUN, "K3" + RUN, "BR" + RUN);
        update("INSERT INTO StockNum (CorpNo_,YM_,PartCode_,Stock_) VALUES ('100001','209901',?,4)", part);
        update("INSERT INTO TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_) VALUES ('100001',?,'AB',?,now(),1,1)",
                "AB" + RUN, SUP);
        update("INSERT INTO TranA2B (CorpNo_,TBNo_,It_,CWCode_,PartCode_,Num_) VALUES ('100001',?,1,?,?,3)", "AB" + RUN,
                "CW" + RUN, part);
        update("INSERT INTO TranB2H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,Status_) VALUES ('100001',?,'BE',?,now(),1)", "BE1" + RUN, CUS);
        update("INSERT INTO TranB2B (CorpNo_,TBNo_,It_,CWCode_,PartCode_,Num_) VALUES ('100001',?,1,?,?,1)", "BE1" + RUN,
                "CW" + RUN, part);

        // The regular expression uses (?s) so the match can span the whole multi-line page; it
        // needs the class code followed somewhere later by a cell holding exactly 50.
        String byClass = get("/forms/TFrmStockTotal_1?submit=1&selectType=0");
        assertTrue(byClass.matches("(?s).*K1" + RUN + ".*>50<.*"), byClass);
        // The class detail drills down one level at a time: class 1 lists class 2, and class 2
        // lists class 3.
        assertTrue(get("/forms/TFrmStockTotal_1.class1_detail?class1=K1" + RUN).contains("K2" + RUN));
        assertTrue(get("/forms/TFrmStockTotal_1.class2_detail?class1=K1" + RUN + "&class2=K2" + RUN).contains("K3" + RUN));
        assertTrue(get("/forms/TFrmStockTotal_1?submit=1&selectType=1").contains("BR" + RUN));
        assertTrue(get("/forms/TFrmStockTotal_1.brand_detail?brand=BR" + RUN).contains("K1" + RUN));
        String byWarehouse = get("/forms/TFrmStockTotal_1?submit=1&selectType=2");
        assertTrue(byWarehouse.matches("(?s).*CW" + RUN + ".*>25<.*"), byWarehouse);
    }

    /**
     * All four documents are dated in 2093, far from other data, so the year report for 2093 shows
     * only these amounts: a March statement of 300, an April receipt of 120, a June statement of
     * 410 and a July payment of 90.
     */
    @Test
    void yearReportsOfStatementsAndCash() throws Exception {
        update("INSERT INTO crbillh (CorpNo_,TBNo_,CusCode_,TBDate_,Status_,Amount_) VALUES ('100001',?,?,'2093-03-05',1,300)",
                "CR" + RUN, CUS);
        update("INSERT INTO ARCashH (CorpNo_,TBNo_,TB_,ObjCode_,TBDate_,Status_,Amount_) VALUES ('100001',?,'AR',?,'2093-04-10',1,120)",
                "AR" + RUN, CUS);
        update("INSERT INTO cpbillh (CorpNo_,TBNo_,SupCode_,TBDate_,Status_,Amount_) VALUES ('100001',?,?,'2093-06-05',1,410)",
                "CP" + RUN, SUP);
        update("INSERT INTO APCashH (CorpNo_,TBNo_,TB_,ObjCode_,TBDate_,Status_,Amount_) VALUES ('100001',?,'AP',?,'2093-07-10',1,90)",
                "AP" + RUN, SUP);

        String cr = get("/forms/FrmCRYearReport?submit=1&year_=2093&Code_=" + CUS);
        assertTrue(cr.contains("客户" + RUN), cr);
        assertTrue(cr.contains("3月金额：<strong>300</strong>") && cr.contains("4月收款：<strong>120</strong>"), cr);
        String cp = get("/forms/FrmCPYearReport?submit=1&year_=2093&Code_=" + SUP);
        assertTrue(cp.contains("厂商" + RUN), cp);
        assertTrue(cp.contains("6月金额：<strong>410</strong>") && cp.contains("7月付款：<strong>90</strong>"), cp);
    }

    /**
     * One coupon row adds 200 and another uses 50, so the balance shown in both the list and the
     * detail is 200 − 50 = 150.
     */
    @Test
    void customerRebatesAndTheirMovements() throws Exception {
        update("INSERT INTO CusCoupon (CorpNo_,CusCode_,TBNo_,TBDate_,Subject_,AddAmount_,UseAmount_) VALUES ('100001',?,?,now(),'返点',200,0)",
                CUS, "RC" + RUN);
        update("INSERT INTO CusCoupon (CorpNo_,CusCode_,TBNo_,TBDate_,Subject_,AddAmount_,UseAmount_) VALUES ('100001',?,?,now(),'抵扣',0,50)",
                CUS, "RD" + RUN);
        String list = get("/forms/TFrmCheckAR.searchCusCoupon?CusCode_=" + CUS);
        assertTrue(list.contains("客户" + RUN) && list.matches("(?s).*>150<.*"), list);
        String detail = get("/forms/TFrmCheckAR.couponDetail?cusCode=" + CUS);
        assertTrue(detail.contains("RC" + RUN) && detail.contains("RD" + RUN), detail);
        assertTrue(detail.contains("余额：<strong>150</strong>"), detail);
    }

    @Test
    void requestLinesNotYetReceived() throws Exception {
        String rf = "RF" + RUN;
        update("INSERT INTO arcash_applyh (CorpNo_,TBNo_,TB_,ObjCode_,ObjName_,TBDate_,Status_,Final_) VALUES ('100001',?,'RF',?,?,now(),1,1)",
                rf, CUS, "客户" + RUN);
        update("INSERT INTO arcash_applyb (CorpNo_,TBNo_,It_,CRNo_,CRIt_,SrcNo_,Subject_,Amount_,ARStatus_,ARNo_) VALUES ('100001',?,1,?,1,'','请款一',88,0,'')",
                rf, "CR" + RUN);
        update("INSERT INTO arcash_applyb (CorpNo_,TBNo_,It_,CRNo_,CRIt_,SrcNo_,Subject_,Amount_,ARStatus_,ARNo_) VALUES ('100001',?,2,?,2,'','请款二',77,1,?)",
                rf, "CR" + RUN, "AR" + RUN);
        // The date bound is today, because the header was inserted with now().
        String page = get("/forms/FrmARCashApply.detailRF?CusCode_=" + CUS + "&TBDate_To=" + LocalDate.now());
        assertTrue(page.contains(rf) && page.contains("请款一") && page.contains("CR" + RUN), page);
        assertFalse(page.contains("请款二"), page);
    }

    /**
     * The order line asks for 10, and the shipment line carries 4 at a unit price of 5, which is
     * the amount of 20 the page must show next to the shipment and its manage number.
     */
    @Test
    void shipmentsOfASalesOrder() throws Exception {
        String ord = "OD" + RUN;
        update("INSERT INTO OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) VALUES ('100001',?,1,?,10)", ord, "P" + RUN);
        update("INSERT INTO TranB1H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,Status_,ManageNo_) VALUES ('100001',?,'BC',?,now(),1,?)",
                "BC" + RUN, CUS, "M" + RUN);
        update("INSERT INTO TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,OrdNo_,OrdIt_) VALUES ('100001',?,1,?,'零件',4,5,20,?,1)",
                "BC" + RUN, "P" + RUN, ord);
        String page = get("/forms/TFrmPaidAR.showBCDetail?ordNo=" + ord);
        assertTrue(page.contains("BC" + RUN) && page.contains("M" + RUN), page);
        assertTrue(page.matches("(?s).*>10<.*") && page.contains("金额：<strong>20</strong>"), page);
    }

    /**
     * Appending a payment subject must also create an object type of the same name under the
     * subject's code; only the code's prefix and its length of 8 are asserted.
     */
    @Test
    void paidSubjectGetsItsObjectType() throws Exception {
        String subject = "摘要" + RUN;
        HttpResponse<String> page = post("/forms/TWebPaidProject.append", "opera", "1", "subject", subject);
        assertEquals(200, page.statusCode(), page.body());
        String code = value("select Code_ from paidproject where CorpNo_='100001' and Name_=?", subject);
        assertTrue(code != null && code.startsWith("1004") && code.length() == 8, code);
        assertEquals(subject, value("select Name_ from objtype where CorpNo_='100001' and Code_=?", code));
    }

    /**
     * The purchase, sale and return are dated 5 to 8 May 2093, inside the searched range, and each
     * kind has its own check flag set, so each document and its counterpart must be listed.
     */
    @Test
    void profitOfPurchasesSalesAndRetail() throws Exception {
        update("INSERT INTO TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,TOriAmount_,CashAmount_) VALUES ('100001',?,'AB',?,'2093-05-06',1,1,300,100)",
                "AP" + RUN, SUP);
        update("INSERT INTO TranB1H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,Status_,TOriAmount_,CashAmount_) VALUES ('100001',?,'BC',?,'2093-05-07',1,500,200)",
                "BS" + RUN, CUS);
        update("INSERT INTO TranB2H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,Status_,TOriAmount_,CashAmount_) VALUES ('100001',?,'BE',?,'2093-05-08',1,60,60)",
                "BE" + RUN, CUS);
        String page = get("/forms/TFrmProfitDay.searchProfit?submit=search&dateFrom=2093-05-01&dateTo=2093-05-31"
                + "&chkIn=1&chkOutBC=1&chkOutBE=1");
        assertTrue(page.contains("AP" + RUN) && page.contains("BS" + RUN) && page.contains("BE" + RUN), page);
        assertTrue(page.contains("厂商" + RUN) && page.contains("客户" + RUN), page);
    }

    /**
     * Two retail customers are created: the member's own code, and a second one with F appended,
     * used below to open the register form.
     */
    @Test
    void memberCardsOfARetailCustomer() throws Exception {
        String retail = "OMR" + RUN;
        for (String code : new String[] { retail, retail + "F" })
            update("INSERT INTO cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesMode_,Currency_,Disable_,Final_) VALUES ('100001',?,?,?,1,'CNY',0,1)",
                    code, "零售" + code, "零售" + code);
        update("INSERT INTO vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Level_,Values_,UseValues_) VALUES ('100001',?,?,?,0,1,30,12)",
                "V1" + RUN, "会员" + RUN, retail);
        update("INSERT INTO vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Level_) VALUES ('100001',?,?,?,2,0)", "V2" + RUN,
                "停卡" + RUN, retail);
        // The active card (status 0) must show its used value of 12; the card with status 2 must
        // not be listed.
        String cards = get("/forms/TFrmPaidAR.searchVipInfo?submit=search&CusCode_=" + retail);
        assertTrue(cards.contains("会员" + RUN) && cards.matches("(?s).*>12<.*"), cards);
        assertFalse(cards.contains("停卡" + RUN), cards);

        // a collection registered for the member: the register keeps the card and its page names the member
        TestServer.get(client, "/forms/FrmCollectionRegister.appendStep2?code=" + retail); // on to the member picker of crm
        // Steps 2 and 3 use TestServer.get directly, so their responses are not checked; the card
        // choice is proved only by the page and row asserted below.
        TestServer.get(client, "/forms/FrmCollectionRegister.appendStep3?cardNo=V1" + RUN);
        String page = get("/forms/FrmCollectionRegister.append?code=" + retail + "F");
        assertTrue(page.contains("会员" + RUN), page);
        // The register row is looked up by the member's code, not by the customer whose form was
        // opened.
        assertEquals("V1" + RUN, value("select CardNo_ from t_fast_register where CorpNo_='100001' and CusCode_=?", retail));
    }

    /**
     * Calls the save service in-process with a staff member as payee and checks that the payee
     * account and name are taken from the staff record; an unknown code must then fail.
     */
    @Test
    void paymentRequestOfAPersonTakesTheStaffBankAccount() throws Exception {
        String staff = "E" + RUN;
        update("INSERT INTO phr (CorpNo_,Code_,Name_,AccountBank_,AccountNo_) VALUES ('100001',?,?,'员工银行',?)", staff,
                "员工" + RUN, "6217" + RUN);
        // An empty TBNo_ in the head marks a new request, and the service returns the number it
        // assigned in its output head.
        cn.cerc.db.core.DataSet dataIn = new cn.cerc.db.core.DataSet();
        dataIn.head().setValue("TBNo_", "").setValue("PayType_", 1).setValue("ObjCode_", staff)
                .setValue("ObjName_", "员工" + RUN).setValue("Currency_", "CNY").setValue("ExRate_", 1);
        dataIn.append().setValue("Subject_", "差旅").setValue("Amount_", 50);
        cn.cerc.mis.client.ServiceSign svr = site.diteng.common.sign.FinanceServices.SvrAPCashApply.save
                .callLocal(new cn.cerc.db.core.Handle(TestServer.session()), dataIn);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertEquals("6217" + RUN, value("select SupAccountNo_ from apcash_applyh where CorpNo_='100001' and TBNo_=?", tbNo));
        assertEquals("员工" + RUN, value("select SupPayeeName_ from apcash_applyh where CorpNo_='100001' and TBNo_=?", tbNo));

        // The same dataIn is reused with only the object code changed; the failure message must
        // name that unknown code.
        dataIn.head().setValue("ObjCode_", "NO" + RUN);
        svr = site.diteng.common.sign.FinanceServices.SvrAPCashApply.save
                .callLocal(new cn.cerc.db.core.Handle(TestServer.session()), dataIn);
        assertTrue(svr.isFail() && svr.message().contains("NO" + RUN), svr.message());
    }

    /**
     * Builds a supplier linked to another corp that holds the matching sale and return and their
     * statement lines; importing two source lines must record, for each, the linked corp's
     * document number and its statement number and line.
     */
    @Test
    void invoiceRequestLinesFindTheSupplierStatement() throws Exception {
        // Because RUN has six characters, the corp number is "1V" plus the last four, six
        // characters in all.
        String vine = "1V" + RUN.substring(RUN.length() - 4);
        String sup = "OMV" + RUN;
        update("INSERT INTO sys_corp (CorpNo_,ShortName_,Name_) VALUES (?,'供应方','供应方')", vine);
        update("INSERT INTO supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,VineCorp_) VALUES ('100001',?,?,?,'CNY',13,?)",
                sup, "互联厂商" + RUN, "互联厂商" + RUN, vine);
        update("INSERT INTO TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_) VALUES ('100001',?,'AB',?,now(),1,1)",
                "ABV" + RUN, sup);
        update("INSERT INTO TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,SupBCNo_) VALUES ('100001',?,1,'P1',2,?)", "ABV" + RUN,
                "BCV" + RUN);
        update("INSERT INTO TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_) VALUES (?,?,1,'P1',2)", vine, "BCV" + RUN);
        update("INSERT INTO crbillb (CorpNo_,TBNo_,It_,SrcTB_,SrcNo_,Amount_) VALUES (?,?,2,'BC',?,113)", vine, "CRV" + RUN,
                "BCV" + RUN);
        // The linked return is found through its ManageNo_, which equals the source number BGV
        // given in the second imported line.
        update("INSERT INTO TranB2H (CorpNo_,TBNo_,TB_,TBDate_,Status_,ManageNo_) VALUES (?,?,'AG',now(),1,?)", vine, "AGV" + RUN,
                "BGV" + RUN);
        update("INSERT INTO TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_) VALUES (?,?,1,'P1',1)", vine, "AGV" + RUN);
        update("INSERT INTO crbillb (CorpNo_,TBNo_,It_,SrcTB_,SrcNo_,Amount_) VALUES (?,?,3,'AG',?,-50)", vine, "CRW" + RUN,
                "AGV" + RUN);
        update("INSERT INTO t_invoice_applyh (CorpNo_,TBNo_,TB_,ObjCode_,Status_,Final_,TBDate_) VALUES ('100001',?,'IA',?,0,0,now())",
                "IA" + RUN, sup);
        // The selected source lines are passed to the service as JSON under SelectSource, one row
        // per line with amounts 113 and −50.
        cn.cerc.db.core.DataSet source = new cn.cerc.db.core.DataSet();
        source.append().setValue("TBNo_", "CPV" + RUN).setValue("It_", 1).setValue("SrcTB_", "AB")
                .setValue("SrcNo_", "ABV" + RUN).setValue("SrcIt_", 1).setValue("Amount_", 113).setValue("Subject_", "货款");
        source.append().setValue("TBNo_", "CPV" + RUN).setValue("It_", 2).setValue("SrcTB_", "BG")
                .setValue("SrcNo_", "BGV" + RUN).setValue("SrcIt_", 1).setValue("Amount_", -50).setValue("Subject_", "退货");
        cn.cerc.mis.client.ServiceSign svr = new cn.cerc.mis.client.ServiceSign("SvrCPInvoiceApply.importDetailCP")
                .callLocal(new cn.cerc.db.core.Handle(TestServer.session()), cn.cerc.db.core.DataRow.of("TBNo_", "IA" + RUN,
                        "supCode", sup, "SelectSource", source.json()));
        assertTrue(svr.isOk(), svr.message());
        // Joining the three columns with "/" lets a single value check cover each imported line,
        // for example "BCV…/CRV…/2" for the purchase line.
        String line = "select concat(SupSrcNo_,'/',CRNo_,'/',CRIt_) from t_invoice_applyb where CorpNo_='100001' and TBNo_=? and SrcNo_=?";
        assertEquals("BCV" + RUN + "/CRV" + RUN + "/2", value(line, "IA" + RUN, "ABV" + RUN));
        assertEquals("AGV" + RUN + "/CRW" + RUN + "/3", value(line, "IA" + RUN, "BGV" + RUN));
    }

    /**
     * Creates a receivable decrease, then imports a complaint about a shipped part into it; the
     * complaint must record the decrease number and the decrease must list the shipment.
     */
    @Test
    void complaintImportedIntoAReceivableDecrease() throws Exception {
        HttpResponse<String> head = TestServer.get(client, "/forms/TFrmPaidRB.appendHead?code=" + CUS);
        // Appending the head redirects with a query that starts "tbNo=RB", and substring(5) drops
        // the five characters "tbNo=" to leave the new number.
        assertTrue(head.uri().getQuery() != null && head.uri().getQuery().startsWith("tbNo=RB"), head.uri() + head.body());
        String rb = head.uri().getQuery().substring(5);
        update("INSERT INTO TranB1H (CorpNo_,TBNo_,TB_,CusCode_,TBDate_,Status_) VALUES ('100001',?,'BC',?,now(),1)", "BK" + RUN, CUS);
        update("INSERT INTO TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) VALUES ('100001',?,1,?,2,20,40)",
                "BK" + RUN, "KP" + RUN);
        update("INSERT INTO t_customer_complaint_h (corp_no_,tb_no_,part_code_,src_no_,status_,handle_status_) VALUES ('100001',?,?,?,1,0)",
                "KS" + RUN, "KP" + RUN, "BK" + RUN);
        String reply = get("/forms/TFrmPaidRB.ksAppendBody?tbNo=KS" + RUN);
        assertTrue(reply.contains("添加成功"), reply);
        assertEquals(rb, value("select do_no_ from t_customer_complaint_h where corp_no_='100001' and tb_no_=?", "KS" + RUN));
        assertTrue(get("/forms/TFrmPaidRB.modify?tbNo=" + rb).contains("BK" + RUN));
    }

    /**
     * A department and a supplier with hand-typed codes are inserted first; two appends through
     * each service must still return two different codes.
     */
    @Test
    void departmentsAndSuppliersAddedAfterOneCodedOtherwiseGetTheirOwnCodes() throws Exception {
        update("INSERT INTO dept (CorpNo_,Code_,Name_) VALUES ('100001',?,'手填')", "DZ" + RUN);
        update("INSERT INTO supinfo (CorpNo_,Code_,ShortName_) VALUES ('100001',?,'手填')", "SZ" + RUN);
        for (String service : new String[] { "TAppDept", "TAppSupInfo" }) {
            String[] codes = new String[2];
            for (int i = 0; i < 2; i++)
                codes[i] = new DataSet().setJson(post("/services/" + service + ".Append", "dataIn",
                        "{\"head\":{\"Name_\":\"名" + i + "\",\"ShortName_\":\"名" + i + "\"}}").body()).head().getString("Code_");
            assertFalse(codes[0].equals(codes[1]), service + " " + codes[0]);
        }
    }
}
