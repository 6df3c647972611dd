/*
 * Shows asset movements (receipts, issues, returns and disposals) for a date range and optional
 * department, keeper, document-type and text filters. execute builds the search form, copies its
 * row into the SvrWareInOut.search service, and renders the result in one of two ways: a scrolling
 * card list on phones, or a paged grid with a remark line under each record on other clients. It
 * then totals quantity and amount per document type into a toolbar summary. It also adds an export
 * link that carries the service id and export key to export, which hands the request to
 * ExportExcelQueue.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring create a new instance each time the bean is requested, so state
 * built up during one execute call is not shared with another.
 */
@Webform(module = "pa", name = "资产进出查询", group = MenuGroupEnum.管理报表)
@Description("查询资产资料进库、领用、报废、还库明细")
@Permission("ware.tran.inout")
@Component
@Scope("prototype")
public class FrmWareInOut extends CustomForm {

    /**
     * If the service call fails, the page is returned with only its message, and neither the
     * result view nor the totals are built.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产进出查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询资产资料进库、领用、报废、还库明细"));

        // The buffer is keyed by the user code and the form name, is given to the search form, and
        // is closed by try-with-resources only after the whole page has been assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmWareInOut")) {

            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // Default range: from the month start given by toMonthBof up to today. For example, on
            // the 18th of a month it covers the 1st to the 18th until the request supplies other
            // dates.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
            dataRow.setValue("TBDate_To", new FastDate());

            // 填写查询条件
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareInOut");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            // On phones the optional filters start hidden and use the plain template id. Other
            // clients switch to selectable display and a separate "_pc" template id, so the two
            // layouts are configured independently.
            int display = ViewDisplay.默认隐藏.ordinal();

            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            // 通用：搜索条件
            form.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));
            // The date range is mandatory and must match yyyy-mm-dd, and it is fixed on the form
            // rather than following the display setting below.
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);

            form.addBlock(style.getCodeName(Lang.as("部门"), "DeptCode_",
                            new String[]{DialogConfig.showDepartmentDialog()}))
                    .display(display);
            form.addBlock(style.getCodeName(Lang.as("保管人"), "UserCode_",
                            new String[]{DialogConfig.showWorker()}))
                    .display(display);
            // The empty key maps to "all types". The other four keys match the TB_ values that the
            // totals loop checks later.
            form.addBlock(style.getString(Lang.as("单据类别"), "TB_")
                    .toMap("", Lang.as("所有类别"))
                    .toMap("AF", Lang.as("AF.进库单"))
                    .toMap("BD", Lang.as("BD.领用单"))
                    .toMap("AJ", Lang.as("AJ.还库单"))
                    .toMap("BF", Lang.as("BF.处置单"))
            );

            // The saved configuration is loaded before readAll fills the row from the request, so
            // request values are applied after the defaults set above.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");

            // 向财务中心查询数据
            LocalService svr = new LocalService(this, FinanceServices.SvrWareInOut.search.id());
            // Every value in the form row, including SearchText_, the date range, DeptCode_,
            // UserCode_ and TB_, is sent as the service head.
            svr.dataIn().head().copyValues(form.dataRow());

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone results are loaded in pages of 50 records as the list scrolls.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // 基础样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                // block1
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_").hideTitle(true));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("日期"), "TBDate_"));

                // block2
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The document number links through TBLinkField, using the It_ field alongside
                // TBNo_.
                block2.slot0(chunkCommonStyle
                        .getTBLinkField(Lang.as("单号："), "TBNo_", "It_"));

                // block3
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("部门"), "DeptName_"));

                // block4
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("类型"), "TypeName_"));
                block4.slot1(chunkStyle.getRowString(Lang.as("保管人"), "UserName_"));

                // block5
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("金额"), "OriAmount_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                // Non-phone clients get a flip-page grid over the same dataOut that the totals
                // loop reads.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);

                new TBLinkField(grid, Lang.as("单号"), "TBNo_",
                        "It_");

                new DateField(grid, Lang.as("日期"), "TBDate_");
                StringField col3 = new StringField(grid, Lang.as("资产名称"), "WareName_", 4);
                col3.setShortName("").setReadonly(true);
                StringField col10 = new StringField(grid, Lang.as("型号"), "WareSpec_", 4);
                col10.setReadonly(true);
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col4.setAlign("center");

                new StringField(grid, Lang.as("保管人"), "UserName_", 4);
                new StringField(grid, Lang.as("部门"), "DeptName_", 5);

                StringField col8 = new StringField(grid, Lang.as("类型"), "TypeName_", 3);
                col8.setAlign("center");

                new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 12);

                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Records whose remark is an empty string hide this second line, so the grid shows
                // remark rows only where there is text.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // Totals cover every returned record, not just the page being displayed.
            double inNum = 0, inAmount = 0, outNum = 0, outAmount = 0, scrapNum = 0, scrapAmount = 0,
                    retNum = 0, retAmount = 0;
            // Rewinds the cursor so the fetch loop starts at the first record whatever position
            // the view left it in.
            dataOut.first();
            while (dataOut.fetch()) {
                if (TBType.AF.name().equals(dataOut.getString("TB_"))) {
                    inNum += dataOut.getDouble("Num_");
                    inAmount += dataOut.getDouble("OriAmount_");
                } else if (TBType.BD.name().equals(dataOut.getString("TB_"))) {
                    outNum += dataOut.getDouble("Num_");
                    outAmount += dataOut.getDouble("OriAmount_");
                } else if (TBType.BF.name().equals(dataOut.getString("TB_"))) {
                    scrapNum += dataOut.getDouble("Num_");
                    scrapAmount += dataOut.getDouble("OriAmount_");
                } else {
                    retNum += dataOut.getDouble("Num_");
                    retAmount += dataOut.getDouble("OriAmount_");
                }
            }

            // Each StrongItem places one of the eight running totals in the toolbar, in the same
            // order as they were summed.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("进库数量")).setValue(inNum);
            new StrongItem(section2).setName(Lang.as("进库金额")).setValue(inAmount);
            new StrongItem(section2).setName(Lang.as("出库数量")).setValue(outNum);
            new StrongItem(section2).setName(Lang.as("出库金额")).setValue(outAmount);
            new StrongItem(section2).setName(Lang.as("报废数量")).setValue(scrapNum);
            new StrongItem(section2).setName(Lang.as("报废金额")).setValue(scrapAmount);
            new StrongItem(section2).setName(Lang.as("还库数量")).setValue(retNum);
            new StrongItem(section2).setName(Lang.as("还库金额")).setValue(retAmount);

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The link points at this form's export method and passes the service id and the
            // export key of this query.
            section3.addUrl().setSite("FrmWareInOut.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.service()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the same form and site names used by the link built in execute,
     * and returns the page ExportExcelQueue produces.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareInOut",
                "FrmWareInOut.export");
    }

    /**
     * No extra function codes are handled here; every code goes to the default dispatch in the
     * parent form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
