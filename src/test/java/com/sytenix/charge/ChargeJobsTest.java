/*
 * Drives the expense module end to end over HTTP and checks each step twice: by the message the
 * page returns and by reading the tables behind it. RUN is set once when the class loads and is
 * added to every code, name and subject the tests create, so this run's rows can be told apart
 * from rows left by earlier runs. The department and the two staff seeded in signIn are shared by
 * all tests. Several tests build on the same shared steps: the default category, a confirmed
 * reimbursement, an opening-stock import with its issue slip, a temporary sign-off scheme, and
 * workbooks and PNG images built in memory. Work that pages hand to queues is run by
 * QueueConsumers.runPending before its result is read.
 */
package com.sytenix.charge;

import static com.sytenix.TestServer.documentNo;
import static com.sytenix.TestServer.message;
import static com.sytenix.TestServer.pdfText;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jxl.Sheet;

import com.sytenix.TestServer;
import com.sytenix.charge.entity.ChargeReimbursedData;
import com.sytenix.charge.queue.QueueChargeReimbursedBXToER;
import com.sytenix.charge.services.SvrChargeType;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedHEntity;
import site.diteng.common.sign.FinanceServices;
import standin.ocr.OcrStandIn;

/**
 * The expense jobs through the program's pages, as the seeded super user: expense categories, expense
 * documents, reimbursements (sign-off, review into payment applications, photos read by the OCR through the
 * Huawei SDK against the stand-in), office items from request to receipt, issue, handover, return and scrap
 * with their reports; then the rules they rest on.
 */
class ChargeJobsTest {
    /**
     * The millisecond clock modulo one million, so at most six digits, for example "123456". It is
     * appended to codes such as "C" + RUN and to names, keeping this run's rows distinct.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    /**
     * %08d zero-pads the suffix to eight digits, so RUN "123456" gives "13900123456", an
     * eleven-digit mobile number. Workbook imports name the recipient by this number, and the
     * issue slips they create are later found under the claimant code "C" + RUN.
     */
    private static final String MOBILE = String.format("139%08d", Long.parseLong(RUN));
    /**
     * The ISO form yyyy-MM-dd from LocalDate.toString. It is used as a date cell in workbooks and,
     * cut to year and month, as the AP month.
     */
    private static final String TODAY = java.time.LocalDate.now().toString();
    /**
     * One client serves most tests. appendBody and saveData requests carry no document number, so
     * they depend on this client's session to reach the document that the last appendHead opened.
     */
    private static HttpClient client;

    /**
     * Runs once before all tests. The OCR endpoint property is set to the port that
     * OcrStandIn.start returns before any page can read it. The method then signs in and seeds
     * department D01 and two staff: "C" + RUN (报销员) and "R" + RUN (接收人). Each insert is guarded by
     * "not exists", so a second call with the same RUN adds no duplicate rows.
     */
    @BeforeAll
    static void signIn() throws Exception {
        System.setProperty("ocr.endpoint", "http://127.0.0.1:" + OcrStandIn.start(0));
        client = TestServer.signedIn();
        update("insert ignore into dept (CorpNo_,Code_,Name_) select '100001','D01','行政部' from dual"
                + " where not exists (select 1 from dept where CorpNo_='100001' and Code_=?)", "D01");
        update("insert into phr (CorpNo_,Code_,Name_,DeptCode_,WorkStatus_) select '100001',?,'报销员','D01',1 from dual"
                + " where not exists (select 1 from phr where CorpNo_='100001' and Code_=?)", "C" + RUN, "C" + RUN);
        // The receiver's mobile is "138" plus the claimant's last eight digits, for example
        // "13800123456". It differs from the claimant's only in the prefix, so a lookup by mobile
        // cannot return the wrong person.
        update("insert into phr (CorpNo_,Code_,Name_,DeptCode_,WorkStatus_,Mobile_) select '100001',?,'接收人','D01',1,? from dual"
                + " where not exists (select 1 from phr where CorpNo_='100001' and Code_=?)", "R" + RUN, "138" + MOBILE.substring(3),
                "R" + RUN);
        // The claimant insert sets no mobile and is skipped when the row already exists, so the
        // mobile is written here in both cases.
        update("update phr set Mobile_=? where CorpNo_='100001' and Code_=?", MOBILE, "C" + RUN);
    }

