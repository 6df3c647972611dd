/*
 * Builds a report page that lists in-process production cost rows for one cost month and lets the
 * user drill into the documents behind each transferred amount. execute reads a search form, calls
 * the searchDetail service, and renders the rows as mobile cards on phones or as a summed grid
 * elsewhere. Amount cells in the transfer-in and transfer-out columns link to detailBA, procDetail
 * or outDetail, passing the row's ym, tbNo and it values. Each drill-down method rebuilds those
 * three values from its own memory buffer, stops with a message if any is empty, and calls its own
 * service. exportList hands the service id and export key placed on the toolbar link to an Excel
 * export queue.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form in the McProduceCost module under the management-report menu group, and
 * only reachable by users holding the acc.product.cost permission. Prototype scope gives each
 * request a fresh form instance, so the per-request page and buffer objects built inside the
 * methods are never shared between callers.
 */
@Webform(module = "McProduceCost", name = "在制成本明细表", group = MenuGroupEnum.管理报表)
@Permission(value = {"acc.product.cost"})
@Component
@Scope("prototype")
public class FrmStockPartDetail extends CustomForm {

    // Supplies the template-configuration icon that every grid in this form puts into its
    // templates under the key templateConfigImg.
    @Autowired
    private ImageConfig imageConfig;

    // Main report page. Shows the help text, runs the search form, queries the detail service with
    // the form's row, and renders either cards or a grid depending on the client. Any failure from
    // the service replaces the report with the service's message. The method returns early in that
    // case, so the export link and totals are not added.
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // An optional url request parameter becomes a back link in the header. With no such
        // parameter the header gets no return menu.
        String srcUrl = super.getRequest().getParameter("url");
        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, Lang.as("返回上级页面"));
        }
        // The toolbar is created before the try block because the help section, the export link
        // and the phone totals are all attached to it at different points below.
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查看在制产品成本的明细记录"));
        }

        // The buffer key is the user code plus this class's simple name, so search values and
        // messages persist per user for this page only. try-with-resources closes the buffer on
        // every exit path, including the early return after a failed query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockPartDetail.class.getSimpleName())) {
            DataRow current = new DataRow();
            // The cost month defaults to the month before today in yyyyMM form. For example, a
            // request in March 2024 starts with 202402. Values the user submitted, or those held
            // in the buffer, replace this default when readAll runs.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Caps the number of rows the detail service is asked to return. The value travels to
            // the service in the same row as the filters.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            // The form reads from and writes back to the buffer, posts to this form, and edits the
            // same current row that is later passed to the service. strict(false) relaxes the
            // form's field checking so the extra maxRecord key can sit in the row without its own
            // block.
            search.buffer(buff).action(FrmStockPartDetail.class.getSimpleName()).dataRow(current).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            {
                SsrFormStyleExtends formStyleCommon = new SsrFormStyleExtends();

                // The cost month is a required year-month picker whose input must match six
                // digits. The search button is built around it together with maxRecord, so the
                // record limit is tied to the search action.
                search.addBlock(formStyleCommon.getCustomSearchButton(style.getDate(Lang.as("成本年月"), "ym_")
                        .setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true), "maxRecord"));
                // On phones the optional filters start hidden, while on other clients the user can
                // choose to show them. The template id also differs by client, so each layout
                // keeps its own saved form configuration.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                // The department filter is always shown regardless of client, unlike the process,
                // order-number and product filters that follow.
                search.addBlock(style.getCodeName(Lang.as("部门名称"), "dept_code_",
                        new String[]{DialogConfig.showDepartmentDialog()})).display(ViewDisplay.强制显示.ordinal());
                search.addBlock(style.getCodeName(Lang.as("制程名称"), "proc_code_", new String[]{DialogConfig.showBOMProcessDialogDialog()})).display(display);
                search.addBlock(style.getString(Lang.as("订单单号"), "tb_no_")).display(display);
                search.addBlock(style.getString(Lang.as("生产商品"), "part_code_")).display(display);
            }
            // Saved configuration is loaded before readAll so the request values, read when the
            // submit parameter is present, take effect on top of it. The current row then holds
            // the final filter values for the service call.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

