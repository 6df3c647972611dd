package com.sytenix.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.TestServer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import site.diteng.common.sign.FinanceServices;

/**
 * The fixed-asset jobs through the program's pages, as the seeded super user: categories and asset files,
 * purchase requests pushed into purchase orders, asset issues and returns, their PDFs and the queries.
 */
class PaJobsTest {
    private static final Pattern MESSAGE = Pattern.compile("<div id=\"message\" class=\"page-message\"[^>]*>([^<]*)");
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    private static HttpClient client;

    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
    }

    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/Pa");
        for (String title : new String[] { "资产请购单", "资产采购单", "资产领用单", "资产还库单", "资产类别维护", "资产档案维护" })
            assertTrue(page.contains(title), title);
    }

    @Test
    void categoryAndAssetFileRequireTheirNames() throws Exception {
        assertEquals("类别名称不允许为空", message(post("/forms/FrmWareClassRecord.append",
                Map.of("opera", "append", "ClassName_", ""))));
        String code = category("办公设备" + RUN);
        assertEquals("资产名称不允许为空！", message(post("/forms/FrmWareClass.append",
                Map.of("opera", "append", "Code_", code, "WareName_", ""))));
        String classCode = assetFile(code, "打印机" + RUN);
        assertTrue(get("/forms/FrmWareClass").contains("打印机" + RUN));
        assertTrue(get("/forms/FrmWareClassRecord").contains("办公设备" + RUN));
        assertEquals(code, value("select Code_ from ware_class where CorpNo_='100001' and ClassCode_=?", classCode));
    }

    @Test
    void requestPushedIntoOrderThenIssuedAndReturned() throws Exception {
        String code = category("电子设备" + RUN);
        String classCode = assetFile(code, "笔记本电脑" + RUN);

        // purchase request: head, a line picked from the asset files, prices, confirm, print
        String fbNo = documentNo(get("/forms/FrmWareTranFB.appendHead?deptCode=D01", true), "FB");
        post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", classCode, "num", "2"));
        assertTrue(post("/forms/FrmWareTranFB.saveData", Map.of("data",
                "{\"head\":{\"Remark_\":\"办公电脑\"},\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":5000}]}"))
                .contains("保存成功"));
        assertEquals("单据生效失败，原因：请购人员不允许为空！", message(post("/forms/FrmWareTranFB.modify",
                Map.of("status", "1"))));
        post("/forms/FrmWareTranFB.saveData", Map.of("data",
                "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\"},\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":5000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranFB.modify", Map.of("status", "1"))));
        assertEquals("1", value("select Status_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo));
        String pdf = pdfText("/forms/FrmWareTranFB.printPDF?tbNo=" + fbNo);
        assertTrue(pdf.contains("请购单") && pdf.contains("笔记本电脑" + RUN) && pdf.contains("10000"), pdf);

        // purchase order made from the request line, confirmed and printed
        String dcNo = documentNo(post("/forms/FrmWareTranFB.createFBToDC", Map.of("items", fbNo + "-1")), "DC");
        assertEquals(fbNo, value("select FBNo_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo));
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) select '100001','S001','联想','联想电脑公司'"
                + " from dual where not exists (select 1 from supinfo where CorpNo_='100001' and Code_=?)", "S001");
        assertEquals("单据生效失败，原因：采购人员不允许为空！", message(post("/forms/FrmWareTranDC.modify",
                Map.of("status", "1"))));
        post("/forms/FrmWareTranDC.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\",\"SupCode_\":\"S001\"},"
                + "\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":5000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranDC.modify", Map.of("status", "1"))));
        pdf = pdfText("/forms/FrmWareTranDC.printPDF?tbNo=" + dcNo);
        assertTrue(pdf.contains("采购单") && pdf.contains("笔记本电脑" + RUN), pdf);
        assertTrue(get("/forms/FrmWarePlanFB").contains(fbNo));
        assertTrue(get("/forms/FrmWarePlanDC").contains(dcNo));

        // two asset cards received from the order line (the receipt's own result)
        String wareCode = value("select WareCode_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo);
        String afNo = "AF" + RUN;
        update("insert into ware_afb (CorpNo_,TBNo_,It_,DCNo_,DCIt_,ClassCode_,WareCode_,Num_,Price_,OriAmount_,"
                + "AssetType_) values ('100001',?,1,?,1,?,?,2,5000,10000,1)", afNo, dcNo, classCode, wareCode);
        for (String n : new String[] { "1", "2" })
            update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,Unit_,AssetType_,Num_,Price_,"
                    + "OriginalValue_,UseStatus_,DeptCode_,UserCode_,InTBNo_,InTBIt_) values ('100001',?,?,?,'台',1,1,"
                    + "5000,5000,0,'D01','admin',?,1)", wareCode + "0000" + n, classCode, wareCode, afNo);
        update("update ware_basic set Stock_=2, UseNum_=0 where CorpNo_='100001' and WareCode_=?", wareCode);

        // asset issue: lines imported from the request, refused without department, confirmed, printed
        String bdNo = documentNo(get("/forms/FrmWareTranBD.appendHead", true), "BD");
        assertTrue(get("/forms/FrmWareTranBD.selectFromFB?TBNo_=" + fbNo + "&submit=1").contains(fbNo + "-1"));
        assertTrue(post("/forms/FrmWareTranBD.appendFromFB", Map.of("products", fbNo + "-1")).contains("单据明细导入成功"));
        assertEquals("2", value("select count(*) from ware_bdb where CorpNo_='100001' and TBNo_=?", bdNo));
        assertEquals("单据生效失败，原因：领用部门不允许为空！", message(post("/forms/FrmWareTranBD.modify",
                Map.of("status", "1"))));
        post("/forms/FrmWareTranBD.saveData", Map.of("data", "{\"head\":{\"DeptCode_\":\"D02\",\"UserCode_\":\"P002\"},"
                + "\"body\":[{\"It_\":1,\"Price_\":5000,\"Remark_\":\"张工\"},{\"It_\":2,\"Price_\":5000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "1"))));
        assertEquals("1", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertEquals(bdNo, value("select OutTBNo_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertEquals("2.0000", value("select UseNum_ from ware_basic where CorpNo_='100001' and WareCode_=?", wareCode));
        pdf = pdfText("/forms/FrmWareTranBD.printPDF?tbNo=" + bdNo);
        assertTrue(pdf.contains("领用单") && pdf.contains("张工") && pdf.contains(bdNo), pdf);
        assertTrue(get("/forms/FrmWareInOut").contains(bdNo));
        assertTrue(get("/forms/FrmWareDept?DeptCode_=D02&submit=1").contains(wareCode + "00001"));

        // asset return of one issued asset, then the issue can no longer be revoked
        String ajNo = documentNo(get("/forms/FrmWareTranAJ.appendHead?deptCode=D01", true), "AJ");
        post("/forms/FrmWareTranAJ.saveData", Map.of("data", "{\"head\":{\"OldDeptCode_\":\"D02\",\"UserCode_\":\"P002\"},\"body\":[]}"));
        assertTrue(post("/forms/FrmWareTranAJ.appendFromBD", Map.of("products",
                bdNo + "`1`" + wareCode + "00001`D02")).contains("添加成功"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranAJ.modify", Map.of("status", "1"))));
        assertEquals("0", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertTrue(pdfText("/forms/FrmWareTranAJ.printPDF?tbNo=" + ajNo).contains("还库单"));
        get("/forms/FrmWareTranBD.modify?tbNo=" + bdNo);
        assertTrue(message(post("/forms/FrmWareTranBD.modify", Map.of("status", "0"))).contains("已还库，不允许撤销领用单"));
    }

    @Test
    void issueRevokedPutsAssetsBackInStock() throws Exception {
        String code = category("家具" + RUN);
        String classCode = assetFile(code, "办公桌" + RUN);
        String wareCode = "W" + RUN;
        update("insert into ware_basic (CorpNo_,WareCode_,ClassCode_,Stock_,UseNum_,VoidNum_) values ('100001',?,?,1,0,0)",
                wareCode, classCode);
        update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,AssetType_,Num_,Price_,OriginalValue_,"
                + "UseStatus_,DeptCode_) values ('100001',?,?,?,0,1,800,800,0,'D01')", wareCode + "00001", classCode, wareCode);
        String bdNo = documentNo(get("/forms/FrmWareTranBD.appendHead", true), "BD");
        // the line as the asset pick adds it, stored through the issue service's sign
        DataSet lines = new DataSet();
        lines.head().setValue("TBNo_", bdNo);
        lines.append().setValue("It_", 1).setValue("AssetNo_", wareCode + "00001").setValue("ClassCode_", classCode)
                .setValue("WareCode_", wareCode).setValue("AssetType_", 0).setValue("Num_", 1).setValue("Price_", 800)
                .setValue("OriAmount_", 800);
        assertTrue(FinanceServices.SvrWareTranBD.modify.callLocal(new Handle(TestServer.session()), lines).isOk());
        assertEquals("1", value("select count(*) from ware_bdb where CorpNo_='100001' and TBNo_=?", bdNo));
        post("/forms/FrmWareTranBD.saveData", Map.of("data", "{\"head\":{\"DeptCode_\":\"D03\",\"UserCode_\":\"P003\"},"
                + "\"body\":[{\"It_\":1,\"Price_\":800}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "1"))));
        assertEquals("0.0000", value("select Stock_ from ware_basic where CorpNo_='100001' and WareCode_=?", wareCode));
        assertEquals("单据撤销成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "0"))));
        assertEquals("0", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertEquals("1.0000", value("select Stock_ from ware_basic where CorpNo_='100001' and WareCode_=?", wareCode));
        // a draft can be voided, a voided one not confirmed
        assertEquals("单据作废成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "-1"))));
        assertEquals("单据生效失败，原因：不可以确认已作废单据！", message(post("/forms/FrmWareTranBD.modify",
                Map.of("status", "1"))));
    }

    @Test
    void labelsAndRequestProgress() throws Exception {
        String code = category("仪器" + RUN);
        String classCode = assetFile(code, "示波器" + RUN);
        String assetNo = "L" + RUN + "00001";
        update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,WareSpec_,AssetType_,Num_,Price_,"
                + "OriginalValue_,UseStatus_,DeptCode_) values ('100001',?,?,?,'DS1000',1,1,3000,3000,1,'D09')",
                assetNo, classCode, "L" + RUN);
        // barcode labels of an asset file's cards, QR label cards of a department's assets
        String pdf = pdfText("/forms/FrmWareClass.printPDF?classCode=" + classCode);
        assertTrue(pdf.contains("*" + assetNo + "*") && pdf.contains("示波器" + RUN), pdf);
        assertTrue(get("/forms/FrmWareDept?DeptCode_=D09&submit=1").contains(assetNo));
        pdf = pdfText("/forms/FrmWareDept.sendPrint");
        assertTrue(pdf.contains("固定资产标签卡") && pdf.contains("示波器" + RUN), pdf);

        // a confirmed request line closed from the progress query, with the reason kept in the log
        String fbNo = documentNo(get("/forms/FrmWareTranFB.appendHead?deptCode=D09", true), "FB");
        post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", classCode, "num", "1"));
        post("/forms/FrmWareTranFB.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P009\",\"DeptCode_\":\"D09\"},"
                + "\"body\":[{\"It_\":1,\"Num_\":1,\"Price_\":3000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranFB.modify", Map.of("status", "1"))));
        assertEquals("您没有输入结案备注，请输入后再结案！", message(post("/forms/FrmWarePlanFB.update_finish",
                Map.of("checkboxName", "x", "tbNo", fbNo + "`1", "newStatus", "2", "finishRemark", ""))));
        assertEquals("单项结案，执行完成！", message(post("/forms/FrmWarePlanFB.update_finish",
                Map.of("checkboxName", "x", "tbNo", fbNo + "`1", "newStatus", "2", "finishRemark", "不再采购"))));
        assertEquals("2", value("select Finish_ from ware_fbb where CorpNo_='100001' and TBNo_=?", fbNo));
        assertEquals("请购单已结案", value("select Content_ from ware_plan_logs where CorpNo_='100001' and TBNo_=?", fbNo));
    }

    @Test
    void assetCardDepreciatesMonthly() throws Exception {
        String code = category("车辆" + RUN);
        String classCode = assetFile(code, "货车" + RUN);
        LocalDate now = LocalDate.now();
        String inDate = now.minusMonths(2).withDayOfMonth(1).toString();
        String lastMonth = now.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        String thisMonth = now.format(DateTimeFormatter.ofPattern("yyyyMM"));
        Map<String, String> card = card(code, classCode, inDate);
        assertEquals("增加方式不得为空！", message(post("/forms/FrmWareCardManage.append", card)));
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        // twelve months of (12000 - 5% salvage) / 12, the months before this one already posted
        assertEquals("12", value("select count(*) from ware_share_detail where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("950.0000", value("select Amount_ from ware_share_detail where CorpNo_='100001' and AssetNo_=?"
                + " and YearMonth_=?", assetNo, lastMonth));
        assertEquals("1", value("select Status_ from ware_share_detail where CorpNo_='100001' and AssetNo_=? and YearMonth_=?",
                assetNo, lastMonth));
        assertEquals("11050.0000", value("select SalvageValue_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertTrue(get("/forms/FrmWareCardManage").contains(assetNo));
        assertTrue(get("/forms/FrmWareShareTotal").contains(assetNo));
        // the monthly run: only a month before the current one
        assertEquals("分摊年月需要小于当前年月", message(post("/forms/FrmWareShareTotal.shareProcess",
                Map.of("opera", "1", "YM_", thisMonth))));
        assertTrue(message(get("/forms/FrmWareShareTotal.shareProcess?opera=1&YM_=" + lastMonth, true))
                .contains("执行成功"));
    }

    @Test
    void disposalScrapsTheAsset() throws Exception {
        update("insert into dept (CorpNo_,Code_,Name_) select '100001','D02','研发部' from dual"
                + " where not exists (select 1 from dept where CorpNo_='100001' and Code_=?)", "D02");
        String code = category("工具" + RUN);
        String classCode = assetFile(code, "电钻" + RUN);
        Map<String, String> card = card(code, classCode, LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        String bfNo = documentNo(get("/forms/FrmWareTranBF.appendHead", true), "BF");
        post("/forms/FrmWareTranBF.appendBody", Map.of("chkPartCode", assetNo));
        assertEquals(assetNo, value("select AssetNo_ from ware_bfb where CorpNo_='100001' and TBNo_=?", bfNo));
        assertEquals("单据生效失败，原因：处置人员不允许为空！", message(post("/forms/FrmWareTranBF.modify",
                Map.of("status", "1"))));
        assertTrue(post("/forms/FrmWareTranBF.saveData", Map.of("data", "{\"head\":{\"DeptCode_\":\"D02\","
                + "\"UserCode_\":\"P002\",\"Remark_\":\"损坏报废\"},\"body\":[{\"It_\":1,\"Price_\":12000,"
                + "\"Remark_\":\"电机损坏\"}]}")).contains("保存成功"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranBF.modify", Map.of("status", "1"))));
        assertEquals("2", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals(bfNo, value("select ScrapTBNo_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        String pdf = pdfText("/forms/FrmWareTranBF.printPDF?tbNo=" + bfNo);
        assertTrue(pdf.contains("报废单") && pdf.contains("电机损坏"), pdf);
    }

    @Test
    void changeOfOriginalValueRewritesDepreciation() throws Exception {
        String code = category("机器" + RUN);
        String classCode = assetFile(code, "车床" + RUN);
        Map<String, String> card = card(code, classCode, LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        String pzNo = documentNo(get("/forms/FrmWareTranPZ.appendHead", true), "PZ");
        post("/forms/FrmWareTranPZ.appendBody", Map.of("chkPartCode", assetNo));
        assertEquals(assetNo, value("select asset_no_ from ware_pzb where corp_no_='100001' and tb_no_=?", pzNo));
        // 原值增加: 12000 to 13000, salvage 5% of it, twelve months of (13000 - 650) / 12
        assertTrue(post("/forms/FrmWareTranPZ.saveData", Map.of("data", "{\"head\":{\"dept_code_\":\"D01\","
                + "\"user_code_\":\"P001\",\"change_method_\":0},\"body\":[{\"it_\":1,\"after_value_\":\"13000\"}]}"))
                .contains("保存成功"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "1"))));
        assertEquals("13000.0000", value("select OriginalValue_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("650.0000", value("select NetSalvage_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("12350.0000", value("select Amount_ from ware_share_total where CorpNo_='100001' and AssetNo_=?", assetNo));
    }

    private static Map<String, String> card(String code, String classCode, String inDate) {
        Map<String, String> card = new HashMap<>(Map.of("opera", "append", "DeptCode_", "D01", "WareCode_", classCode,
                "Code_", code, "OriginalValue_", "12000", "Num_", "1", "AssetType_", "1", "DeprecationMethod_", "1",
                "ServiceLife_", "12", "SalvageValuePercent_", "0.05"));
        card.putAll(Map.of("FAAccCode_", "1601", "DrAccCode_", "6602", "CrAccCode_", "1602", "InDate_", inDate));
        return card;
    }

    private static String addCard(Map<String, String> card) throws Exception {
        String added = post("/forms/FrmWareCardManage.append", card);
        assertTrue(added.contains("assetNo="), message(added));
        Matcher m = Pattern.compile("assetNo=([0-9A-Za-z]+)").matcher(added);
        assertTrue(m.find(), added);
        return m.group(1);
    }

    private static String category(String name) throws Exception {
        assertEquals("添加成功！", message(post("/forms/FrmWareClassRecord.append", Map.of("opera", "append",
                "ClassName_", name, "FAAccCode_", "1601", "CrAccCode_", "1602", "DrAccCode_", "6602"))));
        return value("select Code_ from ware_class_record where CorpNo_='100001' and ClassName_=?", name);
    }

    private static String assetFile(String code, String wareName) throws Exception {
        assertEquals("添加成功！", message(post("/forms/FrmWareClass.append", Map.of("opera", "append", "Code_", code,
                "WareName_", wareName, "Unit_", "台", "AssetType_", "1", "DeprecationMethod_", "1",
                "ServiceLife_", "36", "SalvageValuePercent_", "0.05"))));
        return value("select ClassCode_ from ware_class where CorpNo_='100001' and WareName_=?", wareName);
    }

    private static String documentNo(String location, String tb) {
        Matcher m = Pattern.compile("tbNo=(" + tb + "\\d+)").matcher(location);
        assertTrue(m.find(), location);
        return m.group(1);
    }

    private static String message(String body) {
        Matcher m = MESSAGE.matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    /** With location: the address the redirects ended at, and the page. */
    private static String get(String path, boolean location) throws Exception {
        HttpResponse<String> resp = TestServer.get(client, path);
        return resp.uri() + "\n" + resp.body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.uri() + "\n" + resp.body();
    }

    private static String pdfText(String path) throws Exception {
        HttpResponse<byte[]> resp = client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", resp.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        PdfReader reader = new PdfReader(new ByteArrayInputStream(resp.body()));
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            sb.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return sb.toString();
    }

    private static String value(String sql, String... args) throws Exception {
        try (Connection conn = DriverManager.getConnection(TestServer.DB_URL, "root", "");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                List<String> values = new ArrayList<>();
                while (rs.next())
                    values.add(rs.getString(1));
                return values.isEmpty() ? null : values.get(0);
            }
        }
    }

    private static void update(String sql, String... args) throws Exception {
        try (Connection conn = DriverManager.getConnection(TestServer.DB_URL, "root", "");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);
            ps.executeUpdate();
        }
    }
}
