/*
 * Serves the asset depreciation-sharing pages: a searchable summary of each asset's share totals,
 * a monthly depreciation accrual run, one asset's share history, a share search by month and
 * department, and an Excel export. Each page method builds a UICustomPage and keeps its inputs in
 * a per-user MemoryBuffer keyed by its own route name. It calls a finance service with those
 * inputs and renders the returned DataSet as a 50-row scrolling card list on phones or as a paged
 * DataGrid on other clients. The summary page links to the other pages by site name, passing
 * assetNo as a URL parameter. The accrual page passes its result message across its own redirect
 * through the buffer.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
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
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form in module pa under the management-report menu group and requires the
 * ware.base.manage permission; prototype scope makes Spring create a new instance on every lookup,
 * so per-request state in CustomForm is not shared between requests.
 */
@Webform(module = "pa", name = "分摊总表查询", group = MenuGroupEnum.管理报表)
@Description("查看资产分摊总记录,可进行每月分摊作业")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-05")
public class FrmWareShareTotal extends CustomForm {

    /**
     * Summary page: reads the filters (search text, department, closed status) into a VuiForm,
     * passes the form's row to SvrWareInfo.wareShareTotal, and renders the result with a total of
     * the amount already shared. If the call fails, only the message is shown: no list, total,
     * links or export button are built.
     */
    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("分摊总表查询"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看资产分摊总记录"));

        // The buffer key is this form's own name, so search values kept here stay separate from
        // the buffers of the sub-pages, each of which uses its full route as key;
        // try-with-resources closes it on the early return as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareShareTotal")) {
            var form = new VuiForm(jspPage.getContent());
            form.action("FrmWareShareTotal");
            form.buffer(buff);
            form.strict(false);
            form.templateId(FrmWareShareTotal.class.getSimpleName() + "_execute_search");

            // 搜索布局
            var style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("资产搜索"), "searchText")));
            form.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_",
                    new String[] { DialogConfig.showDepartmentDialog() })); // 部门查询
            // Finish_ filter values: an empty string means all records, "0" open ones and "1"
            // closed ones; the chosen value reaches the service unchanged through the form's data
            // row.
            form.addBlock(style.getString(Lang.as("结案状态"), "Finish_").toMap("", Lang.as("全部")).toMap("0", Lang.as("未结案"))
                    .toMap("1", Lang.as("已结案")));
            form.loadConfig(this);

            // 查询参数
            form.readAll(getRequest(), "submit");
            // readAll on the line above has already filled form.dataRow() from the request, so the
            // service sees the submitted filters; swapping these two steps would query with stale
            // or empty values.
            var svr = FinanceServices.SvrWareInfo.wareShareTotal.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // dataOut is shared by both layouts, by the URL lambdas and by the sum below, so its
            // rows must not be replaced after this point.
            var dataOut = svr.dataOut();

            // 如果是手机端
            if (getClient().isPhone()) {
                // Phone layout: each VuiBlock2101 puts two fields on one card row, and
                // ScrollMutiPage shows 50 records per page.
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_").hideTitle(true));
                var block21 = new VuiBlock2101(chunk);
                // The lambda reads AssetNo_ from dataOut's current record when it runs, so each
                // link points at the asset on the row being rendered and opens its card edit page.
                block21.slot0(chunkStyle.getRowString(Lang.as("资产编号"), "AssetNo_").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify");
                    url.putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));
                block21.slot1(chunkStyle.getRowString(Lang.as("部门"), "DeptName"));
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("总金额"), "Amount_"));
                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("使用寿命"), "Month_"));
                // Links the used-months figure to this form's wareShareDetail page for the same
                // asset; that page picks up assetNo from the request.
                block4.slot1(chunkStyle.getRowNumber(Lang.as("已使用寿命"), "ShareMonth_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareShareTotal.wareShareDetail");
                    url.putParam("assetNo", dataOut.getString("AssetNo_"));
                    return url.getUrl();
                }));
                var block5 = new VuiBlock2101(chunk);
                // Type_ and Source_ are numeric codes shown through ordered label lists, two
                // methods for Type_ and three origins for Source_; a code outside the list has no
                // label.
                block5.slot0(
                        chunkStyle.getRowNumber(Lang.as("摊提类别(折旧方法)"), "Type_").toList(new String[] { Lang.as("默认折旧"), Lang.as("平均折旧") }));
                block5.slot1(
                        chunkStyle.getRowNumber(Lang.as("资料来源"), "Source_").toList(new String[] { Lang.as("原值"), Lang.as("残值"), Lang.as("改良") }));
                var block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber(Lang.as("结案否"), "Finish_").toList(new String[] { Lang.as("未结案"), Lang.as("已结案") }));
                block6.slot1(chunkStyle.getRowString(Lang.as("结案年月"), "FinishYM_"));
                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowString(Lang.as("当前分摊月份"), "ShareDate_"));
                block7.slot1(chunkStyle.getRowString(Lang.as("开始分摊月份"), "StartShare_"));
                var block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowString(Lang.as("入账日期"), "BuyDate_"));
                block8.slot1(chunkStyle.getRowNumber(Lang.as("月折旧率(%)"), "MonthlyDepreciationRate"));
                var block9 = new VuiBlock2101(chunk);
                block9.slot0(chunkStyle.getRowNumber(Lang.as("期初原值"), "OriginalValue_"));
                block9.slot1(chunkStyle.getRowNumber(Lang.as("期初累计折旧"), "OriginalDeprecationAmount_"));
                var block10 = new VuiBlock2101(chunk);
                block10.slot0(chunkStyle.getRowNumber(Lang.as("期初净值"), "OriginalBalance"));
                block10.slot1(chunkStyle.getRowNumber(Lang.as("本期折旧额"), "AmountMonth"));
                var block111 = new VuiBlock2101(chunk);
                block111.slot0(chunkStyle.getRowNumber(Lang.as("本年折旧额"), "AmountYear_"));
                block111.slot1(chunkStyle.getRowNumber(Lang.as("期末原值"), "EndValue"));
                var block12 = new VuiBlock2101(chunk);
                block12.slot0(chunkStyle.getRowNumber(Lang.as("期末累计折旧"), "EndAmount"));
                block12.slot1(chunkStyle.getRowNumber(Lang.as("期末净值"), "EndBalance"));
            } else {
                // Desktop layout: a DataGrid with FlipMutiPage paging over the same dataOut, with
                // one column per field in the order created below.
                var grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid); // 单序
                // 资产编号
                var col14 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 12);
                // createUrl gets the row being drawn as record, so each asset number links to its
                // own card edit page.
                col14.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify")
                        .putParam("assetNo", record.getString("AssetNo_")));
                // 部门
                new StringField(grid, Lang.as("部门"), "DeptName", 8);
                // 资产名称
                var col1 = new StringField(grid, Lang.as("资产名称"), "WareName_", 8);
                col1.setShortName("").setReadonly(true);
                // 型号
                var col16 = new StringField(grid, Lang.as("型号"), "WareSpec_", 10);
                col16.setReadonly(true);
                // 单序
                new StringField(grid, Lang.as("单序"), "It_", 5);
                // 总金额
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 8);
                // 已摊金额
                new DoubleField(grid, Lang.as("已摊金额"), "CountAmount_", 8);
                // 使用寿命
                new DoubleField(grid, Lang.as("使用寿命"), "Month_", 8);
                // 已使用寿命
                var col5 = new DoubleField(grid, Lang.as("已使用寿命"), "ShareMonth_", 8);
                // Same drill-down as on phones: the used-months cell opens wareShareDetail with
                // the row's AssetNo_ as assetNo.
                col5.createUrl((Record, url) -> {
                    url.setSite("FrmWareShareTotal.wareShareDetail");
                    url.putParam("assetNo", Record.getString("AssetNo_"));
                });
                // RadioField turns the numeric code into the label at that position, using the
                // same label order as the phone list so both layouts agree.
                var col2 = new RadioField(grid, Lang.as("摊提类别(折旧方法)"), "Type_", 8);
                col2.add(Lang.as("默认折旧"), Lang.as("平均折旧")); // 摊提类别
                var col3 = new RadioField(grid, Lang.as("资料来源"), "Source_", 8);
                col3.add(Lang.as("原值"), Lang.as("残值"), Lang.as("改良")); // 资料来源
                var col4 = new RadioField(grid, Lang.as("结案否"), "Finish_", 8);
                col4.add(Lang.as("未结案"), Lang.as("已结案")); // 结案否
                // 结案年月
                new StringField(grid, Lang.as("结案年月"), "FinishYM_", 8);
                // 当前分摊月份
                new StringField(grid, Lang.as("当前分摊月份"), "ShareDate_", 8);
                // 开始分摊月份
                new StringField(grid, Lang.as("开始分摊月份"), "StartShare_", 8);
                // 入账日期
                new DateField(grid, Lang.as("入账日期"), "BuyDate_", 15);
                // 月折旧率(%)
                new DoubleField(grid, Lang.as("月折旧率(%)"), "MonthlyDepreciationRate", 9);
                // 期初原值
                new DoubleField(grid, Lang.as("期初原值"), "OriginalValue_", 8);
                // 期初累计折旧
                new DoubleField(grid, Lang.as("期初累计折旧"), "OriginalDeprecationAmount_", 9);
                // 期初净值
                new DoubleField(grid, Lang.as("期初净值"), "OriginalBalance", 8);
                // 本期折旧额
                new DoubleField(grid, Lang.as("本期折旧额"), "AmountMonth", 9);
                // 本年折旧额
                new DoubleField(grid, Lang.as("本年折旧额"), "AmountYear_", 9);
                // 期末原值
                new DoubleField(grid, Lang.as("期末原值"), "EndValue", 8);
                // 期末累计折旧
                new DoubleField(grid, Lang.as("期末累计折旧"), "EndAmount", 9);
                // 期末净值
                new DoubleField(grid, Lang.as("期末净值"), "EndBalance", 8);
            }
            // SumRecord adds up only the registered CountAmount_ field over every row of dataOut,
            // not just the page on screen; run() must be called before reading the total.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CountAmount_").run();

            // Url链接
            var section2 = new UISheetUrl(toolbar);
            // Toolbar links to the month/department search and to the accrual page, both served by
            // this form, and to the asset list.
            section2.addUrl().setName(Lang.as("分摊信息查询")).setSite("FrmWareShareTotal.searchWareShareDetail");
            section2.addUrl().setName(Lang.as("计提本月折旧")).setSite("FrmWareShareTotal.shareProcess");
            // The asset list opens in a new browser window because of the _blank target.
            section2.addUrl().setName(Lang.as("固定资产清单")).setSite("FrmWareShareList").setTarget("_blank");

            // 合计
            var section3 = new UISheetLine(toolbar);
            // Shows the total amount already shared, taken from the SumRecord filled above.
            new StrongItem(section3).setName(Lang.as("已分摊金额汇总")).setValue(sum.getDouble("CountAmount_"));

            // 导出操作按钮
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key from this query's result, so
            // the export request can identify the query that produced this page.
            section4.addUrl().setSite("FrmWareShareTotal.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    // 按月执行分摊作业
    public IPage shareProcess() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareShareTotal", Lang.as("分摊总表查询"));
        header.setPageTitle(Lang.as("计提本月折旧"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("按月执行进行分摊作业"));

        // Its own buffer key keeps the chosen month and the pending message separate from the
        // summary page's filters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareShareTotal.shareProcess")) {
            var form = jspPage.createForm();
            form.setAction("FrmWareShareTotal.shareProcess");

            var footer = jspPage.getFooter();
            // The footer button submits this form by its id with the value 'modify'; the check
            // below looks only at whether opera is present, not at its value.
            footer.addButton(Lang.as("立即执行"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            var fdDate = new StringField(form, Lang.as("年月"), "YM_");
            fdDate.setPlaceholder("yyyyMM");
            // Requires six digits, year then month, for example 202402.
            fdDate.setPattern("\\d{4}\\d{2}");
            fdDate.setDialog(DialogConfig.showYMDialog());
            // Defaults the field to one month before today, so in January it proposes December of
            // the year before; it is set before readAll so a submitted or stored value replaces
            // it.
            form.current().setValue(fdDate.getField(), new Datetime().inc(Datetime.DateType.Month, -1).format("yyyyMM"));
            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // Reads the month through the page helper with the buffer, so a value submitted
                // with the form is used for the accrual.
                String ym = jspPage.getValue(buff, "YM_");
                LocalService svr2 = new LocalService(this, FinanceServices.SvrShareDetailFinish.updateShareDetail.id());
                DataRow headIn = svr2.dataIn().head();
                headIn.setValue("YM_", ym);
                // On failure the service message is shown and the method returns before the
                // toolbar links are added; nothing is written to the buffer.
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // The success message goes into the buffer because the redirect below starts a new
                // request, and the page can only show it from there.
                buff.setValue("msg", String.format(Lang.as("计提折旧年月 %s 执行成功！"), ym));
                // Redirecting after a successful run means that reloading the result page issues a
                // plain request and does not run the accrual again.
                return new RedirectPage(this, "FrmWareShareTotal.shareProcess");
            }

            // Url链接
            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("分摊信息查询")).setSite("FrmWareShareTotal.searchWareShareDetail");
            section2.addUrl().setName(Lang.as("固定资产清单")).setSite("FrmWareShareList").setTarget("_blank");

            // Shows the stored message once and then clears it, so later visits do not repeat it;
            // comparing against "" keeps a null value from throwing.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 查看资产分摊明细
    public IPage wareShareDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareShareTotal", Lang.as("分摊总表查询"));
        header.setPageTitle(Lang.as("分摊明细"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看资产分摊明细记录"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareShareTotal.wareShareDetail")) {
            String assetNo = jspPage.getValue(buff, "assetNo");

            var svr = FinanceServices.SvrWareInfo.wareShareDetail.callLocal(this,
                    DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The search area here only shows the asset's name and model as read-only fields; it
            // has no filter inputs.
            var form = jspPage.createSearch(buff);
            form.setSearchTitle(Lang.as("资产信息"));
            // 资产名称
            new StringField(form, Lang.as("资产名称"), "WareName_").setReadonly(true);
            // 型号
            new StringField(form, Lang.as("型号"), "WareSpec_").setReadonly(true);

            // 展示数据
            DataSet dataOut = svr.dataOut();
            // The header fields are filled from dataOut's current record right after the call, so
            // they show the name and model of whatever row the cursor is on.
            form.setRecord(dataOut.current()); // 主表

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt()); // 单序
                block1.slot1(chunkStyle.getString(Lang.as("年月"), "YearMonth_").hideTitle(true));

                // VuiBlock1101 gives the voucher number a card row to itself, while the
                // VuiBlock2201 rows below place two fields side by side.
                var block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle.getRowString(Lang.as("凭证单号"), "AccNo_")); // 凭证单号

                var block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString(Lang.as("资产科目"), "FAAccName")); // 资产科目
                block5.slot1(chunkStyle.getString(Lang.as("折旧科目"), "CrAccName")); // 折旧科目

                var block6 = new VuiBlock2201(chunk);
                block6.slot0(chunkStyle.getString(Lang.as("费用科目"), "DrAccName")); // 费用科目
                block6.slot1(chunkStyle.getString(Lang.as("部门"), "DeptName_")); // 部门

                var block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowNumber(Lang.as("金额"), "Amount_")); // 金额
                block8.slot1(
                        chunkStyle.getRowNumber(Lang.as("每月累计折旧"), "AccumulatedMonthlyDepreciation")); // 每月累计折旧

                var block9 = new VuiBlock2101(chunk);
                // Status_ uses a two-label list for not effective and effective; Trans_ is a
                // boolean shown as carried forward or not carried forward.
                block9.slot0(
                        chunkStyle.getRowNumber(Lang.as("计提折旧"), "Status_").toList(new String[] { Lang.as("未生效"), Lang.as("已生效") })); // 计提折旧
                block9.slot1(
                        chunkStyle.getRowBoolean(Lang.as("结转"), "Trans_").trueText(Lang.as("已结转")).falseText(Lang.as("未结转"))); // 结转
            } else {
                var grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid); // 单序
                // 年月
                new StringField(grid, Lang.as("年月"), "YearMonth_", 3);
                // 资产科目
                new StringField(grid, Lang.as("资产科目"), "FAAccName", 5);
                // 折旧科目
                new StringField(grid, Lang.as("折旧科目"), "CrAccName", 5);
                // 费用科目
                new StringField(grid, Lang.as("费用科目"), "DrAccName", 5);
                // 部门
                new StringField(grid, Lang.as("部门"), "DeptName_", 4);
                // 金额
                new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
                // 每月累计折旧
                new DoubleField(grid, Lang.as("每月累计折旧"), "AccumulatedMonthlyDepreciation");
                var col2 = new RadioField(grid, Lang.as("计提折旧"), "Status_", 3);
                col2.add(Lang.as("未生效"), Lang.as("已生效")); // 计提折旧

                // 结转
                var col5 = new BooleanField(grid, Lang.as("结转"), "Trans_", 3);
                // The first text is shown for true and the second for false, matching the phone
                // layout's trueText and falseText.
                col5.setBooleanText(Lang.as("已结转"), Lang.as("未结转"));
                // 凭证单号
                new StringField(grid, Lang.as("凭证单号"), "AccNo_", 3);
            }

            // 合计
            var section2 = new UISheetLine(toolbar);
            // Debit, credit and amount totals come from the head of the service result rather than
            // being added up here; the count is dataOut.size(), every returned row.
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("借方汇总"))
                    .setValue(dataOut.head().getDouble("DrAmount"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("贷方汇总"))
                    .setValue(dataOut.head().getDouble("CrAmount"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总笔数")).setValue(dataOut.size());
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总金额"))
                    .setValue(dataOut.head().getDouble("Amount_"));
        }
        return jspPage;
    }

    // 根据年月、部门查询分摊信息
    public IPage searchWareShareDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareShareTotal", Lang.as("分摊总表查询"));
        header.setPageTitle(Lang.as("分摊信息查询"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据年月、部门查询分摊信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareShareTotal.searchWareShareDetail")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            var search = new VuiForm(jspPage.getContent());
            // A new DataRow starts every request empty, so only the default below, the buffer and
            // the request supply the filter values.
            search.action("FrmWareShareTotal.searchWareShareDetail").buffer(buff).dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchWareShareDetail_search");

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString(Lang.as("年月"), "YearMonth_")
                            .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                            .dialog(DialogConfig.showYMDialog())));
            // Defaults YearMonth_ to the previous month, for example December when the current
            // month is January; readAll runs later, so a submitted month overrides it.
            search.dataRow().setValue("YearMonth_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
            search.addBlock(formStyle.getCodeName(Lang.as("部门查询"), "DeptCode_", // 部门查询
                    new String[] { DialogConfig.showDepartmentDialog() }).placeholder(Lang.as("请点击获取部门")));
            search.loadConfig(this);

            // 查询条件
            search.readAll(getRequest(), "submit");

            var svr = new LocalService(this, FinanceServices.SvrWareInfo.searchWareShareDetail.id());
            // copyValues moves every field of the search row into the service head, so any block
            // added to the form is sent as a filter too.
            svr.dataIn().head().copyValues(search.dataRow());
            // On failure only the message is shown, and the method returns before the list and
            // totals are built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt()); // 单序
                block11.slot1(chunkStyle.getString(Lang.as("年月"), "YearMonth_").hideTitle(true));
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("资产名称"), "WareName_")); // 资产名称
                block2.slot1(chunkStyle.getRowString(Lang.as("型号"), "WareSpec_")); // 型号

                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber(Lang.as("金额"), "Amount_")); // 金额
                block3.slot1(chunkStyle.getString(Lang.as("折旧科目代码"), "CrAccName")); // 折旧科目代码

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowBoolean(Lang.as("结转"), "Trans_").trueText(Lang.as("已结转"))
                        .falseText(Lang.as("未结转"))); // 结转
                block4.slot1(chunkStyle.getRowString(Lang.as("凭证单号"), "AccNo_")); // 凭证单号

                var block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString(Lang.as("费用科目代码"), "DrAccName")); // 费用科目代码
                // Status_ is a numeric code shown through a two-label list, the same one the
                // desktop RadioField uses.
                block5.slot1(
                        chunkStyle.getNumber(Lang.as("摊提类别(折旧方法)"), "Status_").toList(new String[] { Lang.as("未生效"), Lang.as("已生效") })); // 摊提类别(折旧方法)

                var block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString(Lang.as("部门"), "DeptName_")); // 部门
            } else {
                var grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid); // 单序

                // 资产名称
                new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                // 型号
                new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                // 部门
                new StringField(grid, Lang.as("部门"), "DeptName_", 6);
                // 年月
                new StringField(grid, Lang.as("年月"), "YearMonth_", 3);
                // 金额
                new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
                // 折旧科目代码
                new StringField(grid, Lang.as("折旧科目代码"), "CrAccName", 6);
                // 费用科目代码
                new StringField(grid, Lang.as("费用科目代码"), "DrAccName", 6);
                // 摊提类别(折旧方法)
                var col2 = new RadioField(grid, Lang.as("摊提类别(折旧方法)"), "Status_", 3);
                col2.add(Lang.as("未生效"), Lang.as("已生效"));
                // 结转
                var col5 = new BooleanField(grid, Lang.as("结转"), "Trans_", 3);
                col5.setBooleanText(Lang.as("已结转"), Lang.as("未结转"));
                // 凭证单号
                new StringField(grid, Lang.as("凭证单号"), "AccNo_", 3);
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                // The unnamed blank cell sits under the first column so the remark starts below
                // the second column.
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 12);
                // 重新设置列宽
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // 显示设定
                grid.setBeforeOutput(line -> {
                    var record = line.dataSet();
                    String remark = record.getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // 合计
            double totalAmount = 0;
            // first() rewinds the fetch position, and each fetch() moves to the next record, so
            // the loop adds Amount_ from every row. For example, rows of 120.5 and 79.5 give
            // 200.0.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
            }
            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Shows the total of Amount_ added up above.
            new StrongItem(section2).setName(Lang.as("分摊总数")).setValue(totalAmount);

            // form信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public IPage export() throws WorkingException {
        var exportExcelQueue = new ExportExcelQueue(this);
        return exportExcelQueue.export("FrmWareShareTotal", "FrmWareShareTotal.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
