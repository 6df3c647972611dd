/*
 * Builds the page that lists piece-rate cost allocation details for production reports. It adds a
 * header with an optional back link and help text describing the cost formulas. A search form
 * keeps its values in a per-user buffer and defaults to the previous month and 500 records. The
 * search row goes to the local finance service `searchDetail`. The result is drawn as stacked
 * cards on phones or as a column grid with footer sums elsewhere, and phones also get a totals
 * section in the toolbar.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form in the McProduceCost module and gated by the acc.product.cost
 * permission; prototype scope makes Spring create a new instance for each lookup instead of
 * sharing one.
 */
@Webform(module = "McProduceCost", name = "计件分摊明细表", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockProcPiece extends CustomForm {
    /**
     * Used only to put the template-config icon on the grid templates on non-phone devices.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // Optional caller page; when it is absent or empty, no back link is added to the header.
        String srcUrl = this.getRequest().getParameter("url");

        // 表头标题区
        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, Lang.as("返回上级页面"));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);

        // The help text only describes the formulas: with 10 reported units and a BOM processing
        // price of 2.5, labor cost is 25. The figures themselves come from the service, not from
        // this page.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看计件分摊明细记录"));
        section1.addLine(Lang.as("计算出报工明细对应的人工费用、制造费用、其他费用"));
        section1.addLine(Lang.as("人工费用=报工数量*BOM表中对应制程的加工单价"));
        section1.addLine(Lang.as("制造费用=报工数量*BOM表中对应制程的制费单价"));
        section1.addLine(Lang.as("其他费用=报工数量*BOM表中对应制程的其他费用单价"));

        // The buffer is keyed by user code and this form's name, so each user's last search is
        // kept separately. Try-with-resources closes it once the page is built, including on the
        // early return after a service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockProcPiece")) {
            DataRow current = new DataRow();
            // Defaults the cost month to one month before today, e.g. 202402 when run in March
            // 2024, in the yyyyMM form that the month field's pattern expects.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Default record cap, tied to the search button block and sent to the service with the
            // other search fields.
            current.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(current);
            search.action(this.getClass().getSimpleName());
            // On phones the department field starts hidden. On other devices it becomes
            // user-selectable and a separate template id is used, so the two layouts keep separate
            // saved configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            //头部搜索栏
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
            search.addBlock(style.getString(Lang.as("成本年月"), "ym_").pattern("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("报工单号"), "tb_no_")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("生产单号"), "ord_no_")).display(ViewDisplay.强制显示.ordinal());
            // Read-only, so the department code can only be set through the department dialog.
            search.addBlock(style.getCodeName(Lang.as("部门查询"), "dept_code_", "showDepartmentDialog").readonly(true)).display(display);
            search.loadConfig(this);

            // Runs after every block is added and the config is loaded, so every field is filled
            // from the request; the resulting row is exactly what the service receives as its
            // search conditions.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrStockProc.searchDetail.callLocal(this, search.dataRow());

            // On failure only the service message is shown; no result area or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();


            // On phones each record is rendered as a card of slot pairs instead of a grid.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkstyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString(Lang.as("成本年月"), "ym_"));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // Document links pair the number with its line field (it_ for the report, ord_it_
                // for the order).
                block2.slot0(chunkstyle.getTBLinkField(Lang.as("报工单号"), "tb_no_", "it_"));
                block2.slot1(chunkstyle.getTBLinkField(Lang.as("订单单号"), "ord_no_", "ord_it_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkstyle.getDescSpecField(dataOut, "part_code_"));
                block3.slot1(blockStyle.getString(Lang.as("单位"), "Unit_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(blockStyle.getString(Lang.as("部门名称"), "dept_name_"));
                // cal_type_ holds a number, which is displayed through the department
                // cost-calculation enum values rather than as the raw code.
                block4.slot1(blockStyle.getNumber(Lang.as("工费计算方式"), "cal_type_").toList(DeptEntity.CalTypeEnum.values()));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(blockStyle.getString(Lang.as("制程"), "proc_name_"));
                block5.slot1(blockStyle.getNumber(Lang.as("转出数量"), "num_").formatStyle("0.00"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(blockStyle.getNumber(Lang.as("加工单价"), "proc_price_").formatStyle("0.00"));
                block6.slot1(blockStyle.getNumber(Lang.as("工费"), "labor_cost_").formatStyle("0.00"));

                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                block7.slot0(blockStyle.getNumber(Lang.as("制费"), "make_cost_").formatStyle("0.00"));
                block7.slot1(blockStyle.getNumber(Lang.as("其他费用"), "other_cost_").formatStyle("0.00"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(style2.getString(Lang.as("成本年月"), "ym_", 3).align(AlginEnum.center));
                // The supplier reads dataOut's current record when a cell is rendered, so it
                // depends on the grid moving dataOut's cursor row by row.
                grid.addBlock(style3.getCustomString(Lang.as("报工单号"), "tb_no_", () ->
                        FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_")), 6, AlginEnum.center.name()));
                grid.addBlock(style3.getCustomString(Lang.as("订单单号"), "ord_no_", () ->
                        FinanceTools.getTBNoLink(dataOut.getString("ord_no_"), dataOut.getString("ord_it_")), 6, AlginEnum.center.name()));
                grid.addBlock(style3.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                grid.addBlock(style2.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(style2.getString(Lang.as("部门名称"), "dept_name_", 5).align(AlginEnum.center));
                grid.addBlock(style2.getNumber(Lang.as("工费计算方式"), "cal_type_", 4).align(AlginEnum.center).toList(DeptEntity.CalTypeEnum.values()));
                grid.addBlock(style2.getString(Lang.as("制程"), "proc_name_", 5).align(AlginEnum.center));
                // Quantity and the three cost columns get footer sums. The unit price is left
                // unsummed because adding prices across rows gives no meaningful total.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转出数量"), "num_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("加工单价"), "proc_price_", 5));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("工费"), "labor_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("制费"), "make_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他费用"), "other_cost_", 5).sum());
                // Runs after all blocks are added so every template gets the config icon.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Phones have no grid footer, so totals are computed here instead; two rows with num_
            // 10 and 5 give a reported-quantity total of 15.
            if (isPhone()) {
                // 数据合计区
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "labor_cost_", "make_cost_", "other_cost_").run();
                new StrongItem(section4).setName(Lang.as("报工数合计")).setValue(sum.getDouble("num_"));
                new StrongItem(section4).setName(Lang.as("工费合计")).setValue(sum.getDouble("labor_cost_"));
                new StrongItem(section4).setName(Lang.as("制费合计")).setValue(sum.getDouble("make_cost_"));
                new StrongItem(section4).setName(Lang.as("其他费用合计")).setValue(sum.getDouble("other_cost_"));
            }
        }
        // Reached after a successful search on any device; failures have already returned above.
        return jspPage;
    }

    /**
     * Forwards the function id to the base form's default dispatcher, adding no handling of its
     * own.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
