/*
 * Shows a cash-flow report for one year-month, with current-period amounts beside prior-year
 * figures, and offers an Excel export. execute builds a buffered search form whose YM_ starts at
 * the current month and sends its row to the SvrCashFlowAmount.search service. If the call
 * succeeds, execute adds an export link that carries the service id and export key, then renders
 * the rows. Phones get a scrolling block list and other clients get a paged grid. export hands the
 * request to ExportExcelQueue.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "现金流量报表", group = MenuGroupEnum.管理报表)
@Description("在一固定期间通常是每月内，现金（包含银行存款）的增减变动情形")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-22")
public class FrmCashFlowAmount extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("现金流量报表"));

        // The buffer is keyed by the user code and this form's name, and it is attached to the
        // search form below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCashFlowAmount")) {
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            // YM_ is seeded with the current year-month before the request is read, so the
            // required date field starts on this month.
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("FrmCashFlowAmount").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                formStyle.getDatetime(Lang.as("查询年月"), "YM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .required(true)));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The maintenance link goes to FrmCashFlow and opens in a target of the same name.
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmCashFlow");
            urlSection.addUrl().setSite(urlRecord.getUrl()).setName(Lang.as("现金流量维护")).setTarget("FrmCashFlow");

            // 从服务模块获取数据
            ServiceSign svr = FinanceServices.SvrCashFlowAmount.search.callLocal(this, search.dataRow());
            // On failure, the page shows the service message and returns without the export link
            // or any result rows.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The export link carries the id and export key of the service call that just ran.
            // This ties the Excel request to this search.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmCashFlowAmount.export").setName(Lang.as("导出到Excel"))
                .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Phones page through the rows 50 at a time by scrolling. Each record shows two
            // blocks: the item number with the name, then the current and prior-year amounts.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();

                VuiBlock2101 nameBlock = new VuiBlock2101(chunk);

                nameBlock.slot0(style.getIt());
                nameBlock.slot1(style.getString(Lang.as("现金流量名称"), "Name_").hideTitle(true));

                VuiBlock2101 amountBlock = new VuiBlock2101(chunk);
                amountBlock.slot0(style.getRowString(Lang.as("本期余额"), "EndAmount_"));
                amountBlock.slot1(style.getRowString(Lang.as("上年同期"), "InitAmount_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);
                StringField nameField = new StringField(grid, Lang.as("现金流量名称"), "Name_", 5);
                // Name_ is prefixed with whatever copyBlankSpace returns for the row's Level_, so
                // items at different levels are set off from one another.
                nameField.createText((ds, html) -> {
                    html.println(FinanceTools.copyBlankSpace(ds.getInt("Level_")) + ds.getString("Name_"));
                });
                nameField.setShortName("");
                // The amounts come from the service as strings and are right-aligned, with no
                // number format applied here.
                new StringField(grid, Lang.as("本期余额"), "EndAmount_", 3).setAlign("right");
                new StringField(grid, Lang.as("上年同期"), "InitAmount_", 3).setAlign("right");
            }
        }
        return jspPage;
    }

    /**
     * The export is handled by ExportExcelQueue, given this form's name and its export action
     * name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCashFlowAmount", "FrmCashFlowAmount.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
