/*
 * Builds the balance sheet report page for a chosen year-month and serves its Excel export and
 * print hand-off. execute reads the search form, calls FinanceServices.SvrBalanceSheet.search
 * locally with the form's row, and adds toolbar links that carry that call's id and export key to
 * export and sendPrint. The result rows are shown as a scrolling block list on phones or a paged
 * grid elsewhere. Each row holds two sides: assets in the fields ending in 1, and liabilities and
 * owner's equity in the fields ending in 2. Amount cells link to FrmGeneralIedger with either the
 * queried month or the same month one year earlier, plus that side's row number.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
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

@Webform(module = "TAcc", name = "资产负债表", group = MenuGroupEnum.管理报表)
@Description("企业在一定日期（通常为各会计期末）的财务状况（即资产、负债和业主权益的状况）的主要会计报表")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2023-11-22")
public class FrmBalanceSheet extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产负债表"));

        // The buffer is keyed by the user code and this form's name, so each user's search state
        // is kept apart from other forms. Try-with-resources closes it before execute returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBalanceSheet")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The year-month defaults to the current one until the form reads the submitted
            // request.
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("FrmBalanceSheet").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDatetime(Lang.as("查询年月"), "YM_")
                    .setKind(DatetimeKindEnum.YearMonth).required(true)));
            search.loadConfig(this);
            // readAll fills search.dataRow(). The service call and curYM both read that row, so
            // this must run before them.
            search.readAll(getRequest(), "submit");

            //维护报表模板
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // Points the toolbar at FrmAssetsFormula. This link is added before the service call,
            // so it still shows when the search fails.
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmAssetsFormula");
            section1.addUrl().setSite(urlRecord.getUrl())
                    .setName(Lang.as("资产负债表维护"))
                    .setTarget("FrmAssetsFormula");

            // 获取数据集
            ServiceSign sign = FinanceServices.SvrBalanceSheet.search.callLocal(this, search.dataRow());
            // On failure the page returns with only the service's message, and no export or print
            // links are added.
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = sign.dataOut();
            // The call can succeed yet still carry a "msgs" note in its head. The note is shown
            // and the report is still rendered.
            if (dataOut.head().hasValue("msgs")) {
                jspPage.setMessage(dataOut.head().getString("msgs"));
            }

            String curYM = search.dataRow().getString("YM_");
            // Same month one year back, used by the 年初余额 links. For example, November 2023 becomes
            // November 2022.
            String lastYM = new Datetime(curYM).inc(Datetime.DateType.Year, -1).getYearMonth();

            // 导出Excel报表
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The service id and export key identify this query's result for the export entry
            // point.
            section2.addUrl().setSite("FrmBalanceSheet.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", sign.id()).putParam("exportKey", sign.getExportKey());

            // 发送打印队列
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印报表"));
            UrlRecord url3 = section3.addUrl();
            url3.setName(Lang.as("打印资产负债表"));
            url3.setSite("FrmBalanceSheet.sendPrint");
            // The key travels as the "key" parameter, which sendPrint reads and stores under
            // "exportKey".
            url3.putParam("service", sign.id());
            url3.putParam("key", sign.getExportKey());

            // Phones get a scroll-paged block layout. Other clients get a paged grid with the same
            // six fields.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Fifty rows are loaded per scroll step.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString(Lang.as("资产"), "AccName1_"));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // The URL is built lazily per row from dataOut's current record. Unlike the grid,
                // it has no check that RowNo1_ has a value.
                block2.slot0(style.getString(Lang.as("本期余额"), "EndAmount1_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", curYM);
                    url.putParam("RowNo_", dataOut.getString("RowNo1_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));
                block2.slot1(style.getString(Lang.as("年初余额"), "LastEndAmount1_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", lastYM);
                    url.putParam("RowNo_", dataOut.getString("RowNo1_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));

                // This block starts the liabilities and owner's equity half of the same dataset
                // row.
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString(Lang.as("负债及所有者权益"), "AccName2_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(style.getString(Lang.as("本期余额"), "EndAmount2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", curYM);
                    url.putParam("RowNo_", dataOut.getString("RowNo2_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));
                block4.slot1(style.getString(Lang.as("年初余额"), "LastEndAmount2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", lastYM);
                    url.putParam("RowNo_", dataOut.getString("RowNo2_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));

            } else {
                // 构建表格
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);

                // The account name is printed after the spacing that FinanceTools.copyBlankSpace
                // returns for Level1_.
                new StringField(grid, Lang.as("资产"), "AccName1_", 8).createText((record, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record.getInt("Level1_")) + record.getString("AccName1_"));
                });
                StringField b1 = new StringField(grid, Lang.as("本期余额"), "EndAmount1_", 8);
                b1.setAlign("right");
                b1.createUrl((record, url) -> {
                    // The link is set only when the row has an asset row number. Rows without one
                    // show the amount as plain text.
                    if (record.hasValue("RowNo1_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", curYM);
                        url.putParam("RowNo_", record.getString("RowNo1_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
                StringField b2 = new StringField(grid, Lang.as("年初余额"), "LastEndAmount1_", 8);
                b2.setAlign("right");
                b2.createUrl((record, url) -> {
                    if (record.hasValue("RowNo1_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", lastYM);
                        url.putParam("RowNo_", record.getString("RowNo1_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });

                // Right-hand half of the grid. It mirrors the asset columns but uses the fields
                // ending in 2 and Level2_.
                new StringField(grid, Lang.as("负债及所有者权益"), "AccName2_", 8).createText((record, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record.getInt("Level2_")) + record.getString("AccName2_"));
                });
                StringField b3 = new StringField(grid, Lang.as("本期余额"), "EndAmount2_", 8);
                b3.setAlign("right");
                b3.createUrl((record, url) -> {
                    if (record.hasValue("RowNo2_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", curYM);
                        url.putParam("RowNo_", record.getString("RowNo2_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
                StringField b4 = new StringField(grid, Lang.as("年初余额"), "LastEndAmount2_", 8);
                b4.setAlign("right");
                b4.createUrl((record, url) -> {
                    if (record.hasValue("RowNo2_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", lastYM);
                        url.putParam("RowNo_", record.getString("RowNo2_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
            }
        }
        return jspPage;
    }

    /**
     * Export is handed to ExportExcelQueue with this form's name and the export action name. The
     * service and exportKey parameters on the request come from the link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmBalanceSheet", "FrmBalanceSheet.export");
    }

    /**
     * Stores the print class, the page to return to, and the service id and export key in the
     * user's FrmSendPrint buffer, then redirects there. The buffer is closed before the redirect
     * page is built.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptBalanceSheet");
            buff.setValue("lastUrl", "FrmBalanceSheet");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches function ids such as export and sendPrint through the default handling.
        return super.callDefault(funcId);
    }
}
