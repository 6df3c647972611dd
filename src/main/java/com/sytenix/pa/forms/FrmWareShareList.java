/*
 * Builds a web page that lists fixed assets for one year-month. It reads search conditions from a
 * per-user memory buffer and from the request, then calls the local finance service for the asset
 * report. The result is shown as a scrolling card list on phones and as a paged grid on other
 * clients. The toolbar then shows totals summed from the same result set and an export link that
 * carries the service call's id and export key. A message saved in the buffer under "msg" is shown
 * and then cleared.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.pa.entity.AssetStatus;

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
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the page under module pa in the management-report menu group and gates it behind the
 * ware.base.manage permission. Prototype scope makes the container create a fresh instance each
 * time the form is obtained, so per-request state is not shared.
 */
@Webform(module = "pa", name = "固定资产清单", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的详细信息")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareShareList extends CustomForm {

    /**
     * Builds the header, toolbar help, search form, result view, totals and export link in that
     * order, all on one UICustomPage that is returned to the framework.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("固定资产清单"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以查看固定资产的清单信息"));

        // The buffer is keyed by buffer type, the current user's code and the form name, so saved
        // search values and the pending message belong to one user and this form.
        // Try-with-resources closes it when rendering ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareShareList")) {
            // 准备默认查询条件
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            // When no year-month was saved for this user, the default is the month before the
            // current date, formatted as year-month.
            if (Utils.isEmpty(yearMonth)) {
                yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            }
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            // The "has allocation detail this month" filter starts checked; values read from the
            // request later can override both defaults.
            headIn.setValue("OnDetai_", true);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareShareList");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Gives the search layout the id "FrmWareShareList_execute_search".
            form.templateId(FrmWareShareList.class.getSimpleName() + "_execute_search");

            var style = form.defaultStyle();

            // 搜索按钮
            form.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("资产搜索"), "SearchText_")));

            // 年月
            form.addBlock(style.getString(Lang.as("年月"), "YearMonth")
                            .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM")
                            .pattern("\\d{4}\\d{2}").required(true))
                    .fixed(form);

            // Both blocks must be added before loadConfig and readAll, so that the request values
            // land in the fields declared here.
            form.addBlock(style.getBoolean(Lang.as("本月存在分摊明细"), "OnDetai_"));
            form.loadConfig(this);
            // After this call, form.dataRow() holds the merged defaults, buffered values and
            // submitted values, and that row is the exact argument passed to the service.
            form.readAll(getRequest(), "submit");

            // 查询
            var svr = FinanceServices.SvrWareInfo.downloadCardManageReport.callLocal(this, form.dataRow());
            // A failed call only sets the page message. Rendering continues with whatever data set
            // the service returns, so the views, totals and export link are still built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 查询结果详细步骤
            // 移动端处理
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone view loads 50 cards per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                // The URL supplier reads AssetNo_ from dataOut's current record. It therefore
                // relies on the chunk moving the data set's cursor to each row as it renders the
                // card.
                block11.slot1(chunkStyle.getRowString(Lang.as("资产编号"), "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("资产名称"), "WareName_"));
                // Only AssetType_ 0 shows as an expense asset; any other value, for example 1,
                // shows as a fixed asset. The desktop grid applies the same rule.
                block21.slot1(chunkCommonStyle.getCustomRowString(Lang.as("折旧类别"), "AssetType_", () -> dataOut.getInt("AssetType_") == 0 ? Lang.as("费用资产") : Lang.as("固定资产")));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // Action_ 0 maps to purchase and 1 to sale. Any other value, such as 2, falls
                // through to "other decrease", matching the grid column below.
                block4.slot0(chunkCommonStyle.getCustomRowString(Lang.as("变动方式"), "Action_", () ->
                        dataOut.getInt("Action_") == 0 ? Lang.as("购入") : dataOut.getInt("Action_") == 1 ? Lang.as("出售") : Lang.as("其他减少")));
                block4.slot1(chunkStyle.getRowString(Lang.as("制造商"), "Producer_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString(Lang.as("产地"), "ProducerArea_"));
                block5.slot1(chunkStyle.getString(Lang.as("供应商"), "Supplier_"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(chunkStyle.getString(Lang.as("入账日期"), "InDate_"));
                block6.slot1(chunkStyle.getString(Lang.as("使用日期"), "OutDate_"));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                // The numeric status is shown through the AssetStatus list. The grid branch uses
                // AssetStatus.getName for the same field.
                block7.slot0(chunkStyle.getRowNumber(Lang.as("使用状态"), "UseStatus_").toList(AssetStatus.values()));
                block7.slot1(chunkStyle.getRowString(Lang.as("使用部门"), "DeptName"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowString(Lang.as("部门代码"), "DeptCode_"));
                block8.slot1(chunkStyle.getRowString(Lang.as("经济用途"), "EconomicUse_"));

                VuiBlock2101 block9 = new VuiBlock2101(chunk);
                block9.slot0(chunkStyle.getRowString(Lang.as("折旧方法"), "DeprecationMethod_"));
                block9.slot1(chunkStyle.getRowString(Lang.as("存放地点"), "Location_"));

                VuiBlock2101 block10 = new VuiBlock2101(chunk);
                block10.slot0(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));
                block10.slot1(chunkStyle.getRowNumber(Lang.as("原值本币"), "OriginalValue_"));

                VuiBlock2101 block111 = new VuiBlock2101(chunk);
                block111.slot0(chunkStyle.getRowNumber(Lang.as("累计折旧"), "EndAmount"));
                block111.slot1(chunkStyle.getRowNumber(Lang.as("净值"), "EndBalance"));

                VuiBlock2101 block12 = new VuiBlock2101(chunk);
                block12.slot0(chunkStyle.getRowNumber(Lang.as("预计净残值"), "NetSalvage_"));
                block12.slot1(chunkStyle.getRowNumber(Lang.as("本期折旧额"), "AmountMonth"));

                VuiBlock2101 block13 = new VuiBlock2101(chunk);
                block13.slot0(chunkStyle.getRowNumber(Lang.as("使用寿命"), "TotalDeprecationMonth_"));
                block13.slot1(chunkStyle.getRowNumber(Lang.as("剩余寿命"), "LastDeprecation"));

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                // Desktop clients get a page-flipping grid over the same dataOut. The column order
                // mirrors the phone cards.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 8);
                // Each row links to the asset card edit page, passing that row's AssetNo_ as
                // assetNo.
                col1.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_")));

                new StringField(grid, Lang.as("资产名称"), "WareName_", 8);
                StringField col3 = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 8);
                // AssetType_ is stored as a number, so a text renderer replaces the raw value with
                // the expense or fixed asset label.
                col3.createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
                });

                new StringField(grid, Lang.as("型号"), "WareSpec_", 8);
                new StringField(grid, Lang.as("单位"), "Unit_", 8);

                StringField col6 = new StringField(grid, Lang.as("变动方式"), "Action_", 8);
                // The same three-way mapping as the phone view: 0 is purchase, 1 is sale, and
                // anything else is other decrease.
                col6.createText((record, html) -> {
                    int action = record.getInt("Action_");
                    html.print(action == 0 ? Lang.as("购入") : action == 1 ? Lang.as("出售") : Lang.as("其他减少"));
                });

                new StringField(grid, Lang.as("制造商"), "Producer_", 4);
                new StringField(grid, Lang.as("产地"), "ProducerArea_", 4);
                new StringField(grid, Lang.as("供应商"), "Supplier_", 4);

                new DateField(grid, Lang.as("入账日期"), "InDate_", 8);
                new DateField(grid, Lang.as("使用日期"), "OutDate_", 8);

                StringField col12 = new StringField(grid, Lang.as("使用状态"), "UseStatus_", 8);
                // The status column is centred, and its text comes from AssetStatus rather than
                // the stored number.
                col12.setAlign("center");
                col12.createText((record, html) -> {
                    int status = record.getInt("UseStatus_");
                    html.print(AssetStatus.getName(status));
                });

                new StringField(grid, Lang.as("使用部门"), "DeptName", 8);
                new StringField(grid, Lang.as("部门代码"), "DeptCode_", 8);
                new StringField(grid, Lang.as("经济用途"), "EconomicUse_", 8);
                new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 8);
                new StringField(grid, Lang.as("存放地点"), "Location_", 8);
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("原值本币"), "OriginalValue_", 8);
                new DoubleField(grid, Lang.as("累计折旧"), "EndAmount", 8);
                new DoubleField(grid, Lang.as("净值"), "EndBalance", 4);
                new DoubleField(grid, Lang.as("预计净残值"), "NetSalvage_", 9);
                new DoubleField(grid, Lang.as("本期折旧额"), "AmountMonth", 9);
                new DoubleField(grid, Lang.as("使用寿命"), "TotalDeprecationMonth_", 8);
                new DoubleField(grid, Lang.as("剩余寿命"), "LastDeprecation", 8);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
            }

            // 数据合计
            SumRecord sr = new SumRecord(dataOut);
            // SumRecord adds up accumulated depreciation, current-period depreciation and net
            // value over the records of dataOut. The totals read below come from this run.
            sr.addField("EndAmount", "AmountMonth", "EndBalance").run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总累计折旧")).setValue(sr.getDouble("EndAmount"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总本期折旧")).setValue(sr.getDouble("AmountMonth"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总净值")).setValue(sr.getDouble("EndBalance"));
            // The record count is dataOut.size(), so it counts every returned row rather than the
            // rows on one screen page.
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总笔数")).setValue(dataOut.size());

            // 导出操作按钮
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link targets this form's export function and carries the service call id
            // and its export key as parameters. Export therefore depends on the query made during
            // this render.
            section3.addUrl().setSite("FrmWareShareList.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            // A non-empty buffered message is shown once. It is then blanked in the buffer so it
            // does not reappear on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, passing this form's name and the export function id.
     * Any failure to queue surfaces as WorkingException.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareShareList", "FrmWareShareList.export");
    }

    /**
     * Function ids are dispatched through the default routing of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
