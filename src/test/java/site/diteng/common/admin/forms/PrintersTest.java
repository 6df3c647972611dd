package site.diteng.common.admin.forms;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.TestServer;
import com.sytenix.charge.services.SvrChargeType;

import cn.cerc.db.core.Handle;

/**
 * The print actions whose report classes have their own printer: each is followed from the link its
 * page shows, through FrmSendPrint, to the PDF, which carries a line of the document or report.
 */
class PrintersTest {
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static HttpClient client;

    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
        update("insert into dept (CorpNo_,Code_,Name_) select '100001','D01','行政部' from dual"
                + " where not exists (select 1 from dept where CorpNo_='100001' and Code_='D01')");
    }

    @Test
    void expenseDocumentPrints() throws Exception {
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_,Used_,Disable_) values ('100001',?,?,'CNY',1,0)",
                "PB" + RUN, "打印户" + RUN);
        String uri = TestServer.get(client, "/forms/TFrmPaidFY.appendHead?deptCode=D01&code=PB" + RUN).uri().toString();
        String tbNo = uri.substring(uri.indexOf("tbNo=") + 5);
        TestServer.get(client, "/forms/TFrmPaidFY.appendBody?amount=432.1");
        update("update APDeptB set Subject_='Q1' where CorpNo_='100001' and TBNo_=?", tbNo);
        String pdf = print(get("/forms/TFrmPaidFY.modify?tbNo=" + tbNo), "TRptPaidFY");
        assertTrue(pdf.contains("费用单") && pdf.contains(tbNo) && pdf.contains("Q1"), pdf);
        assertEquals(1, Integer.parseInt(value("select PrintTimes_ from APDeptH where CorpNo_='100001' and TBNo_=?", tbNo)));
    }

    @Test
    void reimbursementPrints() throws Exception {
        String uri = TestServer.get(client, "/forms/FrmChargeReimbursed.appendHead").uri().toString();
        Matcher m = Pattern.compile("tbNo=(ER\\d+)").matcher(uri);
        assertTrue(m.find(), uri);
        String code = SvrChargeType.init(new Handle(TestServer.session()));
        TestServer.post(client, "/forms/FrmChargeReimbursed.appendBody",
                Map.of("ExpenseCode", code, "Subject", "车票", "Amount", "88", "Remark", ""));
        update("update t_charge_reimbursed_b set Remark_='Q2' where CorpNo_='100001' and TBNo_=?", m.group(1));
        String pdf = print(get("/forms/FrmChargeReimbursed.modify?tbNo=" + m.group(1)), "TRptTranER");
        assertTrue(pdf.contains("报销单") && pdf.contains("Q2"), pdf);
    }

    @Test
    void payablesSummaryPrints() throws Exception {
        String sup = "PS" + RUN;
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_) values ('100001',?,?,?,'CNY',0)",
                sup, "Q3", "打印供应商" + RUN);
        update("insert into ARAPamount (CorpNo_,YM_,ObjCode_,TB_,Currency_,InitAmount_,AddAmount_,BackAmount_,"
                + "ActualAmount_,AdjAmount_,BillAmount_,EndAmount_) values ('100001','201703',?,'AP','CNY',5,70,0,0,0,0,75)", sup);
        String page = post("/forms/TFrmCheckAP", Map.of("submit", "1", "YMFrom", "201703", "YMTo", "201703",
                "SupCode_", sup, "SearchText_", ""));
        String pdf = print(page, "TRptCheckAP");
        assertTrue(pdf.contains("应付对账总单") && pdf.contains("Q3"), pdf);
    }

    @Test
    void receivablesSummaryAndDetailPrint() throws Exception {
        String cus = "PC" + RUN;
        update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesMode_,Currency_,ObjType_,Disable_,Final_)"
                + " values ('100001',?,?,?,0,'CNY','10021001',0,1)", cus, "Q4", "打印客户" + RUN);
        update("insert into ARAPamount (CorpNo_,YM_,ObjCode_,TB_,Currency_,InitAmount_,AddAmount_,BackAmount_,"
                + "ActualAmount_,AdjAmount_,BillAmount_,EndAmount_) values ('100001','201704',?,'AR','CNY',5,60,0,0,0,0,65)", cus);
        String page = post("/forms/TFrmCheckAR", Map.of("submit", "1", "YMFrom", "201704", "YMTo", "201704",
                "SearchText_", cus, "CusCode_", ""));
        String pdf = print(page, "TRptCheckAR");
        assertTrue(pdf.contains("应收对账总单") && pdf.contains("Q4"), pdf);
        pdf = print(page, "TRptCheckARDetail");
        assertTrue(pdf.contains("所有对账单明细") && pdf.contains("期初") && pdf.contains("Q4"), pdf);
    }

    @Test
    void dailyTurnoverPrints() throws Exception {
        update("insert into TodayTotal (CorpNo_,TBDate_,It_,ObjType_,ObjCode_,Subject_,BCAmount_) values"
                + " ('100001','2091-03-05',1,110,?,?,321)", "PO" + RUN, "Q6");
        String page = get("/forms/TFrmProfitDay?submit=search&TBDate_From=2091-03-01&TBDate_To=2091-03-31");
        String pdf = print(page, "TRptProfitDay");
        assertTrue(pdf.contains("每日营业报表") && pdf.contains("Q6"), pdf);
    }

    /**
     * Follows the page's print link of the report class to FrmSendPrint and gives the text of the PDF
     * of its print job.
     */
    private static String print(String page, String rptClass) throws Exception {
        Matcher link = Pattern.compile("[A-Za-z]+\\.sendPrint\\?[^\"']*printClassName=" + rptClass + "[^\"']*")
                .matcher(page);
        assertTrue(link.find(), page);
        HttpResponse<String> hub = TestServer.get(client, "/forms/" + link.group().replace("&amp;", "&"));
        assertTrue(hub.uri().getPath().endsWith("/FrmSendPrint"), hub.uri() + hub.body());
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=([0-9A-Za-z]+)").matcher(hub.body());
        assertTrue(key.find(), hub.body());
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(
                URI.create(TestServer.base() + "/forms/FrmSendPrint.printFile?printKey=" + key.group(1))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        PdfReader reader = new PdfReader(pdf.body());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString().replaceAll("\\s", "");
    }

    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        return TestServer.post(client, path, params).body();
    }
}