// 程序主体 main
            // 查询DB
            ServiceSign svr = FinanceServices.SvrStockPart.searchDetail.callLocal(this, current);
            // On failure the message comes from the service's output dataset. The page is returned
            // with just the header, help text and search form.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // dataOut is the row set every card, grid column and link lambda below reads from. The
            // lambdas capture this variable and read its current record when they are invoked.
            DataSet dataOut = svr.dataOut();

            // 导出Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link targets exportList and carries the service id and export key of this
            // same query. This lets the export reproduce the rows just fetched instead of
            // re-reading the search form.
            exportSection.addUrl()
                    .setSite("FrmStockPartDetail.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // 根据不同客户端的配置，进行相应的显示
            if (this.getClient().isPhone()) {
                // On phones each result row is rendered as a stack of blocks in a chunk.
                // strict(false) again relaxes field checking for the field names used in the
                // blocks.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    //商品
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // The first block pairs the row sequence indicator with the product's
                    // description and specification, shown without a title.
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                }
                {
                    //成本年月、部门
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("成本年月"), "ym_"));
                    block.slot1(chunkStyle.getString(Lang.as("部门名称"), "dept_name_"));
                }
                {
                    //制程、订单号
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("制程名称"), "proc_name_"));
                    // The order number is shown as a link built from tb_no_ together with the line
                    // number in it_.
                    block.slot1(chunkCommonStyle.getTBLinkField(Lang.as("订单单号"), "tb_no_", "it_"));
                }
                {
                    //单位
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                }
                {
                    //期初材料、期初人工
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("期初材料"), "init_material_cost_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("期初人工"), "init_labor_cost_"));
                }
                {
                    //期初制费、期初其他
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("期初制费"), "init_make_cost_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("期初其他"), "init_other_cost_"));
                }
                {
                    //转入材料、转入人工
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    // Transfer-in material drills into the material-requisition page detailBA. The
                    // lambda reads ym_, tb_no_ and it_ from dataOut when the renderer calls it,
                    // not when the block is built. Those are the three values detailBA refuses to
                    // run without.
                    block.slot0(chunkStyle.getNumber(Lang.as("转入材料"), "in_material_cost_")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("FrmStockPartDetail.detailBA");
                                url.putParam("ym", dataOut.getString("ym_"));
                                url.putParam("tbNo", dataOut.getString("tb_no_"));
                                url.putParam("it", dataOut.getString("it_"));
                                return url.getUrl();
                            }));
                    // Transfer-in labor, and the make and other costs below it, all drill into the
                    // same procDetail page. That page shows the labor-and-overhead allocation
                    // lines for the order line.
                    block.slot1(chunkStyle.getNumber(Lang.as("转入人工"), "in_labor_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.procDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                }
                {
                    //转入制费、转入其他
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    // Same target and parameters as the labor link above. Only the displayed field
                    // differs.
                    block.slot0(chunkStyle.getNumber(Lang.as("转入制费"), "in_make_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.procDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    // Same target and parameters as the labor link above. Only the displayed field
                    // differs.
                    block.slot1(chunkStyle.getNumber(Lang.as("转入其他"), "in_other_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.procDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                }
                {
                    //转出材料、转出人工
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    // All four transfer-out amounts link to outDetail, the stock-in listing for
                    // the order line, using the same ym, tbNo and it parameters.
                    block.slot0(chunkStyle.getNumber(Lang.as("转出材料"), "out_material_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    block.slot1(chunkStyle.getNumber(Lang.as("转出人工"), "out_labor_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                }
                {
                    //转出制费、转出其他
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("转出制费"), "out_make_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    block.slot1(chunkStyle.getNumber(Lang.as("转出其他"), "out_other_cost_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                }
                {
                    //期末材料、期末人工
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    // Opening and closing amounts have no link, so only the transferred amounts
                    // can be drilled into.
                    block.slot0(chunkStyle.getNumber(Lang.as("期末材料"), "end_material_cost_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("期末人工"), "end_labor_cost_"));
                }
                {
                    //期末制费、期末其他
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("期末制费"), "end_make_cost_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("期末其他"), "end_other_cost_"));
                }
            } else {
                // Non-phone clients get one grid row per record. Every amount column is summed,
                // and the columns below follow the same order as the phone blocks.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // The grid template id is the class name joined directly to execute_grid. It keys
                // the saved grid configuration loaded at the end of this branch.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                {
                    // The sequence column with sum() enabled gives the grid its totals row. The
                    // width of 3 keeps this column narrow.
                    grid.addBlock(FinanceTools2.getIt().sum().width(3));
                    grid.addBlock(gridStyle.getString(Lang.as("成本年月"), "ym_", 5).align(AlginEnum.center));
                    grid.addBlock(gridStyle.getString(Lang.as("部门名称"), "dept_name_", 12));
                    grid.addBlock(gridStyle.getString(Lang.as("制程名称"), "proc_name_", 5).align(AlginEnum.center));
                    // The order-number cell is a link built by FinanceTools from the current row's
                    // tb_no_ and it_ when the cell is rendered.
                    grid.addBlock(gridCommonStyle.getCustomString(Lang.as("订单单号"), "tb_no_", () -> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_")), 10));
                    grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                    grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 4).align(AlginEnum.center));
                    // Each opening amount is summed so the footer shows the period total per cost
                    // element.
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期初材料"), "init_material_cost_", 8).sum());
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期初人工"), "init_labor_cost_", 8).sum());
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期初制费"), "init_make_cost_", 8).sum());
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期初其他"), "init_other_cost_", 8).sum());
                    // The same detailBA drill-down as the phone card. The link parameters come
                    // from the row being rendered.
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转入材料"), "in_material_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.detailBA");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    // Labor, make and other transfer-in columns link to procDetail.
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转入人工"), "in_labor_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.procDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转入制费"), "in_make_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.procDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转入其他"), "in_other_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.procDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    // Every transfer-out column links to outDetail.
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转出材料"), "out_material_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转出人工"), "out_labor_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转出制费"), "out_make_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("转出其他"), "out_other_cost_", 8).sum().url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockPartDetail.outDetail");
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        url.putParam("it", dataOut.getString("it_"));
                        return url.getUrl();
                    }));
                    // Closing amounts are summed but not linked.
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期末材料"), "end_material_cost_", 8).sum());
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期末人工"), "end_labor_cost_", 8).sum());
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期末制费"), "end_make_cost_", 8).sum());
                    grid.addBlock(FinanceTools2.getNumber(Lang.as("期末其他"), "end_other_cost_", 8).sum());
                    // Adds the template-configuration icon to every grid template map so the
                    // rendered grid can offer its configuration entry point.
                    grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                }
                // Loaded after all columns are added, so saved settings apply to the full column
                // set.
                grid.loadConfig(this);
            }
            // On phones the cards have no footer row, so a totals line is added to the toolbar
            // instead.
            if (this.getClient().isPhone()) {
                // 合计已领用数量和金额
                SumRecord sr = new SumRecord(dataOut);
                // SumRecord totals each listed field over all rows of dataOut. run() must be
                // called before reading the totals with getDouble.
                sr.addField("init_ba_num_", "init_ba_amount_", "ba_num_", "amount_", "end_ba_num_", "end_ba_amount_", "in_amount_").run();

                {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption(Lang.as("数据合计"));
                    // Only the requisition quantity and amount totals are displayed, although the
                    // other listed fields are also summed.
                    new StrongItem(section).setName(Lang.as("领料数量")).setValue(sr.getDouble("ba_num_"));
                    new StrongItem(section).setName(Lang.as("领料金额")).setValue(sr.getDouble("amount_"));
                }
            }

            // A message left in this page's buffer is shown once on this render.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Clearing it after display stops the same message from reappearing on the next
                // load of the page.
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出表格
     *
     * @throws WorkingException
     */
    public IPage exportList() throws WorkingException {
        // Hands export to the Excel queue under this form's name, with exportList as the handling
        // endpoint. It relies on the service and exportKey parameters placed on the export link in
        // execute.
        return new ExportExcelQueue(this).export("FrmStockPartDetail", "FrmStockPartDetail.exportList");
    }

    /**
     * 领料明细
     */
    public IPage detailBA() throws DataValidateException {
        // Material-requisition detail for one order line in one cost month, opened from the
        // transfer-in material amount. It validates the three link parameters, turns the month
        // into a date range, and shows matching requisition lines with quantity, weighted purchase
        // price and amount.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("领料明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        { //帮助说明
            section.addLine(Lang.as("领料明细列表"));
        }
        // The buffer key is suffixed with .detailBA, so its stored tbNo, it and ym values are kept
        // apart from the main report's search state.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockPartDetail.class.getSimpleName() + ".detailBA")) {
            // The three values are read through the page with this buffer. The link from execute
            // supplies them under the parameter names ym, tbNo and it.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String ym = jspPage.getValue(buff, "ym");
            // The checks run in the order order number, line number, month. The first empty one
            // returns the page with just that message and no form or query.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("订单单号不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("订单单序不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }
            // This row is both the form's data and the service's query. The order number and line
            // number are fixed by the link, and the user can only add the document-number and
            // department filters.
            DataRow current = new DataRow();
            // The month becomes a range from its first to its last day. For a ym in February 2024,
            // the range runs from the 1st to the 29th. The end value is converted with toFastDate
            // so both bounds are dates.
            current.setValue("TBDate_From", new FastDate(ym).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            current.setValue("OrdNo_", tbNo);
            current.setValue("OrdIt_", it);

            // The form posts back to detailBA and shares the buffer, so a resubmit keeps the same
            // order line and month.
            VuiForm format = new VuiForm(jspPage.getContent());
            format.action("FrmStockPartDetail.detailBA").dataRow(current).buffer(buff);
            format.templateId(FrmStockPartDetail.class.getSimpleName() + "_detailBA");
            format.strict(false);
            SsrFormStyleDefault style = format.defaultStyle();
            {
                format.addBlock(style.getSubmitButton());
                // The range and order fields are read-only and fixed, so a resubmit cannot move
                // the query to another order line or month.
                format.addBlock(style.getString(Lang.as("起始日期"), "TBDate_From").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("截止日期"), "TBDate_To").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("订单单号"), "OrdNo_").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("订单单序"), "OrdIt_").readonly(true)).fixed(format);
                // The requisition number is the main user filter and receives focus.
                format.addBlock(style.getString(Lang.as("领料单号"), "BANo_").autofocus(true));
                format.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", new String[]{"showDepartmentDialog"}));
            }
            // Configuration is loaded first, then request values are read into current when the
            // submit parameter is present.
            format.loadConfig(this);
            format.readAll(this.getRequest(), "submit");
// 程序主体 main
            // 查询DB
            ServiceSign sign = FinanceServices.SvrStockPart.searchBADetail.callLocal(this, current);
            // Here the failure message is taken from the service sign itself, and the page returns
            // without any result list.
            if (sign.isFail()) {
                jspPage.setMessage(sign.message());
                return jspPage;
            }
            DataSet ds = sign.dataOut();
            // 根据不同客户端的配置，进行相应的显示
            if (this.getClient().isPhone()) {
                // Phone layout shows one card per requisition line.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    // 商品
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkCommonStyle.getDescSpecField(ds, "part_code_").hideTitle());
                }
                {
                    // 单据日期、部门
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    block.slot1(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
                }
                {
                    // 领料单号、单位
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    // The requisition number links through the document number and its line number
                    // It_.
                    block.slot0(chunkCommonStyle.getTBLinkField(Lang.as("领料单号"), "TBNo_", "It_"));
                    block.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                }
                {
                    // 数量、进货加权价
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("数量"), "Num_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("进货加权价"), "InUP_"));
                }
                {
                    // 金额
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("金额"), "Amount_"));
                }
            } else {
                // Grid layout for non-phone clients, with its own template id for saved
                // configuration.
                VuiGrid vuiGrid = new VuiGrid(jspPage.getContent());
                vuiGrid.templateId(this.getClass().getSimpleName() + "detailBA_grid");
                vuiGrid.dataSet(ds);
                SsrGridStyleDefault gridStyle = vuiGrid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                {
                    vuiGrid.addBlock(FinanceTools2.getIt().sum());
                    vuiGrid.addBlock(gridStyle.getDate(Lang.as("单据日期"), "TBDate_"));
                    vuiGrid.addBlock(gridStyle.getString(Lang.as("部门名称"), "DeptName_", 4).align(AlginEnum.center));
                    // The requisition-number cell links using the current row's TBNo_ and It_.
                    vuiGrid.addBlock(gridCommonStyle.getCustomString(Lang.as("领料单号"), "TBNo_", () -> FinanceTools.getTBNoLink(ds.getString("TBNo_"), ds.getString("It_")), 6));
                    vuiGrid.addBlock(gridCommonStyle.getDescSpecField(ds, Lang.as("品名规格"), "part_code_"));
                    vuiGrid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("数量"), "Num_", 4).sum());
                    // The weighted purchase price is not summed, because adding unit prices across
                    // rows gives no meaningful total. Quantity and amount are summed.
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("进货加权价"), "InUP_", 4));
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("金额"), "Amount_", 4).sum());
                    // Adds the template-configuration icon to this grid's templates, as in the
                    // main report.
                    vuiGrid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                }
                vuiGrid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * 工费分摊明细
     */
    public IPage procDetail() throws DataValidateException {
        // Labor and overhead allocation detail for one order line in one cost month, opened from
        // the transfer-in labor, make or other amounts. The parameter checks match detailBA, but
        // the service receives the month itself rather than a date range.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("工费分摊明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        { //帮助说明
            section.addLine(Lang.as("查看该订单的工费分摊明细"));
        }
        // Uses its own buffer key with the .procDetail suffix.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockPartDetail.class.getSimpleName() + ".procDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String ym = jspPage.getValue(buff, "ym");
            // The same order of emptiness checks as detailBA, each returning with a message before
            // any query is made.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("订单单号不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("订单单序不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }
            DataRow current = new DataRow();
            // The allocation service is queried by cost month, so ym is passed unchanged under
            // ym_.
            current.setValue("ym_", ym);
            current.setValue("OrdNo_", tbNo);
            current.setValue("OrdIt_", it);

            VuiForm format = new VuiForm(jspPage.getContent());
            format.action("FrmStockPartDetail.procDetail").dataRow(current).buffer(buff);
            format.templateId(FrmStockPartDetail.class.getSimpleName() + "_procDetail");
            format.strict(false);
            SsrFormStyleDefault style = format.defaultStyle();
            {
                format.addBlock(style.getSubmitButton());
                // The month and order fields are read-only and fixed to the values from the link.
                format.addBlock(style.getString(Lang.as("成本年月"), "ym_").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("订单单号"), "OrdNo_").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("订单单序"), "OrdIt_").readonly(true)).fixed(format);
                // The work-report number is the editable filter and receives focus.
                format.addBlock(style.getString(Lang.as("报工单号"), "OPNo_").autofocus(true));
                format.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", new String[]{"showDepartmentDialog"}));
            }
            // Saved configuration is loaded before request values are read, as in the other forms.
            format.loadConfig(this);
            format.readAll(this.getRequest(), "submit");
