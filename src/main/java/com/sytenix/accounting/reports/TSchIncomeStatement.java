/*
 * Builds a profit report for a year-month range and account code. The search form reads its fields
 * from the request and a per-user buffer, then calls the local account-type search service with
 * them. The rows it returns are shown as a scrolling card list on phones or as a paged grid
 * elsewhere. The last returned row is moved into the toolbar's totals. The range is also copied
 * into a second buffer read by the documents page that the amount links open, and export goes
 * through a separate queued entry point.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppAccType2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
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
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "本年利润表2008版", group = MenuGroupEnum.管理报表)
@Description("反映企业在一定会计期间经营成果")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2023-10-19")
public class TSchIncomeStatement extends CustomForm {

    /**
     * Only a submitted search fills the list and totals; an initial load still calls the service,
     * so the export link always has a service id and key.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("本年利润表"));

        // buff1 holds this form's own state and one-shot message, while buff2 is keyed to the
        // documents page so both pages share a date range; both close when the try block exits.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchIncomeStatement.class.getSimpleName());

             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TWebAccDocuments");) {

            jspPage.addScriptCode(html -> html.print("trPosition();"));
            // 查询字段信息
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff1).action("TSchIncomeStatement").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();

            // 科目代码定制查询按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getString(Lang.as("科目代码"), "AccCode_")));

            // 请求参数中的AccCode写入缓存
            if (getRequest().getParameter("accCode") != null) {
                // Links from the detail column return here with accCode, so writing it into the
                // buffer before readAll preselects that account in the search form.
                search.buffer().setValue("AccCode_", getRequest().getParameter("accCode"));
            }

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(searchStyle.getDate(Lang.as("起始年月"), "YMFrom_").setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
            // The month fields default to the current year-month; readAll runs afterwards and can
            // replace these defaults.
            search.dataRow().setValue("YMFrom_", new FastDate().getYearMonth());
            search.addBlock(searchStyle.getDate(Lang.as("截止年月"), "YMTo_").setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
            search.dataRow().setValue("YMTo_", new FastDate().getYearMonth());
            search.loadConfig(this);

            // All form fields are resolved at this point, so the values read below reflect the
            // request or buffer rather than the defaults.
            search.readAll(getRequest(), "submit", "search");
            String YMFrom = search.dataRow().getString("YMFrom_");
            String YMTo = search.dataRow().getString("YMTo_");
            String accCode = search.dataRow().getString("AccCode_");
            // The documents page opened from the amount links reads this range, so it shows the
            // same months as this report.
            buff2.setValue("beginYM", YMFrom);
            buff2.setValue("endYM", YMTo);

            // 请求服务获取数据集
            DataRow headIn = new DataRow();
            headIn.setValue("AccCode_", accCode);
            // The two strings are only tested for equality: 202301 to 202301 sends a single YM_,
            // while 202301 to 202306 sends YM_From and YM_To, as would a start month later than
            // the end month.
            if (YMFrom.compareTo(YMTo) == 0) {
                headIn.setValue("YM_", YMFrom);
            } else {
                headIn.setValue("YM_From", YMFrom);
                headIn.setValue("YM_To", YMTo);
            }
            ServiceSign svr = FinanceServices.TAppAccType2.Search.callLocal(this, headIn);
            // On failure the page returns with only the search form and the message, without a
            // list or toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // These stay zero unless a submitted search returns rows, so the toolbar shows zeros
            // on first load.
            double amount1 = 0, amount2 = 0, amount3 = 0;
            DataSet dataOut = new DataSet();
            // Without a non-empty submit parameter, dataOut stays an empty set, so the list
            // renders with no rows.
            if (!Utils.isEmpty(getRequest().getParameter("submit"))) {
                dataOut = svr.dataOut();
                if (dataOut.eof())
                    return jspPage.setMessage(Lang.as("找不到符合条件的数据，请重新查询！"));
                // The final row's amounts are taken as the totals and the row is deleted. With
                // five rows returned, four accounts are listed and the fifth fills the toolbar.
                // first() then resets the cursor for rendering.
                dataOut.last();
                amount1 = dataOut.getDouble("DrAmount_");
                amount2 = dataOut.getDouble("CrAmount_");
                amount3 = dataOut.getDouble("EndAmount_");
                dataOut.delete();
                dataOut.first();
            }

            // The warning is placed above the list; phones add a grey background to the same
            // style.
            if (dataOut.head().getBoolean("toAccWarn_")) {
                String style = "color: red; text-align: center;display: block;line-height: 1.5;";
                if (getClient().isPhone()) style += "background-color: #ececec;";
                new UISpan(jspPage.getContent()).setText(TAppAccType2.toAcc_Warning).setCssStyle(style);
            }

            if (getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone view loads 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // dataOut is assigned more than once, so lambdas need this unchanging alias; each
                // lambda reads the row at the cursor while that row is being rendered.
                DataSet ds = dataOut;
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(style1.getIt());
                block11.slot1(style1.getRowString(Lang.as("会计科目"), "Name_"));
                // Links back to this form with the row's account code, which feeds the buffer step
                // near the top.
                block11.slot2(style2.getCustomString("", "opera", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setName(Lang.as("科目明细"));
                    url1.setSite(TSchIncomeStatement.class.getSimpleName());
                    url1.putParam("accCode", ds.getString("AccCode_"));
                    return String.format("<a href='%s'>%s</a>", url1.getUrl(), Lang.as("科目明细"));
                }));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(style1.getRowNumber(Lang.as("借方发生额"), "DrAmount_"));
                block21.slot1(style1.getRowNumber(Lang.as("贷方发生额"), "CrAmount_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // Opens the documents page for this row's account; the month range comes from
                // buff2, not from the URL.
                block3.slot0(style1.getRowString(Lang.as("累计金额"), "EndAmount_").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TWebAccDocuments");
                    url1.putParam("accCode", ds.getString("AccCode_"));
                    return url1.getUrl();
                }));
            } else {
                //网页端表格配置
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                DataSet ds = dataOut;
                // The template id keys saved grid layout for this page, which loadConfig applies
                // after all columns are added.
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                SsrGridStyleDefault style1 = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.addBlock(style1.getIt());
                grid.addBlock(style1.getString(Lang.as("会计科目"), "Name_", 6));
                grid.addBlock(style1.getDouble(Lang.as("借方发生额"), "DrAmount_"));
                grid.addBlock(style1.getDouble(Lang.as("贷方发生额"), "CrAmount_"));
                // Carries the same account-only link as the phone view, with the range again
                // supplied through buff2.
                grid.addBlock(style1.getDouble(Lang.as("累计金额"), "EndAmount_").url(() -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TWebAccDocuments");
                    url1.putParam("accCode", ds.getString("AccCode_"));
                    return url1.getUrl();
                }));
                // Points back to this form with the row's account code so a second search narrows
                // to that account.
                grid.addBlock(style2.getCustomString(Lang.as("操作"), "opera", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite(TSchIncomeStatement.class.getSimpleName());
                    url1.putParam("accCode", ds.getString("AccCode_"));
                    return String.format("<a href='%s'>%s</a>", url1.getUrl(), Lang.as("科目明细"));
                },0));
                grid.loadConfig(this);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("本年利润查询。"));

            // 导出Excel
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            // The site name routes the link to export(); the service id and export key let the
            // queue rerun the same query.
            url.setSite("TSchIncomeStatement.export").setName(Lang.as("导出到Excel"));
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // 数据合计
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // Values from the removed last row, or zero when nothing was submitted.
            new StrongItem(section3).setName(Lang.as("借方合计")).setValue(amount1);
            new StrongItem(section3).setName(Lang.as("贷方合计")).setValue(amount2);
            new StrongItem(section3).setName(Lang.as("累计合计")).setValue(amount3);

            // A message left in buff1 is shown once and then cleared, so it does not reappear on
            // the next request.
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage export() throws WorkingException {
        // Hands the export to the queue under this class name and the same route used by the
        // toolbar link.
        return new ExportExcelQueue(this).export(TSchIncomeStatement.class.getSimpleName(),
                "TSchIncomeStatement.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch by function id goes to the default handling, which also covers execute and
        // export.
        return super.callDefault(funcId);
    }
}
