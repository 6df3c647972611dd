/*
 * Serves an inventory cost summary report and a summary by document type, plus the actions that
 * start a cost calculation, build the document-type totals and create accounting vouchers. execute
 * and stockTBTotal each build a filter form bound to a DataRow, pass that row to a
 * FinanceServices.SvrStockCost query, and show the result as cards on phones or as a grid
 * otherwise, with toolbar links to the other actions. costCalculate, createAcc and createTBTotal
 * call their service, store a result text under msg in a per-user MemoryBuffer and redirect back.
 * The page that owns that buffer key shows the text once and then clears it. execute and
 * costCalculate share the buffer keyed by the class name; stockTBTotal, createAcc and
 * createTBTotal share the one keyed with the .stockTBTotal suffix.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceItField;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.trade.other.CostTools;

@Webform(module = "McProduceCost", name = "存货成本汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-12-12")
public class FrmStockCostTotal extends CustomForm {
    /**
     * Used only by execute, to find a cost-calculation queue group that is still in progress for
     * today and this company.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Supplies the search icon for the hidden product picker and the template-config icon that
     * both grids put into their templates.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the summary report. The steps run in this order: filter form, in-progress check,
     * query, footer button and hidden picker, result view, toolbar links, flash message. If a
     * calculation group is in progress, or the query fails, it returns early and the later parts
     * are never built.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看存货成本汇总记录"));
        section1.addLine(Lang.as("成本差异率=（期末单价-标准成本）/标准成本"));

        // The buffer key is the class name alone, which is the key costCalculate writes msg under
        // before it redirects here. Any change to the key must be made in both places.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostTotal.class.getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmInitCost.js");

            // current is both the form's data row and the service input, so any field the form
            // reads ends up in the query parameters.
            DataRow current = new DataRow();
            // Defaults the cost month to one month before now, as a yyyyMM value matching the ym_
            // field pattern below.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // The 500-record limit is the value behind the maxRecord field that the custom search
            // button is given at the first search block.
            current.setValue("maxRecord", 500);

            // 过滤条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmStockCostTotal.class.getSimpleName());
            // On phones the optional filters are hidden by default. On other clients they can be
            // shown by choice and use the _pc template. The cost month alone is always forced
            // visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmStockCostTotal.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmStockCostTotal.class.getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
            // ym_ must be six digits, for example 202401-style input without a separator, and is
            // required, because the footer calculation link and both toolbar links carry it.
            search.addBlock(style.getString(Lang.as("成本年月"), "ym_")
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())
                    .required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .readonly(true)).display(display);

            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true)).display(display);

            // LinkedHashMap keeps insertion order, so the dropdown lists "all" (empty key, meaning
            // no filter) first, followed by source codes 0 to 3 in order.
            Map<String, String> partSourceMap = new LinkedHashMap<>();
            partSourceMap.put("", Lang.as("所有类别"));
            partSourceMap.put("0", Lang.as("外购件"));
            partSourceMap.put("1", Lang.as("自制件"));
            partSourceMap.put("2", Lang.as("委外件"));
            partSourceMap.put("3", Lang.as("客供件"));
            search.addBlock(style.getString(Lang.as("商品来源"), "PartSource_").toMap(partSourceMap)).display(display);

            // Only the keys 0, 1 and 2 go to the service as variance_rate_. The labels are display
            // text, and the grid's colour bands further down use their own thresholds.
            Map<String, String> varianceMap = new LinkedHashMap<>();
            varianceMap.put("", Lang.as("全部"));
            varianceMap.put("0", "0~10%");
            varianceMap.put("1", "11~30%");
            varianceMap.put("2", "30~100%");
            search.addBlock(style.getString(Lang.as("差异范围"), "variance_rate_").toMap(varianceMap)).display(display);
            search.loadConfig(this);
            search.strict(false); // 指不针对表单值的有效性作校验
            // Reading the request happens after every block and the loaded config are in place, so
            // each declared field can be picked up from the submitted values or the buffer.
            search.readAll(getRequest(), "submit");

            // 计算任务
            var project = String.format("%s%s(%s)", Lang.as("存货成本计算"), new FastDate(), getCorpNo());
            var group = sqlmqContainer.inProgress(project);
            // While such a group is in progress the queue progress page is returned in place of
            // the report, so no query runs and no grid is built.
            if (group.isPresent())
                return SpringBean.get(QueueGroupPage.class).execute(jspPage, group.get());

            // 获取查询数据
            var svr = FinanceServices.SvrStockCost.searchTotal.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // 成本计算
            var footer = jspPage.getFooter();
            // The button passes only the cost month. Choosing a product goes through the hidden
            // selectPart block below, whose confirm button calls partSubmit.
            footer.addButton(Lang.as("成本计算"), String.format("FrmStockCostTotal.costCalculate?ym=%s", current.getString("ym_")));
            // The hidden block holds a product code and name pair that showProductDialog fills.
            // The name input is read-only, and its placeholder says that leaving it empty
            // calculates every product.
            jspPage.appendContent(html -> {
                html.println("<div id='selectPart' style='display: none;'>");
                // 编号
                html.println("<div>");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("%s<input id='newPartCodeName' name='newPartCodeName'", Lang.as("商　　品："));
                html.println("readonly='readonly' placeholder='%s'/>", Lang.as("不选计算所有商品"));
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartCodeName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<button onclick='partSubmit(\"%s\")'>%s</button>", jsString(current.getString("ym_")), Lang.as("确认"));
                html.println("</div>");
            });

            // 查询数据
            if (getClient().isPhone()) {
                // Phone layout: one card per record, built from fixed slot blocks. The values
                // match the grid's, but there is no sum row and no colour banding of the variance
                // rate.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                // The detail link is built per record from the current dataOut row's ym_ and
                // part_code_.
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmStockCostDetail");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("part_code_", dataOut.getString("part_code_"));
                    return url.getUrl();
                }).text(Lang.as("明细")));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("成本年月"), "ym_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // Category text joins the three levels with hyphens, down to the deepest non-empty
                // one. For example, Class1_ X, Class2_ Y and an empty Class3_ give "X-Y". If
                // Class2_ is empty too, only X is shown.
                block3.slot0(chunkCommonStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_")))
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    else if (!Utils.isEmpty(dataOut.getString("Class2_")))
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    else
                        return String.format("%s", dataOut.getString("Class1_"));
                }));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getNumber(Lang.as("期初库存"), "init_stock_"));
                block5.slot1(chunkStyle.getNumber(Lang.as("期初单价"), "init_inup_"));
                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(chunkStyle.getNumber(Lang.as("期初金额"), "init_amount_"));
                block6.slot1(chunkStyle.getNumber(Lang.as("进货加权价"), "WAP_"));
                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                block7.slot0(chunkStyle.getNumber(Lang.as("入库数量"), "in_num_"));
                block7.slot1(chunkStyle.getNumber(Lang.as("入库金额"), "in_amount_"));
                VuiBlock2201 block8 = new VuiBlock2201(chunk);
                block8.slot0(chunkStyle.getNumber(Lang.as("出库数量"), "out_num_"));
                block8.slot1(chunkStyle.getNumber(Lang.as("出库金额"), "out_amount_"));
                VuiBlock2201 block9 = new VuiBlock2201(chunk);
                block9.slot0(chunkStyle.getNumber(Lang.as("盘盈亏数"), "num_AE_"));
                block9.slot1(chunkStyle.getNumber(Lang.as("盘盈亏额"), "amount_AE_"));
                VuiBlock2201 block10 = new VuiBlock2201(chunk);
                block10.slot0(chunkStyle.getNumber(Lang.as("报损数量"), "num_BR_"));
                block10.slot1(chunkStyle.getNumber(Lang.as("报损金额"), "amount_BR_"));
                VuiBlock2201 block11 = new VuiBlock2201(chunk);
                block11.slot0(chunkStyle.getNumber(Lang.as("调拨数量"), "num_AH_"));
                block11.slot1(chunkStyle.getNumber(Lang.as("调拨金额"), "amount_AH_"));
                VuiBlock2201 block12 = new VuiBlock2201(chunk);
                block12.slot1(chunkStyle.getNumber(Lang.as("调整金额"), "adjust_amount_"));
                block12.slot0(chunkStyle.getNumber(Lang.as("期末库存"), "stock_"));
                VuiBlock2201 block13 = new VuiBlock2201(chunk);
                block13.slot1(chunkStyle.getNumber(Lang.as("期末单价"), "inup_"));
                block13.slot0(chunkStyle.getNumber(Lang.as("期末金额"), "amount_"));
                VuiBlock2201 block14 = new VuiBlock2201(chunk);
                block14.slot0(chunkStyle.getNumber(Lang.as("标准成本"), "standard_cost_"));
                // The rate is shown with two decimals and a percent sign, so 12.345 becomes
                // "12.35%".
                block14.slot1(chunkCommonStyle.getCustomString(Lang.as("成本差异率"), "cost_variance_rate_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_variance_rate_")) + "%"));
            } else {
                // Desktop layout: a grid with the template id execute_grid, loaded with the same
                // dataOut records.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                // 字段
                var style1 = grid.defaultStyle();
                var style2 = new SsrGridStyleCommon();
                // The first column is a FinanceItField marked sum, with display 0.
                grid.addBlock(new FinanceItField().sum().width(3)).display(0);
                grid.addBlock(style1.getString(Lang.as("成本年月"), "ym_", 5, AlginEnum.center.name()));
                grid.addBlock(style1.getString(Lang.as("品牌"), "Brand_", 5));
                // Builds the same hyphen-joined category text as the phone card, from the deepest
                // non-empty level. When Class2_ and Class3_ are both empty, class1 is returned as
                // it is.
                grid.addBlock(style2.getCustomString(Lang.as("类别"), "class", () -> {
                    var class1 = dataOut.getString("Class1_");
                    var class2 = dataOut.getString("Class2_");
                    var class3 = dataOut.getString("Class3_");
                    if (Utils.isNotEmpty(class3))
                        return String.format("%s-%s-%s", class1, class2, class3);
                    else if (Utils.isNotEmpty(class2))
                        return String.format("%s-%s", class1, class2);
                    else
                        return class1;
                }, 12));
                grid.addBlock(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                grid.addBlock(style1.getString(Lang.as("单位"), "Unit_", 4, AlginEnum.center.name()));
                // Quantity and amount columns use FinanceTools2.getNumber(...).sum(). Unit prices,
                // the weighted purchase price and the standard cost are plain right-aligned number
                // fields without sum.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初库存"), "init_stock_", 6).sum());
                grid.addBlock(style1.getNumber(Lang.as("期初单价"), "init_inup_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初金额"), "init_amount_", 6).sum());
                grid.addBlock(style1.getNumber(Lang.as("进货加权价"), "WAP_", 6).align(AlginEnum.right));

                grid.addBlock(FinanceTools2.getNumber(Lang.as("入库数量"), "in_num_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("入库金额"), "in_amount_", 6).sum());

                grid.addBlock(FinanceTools2.getNumber(Lang.as("出库数量"), "out_num_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("出库金额"), "out_amount_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("盘盈亏数"), "num_AE_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("盘盈亏额"), "amount_AE_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("报损数量"), "num_BR_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("报损金额"), "amount_BR_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("调拨数量"), "num_AH_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("调拨金额"), "amount_AH_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("调整金额"), "adjust_amount_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末库存"), "stock_", 6).sum());
                grid.addBlock(style1.getNumber(Lang.as("期末单价"), "inup_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末金额"), "amount_", 6).sum());
                grid.addBlock(style1.getNumber(Lang.as("标准成本"), "standard_cost_", 6).align(AlginEnum.right));

                // Colours the variance rate by value, and the branches are tested in order. Below
                // 11 the rate is shown as plain text with two decimals, so 10.5 stays plain even
                // though it is above 10. Up to 30 it is bold on a yellow background, so 25.5
                // becomes "25.50%" highlighted. Above 30 it is bold red. The %% in the format
                // prints a literal percent sign.
                grid.addBlock(style2.getCustomString(Lang.as("成本差异率"), "cost_variance_rate_", () -> {
                    var varianceRate = dataOut.getDouble("cost_variance_rate_");
                    var text = "";
                    // 范围 0~10%
                    if (varianceRate < 11) {
                        text = Utils.formatFloat("0.00", varianceRate) + "%";
                    }
                    // 范围 11%~30%
                    else if (varianceRate > 10 && varianceRate <= 30)
                        text = String.format("<em style='background-color:yellow;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", varianceRate));
                        // 范围 大于30%
                    else if (varianceRate > 30)
                        text = String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", varianceRate));
                    return text;
                }, 6)).option("align", AlginEnum.right.name());

                // Unlike the phone card link, this detail link also passes url=FrmStockCostTotal
                // alongside the month and product code.
                grid.addBlock(style2.getCustomString(Lang.as("操作"), "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmStockCostDetail");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("part_code_", dataOut.getString("part_code_"));
                    url.putParam("url", FrmStockCostTotal.class.getSimpleName());
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("明细"));
                }, 3))
                        .display(0);
                // Each grid template receives the template-config icon under templateConfigImg
                // before the user's saved grid config is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // This link opens stockTBTotal with the month now in effect. That page has its own
            // buffer, so this is how the month carries across.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl()
                    .setName(Lang.as("按单别汇总成本"))
                    .setSite("FrmStockCostTotal.stockTBTotal")
                    .putParam("ym_", current.getString("ym_"));

            // The export link passes the id and export key of the query service that produced this
            // page's data, so exportList is tied to the query just run.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl()
                    .setSite("FrmStockCostTotal.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Shows a message left by costCalculate once, then blanks it in the buffer so a later
            // visit does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, using the class name and this method's own route. The
     * service and exportKey parameters from execute's link come with the request.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmStockCostTotal.class.getSimpleName(), "FrmStockCostTotal.exportList");
    }

    //成本计算
    public IPage costCalculate() {
        // The month comes from the footer button's ym parameter. partCode can be absent, and it is
        // passed to the service as it is.
        var ym = getRequest().getParameter("ym");
        var partCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostTotal.class.getSimpleName())) {
            // An empty month is stopped before any service call. The error goes into msg and the
            // user is sent back to the report.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本计算年月不允许为空"));
                return new RedirectPage(this, "FrmStockCostTotal");
            }
            // isTask is set to false for this call. On success the stored text says the system is
            // calculating and will send a message when it is done, so the result is not on the
            // page after the redirect.
            var svr = FinanceServices.SvrStockCost.costCalculate.callLocal(this, DataRow.of("ym_", ym, "part_code_", partCode, "isTask", false));
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("系统正在进行成本计算，处理完成后发送消息告诉您"));
            return new RedirectPage(this, "FrmStockCostTotal");
        }
    }

    /**
     * Builds the summary by document type for one month, with links to build the totals and to
     * create accounting vouchers.
     */
    public IPage stockTBTotal() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("按单别汇总成本"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按单别汇总成本，并生成待抛转凭证"));

        // 缓存控制
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostTotal.class.getSimpleName() + ".stockTBTotal")) {
            // A month already in the buffer takes priority. Only when it is empty does the page
            // default to one month before now, whereas execute always starts from that default.
            var ym = jspPage.getValue(buff, "ym_");
            DataRow current = new DataRow();
            current.setValue("ym_", Utils.isEmpty(ym) ? new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth() : ym);
            // 过滤条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmStockCostTotal.class.getSimpleName() + ".stockTBTotal");
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmStockCostTotal.class.getSimpleName() + "_stockTBTotal");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmStockCostTotal.class.getSimpleName() + "_stockTBTotal_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("成本年月"), "ym_")
                            .pattern("\\d{4}\\d{2}")
                            .placeholder("yyyyMM")
                            .dialog(DialogConfig.showYMDialog())
                            .required(true)));
            // Document-type choices come from CostTools.tbMap(). With display set as in execute,
            // the filter is hidden by default on phones.
            search.addBlock(style.getString(Lang.as("单据类别"), "tb_")
                    .toMap(CostTools.tbMap()))
                    .display(display);

            search.loadConfig(this);
            search.strict(false); // 指不针对表单值的有效性作校验
            search.readAll(getRequest(), "submit");

            // Queries with current as input. On failure the message is shown and the page returns
            // without the result view or toolbar links.
            var svr = FinanceServices.SvrStockCost.searchTBTotal.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The document number field is built from tb_no_ together with it_.
                block2.slot0(chunkCommonStyle.getTBLinkField(Lang.as("单据编号："), "tb_no_", "it_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("成本年月"), "ym_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkCommonStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_")))
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    else if (!Utils.isEmpty(dataOut.getString("Class2_")))
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    else
                        return String.format("%s", dataOut.getString("Class1_"));
                }));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber(Lang.as("入库数量"), "inNum_"));
                block6.slot1(chunkStyle.getRowNumber(Lang.as("出库数量"), "outNum_"));
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("成本单价"), "cost_inup_"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("入库成本金额"), "inAmount_"));
                VuiBlock1101 block8 = new VuiBlock1101(chunk);
                block8.slot0(chunkStyle.getRowNumber(Lang.as("出库成本金额"), "outAmount_"));
            } else {
                // 查询数据
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "stockTBTotal_grid");
                grid.dataSet(dataOut);
                // 字段
                var style1 = grid.defaultStyle();
                var style2 = new SsrGridStyleCommon();
                grid.addBlock(style1.getIt());
                grid.addBlock(style1.getString(Lang.as("成本年月"), "ym_", 3).align(AlginEnum.center));
                grid.addBlock(style1.getString(Lang.as("单据类型"), "tb_name_", 3).align(AlginEnum.center));
                grid.addBlock(style1.getNumber(Lang.as("成本数量"), "cost_num_", 5).align(AlginEnum.right));
                grid.addBlock(style1.getNumber(Lang.as("成本金额"), "cost_amount_", 5).align(AlginEnum.right));
                grid.addBlock(style1.getBoolean(Lang.as("已转否"), "to_acc_", 3));
                // The voucher column is blank when acc_no_ is empty. Otherwise it links to the
                // voucher page with "-1" appended to the number, so AB001 is opened as AB001-1.
                grid.addBlock(style2.getCustomString(Lang.as("会计凭证单号"), "acc_no_", () -> {
                    var tbNo = dataOut.getString("acc_no_");
                    if (Utils.isEmpty(tbNo))
                        return "";
                    var url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("acc_no_") + "-1");
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), tbNo);
                }, 6));
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Both actions get only the month now in effect. Their outcome comes back as msg in
            // this page's buffer after a redirect.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl()
                    .setName(Lang.as("生成会计凭证"))
                    .setSite("FrmStockCostTotal.createAcc")
                    .putParam("ym_", current.getString("ym_"));
            section.addUrl()
                    .setName(Lang.as("按单别汇总"))
                    .setSite("FrmStockCostTotal.createTBTotal")
                    .putParam("ym_", current.getString("ym_"));
            // Shows and then clears a message left by createAcc or createTBTotal, the same way
            // execute does.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes the request's ym_ to the voucher-creation service unchanged. Success stores a
     * "carrying over" notice rather than a final result, and both outcomes redirect to
     * stockTBTotal.
     */
    public IPage createAcc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostTotal.class.getSimpleName() + ".stockTBTotal")) {
            var svr = FinanceServices.SvrStockCost.createAcc.callLocal(this, DataRow.of("ym_", getRequest().getParameter("ym_")));
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("正在结转中！"));
            return new RedirectPage(this, "FrmStockCostTotal.stockTBTotal");
        }
    }

    /**
     * Builds the per-document-type totals for a month. An empty ym_ is rejected with a message
     * before the service runs, and success stores a "summary done" notice for stockTBTotal to
     * show.
     */
    public IPage createTBTotal() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostTotal.class.getSimpleName() + ".stockTBTotal")) {
            var ym = getRequest().getParameter("ym_");
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本年月不允许为空！"));
                return new RedirectPage(this, "FrmStockCostTotal.stockTBTotal");
            }
            var svr = FinanceServices.SvrStockCost.createTBTotal.callLocal(this, DataRow.of("ym_", ym));
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("汇总完成！"));
            return new RedirectPage(this, "FrmStockCostTotal.stockTBTotal");
        }
    }

    /**
     * Passes funcId straight to the parent's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        // The initial capacity is only a starting size; escaped characters grow the builder past
        // it.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
