/*
 * Builds a monthly report page of fixed-asset disposals. execute() opens a per-user memory buffer
 * and builds a search form that defaults to the previous month. It passes the submitted row to the
 * finance report service and renders the result, either as a scrolling card list on phones or as a
 * paged grid elsewhere. It then adds an Excel export link that carries the service id and export
 * key, which export() hands to the export queue. A one-shot message kept in the buffer is shown
 * once and then cleared.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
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
 * Prototype scope makes Spring create a fresh form instance for each lookup, so per-request state
 * is not shared; access requires the ware.base.manage permission.
 */
@Webform(module = "pa", name = "固定资产处理情况表", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的处理情况")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareHandleSituationInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 标题
        header.setPageTitle(Lang.as("固定资产处理情况表"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 功能说明区
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以在此查看固定资产的详细信息"));

        // 缓存区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareHandleSituationInfo" })) {
            // One month before today, as a yyyyMM string; in January this yields December of the
            // previous year.
            String yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            DataRow dataRow = new DataRow();
            dataRow.setValue("YearMonth", yearMonth);
            // The "exists in this month" checkbox starts ticked.
            dataRow.setValue("OnDetai_", true);
            // 搜索区
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareHandleSituationInfo");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            form.templateId(FrmWareHandleSituationInfo.class.getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("资产搜索"), "SearchText_")));
            // The pattern demands exactly six digits (four for the year, two for the month), and
            // the field is marked required.
            form.addBlock(style.getString(Lang.as("年月"), "YearMonth").dialog(new String[] { DialogConfig.showYMDialog() }).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getBoolean(Lang.as("本月存在分摊明细"), "OnDetai_"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // The row now holds the defaults above together with whatever the request supplied,
            // and is sent unchanged as the service's input head.
            DataRow headIn = form.dataRow();
            // The service receives a Date key; when the request supplied none, it falls back to
            // the default month computed above.
            if (!headIn.hasValue("Date")) {
                headIn.setValue("Date", yearMonth);
            }
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadReport.callLocal(this, headIn);
            // On failure the service message is shown, but rendering still continues with whatever
            // dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card layout with the same fields as the desktop grid, so any field
            // change must be made in both branches.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The scroll pager loads 50 records at a time.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The lambda reads dataOut's current row rather than a passed record: type 0 shows
                // as an expense asset, type 1 as a fixed asset, and any other value is labelled as
                // the total row.
                block1.slot1(chunkCommonStyle.getCustomRowString(Lang.as("折旧类别"), "AssetType_", () -> ((dataOut.getInt("AssetType_") == 0) ? Lang.as("费用资产") : (dataOut.getInt("AssetType_") == 1) ? Lang.as("固定资产") : Lang.as("合计"))));
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // Each asset number links to the card-maintenance page, with the number passed as
                // the assetNo parameter.
                block2.slot0(chunkStyle.getString(Lang.as("资产编号"), "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));
                block2.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_"));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("型号"), "WareSpec_"));
                block3.slot1(chunkStyle.getString(Lang.as("使用日期"), "OutDate_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("处理前数量"), "DelNum")); //处理前
                block4.slot1(chunkStyle.getRowNumber(Lang.as("处理数量"), "ActionNum_")); //处理数量
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("原值"), "OriginalValue_")); //原值
                block5.slot1(chunkStyle.getRowNumber(Lang.as("累计折旧"), "DeprecationChange_")); //累计折旧
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber(Lang.as("处理费用"), "HandleExpense_")); //处理费用
                block6.slot1(chunkStyle.getRowNumber(Lang.as("残值收入"), "SalvageIn_")); //残值收入
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("使用寿命"), "TotalDeprecationMonth_"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("剩余寿命"), "LastMonth"));
                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowString(Lang.as("处理时间"), "ActionTime_"));
                block8.slot1(chunkStyle.getRowString(Lang.as("处理原因"), "HandleRemark"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                // The desktop grid uses page-flip paging instead of the phone's scroll paging.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 8);
                // Same AssetType_ mapping as the phone card; for example, a row with AssetType_ 2
                // prints the total label.
                col1.createText((record, html) -> {
                    var assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产") : assetType == 1 ? Lang.as("固定资产") : Lang.as("合计"));
                });
                StringField col2 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 8);
                col2.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_"));
                });
                new StringField(grid, Lang.as("资产名称"), "WareName_", 8);
                new StringField(grid, Lang.as("型号"), "WareSpec_", 10);
                new DateField(grid, Lang.as("使用日期"), "OutDate_", 8);
                new DoubleField(grid, Lang.as("处理前数量"), "DelNum", 10);
                new DoubleField(grid, Lang.as("处理数量"), "ActionNum_", 8);
                new DoubleField(grid, Lang.as("原值"), "OriginalValue_", 4);
                new DoubleField(grid, Lang.as("累计折旧"), "DeprecationChange_", 8);
                new DoubleField(grid, Lang.as("处理费用"), "HandleExpense_", 8);
                new DoubleField(grid, Lang.as("残值收入"), "SalvageIn_", 8);
                new DoubleField(grid, Lang.as("使用寿命"), "TotalDeprecationMonth_", 8);
                new DoubleField(grid, Lang.as("剩余寿命"), "LastMonth", 8);
                new DateField(grid, Lang.as("处理时间"), "ActionTime_", 8);
                new StringField(grid, Lang.as("处理原因"), "HandleRemark", 8);
            }
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The link carries the service id and export key from this call, so the export action
            // can rebuild the same report.
            exportSection.addUrl().setSite("FrmWareHandleSituationInfo.export").setName(Lang.as("导出到Excel")).putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            var msg = jspPage.getValue(buff, "msg");
            // A non-empty message stored in the buffer is shown once and then cleared, so it does
            // not reappear on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Queues the Excel export under this form's name, targeting the export action that the toolbar
     * link points to.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareHandleSituationInfo", "FrmWareHandleSituationInfo.export");
    }

    /**
     * Delegates every function code to the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
