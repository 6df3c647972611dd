/*
 * Drives the fixed-asset module end to end over HTTP as a signed-in user of corp 100001, checking
 * each page's reply and then the database rows it should have written. Every test builds its own
 * categories, asset files, cards and documents with names ending in RUN, through the helpers
 * category, assetFile, card and addCard, and seeds rows no page makes with direct SQL through
 * update. Posts to saveData, appendBody and modify carry no document number, so each test first
 * opens a document with appendHead or a modify page and expects the later posts to reach it.
 * Export files and a receipt's payable bill are read only after QueueConsumers.runPending has run
 * the queued work.
 */
package com.sytenix.pa;

import static com.sytenix.TestServer.documentNo;
import static com.sytenix.TestServer.message;
import static com.sytenix.TestServer.pdfText;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jxl.Cell;
import jxl.Sheet;

import com.sytenix.TestServer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.QueueConsumers;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.sign.FinanceServices;

/**
 * The fixed-asset jobs through the program's pages, as the seeded super user: categories and asset files,
 * purchase requests pushed into purchase orders, asset issues and returns, their PDFs and the queries.
 */
class PaJobsTest {
    /**
     * Suffix taken from the clock and appended to names, codes and numbers so one run's rows can
     * be found by name; for example millis 1700000123456 give "123456", while millis ending in
     * 000042 give "42", so the length varies.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000);
    /**
     * Every helper sends through this one client; signIn fills it before any test, and tests that
     * act as another user replace it and put the first client back in a finally block, since all
     * later requests use it.
     */
    private static HttpClient client;

    @BeforeAll
    static void signIn() throws Exception {
        client = TestServer.signedIn();
    }

    /**
     * The module's menu page must name every one of these forms; each title is passed as the
     * failure message so an absent one is reported by name.
     */
    @Test
    void moduleMenuListsTheForms() throws Exception {
        String page = get("/forms/Pa");
        for (String title : new String[] { "资产请购单", "资产采购单", "资产领用单", "资产还库单", "资产类别维护", "资产档案维护",
                "资产处置单", "资产变动单登记", "固定资产卡片管理", "分摊总表查询", "资产分摊汇总", "请购进度查询", "采购进度查询",
                "资产使用查询", "资产保管查询", "部门资产查询", "资产基本档查询", "资产进出查询", "固定资产清单", "固定资产折旧明细查询",
                "固定资产折旧汇总表", "固定资产处理情况表", "固定资产明细账", "固定资产与总账对账", "导入资产开账资料" })
            assertTrue(page.contains(title), title);
    }

    /**
     * Both append pages refuse an empty name with their own message; the asset file is refused
     * even with a valid category code. The file added afterwards must appear in its list, in the
     * export (its header cell followed by the tab that exported puts after each cell) and point
     * back to its category in ware_class.
     */
    @Test
    void categoryAndAssetFileRequireTheirNames() throws Exception {
        assertEquals("类别名称不允许为空", message(post("/forms/FrmWareClassRecord.append",
                Map.of("opera", "append", "ClassName_", ""))));
        String code = category("办公设备" + RUN);
        assertEquals("资产名称不允许为空！", message(post("/forms/FrmWareClass.append",
                Map.of("opera", "append", "Code_", code, "WareName_", ""))));
        String classCode = assetFile(code, "打印机" + RUN);
        assertTrue(get("/forms/FrmWareClass").contains("打印机" + RUN));
        String book = exported("FrmWareClass", "");
        assertTrue(book.contains("资产名称\t") && book.contains("打印机" + RUN), book);
        assertTrue(get("/forms/FrmWareClassRecord").contains("办公设备" + RUN));
        assertEquals(code, value("select Code_ from ware_class where CorpNo_='100001' and ClassCode_=?", classCode));
    }

    /**
     * The category is renamed and given accounts through its modify page; for the asset file, the
     * GET of its modify page opens the file so that the following post, which has no class code,
     * saves into it, as the Location_ read from ware_class confirms.
     */
    @Test
    void categoryAndAssetFileEdited() throws Exception {
        String code = category("文具" + RUN);
        assertEquals("资产大类修改成功", message(post("/forms/FrmWareClassRecord.modify", Map.of("code", code, "opera", "modify",
                "ClassName_", "办公文具" + RUN, "FAAccCode_", "1601", "CrAccCode_", "1602", "DrAccCode_", "6602", "Used_", "0"))));
        assertEquals("办公文具" + RUN, value("select ClassName_ from ware_class_record where CorpNo_='100001' and Code_=?", code));
        String classCode = assetFile(code, "碎纸机" + RUN);
        assertTrue(get("/forms/FrmWareClass.modify?classCode=" + classCode).contains("碎纸机" + RUN));
        assertEquals("保存成功！", message(post("/forms/FrmWareClass.modify", Map.of("opera", "modify", "WareName_", "碎纸机" + RUN,
                "Unit_", "台", "AssetType_", "1", "DeprecationMethod_", "1", "ServiceLife_", "24", "SalvageValuePercent_", "0.05",
                "Location_", "三楼"))));
        assertEquals("三楼", value("select Location_ from ware_class where CorpNo_='100001' and ClassCode_=?", classCode));
    }