    /**
     * The module menu must list all six form titles. The title is the assertion message, so a
     * failure names the missing one.
     */
    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/FrmChargeManage");
        for (String title : new String[] { "费用报销单", "费用图片处理", "物品请购单", "物品领用单", "物品报废单", "费用类别维护" })
            assertTrue(page.contains(title), title);
    }

    /**
     * A category needs a name. A new one starts with Used_ 0, and modify changes Used_ and the
     * remark in the same row.
     */
    @Test
    void categoryRequiresItsName() throws Exception {
        // the save button posts the form of the page
        String page = get("/forms/FrmChargeType.append");
        // The page renders the save handler with HTML-escaped quotes (&#39;), so the pattern
        // matches the escaped text. Group 1 is the form id passed to submitForm, and the second
        // check requires an element with that id, so the button posts a form that exists.
        Matcher save = Pattern.compile("submitForm\\(&#39;(\\w*)&#39;,&#39;append&#39;\\)").matcher(page);
        assertTrue(save.find() && page.contains("id=\"" + save.group(1) + "\""), page);
        // An empty Name_ is refused, and the message starts with the field's label.
        assertEquals("类别名称 不允许为空！", message(post("/forms/FrmChargeType.append", Map.of("opera", "append", "Name_", ""))));
        assertEquals("添加成功！", message(post("/forms/FrmChargeType.append",
                Map.of("opera", "append", "Name_", "差旅费" + RUN, "Remark_", "出差", "IsVisible_", "on"))));
        assertEquals("出差", value("select Remark_ from t_charge_type where CorpNo_='100001' and Name_=?", "差旅费" + RUN));
        // Used_ reads "0" even though IsVisible_ was sent as "on".
        assertEquals("0", value("select Used_ from t_charge_type where CorpNo_='100001' and Name_=?", "差旅费" + RUN));
        // The generated code is read back by the unique RUN name, because modify is keyed by code.
        String code = value("select Code_ from t_charge_type where CorpNo_='100001' and Name_=?", "差旅费" + RUN);
        assertEquals("费用类别修改成功！", message(post("/forms/FrmChargeType.modify", Map.of("code", code, "opera", "modify",
                "Name_", "差旅费" + RUN, "Used_", "1", "Remark_", "出差报销"))));
        // concat gives "1 出差报销" only when both fields changed in the row found by the code.
        assertEquals("1 出差报销", value("select concat(Used_,' ',Remark_) from t_charge_type where CorpNo_='100001' and Code_=?", code));
        // the list shows the categories in use, the default one among them
        category();
        assertTrue(get("/forms/FrmChargeType").contains("其他费用"));
    }

    /**
     * The permission page for a category lists user admin. Saving checkBoxName admin writes a
     * t_charge_permission row for that category.
     */
    @Test
    void categoryGrantedToUsers() throws Exception {
        String code = category();
        assertTrue(get("/forms/FrmChargeType.chargePermission?expenseCode=" + code).contains("admin"));
        assertEquals("保存成功", message(post("/forms/FrmChargeType.savePermission",
                Map.of("expenseCode", code, "checkBoxName", "admin"))));
        assertEquals("admin", value("select UserCode_ from t_charge_permission where CorpNo_='100001' and ExpenseCode_=?", code));
    }

    /**
     * Covers a reimbursement from opening to printing: category check, line, attachment,
     * confirmation and the PDF.
     */
    @Test
    void reimbursementAddedConfirmedAndPrinted() throws Exception {
        // documentNo reads the ER number from the page string, which starts with the address the
        // redirects ended at.
        String tbNo = documentNo(get("/forms/FrmChargeReimbursed.appendHead"), "ER");
        // An empty ExpenseCode is refused even though the other fields are valid.
        assertEquals("费用类别不允许为空！", message(post("/forms/FrmChargeReimbursed.appendBody",
                Map.of("ExpenseCode", "", "Subject", "x", "Amount", "1", "Remark", ""))));
        String code = category();
        // No document number is posted, so the line goes to the document appendHead just opened in
        // this client's session. The check of the head total for tbNo shows that it did.
        assertEquals("添加成功！", message(post("/forms/FrmChargeReimbursed.appendBody",
                Map.of("ExpenseCode", code, "Subject", "火车票" + RUN, "Amount", "256.5", "Remark", "出差"))));
        // The head Amount_ follows the line and is stored with four decimals, so 256.5 reads
        // "256.5000".
        assertEquals("256.5000", value("select Amount_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", tbNo));
        // Uploads four bytes as 车票.txt to this claim. The attachment page must then list the file
        // name.
        assertEquals("上传成功", message(TestServer.upload(client, "/forms/FrmChargeReimbursed.upload?tbNo=" + tbNo, Map.of(), "file", "车票.txt",
                "G101".getBytes(StandardCharsets.UTF_8)).body()));
        assertTrue(get("/forms/FrmChargeReimbursed.uploadFile?tbNo=" + tbNo).contains("车票.txt"));
        // These pages do not fill in the claimant, payee or departments, so they are written
        // directly. reimbursementRules shows that confirming without a claimant is refused.
        update("update t_charge_reimbursed_h set HCode_=?, DeptCode_='D01', ReceiveHCode_=?, ReceiveDept_='D01'"
                + " where CorpNo_='100001' and TBNo_=?", "C" + RUN, "C" + RUN, tbNo);
        // No sign-off scheme exists for ER here, so status 1 takes effect at once. In
        // reimbursementSignedOffTakesEffect the same request sends the claim for sign-off instead.
        assertEquals("单据生效成功！", message(post("/forms/FrmChargeReimbursed.modify", Map.of("tbNo", tbNo, "status", "1"))));
        assertEquals("1", value("select Status_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", tbNo));
        // pdfText downloads the PDF of the named template and returns its text. The text must hold
        // the number, the claimant's name seeded in signIn, and the amount.
        String pdf = pdfText(client, "/forms/FrmChargeReimbursed.exportPdf_STD_ER24_A4_01?tbNo=" + tbNo);
        assertTrue(pdf.contains(tbNo) && pdf.contains("报销员") && pdf.contains("256.5"), pdf);
    }

    /**
     * The attachment page copies the status and msg parameters into its HTML in escaped form.
     */
    @Test
    void attachmentPageKeepsItsStatusInTheUploadForm() throws Exception {
        // status carries a double quote after "1", and msg carries markup. Both are URL-encoded
        // for the query string.
        String page = get("/forms/FrmChargeReimbursed.uploadFile?tbNo=ER" + RUN + "&status="
                + URLEncoder.encode("1\"", StandardCharsets.UTF_8) + "&msg=" + URLEncoder.encode("<b>已上传</b>", StandardCharsets.UTF_8));
        // The quote must come back as &quot; inside the action attribute. The attribute then holds
        // the whole status value instead of ending after "1".
        assertTrue(page.contains("action=\"FrmChargeReimbursed.upload?tbNo=ER" + RUN + "&status=1&quot;\""), page);
        // The markup must appear as escaped text, not as a bold element.
        assertTrue(page.contains("&lt;b&gt;已上传&lt;/b&gt;"), page);
    }

    /**
     * Each repeated line is "车票", the nanoTime digits and a newline. With a 15-digit nanoTime that
     * is 6+15+1 = 22 UTF-8 bytes, so 22,000 bytes over 1000 lines. nanoTime makes the content
     * unique to this call, so files left in the temp directory by other runs cannot match it.
     */
    @Test
    void attachmentUploadLeavesNoTemporaryFile() throws Exception {
        // a file past the part the upload keeps in memory (10 KB) is parsed into a temporary file
        byte[] content = ("车票" + System.nanoTime() + "\n").repeat(1000).getBytes(StandardCharsets.UTF_8);
        assertEquals("上传成功", message(TestServer.upload(client, "/forms/FrmChargeReimbursed.upload?tbNo=ER" + RUN,
                Map.of(), "file", "车票.txt", content).body()));
        // Scans java.io.tmpdir for upload_*.tmp files. Each file must differ from the upload in
        // length or in bytes, so a leftover copy of this upload fails the test and its path is the
        // message.
        try (java.nio.file.DirectoryStream<java.nio.file.Path> files = java.nio.file.Files.newDirectoryStream(
                java.nio.file.Path.of(System.getProperty("java.io.tmpdir")), "upload_*.tmp")) {
            for (java.nio.file.Path file : files)
                assertTrue(file.toFile().length() != content.length
                        || !java.util.Arrays.equals(content, java.nio.file.Files.readAllBytes(file)), file.toString());
        }
    }

    /**
     * A confirmed claim is listed as a source for payment applications and can be turned into
     * exactly one.
     */
    @Test
    void reimbursementReviewedIntoPaymentApplication() throws Exception {
        String tbNo = reimbursement("住宿费" + RUN, "300");
        assertTrue(get("/forms/FrmERSourceToPF").contains(tbNo));
        // The detail lists the default category name, because reimbursement used category() for
        // its line.
        assertTrue(get("/forms/FrmERSourceToPF.detail?tbNo=" + tbNo).contains("其他费用"));
        // importTB creates the payment application, and its PF number is read from the resulting
        // page.
        String pfNo = documentNo(get("/forms/FrmERSourceToPF.importTB?tbNo=" + tbNo), "PF");
        // The links run both ways. The PF line's SrcNo_ names the claim, the PF head's ObjCode_ is
        // the claimant, and the claim line's KPNo_ holds the PF number.
        assertEquals(tbNo, value("select SrcNo_ from apcash_applyb where CorpNo_='100001' and TBNo_=?", pfNo));
        assertEquals("C" + RUN, value("select ObjCode_ from apcash_applyh where CorpNo_='100001' and TBNo_=?", pfNo));
        assertEquals(pfNo, value("select KPNo_ from t_charge_reimbursed_b where CorpNo_='100001' and TBNo_=?", tbNo));
        // a claim becomes one payment application only
        assertEquals(tbNo + " 存在已生成的付款申请单！", message(get("/forms/FrmERSourceToPF.importTB?tbNo=" + tbNo)));
    }

    /** A reimbursement of one line, its claimant and payee set, confirmed. */
    private static String reimbursement(String subject, String amount) throws Exception {
        // The line uses the default category. The confirmation is asserted here, so every caller
        // receives a status 1 claim.
        String tbNo = documentNo(get("/forms/FrmChargeReimbursed.appendHead"), "ER");
        post("/forms/FrmChargeReimbursed.appendBody", Map.of("ExpenseCode", category(), "Subject", subject, "Amount", amount,
                "Remark", ""));
        // The same direct update as in reimbursementAddedConfirmedAndPrinted, needed because
        // confirming requires a claimant.
        update("update t_charge_reimbursed_h set HCode_=?, DeptCode_='D01', ReceiveHCode_=?, ReceiveDept_='D01'"
                + " where CorpNo_='100001' and TBNo_=?", "C" + RUN, "C" + RUN, tbNo);
        assertEquals("单据生效成功！", message(post("/forms/FrmChargeReimbursed.modify", Map.of("tbNo", tbNo, "status", "1"))));
        return tbNo;
    }

    /**
     * Covers an expense document (FY) from opening through saving, confirmation, exports,
     * printing, cancel and void, then a workbook import.
     */
    @Test
    void expenseDocumentAddedConfirmedPrintedAndImported() throws Exception {
        // A bank account with Used_ 1 and Disable_ 0. appendHead selects it by code and copies its
        // name to the head's BankName_.
        update("insert into scmbank (CorpNo_,Code_,Name_,Currency_,Used_,Disable_) values ('100001',?,?,'CNY',1,0)",
                "B" + RUN, "基本户" + RUN);
        String fyNo = documentNo(get("/forms/TFrmPaidFY.appendHead?deptCode=D01&code=B" + RUN), "FY");
        assertEquals("基本户" + RUN, value("select BankName_ from APDeptH where CorpNo_='100001' and TBNo_=?", fyNo));
        get("/forms/TFrmPaidFY.appendBody?amount=50");
        // saveData takes grid JSON: the first body row holds column names and each later row holds
        // values in that order. The head's OriAmount_ then follows the line's 50.
        assertTrue(post("/forms/TFrmPaidFY.saveData", Map.of("data", "{\"head\":{\"Remark_\":\"办公\"},\"body\":"
                + "[[\"It_\",\"Subject_\",\"OriAmount_\",\"Remark_\"],[1,\"打印纸" + RUN + "\",50,\"A4\"]]}")).contains("保存成功"));
        assertEquals("50.0000", value("select OriAmount_ from APDeptH where CorpNo_='100001' and TBNo_=?", fyNo));
        // the head saved by the edit page's own save button
        assertEquals("保存成功!", message(post("/forms/TFrmPaidFY.modify", Map.of("tbNo", fyNo, "status", "save",
                "Remark_", "办公用品"))));
        assertEquals("办公用品", value("select Remark_ from APDeptH where CorpNo_='100001' and TBNo_=?", fyNo));
        // Status 1 confirms the draft and the stored Status_ becomes 1.
        assertEquals("单据生效成功！", message(post("/forms/TFrmPaidFY.modify", Map.of("tbNo", fyNo, "status", "1"))));
        assertEquals("1", value("select Status_ from APDeptH where CorpNo_='100001' and TBNo_=?", fyNo));
        String list = get("/forms/TFrmPaidFY");
        assertTrue(list.contains(fyNo));
        // exported runs the list's export through the queue. The head export must hold the number,
        // and the detail export must hold the line subject.
        assertTrue(exported(list, "TFrmPaidFY.export").findCell(fyNo) != null);
        assertTrue(exported(list, "TFrmPaidFY.exportDetail").findCell("打印纸" + RUN) != null);
        assertTrue(pdfText(client, "/forms/TFrmPaidFY.exportPdf?tbNo=" + fyNo).contains("打印纸" + RUN));
        // cancelled back to a draft, voided, and then no longer confirmed
        assertEquals("单据撤销成功！", message(post("/forms/TFrmPaidFY.modify", Map.of("tbNo", fyNo, "status", "0"))));
        // For this document type 0 cancels back to a draft and 3 voids it. The office-item slips
        // use -1 to void.
        assertEquals("单据作废成功！", message(post("/forms/TFrmPaidFY.modify", Map.of("tbNo", fyNo, "status", "3"))));
        assertEquals("单据生效失败，原因：不可以确认已作废单据！", message(post("/forms/TFrmPaidFY.modify",
                Map.of("tbNo", fyNo, "status", "1"))));
        // The refused confirmation leaves the voided status 3 unchanged.
        assertEquals("3", value("select Status_ from APDeptH where CorpNo_='100001' and TBNo_=?", fyNo));
        // expense documents from a workbook, one a management number
        String page = importXls("/forms/TFrmPaidFY.importExcel", Map.of("importFile", "true"), new String[] { "管理编号(ManageNo_)",
                "付款日期(TBDate_)", "应付日期(DueDate_)", "部门代码(DeptCode_)", "付款账户(BankName_)", "摘要(Subject_)",
                "金额(OriAmount_)", "备注(RemarkB_)" }, new String[] { "M" + RUN, TODAY, TODAY, "D01", "基本户" + RUN,
                "快递费" + RUN, "12", "" });
        // importFile "true" is sent as a form field with the workbook. The headers put each field
        // name in parentheses, and the page reports the new FY number.
        assertTrue(page.contains("导入成功！单号为:FY"), page);
        assertEquals("12.0000", value("select OriAmount_ from APDeptB where CorpNo_='100001' and Subject_=?", "快递费" + RUN));
    }

    /**
     * A status change must not be reached through the export link of a user who holds only an
     * output grant on acc.data.input. Password_ stores SHA2 of "clerk123", the password used for
     * signIn below.
     */
    @Test
    void adjustmentNotCancelledThroughTheExportOfAUserWithoutTheRight() throws Exception {
        // a user of the expense pages without the AR rights
        update("insert into sys_user(CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) values('100001','fyclerk','费用文员',"
                + "SHA2('clerk123',256),0,1)");
        update("insert into sys_user_grant(CorpNo_,UserCode_,Permission_,Operators_) values('100001','fyclerk','acc.data.input',"
                + "'output')");
        String raNo = "RA" + RUN;
        // A customer "K" + RUN. The RA document below uses its code as DeptCode_ and is inserted
        // already confirmed (Status_ 1).
        update("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,Disable_,Final_) values('100001',?,'客户',"
                + "'客户','CNY','10021001',0,1)", "K" + RUN);
        update("insert into APDeptH(CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,OriAmount_,Status_,Currency_,ExRate_,Final_)"
                + " values('100001',?,'RA',curdate(),?,10,1,'CNY',1,1)", raNo, "K" + RUN);
        // A separate client, so the clerk's sign-in does not replace the session of the shared
        // client.
        HttpClient clerk = TestServer.client();
        TestServer.signIn(clerk, "100001", "fyclerk", "clerk123");
        // The list is searched by the RA number with Status_=0 and isAsync=true. Its response must
        // contain an exportKey.
        String list = TestServer.get(clerk, "/forms/TFrmPaidFY?submit=search&TBNo_=" + raNo + "&Status_=0&isAsync=true").body();
        Matcher key = Pattern.compile("exportKey=(\\w+)").matcher(list);
        assertTrue(key.find(), list);
        // The export request names TAppTranFY.update_status as its service. After any queued work
        // has run, the RA document must still have Status_ 1.
        TestServer.get(clerk, "/forms/TFrmPaidFY.export?service=TAppTranFY.update_status&exportKey=" + key.group(1));
        cn.cerc.mis.queue.QueueConsumers.runPending();
        assertEquals("1", value("select Status_ from APDeptH where CorpNo_='100001' and TBNo_=?", raNo));
    }

    /**
     * A confirmed FY document with ToAcc_ 1 and one line. Calling the status service directly with
     * Status_ 0 must return the "transferred to finance" refusal and leave Status_ at 1.
     */
    @Test
    void postedExpenseDocumentNotCancelledThroughTheServiceRoute() throws Exception {
        String fyNo = "FY" + RUN;
        update("insert into APDeptH(CorpNo_,TBNo_,TB_,TBDate_,DeptCode_,OriAmount_,Status_,ToAcc_,Currency_,ExRate_,Final_)"
                + " values('100001',?,'FY',curdate(),'D01',10,1,1,'CNY',1,1)", fyNo);
        update("insert into APDeptB(CorpNo_,TBNo_,It_,OriAmount_,Subject_,Final_) values('100001',?,1,10,'快递费',1)", fyNo);
        // dataIn is JSON with a head row of TBNo_, Status_ 0 and an empty tag_.
        HttpResponse<String> resp = TestServer.post(client, "/services/TAppTranFY.update_status",
                "dataIn", "{\"head\":{\"TBNo_\":\"" + fyNo + "\",\"Status_\":0,\"tag_\":\"\"}}");
        assertTrue(resp.body().contains("此单已抛转至财务不允许撤销"), resp.body());
        assertEquals("1", value("select Status_ from APDeptH where CorpNo_='100001' and TBNo_=?", fyNo));
    }

    /**
     * With a sign-off scheme for ER, confirming sends the claim to admin for sign-off. Admin's
     * approval then makes it take effect.
     */
    @Test
    void reimbursementSignedOffTakesEffect() throws Exception {
        // try-with-resources removes the scheme even when an assertion fails. Without that, ER
        // confirmations in other tests would also go for sign-off.
        try (AutoCloseable flow = signOff("ER")) {
            String tbNo = documentNo(get("/forms/FrmChargeReimbursed.appendHead"), "ER");
            post("/forms/FrmChargeReimbursed.appendBody", Map.of("ExpenseCode", category(), "Subject", "餐费", "Amount", "60",
                    "Remark", ""));
            update("update t_charge_reimbursed_h set HCode_=?, DeptCode_='D01', ReceiveHCode_=?, ReceiveDept_='D01'"
                    + " where CorpNo_='100001' and TBNo_=?", "C" + RUN, "C" + RUN, tbNo);
            // Status 1 now returns the "sent for sign-off" message, and the stored Status_ is 2.
            assertEquals("单据送签成功！", message(post("/forms/FrmChargeReimbursed.modify", Map.of("tbNo", tbNo, "status", "1"))));
            assertEquals("2", value("select Status_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", tbNo));
            // flowIt 1 is the single step signOff creates. Rejecting (isAgree 0) requires a
            // remark, so the empty one is refused.
            assertEquals("请输入拒签备注！", message(post("/forms/FrmChargeReimbursed.check",
                    Map.of("flowTBNo", tbNo, "flowIt", "1", "isAgree", "0", "flowRemark", ""))));
            // Admin agrees, and the claim's Status_ becomes 1.
            post("/forms/FrmChargeReimbursed.check", Map.of("flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "同意"));
            assertEquals("1", value("select Status_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", tbNo));
        }
    }

    /**
     * An issue slip under a BU sign-off scheme goes for sign-off, then takes effect once approved.
     * A voided BU slip cannot be sent.
     */
    @Test
    void issueSlipSignedOffTakesEffect() throws Exception {
        String ware = "扫描仪" + RUN;
        // The opening stock puts the item in stock first, so the slip has something to issue.
        openingStock(ware);
        try (AutoCloseable flow = signOff("BU")) {
            String buNo = documentNo(get("/forms/FrmChargeTranBU.appendHead"), "BU");
            post("/forms/FrmChargeTranBU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
            // chkPartCode is the item code and warehouse joined by a backquote.
            post("/forms/FrmChargeTranBU.appendBody", Map.of("chkPartCode", wareCode(ware) + "`仓库", "num", "1"));
            assertEquals("单据送签成功", buStatus(buNo, "1"));
            assertEquals("2", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", buNo));
            assertEquals("签核完成", message(post("/forms/FrmChargeTranBU.check",
                    Map.of("flowTBNo", buNo, "flowIt", "1", "isAgree", "1", "flowRemark", "同意"))));
            assertEquals("1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", buNo));
            assertEquals("0.0000", value("select Stock_ from t_office_supply_info where CorpNo_='100001' and WareCode_=?",
                    wareCode(ware)));
            // a voided slip is not sent for sign-off
            String voided = documentNo(get("/forms/FrmChargeTranBU.appendHead"), "BU");
            post("/forms/FrmChargeTranBU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
            // A draft is voided with -1. Confirming it afterwards is refused before any sign-off,
            // and Status_ stays -1.
            assertEquals("单据作废成功！", buStatus(voided, "-1"));
            assertEquals("单据生效失败，原因：单据已作废，不允许确认！", buStatus(voided, "1"));
            assertEquals("-1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", voided));
        }
    }

    /** Documents of the type go to the super user for sign-off, until closed. */
    private static AutoCloseable signOff(String tb) throws Exception {
        // Enables the workflow for the document type in s_tb_options and adds one scheme (It_ 1,
        // empty class and condition). Its single step, rule WorkflowUser, names admin. The step
        // takes its SchemeUID_ from the scheme row just inserted, found by TB_.
        update("insert into s_tb_options (CorpNo_,TB_,WorkFlowEnabled_) values ('100001',?,1)", tb);
        update("insert into wf_scheme (CorpNo_,TB_,It_,SchemeClass_,Condition_) values ('100001',?,1,'','')", tb);
        update("insert into wf_scheme_step (CorpNo_,SchemeUID_,It_,RuleClass_,Value_,Type_) select '100001',UID_,1,"
                + "'WorkflowUser','admin',1 from wf_scheme where CorpNo_='100001' and TB_=?", tb);
        // The closer deletes the steps before the scheme, because the step delete finds them
        // through the scheme's UID_. Deleting the scheme first would leave the steps unmatched.
        return () -> {
            update("delete from s_tb_options where CorpNo_='100001' and TB_=?", tb);
            update("delete from wf_scheme_step where CorpNo_='100001' and SchemeUID_ in (select UID_ from wf_scheme"
                    + " where CorpNo_='100001' and TB_=?)", tb);
            update("delete from wf_scheme where CorpNo_='100001' and TB_=?", tb);
        };
    }

    /**
     * A photographed receipt is read by the OCR, shown with its text, and turned into a claim
     * line, and later into a second line of the same claim.
     */
    @Test
    void expensePhotoReadByOcrBecomesReimbursement() throws Exception {
        String code = category();
        // The PNG carries the text the OCR returns. save redirects, and the check reads the final
        // URI from the response.
        HttpResponse<String> saved = upload("/forms/FrmChargeCamera.save", code, "出租车" + RUN,
                png("发票 出租车\n金额 35.00"));
        assertTrue(saved.uri().toString().endsWith("FrmChargeCamera.uploadResult"), saved.uri().toString());
        // The photo's link row has key1_ charge_camera and holds the remark sent with the upload
        // in data3_.
        String fileId = value("select file_id_ from s_file_link where corp_no_='100001' and key1_='charge_camera' and data3_=?",
                "出租车" + RUN);
        String page = get("/forms/FrmChargeImageManage.imageManage?code=" + URLEncoder.encode(fileId, StandardCharsets.UTF_8));
        assertTrue(page.contains("金额 35.00"), page);
        // data1_ stores the OCR lines joined by ';', so "发票 出租车\n金额 35.00" becomes "发票 出租车;金额
        // 35.00".
        assertEquals("发票 出租车;金额 35.00", value("select data1_ from s_file_link where file_id_=?", fileId));
        // the page hands on the photo's owner, without whom selectER refuses the lines
        Matcher owner = Pattern.compile("name=\"userCode\"[^>]*value=\"([^\"]*)\"").matcher(page);
        assertTrue(owner.find() && "admin".equals(owner.group(1)), page);

        // One grid line of 35 with the category.
        String data = "{\"body\":[[\"ExpenseCode_\",\"Subject_\",\"Amount_\",\"Remark_\"],[\"" + code + "\",\"出租车\",35,\"OCR\"]]}";
        // selectER sets the line aside for this photo, and createER turns it into a claim. data2_
        // then links the photo to the new ER number.
        post("/forms/FrmChargeImageManage.selectER", Map.of("data", data, "code", fileId, "userCode", "admin", "expenseCode", code));
        String tbNo = documentNo(get("/forms/FrmChargeImageManage.createER"), "ER");
        assertEquals("35.0000", value("select Amount_ from t_charge_reimbursed_b where CorpNo_='100001' and TBNo_=?", tbNo));
        assertEquals(tbNo, value("select data2_ from s_file_link where file_id_=?", fileId));
        // a further line from the photo appended to the same claim
        post("/forms/FrmChargeImageManage.selectER", Map.of("data", data, "code", fileId, "userCode", "admin", "expenseCode", code));
        get("/forms/FrmChargeImageManage.appendBodyCamera?opera=" + tbNo);
        // A second selection plus appendBodyCamera with the claim number as opera adds another 35
        // to the same claim: 35 + 35 = 70.
        assertEquals("70.0000", value("select sum(Amount_) from t_charge_reimbursed_b where CorpNo_='100001' and TBNo_=?", tbNo));
    }

    /**
     * A photo that never became a claim can be deleted from its category's album, which removes
     * its link row.
     */
    @Test
    void unprocessedPhotoDeletedFromTheAlbum() throws Exception {
        String code = category();
        // the photo uploaded first, then registered with its category and remark
        Matcher uploaded = Pattern.compile("\"objectId\":\"([^\"]+)\"").matcher(TestServer.upload(client, "/forms/FrmChargeCamera.upload",
                Map.of(), "file", "park.png", png("停车费 10.00")).body());
        // The upload answers JSON with an objectId. modifyImgRemark with opera confirm registers
        // that object with the category and remark, and the remark is how its file id is found
        // next.
        assertTrue(uploaded.find());
        post("/forms/FrmChargeCamera.modifyImgRemark", Map.of("code", uploaded.group(1), "path", "park.png", "size", "100",
                "expenseCode", code, "remark", "停车费" + RUN, "opera", "confirm"));
        String fileId = value("select file_id_ from s_file_link where corp_no_='100001' and key1_='charge_camera' and data3_=?",
                "停车费" + RUN);
        assertTrue(get("/forms/FrmChargeAlbum.chargeAlcategory?expenseCode=" + code).contains("停车费" + RUN));
        get("/forms/FrmChargeAlbum.delete?code=" + URLEncoder.encode(fileId, StandardCharsets.UTF_8) + "&expenseCode=" + code);
        // value returns null when the query finds no row, so the link row is gone.
        assertEquals(null, value("select file_id_ from s_file_link where file_id_=?", fileId));
    }

    /**
     * The purchase-request picker offers a class only when it is visible, or to departments
     * granted it, and shows how many are not in use.
     */
    @Test
    void purchaseRequestPicksTheVisibleClasses() throws Exception {
        // A visible class with Stock_ 5 and UseNum_ 2.
        update("insert into t_office_supply_class (CorpNo_,ClassCode_,WareName_,ClassName_,Unit_,Stock_,UseNum_,CWCode_,"
                + "Disable_,IsSerialNumber_,IsVisible_,It_) values ('100001',?,?,'文具','支',5,2,'仓库',0,0,1,1)", "9" + RUN, "签字笔" + RUN);
        // Same as the first except UseNum_ 0 and IsVisible_ 0.
        update("insert into t_office_supply_class (CorpNo_,ClassCode_,WareName_,ClassName_,Unit_,Stock_,UseNum_,CWCode_,"
                + "Disable_,IsSerialNumber_,IsVisible_,It_) values ('100001',?,?,'文具','支',5,0,'仓库',0,0,0,2)", "8" + RUN, "印章" + RUN);
        Handle handle = new Handle(TestServer.session());
        // The service is called in process through its service sign, with a Handle on the test
        // session. elseThrow fails the test on an error result.
        DataSet classes = FinanceServices.SvrChargeClass.searchByFC.callLocal(handle,
                DataRow.of("WareName_", "签字笔" + RUN)).elseThrow();
        assertEquals(1, classes.size());
        // UnUseNum 3.0 matches the 5 in stock less the 2 in use.
        assertEquals(3.0, classes.getDouble("UnUseNum"));
        // a class not visible to all is offered only to the departments granted it
        assertEquals(0, FinanceServices.SvrChargeClass.searchByFC.callLocal(handle,
                DataRow.of("WareName_", "印章" + RUN)).elseThrow().size());
        // An empty ClassCode_ makes search fail instead of returning rows.
        assertTrue(FinanceServices.SvrChargeClass.search.callLocal(handle, DataRow.of("ClassCode_", "")).isFail());
        assertTrue(get("/forms/FrmChargeTranFC.selectProduct").contains("文具"));
    }

    /**
     * Follows one class from opening stock through purchase request, receipt, payables, issue,
     * return, imported issue, scrap and stock report. Each step's figures build on the previous
     * ones, for example the class stock is 5 after opening and 6 after the receipt.
     */
    @Test
    void officeItemsOpenedRequestedAndScrapped() throws Exception {
        String mobile = MOBILE;
        // The supplier's short name, 文具店 + RUN, is the one the workbook row names.
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values ('100001',?,?,'文具有限公司')",
                "S" + RUN, "文具店" + RUN);
        // opening stock from Excel: the class, a receipt and an issue of two of the five
        String ware = "订书机" + RUN;
        // Row for the default headers: 5 in stock at 20, return controlled and visible (both
        // true), the supplier and receiver mobile with a receipt date, the recipient mobile with
        // an issue date, 2 issued, warehouse and remark.
        String page = importXls("/forms/FrmChargeInventory.importExcel", new String[] { "办公设备", ware, "标准", "个", "5",
                "20", "true", "true", "文具店" + RUN, mobile, "2026-12-01", mobile, "2026-12-02", "2", "仓库", "开账" });
        assertTrue(page.contains("导入成功 1 笔"), page);
        String classCode = value("select ClassCode_ from t_office_supply_class where CorpNo_='100001' and WareName_=?", ware);
        assertEquals("2.0000", value("select UseNum_ from t_office_supply_class where CorpNo_='100001' and ClassCode_=?", classCode));
        // The opening issue slip's number, used later as the source of the scrap order.
        String buNo = value("select BUNo_ from t_office_supply_inventory where CorpNo_='100001' and WareName_=?", ware);

        // purchase request: head for the supplier, the requester, a picked item, its price, confirm, print
        String fcNo = documentNo(get("/forms/FrmChargeTranFC.appendHead?code=S" + RUN), "FC");
        // The head gets the requester with an empty body. appendBody then adds the class, and the
        // next saveData sets quantity 3 and price 2.5 on line It_ 1.
        assertTrue(post("/forms/FrmChargeTranFC.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN
                + "\"},\"body\":[]}")).contains("保存成功"));
        assertTrue(message(post("/forms/FrmChargeTranFC.appendBody", Map.of("chkPartCode", classCode, "num", "3")))
                .startsWith("已添加 1 项"));
        post("/forms/FrmChargeTranFC.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":"
                + "[{\"It_\":1,\"Num_\":3,\"Price_\":2.5,\"CWCode_\":\"仓库\"}]}"));
        // Confirm; the total is checked next.
        assertEquals("单据生效成功！", message(post("/forms/FrmChargeTranFC.modify", Map.of("tbNo", fcNo, "status", "1"))));
        // the serial-numbered line keeps quantity 1, and its amount and the total follow it
        assertEquals("2.5000", value("select TOriAmount_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", fcNo));
        assertTrue(pdfText(client, "/forms/FrmChargeTranFC.printPDF?tbNo=" + fcNo).contains(ware));

        // receipt of the requested items from the supplier: the request line taken in, confirmed, in stock
        String auNo = documentNo(get("/forms/FrmChargeTranAU.append?code=S" + RUN), "AU");
        post("/forms/FrmChargeTranAU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
        assertTrue(post("/forms/FrmChargeTranAU.copyFCToAU", Map.of("products", fcNo + "`1")).matches("(?s).*\"num\":1.*\\}"));
        // This confirmation's message is not asserted; Status_ is read instead.
        post("/forms/FrmChargeTranAU.modify", Map.of("tbNo", auNo, "status", "1"));
        assertEquals("1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", auNo));
        // a class kept per serial number takes one unit a line
        assertEquals("1.0000", value("select Num_ from t_office_supply_b where CorpNo_='100001' and TBNo_=?", auNo));
        // One unit received raises the class stock from 5 to 6.
        assertEquals("6.0000", value("select Stock_ from t_office_supply_class where CorpNo_='100001' and ClassCode_=?", classCode));
        assertTrue(pdfText(client, "/forms/FrmChargeTranAU.printPDF?tbNo=" + auNo).contains(ware));
        // bought from the supplier on account: the receipt goes into an AP statement, and into the supplier's payables
        cn.cerc.mis.queue.QueueConsumers.runPending();
        // After the queue runs, the receipt's BillNo_ names an AP statement whose line SrcNo_ is
        // the receipt.
        String billNo = value("select BillNo_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", auNo);
        assertEquals(auNo, value("select SrcNo_ from cpbillb where CorpNo_='100001' and TBNo_=?", billNo));
        // TODAY "yyyy-MM-dd" cut to "yyyy-MM", then stripped of the dash, gives "yyyyMM".
        String month = TODAY.substring(0, 7).replace("-", "");
        // The corp's opening month is set to this month, and the AP balance is computed for that
        // same month.
        OptionStore.setCorp(new Handle(TestServer.session()), "AccInitYearMonth", month);
        assertTrue(new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(new Handle(TestServer.session()), DataRow.of("YM", month))
                .isOk());
        // The supplier's AddAmount_ for the month is 2.5, the price of the single unit received.
        assertEquals("2.5000", value("select AddAmount_ from ARAPamount where CorpNo_='100001' and YM_=? and TB_='AP' and ObjCode_=?",
                month, "S" + RUN));

        // issue slip: the received item picked from the stock, confirmed (in use), printed; then returned
        String wareCode = value("select WareCode_ from t_office_supply_b where CorpNo_='100001' and TBNo_=?", auNo);
        // The issue slip picks the exact unit received, by its item code and warehouse.
        String buNo2 = documentNo(get("/forms/FrmChargeTranBU.appendHead"), "BU");
        post("/forms/FrmChargeTranBU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
        assertTrue(message(post("/forms/FrmChargeTranBU.appendBody", Map.of("chkPartCode", wareCode + "`仓库", "num", "1")))
                .startsWith("已添加 1 项"));
        assertEquals("单据生效成功！", message(post("/forms/FrmChargeTranBU.modify", Map.of("tbNo", buNo2, "status", "1"))));
        // Issuing one unit raises the class's UseNum_ from 2 to 3.
        assertEquals("3.0000", value("select UseNum_ from t_office_supply_class where CorpNo_='100001' and ClassCode_=?", classCode));
        assertTrue(pdfText(client, "/forms/FrmChargeTranBU.printPDF?tbNo=" + buNo2).contains(ware));
        // a receipt whose items are issued cannot be cancelled
        assertEquals("单据撤销失败，原因：此单据 " + auNo + " 中存在已领用的物品，不允许撤消！", message(post("/forms/FrmChargeTranAU.modify",
                Map.of("tbNo", auNo, "status", "0"))));
        String atNo = documentNo(get("/forms/FrmChargeTranAT.appendHead"), "AT");
        post("/forms/FrmChargeTranAT.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
        assertTrue(post("/forms/FrmChargeTranAT.copyBUToAT", Map.of("products", buNo2 + "`1")).matches("(?s).*\"num\":1.*\\}"));
        post("/forms/FrmChargeTranAT.modify", Map.of("tbNo", atNo, "status", "1"));
        assertEquals("1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", atNo));
        assertEquals("2.0000", value("select UseNum_ from t_office_supply_class where CorpNo_='100001' and ClassCode_=?", classCode));
        assertTrue(pdfText(client, "/forms/FrmChargeTranAT.printPDF?tbNo=" + atNo).contains(ware));

        // issue slips imported from a workbook: the returned item issued again, confirmed at once
        String imported = importXls("/forms/FrmChargeTranBU.importExcel", new String[] { "管理编号*", "单据日期", "员工代码",
                "部门代码", "类别(0.杂项费用1.制造费用2.管理费用3.销售费用)", "单头备注", "物品代码*", "仓别*", "物品名称", "物品规格", "数量",
                "单身备注" }, new String[] { "M" + RUN, "2026-12-17", "C" + RUN, "D01", "0", "导入" + RUN, wareCode, "仓库", ware,
                "", "1", "" });
        // An issue slip imported from the workbook for the returned item is confirmed by the
        // import itself, so Status_ 1 is found by the unique head remark.
        assertTrue(imported.contains("导入成功 1 笔"), imported);
        assertEquals("1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TB_='BU' and Remark_=?",
                "导入" + RUN));

        // scrap order: one issued item taken from the issue slip, confirmed, printed
        String blNo = documentNo(get("/forms/FrmChargeTranBL.appendHead"), "BL");
        // The new scrap order has neither a person nor lines. replace maps the missing-scrapper
        // message onto the empty-body one, so either refusal passes.
        assertEquals("单据生效失败，原因：单身记录为空，不允许确认单据！", message(post("/forms/FrmChargeTranBL.modify",
                Map.of("tbNo", blNo, "status", "1"))).replace("报废人员不允许为空！", "单身记录为空，不允许确认单据！"));
        post("/forms/FrmChargeTranBL.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
        assertTrue(post("/forms/FrmChargeTranBL.copyBUToBL", Map.of("products", buNo + "`1")).matches("(?s).*\"num\":1.*\\}"));
        post("/forms/FrmChargeTranBL.modify", Map.of("tbNo", blNo, "status", "1"));
        assertEquals("1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", blNo));
        // Scrapping one unit lowers the class stock from 6 to 5.
        assertEquals("5.0000", value("select Stock_ from t_office_supply_class where CorpNo_='100001' and ClassCode_=?", classCode));
        assertEquals("2.0000", value("select UseNum_ from t_office_supply_class where CorpNo_='100001' and ClassCode_=?", classCode));
        String pdf = pdfText(client, "/forms/FrmChargeTranBL.printPDF?tbNo=" + blNo);
        assertTrue(pdf.contains("物品报废单") && pdf.contains(ware), pdf);

        // stock report: the items held, exported to a workbook by the export queue
        String list = post("/forms/FrmChargeInfo", Map.of("submit", "search", "HCode_", "C" + RUN));
        // The stock report, searched by the claimant, lists the item and exports it through the
        // queue.
        assertTrue(list.contains(ware), list);
        assertTrue(exported(list, "FrmChargeInfo.export").findCell(ware) != null);
    }

    /** The workbook the export link of the page gives, once the export queue has run. */
    private static Sheet exported(String page, String funcCode) throws Exception {
        // Dots in funcCode are escaped for the regex, and the link runs up to the first quote.
        // &amp; is turned back into & because the link is taken from HTML.
        Matcher link = Pattern.compile(funcCode.replace(".", "\\.") + "\\?[^\"']*").matcher(page);
        assertTrue(link.find(), page);
        get("/forms/" + link.group().replace("&amp;", "&"));
        // runPending makes the queued export write its file. The newest s_export_file row for the
        // function (highest UID_) gives the key, and storedSheet reads that workbook.
        cn.cerc.mis.queue.QueueConsumers.runPending();
        String key = value("select ObjectKey_ from s_export_file where CorpNo_='100001' and FuncCode_=? order by UID_ desc limit 1",
                funcCode);
        return TestServer.storedSheet(client, key);
    }

    /**
     * A handover moves an issue slip from its holder to another staff member. The holder cannot
     * also be the receiver.
     */
    @Test
    void officeItemsHandedOverToAnotherStaff() throws Exception {
        String ware = "文件柜" + RUN;
        String buNo = openingStock(ware);
        get("/forms/FrmChargeTranRM.appendStep2?workerCode=C" + RUN);
        // appendStep2 picks C as the staff handing over. Opening the head with the same code as
        // receiver is refused.
        assertEquals("交接人员不能与接收人员相同", message(get("/forms/FrmChargeTranRM.appendHead?workerCode=C" + RUN)));
        get("/forms/FrmChargeTranRM.appendStep2?workerCode=C" + RUN);
        // Step 2 is chosen again before the head is opened for receiver R.
        String rmNo = documentNo(get("/forms/FrmChargeTranRM.appendHead?workerCode=R" + RUN), "RM");
        assertTrue(post("/forms/FrmChargeTranRM.copyBUToRM", Map.of("products", buNo + "`1")).matches("(?s).*\"num\":1.*\\}"));
        get("/forms/FrmChargeTranRM.modify?tbNo=" + rmNo);
        assertEquals("单据生效成功！", message(post("/forms/FrmChargeTranRM.modify", Map.of("tbNo", rmNo, "status", "1"))));
        // the whole issue slip passes to the receiver
        assertEquals("R" + RUN, value("select HCode_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", buNo));
        assertTrue(pdfText(client, "/forms/FrmChargeTranRM.printPDF?tbNo=" + rmNo).contains(ware));
    }

    /**
     * Reports list the opening stock, the opening cost is rebuilt from stock and edited, and
     * issues to a code with no staff record still appear.
     */
    @Test
    void officeItemReportsAndOpeningCost() throws Exception {
        String ware = "碎纸机" + RUN;
        String buNo = openingStock(ware);
        // In/out movements are searched by the item name, issues by the staff code.
        String moves = post("/forms/FrmChargeInOut", Map.of("submit", "search", "SearchText_", ware));
        assertTrue(moves.contains(ware), moves);
        String issued = post("/forms/FrmChargeBUReport", Map.of("submit", "search", "HCode_", "C" + RUN));
        assertTrue(issued.contains(ware), issued);
        // opening cost rebuilt from the stock, then its unit cost changed by hand
        assertEquals("导入成功", message(get("/forms/FrmChargeInitCost.export")));
        // Stock_ 3 for this item in the opening cost table.
        assertEquals("3.0000", value("select stock_ from t_office_init_cost where corp_no_='100001' and desc_=?", ware));
        // The grid row is matched by desc_ and spec_ and sets the unit cost inup_ to 9.
        assertTrue(post("/forms/FrmChargeInitCost.saveData", Map.of("data", "{\"body\":[[\"desc_\",\"spec_\",\"inup_\"],"
                + "[\"" + ware + "\",\"标准\",9]]}")).contains("保存成功"));
        assertEquals("9.0000", value("select inup_ from t_office_init_cost where corp_no_='100001' and desc_=?", ware));
        assertTrue(get("/forms/FrmChargeInitCost").contains(ware));
        // items issued to a code with no personnel record are still reported
        update("update t_office_supply_h set HCode_=? where CorpNo_='100001' and TBNo_=?", "X" + RUN, buNo);
        String unknown = post("/forms/FrmChargeBUReport", Map.of("submit", "search", "HCode_", "X" + RUN));
        assertTrue(unknown.contains(ware), unknown);
    }

    /**
     * A BU2 workbook row creates the class and its issue. Clearing that import deletes the issue
     * slip and takes the class stock to 0.
     */
    @Test
    void officeItemsImportedFromWorkbook() throws Exception {
        String ware = "白板" + RUN;
        // Headers ending in * are the required columns. The row holds 4 in stock at 30, not
        // return-controlled, visible to all, no receipt details, and 1 issued to MOBILE today.
        String page = importXls("/forms/FrmChargeTranBU2.importExcel", new String[] { "物品类别*", "物品名称*", "物品规格", "单位*",
                "库存数量", "单价", "需要管控归还", "是否所有人可见", "进库供应商简称", "进库人手机号码", "进库日期", "领用人手机号码", "领用日期",
                "领用数量", "仓别*" }, new String[] { "办公设备", ware, "", "块", "4", "30", "false", "true", "", "", "", MOBILE,
                TODAY, "1", "仓库" });
        assertTrue(page.contains("导入成功 1 笔"), page);
        assertEquals("4.0000", value("select Stock_ from t_office_supply_class where CorpNo_='100001' and WareName_=?", ware));
        // the import cleared again: its issue slip goes
        String buNo = value("select BUNo_ from t_office_supply_inventory where CorpNo_='100001' and WareName_=?", ware);
        // The newest import record for the FrmChargeTranBU2 menu gives the file id that
        // clearFileId needs.
        String fileId = value("select FileId_ from s_import_file where CorpNo_='100001' and MenuCode_=? order by UID_ desc limit 1",
                "FrmChargeTranBU2");
        assertEquals("已清除该次导入的资料", message(post("/forms/FrmChargeTranBU2.importExcel", Map.of("clearFileId", fileId))));
        // null means no head row is left for the slip.
        assertEquals(null, value("select TBNo_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", buNo));
        // the whole imported quantity leaves the class stock, the three not issued too
        assertEquals("0.0000", value("select Stock_ from t_office_supply_class where CorpNo_='100001' and WareName_=?", ware));
    }

    /**
     * Confirming an issue is checked against the stock, and a confirmed slip cannot be confirmed
     * twice or voided directly. Cancelling restores the stock, and a voided slip issues nothing.
     */
    @Test
    void officeItemIssueLimitedByStockConfirmedOnceAndCancelled() throws Exception {
        String ware = "投影仪" + RUN;
        String opening = openingStock(ware);
        // a scrap order keeps the quantity edited on its line
        String blNo = documentNo(get("/forms/FrmChargeTranBL.appendHead"), "BL");
        post("/forms/FrmChargeTranBL.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
        post("/forms/FrmChargeTranBL.copyBUToBL", Map.of("products", opening + "`1"));
        post("/forms/FrmChargeTranBL.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":"
                + "[{\"It_\":1,\"Num_\":1}]}"));
        assertEquals("1.0000", value("select Num_ from t_office_supply_b where CorpNo_='100001' and TBNo_=?", blNo));
        String wareCode = wareCode(ware);
        // The stock of the item's info row, re-read after each status change.
        String stock = "select Stock_ from t_office_supply_info where CorpNo_='100001' and WareCode_=?";
        String buNo = documentNo(get("/forms/FrmChargeTranBU.appendHead"), "BU");
        post("/forms/FrmChargeTranBU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":[]}"));
        // A slip with no lines is refused.
        assertEquals("单据生效失败，原因：单身记录为空，不允许确认单据！", buStatus(buNo, "1"));
        post("/forms/FrmChargeTranBU.appendBody", Map.of("chkPartCode", wareCode + "`仓库", "num", "1"));
        post("/forms/FrmChargeTranBU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":"
                + "[{\"It_\":1,\"Num_\":4}]}"));
        // three are left of the five, two being issued already
        assertEquals("单据生效失败，原因：" + ware + ",标准,领用数量4.0大于库存数量3.0", buStatus(buNo, "1"));
        // The refused confirmation leaves the stock at 3.
        assertEquals("3.0000", value(stock, wareCode));
        post("/forms/FrmChargeTranBU.saveData", Map.of("data", "{\"head\":{\"HCode_\":\"C" + RUN + "\"},\"body\":"
                + "[{\"It_\":1,\"Num_\":3}]}"));
        // With 3 on the line, confirming takes the stock from 3 to 0.
        assertEquals("单据生效成功！", buStatus(buNo, "1"));
        assertEquals("0.0000", value(stock, wareCode));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", buStatus(buNo, "1"));
        // A confirmed slip must be cancelled (0) before it can be voided (-1).
        assertEquals("单据作废失败，原因：您不可以直接作废已生效的单据！", buStatus(buNo, "-1"));
        // cancelled, the items are back in stock; a draft may be voided
        assertEquals("单据撤销成功！", buStatus(buNo, "0"));
        // Cancelling puts the 3 back.
        assertEquals("3.0000", value(stock, wareCode));
        assertEquals("单据作废成功！", buStatus(buNo, "-1"));
        assertEquals("-1", value("select Status_ from t_office_supply_h where CorpNo_='100001' and TBNo_=?", buNo));
        // a voided slip is not confirmed, nor issues the items again
        assertEquals("单据生效失败，原因：单据已作废，不允许确认！", buStatus(buNo, "1"));
        // The refused confirmation of the voided slip leaves the 3 in stock.
        assertEquals("3.0000", value(stock, wareCode));
    }

    /**
     * The code of the item info row whose class has this ware name. RUN in the name limits the
     * match to this test's class.
     */
    private static String wareCode(String ware) throws Exception {
        return value("select i.WareCode_ from t_office_supply_info i join t_office_supply_class c on c.CorpNo_=i.CorpNo_"
                + " and c.ClassCode_=i.ClassCode_ where i.CorpNo_='100001' and c.WareName_=?", ware);
    }

    /**
     * Posts a status change for the BU slip and returns the page's message. As the tests use it, 1
     * confirms (or sends for sign-off), 0 cancels and -1 voids.
     */
    private static String buStatus(String buNo, String status) throws Exception {
        return message(post("/forms/FrmChargeTranBU.modify", Map.of("tbNo", buNo, "status", status)));
    }

    /**
     * The return and scrap pages each refuse saveData with an empty HCode_. The JSON message names
     * their own role, 还库人 or 报废人.
     */
    @Test
    void returnAndScrapSlipsRequireTheirOwnPerson() throws Exception {
        for (String[] slip : new String[][] { { "FrmChargeTranAT", "还库" }, { "FrmChargeTranBL", "报废" } }) {
            get("/forms/" + slip[0] + ".appendHead");
            assertTrue(post("/forms/" + slip[0] + ".saveData", Map.of("data", "{\"head\":{\"HCode_\":\"\"},\"body\":[]}"))
                    .contains("\"message\":\"" + slip[1] + "人不允许为空！\""), slip[0]);
        }
    }

    /**
     * Negative amounts are refused, a company payee needs a supplier, and a claim needs a
     * claimant. A confirmed claim cannot be voided directly or cancelled twice, and a draft line
     * edit updates the head total.
     */
    @Test
    void reimbursementRules() throws Exception {
        String tbNo = documentNo(get("/forms/FrmChargeReimbursed.appendHead"), "ER");
        // -5 is refused as a negative amount.
        assertEquals("报销金额不得小于零", message(post("/forms/FrmChargeReimbursed.appendBody",
                Map.of("ExpenseCode", category(), "Subject", "退款", "Amount", "-5", "Remark", ""))));
        // A valid line of 5, so the refusals that follow come from the head.
        post("/forms/FrmChargeReimbursed.appendBody", Map.of("ExpenseCode", category(), "Subject", "文具", "Amount", "5",
                "Remark", ""));
        // paid to a company, the claim names its supplier
        update("update t_charge_reimbursed_h set HCode_='', PayType_=0, SupCode_='' where CorpNo_='100001' and TBNo_=?", tbNo);
        assertEquals("单据生效失败，原因：付款类型为企业时，供应商不允许为空！", message(post("/forms/FrmChargeReimbursed.modify",
                Map.of("tbNo", tbNo, "status", "1"))));
        // PayType_ 1 gets past the supplier check and reaches the claimant check, with HCode_
        // still empty.
        update("update t_charge_reimbursed_h set PayType_=1 where CorpNo_='100001' and TBNo_=?", tbNo);
        assertEquals("单据生效失败，原因：报销人不允许为空！", message(post("/forms/FrmChargeReimbursed.modify",
                Map.of("tbNo", tbNo, "status", "1"))));
        String done = reimbursement("会议费" + RUN, "80");
        assertEquals("单据作废失败，原因：您不可以直接作废已生效的单据！", message(post("/forms/FrmChargeReimbursed.modify",
                Map.of("tbNo", done, "status", "-1"))));
        // Status 0 cancels the confirmed claim back to a draft.
        post("/forms/FrmChargeReimbursed.modify", Map.of("tbNo", done, "status", "0"));
        assertEquals("0", value("select Status_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", done));
        assertEquals("单据撤销失败，原因：不可以重复撤消单据！", message(post("/forms/FrmChargeReimbursed.modify",
                Map.of("tbNo", done, "status", "0"))));
        // a line of the draft edited by its number and line
        assertTrue(FinanceServices.SvrChargeReimbursed.modifyBody.callLocal(new Handle(TestServer.session()), DataRow.of("TBNo_",
                done, "It_", 1, "Amount_", 90, "ExpenseCode_", category(), "Subject_", "会议费" + RUN)).isOk());
        assertEquals("90.0000", value("select Amount_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", done));
    }

    /**
     * Of the two rows, the first lacks a unit and the second lacks a price. The page names both
     * faults, and no class is created for the shared name.
     */
    @Test
    void itemImportRefusesRowsWithoutUnitOrPrice() throws Exception {
        String page = importXls("/forms/FrmChargeTranBU2.importExcel", Map.of(), new String[] { "物品类别*", "物品名称*", "单位*",
                "库存数量", "单价", "领用人手机号码", "仓别*" }, new String[] { "办公设备", "台灯" + RUN, "", "1", "8", "", "仓库" },
                new String[] { "办公设备", "台灯" + RUN, "个", "1", "", MOBILE, "仓库" });
        assertTrue(page.contains("单位不能为空！") && page.contains("单价不能为空！"), page);
        assertEquals(null, value("select ClassCode_ from t_office_supply_class where CorpNo_='100001' and WareName_=?", "台灯" + RUN));
    }

    /**
     * The pay-type picker offers personal and enterprise, with a link passing PayType_=1.
     */
    @Test
    void payTypePickerOffersPersonalAndEnterprise() throws Exception {
        String page = get("/forms/SelectPayType");
        assertTrue(page.contains("个人") && page.contains("企业") && page.contains("?PayType_=1"), page);
    }

    /** Opening stock of five of an item (price 20), two of them issued to the staff member; the issue slip. */
    private static String openingStock(String ware) throws Exception {
        // Values follow the default headers: not return-controlled, visible, receipt columns
        // blank, recipient MOBILE, issue date TODAY, 2 issued from the 5.
        String page = importXls("/forms/FrmChargeInventory.importExcel", new String[] { "办公设备", ware, "标准", "个", "5",
                "20", "false", "true", "", "", "", MOBILE, TODAY, "2", "仓库", "开账" });
        assertTrue(page.contains("导入成功 1 笔"), page);
        return value("select BUNo_ from t_office_supply_inventory where CorpNo_='100001' and WareName_=?", ware);
    }

    /**
     * Headers of the opening-stock workbook. The row arrays in openingStock and
     * officeItemsOpenedRequestedAndScrapped follow this column order.
     */
    private static String importXls(String path, String[] row) throws Exception {
        return importXls(path, new String[] { "物品类别*", "物品名称*", "物品规格", "单位*", "数量", "单价", "需要管控归还", "是否所有人可见",
                "进库供应商简称", "进库人手机号", "进库日期", "领用人手机号", "领用日期", "领用数量", "仓别", "物品备注" }, row);
    }

    /**
     * Sends no extra form fields with the workbook.
     */
    private static String importXls(String path, String[] head, String[] row) throws Exception {
        return importXls(path, Map.of(), head, row);
    }

    /**
     * TestServer.sheet builds an .xls from the header row and the data rows. It is uploaded as
     * part "file", named items.xls, with the given fields, and the page body is returned.
     */
    private static String importXls(String path, Map<String, String> fields, String[] head, String[]... rows) throws Exception {
        return TestServer.upload(client, path, fields, "file", "items.xls", TestServer.sheet(head, rows)).body();
    }

    @Test
    void driverReimbursementQueuedBecomesConfirmedReimbursement() throws Exception {
        String code = category();
        // The head and its single line are built as entities for 88 on the default category, with
        // the claimant and payee set and AutoGenerate_ on. ManageNo_ "BX" + RUN is how the
        // resulting claim is found.
        ChargeReimbursedHEntity head = new ChargeReimbursedHEntity();
        head.setManageNo_("BX" + RUN);
        head.setAmount_(88.0);
        head.setHCode_("C" + RUN);
        head.setReceiveHCode_("C" + RUN);
        head.setReceiveDept_("D01");
        head.setDeptCode_("D01");
        head.setPayType_(1);
        head.setAutoGenerate_(true);
        ChargeReimbursedBEntity line = new ChargeReimbursedBEntity();
        line.setIt_(1);
        line.setExpenseCode_(code);
        line.setSubject_("过路费" + RUN);
        line.setAmount_(88.0);
        line.setTaxAmount_(0.0);
        ChargeReimbursedData data = new ChargeReimbursedData();
        data.setHead(head);
        data.setBody(java.util.List.of(line));
        // The bean from the server's context adds the data to its local queue with a handle on the
        // test session. runPending then runs the consumer that creates the claim.
        TestServer.context().getBean(QueueChargeReimbursedBXToER.class).appendToLocal(new Handle(TestServer.session()), data);
        cn.cerc.mis.queue.QueueConsumers.runPending();
        String tbNo = value("select TBNo_ from t_charge_reimbursed_h where CorpNo_='100001' and ManageNo_=?", "BX" + RUN);
        assertEquals("1", value("select Status_ from t_charge_reimbursed_h where CorpNo_='100001' and TBNo_=?", tbNo));
        assertEquals("过路费" + RUN, value("select Subject_ from t_charge_reimbursed_b where CorpNo_='100001' and TBNo_=?", tbNo));
    }

    /**
     * Each dashboard card's execute service is called in process with an empty DataSet. On failure
     * the assertion shows the card and its message.
     */
    @Test
    void dashboardCardsAnswer() throws Exception {
        Handle handle = new Handle(TestServer.session());
        for (String card : new String[] { "SvrCardChargeSummary", "SvrCardChargeDeptERAmount", "SvrCardChargeTypeERAmount" }) {
            ServiceSign svr = new ServiceSign(card + ".execute").callLocal(handle, new DataSet());
            assertTrue(svr.isOk(), card + ": " + svr.message());
        }
    }

    /** The default category (made when missing, as the category list does for a new corp). */
    private static String category() throws Exception {
        // Returns the default category's code from SvrChargeType.init, using a fresh Handle on the
        // test session.
        return SvrChargeType.init(new Handle(TestServer.session()));
    }

    /** A small PNG carrying the text in an iTXt chunk, as the OCR stand-in reads it. */
    private static byte[] png(String text) throws Exception {
        // The PNG file's 8-byte signature comes first, then the chunks.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        // The 13 IHDR bytes: width 4 and height 4 as big-endian ints, bit depth 8, colour type 2
        // (RGB), and standard compression, filter and no interlace.
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 4, 0, 0, 0, 4, 8, 2, 0, 0, 0 });
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        // iTXt layout: the keyword in Latin-1, then five zero bytes. They are the keyword
        // terminator, compression flag 0 (text stored plain), compression method, and the
        // terminators of the empty language tag and the empty translated keyword. The text follows
        // as UTF-8.
        txt.write("Description".getBytes(StandardCharsets.ISO_8859_1));
        txt.write(new byte[] { 0, 0, 0, 0, 0 });
        txt.write(text.getBytes(StandardCharsets.UTF_8));
        chunk(out, "iTXt", txt.toByteArray());
        // The image data is 4 × 13 = 52 zero bytes. Each of the 4 rows is one filter byte plus 4
        // pixels of 3 bytes.
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[4 * 13]);
        deflater.finish();
        byte[] buf = new byte[256];
        // The 256-byte buffer is ample for 52 deflated zero bytes. copyOf trims it to the
        // compressed length that deflate returns.
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, deflater.deflate(buf)));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one chunk: a 4-byte big-endian length of the data alone (ByteBuffer's default order),
     * the type, the data, then a CRC-32 over the type and data. For IEND the length is 0 and the
     * CRC covers only "IEND".
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] head = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(head);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        // getValue holds the CRC in the low 32 bits of a long, and the int cast keeps exactly
        // those bits for the 4 bytes.
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * Posts the image as multipart part file1, named receipt.png. The expenseCode and remark
     * fields go with it, and the camera pages store them with the photo.
     */
    private static HttpResponse<String> upload(String path, String expenseCode, String remark, byte[] image) throws Exception {
        return TestServer.upload(client, path, Map.of("expenseCode", expenseCode, "remark", remark), "file1", "receipt.png", image);
    }

    /** The address the redirects ended at, and the page. */
    private static String get(String path) throws Exception {
        // Putting the final address first lets a caller check where redirects led, and find
        // numbers carried in the URL, with one string for both contains and documentNo.
        HttpResponse<String> resp = TestServer.get(client, path);
        return resp.uri() + "\n" + resp.body();
    }

    /**
     * Same layout as get: the final address, a newline, then the body.
     */
    private static String post(String path, Map<String, String> params) throws Exception {
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.uri() + "\n" + resp.body();
    }
}
