/*
 * Builds a web page that shows fixed-asset depreciation totals grouped by asset category. execute
 * calls the local report service with isCollect set to true. It then lays the returned dataset out
 * as a scrolling block list on phones, or as a paged grid on other clients. Last, it adds an Excel
 * export link that carries the service id and export key; following that link reaches export,
 * which queues the spreadsheet job. Both layouts read the same field names from the service
 * output, so a field renamed by the service has to be changed in both branches.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;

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
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the page in the pa module under the management-report menu group and requires the
 * ware.base.manage permission. Spring's prototype scope makes each lookup of this bean yield a new
 * instance, so per-request state on the form is not shared.
 */
@Webform(module = "pa", name = "固定资产折旧汇总表", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产折旧的详细信息")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareShareCollectInfo extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("固定资产折旧汇总表"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以在此查看固定资产折旧汇总的相关信息"));

        // The buffer is keyed on the current user's code plus this form's name. try-with-resources
        // closes it once the page and its export link have been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmWareShareCollectInfo"})) {
            // The request row holds only isCollect=true, and the call runs in-process through
            // callLocal.
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadReport.callLocal(this, DataRow.of("isCollect",true));
            // A failed call only sets the page message. Rendering continues with whatever dataOut
            // holds, so the layout and the export link are still built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a block layout, and every other client falls through to the grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Each scroll load brings in 50 rows.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The lambda reads AssetType_ from dataOut's current row, not from a row argument,
                // so the label follows whichever row dataOut sits on when the block renders. Value
                // 0 maps to 费用资产 and 1 to 固定资产. Any other value, for example 2 or -1, falls to 合计.
                block1.slot1(chunkCommonStyle.getCustomRowString(Lang.as("折旧类别"), "AssetType_", () -> {
                    return dataOut.getInt("AssetType_") == 0 ? Lang.as("费用资产")
                            : dataOut.getInt("AssetType_") == 1 ? Lang.as("固定资产") : Lang.as("合计");
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber(Lang.as("期初原值"), "OriginalValue_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("期初累计折旧"), "OriginalDeprecationAmount_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("期初净值"), "OriginalBalance"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("期初减值准备"), "OriginalDecrease_"));
                // This is the only one-slot block, so 期初净额 sits alone on its row and closes the
                // opening-balance group.
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("期初净额"), "OriginalNet"));

                // The blocks from here follow the grid's column order: first the in-period
                // changes, then the depreciation amounts, then the closing balances.
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("原值增加"), "OriginalInc_"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("原值减少"), "OriginalDec_"));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber(Lang.as("折旧调增"), "AmountInc_"));
                block6.slot1(chunkStyle.getRowNumber(Lang.as("折旧调减"), "AmountDec_"));
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("减值准备调增"), "ReadyInc_"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("减值准备调减"), "ReadyDec_"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowNumber(Lang.as("本期折旧额"), "AmountMonth"));
                block8.slot1(chunkStyle.getRowNumber(Lang.as("本年折旧额"), "AmountYear_"));
                VuiBlock2101 block9 = new VuiBlock2101(chunk);
                block9.slot0(chunkStyle.getRowNumber(Lang.as("本年实际计提旧额"), "ActualAmountYear_"));
                block9.slot1(chunkStyle.getRowNumber(Lang.as("期末原值"), "EndValue"));
                VuiBlock2101 block10 = new VuiBlock2101(chunk);
                block10.slot0(chunkStyle.getRowNumber(Lang.as("期末累计折旧"), "EndAmount"));
                block10.slot1(chunkStyle.getRowNumber(Lang.as("期末净值"), "EndBalance"));
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getRowNumber(Lang.as("期末减值准备"), "EndDecrease_"));
                block11.slot1(chunkStyle.getRowNumber(Lang.as("期末净额"), "EndNet"));
            } else {
                // On non-phone clients the same dataOut feeds a grid with flip-style pagination
                // instead of infinite scroll.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
 
                new ItField(grid);
                StringField assetTypeCol = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 7);
                // This is the same 0/1/other mapping as the phone branch, but here it reads from
                // the record passed in for each row. Any change to the labels must be made in both
                // places.
                assetTypeCol.createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产")
                            : assetType == 1 ? Lang.as("固定资产") : Lang.as("合计"));
                });
                // The remaining columns are plain numeric fields bound directly to the service's
                // field names, and each is given its own number argument.
                new DoubleField(grid, Lang.as("期初原值"), "OriginalValue_", 8);
                new DoubleField(grid, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_", 9);
                new DoubleField(grid, Lang.as("期初净值"), "OriginalBalance", 8);
                new DoubleField(grid, Lang.as("期初减值准备"), "OriginalDecrease_", 9);
                new DoubleField(grid, Lang.as("期初净额"), "OriginalNet", 8);

                new DoubleField(grid, Lang.as("原值增加"), "OriginalInc_", 8);
                new DoubleField(grid, Lang.as("原值减少"), "OriginalDec_", 8);
                new DoubleField(grid, Lang.as("折旧调增"), "AmountInc_", 8);
                new DoubleField(grid, Lang.as("折旧调减"), "AmountDec_", 8);
                new DoubleField(grid, Lang.as("减值准备调增"), "ReadyInc_", 9);
                new DoubleField(grid, Lang.as("减值准备调减"), "ReadyDec_", 9);

                new DoubleField(grid, Lang.as("本期折旧额"), "AmountMonth", 9);
                new DoubleField(grid, Lang.as("本年折旧额"), "AmountYear_", 9);
                new DoubleField(grid, Lang.as("本年实际计提旧额"), "ActualAmountYear_", 10);
                new DoubleField(grid, Lang.as("期末原值"), "EndValue", 8);
                new DoubleField(grid, Lang.as("期末累计折旧"), "EndAmount", 8);
                new DoubleField(grid, Lang.as("期末净值"), "EndBalance", 8);
                new DoubleField(grid, Lang.as("期末减值准备"), "EndDecrease_", 9);
                new DoubleField(grid, Lang.as("期末净额"), "EndNet", 8);
            }

            // The export link is added after either branch, so phones and desktops both get it. It
            // carries the service id and export key as parameters and points at
            // FrmWareShareCollectInfo.export, which routes to export below.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setName(Lang.as("导出到Excel"))
                    .setSite("FrmWareShareCollectInfo.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Passes this form's name and its export route to ExportExcelQueue, which produces the export
     * page. Because the route string matches the one used in the link above, a rename must change
     * both.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareShareCollectInfo",
                "FrmWareShareCollectInfo.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