    /**
     * Follows one purchase from request to return in a single session, each stage reusing the
     * numbers of the stage before. The receipt stage is seeded by SQL rather than pages: one
     * ware_afb line and two ware_info cards, which the issue then consumes and the return partly
     * brings back.
     */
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
        // With no requester in the head, confirming is refused and the request stays a draft; the
        // second saveData adds requester P001 and department D01, after which confirmation sets
        // Status_ to 1.
        assertEquals("单据生效失败，原因：请购人员不允许为空！", message(post("/forms/FrmWareTranFB.modify",
                Map.of("status", "1"))));
        post("/forms/FrmWareTranFB.saveData", Map.of("data",
                "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\"},\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":5000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranFB.modify", Map.of("status", "1"))));
        assertEquals("1", value("select Status_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo));
        String pdf = pdfText(client, "/forms/FrmWareTranFB.printPDF?tbNo=" + fbNo);
        assertTrue(pdf.contains("请购单") && pdf.contains("笔记本电脑" + RUN) && pdf.contains("10000"), pdf);

        // purchase order made from the request line, confirmed and printed
        String dcNo = documentNo(post("/forms/FrmWareTranFB.createFBToDC", Map.of("items", fbNo + "-1")), "DC");
        assertEquals(fbNo, value("select FBNo_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo));
        // Supplier S001 is inserted only when absent, so repeated runs and confirmedOrder, which
        // runs the same statement, leave a single row.
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) select '100001','S001','联想','联想电脑公司'"
                + " from dual where not exists (select 1 from supinfo where CorpNo_='100001' and Code_=?)", "S001");
        // The order opened by createFBToDC is the one these posts reach; confirming is refused
        // until saveData puts in buyer, department and supplier.
        assertEquals("单据生效失败，原因：采购人员不允许为空！", message(post("/forms/FrmWareTranDC.modify",
                Map.of("status", "1"))));
        post("/forms/FrmWareTranDC.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\",\"SupCode_\":\"S001\"},"
                + "\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":5000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranDC.modify", Map.of("status", "1"))));
        pdf = pdfText(client, "/forms/FrmWareTranDC.printPDF?tbNo=" + dcNo);
        assertTrue(pdf.contains("采购单") && pdf.contains("笔记本电脑" + RUN), pdf);
        assertTrue(get("/forms/FrmWarePlanFB").contains(fbNo));
        assertTrue(get("/forms/FrmWarePlanDC").contains(dcNo));

        // two asset cards received from the order line (the receipt's own result)
        String wareCode = value("select WareCode_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo);
        String afNo = "AF" + RUN;
        update("insert into ware_afb (CorpNo_,TBNo_,It_,DCNo_,DCIt_,ClassCode_,WareCode_,Num_,Price_,OriAmount_,"
                + "AssetType_) values ('100001',?,1,?,1,?,?,2,5000,10000,1)", afNo, dcNo, classCode, wareCode);
        // Asset numbers are wareCode, "0000" and the digit, so "1" yields wareCode + "00001", the
        // number later checks read.
        for (String n : new String[] { "1", "2" })
            update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,Unit_,AssetType_,Num_,Price_,"
                    + "OriginalValue_,UseStatus_,DeptCode_,UserCode_,InTBNo_,InTBIt_) values ('100001',?,?,?,'台',1,1,"
                    + "5000,5000,0,'D01','admin',?,1)", wareCode + "0000" + n, classCode, wareCode, afNo);
        update("update ware_basic set Stock_=2, UseNum_=0 where CorpNo_='100001' and WareCode_=?", wareCode);

        // asset issue: lines imported from the request, refused without department, confirmed, printed
        String bdNo = documentNo(get("/forms/FrmWareTranBD.appendHead", true), "BD");
        // The request line is listed under the key fbNo-1, the key appendFromFB takes; importing
        // that one line of quantity two gives two issue lines, one per card in stock.
        assertTrue(get("/forms/FrmWareTranBD.selectFromFB?TBNo_=" + fbNo + "&submit=1").contains(fbNo + "-1"));
        assertTrue(post("/forms/FrmWareTranBD.appendFromFB", Map.of("products", fbNo + "-1")).contains("单据明细导入成功"));
        assertEquals("2", value("select count(*) from ware_bdb where CorpNo_='100001' and TBNo_=?", bdNo));
        assertEquals("单据生效失败，原因：领用部门不允许为空！", message(post("/forms/FrmWareTranBD.modify",
                Map.of("status", "1"))));
        post("/forms/FrmWareTranBD.saveData", Map.of("data", "{\"head\":{\"DeptCode_\":\"D02\",\"UserCode_\":\"P002\"},"
                + "\"body\":[{\"It_\":1,\"Price_\":5000,\"Remark_\":\"张工\"},{\"It_\":2,\"Price_\":5000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "1"))));
        // Once confirmed, the first card is in use (status 1) with the issue as OutTBNo_, and
        // ware_basic counts both cards in use as 2.0000.
        assertEquals("1", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertEquals(bdNo, value("select OutTBNo_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertEquals("2.0000", value("select UseNum_ from ware_basic where CorpNo_='100001' and WareCode_=?", wareCode));
        pdf = pdfText(client, "/forms/FrmWareTranBD.printPDF?tbNo=" + bdNo);
        assertTrue(pdf.contains("领用单") && pdf.contains("张工") && pdf.contains(bdNo), pdf);
        // The in-and-out export and the D02 department query both list the issue and its first
        // card.
        assertTrue(exported("FrmWareInOut", "").contains(bdNo));
        assertTrue(get("/forms/FrmWareDept?DeptCode_=D02&submit=1").contains(wareCode + "00001"));

        // asset return of one issued asset, then the issue can no longer be revoked
        String ajNo = documentNo(get("/forms/FrmWareTranAJ.appendHead?deptCode=D01", true), "AJ");
        post("/forms/FrmWareTranAJ.saveData", Map.of("data", "{\"head\":{\"OldDeptCode_\":\"D02\",\"UserCode_\":\"P002\"},\"body\":[]}"));
        assertTrue(get("/forms/FrmWareTranAJ.impFromBD?deptCode=D02&userCode=P002").contains(bdNo + "`1`"));
        // The product key is issue number, line, asset number and department joined by backticks;
        // only the first card goes back, and confirming puts it at status 0.
        assertTrue(post("/forms/FrmWareTranAJ.appendFromBD", Map.of("products",
                bdNo + "`1`" + wareCode + "00001`D02")).contains("添加成功"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranAJ.modify", Map.of("status", "1"))));
        assertEquals("0", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", wareCode + "00001"));
        assertTrue(pdfText(client, "/forms/FrmWareTranAJ.printPDF?tbNo=" + ajNo).contains("还库单"));
        get("/forms/FrmWareTranBD.modify?tbNo=" + bdNo);
        assertTrue(message(post("/forms/FrmWareTranBD.modify", Map.of("status", "0"))).contains("已还库，不允许撤销领用单"));

        // the second asset is still issued: a new issue cannot take it
        String bd2 = documentNo(get("/forms/FrmWareTranBD.appendHead", true), "BD");
        assertTrue(post("/forms/FrmWareTranBD.appendBody", Map.of("chkPartCode", wareCode + "00002")).contains("不允许领用"));
        assertEquals("0", value("select count(*) from ware_bdb where CorpNo_='100001' and TBNo_=?", bd2));
    }

    /**
     * issuedAsset leaves its confirmed issue as the open document, so the status posts here act on
     * it: the issue took Stock_ from 1 to 0, revoking puts the card at status 0 and Stock_ back to
     * 1, and only then, as a draft again, can it be voided. wareCode repeats issuedAsset's rule of
     * "W", department and RUN.
     */
    @Test
    void issueRevokedPutsAssetsBackInStock() throws Exception {
        String code = category("家具" + RUN);
        String classCode = assetFile(code, "办公桌" + RUN);
        String assetNo = issuedAsset(classCode, "D03");
        String wareCode = "WD03" + RUN;
        assertEquals("0.0000", value("select Stock_ from ware_basic where CorpNo_='100001' and WareCode_=?", wareCode));
        assertEquals("单据撤销成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "0"))));
        assertEquals("0", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("1.0000", value("select Stock_ from ware_basic where CorpNo_='100001' and WareCode_=?", wareCode));
        // a draft can be voided, a voided one not confirmed
        assertEquals("单据作废成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "-1"))));
        assertEquals("单据生效失败，原因：不可以确认已作废单据！", message(post("/forms/FrmWareTranBD.modify",
                Map.of("status", "1"))));
    }

    /**
     * The card is inserted by SQL with model DS1000, in use in department D09, so printing labels
     * needs no document; the asset file's print shows the card number between asterisks.
     */
    @Test
    void labelsAndRequestProgress() throws Exception {
        String code = category("仪器" + RUN);
        String classCode = assetFile(code, "示波器" + RUN);
        String assetNo = "L" + RUN + "00001";
        update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,WareSpec_,AssetType_,Num_,Price_,"
                + "OriginalValue_,UseStatus_,DeptCode_) values ('100001',?,?,?,'DS1000',1,1,3000,3000,1,'D09')",
                assetNo, classCode, "L" + RUN);
        // barcode labels of an asset file's cards, QR label cards of a department's assets
        String pdf = pdfText(client, "/forms/FrmWareClass.printPDF?classCode=" + classCode);
        assertTrue(pdf.contains("*" + assetNo + "*") && pdf.contains("示波器" + RUN), pdf);
        assertTrue(get("/forms/FrmWareDept?DeptCode_=D09&submit=1").contains(assetNo));
        // sendPrint is called with no department; the test expects it to print the cards of the
        // D09 search run just before, and the label must also carry the category name.
        pdf = pdfText(client, "/forms/FrmWareDept.sendPrint");
        assertTrue(pdf.contains("固定资产标签卡") && pdf.contains("示波器" + RUN), pdf);
        assertTrue(pdf.contains("仪器" + RUN), "the label names the asset's category: " + pdf);

        // a confirmed request line closed from the progress query, with the reason kept in the log
        String fbNo = documentNo(get("/forms/FrmWareTranFB.appendHead?deptCode=D09", true), "FB");
        post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", classCode, "num", "1"));
        post("/forms/FrmWareTranFB.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P009\",\"DeptCode_\":\"D09\"},"
                + "\"body\":[{\"It_\":1,\"Num_\":1,\"Price_\":3000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranFB.modify", Map.of("status", "1"))));
        // A confirmed request line cannot be changed: modifyBody called directly through its
        // service sign fails and ware_fbb keeps Num_ 1.
        assertTrue(new ServiceSign("SvrWareTranFB.modifyBody").callLocal(new Handle(TestServer.session()),
                DataRow.of("TBNo_", fbNo, "It_", 1, "Num_", 5, "Price_", 3000)).isFail());
        assertEquals("1.0000", value("select Num_ from ware_fbb where CorpNo_='100001' and TBNo_=? and It_=1", fbNo));
        // update_finish takes the line as request number and line joined by a backtick, with
        // newStatus 2 to close it; an empty remark is refused, a filled one sets Finish_ 2 and
        // writes a log row.
        assertEquals("您没有输入结案备注，请输入后再结案！", message(post("/forms/FrmWarePlanFB.update_finish",
                Map.of("checkboxName", "x", "tbNo", fbNo + "`1", "newStatus", "2", "finishRemark", ""))));
        assertEquals("单项结案，执行完成！", message(post("/forms/FrmWarePlanFB.update_finish",
                Map.of("checkboxName", "x", "tbNo", fbNo + "`1", "newStatus", "2", "finishRemark", "不再采购"))));
        assertEquals("2", value("select Finish_ from ware_fbb where CorpNo_='100001' and TBNo_=?", fbNo));
        assertEquals("请购单已结案", value("select Content_ from ware_plan_logs where CorpNo_='100001' and TBNo_=?", fbNo));
    }

    /**
     * The card starts on the first day of the month two months back and lacks an increase method
     * at first, so its first append is refused; card() gives 12000 with 5% salvage over 12 months,
     * that is (12000 − 600) / 12 = 950 a month.
     */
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
        // 11050 is 12000 less one month of 950.
        assertEquals("11050.0000", value("select SalvageValue_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        // listed, its box for the batch print carrying the month the card printer reads
        assertTrue(Pattern.compile(assetNo + "`\\d{6}\"").matcher(get("/forms/FrmWareCardManage")).find());
        assertTrue(get("/forms/FrmWareShareTotal").contains(assetNo));
        assertTrue(get("/forms/FrmWareShareTotal.wareShareDetail?assetNo=" + assetNo).contains(lastMonth));
        // the monthly run: only a month before the current one
        assertEquals("分摊年月需要小于当前年月", message(post("/forms/FrmWareShareTotal.shareProcess",
                Map.of("opera", "1", "YM_", thisMonth))));
        assertTrue(message(get("/forms/FrmWareShareTotal.shareProcess?opera=1&YM_=" + lastMonth, true))
                .contains("执行成功"));
    }

    /**
     * Department D02 is added only when absent. A card starting this month is picked into a
     * disposal by its asset number, refused without a disposal person, then saved with a person
     * and a line remark and confirmed, which scraps the card (status 2) and records the disposal
     * as ScrapTBNo_.
     */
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
        String pdf = pdfText(client, "/forms/FrmWareTranBF.printPDF?tbNo=" + bfNo);
        assertTrue(pdf.contains("报废单") && pdf.contains("电机损坏"), pdf);
        // the voucher lines of the confirmed disposal, per asset file with its accounts
        accounts();
        update("update ware_class set FAAccCode_='1601', CrAccCode_='1602', DrAccCode_='6602' where CorpNo_='100001'"
                + " and ClassCode_=?", classCode);
        ServiceSign acc = new ServiceSign("SvrWareTranBF.createAccBook").callLocal(new Handle(TestServer.session()),
                DataRow.of("TBNo_", bfNo));
        assertTrue(acc.isOk(), acc.message());
        assertTrue(acc.dataOut().head().getString("Desc_").startsWith("资产处置单-"), acc.dataOut().json());
        assertTrue(acc.dataOut().locate("AccCode_", "1602"), acc.dataOut().json());
    }

    /**
     * A card starting this month of 12000 is picked into a change document; change_method_ 0
     * selects the increase of value, and the body line's after_value_ carries the new value as
     * text.
     */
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
        // The head total is the increase alone, 13000 − 12000 = 1000.
        assertEquals("1000.0000", value("select t_ori_amount_ from ware_pzh where corp_no_='100001' and tb_no_=?", pzNo));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "1"))));
        assertEquals("13000.0000", value("select OriginalValue_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("650.0000", value("select NetSalvage_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        // ware_share_total holds the whole amount to depreciate, 13000 − 650 = 12350; the card's
        // change record page must show the new value.
        assertEquals("12350.0000", value("select Amount_ from ware_share_total where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertTrue(get("/forms/FrmWareCardManage.changeRecord?assetNo=" + assetNo).contains("13000"));
    }

    /**
     * Confirms the same 13000 change and then revokes it; the card returns to 12000 and the total
     * to 12000 − 600 = 11400. The change number is not kept, as the status posts reach the
     * document appendHead opened.
     */
    @Test
    void changeOfOriginalValueRevokedPutsTheValueBack() throws Exception {
        String code = category("刨床" + RUN);
        Map<String, String> card = card(code, assetFile(code, "龙门刨" + RUN), LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        documentNo(get("/forms/FrmWareTranPZ.appendHead", true), "PZ");
        post("/forms/FrmWareTranPZ.appendBody", Map.of("chkPartCode", assetNo));
        post("/forms/FrmWareTranPZ.saveData", Map.of("data", "{\"head\":{\"dept_code_\":\"D01\","
                + "\"user_code_\":\"P001\",\"change_method_\":0},\"body\":[{\"it_\":1,\"after_value_\":\"13000\"}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "1"))));
        assertEquals("单据撤销成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "0"))));
        assertEquals("12000.0000", value("select OriginalValue_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("11400.0000", value("select Amount_ from ware_share_total where CorpNo_='100001' and AssetNo_=?", assetNo));
    }

    /**
     * A new department "Z" + RUN owns a card started two months back, so last month carries one
     * depreciation of 950; the summary and the voucher runs each refuse the current month and
     * accept last month.
     */
    @Test
    void departmentDepreciationSummaryBecomesOneVoucher() throws Exception {
        String dept = "Z" + RUN;
        update("insert into dept (CorpNo_,Code_,Name_) values ('100001',?,?)", dept, "后勤部" + RUN);
        accounts();
        String code = category("空调" + RUN);
        String classCode = assetFile(code, "柜机" + RUN);
        LocalDate now = LocalDate.now();
        String lastMonth = now.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        Map<String, String> card = card(code, classCode, now.minusMonths(2).withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        card.put("DeptCode_", dept);
        String assetNo = addCard(card);
        // the months before the current one only
        assertTrue(message(get("/forms/FrmWareTotalTypeDept.yearMonthTotal?YearMonth=" + now.format(
                DateTimeFormatter.ofPattern("yyyyMM")), true)).contains("分摊汇总年月需要小于当前年月"));
        assertEquals("分摊汇总成功", message(get("/forms/FrmWareTotalTypeDept.yearMonthTotal?YearMonth=" + lastMonth, true)));
        assertEquals("950.0000", value("select Amount_ from ware_month_to_acc where CorpNo_='100001' and YearMonth_=?"
                + " and DeptCode_=?", lastMonth, dept));
        assertTrue(get("/forms/FrmWareTotalTypeDept?submit=1&Date=" + lastMonth).contains("后勤部" + RUN));
        assertTrue(message(get("/forms/FrmWareTotalTypeDept.totalCreateAcc?YearMonth=" + now.format(DateTimeFormatter
                .ofPattern("yyyyMM")), true)).contains("生成会计凭证年月需要小于当前年月"));
        // one voucher for the month: the expense line carries the department (its account keeps departments)
        assertEquals("生成会计凭证成功", message(get("/forms/FrmWareTotalTypeDept.totalCreateAcc?YearMonth=" + lastMonth, true)));
        // The voucher number is written back to the department's summary row and to the asset's
        // detail row of that month. Its 6602 line carries the department as ObjCode_, and
        // accounts() sets AssistControl_ on 6602 alone.
        String accNo = value("select AccNo_ from ware_month_to_acc where CorpNo_='100001' and YearMonth_=? and DeptCode_=?",
                lastMonth, dept);
        assertEquals(dept, value("select ObjCode_ from AC_TranB where CorpNo_='100001' and TBNo_=? and AccCode_='6602'"
                + " and ObjCode_=?", accNo, dept));
        assertEquals("", value("select max(ObjCode_) from AC_TranB where CorpNo_='100001' and TBNo_=? and AccCode_='1602'", accNo));
        assertEquals(accNo, value("select AccNo_ from ware_share_detail where CorpNo_='100001' and AssetNo_=? and YearMonth_=?",
                assetNo, lastMonth));
        assertTrue(get("/forms/FrmWareTotalTypeDept?submit=1&Date=" + lastMonth).contains(accNo));
        assertTrue(get("/forms/FrmWareShareTotal.searchWareShareDetail?submit=1&YearMonth_=" + lastMonth).contains(accNo));
        // a month with its voucher is not summed again
        assertEquals(lastMonth + "已生成会计凭证不允许重新汇总", message(get("/forms/FrmWareTotalTypeDept.yearMonthTotal?YearMonth="
                + lastMonth, true)));
    }

    /**
     * The importer is a new super user bound to an employee by the same mobile; the workbook holds
     * two assets of one category, 12000 with salvage 600 and 6000 with salvage 0, both over 12
     * months from the first day three months back.
     */
    @Test
    void openingImportMakesTheDocumentsAndTheCard() throws Exception {
        accounts();
        // the importing user is bound to an employee (by mobile), who receives the assets
        String user = "pa" + RUN;
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_,Mobile_) values"
                + " ('100001',?,'资产管理员',SHA2('pa123',256),1,1,?)", user, "139" + RUN);
        update("insert into phr (CorpNo_,Code_,Name_,Mobile_,WorkStatus_) values ('100001',?,'资产管理员',?,1)",
                "H" + RUN, "139" + RUN);
        // The import must come from the new user, so the shared client is swapped and put back in
        // finally even when the import fails.
        HttpClient admin = client;
        client = TestServer.client();
        try {
            TestServer.signIn(client, "100001", user, "pa123");
            String inDate = LocalDate.now().minusMonths(3).withDayOfMonth(1).toString();
            String page = importXls("/forms/FrmWareCheck.importExcel", new String[] { "资产类别", "资产名称", "型号", "单位",
                    "数量", "购进原值", "部门", "供应商", "预计净残值", "预计使用期间数或预计工作总量", "开始使用日期", "变动方式",
                    "固定资产科目", "累计折旧科目", "折旧费用科目" }, new String[] { "设备" + RUN, "叉车" + RUN, "3T", "台",
                    "1", "12000", "仓储部" + RUN, "机械厂" + RUN, "600", "12", inDate, "购入", "1601", "1602", "6602" },
                    new String[] { "设备" + RUN, "铲车" + RUN, "1T", "台", "1", "6000", "仓储部" + RUN, "机械厂" + RUN, "0", "12",
                            inDate, "购入", "1601", "1602", "6602" });
            assertTrue(page.contains("导入成功 2 笔"), page);
        } finally {
            client = admin;
        }
        // The import makes the asset file, a confirmed receipt (ware_afh Status_ 1), a card with
        // NetSalvage_ 600 and an order line whose request is confirmed too.
        String classCode = value("select ClassCode_ from ware_class where CorpNo_='100001' and WareName_=?", "叉车" + RUN);
        String afNo = value("select TBNo_ from ware_afb where CorpNo_='100001' and ClassCode_=?", classCode);
        assertEquals("1", value("select Status_ from ware_afh where CorpNo_='100001' and TBNo_=?", afNo));
        String assetNo = value("select AssetNo_ from ware_info where CorpNo_='100001' and InTBNo_=?", afNo);
        assertEquals("600.0000", value("select NetSalvage_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        // the two months before this one are depreciated at import, (12000 - 600) / 12 each, and count as posted
        assertEquals("2", value("select count(*) from ware_share_detail where CorpNo_='100001' and AssetNo_=? and Status_=1"
                + " and Trans_=1", assetNo));
        assertEquals("950.0000", value("select Amount_ from ware_share_detail where CorpNo_='100001' and AssetNo_=? and"
                + " Status_=1 limit 1", assetNo));
        String fbNo = value("select FBNo_ from ware_dcb where CorpNo_='100001' and ClassCode_=?", classCode);
        assertEquals("1", value("select Status_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo));
        String list = get("/forms/FrmWareCheck");
        // two assets of one category are two rows
        assertTrue(list.contains("叉车" + RUN) && list.contains("铲车" + RUN) && list.contains("清空开账导入数据"), list);
        assertTrue(exported("FrmWareCheck", "").contains("叉车" + RUN));
        // clearing the opening data empties every asset table of the corp
        assertEquals("清空开账导入资料完毕。", message(get("/forms/FrmWareCheck.clearCheckData", true)));
        assertEquals("0", value("select count(*) from ware_check where CorpNo_='100001'"));
        assertEquals("0", value("select count(*) from ware_info where CorpNo_='100001'"));
    }

    /**
     * confirmedOrder gives a request of two at 3000 pushed into a confirmed order; confirming the
     * order records both as bought in BuyNum_.
     */
    @Test
    void receiptFromOrderMakesAssetCards() throws Exception {
        String classCode = assetFile(category("仪表" + RUN), "流量计" + RUN);
        String[] order = confirmedOrder(classCode);
        String fbNo = order[0], dcNo = order[1];
        assertEquals("2.0000", value("select BuyNum_ from ware_fbb where CorpNo_='100001' and TBNo_=?", fbNo));
        // the receipt made from the order line, then confirmed by its service
        assertTrue(get("/forms/FrmWareTranDC.modify?tbNo=" + dcNo).contains("FrmWareTranDC.createAF?tbNo=" + dcNo));
        assertTrue(get("/forms/FrmWareTranDC.createAF?tbNo=" + dcNo).contains(dcNo + "-1"));
        String afNo = documentNo(post("/forms/FrmWareTranDC.createDCToAF", Map.of("items", dcNo + "-1")), "AF");
        assertEquals("2.0000", value("select Num_ from ware_afb where CorpNo_='100001' and TBNo_=?", afNo));
        Handle handle = new Handle(TestServer.session());
        DataSet head = new DataSet();
        head.head().setValue("TBNo_", afNo).setValue("UserCode_", "P001").setValue("Status_", 1);
        // The row passed in holds UserCode_ P001, yet the first call is refused naming the
        // receiving person, and the same row succeeds only after ware_afh is updated, so the check
        // reads the stored head.
        assertTrue(FinanceServices.SvrWareTranAF.update_status.callLocal(handle, head.head()).message().contains("进库人员"));
        update("update ware_afh set UserCode_='P001' where CorpNo_='100001' and TBNo_=?", afNo);
        assertTrue(FinanceServices.SvrWareTranAF.update_status.callLocal(handle, head.head()).isOk());
        // one card for the line, with its quantity, and the 36 months of the asset file
        assertEquals("2.0000", value("select Num_ from ware_info where CorpNo_='100001' and InTBNo_=?", afNo));
        assertEquals("36", value("select count(*) from ware_share_detail d join ware_info i on i.CorpNo_=d.CorpNo_ and"
                + " i.AssetNo_=d.AssetNo_ where i.CorpNo_='100001' and i.InTBNo_=?", afNo));
        assertEquals("2.0000", value("select InNum_ from ware_fbb where CorpNo_='100001' and TBNo_=?", fbNo));
        // the receipt's payable bill, and the supplier's payables rebuilt from the receipts
        QueueConsumers.runPending();
        assertTrue(!value("select BillNo_ from ware_afh where CorpNo_='100001' and TBNo_=?", afNo).isEmpty());
        String month = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        OptionStore.setCorp(handle, "AccInitYearMonth", month);
        assertTrue(new ServiceSign("TAppTaskTranAP.calAPYM").callLocal(handle, DataRow.of("YM", month)).isOk());
        assertEquals("6000.0000", value("select AddAmount_ from ARAPamount where CorpNo_='100001' and YM_=? and TB_='AP'"
                + " and ObjCode_='S001'", month));
    }

    /**
     * A receipt made from an order and confirmed by its service is cancelled with Status_ 0, which
     * must remove the cards it made.
     */
    @Test
    void receiptFromOrderIsCancelled() throws Exception {
        String classCode = assetFile(category("量具" + RUN), "卡尺" + RUN);
        String dcNo = confirmedOrder(classCode)[1];
        get("/forms/FrmWareTranDC.createAF?tbNo=" + dcNo);
        String afNo = documentNo(post("/forms/FrmWareTranDC.createDCToAF", Map.of("items", dcNo + "-1")), "AF");
        update("update ware_afh set UserCode_='P001' where CorpNo_='100001' and TBNo_=?", afNo);
        Handle handle = new Handle(TestServer.session());
        assertTrue(FinanceServices.SvrWareTranAF.update_status.callLocal(handle, DataRow.of("TBNo_", afNo, "Status_", 1)).isOk());
        ServiceSign cancel = FinanceServices.SvrWareTranAF.update_status.callLocal(handle, DataRow.of("TBNo_", afNo, "Status_", 0));
        assertTrue(cancel.isOk(), cancel.message());
        assertEquals("0", value("select count(*) from ware_info where CorpNo_='100001' and InTBNo_=?", afNo));
    }

    /**
     * An opening import of one 8000 asset starting this month makes a receipt for a new supplier;
     * cancelling that receipt must leave no AP row with a nonzero added amount for the supplier.
     */
    @Test
    void openingReceiptCancelledLeavesThePayable() throws Exception {
        accounts();
        String user = "pc" + RUN;
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_,Mobile_) values"
                + " ('100001',?,'资产开账员',SHA2('pc123',256),1,1,?)", user, "137" + RUN);
        update("insert into phr (CorpNo_,Code_,Name_,Mobile_,WorkStatus_) values ('100001',?,'资产开账员',?,1)",
                "K" + RUN, "137" + RUN);
        HttpClient admin = client;
        client = TestServer.client();
        try {
            TestServer.signIn(client, "100001", user, "pc123");
            String page = importXls("/forms/FrmWareCheck.importExcel", new String[] { "资产类别", "资产名称", "型号", "单位",
                    "数量", "购进原值", "部门", "供应商", "预计净残值", "预计使用期间数或预计工作总量", "开始使用日期", "变动方式",
                    "固定资产科目", "累计折旧科目", "折旧费用科目" }, new String[] { "机床" + RUN, "车床" + RUN, "C6", "台",
                    "1", "8000", "机加部" + RUN, "机床厂" + RUN, "0", "12", LocalDate.now().withDayOfMonth(1).toString(), "购入",
                    "1601", "1602", "6602" });
            assertTrue(page.contains("导入成功 1 笔"), page);
        } finally {
            client = admin;
        }
        String classCode = value("select ClassCode_ from ware_class where CorpNo_='100001' and WareName_=?", "车床" + RUN);
        String afNo = value("select TBNo_ from ware_afb where CorpNo_='100001' and ClassCode_=?", classCode);
        String supCode = value("select SupCode_ from ware_afh where CorpNo_='100001' and TBNo_=?", afNo);
        ServiceSign cancel = FinanceServices.SvrWareTranAF.update_status.callLocal(new Handle(TestServer.session()),
                DataRow.of("TBNo_", afNo, "Status_", 0));
        assertTrue(cancel.isOk(), cancel.message());
        // the opening receipt added nothing to the supplier's payable, so its cancel takes nothing off
        assertEquals("0", value("select count(*) from ARAPamount where CorpNo_='100001' and TB_='AP' and ObjCode_=?"
                + " and AddAmount_<>0", supCode));
    }

    /**
     * issuedAsset issues one card of 800 to D05; the usage query for D05 must list it, and its
     * print link, history and export must follow.
     */
    @Test
    void issuedAssetInUsageQueryListAndHistory() throws Exception {
        String classCode = assetFile(category("投影" + RUN), "投影仪" + RUN);
        String assetNo = issuedAsset(classCode, "D05");
        String page = get("/forms/FrmWareInfo?submit=1&DeptCode_=D05");
        assertTrue(page.contains(assetNo), page);
        // the issue list of what the search shows, the asset's history, the export
        Matcher print = Pattern.compile("FrmWareInfo\\.printPDF\\?[^\"]*").matcher(page);
        assertTrue(print.find(), page);
        String pdf = pdfText(client, "/forms/" + print.group().replace("&amp;", "&"));
        assertTrue(pdf.contains("资产领用清单") && pdf.contains("投影仪" + RUN), pdf);
        assertTrue(get("/forms/FrmWareInfo.history?assetNo=" + assetNo).contains("领用"));
        assertTrue(exported("FrmWareInfo", "?submit=1&DeptCode_=D05").contains(assetNo));
    }

    /**
     * A card's modify page opens it by asset number, and the post carries AssetNo_ itself; the new
     * location must reach ware_info.
     */
    @Test
    void cardEdited() throws Exception {
        String code = category("锅炉" + RUN);
        Map<String, String> card = card(code, assetFile(code, "蒸汽炉" + RUN), LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        assertTrue(get("/forms/FrmWareCardManage.modify?assetNo=" + assetNo).contains(assetNo));
        assertEquals("保存成功！", message(post("/forms/FrmWareCardManage.modify", Map.of("opera", "modify", "AssetNo_", assetNo,
                "IncMethod_", "直接购入", "Location_", "锅炉房", "Remark_", "年检合格"))));
        assertEquals("锅炉房", value("select Location_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
    }

    /**
     * The custody page shows the default salvage of 600, 5% of 12000; a negative value is refused,
     * and 1200 leaves 10800 to depreciate, 900 a month.
     */
    @Test
    void custodyNetSalvageRewritesDepreciation() throws Exception {
        String code = category("电梯" + RUN);
        Map<String, String> card = card(code, assetFile(code, "货梯" + RUN), LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        assertTrue(exported("FrmCustodyWareInfo", "").contains(assetNo));
        assertTrue(get("/forms/FrmCustodyWareInfo.modifyNetSalvage?assetNo=" + assetNo).contains("value=\"600\""));
        assertEquals("设定残值不允许为负数", message(post("/forms/FrmCustodyWareInfo.modifyNetSalvage",
                Map.of("opera", "modify", "NetSalvage_", "-1"))));
        // salvage 1200: twelve months of (12000 - 1200) / 12
        assertEquals("保存成功！", message(post("/forms/FrmCustodyWareInfo.modifyNetSalvage",
                Map.of("opera", "modify", "NetSalvage_", "1200", "Remark_", "残值调整"))));
        assertEquals("1200.0000", value("select NetSalvage_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("10800.0000", value("select Amount_ from ware_share_total where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("900.0000", value("select max(Amount_) from ware_share_detail where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertTrue(get("/forms/FrmCustodyWareInfo.history?assetNo=" + assetNo).contains("固定资产增加方式"));
    }

    /**
     * An expense asset (AssetType_ 0) in use at D06 is inserted by SQL; scrapping it sets status
     * 2, a second scrap is refused, and after SQL turns it into a fixed asset in use the scrap is
     * refused with another message.
     */
    @Test
    void departmentConsumesAnExpenseAsset() throws Exception {
        String classCode = assetFile(category("耗材" + RUN), "硒鼓" + RUN);
        String assetNo = "E" + RUN + "00001";
        update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,AssetType_,Num_,Price_,OriginalValue_,"
                + "UseStatus_,DeptCode_) values ('100001',?,?,?,0,1,300,300,1,'D06')", assetNo, classCode, "E" + RUN);
        assertTrue(exported("FrmWareDept", "?DeptCode_=D06&submit=1").contains(assetNo));
        assertEquals("单项结案，执行完成！", message(get("/forms/FrmWareDept.scrap?assetNo=" + assetNo + "&deptCode=D06", true)));
        assertEquals("2", value("select UseStatus_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("已报废的资产不允许重复设置", message(get("/forms/FrmWareDept.scrap?assetNo=" + assetNo + "&deptCode=D06", true)));
        update("update ware_info set AssetType_=1, UseStatus_=1 where CorpNo_='100001' and AssetNo_=?", assetNo);
        assertEquals("固定资产不允许直接设置已消耗", message(get("/forms/FrmWareDept.scrap?assetNo=" + assetNo + "&deptCode=D06", true)));
    }

    /**
     * The order line is closed with a remark, its Finish_ becomes 2, and newStatus 0 with a remark
     * reopens it to 0.
     */
    @Test
    void orderProgressClosesALine() throws Exception {
        String classCode = assetFile(category("网络" + RUN), "交换机" + RUN);
        String dcNo = confirmedOrder(classCode)[1];
        assertTrue(get("/forms/FrmWarePlanDC").contains(dcNo));
        assertEquals("您没有输入结案备注，请输入后再结案！", message(post("/forms/FrmWarePlanDC.update_finish",
                Map.of("checkboxName", "x", "tbNo", dcNo + "`1", "newStatus", "2", "finishRemark", ""))));
        assertEquals("单项结案，执行完成！", message(post("/forms/FrmWarePlanDC.update_finish",
                Map.of("checkboxName", "x", "tbNo", dcNo + "`1", "newStatus", "2", "finishRemark", "供应商停产"))));
        assertEquals("2", value("select Finish_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo));
        assertEquals("单项反结案，执行完成！", message(post("/forms/FrmWarePlanDC.update_finish",
                Map.of("checkboxName", "x", "tbNo", dcNo + "`1", "newStatus", "0", "finishRemark", "恢复"))));
        assertEquals("0", value("select Finish_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo));
    }

    /**
     * A card started two months back must appear in the basic, asset file, card, depreciation and
     * handling exports; the summary export must hold the asset type 1 in the cell after its net
     * value header.
     */
    @Test
    void assetReportsListTheCardAndExportIt() throws Exception {
        accounts();
        String code = category("厂房" + RUN);
        Map<String, String> card = card(code, assetFile(code, "仓库" + RUN), LocalDate.now().minusMonths(2).withDayOfMonth(1)
                .toString());
        card.putAll(Map.of("IncMethod_", "直接购入", "WareName_", "仓库" + RUN));
        String assetNo = addCard(card);
        assertTrue(exported("FrmWareBasic", "").contains("仓库" + RUN));
        assertTrue(exported("FrmWareClass", "").contains("仓库" + RUN));
        for (String form : new String[] { "FrmWareCardManage", "FrmWareShareList", "FrmWareShareDetailInfo",
                "FrmWareHandleSituationInfo" })
            assertTrue(exported(form, "").contains(assetNo), form);
        // the summary has a row per asset type (1, fixed assets)
        assertTrue(exported("FrmWareShareCollectInfo", "").contains("期末净额\t1\t"));
        // the ledger of the category: the months' confirmed vouchers on its accounts
        update("update ware_class_record set MrAccCode_='1603' where CorpNo_='100001' and Code_=?", code);
        update("insert into AccType2 (CorpNo_,Code_,Name_) select '100001','1603','减值准备' from dual"
                + " where not exists (select 1 from AccType2 where CorpNo_='100001' and Code_=?)", "1603");
        String ym = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        update("insert into AC_TranH (CorpNo_,TBNo_,It_,TBDate_,Final_) values ('100001',?,1,now(),1)", "AC" + RUN);
        update("insert into AC_TranB (CorpNo_,TBNo_,It_,Pit_,AccCode_,DrAmount_,CrAmount_,Final_) values ('100001',?,1,1,"
                + "'1602',0,950,1)", "AC" + RUN);
        try {
            String ledger = get("/forms/FrmWareDetailAccount?submit=1&ClassName_=" + code + "&StartDate=" + ym + "&EndDate=" + ym);
            assertTrue(ledger.contains("期初余额") && ledger.contains("AC" + RUN), ledger);
        } finally { // the one-sided voucher stays out of the books the other tests rebuild
            update("delete from AC_TranB where CorpNo_='100001' and TBNo_=?", "AC" + RUN);
            update("delete from AC_TranH where CorpNo_='100001' and TBNo_=?", "AC" + RUN);
        }
    }

    /**
     * The card's voucher page must hand a voucher to TFrmAccBook.modify, with the line JSON
     * escaped as &quot; in the page, the 1601 fixed-asset line and the 12000 amount.
     */
    @Test
    void assetCardHandsItsVoucherToTheVoucherPage() throws Exception {
        accounts();
        String code = category("船舶" + RUN);
        Map<String, String> card = card(code, assetFile(code, "货船" + RUN), LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        String page = get("/forms/FrmWareCardManage.createAccBook?assetNo=" + addCard(card));
        assertTrue(page.contains("TFrmAccBook.modify") && page.contains("资产卡片-直接购入"), page);
        assertTrue(page.replace("&quot;", "\"").contains("\"AccCode_\":\"1601\",\"Name_\":\"固定资产\""), page);
        assertTrue(page.contains("12000.0"), page);
    }

    /**
     * The dashboard's request count must equal the count of ware_fbh rows with Status_ above -1
     * read just before; the other counters must at least answer without failure.
     */
    @Test
    void dashboardCountsTheDocuments() throws Exception {
        Handle handle = new Handle(TestServer.session());
        String before = value("select count(*) from ware_fbh where CorpNo_='100001' and Status_>-1");
        ServiceSign svr = new ServiceSign("SvrWareMCStatis.getTarnFBNum").callLocal(handle, new DataRow());
        assertTrue(svr.isOk(), svr.message());
        // value returns text, so it is parsed before being compared with the service's integer
        // field.
        assertEquals(Integer.parseInt(before), svr.dataOut().getInt("fb_num_"));
        for (String sign : new String[] { "getTarnDCNum", "getTarnAFNum", "wareCategory" })
            assertTrue(new ServiceSign("SvrWareMCStatis." + sign).callLocal(handle, new DataRow()).isOk(), sign);
    }

    @Test
    void cardRulesRefuseOrRoundTheDepreciation() throws Exception {
        String code = category("模具" + RUN);
        Map<String, String> card = card(code, assetFile(code, "冲压模" + RUN), LocalDate.now().withDayOfMonth(1).toString());
        card.put("IncMethod_", "直接购入");
        // required values are refused with the code's own messages
        for (String[] field : new String[][] { { "DeptCode_", "", "部门不得为空！" }, { "OriginalValue_", "", "原值不得为空！" },
                { "Num_", "0", "数量不得小于等于0！" }, { "InDate_", "2015-03-10", "201503 财务已关账，不允许执行此操作！" } }) {
            if (field[0].equals("InDate_"))
                update("insert into ACLockedSet (CorpNo_,YM_,AcLocked_) values ('100001',?,1)", "201503");
            Map<String, String> refused = new HashMap<>(card);
            refused.put(field[0], field[1]);
            assertEquals(field[2], message(post("/forms/FrmWareCardManage.append", refused)));
        }
        // 960 over seven months: 137.14 a month, the last month takes the remainder
        card.putAll(Map.of("OriginalValue_", "1000", "SalvageValuePercent_", "0.04", "ServiceLife_", "7"));
        String assetNo = addCard(card);
        assertEquals("6", value("select count(*) from ware_share_detail where CorpNo_='100001' and AssetNo_=? and Amount_=137.14",
                assetNo));
        assertEquals("137.1600", value("select Amount_ from ware_share_detail where CorpNo_='100001' and AssetNo_=? order by"
                + " YearMonth_ desc limit 1", assetNo));
        assertEquals("960.0000", value("select sum(Amount_) from ware_share_detail where CorpNo_='100001' and AssetNo_=?", assetNo));
        // a single month with depreciation booked before: that month takes the whole amount
        String oneMonth = "M" + RUN + "00001";
        update("insert into ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,AssetType_,Num_,Price_,OriginalValue_,UseStatus_,"
                + "DeptCode_,InDate_,CheckDate_,TotalDeprecationMonth_,OriginalDeprecationAmount_,NetSalvage_) select CorpNo_,?,"
                + "ClassCode_,?,1,1,1000,1000,0,'D01',?,?,1,100,0 from ware_class where CorpNo_='100001' and WareName_=?", oneMonth,
                "M" + RUN, LocalDate.now().minusMonths(1).toString(), LocalDate.now().toString(), "冲压模" + RUN);
        assertTrue(FinanceServices.SvrWareInfo.modifyNetSalvage.callLocal(new Handle(TestServer.session()),
                DataRow.of("AssetNo_", oneMonth, "NetSalvage_", 40)).isOk());
        assertEquals("960.0000", value("select sum(Amount_) from ware_share_detail where CorpNo_='100001' and AssetNo_=?", oneMonth));
    }

    /**
     * appendHead with code= opens an order for that supplier; with BuyNum_ set to 1 of 2,
     * importing the request line takes the one left at 3000, a second import is refused, and a
     * voided order stays at Status_ -1 when confirmation is tried.
     */
    @Test
    void orderOfASupplierTakesRequestLines() throws Exception {
        String fbNo = confirmedRequest(assetFile(category("安防" + RUN), "摄像头" + RUN));
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values ('100001',?,'海康','海康威视')", "S" + RUN);
        String dcNo = documentNo(get("/forms/FrmWareTranDC.appendHead?code=S" + RUN, true), "DC");
        assertEquals("S" + RUN, value("select SupCode_ from ware_dch where CorpNo_='100001' and TBNo_=?", dcNo));
        assertTrue(get("/forms/FrmWareTranDC.selectFromFB?submit=1&TBNo_=" + fbNo).contains(fbNo + "-1"));
        // one of the two already bought: the line takes the other one, at its price
        update("update ware_fbb set BuyNum_=1 where CorpNo_='100001' and TBNo_=?", fbNo);
        assertTrue(post("/forms/FrmWareTranDC.appendFromFB", Map.of("products", fbNo + "-1")).contains("单据明细导入成功"));
        assertEquals(fbNo, value("select FBNo_ from ware_dcb where CorpNo_='100001' and TBNo_=?", dcNo));
        assertEquals("1.0000 3000.0000", value("select concat(Num_,' ',OriAmount_) from ware_dcb where CorpNo_='100001' and TBNo_=?",
                dcNo));
        assertTrue(post("/forms/FrmWareTranDC.appendFromFB", Map.of("products", fbNo + "-1")).contains("不允许重复导入"));
        // a voided order stays void
        update("update ware_dch set UserCode_='P001',Status_=-1 where CorpNo_='100001' and TBNo_=?", dcNo);
        Handle handle = new Handle(TestServer.session());
        assertTrue(FinanceServices.SvrWareTranDC.update_status.callLocal(handle, DataRow.of("TBNo_", dcNo, "Status_", 1)).isFail());
        assertEquals("-1", value("select Status_ from ware_dch where CorpNo_='100001' and TBNo_=?", dcNo));
    }

    /**
     * Naming an approver in the corp option makes confirmation send the request to Status_ 2; the
     * approver, signed in on a fresh client, must give a remark to refuse and agrees, which brings
     * it to Status_ 1.
     */
    @Test
    void requestSignedOffByItsApprover() throws Exception {
        String approver = "fb" + RUN;
        update("insert into sys_user (CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) values ('100001',?,'审批人',"
                + "SHA2('fb123',256),1,1)", approver);
        Handle handle = new Handle(TestServer.session());
        OptionStore.setCorp(handle, "TranFBWorkFlowUser", approver);
        HttpClient admin = client;
        try {
            String classCode = assetFile(category("医疗" + RUN), "监护仪" + RUN);
            String fbNo = documentNo(get("/forms/FrmWareTranFB.appendHead?deptCode=D01", true), "FB");
            post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", classCode, "num", "1"));
            post("/forms/FrmWareTranFB.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\"},"
                    + "\"body\":[{\"It_\":1,\"Num_\":1,\"Price_\":8000}]}"));
            String sent = message(post("/forms/FrmWareTranFB.modify", Map.of("status", "1")));
            assertEquals("2", value("select Status_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo), sent);
            assertTrue(get("/forms/FrmWareTranFB.showFlowRecord?TBNo=" + fbNo).contains("签核信息"));
            client = TestServer.client();
            TestServer.signIn(client, "100001", approver, "fb123");
            assertEquals("请输入拒签备注！", message(post("/forms/FrmWareTranFB.check",
                    Map.of("flowTBNo", fbNo, "flowIt", "1", "isAgree", "0", "flowRemark", ""))));
            post("/forms/FrmWareTranFB.check", Map.of("flowTBNo", fbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "同意"));
            assertEquals("1", value("select Status_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo));
        } finally {
            // Other tests expect confirmation to reach Status_ 1 at once, so the option is emptied
            // and the first client restored even when an assertion fails.
            client = admin;
            OptionStore.setCorp(handle, "TranFBWorkFlowUser", "");
        }
    }

    @Test
    void requestLinesEditedAndDeleted() throws Exception {
        String code = category("家电" + RUN);
        String fbNo = documentNo(get("/forms/FrmWareTranFB.appendHead?deptCode=D01", true), "FB");
        post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", assetFile(code, "冰箱" + RUN), "num", "1"));
        post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", assetFile(code, "微波炉" + RUN), "num", "1"));
        assertTrue(get("/forms/FrmWareTranFB.modifyBody?tbNo=" + fbNo + "&it=1").contains("冰箱" + RUN));
        post("/forms/FrmWareTranFB.modifyBody", Map.of("opera", "modify", "Num_", "3", "Price_", "2000", "Remark_", "三台"));
        assertEquals("3.0000", value("select Num_ from ware_fbb where CorpNo_='100001' and TBNo_=? and It_=1", fbNo));
        assertEquals("三台", value("select Remark_ from ware_fbb where CorpNo_='100001' and TBNo_=? and It_=1", fbNo));
        assertEquals(value("select sum(OriAmount_) from ware_fbb where CorpNo_='100001' and TBNo_=?", fbNo),
                value("select TOriAmount_ from ware_fbh where CorpNo_='100001' and TBNo_=?", fbNo));
        get("/forms/FrmWareTranFB.modify?tbNo=" + fbNo);
        assertTrue(post("/forms/FrmWareTranFB.deleteBody", Map.of("it", "2")).contains("删除成功"));
        assertEquals("1", value("select count(*) from ware_fbb where CorpNo_='100001' and TBNo_=?", fbNo));
    }

    /**
     * The card starts three months back; with every detail row set back to status 0, the run for
     * last month is refused naming the month before it, so months must be run in order.
     */
    @Test
    void monthlyRunPostsTheMonthsInOrder() throws Exception {
        String code = category("搬运" + RUN);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        Map<String, String> card = card(code, assetFile(code, "电瓶车" + RUN), first.minusMonths(3).toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        String twoAgo = first.minusMonths(2).format(DateTimeFormatter.ofPattern("yyyyMM"));
        String lastMonth = first.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        // its two past months as they stand before their runs
        update("update ware_share_detail set Status_=0 where CorpNo_='100001' and AssetNo_=?", assetNo);
        assertTrue(message(post("/forms/FrmWareShareTotal.shareProcess", Map.of("opera", "1", "YM_", lastMonth)))
                .contains(assetNo + "] 年月 " + twoAgo + " 未进行每月分摊作业"));
        // a draft disposal of the asset holds its month back
        documentNo(get("/forms/FrmWareTranBF.appendHead", true), "BF");
        post("/forms/FrmWareTranBF.appendBody", Map.of("chkPartCode", assetNo));
        assertTrue(post("/forms/FrmWareShareTotal.shareProcess", Map.of("opera", "1", "YM_", twoAgo))
                .contains("存在资产 " + assetNo + "的草稿单据，请生效或移除后再进行折旧"));
        post("/forms/FrmWareTranBF.modify", Map.of("status", "-1"));
        for (String ym : new String[] { twoAgo, lastMonth })
            assertTrue(message(post("/forms/FrmWareShareTotal.shareProcess", Map.of("opera", "1", "YM_", ym))).contains("执行成功"));
        assertEquals("2", value("select count(*) from ware_share_detail where CorpNo_='100001' and AssetNo_=? and Status_=1",
                assetNo));
        // each run adds its month to the card: 2 + 2 months, 12000 less 4 x 950
        assertEquals("4", value("select DeprecationMonth_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("8200.0000", value("select SalvageValue_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
    }

    /** An asset card of the file, issued to the department by a confirmed issue; its asset number. */
    private static String issuedAsset(String classCode, String dept) throws Exception {
        // For department D03 and RUN 123456 this gives ware code WD03123456 and asset
        // WD0312345600001; the stock row starts at 1 in stock, and the card is an expense asset of
        // 800 at status 0 in D01.
        String wareCode = "W" + dept + RUN;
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
        // saveData after this sets the receiving department, user P003 and the line price; once
        // confirmed the issue stays the open document, which issueRevokedPutsAssetsBackInStock
        // relies on.
        assertTrue(FinanceServices.SvrWareTranBD.modify.callLocal(new Handle(TestServer.session()), lines).isOk());
        post("/forms/FrmWareTranBD.saveData", Map.of("data", "{\"head\":{\"DeptCode_\":\"" + dept + "\",\"UserCode_\":"
                + "\"P003\"},\"body\":[{\"It_\":1,\"Price_\":800}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranBD.modify", Map.of("status", "1"))));
        return wareCode + "00001";
    }

    /** A confirmed purchase request of two at 3000: its number. */
    private static String confirmedRequest(String classCode) throws Exception {
        // Two at 3000 make a request of 6000 in D01 for P001; confirmation must succeed, so no
        // approver option may be set when this runs.
        String fbNo = documentNo(get("/forms/FrmWareTranFB.appendHead?deptCode=D01", true), "FB");
        post("/forms/FrmWareTranFB.appendBody", Map.of("chkPartCode", classCode, "num", "2"));
        post("/forms/FrmWareTranFB.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\"},"
                + "\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":3000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranFB.modify", Map.of("status", "1"))));
        return fbNo;
    }

    /** A purchase request of two at 3000 pushed into an order, both confirmed: their numbers. */
    private static String[] confirmedOrder(String classCode) throws Exception {
        // The pair returned holds the request number at index 0 and the order number at index 1.
        String fbNo = confirmedRequest(classCode);
        String dcNo = documentNo(post("/forms/FrmWareTranFB.createFBToDC", Map.of("items", fbNo + "-1")), "DC");
        update("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) select '100001','S001','联想','联想电脑公司'"
                + " from dual where not exists (select 1 from supinfo where CorpNo_='100001' and Code_=?)", "S001");
        post("/forms/FrmWareTranDC.saveData", Map.of("data", "{\"head\":{\"UserCode_\":\"P001\",\"DeptCode_\":\"D01\","
                + "\"SupCode_\":\"S001\"},\"body\":[{\"It_\":1,\"Num_\":2,\"Price_\":3000}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranDC.modify", Map.of("status", "1"))));
        return new String[] { fbNo, dcNo };
    }

    /** The workbook the export link of the form's page (with the query) makes, as the text of its cells. */
    private static String exported(String form, String query) throws Exception {
        // The export link is taken from the form's page up to the first quote, its &amp; entities
        // unescaped, and requested; running the queue writes the file, whose key is the newest
        // s_export_file row for that form by UID_.
        Matcher link = Pattern.compile(form + "\\.export\\?[^\"']*").matcher(get("/forms/" + form + query));
        assertTrue(link.find(), form);
        get("/forms/" + link.group().replace("&amp;", "&"));
        QueueConsumers.runPending();
        String key = value("select ObjectKey_ from s_export_file where CorpNo_='100001' and FuncCode_=? order by UID_ desc"
                + " limit 1", form + ".export");
        Sheet sheet = TestServer.storedSheet(client, key);
        // Each cell is followed by a tab with no break between rows, so a check like
        // "header\tvalue\t" matches a cell and the one after it.
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < sheet.getRows(); r++)
            for (Cell cell : sheet.getRow(r))
                sb.append(cell.getContents()).append('\t');
        return sb.toString();
    }

    /**
     * Each account is inserted only when absent, so tests may call this repeatedly; the SQL ?='1'
     * sets AssistControl_ on 6602 alone, and the code is bound a second time for the not exists
     * check.
     */
    private static void accounts() throws Exception {
        for (String[] acc : new String[][] { { "1601", "固定资产", "0" }, { "1602", "累计折旧", "0" }, { "6602", "管理费用", "1" } })
            update("insert into AccType2 (CorpNo_,Code_,Name_,AssistControl_,ObjType_) select '100001',?,?,?='1',4 from dual"
                    + " where not exists (select 1 from AccType2 where CorpNo_='100001' and Code_=?)", acc[0], acc[1], acc[2], acc[0]);
    }

    /**
     * The rows are built into an .xls workbook under the head and uploaded as the form field
     * "file"; the reply page is returned so callers can read the import count.
     */
    private static String importXls(String path, String[] head, String[]... rows) throws Exception {
        return TestServer.upload(client, path, Map.of(), "file", "assets.xls", TestServer.sheet(head, rows)).body();
    }

    @Test
    void changeOfDepartmentMovesTheCard() throws Exception {
        // the change document reads department codes as numbers
        String from = "7" + RUN, to = "8" + RUN;
        update("insert into dept (CorpNo_,Code_,Name_) values ('100001',?,'一车间'),('100001',?,'二车间')", from, to);
        String code = category("叉车架" + RUN);
        Map<String, String> card = card(code, assetFile(code, "货架" + RUN), LocalDate.now().withDayOfMonth(1).toString());
        card.putAll(Map.of("IncMethod_", "直接购入", "DeptCode_", from));
        String assetNo = addCard(card);
        String pzNo = documentNo(get("/forms/FrmWareTranPZ.appendHead", true), "PZ");
        // the method is chosen before the lines: 部门调整
        String head = "{\"head\":{\"dept_code_\":\"" + from + "\",\"user_code_\":\"P001\",\"change_method_\":2},\"body\":";
        post("/forms/FrmWareTranPZ.saveData", Map.of("data", head + "[]}"));
        post("/forms/FrmWareTranPZ.appendBody", Map.of("chkPartCode", assetNo));
        assertTrue(post("/forms/FrmWareTranPZ.saveData", Map.of("data", head + "[{\"it_\":1,\"beforeDeptCode\":\"" + from
                + "\",\"afterDeptCode\":\"" + to + "\"}]}")).contains("保存成功"));
        assertTrue(get("/forms/FrmWareTranPZ.modify?tbNo=" + pzNo).contains("二车间"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "1"))));
        assertEquals(to, value("select DeptCode_ from ware_info where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertTrue(get("/forms/FrmWareCardManage.changeRecord?assetNo=" + assetNo).contains(to));
    }

    @Test
    void changeOfSalvageSpreadsTheRestOverTheRemainingMonths() throws Exception {
        String code = category("起重" + RUN);
        Map<String, String> card = card(code, assetFile(code, "吊车" + RUN), LocalDate.now().minusMonths(3).withDayOfMonth(1)
                .toString());
        card.put("IncMethod_", "直接购入");
        String assetNo = addCard(card);
        String pzNo = documentNo(get("/forms/FrmWareTranPZ.appendHead", true), "PZ");
        String head = "{\"head\":{\"dept_code_\":\"D01\",\"user_code_\":\"P001\",\"change_method_\":5,"
                + "\"change_period_final_\":true},\"body\":";
        post("/forms/FrmWareTranPZ.saveData", Map.of("data", head + "[]}"));
        post("/forms/FrmWareTranPZ.appendBody", Map.of("chkPartCode", assetNo));
        post("/forms/FrmWareTranPZ.saveData", Map.of("data", head + "[{\"it_\":1,\"after_value_\":\"1200\"}]}"));
        assertEquals("单据生效成功！", message(post("/forms/FrmWareTranPZ.modify", Map.of("status", "1"))));
        // two months of 950 already posted; (12000 - 1200 - 1900) over the ten months left
        assertEquals("10800.0000", value("select Amount_ from ware_share_total where CorpNo_='100001' and AssetNo_=?", assetNo));
        assertEquals("890.0000", value("select Amount_ from ware_share_detail where CorpNo_='100001' and AssetNo_=? and"
                + " YearMonth_=?", assetNo, LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"))));
        assertEquals("10800.0000", value("select sum(Amount_) from ware_share_detail where CorpNo_='100001' and AssetNo_=?",
                assetNo));
    }

    /**
     * Map.of takes at most ten pairs, so ten go into the HashMap copy and four more through
     * putAll; the copy is mutable for callers' put. There is no IncMethod_, so posting it
     * unchanged is refused, and its 12-month life replaces the asset file's 36.
     */
    private static Map<String, String> card(String code, String classCode, String inDate) {
        Map<String, String> card = new HashMap<>(Map.of("opera", "append", "DeptCode_", "D01", "WareCode_", classCode,
                "Code_", code, "OriginalValue_", "12000", "Num_", "1", "AssetType_", "1", "DeprecationMethod_", "1",
                "ServiceLife_", "12", "SalvageValuePercent_", "0.05"));
        card.putAll(Map.of("FAAccCode_", "1601", "DrAccCode_", "6602", "CrAccCode_", "1602", "InDate_", inDate));
        return card;
    }

    private static String addCard(Map<String, String> card) throws Exception {
        // The reply's address or page holds assetNo= on success; otherwise the failure message is
        // read from the reply for the assertion.
        String added = post("/forms/FrmWareCardManage.append", card);
        assertTrue(added.contains("assetNo="), message(added));
        // The number ends at the first character that is not a letter or digit, such as & or a
        // quote.
        Matcher m = Pattern.compile("assetNo=([0-9A-Za-z]+)").matcher(added);
        assertTrue(m.find(), added);
        return m.group(1);
    }

    private static String category(String name) throws Exception {
        // Each category gets accounts 1601, 1602 and 6602; the code is then read back by name,
        // which callers make distinct by ending it in RUN.
        assertEquals("添加成功！", message(post("/forms/FrmWareClassRecord.append", Map.of("opera", "append",
                "ClassName_", name, "FAAccCode_", "1601", "CrAccCode_", "1602", "DrAccCode_", "6602"))));
        return value("select Code_ from ware_class_record where CorpNo_='100001' and ClassName_=?", name);
    }

    private static String assetFile(String code, String wareName) throws Exception {
        // Every asset file is a fixed asset (type 1) of 36 months with 5% salvage; its class code
        // is read back by name.
        assertEquals("添加成功！", message(post("/forms/FrmWareClass.append", Map.of("opera", "append", "Code_", code,
                "WareName_", wareName, "Unit_", "台", "AssetType_", "1", "DeprecationMethod_", "1",
                "ServiceLife_", "36", "SalvageValuePercent_", "0.05"))));
        return value("select ClassCode_ from ware_class where CorpNo_='100001' and WareName_=?", wareName);
    }

    /**
     * Returns the page body alone; the address the redirects ended at is dropped.
     */
    private static String get(String path) throws Exception {
        return TestServer.get(client, path).body();
    }

    /** With location: the address the redirects ended at, and the page. */
    private static String get(String path, boolean location) throws Exception {
        HttpResponse<String> resp = TestServer.get(client, path);
        return resp.uri() + "\n" + resp.body();
    }

    private static String post(String path, Map<String, String> params) throws Exception {
        // Always returns the final address on the first line and then the page, the same layout as
        // the two-argument get, so addCard can find assetNo= in a redirect target.
        HttpResponse<String> resp = TestServer.post(client, path, params);
        return resp.uri() + "\n" + resp.body();
    }
}
