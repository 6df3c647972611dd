/*
 * Web form for entering monthly actual cost totals, with three entry points. execute lists cost
 * rows from the SvrActualCost search service, as stacked blocks on phones or as a grid on PCs, and
 * each row links to modify for its ym_. append collects a new month's four cost figures, posts
 * them to the append service and redirects to the list. modify loads one month by ym_, lets the
 * four costs be edited and saves them through the modify service. Success messages pass through a
 * per-user MemoryBuffer under the key "msg" and are shown once, then cleared.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form under module McTradeCost behind permission acc.product.cost; prototype scope
 * makes Spring hand out a new instance on each lookup, so request-bound state is not shared.
 */
@Webform(module = "McTradeCost", name = "实际成本录入", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmActualCost extends CustomForm {

    /**
     * Builds the search form, reads the request into the current row, queries the search service
     * with that row and renders the result. A service failure shows only the message, with no list
     * or footer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 指定所使用的工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("录入实际成本，根据本月实际成本和计划成本计算出下月计划成本"));
        section.addLine(Lang.as("注意：只能增加和修改成本期初年月之后的明细"));
        // The cost opening year-month appears here only as help text; this form does not check
        // entered months against it.
        String ym = StockCostYearMonth.getYearMonth(this);
        section.addLine(Lang.as("成本期初年月：%s"), ym);

        // Uses the same buffer key as append, which lets execute read the message append stores
        // before its redirect. try-with-resources closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmActualCost")) {
            // 查询条件
            DataRow current = new DataRow();
            // Default row cap placed in the search row before request values are read, so it
            // travels to the search service inside current.
            current.setValue("maxRecord", 500); //最多显示行数
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            search.dataRow(current);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                // The phone template id is set first and replaced on non-phone clients, so exactly
                // one of the two ids is used.
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            {
                // 定义表单样式
                SsrFormStyleDefault style = search.defaultStyle();

                // 加入检索字段：成本年月
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("成本年月"), "ym_")
                                .pattern("\\d{4}\\d{2}")
                                .placeholder("yyyyMM")
                                .dialog(DialogConfig.showYMDialog()), "maxRecord"));

                // 调动显示查询配置
                search.loadConfig(this);

                // 当没有发现字段时不出异常
                search.strict(false);

                // 读取表单内容
                search.readAll(getRequest(), "submit");
                // current now holds the ym_ filter and maxRecord read from the request, and both
                // reach the search service.
                ServiceSign svr = FinanceServices.SvrActualCost.search.callLocal(this, current);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 输出数据网页
                DataSet dataOut = svr.dataOut();
                // 支持 PC 及移动端的应用样式
                if (getClient().isPhone()) {
                    // Phone layout: each record of dataOut becomes a set of stacked blocks rather
                    // than a grid row.
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    // 设置数据源
                    chunk.dataSet(dataOut);
                    // 当没有发现字段时不出异常
                    chunk.strict(false);
                    // 取得styleDefault
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    VuiBlock3101 block1 = new VuiBlock3101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(blockStyle.getString("", "ym_"));
                    // The lambda reads ym_ from dataOut's current record, so the link is built for
                    // whichever row is being rendered. It points to FrmActualCost.modify with that
                    // row's ym_.
                    block1.slot2(blockStyle.getOpera(() -> {
                        UrlRecord link = new UrlRecord();
                        link.setSite("FrmActualCost.modify");
                        link.putParam("ym_", dataOut.getString("ym_"));
                        return link.getUrl();
                    }));

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    // Costs are shown with two decimals, so a stored 12.5 displays as 12.50.
                    block2.slot0(blockStyle.getRowNumber(Lang.as("材料成本"), "part_cost_").formatStyle("0.00"));
                    block2.slot1(blockStyle.getRowNumber(Lang.as("人工成本"), "work_cost_").formatStyle("0.00"));

                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(blockStyle.getRowNumber(Lang.as("费用成本"), "charge_cost_").formatStyle("0.00"));
                    block3.slot1(blockStyle.getRowNumber(Lang.as("其他成本"), "other_cost_").formatStyle("0.00"));

                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    // cost_amount_ is taken as returned by the service; neither append nor modify
                    // sends or computes it on this form.
                    block4.slot0(blockStyle.getRowNumber(Lang.as("总成本金额"), "cost_amount_").formatStyle("0.00"));


                } else {
                    // 图标
                    ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                    // PC layout: one grid row per record of dataOut, with the same columns as the
                    // phone blocks.
                    VuiGrid grid = new VuiGrid(jspPage.getContent());
                    // 网格中如果有模板类文件则设置模板id，避免影响其它表单
                    grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                    grid.dataSet(dataOut);
                    // 定义表格样式
                    SsrGridStyleDefault gridStyle = grid.defaultStyle();
                    SsrGridStyleCommon commonStyle = new SsrGridStyleCommon();
                    // 查询的信息
                    grid.addBlock(gridStyle.getIt()).display(0);
                    grid.addBlock(gridStyle.getString(Lang.as("成本年月"), "ym_", 3).align(AlginEnum.center));
                    // The supplier lambda formats the current row's value with "0.00", so 12.5
                    // becomes 12.50. The option right-aligns the text like a numeric column.
                    grid.addBlock(commonStyle.getCustomString(Lang.as("材料成本"), "part_cost_", () ->
                                Utils.formatFloat("0.00", dataOut.getDouble("part_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    grid.addBlock(commonStyle.getCustomString(Lang.as("人工成本"), "work_cost_", () ->
                                Utils.formatFloat("0.00", dataOut.getDouble("work_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    grid.addBlock(commonStyle.getCustomString(Lang.as("费用成本"), "charge_cost_", () ->
                                Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    grid.addBlock(commonStyle.getCustomString(Lang.as("其他成本"), "other_cost_", () ->
                                Utils.formatFloat("0.00", dataOut.getDouble("other_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    grid.addBlock(commonStyle.getCustomString(Lang.as("总成本金额"), "cost_amount_", () ->
                                Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_")), 4))
                            .option("align", AlginEnum.right.name());
                    // Same modify link as the phone layout, built from the ym_ of the row being
                    // rendered.
                    grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                        UrlRecord link = new UrlRecord();
                        link.setSite("FrmActualCost.modify");
                        link.putParam("ym_", dataOut.getString("ym_"));
                        return link.getUrl();
                    }).display(0);
                    // 网格加载配置文件并为模板ID重新赋值
                    grid.template().forEach(t -> {
                        // Each grid template gets the config icon before loadConfig applies the
                        // saved column configuration.
                        t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig());
                    });
                    grid.loadConfig(this);
                }

                UIFooter footer = jspPage.getFooter();
                // Opens append, which returns here after a successful save.
                footer.addButton(Lang.as("增加"), "FrmActualCost.append");

                // 判断是否有消息传递
                String msg = jspPage.getValue(buff, "msg");
                // A non-empty msg is a notice left by append before its redirect. It is cleared
                // right away so it shows only once.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Shows a blank entry form on first open. When submitted fields are present, it calls the
     * append service and redirects to the list on success.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增实际成本明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmActualCost")) {
            UIFormVertical form = jspPage.createForm();

            // 加入按扭
            UIFooter footer = jspPage.getFooter();
            // submitForm posts the form with 'append' back to FrmActualCost.append, the action set
            // below.
            footer.addButton(Lang.as("增加"),
                    String.format("javascript:submitForm('%s','append')", form.getId()));

            // 指定当前 Form 所使用的工作服务及方法
            form.setAction("FrmActualCost.append");
            {
                // 成本年月，默认为上月
                StringField fdYMFrom = new StringField(form, Lang.as("成本年月"), "ym_");
                fdYMFrom.setPattern("\\d{4}\\d{2}");
                fdYMFrom.setPlaceholder("yyyyMM");
                fdYMFrom.setDialog(DialogConfig.showYMDialog());
                fdYMFrom.setShowStar(true);
                // Pre-fills ym_ with the previous month in yyyyMM form, matching the field pattern
                // of four digits followed by two.
                form.current().setValue(fdYMFrom.getField(),
                        new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
                // 材料成本
                new DoubleField(form, Lang.as("材料成本"), "part_cost_");
                // 人工成本
                new DoubleField(form, Lang.as("人工成本"), "work_cost_");
                // 费用成本
                new DoubleField(form, Lang.as("费用成本"), "charge_cost_");
                // 其他成本
                new DoubleField(form, Lang.as("其他成本"), "other_cost_");

                // 当数据为空时不执行业务逻辑 
                if (Utils.isEmpty(form.readAll())) {
                    return jspPage;
                }

                // Sends ym_ and the four cost fields. On failure the form is shown again with the
                // service's message.
                ServiceSign signIn = FinanceServices.SvrActualCost.append.callLocal(this, form.current());
                if (signIn.isFail()) {
                    jspPage.setMessage(signIn.dataOut().message());
                    return jspPage;
                }
                // The message goes into the buffer shared with execute, which shows it after the
                // redirect and then clears it.
                buff.setValue("msg", Lang.as("增加实际成本明细成功"));
                return new RedirectPage(this, "FrmActualCost");
            }
        }
    }

    /**
     * Loads the row for one ym_ into an edit form, saves changes through the modify service, and
     * redirects to itself so a fresh load shows the saved values.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改实际成本明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmActualCost.modify")) {
            // Uses a buffer separate from the list and append. An empty ym_ stops the page with an
            // error message and nothing else on it.
            String ym = jspPage.getValue(buff, "ym_");
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }

            // Reuses the search service with only ym_ as the filter. Its current record becomes
            // the form's record, so the fields open with the stored values.
            ServiceSign signIn = FinanceServices.SvrActualCost.search.callLocal(this,
                    DataRow.of("ym_", ym));
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.dataOut().message());
                return jspPage;
            }

            UIFormVertical form = jspPage.createForm();

            // 加入按扭
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), //
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            // 指定当前 Form 所使用的工作服务及方法
            form.setRecord(signIn.dataOut().current());
            form.setAction("FrmActualCost.modify");
            {
                // 成本年月
                StringField fdYMFrom = new StringField(form, Lang.as("成本年月"), "ym_");
                // ym_ identifies the row being edited, so it is read-only and cannot be changed
                // here.
                fdYMFrom.setReadonly(true);
                // 材料成本
                new DoubleField(form, Lang.as("材料成本"), "part_cost_");
                // 人工成本
                new DoubleField(form, Lang.as("人工成本"), "work_cost_");
                // 费用成本
                new DoubleField(form, Lang.as("费用成本"), "charge_cost_");
                // 其他成本
                new DoubleField(form, Lang.as("其他成本"), "other_cost_");

                // 当数据为空时不执行业务逻辑
                if (Utils.isEmpty(form.readAll())) {
                    // 判断是否有消息传递
                    String msg = jspPage.getValue(buff, "msg");
                    // Shows once, and then clears, the success message stored before the previous
                    // save's redirect.
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    return jspPage;
                }

                // form.current() starts from the loaded record, with the submitted cost fields
                // read over it, so unchanged fields keep their loaded values.
                signIn = FinanceServices.SvrActualCost.modify.callLocal(this, form.current());
                if (signIn.isFail()) {
                    jspPage.setMessage(signIn.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改实际成本明细成功"));
                // The redirect carries no ym_ parameter, so the reloaded page has to get ym_ back
                // through the FrmActualCost.modify buffer passed to getValue.
                return new RedirectPage(this, "FrmActualCost.modify");
            }
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Routes the function code to the matching method, such as execute, append or modify,
        // through the base class dispatcher.
        return super.callDefault(funcCode);
    }
}
