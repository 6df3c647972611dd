/*
 * Shows and edits planned cost figures per cost year-month. execute reads a year-month filter,
 * calls the SvrProjectCost search service and renders the returned rows as stacked blocks on a
 * phone or as a grid on PC. modify loads or creates the row for the month after the configured
 * opening cost month and saves it through the SvrProjectCost modify service. Both actions use a
 * per-user MemoryBuffer entry named "msg" to carry a result message across a redirect: it is
 * written once, shown on the next render, then cleared.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.StockCostYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring create a fresh instance each time the bean is requested, so
 * per-request state on the form is not shared between users.
 */
@Webform(module = "McTradeCost", name = "计划成本设置", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmProjectCost extends CustomForm {

    /**
     * Used only in the PC branch of execute, to give each grid template its configuration icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the search form first, because the values it reads from the request become the
     * service's filter. The service result then drives the phone or PC layout, and the pending
     * buffer message is shown last.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);

        // The last help line gives the rollover rule; for example, actual 120 and plan 100 give
        // (120 - 100) + 120 = 140 as next month's plan.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("设置计划成本，用于计算成本"));
        section1.addLine(Lang.as("通过左侧操作录入和修改期初计划成本"));
        section1.addLine(Lang.as("后续月份在实际成本录入后自动计算得出"));
        section1.addLine(Lang.as("下月计划成本=（当月实际-当月计划）+当月实际"));

        // The buffer is keyed by user code and form name, so each user keeps separate search
        // values and messages; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProjectCost")) {
            // current is both the search form's record and the service input, so any submitted
            // filter values land in it; maxRecord starts at 500 unless the request changes it.
            DataRow current = new DataRow();
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmProjectCost.class.getSimpleName());
            search.dataRow(current);
            search.templateId(FrmProjectCost.class.getSimpleName() + "_execute_search");
            // Phones keep the plain search template; every other client gets the "_pc" variant,
            // which replaces the id set just above.
            if (!isPhone()) {
                search.templateId(FrmProjectCost.class.getSimpleName() + "_execute_search_pc");
            }

            // 添加成本年月查询;
            var searchStyle = search.defaultStyle();
            // The year-month field accepts exactly six digits (a four-digit year followed by a
            // two-digit month) and opens a year-month picker dialog; "maxRecord" is passed to the
            // custom search button alongside it.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getString(Lang.as("成本年月"), "ym_")
                            .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()),
                    "maxRecord"));

            // Configuration is loaded and strict mode switched off before readAll, so those
            // settings apply while request values are copied into current.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // On failure only the search form and the service message are rendered; no result list
            // is built.
            ServiceSign svr = FinanceServices.SvrProjectCost.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Every value block below formats its field through a supplier that reads dataOut at
            // render time, taking whichever record the dataset is positioned on.
            if (getClient().isPhone()) {
                // 手机端, 使用VuiChunk
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                // 3101 展示序号与年月
                var blockStyle = chunk.defaultStyle();
                // Shared style helper for all the custom-formatted slots in the phone layout.
                var chunkstyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock3101(chunk);
                // First block pairs the row number with the cost year-month.
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString("", "ym_"));

                // 2201 槽
                var block2 = new VuiBlock2201(chunk);
                //材料成本
                block2.slot0(chunkstyle.getCustomString(Lang.as("材料成本"), "part_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("part_cost_"))));
                // Ratios arrive as fractions: the value is multiplied by 100, rounded to four
                // decimals, then printed with two, so 0.123456 becomes 12.3456 and shows as
                // "12.35%".
                block2.slot1(chunkstyle.getCustomString(Lang.as("材料成本比例"), "part_ratio_", () -> {
                    double partRatio = Utils.roundTo(dataOut.getDouble("part_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", partRatio) + "%";
                }));

                // Each VuiBlock2201 holds two slots, so the planned amount sits beside its ratio
                // on one line.
                var block3 = new VuiBlock2201(chunk);
                //人工成本
                block3.slot0(chunkstyle.getCustomString(Lang.as("人工成本"), "work_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("work_cost_"))));
                block3.slot1(chunkstyle.getCustomString(Lang.as("人工成本比例"), "work_ratio_", () -> {
                    double workRatio = Utils.roundTo(dataOut.getDouble("work_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", workRatio) + "%";
                }));

                var block4 = new VuiBlock2201(chunk);
                //费用成本
                block4.slot0(chunkstyle.getCustomString(Lang.as("费用成本"), "charge_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_"))));
                block4.slot1(chunkstyle.getCustomString(Lang.as("费用成本比例"), "charge_ratio_", () -> {
                    double chargeRatio = Utils.roundTo(dataOut.getDouble("charge_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", chargeRatio) + "%";
                }));

                var block5 = new VuiBlock2201(chunk);
                //其他成本
                block5.slot0(chunkstyle.getCustomString(Lang.as("其他成本"), "other_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("other_cost_"))));
                block5.slot1(chunkstyle.getCustomString(Lang.as("其他成本比例"), "other_ratio_", () -> {
                    double otherRatio = Utils.roundTo(dataOut.getDouble("other_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", otherRatio) + "%";
                }));

                // From here on the blocks pair amounts with amounts instead of ratios.
                var block6 = new VuiBlock2201(chunk);
                //总成本金额与实际材料成本
                block6.slot0(chunkstyle.getCustomString(Lang.as("总成本金额"), "cost_amount_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_"))));
                block6.slot1(chunkstyle.getCustomString(Lang.as("实际材料成本"), "actual_part_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_part_cost_"))));

                var block7 = new VuiBlock2201(chunk);
                //实际人工成本与实际费用成本
                block7.slot0(chunkstyle.getCustomString(Lang.as("实际人工成本"), "actual_work_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_work_cost_"))));
                block7.slot1(chunkstyle.getCustomString(Lang.as("实际费用成本"), "actual_charge_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_charge_cost_"))));

                // Only one slot is filled because an odd number of actual-cost fields remain.
                var block8 = new VuiBlock2201(chunk);
                //实际其他成本
                block8.slot0(chunkstyle.getCustomString(Lang.as("实际其他成本"), "actual_other_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_other_cost_"))));

            } else {
                // PC端，使用VuiGrid
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // The template id is built from the runtime class name, so it changes if the class
                // is subclassed.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                var style = grid.defaultStyle();
                // style builds the plain columns, while style2 builds the columns whose text is
                // computed by a supplier.
                var style2 = new SsrGridStyleCommon();
                grid.addBlock(style.getIt()).display(0);
                // 年月
                grid.addBlock(style.getString(Lang.as("成本年月"), "ym_", 3)
                        .align(AlginEnum.center));
                //材料成本
                grid.addBlock(style2.getCustomString(Lang.as("材料成本"), "part_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("part_cost_")),4))
                        .option("align", AlginEnum.right.name());
                // Same percentage conversion as the phone layout: fraction times 100, rounded to
                // four decimals, shown with two plus "%".
                grid.addBlock(style2.getCustomString(Lang.as("材料成本比例"), "part_ratio_", () -> {
                    double partRatio = Utils.roundTo(dataOut.getDouble("part_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", partRatio) + "%";
                },4)).option("align", AlginEnum.right.name());

                //人工成本
                grid.addBlock(style2.getCustomString(Lang.as("人工成本"), "work_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("work_cost_")),4))
                        .option("align", AlginEnum.right.name());
                grid.addBlock(style2.getCustomString(Lang.as("人工成本比例"), "work_ratio_", () -> {
                    double workRatio = Utils.roundTo(dataOut.getDouble("work_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", workRatio) + "%";
                },4)).option("align", AlginEnum.right.name());

                //费用成本
                grid.addBlock(style2.getCustomString(Lang.as("费用成本"), "charge_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_")),4))
                        .option("align", AlginEnum.right.name());
                grid.addBlock(style2.getCustomString(Lang.as("费用成本比例"), "charge_ratio_", () -> {
                    double chargeRatio = Utils.roundTo(dataOut.getDouble("charge_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", chargeRatio) + "%";
                },4)).option("align", AlginEnum.right.name());

                //其他成本
                grid.addBlock(style2.getCustomString(Lang.as("其他成本"), "other_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("other_cost_")),4))
                        .option("align", AlginEnum.right.name());
                grid.addBlock(style2.getCustomString(Lang.as("其他成本比例"), "other_ratio_", () -> {
                    double otherRatio = Utils.roundTo(dataOut.getDouble("other_ratio_") * 100, -4);
                    return Utils.formatFloat("0.00", otherRatio) + "%";
                },4)).option("align", AlginEnum.right.name());

                //总成本金额与实际材料成本
                grid.addBlock(style2.getCustomString(Lang.as("总成本金额"), "cost_amount_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_")),4))
                        .option("align", AlginEnum.right.name());
                grid.addBlock(style2.getCustomString(Lang.as("实际材料成本"), "actual_part_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_part_cost_")),4))
                        .option("align", AlginEnum.right.name());

                //实际人工成本与实际费用成本
                grid.addBlock(style2.getCustomString(Lang.as("实际人工成本"), "actual_work_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_work_cost_")),4))
                        .option("align", AlginEnum.right.name());
                grid.addBlock(style2.getCustomString(Lang.as("实际费用成本"), "actual_charge_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_charge_cost_")),4))
                        .option("align", AlginEnum.right.name());

                //实际其他成本
                grid.addBlock(style2.getCustomString(Lang.as("实际其他成本"), "actual_other_cost_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_other_cost_")),4))
                        .option("align", AlginEnum.right.name());

                // The icon is attached to every template before loadConfig, so any configuration
                // loaded afterwards still has it.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // This toolbar link is the entry point to the modify action.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("期初计划成本录入"))
                    .setSite("FrmProjectCost.modify");

            // Shows the message left by an earlier action once, then clears it so a refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Works on a single record only: the month after the opening cost year-month. The same action
     * both renders the form and saves it.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初计划成本录入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加和修改期初计划成本"));
        section.addLine(Lang.as("成本年月为系统参数设置的成本期初年月"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProjectCost.modify")) {
            // The opening month comes from a company option; without it there is no target month,
            // so the page stops with an error message.
            String ym = StockCostYearMonth.getYearMonth(this);
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本期初年月不允许为空！"));
                return jspPage;
            }
            // Moves one month forward through Datetime, so month 12 rolls over to month 01 of the
            // next year.
            String initYm = new Datetime(ym).inc(Datetime.DateType.Month, 1).getYearMonth();

            // The search is limited to the target month, so at most that month's row is expected
            // back.
            ServiceSign svr = FinanceServices.SvrProjectCost.search.callLocal(this, DataRow.of("ym_", initYm));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            // The save button posts the form back to this same modify action.
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));
            {
                DataSet data = svr.dataOut();
                // When no row exists yet the form starts with only ym_ set, so the first save
                // creates the record for initYm.
                form.setRecord(data.eof() ? DataRow.of("ym_", initYm) : data.current());
            }
            form.setAction("FrmProjectCost.modify");
            // The month is shown read-only, so a user can change only the four cost amounts.
            new StringField(form, Lang.as("成本年月"), "ym_").setReadonly(true);
            // These four DoubleFields are the only amounts entered here; the actual-cost and ratio
            // columns shown by execute are not edited on this page.
            new DoubleField(form, Lang.as("材料成本"), "part_cost_");
            new DoubleField(form, Lang.as("人工成本"), "work_cost_");
            new DoubleField(form, Lang.as("费用成本"), "charge_cost_");
            new DoubleField(form, Lang.as("其他成本"), "other_cost_");
            // An empty readAll result is treated as a plain view: any pending message is shown and
            // cleared, and nothing is saved.
            if (Utils.isEmpty(form.readAll())) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } else {
                // The form's current row, with ym_ and the four cost fields, is sent to the modify
                // service; on failure the form is shown again with the service's message.
                svr = FinanceServices.SvrProjectCost.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // The success message is stored before redirecting, so the GET after the redirect
                // shows it. Reloading the page then does not post the form again.
                buff.setValue("msg", Lang.as("修改计划成本明细成功"));
                return new RedirectPage(this, "FrmProjectCost.modify");
            }

        }

        return jspPage;
    }

    /**
     * No form-specific dispatch: every function code, "modify" included, goes through the default
     * handler.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
