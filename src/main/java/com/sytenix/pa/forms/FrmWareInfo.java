/*
 * Builds an asset usage query page and its sub-pages. It reads search filters from a form kept in
 * a per-user buffer and calls the SvrWareInfo search service with the status preset to the 被领用
 * ordinal. The rows are shown as scrolling cards on phones or as a paged, customizable grid on
 * desktops. The toolbar links pass the search service id and export key to printPDF and export.
 * printPDF re-runs the saved search and, when nothing is left to print, leaves a "msg" in the
 * shared FrmWareInfo buffer that execute shows and then clears. history lists the change records
 * of one asset number.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.report.TranWareUseList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "pa", name = "资产使用查询", group = MenuGroupEnum.管理报表)
@Description("查看资产相关信息,历史使用情况,打印领用清单及导出Excel")
@Submenu(subname = "使用查询", order = 2, parent = "FrmWareShareList")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-08")
public class FrmWareInfo extends CustomForm {

    /**
     * Resolves the current user's display name for the PrintName and AppName header values of the
     * printed usage list.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产使用查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看资产资料历史使用情况,打印领用清单及导出Excel"));
        // The buffer key (user code plus "FrmWareInfo") is the same one printPDF opens as
        // buffSearch, so a message written there during printing is read and cleared at the end of
        // this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareInfo")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            // 创建 DataRow，用于存储表单的初始数据
            DataRow dataRow = new DataRow();
            // Default row limit of 500, which the search block uses as its maxRecord field;
            // readAll can replace it with a submitted value.
            dataRow.setValue("MaxRecord_", 500);
            // 创建 VuiForm 实例，设置窗体的各种属性和数据源
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareInfo");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false); // 关闭严格模式
            // 设置默认模板和样式
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // 搜索文本框和按钮
            form.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // 使用部门
            form.addBlock(style.getCodeName(Lang.as("使用部门"), "DeptCode_", "showDepartmentDialog"))
                .display(display);
            // 保管人
            form.addBlock(style.getCodeName(Lang.as("保管人"), "UserCode_", "showWorker"))
                .display(display);
            // 资产类别，从AssetTypeEnum获取候选值
            form.addBlock(style.getNumber(Lang.as("资产类别"), "AssetType_")
                .toList(AssetTypeEnum.values()))
                .option("_addAll", "true")
                .display(display);

            // 加载表单配置
            form.loadConfig(this);
            // 读取所有表单输入值
            form.readAll(getRequest(), "submit");

            // 准备服务调用的数据行
            DataRow headIn = DataRow.of("UseStatus_", AssetStatus.被领用.ordinal()); // 状态为领用态的数据搜索
            // Form values are copied after UseStatus_ is set, so a same-named form value would
            // replace the preset status; the shown filters are SearchText_, MaxRecord_, DeptCode_,
            // UserCode_ and AssetType_.
            headIn.copyValues(form.dataRow()); // 将表单输入的数据复制到headIn中
            // On failure the page returns with only the service message, before any results or the
            // print and export links are added.
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                {// 分页
                    ScrollMutiPage page = new ScrollMutiPage();
                    // Phone results load by scrolling, 50 records per page.
                    page.setPageSize(50);
                    chunk.setPage(page);
                }

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());     // 序号
                block1.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_").hideTitle(true));
                // The link is built per record when the chunk renders, reading AssetNo_ from the
                // current record of dataOut, so each card's 历史 opens that asset's history.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareInfo.history");
                    url.putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }).text(Lang.as("历史")));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("使用状态"), "UseStatus_").toList(AssetStatus.values()));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("使用部门"), "DeptName_"));

                var block4 = new VuiBlock2201(chunk);
                // Shows only the date part of the OutDate_ datetime.
                block4.slot0(chunkCommonStyle.getCustomString(Lang.as("领用时间"), "OutDate_", () -> dataOut.getDatetime("OutDate_").getDate()));
                // Builds the document link from the current record's OutTBNo_ together with its
                // line number OutTBIt_.
                block4.slot1(chunkCommonStyle.getCustomString(Lang.as("领用单号"), "OutTBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OutTBNo_", "OutTBIt_")));

                var block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("原值本币"), "OriginalValue_").formatStyle("0.00"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("预计净残值"), "NetSalvage_").formatStyle("0.00"));

                var block6 = new VuiBlock2101(chunk);
                // The service life figure links to the depreciation total page, searched by this
                // record's asset number.
                block6.slot0(chunkStyle.getRowNumber(Lang.as("使用寿命"), "TotalDeprecationMonth_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareShareTotal");
                    url.putParam("searchText", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));
                block6.slot1(chunkStyle.getRowNumber(Lang.as("已使用寿命"), "DeprecationMonth_"));

                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("已折旧金额"), "DeprecationAmount_").formatStyle("0.00"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("当前残值"), "SalvageValue_").formatStyle("0.00"));

                var block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowString(Lang.as("保管人"), "UserName_"));
                block8.slot1(chunkStyle.getRowNumber(Lang.as("购进原值"), "Price_").formatStyle("0.00"));

                var block9 = new VuiBlock2201(chunk);
                block9.slot0(chunkCommonStyle.getCustomString(Lang.as("进库日期"), "InDate_", () -> dataOut.getDatetime("InDate_").getDate()));
                block9.slot1(chunkStyle.getString(Lang.as("进库单号"), "InTBNo_"));
            } else {
                // 创建 DataGrid 并设置数据表格样式
                DataGrid grid = new DataGrid(jspPage.getContent());
                // Desktop results use flip paging rather than the phone's scroll paging.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                ItField it = new ItField(grid);
                // The asset number opens the asset card edit page for that record.
                StringField col0 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 5);
                col0.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify");
                    url.putParam("assetNo", record.getString("AssetNo_"));
                });
                StringField col1 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                col1.setShortName(""); // 隐藏标题
                StringField col2 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                StringField col3 = new StringField(grid, Lang.as("使用状态"), "UseStatus_", 4);
                col3.setAlign("center");
                // Prints the status name from AssetStatus in place of the stored integer.
                col3.createText((record, html) -> {
                    int status = record.getInt("UseStatus_");
                    html.print(AssetStatus.getName(status));
                });
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                StringField col5 = new StringField(grid, Lang.as("使用部门"), "DeptName_", 4);
                DateField col6 = new DateField(grid, Lang.as("领用时间"), "OutDate_");
                TBLinkField col7 = new TBLinkField(grid, Lang.as("领用单号"), "OutTBNo_", "OutTBIt_");
                var col8 = new DateField(grid, Lang.as("报废时间"), "ScrapDate_");
                var col9 = new TBLinkField(grid, Lang.as("报废单号"), "ScrapTBNo_", "ScrapTBIt_");
                var col10 = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 4);
                // Lookup of depreciation method names keyed by the code as a string, so a stored
                // method 1 is looked up as "1".
                var deprecationMethod = TypeSet.getDeprecationMethod();
                col10.createText((record, html) -> {
                    // AssetType_ is read as a double and compared with the fixed-asset key; for
                    // any other asset type the cell stays empty.
                    double assetType = record.getDouble("AssetType_");
                    // 固定资产显示折旧方法
                    if (AssetTypeEnum.固定资产.getKey() == assetType) {
                        html.print(deprecationMethod.get(String.valueOf(record.getInt("DeprecationMethod_"))));
                    }
                });
                DoubleField col11 = new DoubleField(grid, Lang.as("原值本币"), "OriginalValue_", 4);
                col11.setFormat("0.00");
                DoubleField col12 = new DoubleField(grid, Lang.as("预计净残值"), "NetSalvage_", 4);
                col12.setFormat("0.00");
                var col13 = new DoubleField(grid, Lang.as("使用寿命"), "TotalDeprecationMonth_", 4);
                col13.createUrl((record, url) -> {
                    url.setSite("FrmWareShareTotal");
                    url.putParam("searchText", record.getString("AssetNo_"));
                });
                DoubleField col14 = new DoubleField(grid, Lang.as("已使用寿命"), "DeprecationMonth_", 4);
                DoubleField col15 = new DoubleField(grid, Lang.as("已折旧金额"), "DeprecationAmount_", 4);
                col15.setFormat("0.00");
                DoubleField col16 = new DoubleField(grid, Lang.as("当前残值"), "SalvageValue_", 4);
                col16.setFormat("0.00");
                // 查看历史
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("历史"));
                opera.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmWareInfo.history");
                    url.putParam("assetNo", record.getString("AssetNo_"));
                });
                // 展开更多项
                ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");
                expender.createText((record, html) -> {
                    // Passes the record number of the row being written, so row 3 gets
                    // displaySwitch('3') and toggles only its own expanded line.
                    var url = String.format("<a href=\"javascript:displaySwitch('%d')\">%s</a>", grid.dataSet().recNo(), Lang.as("展开"));
                    html.print(url);
                });
                // These columns belong to the grid's expander line, which the 展开 link shows or
                // hides.
                StringField col17 = new StringField(grid.getExpender(), Lang.as("保管人"), "UserName_", 4);
                DoubleField col18 = new DoubleField(grid.getExpender(), Lang.as("购进原值"), "Price_", 4);
                DateField col19 = new DateField(grid.getExpender(), Lang.as("进库日期"), "InDate_");
                StringField col20 = new StringField(grid.getExpender(), Lang.as("进库单号"), "InTBNo_", 5);
                StringField col21 = new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");
                // The scrap date, scrap document and depreciation method columns are handed to the
                // column manager as a separate list from the fixed columns.
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                items.add(col10);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the column layout stored under "FrmWareInfo", the same owner name that
                // setCustomGrid edits; the last argument is true only when the search returned at
                // least one record.
                gcm.loadFromMongo("FrmWareInfo", items, grid.dataSet().size() > 0);

                // Runs before each grid line is written and hides the line when its record's
                // Remark_ is empty, so a line whose Remark_ is "x" stays visible.
                grid.setBeforeOutput((AbstractGridLine line) -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl()
                    .setName(Lang.as("表格自定义"))
                    .setSite("FrmWareInfo.setCustomGrid");
            // The print link carries the search service id and its export key; printPDF uses the
            // export key to find the stored search input.
            section2.addUrl()
                    .setName(Lang.as("打印领用清单"))
                    .setSite("FrmWareInfo.printPDF")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite("FrmWareInfo.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Picks up a message left by printPDF, for example when nothing was printable, and
            // clears it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 使用自定义表格设置类
     */
    public IPage setCustomGrid() {
        // Hands column customization to the shared grid settings page, registered under the same
        // owner name that execute passes to loadFromMongo.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("pa", Lang.as("资产管理"));
        page.addMenuPath("FrmWareInfo", Lang.as("资产使用查询"));
        page.setOwnerPage("FrmWareInfo");
        page.setAction("FrmWareInfo.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 打印领用清单
     */
    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        // The export key names the buffer entry whose "data" value holds the search input as JSON.
        String exportKey = getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();

        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareInfo")) {
                dataIn.setJson(buff.getString("data"));
                // Repeats the search with the stored input instead of the current form values.
                ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    // On failure the message is written as the PDF response itself, and null is
                    // returned because the response has already been produced.
                    ExportPdf export = new ExportPdf(this, getResponse());
                    export.export(svr.message());
                    return null;
                }
                DataSet dataOut = svr.dataOut();

                // Keeps only records that have an OutDate_ and no ScrapDate_; a record that was
                // issued and later scrapped, or never issued, is deleted.
                while (dataOut.fetch()) {
                    // 只打印已领用且未报废的内容
                    if (!"".equals(dataOut.getString("OutDate_"))
                            && "".equals(dataOut.getString("ScrapDate_"))) {
                        continue;
                    }
                    dataOut.delete();
                }
                // Rewinds after the delete loop; eof right after first means every record was
                // removed.
                dataOut.first();
                if (dataOut.eof()) {
                    // The message goes into the FrmWareInfo buffer, and the redirect makes execute
                    // display it.
                    buffSearch.setValue("msg", Lang.as("打印内容为空，请查询出数据后再执行打印！"));
                    return new RedirectPage(this, "FrmWareInfo");
                }
                // Sorts by custodian so the list is grouped per person, then rewinds so the
                // numbering loop below starts at the first sorted record.
                dataOut.setSort("UserCode_");
                dataOut.first();
                while (dataOut.fetch()) {
                    // It_ is renumbered 1..n in sorted order, overwriting any line number from the
                    // service.
                    dataOut.setValue("It_", dataOut.recNo());
                    // Each asset counts as quantity 1, so OriAmount_ equals Price_; a price of
                    // 2500 gives 2500.
                    dataOut.setValue("Stock_", 1);
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Stock_") * dataOut.getDouble("Price_"));
                }
                ReportOptions app = new ReportOptions(this);
                
                TranWareUseList export = new TranWareUseList(getResponse());
                // Both the printer name and the applicant name are the current user's display
                // name.
                dataOut.head().setValue("PrintName", userList.getName(getUserCode()));
                dataOut.head().setValue("AppName", userList.getName(getUserCode()));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                // The report writes the PDF straight to the response, which is why the method ends
                // by returning null.
                export.export(dataOut);
            }
            return null;
        }
    }

    /**
     * 导出Excel
     */
    public IPage export() throws WorkingException {
        // The Excel export is queued under the form name together with this export action; the
        // toolbar link also sends the service id and export key.
        return new ExportExcelQueue(this).export("FrmWareInfo", "FrmWareInfo.export");
    }

    /**
     * 变动历史
     */
    public IPage history() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareInfo", Lang.as("资产使用查询"));
        header.setPageTitle(Lang.as("变动历史"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看资产资料历史使用情况"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareInfo.history")) {
            // Reads the "assetNo" value that the 历史 links send, through the page's lookup against
            // this method's own user buffer.
            String assetNo = jspPage.getValue(buff, "assetNo");
            // The history service is called with that asset number only; on failure just the
            // message is shown.
            ServiceSign svr = FinanceServices.SvrWareInfo.history.callLocal(this,
                    DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // Strict mode is off, as in execute.
                chunk.dataSet(dataOut).strict(false);
                {// 分页
                    // The phone history also scrolls 50 records per page.
                    ScrollMutiPage page = new ScrollMutiPage();
                    page.setPageSize(50);
                    chunk.setPage(page);
                }

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());     // 序号
                block1.slot1(chunkStyle.getString(Lang.as("经手人"), "UserName_").hideTitle(true));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("时间"), "ActionTime_"));
                block2.slot1(chunkCommonStyle.getCustomRowString(Lang.as("单号"), "TBNo_", () -> {
                    String tbNo = dataOut.getString("TBNo_");
                    if (!Utils.isEmpty(tbNo)) {
                        // The first two characters of TBNo_ choose the edit form, so "AB123" links
                        // to FrmWareTranAB.modify?tbNo=AB123; an empty number shows nothing.
                        String tb = tbNo.substring(0, 2);
                        return String.format("<a href=\"FrmWareTran%s.modify?tbNo=%s\">%s</a>", tb, tbNo, tbNo);
                    }

                    return "";
                }));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("单序"), "It_"));
                // Desc_ is shown as the name and spec joined by a comma, such as "Desk,1.2m".
                block3.slot1(chunkCommonStyle.getCustomRowString(Lang.as("资产名称"), "Desc_", () -> dataOut.getString("WareName_") + "," + dataOut.getString("WareSpec_")));

                new VuiBlock1101(chunk)
                        .slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // The desktop history uses the page's standard grid over the same result set.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col0 = new StringField(grid, Lang.as("经手人"), "UserName_", 4);
                StringField col1 = new StringField(grid, Lang.as("时间"), "ActionTime_", 6);
                StringField col2 = new StringField(grid, Lang.as("单号"), "TBNo_", 6);
                col2.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    if (!Utils.isEmpty(tbNo)) {
                        String tb = tbNo.substring(0, 2);
                        // Uses the same two-character prefix rule as the phone card to build the
                        // edit link.
                        html.println("<a href=\"FrmWareTran%s.modify?tbNo=%s\">%s</a>", tb, tbNo, tbNo);
                    }
                });
                StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
                StringField col4 = new StringField(grid, Lang.as("资产名称"), "Desc_", 8);
                // The empty short name hides the column title, and the cell shows name and spec
                // joined by a comma.
                col4.setShortName("").createText((record, html) -> {
                    html.println(record.getString("WareName_") + "," + record.getString("WareSpec_"));
                });
                StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 3);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches function ids such as history, printPDF, export and setCustomGrid through the
        // default handler.
        return super.callDefault(funcId);
    }
}
