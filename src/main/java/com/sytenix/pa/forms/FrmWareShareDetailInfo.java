/*
 * Shows per-asset depreciation details for one year-month. execute builds the page header and help
 * text, then a search form whose values are kept in a per-user memory buffer between requests. It
 * calls the finance downloadReport service locally with the form's row and renders the returned
 * dataset. On phones the rows become scrolling cards, and on other clients a paged grid. It also
 * adds an Excel export link carrying the service id and export key, which export hands to an Excel
 * export queue.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the page under module pa in the management report menu and requires the
 * ware.base.manage permission. Prototype scope means Spring creates a new instance for each
 * lookup, so per-request state on the form is not shared.
 */
@Webform(module = "pa", name = "固定资产折旧明细查询", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的折旧明细详情")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareShareDetailInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("固定资产折旧明细查询"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("可以在此查看固定资产折旧明细"));

        // The buffer is keyed by the user code and this form's name, so search values and the
        // pending message survive between this user's requests. try-with-resources closes it once
        // the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareShareDetailInfo")) {

            // 未指定年月时默认取上个月
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            // When no YearMonth value is found, the report defaults to the month before the
            // current date rather than running with an empty period.
            if (Utils.isEmpty(yearMonth)) {
                yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            }

            // headIn holds the initial field values: the chosen year-month, and the
            // allocation-details checkbox ticked by default. Submitted values read later replace
            // them in the same row.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            headIn.setValue("OnDetai_", true);

            var form = new VuiForm(jspPage.getContent());
            form.action("FrmWareShareDetailInfo");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // The template id combines the class name with the method and purpose, so this search
            // form's saved layout does not clash with other forms.
            form.templateId(FrmWareShareDetailInfo.class.getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = form.defaultStyle();

            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("资产搜索"), "SearchText_")));
            // The pattern accepts exactly four digits followed by two, matching the yyyyMM
            // placeholder; for example 202403 passes and 2024-3 does not.
            form.addBlock(style.getString(Lang.as("年月"), "YearMonth")
                    .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").pattern("\\d{4}\\d{2}"))
                    .fixed(form);
            form.addBlock(style.getBoolean(Lang.as("本月存在分摊明细"), "OnDetai_"));
            // The config is loaded and the request read only after every block has been added.
            // form.dataRow() then holds the submitted search text, year-month and checkbox that
            // are passed to the service.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 数据加载
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadReport.callLocal(this, form.dataRow());
            // A failed call does not stop the page. The message is shown and rendering continues
            // with whatever dataset the service returned, and the export link is still built from
            // the same service.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 列表
            if (getClient().isPhone()) {
                // The phone layout shows each record as a card. It loads up to 50 records per
                // scroll page.
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                // 风格
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                
                VuiBlock2101 block_1 = new VuiBlock2101(chunk);
                block_1.slot0(chunkStyle.getIt());
                // The label is computed from dataOut's current record rather than from a row
                // passed in. AssetType_ 0 shows as an expense asset, 1 as a fixed asset, and any
                // other value as the total row.
                block_1.slot1(chunkCommonStyle.getCustomRowString(Lang.as("折旧类别"), "AssetType_", () -> {
                    return dataOut.getInt("AssetType_") == 0 ? Lang.as("费用资产")
                            : (dataOut.getInt("AssetType_") == 1 ? Lang.as("固定资产")
                            : Lang.as("合计"));
                }));
                VuiBlock2201 block_2 = new VuiBlock2201(chunk);
                // The asset number links to the asset card edit page, passing the current record's
                // AssetNo_ as assetNo.
                block_2.slot0(chunkStyle.getString(Lang.as("资产编号"), "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify")
                            .putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));
                block_2.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_"));

                VuiBlock2101 block_3 = new VuiBlock2101(chunk);
                block_3.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                block_3.slot1(chunkStyle.getRowNumber(Lang.as("使用寿命"), "TotalDeprecationMonth_"));

                VuiBlock2101 block_4 = new VuiBlock2101(chunk);
                block_4.slot0(chunkStyle.getRowNumber(Lang.as("已使用寿命"), "DeprecationMonth_"));
                block_4.slot1(chunkStyle.getRowNumber(Lang.as("月折旧率(%)"), "MonthlyDepreciationRate"));

                VuiBlock2101 block_5 = new VuiBlock2101(chunk);
                block_5.slot0(chunkStyle.getRowNumber(Lang.as("期初原值"), "OriginalValue_"));
                block_5.slot1(chunkStyle.getRowNumber(Lang.as("期初累计折旧"), "OriginalDeprecationAmount_"));

                VuiBlock2101 block_6 = new VuiBlock2101(chunk);
                block_6.slot0(chunkStyle.getRowNumber(Lang.as("期初净值"), "OriginalBalance"));
                block_6.slot1(chunkStyle.getRowNumber(Lang.as("期初减值准备"), "OriginalDecrease_"));

                // Net amounts get a single-slot block, so the opening net appears on its own line
                // after the opening original value, depreciation, balance and impairment pairs.
                VuiBlock1101 block_7 = new VuiBlock1101(chunk);
                block_7.slot0(chunkStyle.getRowNumber(Lang.as("期初净额"), "OriginalNet"));

                VuiBlock2101 block_8 = new VuiBlock2101(chunk);
                block_8.slot0(chunkStyle.getRowNumber(Lang.as("原值增加"), "OriginalInc_"));
                block_8.slot1(chunkStyle.getRowNumber(Lang.as("原值减少"), "OriginalDec_"));

                VuiBlock2101 block_9 = new VuiBlock2101(chunk);
                block_9.slot0(chunkStyle.getRowNumber(Lang.as("折旧递增"), "AmountInc_"));
                block_9.slot1(chunkStyle.getRowNumber(Lang.as("折旧递减"), "AmountDec_"));

                VuiBlock2101 block_10 = new VuiBlock2101(chunk);
                block_10.slot0(chunkStyle.getRowNumber(Lang.as("减值准备调增"), "ReadyInc_"));
                block_10.slot1(chunkStyle.getRowNumber(Lang.as("减值准备调减"), "ReadyDec_"));

                VuiBlock2101 block_11 = new VuiBlock2101(chunk);
                block_11.slot0(chunkStyle.getRowNumber(Lang.as("本期折旧额"), "AmountMonth"));
                block_11.slot1(chunkStyle.getRowNumber(Lang.as("本年折旧额"), "AmountYear_"));

                VuiBlock2101 block_12 = new VuiBlock2101(chunk);
                block_12.slot0(chunkStyle.getRowNumber(Lang.as("期末原值"), "EndValue"));
                block_12.slot1(chunkStyle.getRowNumber(Lang.as("期末累计折旧"), "EndAmount"));

                VuiBlock2101 block_13 = new VuiBlock2101(chunk);
                block_13.slot0(chunkStyle.getRowNumber(Lang.as("期末净值"), "EndBalance"));
                block_13.slot1(chunkStyle.getRowNumber(Lang.as("期末减值准备"), "EndDecrease_"));

                // The closing net likewise sits alone, ending the card after the period movements
                // and closing balances.
                VuiBlock1101 block_14 = new VuiBlock1101(chunk);
                block_14.slot0(chunkStyle.getRowNumber(Lang.as("期末净额"), "EndNet"));

            } else {
                // The desktop layout is a flip-paged grid over the same dataset. It shows the same
                // columns in the same order as the phone cards.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                
                // This column uses the same 0/1/other mapping as the phone card, but reads
                // AssetType_ from the record the grid passes in. The last argument is the column
                // width.
                StringField col1 = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 7);
                col1.createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产")
                            : (assetType == 1 ? Lang.as("固定资产") : Lang.as("合计")));
                });

                // This column builds the same asset card link as the phone view, using each grid
                // record's AssetNo_.
                StringField col2 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 8);
                col2.createUrl((record, url) -> url
                        .setSite("FrmWareCardManage.modify")
                        .putParam("assetNo", record.getString("AssetNo_")));

                new StringField(grid, Lang.as("资产名称"), "WareName_", 8);

                new StringField(grid, Lang.as("型号"), "WareSpec_", 10);
                // The rest are numeric columns for service life, months used, monthly rate, and
                // the opening, movement and closing amounts.
                new DoubleField(grid, Lang.as("使用寿命"), "TotalDeprecationMonth_", 8);
                new DoubleField(grid, Lang.as("已使用寿命"), "DeprecationMonth_", 9);
                new DoubleField(grid, Lang.as("月折旧率(%)"), "MonthlyDepreciationRate", 9);
                new DoubleField(grid, Lang.as("期初原值"), "OriginalValue_", 8);
                new DoubleField(grid, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_", 9);
                new DoubleField(grid, Lang.as("期初净值"), "OriginalBalance", 8);
                new DoubleField(grid, Lang.as("期初减值准备"), "OriginalDecrease_", 9);
                new DoubleField(grid, Lang.as("期初净额"), "OriginalNet", 8);
                new DoubleField(grid, Lang.as("原值增加"), "OriginalInc_", 8);
                new DoubleField(grid, Lang.as("原值减少"), "OriginalDec_", 8);
                new DoubleField(grid, Lang.as("折旧递增"), "AmountInc_", 8);
                new DoubleField(grid, Lang.as("折旧递减"), "AmountDec_", 8);
                new DoubleField(grid, Lang.as("减值准备调增"), "ReadyInc_", 9);
                new DoubleField(grid, Lang.as("减值准备调减"), "ReadyDec_", 9);
                new DoubleField(grid, Lang.as("本期折旧额"), "AmountMonth", 9);
                new DoubleField(grid, Lang.as("本年折旧额"), "AmountYear_", 9);
                new DoubleField(grid, Lang.as("期末原值"), "EndValue", 8);
                new DoubleField(grid, Lang.as("期末累计折旧"), "EndAmount", 9);
                new DoubleField(grid, Lang.as("期末净值"), "EndBalance", 8);
                new DoubleField(grid, Lang.as("期末减值准备"), "EndDecrease_", 9);
                new DoubleField(grid, Lang.as("期末净额"), "EndNet", 8);
            }
            
            // 导出Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the service that produced this
            // page. The export therefore refers to that call.
            exportSection.addUrl()
                    .setName(Lang.as("导出到Excel"))
                    .setSite("FrmWareShareDetailInfo.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A message stored in the buffer is shown once and then cleared, so it does not appear
            // again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The export request is handed to the Excel export queue under this form's name and the
        // export function's site name.
        return new ExportExcelQueue(this).export("FrmWareShareDetailInfo", "FrmWareShareDetailInfo.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids are dispatched by the base form's default handling, which leaves execute
        // and export reachable through it.
        return super.callDefault(funcId);
    }
}