// 程序主体 main
            // 查询DB
            ServiceSign sign = FinanceServices.SvrStockPart.searchProcDetail.callLocal(this, current);
            // A failed query shows the sign's message and returns without results.
            if (sign.isFail()) {
                jspPage.setMessage(sign.message());
                return jspPage;
            }
            DataSet ds = sign.dataOut();
            // 根据不同客户端的配置，进行相应的显示
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    //报工单号
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // On phones the work-report number takes the card's top line, linked through
                    // tb_no_ and it_.
                    block.slot1(chunkCommonStyle.getTBLinkField(Lang.as("报工单号"), "tb_no_", "it_"));
                }
                {
                    //部门名称、制程
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("部门名称"), "dept_name_"));
                    block.slot1(chunkStyle.getString(Lang.as("制程"), "proc_name_"));
                }
                {
                    //人工费用、制造费用
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("人工费用"), "labor_cost_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("制造费用"), "make_cost_"));
                }
                {
                    //其他费用
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("其他费用"), "other_cost_"));
                }
            } else {
                VuiGrid vuiGrid = new VuiGrid(jspPage.getContent());
                vuiGrid.templateId(this.getClass().getSimpleName() + "procDetail_grid");
                vuiGrid.dataSet(ds);
                SsrGridStyleDefault gridStyle = vuiGrid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                {
                    vuiGrid.addBlock(FinanceTools2.getIt().sum());
                    vuiGrid.addBlock(gridStyle.getString(Lang.as("部门名称"), "dept_name_", 5).align(AlginEnum.center));
                    // The work-report link column is centred by passing the alignment name as an
                    // extra argument.
                    vuiGrid.addBlock(gridCommonStyle.getCustomString(Lang.as("报工单号"), "tb_no_", () -> FinanceTools.getTBNoLink(ds.getString("tb_no_"), ds.getString("it_")), 6, AlginEnum.center.name()));
                    vuiGrid.addBlock(gridStyle.getString(Lang.as("制程"), "proc_name_", 5).align(AlginEnum.center));
                    // Labor, make and other allocated amounts are each summed in the footer.
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("人工费用"), "labor_cost_", 5).sum());
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("制造费用"), "make_cost_", 5).sum());
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("其他费用"), "other_cost_", 5).sum());
                    vuiGrid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                }
                vuiGrid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * 转出明细
     */
    public IPage outDetail() throws DataValidateException {
        // Stock-in detail for one order line in one cost month, opened from any transfer-out
        // amount. It validates the link parameters, builds the month's date range, and lists the
        // stock-in lines with their standard unit costs and cost amounts.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("转出明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        { //帮助说明
            section.addLine(Lang.as("查看该订单入库明细"));
        }
        // This buffer uses the key FrmChargeTranBU rather than a key derived from this class, and
        // it holds the tbNo, it and ym values read just below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String ym = jspPage.getValue(buff, "ym");
            // The same order of emptiness checks as the other drill-downs.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("订单单号不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("订单单序不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }
            DataRow current = new DataRow();
            // The month is turned into a first-to-last-day range, as in detailBA.
            current.setValue("TBDate_From", new FastDate(ym).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            current.setValue("OrdNo_", tbNo);
            current.setValue("OrdIt_", it);

            VuiForm format = new VuiForm(jspPage.getContent());
            format.action("FrmStockPartDetail.outDetail").dataRow(current).buffer(buff);
            // The form template id is built from FrmStockPartTotal's class name, so saved form
            // settings are looked up under that name.
            format.templateId(FrmStockPartTotal.class.getSimpleName() + "_detailAD");
            format.strict(false);
            SsrFormStyleDefault style = format.defaultStyle();
            {
                format.addBlock(style.getSubmitButton());
                format.addBlock(style.getString(Lang.as("起始日期"), "TBDate_From").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("截止日期"), "TBDate_To").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("订单单号"), "OrdNo_").readonly(true)).fixed(format);
                format.addBlock(style.getString(Lang.as("订单单序"), "OrdIt_").readonly(true)).fixed(format);
                // The stock-in number is the editable filter and receives focus.
                format.addBlock(style.getString(Lang.as("入库单号"), "ADNo_").autofocus(true));
                format.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", new String[]{"showDepartmentDialog"}));
            }
            // Saved configuration is loaded first, then request values are read on submit.
            format.loadConfig(this);
            format.readAll(this.getRequest(), "submit");
