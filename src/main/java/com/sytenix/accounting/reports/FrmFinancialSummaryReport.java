/*
 * Shows a year's financial summary by month (tonnage, income, cost, profit, receivables, payables)
 * and a per-department breakdown for one month. The data comes from the SvrFinancialSummaryReport
 * services, called locally or for another company in the group through a RemoteToken. A
 * MemoryBuffer keyed by user code and form name carries "msg" and "recalc_year_" across redirects:
 * recalculate and the empty-result branch of execute write to it, and the next execute reads it.
 * Export links built by exportUI lead to export and exportDetail, and the detail links in execute
 * lead to deptDetail with ym_ and corp_no_.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FplServices;

/**
 * Registered as a prototype bean, so each lookup gets a fresh form instance and no per-request
 * state is shared between calls.
 */
@Webform(module = "TAcc", name = "运单财务汇总报表", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-01")
public class FrmFinancialSummaryReport extends CustomForm {

    /**
     * Used only to ask whether a calculation for the selected year is still queued, before the
     * report is queried.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Builds the search form, checks whether a recalculation is running, and loads the summary
     * locally or remotely. On an empty local result it may trigger one recalculation. Otherwise it
     * renders a phone or desktop layout, adds the recalculation link and shows any pending
     * buffered message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("查看财务汇总数据"));
        // The buffer key matches the simple class name that recalculate uses, so a message stored
        // there before a redirect is read back at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmFinancialSummaryReport")) {
            VuiForm search = new VuiForm(page.getContent());
            DataRow headIn = new DataRow();
            // Defaults to the current year; readAll can later replace it with a submitted or
            // buffered value.
            headIn.setValue("year_", new FastDate().getYear());
            search.dataRow(headIn);
            search.strict(false);
            search.buffer(buff);
            search.action(FrmFinancialSummaryReport.class.getSimpleName());
            search.templateId(FrmFinancialSummaryReport.class.getSimpleName() + "execute");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Exactly four digits are required, so 2024 matches the pattern and 24 does not.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("年份"), "year_").pattern("\\d{4}").placeholder("yyyy").required(true)));

            // 跨公司权限
            CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
            // Only group companies get a company selector. Insertion order in the LinkedHashMap
            // gives head office first, then the other companies, then the empty key meaning all
            // companies last.
            if (companyGroupInfo.isGroupCorp()) {
                Map<String, String> corpNoMap = new LinkedHashMap<>();
                corpNoMap.put(this.getCorpNo(), Lang.as("本部"));
                corpNoMap.putAll(DitengCommon.getCorpMap(this, this.getCorpNo()));
                corpNoMap.put("", Lang.as("所有公司"));
                search.addBlock(formStyle.getString(Lang.as("公司"), "corp_no_").toMap(corpNoMap));
            }

            // readAll runs after every block is added, so headIn holds the chosen year_ and
            // corp_no_ for all the code below.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // 若该年度的计算任务仍在队列中进行，则显示其进度
            String groupCorpNo = companyGroupInfo.getCorpNo().orElse(this.getCorpNo());
            String project = String.format("%s%s(%s)", Lang.as("财务汇总数据计算"), headIn.getString("year_"), groupCorpNo);
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            // While that queue group is in progress, the progress page replaces the report
            // entirely and no service is called.
            if (groupRecordOpt.isPresent()) {
                return SpringBean.get(QueueGroupPage.class).execute(page, groupRecordOpt.get());
            }

            DataSet dataOut;
            // Remote only when a group company picks a company other than itself; an empty choice
            // (all companies) or its own number stays local.
            boolean remote = companyGroupInfo.isGroupCorp() && !Utils.isEmpty(headIn.getString("corp_no_"))
                    && !this.getCorpNo().equals(headIn.getString("corp_no_"));
            if (remote) {
                // The token targets the selected company; a failed call shows its message on the
                // page and stops rendering.
                ServiceSign svrd = FplServices.SvrFinancialSummaryReport.search
                        .callRemote(new RemoteToken(this, headIn.getString("corp_no_")), headIn);
                if (svrd.isFail())
                    return page.setMessage(svrd.message());
                dataOut = svrd.dataOut();
                // Summary exports go through export, not exportDetail.
                exportUI(toolbar, svrd, false);
            } else {
                ServiceSign svrd = FplServices.SvrFinancialSummaryReport.search.callLocal(this, headIn);
                if (svrd.isFail())
                    return page.setMessage(svrd.message());
                dataOut = svrd.dataOut();
                exportUI(toolbar, svrd, false);
            }
            // An empty local result starts one recalculation for the year and redirects back to
            // this form; if the reload is still empty, the empty report is shown. Only year_ is
            // passed to recalculate, never corp_no_. The reload goes through the in-progress check
            // again.
            String year = headIn.getString("year_");
            // recalc_year_ holds only the last year tried, and nothing shown clears it. Viewing an
            // empty 2023, then an empty 2022, then 2023 again therefore recalculates 2023 twice.
            if (dataOut.eof() && !remote && !year.equals(buff.getString("recalc_year_"))) {
                buff.setValue("recalc_year_", year);
                // recalc_year_ is already stored before this check, so an empty year records ""
                // and only redirects with a message, without calling recalculate.
                if (Utils.isEmpty(headIn.getString("year_"))) {
                    buff.setValue("msg", Lang.as("计算年份不允许为空！"));
                    return new RedirectPage(this, getClass().getSimpleName());
                }
                ServiceSign callRemote = FplServices.SvrFinancialSummaryReport.recalculate.callLocal(this,
                        DataRow.of("year_", headIn.getString("year_")));
                // Only a failure leaves a message; a success redirects silently, and the reload
                // may then land on the progress page.
                if (callRemote.isFail()) {
                    buff.setValue("msg", callRemote.message());
                }
                return new RedirectPage(this, getClass().getSimpleName());
            } else {
                // Both layouts show the same fields; the phone layout scrolls 50 records per page.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiBlock310101 timeBlock = new VuiBlock310101(chunk);
                    timeBlock.slot0(blockStyle.getIt());
                    timeBlock.slot1(blockStyle.getRowString(Lang.as("年月"), "ym_"));
                    // The lambda runs once per rendered row and reads that row's ym_. Rows whose
                    // ym_ contains the localized total label get no link; the others link to
                    // deptDetail with the month and the selected company.
                    timeBlock.slot2(chunkStyle.getCustomString("", "", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmFinancialSummaryReport.deptDetail");
                        url.putParam("ym_", dataOut.getString("ym_"));
                        url.putParam("corp_no_", headIn.getString("corp_no_"));
                        return dataOut.getString("ym_").contains(Lang.as("合计")) ? ""
                                : String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                    }));
                    VuiBlock2101 volumeBlock = new VuiBlock2101(chunk);
                    volumeBlock.slot0(blockStyle.getRowNumber(Lang.as("吨位"), "tonnage_"));
                    volumeBlock.slot1(blockStyle.getRowNumber(Lang.as("营业收入"), "income_amount_"));
                    VuiBlock2101 costBlock = new VuiBlock2101(chunk);
                    costBlock.slot0(blockStyle.getRowNumber(Lang.as("成本"), "cost_amount_"));
                    costBlock.slot1(blockStyle.getRowNumber(Lang.as("利润"), "profit_"));

                    VuiBlock2101 balanceBlock = new VuiBlock2101(chunk);
                    balanceBlock.slot0(blockStyle.getRowNumber(Lang.as("应收款"), "cr_amount_"));
                    balanceBlock.slot1(blockStyle.getRowNumber(Lang.as("应付款"), "cp_amount_"));
                } else {
                    // The grid uses its own template id, distinct from the search form's, so their
                    // saved configurations are kept apart.
                    VuiGrid grid = new VuiGrid(page.getContent());
                    grid.setPage(new FlipMutiPage());
                    grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                    grid.dataSet(dataOut);
                    SsrGridStyleDefault gridStyle = grid.defaultStyle();
                    SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                    grid.addBlock(gridStyle.getIt()).display(0);
                    grid.addBlock(gridStyle.getString(Lang.as("年月"), "ym_", 4));
                    grid.addBlock(gridStyle.getDouble(Lang.as("吨位"), "tonnage_").align(AlginEnum.right));
                    grid.addBlock(
                            gridStyle.getDouble(Lang.as("营业收入"), "income_amount_").align(AlginEnum.right));
                    grid.addBlock(gridStyle.getDouble(Lang.as("成本"), "cost_amount_").align(AlginEnum.right));
                    grid.addBlock(gridStyle.getDouble(Lang.as("利润"), "profit_").align(AlginEnum.right));
                    grid.addBlock(gridStyle.getDouble(Lang.as("应收款"), "cr_amount_").align(AlginEnum.right));
                    grid.addBlock(gridStyle.getDouble(Lang.as("应付款"), "cp_amount_").align(AlginEnum.right));
                    // Same detail link as the phone layout, so total rows have an empty cell here
                    // too.
                    grid.addBlock(gridStyleCommon.getCustomString(Lang.as("查看"), "", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmFinancialSummaryReport.deptDetail");
                        url.putParam("ym_", dataOut.getString("ym_"));
                        url.putParam("corp_no_", headIn.getString("corp_no_"));
                        return dataOut.getString("ym_").contains(Lang.as("合计")) ? ""
                                : String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                    }, 2)).display(0);
                    // Loaded after all columns are added so the saved grid configuration applies
                    // to the full column set.
                    grid.loadConfig(this);
                }
            }
            // The link passes only year_, so recalculate runs the local service even when another
            // company is selected.
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName(Lang.as("重新计算"))
                    .setSite("FrmFinancialSummaryReport.recalculate")
                    .putParam("year_", headIn.getString("year_"));
            // The message is shown once and then blanked, so a later reload does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Adds one export link to the toolbar. isDetail picks the exportDetail endpoint over export,
     * and the link carries the id and export key of the service call that produced the shown data.
     */
    private void exportUI(UIToolbar toolbar, ServiceSign svr, boolean isDetail) {
        UISheetExportUrl exportSheet = new UISheetExportUrl(toolbar);
        UrlRecord url = exportSheet.addUrl();
        if (isDetail) {
            url.setSite("FrmFinancialSummaryReport.exportDetail");
        } else {
            url.setSite("FrmFinancialSummaryReport.export");
        }
        url.setName(Lang.as("导出到Excel"))
                .putParam("service", svr.id())
                .putParam("exportKey", svr.getExportKey());
    }

    /**
     * Hands the summary export to the Excel export queue under this form's name and export
     * endpoint, matching the links exportUI builds with isDetail false.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmFinancialSummaryReport", "FrmFinancialSummaryReport.export");
    }

    /**
     * Same as export but for deptDetail data, matching links built with isDetail true.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmFinancialSummaryReport.deptDetail",
                "FrmFinancialSummaryReport.exportDetail");
    }

    /**
     * Target of the toolbar link. An empty year_ stores an error and skips the service. Otherwise
     * the success or failure text goes into the shared buffer and the redirect lets execute
     * display it.
     */
    public IPage recalculate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName())) {
            String year = getRequest().getParameter("year_");
            if (Utils.isEmpty(year)) {
                buff.setValue("msg", Lang.as("计算年份不允许为空！"));
                return new RedirectPage(this, getClass().getSimpleName());
            }
            ServiceSign callRemote = FplServices.SvrFinancialSummaryReport.recalculate
                    .callLocal(this, DataRow.of("year_", year));
            buff.setValue("msg", callRemote.isOk() ? Lang.as("操作成功") : callRemote.message());
            return new RedirectPage(this, getClass().getSimpleName());
        }
    }

    /**
     * Month-by-department view reached from the summary's detail links. Its buffer and templates
     * are keyed separately from the main form, so its ym_ and corp_no_ do not overwrite the
     * summary's search values.
     */
    public IPage deptDetail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("明细"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("查看每月各部门的财务数据"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmFinancialSummaryReport.deptDetail")) {
            // ym_ and corp_no_ come from the detail link's parameters, resolved through this
            // page's buffer so they persist across later searches here.
            String ym = page.getValue(buff, "ym_");
            String corpNo = page.getValue(buff, "corp_no_");
            VuiForm search = new VuiForm(page.getContent());

            DataRow headIn = new DataRow();
            headIn.setValue("ym_", ym);
            headIn.setValue("corp_no_", corpNo);
            search.dataRow(headIn);
            search.strict(false);
            search.buffer(buff);
            search.action("FrmFinancialSummaryReport.deptDetail");
            search.templateId(FrmFinancialSummaryReport.class.getSimpleName() + "deptDetail");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            // Six digits are required, for example 202403 for March 2024.
            search.addBlock(formStyle.getString(Lang.as("年月"), "ym_")
                    .dialog(DialogConfig.showYMDialog())
                    .pattern("\\d{4}\\d{2}").required(true).placeholder("yyyyMM")).display(0);

            // 跨公司权限
            CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
            if (companyGroupInfo.isGroupCorp()) {
                Map<String, String> corpNoMap = new LinkedHashMap<>();
                // Unlike the summary form, the all-companies entry comes first here, then head
                // office and the other companies.
                corpNoMap.put("", Lang.as("所有公司"));
                corpNoMap.put(this.getCorpNo(), Lang.as("本部"));
                corpNoMap.putAll(DitengCommon.getCorpMap(this, this.getCorpNo()));
                search.addBlock(formStyle.getString(Lang.as("公司"), "corp_no_").toMap(corpNoMap));
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Always replaced by a service result, or the method returns early on failure.
            DataSet dataOut = new DataSet();
            // Same remote rule as execute: only a non-empty company other than the current one
            // goes through a RemoteToken.
            if (companyGroupInfo.isGroupCorp() && !Utils.isEmpty(headIn.getString("corp_no_"))
                    && !this.getCorpNo().equals(headIn.getString("corp_no_"))) {
                ServiceSign serviceSign = FplServices.SvrFinancialSummaryReport.searchDeptDetail.callRemote(
                        new RemoteToken(this, headIn.getString("corp_no_")),
                        headIn);
                if (serviceSign.isFail())
                    return page.setMessage(serviceSign.message());
                dataOut = serviceSign.dataOut();
                // Detail exports go through exportDetail.
                exportUI(toolbar, serviceSign, true);
            } else {
                ServiceSign serviceSign = FplServices.SvrFinancialSummaryReport.searchDeptDetail.callLocal(this,
                        headIn);
                if (serviceSign.isFail())
                    return page.setMessage(serviceSign.message());
                dataOut = serviceSign.dataOut();
                exportUI(toolbar, serviceSign, true);
            }

            // Phone layout: 50 records per scroll page, showing company, department and the three
            // figures per row.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 timeBlock = new VuiBlock2101(chunk);
                timeBlock.slot0(blockStyle.getIt());
                timeBlock.slot1(blockStyle.getRowString(Lang.as("年月"), "ym_"));
                VuiBlock310101 deptBlock = new VuiBlock310101(chunk);
                deptBlock.slot0(blockStyle.getRowString(Lang.as("公司"), "corp_name_"));
                deptBlock.slot1(blockStyle.getRowString(Lang.as("部门"), "dept_name_"));
                deptBlock.slot2(blockStyle.getNumber(Lang.as("吨位"), "tonnage_"));

                VuiBlock310101 figureBlock = new VuiBlock310101(chunk);
                figureBlock.slot0(blockStyle.getNumber(Lang.as("营业收入"), "income_amount_"));
                figureBlock.slot1(blockStyle.getNumber(Lang.as("成本"), "cost_amount_"));
                figureBlock.slot2(blockStyle.getNumber(Lang.as("利润"), "profit_"));
            } else {
                // Desktop grid with its own template id, so column settings are saved separately
                // from the summary grid.
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "deptDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("年月"), "ym_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("公司"), "corp_name_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("部门"), "dept_name_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("吨位"), "tonnage_").align(AlginEnum.right));
                grid.addBlock(
                        gridStyle.getDouble(Lang.as("营业收入"), "income_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble(Lang.as("成本"), "cost_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble(Lang.as("利润"), "profit_").align(AlginEnum.right));
                grid.loadConfig(this);
            }
        }
        return page;
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
