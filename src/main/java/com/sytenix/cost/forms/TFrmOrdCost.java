/*
 * Builds an order cost report and its maintenance pages. The default page sends search filters to
 * SearchOrdCost and shows the rows as phone cards or a desktop grid. From there, modify edits one
 * order line through DownloadOrdCost and ModifyOrdCost, and search lists orders from
 * SearchODToCost with checkboxes. Those checkboxes post to append, which checks each chosen order
 * line again and sends them all to AppendOrdCost. Actions that redirect leave a "msg" value in a
 * per-user MemoryBuffer named after the target page, and that page shows the value once and then
 * clears it.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prototype scope makes the Spring container build a new instance each time the bean is asked for,
 * instead of sharing one singleton.
 */
@Webform(module = "McProduceCost", name = "订单成本表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class TFrmOrdCost extends CustomForm {

    /**
     * Serves the report itself and is the redirect target after append finishes.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // Holds this user's report filters between requests, and the "msg" that append writes
        // under the same buffer name "TFrmOrdCost".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmOrdCost")) {
            jspPage.addScriptFile("js/make/report/TFrmOrdCost.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmOrdCost");
            DataRow dataIn = new DataRow();
            // The defaults span the whole current month, from its first day to its last, and are
            // set on the row before buffer(buff) and readAll are applied.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.buffer(buff).dataRow(dataIn).strict(false);

            // Phones hide the optional filters by default, while desktops let the user pick them,
            // and each client kind uses its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("商品搜索"), "PartCode_").autofocus(true)));
            // The date range is always shown, whatever display says, and its pattern accepts only
            // four digits, two digits and two digits joined by hyphens.
            search.addBlock(formStyle.getDateRange(Lang.as("单号起止"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("部门名称"), "DeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_")).display(display);
            // Every block is added before readAll, so each field is read from the request, and
            // search.dataRow() then carries them to the service.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // On failure the page returns with only the message and the search form, so no list or
            // toolbar is built and any buffered "msg" stays unread.
            ServiceSign svr = ManufactureServices.TAppODToTB.SearchOrdCost.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get a scrolling card list and other clients a paged grid, both fed by the
            // same dataOut.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Rows are fetched for the scrolling list 50 at a time.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle1 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle1.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // These suppliers read dataOut's current record, so they depend on the chunk
                // moving dataOut to each row while it renders that row.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmOrdCost.modify");
                    // ordNo and ordIt are the same parameter names that modify reads.
                    url.putParam("ordNo", dataOut.getString("OrdNo_"));
                    url.putParam("ordIt", dataOut.getString("OrdIt_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The text is built as raw HTML, so both parts are escaped; order "A001" with line
                // "3" shows as "A001-3".
                block2.slot0(blockStyle1.getCustomRowString(Lang.as("订单单号"), "OrdNo_",
                        () -> String.format("%s-%s", escapeHtml(dataOut.getString("OrdNo_")),
                                escapeHtml(dataOut.getString("OrdIt_")))));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("订单日期"), "TBDate_"));
                block11.slot1(blockStyle1.getCustomRowString(Lang.as("客户简称"), "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    // The URL is escaped as well because it is placed inside an href attribute.
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("CusName_")));
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("材料成本"), "MatAmount_"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("人工成本"), "LabAmount_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("制费成本"), "MakeAmount_"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("成本金额"), "CostAmount_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber(Lang.as("成本单价"), "CostUP_"));
                block5.slot1(blockStyle.getRowNumber(Lang.as("订单数量"), "Num_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(blockStyle.getRowNumber(Lang.as("标准成本"), "StdAmount_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(blockStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                // The image column exists only when the company setting allows it, and an empty
                // ImgUrl_ prints nothing in the cell.
                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                    col17.createText((row, html) -> {
                        String url = row.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(html);
                        } else {
                            html.print("");
                        }
                    });
                }
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new DateField(grid, Lang.as("订单日期"), "TBDate_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                StringField col3 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 5);
                // The order number and line number are shown in one cell as "OrdNo-OrdIt", with
                // each part escaped.
                col3.createText((row, html) -> html
                        .println(escapeHtml(row.getString("OrdNo_")) + "-" + escapeHtml(row.getString("OrdIt_"))));
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                // The "<br>" fills the %s in the translated label, so each header splits across
                // two lines.
                new DoubleField(grid, String.format(Lang.as("材料%s成本"), "<br>"), "MatAmount_", 3);
                new DoubleField(grid, String.format(Lang.as("人工%s成本"), "<br>"), "LabAmount_", 3);
                new DoubleField(grid, String.format(Lang.as("制费%s成本"), "<br>"), "MakeAmount_", 3);
                new DoubleField(grid, String.format(Lang.as("成本%s金额"), "<br>"), "CostAmount_", 3);
                new DoubleField(grid, String.format(Lang.as("成本%s单价"), "<br>"), "CostUP_", 3);
                new DoubleField(grid, String.format(Lang.as("订单%s数量"), "<br>"), "Num_", 3);
                new DoubleField(grid, String.format(Lang.as("标准%s成本"), "<br>"), "StdAmount_", 3);
                // The short name is set to "" and each row links to modify with that row's order
                // number and line.
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.createUrl((row, url) -> {
                    url.setSite("TFrmOrdCost.modify");
                    url.putParam("ordNo", row.getString("OrdNo_"));
                    url.putParam("ordIt", row.getString("OrdIt_"));
                });

                // Applies the saved column layout for "TFrmOrdCost", which setExecuteCustomGrid
                // edits, and passes whether any rows came back.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmOrdCost", null, grid.dataSet().size() > 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("订单成本表"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // "Import data" opens search, whose selections flow through append back to this page.
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导入数据"));
            url.setSite("TFrmOrdCost.search");
            if (!this.getClient().isPhone()) {
                // Column customising is offered only off phones, matching the grid that only
                // desktops get.
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmOrdCost.setExecuteCustomGrid");
            }
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName(Lang.as("导出订单")).setSite("TFrmOrdCost.export");
            // Export receives the search service's id and export key.
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Showing and then clearing "msg" makes a message left by append appear only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits the cost figures of one order line, and on save posts back, calls ModifyOrdCost and
     * redirects to itself.
     */
    public IPage modify() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOrdCost", Lang.as("订单成本表"));
        header.setPageTitle(Lang.as("修改订单成本"));

        UIFooter footer = jspPage.getFooter();
        // Has its own buffer name, so its "msg" and order keys do not mix with the report page's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmOrdCost.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmOrdCost.modify");
            search.setId("modify");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));

            // These are read through the modify buffer, so the redirect after a save, which
            // carries no parameters, can still find the same order line.
            String ordNo = jspPage.getValue(buff, "ordNo");
            // An empty order number or line stops the page here with a DataValidateException
            // before any service is called.
            DataValidateException.stopRun(Lang.as("订单编号不允许为空"), "", ordNo);
            String ordIt = jspPage.getValue(buff, "ordIt");
            DataValidateException.stopRun(Lang.as("订单单序不允许为空"), "", ordIt);

            ServiceSign svrDownload = ManufactureServices.TAppODToTB.DownloadOrdCost.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            // Only the head row of the download result is used to fill the form fields.
            DataRow headOut = svrDownload.dataOut().head();
            search.setRecord(headOut);
            // Part code and standard cost are read-only, and the other figures select their text
            // on click for quick overwrite.
            StringField col1 = new StringField(search, Lang.as("商品料号"), "PartCode_");
            col1.setReadonly(true);
            new DoubleField(search, Lang.as("材料成本"), "MatAmount_").setOnclick("this.select()").setAutofocus(true);
            new DoubleField(search, Lang.as("人工成本"), "LabAmount_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("制费成本"), "MakeAmount_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("总成本价"), "CostAmount_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("成本单价"), "CostUP_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("订单数量"), "Num_");
            new DoubleField(search, Lang.as("标准成本"), "StdAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("销售单价"), "SaleUP_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("销售金额"), "SaleAmount_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("毛利比率"), "ProfitRate_").setOnclick("this.select()");
            new DoubleField(search, Lang.as("毛利金额"), "ProfitAmount_").setOnclick("this.select()");
            new StringField(search, Lang.as("备注"), "Remark_");
            // readAll runs after every field is defined, so each field is read from the posted
            // form.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("修改订单成本！"));

            // With no "opera" parameter the request only displays the form, shows any pending
            // message once and stops.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // The key fields come first, then copyValues adds every form value under its field
            // name.
            DataRow dataIn = DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt);
            dataIn.copyValues(search.current());
            ServiceSign svrModify = ManufactureServices.TAppODToTB.ModifyOrdCost.callLocal(this, dataIn);

            // Success and failure both end as a buffered message followed by a redirect, so
            // reloading the result page does not post the change again.
            if (svrModify.isFail()) {
                buff.setValue("msg", svrModify.message());
            } else {
                buff.setValue("msg", Lang.as("订单修改成功！"));
            }
            return new RedirectPage(this, "TFrmOrdCost.modify");
        }
    }

    /**
     * Lists orders that can be turned into cost rows, with checkboxes that post to append.
     */
    public IPage search() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmOrdCost", Lang.as("订单成本表"));
        header.setPageTitle(Lang.as("订单转订单成本"));


        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("订单转订单成本"));


        // The buffer name "TFrmOrdCost.search" is the one append writes to when it rejects a
        // selection.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmOrdCost.search")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmOrdCost.search");
            DataRow dataIn = new DataRow();
            // Unlike the report page, the range runs from the start of the month to today, not to
            // the month's end.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof());
            dataIn.setValue("TBDate_To", new FastDate());
            search.buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_search_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_search_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("商品搜索"), "PartCode_").autofocus(true)));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            // The order number filter here is TBNo_, not OrdNo_ as on the report page.
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_")).display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToCost.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The "append" form posts to append, its save button submits it, and the check-all
            // control targets the "item" checkboxes.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("append");
            acForm.setAction("TFrmOrdCost.append");
            footer.addButton(Lang.as("保存"), "javascript:submitForm('append')");
            footer.setCheckAllTargetId("item");
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle1 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // Each checkbox value is "TBNo/It", for example "B002/1", and append splits it
                // again at the "/".
                block1.slot0(blockStyle.getCheckboxIt("item",
                        () -> String.format("%s/%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                block1.slot1(blockStyle1.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle1.getTBLinkField(Lang.as("订单单号 "), "TBNo_", "It_").row());

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("订单日期 "), "TBDate_"));
                block2.slot1(blockStyle.getRowString(Lang.as("单位 "), "Unit_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("单价 "), "OriUP_"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("数量 "), "Num_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("金额 "), "OriAmount_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString(Lang.as("管理编号 "), "ManageNo_"));
            } else {
                // The grid is created inside acForm, so the checked "item" boxes are posted with
                // it.
                DataGrid grid = jspPage.createGrid(acForm, dataOut);
                StringField col1 = new StringField(grid, Lang.as("选择"), "item", 3);
                col1.setAlign("center");
                // The desktop checkbox uses the same "TBNo/It" value as the phone card, escaped
                // for the attribute.
                col1.createText((row, html) -> html.print(String.format(
                        "<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s/%s\"/>",
                        escapeHtml(row.getString("TBNo_")), escapeHtml(row.getString("It_")))));
                new ItField(grid);
                new DateField(grid, Lang.as("订单日期 "), "TBDate_");
                new TBLinkField(grid, Lang.as("订单单号 "), "TBNo_", "It_");
                new StringField(grid, Lang.as("管理编号 "), "ManageNo_", 6);
                new DescSpecField(grid, Lang.as("品名规格 "), "PartCode_");
                StringField col5 = new StringField(grid, Lang.as("单位 "), "Unit_", 3);
                col5.setAlign("center");
                new DoubleField(grid, Lang.as("单价 "), "OriUP_");
                new DoubleField(grid, Lang.as("数量 "), "Num_");
                new DoubleField(grid, Lang.as("金额 "), "OriAmount_");
                // A second line per row holds a blank cell and then the remark, which spans as
                // many columns as the master line has fields; 10 master fields give a span of 10.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The remark line is hidden for rows whose Remark_ is empty.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Imports the checked order lines, then redirects to the report, or back to search with a
     * message.
     */
    public IPage append() throws DataValidateException {
        String[] item = this.getRequest().getParameterValues("item");
        // Submitting with nothing checked sends no "item" values, so the user goes back to search
        // with a prompt.
        if (item == null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmOrdCost.search")) {
                buff.setValue("msg", Lang.as("请选择要导入的订单！"));
                return new RedirectPage(this, "TFrmOrdCost.search");
            }
        }
        DataSet data = new DataSet();
        // Each pair is queried again on its own, and any failure returns before AppendOrdCost is
        // called, so one bad selection imports nothing.
        for (String itemText : item) {
            String[] arr = itemText.split("/");
            String tbNo = arr[0];
            String it = arr[1];
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmOrdCost.search")) {

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToCost.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", it));

                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmOrdCost.search");
                } else {
                    DataSet dataOut = svr.dataOut();
                    // Exactly one matching row is needed; zero or several rows reject the whole
                    // import with a message naming the order and line.
                    if (dataOut.size() == 1) {
                        data.append();
                        // Only these fields are copied into the rows sent for import, and any
                        // other fields of the search result are left out.
                        String[] field = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_","Num_", "OriAmount_", "Remark_"};
                        data.copyRecord(dataOut.current(), field);
                        data.post();
                    } else {
                        String tempStr = String.format(Lang.as("订单 %s， 序%s 出现异常，无法导入！"), tbNo, it);
                        buff.setValue("msg", tempStr);
                        return new RedirectPage(this, "TFrmOrdCost.search");
                    }
                }
            }
        }
        // The final message goes to the "TFrmOrdCost" buffer, which the report page reads and
        // clears.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmOrdCost")) {
            ServiceSign svr = ManufactureServices.TAppODToTB.AppendOrdCost.callLocal(this,data);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmOrdCost");
            }

            buff.setValue("msg", Lang.as("已成功导入数据!"));
            return new RedirectPage(this, "TFrmOrdCost");
        }
    }

    // 自定义列操作
    public IPage setExecuteCustomGrid() {
        // The owner page "TFrmOrdCost" is the key the report grid's column manager loads its
        // layout from.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("McCost", Lang.as("贸易成本"));
        page.addMenuPath("TFrmOrdCost", Lang.as("订单成本表"));
        page.setOwnerPage("TFrmOrdCost");
        page.setAction("TFrmOrdCost.setExecuteCustomGrid");
        page.call();
        return page;
    }

    //导出Excel相关
    public IPage export() throws WorkingException {
        // Queues an Excel export under the "TFrmOrdCost" key, with this action as its target.
        return new ExportExcelQueue(this).export("TFrmOrdCost", "TFrmOrdCost.export");
    }

    /**
     * Hands every function id to the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for HTML output, and null becomes "". The ampersand must be replaced first. If
     * it came later, the entities made by the other replacements would be escaped again, so "<"
     * would end up as "&amp;lt;" instead of "&lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
