package com.sytenix;

import static com.sytenix.TestServer.get;
import static com.sytenix.TestServer.pdfText;
import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import site.diteng.common.sign.FinanceServices;

/**
 * Page scripts and the views and print resources the pages load: what a page's links call is defined by the
 * scripts it loads and posts what its form reads (checked on the served scripts, then the same post made);
 * the invoice line template, the asset reconciliation layout, the asset card print and the AR PDF font.
 */
class UiScriptsViewsTest {
    private static final String CUS = "USVC1", SUP = "USVS1", TODAY = LocalDate.now().toString();
    private static final String YM = TODAY.substring(0, 7).replace("-", "");
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestServer.context();
        client = TestServer.signedIn();
        update("INSERT INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, SalesMode_, Currency_, ObjType_, Disable_, Final_)"
                + " SELECT '100001', ?, '脚本客户', '脚本客户有限公司', 0, 'CNY', '10021001', 0, 1 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM cusinfo WHERE CorpNo_='100001' AND Code_=?)", CUS, CUS);
        update("INSERT INTO scmbank (CorpNo_, Code_, Name_, AccCode_, Currency_, IsDefault_) SELECT '100001', 'USVB1',"
                + " '脚本银行', '1002', 'CNY', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM scmbank WHERE Code_='USVB1')");
        update("INSERT INTO supinfo (CorpNo_, Code_, ShortName_, Name_) SELECT '100001', ?, '脚本供应商', '脚本供应商公司'"
                + " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM supinfo WHERE CorpNo_='100001' AND Code_=?)", SUP, SUP);
    }

    /** The scripts the page loads, one after another in their order (a later definition wins). */
    private static String scripts(String path) throws Exception {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("<script src=\"([^\"]+)\"").matcher(get(client, path).body());
        while (m.find())
            sb.append(get(client, m.group(1).startsWith("/") ? m.group(1) : "/forms/" + m.group(1)).body()).append('\n');
        return sb.toString();
    }

    /** The text of the function name as the page ends up with it (its last definition). */
    private static String definition(String scripts, String name) {
        int at = scripts.lastIndexOf("function " + name + "(");
        assertTrue(at >= 0, name + " is not defined");
        int end = scripts.indexOf("\n}", at);
        return scripts.substring(at, end < 0 ? scripts.length() : end);
    }

    /** The page, its markup's quotes as the script reads them. */
    private static String page(String path) throws Exception {
        return get(client, path).body().replace("&#39;", "'");
    }

    private static HttpResponse<String> post(String path, String... pairs) throws Exception {
        return TestServer.post(client, path, pairs);
    }

    private static String tbNo(HttpResponse<String> resp) {
        Matcher m = Pattern.compile("tbNo=([A-Z]{2}\\d+)").matcher(resp.uri().toString());
        assertTrue(m.find(), resp.uri().toString());
        return m.group(1);
    }

    @Test
    void chargeLineDeletedFromItsLink() throws Exception {
        update("INSERT INTO t_office_supply_class (CorpNo_,ClassCode_,WareName_,ClassName_,Unit_,Stock_,UseNum_,CWCode_,"
                + "Disable_,IsSerialNumber_,IsVisible_,It_) VALUES ('100001','USVK1','签字笔','文具','支',5,0,'仓库',0,0,1,1)");
        update("INSERT INTO phr (CorpNo_,Code_,Name_,DeptCode_,WorkStatus_) SELECT '100001','USVH1','请购员','D01',1 FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM phr WHERE CorpNo_='100001' AND Code_='USVH1')");
        String fcNo = tbNo(get(client, "/forms/FrmChargeTranFC.appendHead?code=" + SUP));
        update("UPDATE t_office_supply_h SET HCode_='USVH1' WHERE CorpNo_='100001' AND TBNo_=?", fcNo);
        for (int it = 1; it <= 2; it++)
            update("INSERT INTO t_office_supply_b (CorpNo_,TBNo_,It_,Num_,Final_,ClassCode_,CWCode_,Price_,OriAmount_,Unit_)"
                    + " VALUES ('100001',?,?,1,0,'USVK1','仓库',2,2,'支')", fcNo, it);
        String page = "/forms/FrmChargeTranFC.modify?tbNo=" + fcNo;
        assertTrue(page(page).contains("deleteAlter('FrmChargeTranFC.deleteBody',1,'',deleteCall)"));
        assertTrue(definition(scripts(page), "deleteCall").contains("location.replace"));
        assertTrue(post("/forms/FrmChargeTranFC.deleteBody", "it", "1").body().contains("删除成功"));
        assertEquals("1", value("SELECT count(*) FROM t_office_supply_b WHERE CorpNo_='100001' AND TBNo_=?", fcNo));
    }

    @Test
    void statementDetailRemarksStayEditable() throws Exception {
        // the page calls page_main(1 or 2), a plugin flag: its own script takes it so, not as a document status
        String main = definition(scripts("/forms/TFrmCheckAP.showTBDetail?supCode=" + SUP + "&ymFrom=" + YM + "&ymTo="
                + YM), "page_main");
        assertFalse(main.contains("readonly"), main);
    }

    @Test
    void statementDetailSavesTheEditedLinesOnly() throws Exception {
        update("INSERT INTO TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,PayType_,Currency_,ExRate_,TOriAmount_,"
                + "BoxAmount_,Tax_,CashAmount_,ToBill_,BillNo_) VALUES ('100001','ABUSV2','AB',?,?,1,1,1,'CNY',1,66,66,0,0,0,'')",
                SUP, TODAY);
        update("INSERT INTO TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,BoxOriAmount_,ToBill_,BillNo_)"
                + " VALUES ('100001','ABUSV2',1,'P01','电阻','个',1,66,66,0,0,'')");
        // 保存 posts the lines whose inputs the user changed, not the opening and closing lines without a number
        String path = "/forms/TFrmCheckAP.showTBDetail?supCode=" + SUP + "&ymFrom=" + YM + "&ymTo=" + YM;
        String scripts = scripts(path);
        assertTrue(definition(scripts, "updateData").contains("gridRows('grid', true)"));
        assertTrue(definition(scripts, "gridRows").contains("this.value !== this.defaultValue"));
        assertTrue(page(path).contains("data-field=\"TBNo_\" data-value=\"\""), "the lines without a number are there");
        HttpResponse<String> saved = post("/forms/TFrmCheckAP.saveRemarkB", "data",
                "{\"head\":{},\"body\":[{\"TBNo_\":\"ABUSV2\",\"It_\":\"1\",\"Remark_\":\"少两个\"}]}");
        assertTrue(saved.body().contains("ABUSV2-1、备注保存成功！"), saved.body());
        assertEquals("少两个", value("SELECT Remark_ FROM TranA2B WHERE CorpNo_='100001' AND TBNo_='ABUSV2'"));
    }

    @Test
    void invoiceSignOffRecordShown() throws Exception {
        // an AR invoice sent to sign-off: its link opens <form>.showFlowRecord, which the invoice form does not define
        String ivNo = tbNo(get(client, "/forms/FrmTranCRInvoice.appendHead?code=" + CUS));
        update("UPDATE t_invoice_h SET Status_=2 WHERE CorpNo_='100001' AND TBNo_=?", ivNo);
        update("INSERT INTO wf_flowh (CorpNo_,TB_,TBNo_,Subject_,FlowClass_,Status_,IsERP_,SynchroStatus_,AppUser_,AppDate_)"
                + " VALUES ('100001','VR',?,'销项发票送签','',0,1,0,'admin',now())", ivNo);
        assertTrue(page("/forms/FrmTranCRInvoice.modify?tbNo=" + ivNo).contains("javascript:showFlowRecord('" + ivNo + "')"));
        HttpResponse<String> record = get(client, "/forms/FrmTranCRInvoice.showFlowRecord?TBNo=" + ivNo);
        assertEquals(200, record.statusCode(), record.body());
        assertTrue(record.body().contains("销项发票送签") && record.body().contains("签核中"), record.body());
    }

    @Test
    void pagesFindTheirIconAndKeepWideGridsInTheirColumn() throws Exception {
        // the browser asks every page's icon at /favicon.ico: a 404 there is a console error on each page
        assertEquals(200, get(client, "/favicon.ico").statusCode());
        // a grid wider than the page (the statement detail's 30 columns) scrolls in its column, not under the side bar
        assertTrue(get(client, "/forms/css/page.css").body().contains(".page-content { flex: 1; min-width: 0; overflow-x: auto; }"));
    }

    /** A receipt of the customer, confirmed. */
    private static String receipt() throws Exception {
        get(client, "/forms/TFrmPaidAR.append");
        String arNo = tbNo(post("/forms/TFrmPaidAR.appendSave", "objCode", CUS, "objName", "脚本客户", "salesMode", "0",
                "bankName", "脚本银行", "tbDate", TODAY, "oriAmount", "200", "subject", "返点", "offset", "true"));
        assertTrue(FinanceServices.TAppTranAR.update_status.callLocal(new Handle(TestServer.session()),
                DataRow.of("TBNo_", arNo, "Status_", 1)).isOk());
        return arNo;
    }

    @Test
    void signOffRecordOpensOnTheDocumentsForm() throws Exception {
        String arNo = receipt();
        String show = definition(scripts("/forms/TFrmPaidAR.modify?tbNo=" + arNo), "showFlowRecord");
        assertTrue(show.contains("'.showFlowRecord?TBNo='") && !show.contains("FrmMyWorkFlow"), show);
        HttpResponse<String> record = get(client, "/forms/TFrmPaidAR.showFlowRecord?TBNo=" + arNo);
        assertEquals(200, record.statusCode());
        assertTrue(record.body().contains("暂无签核记录"), record.body());
    }

    @Test
    void receiptDecreaseAndLineChangeReachTheirForms() throws Exception {
        String arNo = receipt();
        // 生成应收减少单 (confirmCreateRB() without the number) posts the adjustment to the form's confirmCreateRB
        String page = "/forms/TFrmPaidAR.createRB?tbNo=" + arNo;
        assertTrue(page(page).contains("javascript:confirmCreateRB();"));
        String rb = definition(scripts(page), "confirmCreateRB");
        for (String sent : new String[] { "'TFrmPaidAR.confirmCreateRB'", "cusCode:", "amount: value('AdjustAmount_')",
                "subject: value('AdjustSubject_')" })
            assertTrue(rb.contains(sent), rb);
        // 返点比例 (computeAmount() without a line) fills 调整金额 as that percentage of the receipt's amount
        assertTrue(page(page).contains("oninput=\"computeAmount()\""));
        assertTrue(definition(scripts(page), "computeAmount").contains("value('OriAmount_') * value('Scale_') / 100"));
        assertTrue(post("/forms/TFrmPaidAR.confirmCreateRB", "tbNo", arNo, "cusCode", CUS, "amount", "20", "subject", "返点",
                "remark", "").body().contains("已生成应收减少单"));
        // 变更 of a line (changeAR(url, form)) posts the line's amount and the reason typed as opera
        page = "/forms/TFrmPaidAR.changeARDetail?TBNo_=" + arNo + "&It_=1";
        assertTrue(page(page).contains("changeAR('TFrmPaidAR.changeData','form2')"));
        String change = definition(scripts(page), "changeAP");
        assertTrue(change.contains("'newAmount'") && change.contains("$('#Reason').val()"), change);
        HttpResponse<String> changed = post("/forms/TFrmPaidAR.changeData", "newSubject", "返点", "newAmount", "150",
                "opera", "金额填错");
        assertTrue(changed.uri().toString().contains("FrmBankAdjust.modify?tbNo=YD"), changed.uri() + changed.body());
        // a receipt entered so (offsetting, as its page starts) takes the change
        assertTrue(post("/forms/FrmBankAdjust.modify", "status", "1").body().contains("单据生效成功"));
    }

    @Test
    void adjustmentLinesPickedFromTheSourceList() throws Exception {
        update("INSERT INTO TranA2H (CorpNo_,TBNo_,TB_,SupCode_,TBDate_,Status_,Final_,Currency_,ExRate_,TOriAmount_,BillNo_)"
                + " VALUES ('100001','ABUSV1','AB',?,?,1,1,'CNY',1,88,'CPUSV1')", SUP, TODAY);
        update("INSERT INTO TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,SpareNum_)"
                + " VALUES ('100001','ABUSV1',1,'P01','电阻','1K','个',1,88,88,0)");
        update("INSERT INTO cpbillb (CorpNo_,TBNo_,It_,Amount_,BillAmount_,APStatus_,SrcTB_,IVAmount_,SrcNo_)"
                + " VALUES ('100001','CPUSV1',1,88,0,0,'AB',0,'ABUSV1')");
        String gpNo = tbNo(get(client, "/forms/FrmTranGP.appendHead?code=" + SUP));
        String page = page("/forms/FrmTranGP.selectSrc");
        assertTrue(page.contains("ABUSV1`1`P01") && page.contains("javascript:submitSelectSrtData()"), page);
        String scripts = scripts("/forms/FrmTranGP.selectSrc");
        definition(scripts, "selectTrClick");
        String submit = definition(scripts, "submitSelectSrtData");
        assertTrue(submit.contains("{ item: items }") && submit.contains("form.getAttribute('action')"), submit);
        post("/forms/FrmTranGP.appendBody", "item", "ABUSV1`1`P01`电阻`1K`-5");
        assertEquals("-5.0000", value("SELECT amount_ FROM t_psi_adjust_b WHERE corp_no_='100001' AND tb_no_=?", gpNo));
    }

    @Test
    void customersDetailBatchPrintPostsTheirBoxes() throws Exception {
        String page = "/forms/TFrmCheckAR.checkARNew?submit=true";
        assertTrue(get(client, page).body().contains("name=\"cusCodes\" value=\"" + CUS + "`"));
        assertTrue(definition(scripts(page), "printPDF").contains("cusCodes: items ? items.split(',') : checkedValues('cusCodes')"));
    }

    @Test
    void accountingObjectsGeneratedFromTheBankPage() throws Exception {
        String all = definition(scripts("/forms/TFrmBankInfo"), "appendAll");
        assertTrue(all.contains("{ type: kind }"), all);
        HttpResponse<String> done = post("/forms/FrmAccountingObj.appendAll", "type", "1");
        assertTrue(done.body().contains("导入成功！"), done.body());
    }

    @Test
    void newVoucherTakesTheDateTyped() throws Exception {
        String page = page("/forms/TFrmAccBook");
        assertTrue(page.contains("javascript:appendAC('TFrmAccBook.appendHead')") && page.contains("id=\"YearMonth\""));
        String append = definition(scripts("/forms/TFrmAccBook"), "appendAC");
        assertTrue(append.contains("'?YearMonth=' + encodeURIComponent($('#YearMonth').val()"), append);
        String day = YM.substring(0, 4) + "-" + YM.substring(4) + "-01";
        String acNo = tbNo(get(client, "/forms/TFrmAccBook.appendHead?YearMonth=" + day));
        assertEquals(day, value("SELECT DATE(TBDate_) FROM AC_TranH WHERE CorpNo_='100001' AND TBNo_=?", acNo));
    }

    @Test
    void bookkeepingAmountsTypedMakeTheTotal() throws Exception {
        // 营业输入 calls compute(), which sums the amounts written there into 合计 and the posted Amount_ (no grid here)
        String compute = definition(scripts("/forms/FrmSimpleBookKeeping"), "compute");
        assertTrue(compute.contains("$('#Content_').val()") && compute.contains("$('#total').text(")
                && compute.contains("input[name='Amount_']\").val("), compute);
    }

    @Test
    void savedBookOpensFilledFromItsRow() throws Exception {
        Matcher m = Pattern.compile("name=\"bookNo\" id=\"bookNo\" value=\"(\\d+)\"")
                .matcher(get(client, "/forms/FrmSimpleBookKeeping?createNew=true").body());
        assertTrue(m.find());
        post("/forms/FrmSimpleBookKeeping", "opera", "createNew", "bookNo", m.group(1), "Content_", "面条 18",
                "Amount_", "18", "PayType_", "2", "Mobile_", "13800138000", "Remark_", "老客户's");
        // the page of the saved book hands its row to initValue, which fills the fields from it
        String path = "/forms/FrmSimpleBookKeeping?bookNo=" + m.group(1);
        assertTrue(get(client, path).body().contains("\"Content_\":\"面条 18\",\"Amount_\":18.0"), path);
        String init = definition(scripts(path), "initValue");
        assertTrue(init.contains("$('#Content_').val(row.Content_") && init.contains("compute();")
                && init.contains("input[name='PayType_'][value='\" + (row.PayType_")
                && init.contains("'Mobile_'") && init.contains("'Remark_'"), init);
    }

    @Test
    void kanbanSchemeCardsShownAndChosen() throws Exception {
        post("/forms/FrmAdvertContent.append", "advert_name_", "方案USV", "type_", "2", "summary_", "x", "remark_", "",
                "opera", "append");
        String advertNo = value("SELECT advert_no_ FROM s_advert_content_h WHERE corp_no_='100001' AND advert_name_='方案USV'");
        String path = "/forms/FrmAdvertContent.dataSubjectConfig?advertNo=" + advertNo;
        String page = get(client, path).body();
        // each card is the answer of its service, not a frame of a page of that name (404)
        assertTrue(page.contains("<div class=\"card\" data-code=\"SvrCardCpInvoiceAmount\"><div class=\"cardTitle\">"
                + "每月已开和未开进项发票</div><table"), page);
        assertFalse(page.contains("<iframe"));
        assertTrue(page.contains("initCardCheckStatus({"));
        assertTrue(definition(scripts(path), "initCardCheckStatus").contains("../services/SvrAdvertContent.modifyDataCard"));
        post("/services/SvrAdvertContent.modifyDataCard", "dataIn", "{\"head\":{\"advert_no_\":\"" + advertNo
                + "\",\"menu_code_\":\"SvrCardCpInvoiceAmount\"}}");
        assertEquals("SvrCardCpInvoiceAmount", value("SELECT content_ FROM s_advert_content_b WHERE advert_no_=?", advertNo));
    }

    @Test
    void kanbanSchemeCardsKeepTheOrderDragged() throws Exception {
        post("/forms/FrmAdvertContent.append", "advert_name_", "方案USV序", "type_", "2", "remark_", "", "opera", "append");
        String advertNo = value("SELECT advert_no_ FROM s_advert_content_h WHERE corp_no_='100001' AND advert_name_='方案USV序'");
        String head = "{\"head\":{\"advert_no_\":\"" + advertNo + "\",";
        for (String card : new String[] { "SvrCardCpInvoiceAmount", "SvrCardCpOffsetAmount" })
            post("/services/SvrAdvertContent.modifyDataCard", "dataIn", head + "\"menu_code_\":\"" + card + "\"}}");
        String path = "/forms/FrmAdvertContent.modify?advertNo=" + advertNo, scripts = scripts(path);
        assertTrue(scripts.contains("Sortable 1.15.7") && definition(scripts, "initAdvertDataCardDrag")
                .contains("../services/SvrAdvertContent.updateDataCardSort"));
        post("/services/SvrAdvertContent.updateDataCardSort", "dataIn", head + "\"menus_\":\"SvrCardCpOffsetAmount,SvrCardCpInvoiceAmount\"}}");
        assertEquals("0", value("SELECT sort_ FROM s_advert_content_b WHERE advert_no_=? AND content_='SvrCardCpOffsetAmount'", advertNo));
        String page = get(client, path).body();
        assertTrue(page.indexOf("\"SvrCardCpOffsetAmount\"") < page.indexOf("\"SvrCardCpInvoiceAmount\""), page);
        assertTrue(post("/services/SvrAdvertContent.updateDataCardSort", "dataIn", head + "\"menus_\":\"SvrCardNo\"}}").body()
                .contains("不存在菜单代码为SvrCardNo的数据元素"));
    }

    @Test
    void invoiceLinesShowTheirColumnsAndDelete() throws Exception {
        String ivNo = tbNo(get(client, "/forms/FrmTranCRInvoice.appendHead?code=" + CUS));
        for (int it = 1; it <= 2; it++)
            update("INSERT INTO t_invoice_b (CorpNo_,TBNo_,It_,Num_,Subject_,Amount_,OriUP_,Tax_,Unit_,CRNo_,CRIt_,Final_)"
                    + " VALUES ('100001',?,?,10,'螺丝款',90,9,11.7,'PCS','CRUSV1',1,0)", ivNo, it);
        String page = page("/forms/FrmTranCRInvoice.modify?tbNo=" + ivNo);
        assertTrue(page.contains("<th>摘要</th>") && page.contains("<td>螺丝款</td>"), page);
        assertFalse(page.contains("<th>UID_</th>"));
        assertTrue(page.contains("javascript:deleteAlter('FrmTranCRInvoice.deleteBody',2)"), page);
        assertTrue(post("/forms/FrmTranCRInvoice.deleteBody", "it", "2").body().contains("删除成功！"));
        assertEquals("1", value("SELECT count(*) FROM t_invoice_b WHERE CorpNo_='100001' AND TBNo_=?", ivNo));
    }

    @Test
    void assetsReconciledWithTheLedger() throws Exception {
        // a month nobody else books in: an asset of 1000 (50 depreciated at its start, 30 in the month)
        update("INSERT INTO ware_class (CorpNo_,ClassCode_,WareName_,CrAccCode_,Code_) VALUES ('100001','USVK1','电脑','1602','USV')");
        update("INSERT INTO ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,OriginalValue_,OriginalDeprecationAmount_,InDate_,"
                + "Num_,Unit_) VALUES ('100001','USVA1','USVK1','USVW1',1000,50,'2010-01-05',1,'台')");
        update("INSERT INTO ware_share_detail (CorpNo_,AssetNo_,YearMonth_,Amount_,CrAccCode_,Status_)"
                + " VALUES ('100001','USVA1','201001',30,'1602',1)");
        update("INSERT INTO AC_Amount2 (CorpNo_,YM_,AccCode_,EndAmount_) VALUES ('100001','201001','1601',800),"
                + "('100001','201001','1602',80)");
        String page = get(client, "/forms/FrmAccDiffPA?submit=search&YearMonth=201001").body().replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ");
        assertTrue(page.matches(".*原值 1601 (\\S+ )?1000 800 200 累计折旧 1602 (\\S+ )?80 80 0.*"), page);
        // a change document leaves the changed value in OriginalValue_ and logs the decrease beside it
        update("UPDATE ware_info SET OriginalDec_=200 WHERE CorpNo_='100001' AND AssetNo_='USVA1'");
        page = get(client, "/forms/FrmAccDiffPA?submit=search&YearMonth=201001").body().replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ");
        assertTrue(page.matches(".*原值 1601 (\\S+ )?1000 800 200 .*"), page);
    }

    @Test
    void assetCardsPrintedWithCaptions() throws Exception {
        update("INSERT INTO ware_class (CorpNo_,ClassCode_,WareName_,CrAccCode_,Code_) VALUES ('100001','USVK2','打印机','1602','USV')");
        update("INSERT INTO ware_info (CorpNo_,AssetNo_,ClassCode_,WareCode_,OriginalValue_,InDate_,Num_,Unit_,Location_)"
                + " VALUES ('100001','USVA2','USVK2','USVW2',2400,?,1,'台','财务室')", TODAY);
        update("INSERT INTO ware_basic (CorpNo_,ClassCode_,WareCode_,Stock_,UseNum_) VALUES ('100001','USVK2','USVW2',0,1)");
        String hub = post("/forms/FrmWareCardManage.sendPrint", "items", "USVA2`" + YM, "url", "FrmWareCardManage").body();
        Matcher key = Pattern.compile("printKey=(\\w+)").matcher(hub);
        assertTrue(key.find(), hub);
        String pdf = pdfText(client, "/forms/FrmSendPrint.printFile?printKey=" + key.group(1));
        assertTrue(pdf.contains("资产编号 USVA2") && pdf.contains("存放地点 财务室") && pdf.contains("原值 2400"), pdf);
        assertFalse(pdf.contains("AssetNo_"), pdf);
    }

    @Test
    void customerDetailPdfReadable() throws Exception {
        String from = TODAY.substring(0, 8) + "01";
        String pdf = pdfText(client, "/forms/TFrmCheckAR.printPDF?cusCodes=" + CUS + "%60" + from + "%60" + TODAY);
        assertTrue(pdf.contains("应收明细表") && pdf.contains("客户名称：" + CUS + "- 脚本客户"), pdf);
    }
}