// 程序主体 main
            // 查询DB
            ServiceSign sign = FinanceServices.SvrStockPart.searchADDetail.callLocal(this, current);
            // This isFail overload passes the failure message to the callback, which puts it on
            // the page before the early return.
            if (sign.isFail(message -> {
                jspPage.setMessage(message);
            })) {
                return jspPage;
            }
            DataSet ds = sign.dataOut();
            // 根据不同客户端的配置，进行相应的显示
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    //商品
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // This service returns the product code under PartCode_, unlike the part_code_
                    // field used by the other two drill-downs.
                    block.slot1(chunkCommonStyle.getDescSpecField(ds, "PartCode_").hideTitle());
                }
                {
                    //单据日期、部门名称
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    block.slot1(chunkStyle.getString(Lang.as("部门名称"), "DeptName_"));
                }
                {
                    //入库单号、单位
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkCommonStyle.getTBLinkField(Lang.as("入库单号"), "TBNo_", "It_"));
                    block.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                }
                {
                    //标准材料、标准人工
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    // Standard unit costs per cost element are shown beside the actual amounts
                    // below them.
                    block.slot0(chunkStyle.getNumber(Lang.as("标准材料"), "MaterialUP_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("标准人工"), "LaborUP_"));
                }
                {
                    //标准制费、标准其他
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("标准制费"), "MakeUP_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("标准其他"), "OtherUP_"));
                }
                {
                    //材料成本、人工成本
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("材料成本"), "MaterialAmount_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("人工成本"), "LaborAmount_"));
                }
                {
                    //制费成本、其他成本
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber(Lang.as("制费成本"), "MakeAmount_"));
                    block.slot1(chunkStyle.getNumber(Lang.as("其他成本"), "OtherAmount_"));
                }
            } else {
                VuiGrid vuiGrid = new VuiGrid(jspPage.getContent());
                vuiGrid.templateId(this.getClass().getSimpleName() + "detailAD_grid");
                vuiGrid.dataSet(ds);
                SsrGridStyleDefault gridStyle = vuiGrid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                {
                    vuiGrid.addBlock(FinanceTools2.getIt().sum());
                    vuiGrid.addBlock(gridStyle.getDate(Lang.as("单据日期"), "TBDate_"));
                    vuiGrid.addBlock(gridStyle.getString(Lang.as("部门名称"), "DeptName_", 4).align(AlginEnum.center));
                    vuiGrid.addBlock(gridCommonStyle.getCustomString(Lang.as("入库单号"), "TBNo_", () -> FinanceTools.getTBNoLink(ds.getString("TBNo_"), ds.getString("It_")), 6));
                    vuiGrid.addBlock(gridCommonStyle.getDescSpecField(ds, Lang.as("品名规格"), "PartCode_"));
                    vuiGrid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("数量"), "Num_", 4).sum());
                    // Standard unit costs are shown without totals, while quantity and the four
                    // cost amounts are summed.
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("标准材料"), "MaterialUP_", 4));
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("标准人工"), "LaborUP_", 4));
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("标准制费"), "MakeUP_", 4));
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("标准其他"), "OtherUP_", 4));
                    // The actual cost amounts are summed per cost element.
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("材料成本"), "MaterialAmount_", 4).sum());
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("人工成本"), "LaborAmount_", 4).sum());
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("制费成本"), "MakeAmount_", 4).sum());
                    vuiGrid.addBlock(FinanceTools2.getNumber(Lang.as("其他成本"), "OtherAmount_", 4).sum());
                    vuiGrid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                }
                vuiGrid.loadConfig(this);
            }
        }
        return jspPage;
    }

    // Dispatches calls by function code, such as detailBA or outDetail, through the base class's
    // default handling.
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
