/*
 * Builds the stock report page for charge items, with search filters, a phone card list or a
 * desktop grid, Excel export, a PDF use list and a per-item usage history. execute collects the
 * filters, calls SvrChargeInfo.search and adds export and print links that carry the service id
 * and export key. printPDF re-runs the same search from the input stored under that export key,
 * keeps only issued and unscrapped rows, and prints them. When nothing is left to print, printPDF
 * writes a message into the per-user "FrmChargeInfo" buffer, and execute shows it once and clears
 * it.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranChargeUseList;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jxl.write.WriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring's prototype scope gives each lookup a fresh instance, so per-request state on the form is
 * not shared; access needs the acc.report.office permission.
 */
@Webform(module = "FrmChargeManage", name = "物品库存表", group = MenuGroupEnum.管理报表)
@Description("根据物品查询相关详细资料")
@Permission("acc.report.office")
@Component
@Scope("prototype")
public class
FrmChargeInfo extends CustomForm {

    /**
     * Used only by printPDF, to turn the current user code into the name printed in the report
     * header.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("物品库存表"));
        // This buffer is keyed by user code and "FrmChargeInfo", the same key printPDF uses, which
        // is how the empty-print message reaches this page; try-with-resources closes it when the
        // page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeInfo")) {
            //清除搜索栏隐藏后残留的隐藏栏
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmChargeInfo").dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Phones start with the extra filters hidden, while other clients get a selectable
            // display; the template id also changes, e.g. FrmChargeInfo_execute_search versus
            // FrmChargeInfo_execute_search_pc, so each device kind keeps its own search layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getCodeName(Lang.as("保管人员"), "HCode_", DialogConfig.showWorker())
                    .placeholder(Lang.as("请点击选择获取员工"))).display(display);
            search.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", DialogConfig.showDepartmentDialog())
                    .placeholder(Lang.as("请点击选择获取部门"))).display(display);
            search.addBlock(style.getString(Lang.as("仓别"), "CWCode_").dialog(DialogConfig.showPartStockDialog())
                    .placeholder(Lang.as("请选择仓别"))).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // The row filled from the request by readAll is the service input; on failure the page
            // returns with only the message, so neither the list nor the export and print links
            // are added.
            ServiceSign svr = FinanceServices.SvrChargeInfo.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get a scrolling card list loaded 50 records at a time; other clients get a
            // paged grid over the same result.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("名称"), "WareName_").hideTitle(true));

                // The lambda reads WareCode_ from dataOut's current record at the moment it is
                // called, not when it is built, so the link follows whichever record the chunk is
                // rendering.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeInfo.useHistory");
                    url.putParam("wareCode", dataOut.getString("WareCode_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("规格"), "WareSpec_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("部门"), "DeptName_"));
                // Device operators see the HCode_ value labelled as the vehicle that received the
                // item in place of the keeper's name, matching the desktop grid below.
                if (DitengCommon.isQFDeviceOperator(this)) {
                    block3.slot1(chunkStyle.getRowString(Lang.as("领用车辆"), "HCode_"));
                } else {
                    block3.slot1(chunkStyle.getRowString(Lang.as("保管人"), "HrName_"));
                }

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("购进原值"), "Price_"));
                block4.slot1(chunkStyle.getRowString(Lang.as("进库"), "InDate_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("库存"), "Stock_"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("成本单价"), "CostUp_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowString(Lang.as("领用"), "OutDate_"));
                block6.slot1(chunkStyle.getRowString(Lang.as("报废"), "ScrapDate_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle.getRowString(Lang.as("仓别"), "CWCode_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);

                new StringField(grid, Lang.as("物品代码"), "WareCode_", 6);
                StringField col1 = new StringField(grid, Lang.as("名称"), "WareName_", 6);
                col1.setShortName("");
                new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
                new StringField(grid, Lang.as("单位"), "Unit_", 2);
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                //设备操作员显示领用车辆，否则显示保管人
                if (DitengCommon.isQFDeviceOperator(this)) {
                    new StringField(grid, Lang.as("领用车辆"), "HCode_", 4);
                } else {
                    new StringField(grid, Lang.as("保管人"), "HrName_", 4);
                }
                new DoubleField(grid, Lang.as("购进原值"), "Price_", 3);
                new DoubleField(grid, Lang.as("成本单价"), "CostUp_", 3);
                new DoubleField(grid, Lang.as("库存"), "Stock_");
                new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                new StringField(grid, Lang.as("进库"), "InDate_", 5);
                new StringField(grid, Lang.as("领用"), "OutDate_", 5);
                new StringField(grid, Lang.as("报废"), "ScrapDate_", 5);
                // Each row links to useHistory with its own ware code, taken from the row dataset
                // ds passed in while the grid renders.
                OperaField opera = new OperaField(grid);
                opera.setShortName("").setValue(Lang.as("內容"))
                        .createUrl((ds, url) -> {
                            url.setSite("FrmChargeInfo.useHistory");
                            url.putParam("wareCode", ds.getString("WareCode_"));
                        });

                // A second line per record holds the remark: a blank first cell, then the remark
                // spanning the rest, so both together cover the master line's field count; e.g. 15
                // master fields give a span of 14.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                //没备注的话下面的行不显示
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }
            // The service id and export key identify this search, so the export and print requests
            // can reuse its input instead of re-reading the filters.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.setCaption(Lang.as("相关操作"));
            section2.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite("FrmChargeInfo.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            //打印领用
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("打印领用清单"))
                    .setSite("FrmChargeInfo.printPDF")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // Shows the message printPDF stored before redirecting here, then empties it so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Works only after a search on execute: the exportKey parameter points at the stored service
     * input, and the PDF is written straight to the response, hence the null return.
     */
    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        String exportKey = getRequest().getParameter("exportKey");
        // Two buffers are open together: the export-key buffer supplies the input JSON, and the
        // form buffer receives the message shown by execute when there is nothing to print.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeInfo")) {
                // The service input is read from the JSON stored under the export key from the
                // request.
                DataSet dataIn = new DataSet();
                dataIn.setJson(buff.getString("data"));
                ServiceSign svr = FinanceServices.SvrChargeInfo.search.callLocal(this, dataIn.head());
                if (svr.isFail()) {
                    // A failed search is reported as a PDF containing the error text rather than
                    // as a page.
                    ExportPdf export = new ExportPdf(this, getResponse());
                    export.export(svr.dataOut().message());
                    return null;
                }
                DataSet dataOut = svr.dataOut();
                // Keeps rows that have an OutDate_ and no ScrapDate_, deleting all others; e.g.
                // OutDate_ set with ScrapDate_ empty stays, OutDate_ empty is removed, and both
                // set is removed.
                while (dataOut.fetch()) {
                    if (!("".equals(dataOut.getString("OutDate_"))) && "".equals(dataOut.getString("ScrapDate_"))) {
                        continue;
                    }
                    dataOut.delete();
                }
                // After the filter the cursor is rewound; if no row survived, the user is
                // redirected back to the list page, which then displays the stored message.
                dataOut.first();
                if (dataOut.eof()) {
                    buffSearch.setValue("msg", Lang.as("打印内容为空，请查询出数据后再执行打印！！"));
                    return new RedirectPage(this, "FrmChargeInfo");
                }
                //按保管人升序排序
                dataOut.setSort(new String[]{"HrName_"});
                dataOut.first();
                // Line numbers are reassigned after the sort so It_ runs 1, 2, 3 in printed order;
                // Stock_ is forced to 1, so OriAmount_ equals Price_, e.g. a price of 120.5 gives
                // 120.5.
                while (dataOut.fetch()) {
                    dataOut.setValue("It_", dataOut.recNo());
                    dataOut.setValue("Stock_", 1);
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Stock_") * dataOut.getDouble("Price_"));
                }
                //获取公司抬头
                ReportOptions app = new ReportOptions(this);
                TranChargeUseList export = new TranChargeUseList(getResponse());
                // PrintName and AppName both receive the current user's name; CorpName_ comes from
                // the report options for the company header.
                dataOut.head().setValue("PrintName", userList.getName(getUserCode()));
                dataOut.head().setValue("AppName", userList.getName(getUserCode()));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                export.export(dataOut);
            }
        }
        return null;
    }

    /**
     * Hands the work to ExportExcelQueue with this form's name and the export route that the
     * toolbar link points to.
     */
    public IPage export() throws WriteException, IOException, AccreditException, WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmChargeInfo", "FrmChargeInfo.export");
    }

    /**
     * Lists past transactions for one item, reached from the operation links built in execute.
     */
    public IPage useHistory() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeInfo", Lang.as("物品库存表"));
        header.setPageTitle(Lang.as("使用历史"));

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("查看物品资料历史使用情况"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeInfo.useHistory")) {
            // The wareCode the links pass is looked up through the page with a buffer scoped to
            // this page, then sent to searchHistory as WareCode_.
            String wareCode = jspPage.getValue(buff, "wareCode");
            ServiceSign svr = FinanceServices.SvrChargeInfo.searchHistory.callLocal(this, DataRow.of("WareCode_", wareCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.setDataSet(dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("保管人"), "HrName_", 4);
            DateField col2 = new DateField(grid, Lang.as("日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
            // Builds a link to the document's edit page from TB_ and TBNo_, URL-encoding each part
            // and then HTML-escaping it; e.g. TB_ "AB", TBNo_ "X 1" and It_ 3 give href
            // FrmChargeTranAB.modify?tbNo=X+1 with text "X 1-3".
            col3.createText((dataSet, html) -> {
                var tb = dataSet.getString("TB_");
                var tbNo = dataSet.getString("TBNo_");
                html.println("<a href=\"FrmChargeTran%s.modify?tbNo=%s\">%s-%s</a>",
                        escapeHtml(URLEncoder.encode(tb, StandardCharsets.UTF_8)),
                        escapeHtml(URLEncoder.encode(tbNo, StandardCharsets.UTF_8)), escapeHtml(tbNo),
                        dataSet.getInt("It_"));
            });
            StringField col4 = new StringField(grid, Lang.as("物品名称"), "Desc_", 8);
            // The description cell joins the escaped ware name and spec with a comma, e.g.
            // "Pen,Blue".
            col4.setShortName("").createText((dataSet, html) -> {
                html.println(escapeHtml(dataSet.getString("WareName_")) + "," + escapeHtml(dataSet.getString("WareSpec_")));
            });
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col6 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 5);
            StringField col7 = new StringField(grid, Lang.as("类型"), "TypeName", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            // On phones the same eight columns are regrouped into five stacked lines, pairing
            // fields so each record fits a narrow screen; other clients keep the single-row grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Routes function codes such as printPDF, export and useHistory to the default dispatcher of
     * the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Returns "" for null and escapes the five HTML special characters. For example, a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;. All other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

}
