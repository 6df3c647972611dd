/*
 * Builds a report page of time-based cost allocation details. execute fills a search form from
 * per-user buffered defaults and the request, then sends that row to the local finance service
 * searchDetail. It shows the rows it gets back as stacked cards on a phone or as a summed grid on
 * a desktop. On a phone it also adds a totals section to the toolbar, because the cards have no
 * footer sums. _call hands any other function name to the default dispatcher.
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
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
 * Prototype scope makes Spring create a fresh instance for each lookup, so per-request state held
 * by the form is not shared between requests.
 */
@Webform(module = "McProduceCost", name = "计时分摊明细表", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmStockProcTime extends CustomForm {

    /**
     * Used only in the desktop grid branch, to supply the icon for the grid's template
     * configuration.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The optional "url" parameter adds a back link to the header, and only when it is
        // non-empty.
        String srcUrl = getRequest().getParameter("url");

        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(srcUrl))
            header.addLeftMenu(srcUrl, Lang.as("返回上级页面"));

        // 帮助按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        // These help lines only explain the figures; the service does the calculation. For
        // example, 2.5 reported hours at a labor rate of 40 gives a labor cost of 100.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看计时分摊明细记录"));
        section1.addLine(Lang.as("计算出报工明细对应的工费、制费、其他费用"));
        section1.addLine(Lang.as("人工费用=报工工时*汇总表的人工费用率"));
        section1.addLine(Lang.as("制造费用=报工工时*汇总表的制造费用率"));
        section1.addLine(Lang.as("其他费用=报工工时*汇总表的其他费用率"));

        // The buffer is keyed by user code and form name, so each user's last search for this form
        // is stored apart. Try-with-resources closes it when rendering ends, including the early
        // return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockProcTime")) {
            // The defaults are the month before the current one as yyyyMM and 500 for maxRecord.
            // Both go to the service in the search row unless the request or buffer replaces them.
            DataRow current = new DataRow();
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(current);
            search.action(this.getClass().getSimpleName());
            // The department field starts as hidden by default, which is the phone case. On a
            // desktop both this display mode and the form template switch to their PC variants.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
            // The pattern requires exactly six digits, a four-digit year followed by a two-digit
            // month, matching the ym_ default above.
            search.addBlock(style.getString(Lang.as("成本年月"), "ym_").pattern("\\d{4}\\d{2}").placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("报工单号"), "tb_no_")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("生产单号"), "ord_no_")).display(ViewDisplay.强制显示.ordinal());
            // The field is read-only, so a department can be set only through the department
            // dialog, which fills the code and name pair.
            search.addBlock(style.getCodeName(Lang.as("部门查询"), "dept_code_", "showDepartmentDialog").readonly(true))
                    .display(display);
            // Configuration is loaded first. readAll then reads the request into the data row, so
            // submitted values override the defaults set above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The form's data row, defaults merged with the request values, is the service input.
            // On failure only the message is shown and no result section is built.
            ServiceSign svr = FinanceServices.SvrStockProc.searchDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // On a phone, each result row becomes a card of label/value slots instead of a grid
            // row.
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
                block2.slot0(chunkstyle.getTBLinkField(Lang.as("报工单号"), "tb_no_", "it_"));
                block2.slot1(chunkstyle.getTBLinkField(Lang.as("订单单号"), "ord_no_", "ord_it_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkstyle.getDescSpecField(dataOut, "part_code_"));
                block3.slot1(blockStyle.getString(Lang.as("单位"), "Unit_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(blockStyle.getString(Lang.as("部门名称"), "dept_name_"));
                // cal_type_ is stored as a number and shown as a label from the department
                // calculation type list.
                block4.slot1(blockStyle.getNumber(Lang.as("工费计算方式"), "cal_type_").toList(DeptEntity.CalTypeEnum.values()));


                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(blockStyle.getString(Lang.as("制程"), "proc_name_"));
                block5.slot1(blockStyle.getNumber(Lang.as("转出数量"), "num_").formatStyle("0.00"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(blockStyle.getNumber(Lang.as("报工工时"), "share_num_").formatStyle("0.00"));
                block6.slot1(blockStyle.getNumber(Lang.as("工费"), "labor_cost_").formatStyle("0.00"));

                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                block7.slot0(blockStyle.getNumber(Lang.as("制费"), "make_cost_").formatStyle("0.00"));
                block7.slot1(blockStyle.getNumber(Lang.as("其他费用"), "other_cost_").formatStyle("0.00"));
            } else {
                // The desktop grid is driven by dataOut directly, so its columns read from the
                // same dataset the phone branch uses.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                // The first column comes from FinanceTools2 and is marked with sum(), like the
                // numeric columns below.
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(style2.getString(Lang.as("成本年月"), "ym_", 3).align(AlginEnum.center));
                // The lambda reads dataOut's current record, not a captured value. The link
                // therefore depends on the grid moving the dataset cursor as it renders each row.
                grid.addBlock(style3.getCustomString(Lang.as("报工单号"), "tb_no_",
                        () -> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_")), 6,
                        AlginEnum.center.name()));
                grid.addBlock(style3.getCustomString(Lang.as("订单单号"), "ord_no_",
                        () -> FinanceTools.getTBNoLink(dataOut.getString("ord_no_"), dataOut.getString("ord_it_")), 6,
                        AlginEnum.center.name()));
                grid.addBlock(style3.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                grid.addBlock(style2.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));

                grid.addBlock(style2.getString(Lang.as("部门名称"), "dept_name_", 5).align(AlginEnum.center));
                grid.addBlock(style2.getNumber(Lang.as("工费计算方式"), "cal_type_", 4).toList(DeptEntity.CalTypeEnum.values()));
                grid.addBlock(style2.getString(Lang.as("制程"), "proc_name_", 5).align(AlginEnum.center));
                // Calling sum() on these numeric columns gives the grid its totals. This is why
                // the phone-only totals section below is not built for desktop.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转出数量"), "num_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("报工工时"), "share_num_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("工费"), "labor_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("制费"), "make_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他费用"), "other_cost_", 5).sum());
                // Each template gets the configuration icon before loadConfig applies the saved
                // grid settings.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Phone cards have no summary row, so the totals of the same five numeric fields
            // appear in a toolbar section instead.
            if (isPhone()) {
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                // run() must be called before any getDouble. It adds up the listed fields over
                // every row of dataOut, so an empty result gives totals of zero.
                sum.addField("num_", "share_num_", "labor_cost_", "make_cost_", "other_cost_").run();
                new StrongItem(section4).setName(Lang.as("报工数合计")).setValue(sum.getDouble("num_"));
                new StrongItem(section4).setName(Lang.as("工时合计")).setValue(sum.getDouble("share_num_"));
                new StrongItem(section4).setName(Lang.as("工费合计")).setValue(sum.getDouble("labor_cost_"));
                new StrongItem(section4).setName(Lang.as("制费合计")).setValue(sum.getDouble("make_cost_"));
                new StrongItem(section4).setName(Lang.as("其他费用合计")).setValue(sum.getDouble("other_cost_"));
            }
        }
        return jspPage;
    }

    /**
     * Any function name other than the page entry goes to the base class's default dispatch
     * unchanged.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }

}
