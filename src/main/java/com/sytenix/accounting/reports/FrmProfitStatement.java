/*
 * Renders the current-period profit statement page and offers Excel export and print entry points
 * for it. execute builds a year-month search form, remembered in the user's form buffer, and calls
 * the profit statement search service with the resulting row. If the call fails, the page shows
 * only the service message. Otherwise it adds toolbar links carrying the service id and export
 * key, then lists the rows as a scrolling block list on phones or a paged grid elsewhere. Each
 * year-to-date amount links to the general ledger for the searched month and that row's number.
 * sendPrint stores the print parameters under the FrmSendPrint buffer key and redirects to that
 * page.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

@Webform(module = "TAcc", name = "本期利润表", group = MenuGroupEnum.管理报表)
@Description("反映企业在一定会计期间经营成果")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-22")
public class FrmProfitStatement extends CustomForm {

    /**
     * Builds the search form, runs the query, then adds toolbar links and the result view; the
     * links and the view are added only when the query succeeds.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("本期本年利润"));
        // The form buffer is keyed by user code and this form's name, and the search form is bound
        // to it, so the chosen month is kept per user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmProfitStatement"})) {

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Seeds the search row with the current year-month as its starting value.
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("FrmProfitStatement").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDatetime(Lang.as("查询年月"), "YM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .required(true)));
            search.loadConfig(this);
            // Reads the request into search.dataRow(); this must run before the service call
            // below, or the service would only see the seeded month.
            search.readAll(getRequest(), "submit");

            UrlRecord maintainUrl = new UrlRecord();
            maintainUrl.setSite("FrmProfitStatementMaintain");
            new UISheetUrl(toolbar).addUrl()
                    .setSite(maintainUrl.getUrl())
                    .setName(Lang.as("利润表维护"))
                    .setTarget("FrmProfitStatementMaintain");

            ServiceSign sign = FinanceServices.SvrProfitStatement.search.callLocal(this, search.dataRow());
            // On failure the page returns with just the message, so no export or print links and
            // no result view are added.
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = sign.dataOut();
            // The service id and export key let the export handler replay this exact query rather
            // than re-reading the search form.
            new UISheetExportUrl(toolbar).addUrl()
                    .setSite("FrmProfitStatement.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", sign.id())
                    .putParam("exportKey", sign.getExportKey());

            UISheetUrl uiSheetUrl = new UISheetUrl(toolbar);
            uiSheetUrl.setCaption(Lang.as("打印报表"));
            UrlRecord urlRecord = uiSheetUrl.addUrl();
            urlRecord.setName(Lang.as("打印本期利润表"));
            urlRecord.setSite("FrmProfitStatement.sendPrint");
            urlRecord.putParam("service", sign.id());
            // The print link passes the export key under the parameter name key; sendPrint stores
            // it back as exportKey.
            urlRecord.putParam("key", sign.getExportKey());

            // Captured once after the search so both drill-down link builders use the month
            // actually queried.
            String fdYM = search.dataRow().getString("YM_");
            // 手机端展示方式
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone list loads 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                // 第一行
                VuiBlock2101 e = new VuiBlock2101(chunk);
                e.slot0(style.getIt());
                e.slot1(style.getString(Lang.as("项目名称"), "Name_").hideTitle(true));

                // 第二行
                e = new VuiBlock2101(chunk);
                e.slot0(style.getRowString(Lang.as("本期"), "PPAmount_"));
                // The link builder reads RowNo_ from dataOut's current record when each link is
                // built, so the year-to-date figure links to the ledger for its own row and the
                // searched month.
                e.slot1(style.getRowString(Lang.as("本年累计"), "PPAmount2_").url(() -> {
                    UrlRecord urlRecord2 = new UrlRecord();
                    urlRecord2.setSite("FrmGeneralIedger");
                    urlRecord2.putParam("YM_", fdYM);
                    urlRecord2.putParam("RowNo_", dataOut.getString("RowNo_"));
                    urlRecord2.putParam("classState", "1");
                    urlRecord2.setTarget("FrmGeneralIedger");
                    return urlRecord2.getUrl();
                }));
            } else {
                DataGrid dataGrid = new DataGrid(jspPage.getContent());
                dataGrid.setPage(new FlipMutiPage());
                dataGrid.setDataSet(dataOut);

                // Adds the leading column of the desktop grid before the name column.
                new ItField(dataGrid);

                StringField s1 = new StringField(dataGrid, Lang.as("项目名称"), "Name_", 8);
                s1.setShortName("");
                s1.createText((record, output) -> {
                    // Prefixes the name with blanks produced from Level_, so deeper items appear
                    // further indented under their parent lines.
                    output.println(FinanceTools.copyBlankSpace(record.getInt("Level_")) + record.getString("Name_"));
                });

                new StringField(dataGrid, Lang.as("本期"), "PPAmount_", 8).setAlign("right");
                StringField s2 = new StringField(dataGrid, Lang.as("本年累计"), "PPAmount2_", 8);
                s2.setAlign("right");
                // Builds the same general-ledger drill-down as the phone view, taking RowNo_ from
                // the grid's current row.
                s2.createUrl((dataSet, urlRecord2) -> {
                    urlRecord2.setSite("FrmGeneralIedger");
                    urlRecord2.putParam("YM_", fdYM);
                    urlRecord2.putParam("RowNo_", dataSet.getString("RowNo_"));
                    urlRecord2.putParam("classState", "1");
                    urlRecord2.setTarget("FrmGeneralIedger");
                });
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Queues the Excel export by form name and by the handler route that produces the file.
        return new ExportExcelQueue(this).export("FrmProfitStatement", "FrmProfitStatement.export");
    }

    /**
     * Reached from the print link; it puts the print class, the return page, the service id and
     * the export key into the buffer under the FrmSendPrint key.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"})) {
            buff.setValue("printClassName", "TRptProfitStatement");
            buff.setValue("lastUrl", "FrmProfitStatement");
            buff.setValue("service", getRequest().getParameter("service"));
            // The request parameter key is stored as exportKey, matching the name the print link
            // uses.
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }

        // The redirect is built after the try block, so the buffer is already closed when
        // FrmSendPrint is opened.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Function dispatch is left entirely to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
