/*
 * Lists monthly product cost adjustment amounts and lets the user add, change or delete them
 * through the SvrCostAdjust finance service. execute builds a search form, runs the search and
 * shows the rows as phone chunks or a PC grid, where each row links to modify with its month and
 * product code. modify loads one record, and on a posted delete or modify it calls the service,
 * stores the outcome text under "msg" in a per-user memory buffer, and redirects back to execute.
 * execute shows that message once and then clears it. append posts a new record and reports the
 * result on its own page.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McTradeCost", name = "贸易成本调整", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-10")
public class FrmTradeCostAdjust extends CustomForm {

    /**
     * Renders the list page; the search always runs, so an empty request still returns rows for
     * the default month.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // The footer's add button opens the append entry of this form.
        footer.addButton(Lang.as("增加"), "FrmTradeCostAdjust.append");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对产品的成本金额进行调整"));
        // The buffer key (user code plus this form's name) is also used by modify, which leaves
        // its outcome here under "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTradeCostAdjust")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            DataRow current = new DataRow();
            // Default month is one month back from today, as a year-month string matching the
            // yyyyMM pattern on the field below.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Row limit passed to the search service; the custom search button below is bound to
            // this maxRecord field.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmTradeCostAdjust.class.getSimpleName());
            // Brand and class filters start hidden on phones and selectable on PC, while the month
            // filter is always forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmTradeCostAdjust.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmTradeCostAdjust.class.getSimpleName() + "_execute_search_pc");
            }
            {
                var style = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
                search.addBlock(
                        style.getString(Lang.as("成本年月"), "ym_").pattern("\\d{4}\\d{2}").placeholder("yyyyMM")
                                .dialog(new String[]{DialogConfig.showYMDialog()}))
                        .display(ViewDisplay.强制显示.ordinal());
                search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true))
                        .display(display);
                search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog(new String[]{DialogConfig.showProductClassDialog()}).readonly(true))
                        .display(display);

                // readAll comes after every block is added, so values submitted for those fields
                // replace the defaults in current before the search call.
                search.loadConfig(this);
                search.strict(false);
                search.readAll(this.getRequest(), "submit");
            }
            // 查询
            ServiceSign svr = FinanceServices.SvrCostAdjust.search.callLocal(this, current);
            // On a failed search the page returns with only the service message, and any buffered
            // "msg" is left unread.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 显示
            DataSet dataOut = svr.dataOut();
            // Phones get stacked chunks built from the same dataOut; other clients get a grid.
            if (this.getClient().isPhone()) {

                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                // 通用样式
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("成本年月"), "ym_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));

                var block4 = new VuiBlock1101(chunk);
                // Class levels are joined with hyphens, and empty trailing levels are dropped, so
                // Class1_ "A", Class2_ "B" and an empty Class3_ give "A-B". A set Class3_ with an
                // empty Class2_ gives "A--C".
                block4.slot0(chunkCommonStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    }
                    return String.format("%s", dataOut.getString("Class1_"));
                }));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("调整金额"), "amount_"));


            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("商品编号"), "part_code_");
                StringField col1 = new StringField(grid, Lang.as("成本年月"), "ym_", 3);
                col1.setAlign("center");

                new StringField(grid, Lang.as("品牌"), "Brand_", 5);

                StringField col5 = new StringField(grid, Lang.as("类别"), "class", 6);
                // Same class joining as the phone layout, done per grid record.
                col5.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_"))) {
                        html.print("%s-%s-%s",
                                record.getString("Class1_"), record.getString("Class2_"),
                                record.getString("Class3_"));
                    } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                        html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                    } else {
                        html.print("%s", record.getString("Class1_"));
                    }
                });
                new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col3.setAlign("center");

                new DoubleField(grid, Lang.as("调整金额"), "amount_", 5);

                // Each row links to modify and passes the row's ym_ and part_code_ as the ym and
                // code parameters, both of which modify requires.
                OperaField opera = new OperaField(grid, Lang.as("操作"), 6);
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmTradeCostAdjust.modify");
                    url.putParam("ym", ds.getString("ym_"));
                    url.putParam("code", ds.getString("part_code_"));
                });

            }
            // The message is shown and then blanked, so a modify or delete result appears only on
            // the first list view after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改或删除商品成本调整金额
     *
     * @return IPage
     */
    public IPage modify() {
        // Serves both the first display of one adjustment record and the postback that saves or
        // deletes it, told apart by the opera parameter.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu(FrmTradeCostAdjust.class.getSimpleName(), Lang.as("贸易成本调整"));
        header.setPageTitle(Lang.as("维护"));
        // 工具栏
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改产品调整金额"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTradeCostAdjust")) {
            String code = getRequest().getParameter("code");
            String ym = getRequest().getParameter("ym");
            // Missing code or ym stops here with a message and no service call.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage(Lang.as("商品料号代码不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("年月不允许为空！"));
                return jspPage;
            }
            // Fetches the single record for this product and month; its current row becomes the
            // form's record.
            ServiceSign svr = FinanceServices.SvrCostAdjust.download.callLocal(this, DataRow.of("code", code, "ym", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var form = jspPage.createForm();
            form.setRecord(dataOut.current());
            UIFooter footer = jspPage.getFooter();
            // The 'modify' and 'delete' strings here match the opera values handled below.
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("删除"),
                    String.format("javascript:submitForm('%s','delete')", form.getId()));

            // Only amount_ and remark_ are left editable; the other fields only show the
            // downloaded values.
            new StringField(form, Lang.as("成本年月"), "ym_").setReadonly(true);
            new StringField(form, Lang.as("品牌"), "Brand_").setReadonly(true);

            var col5 = new StringField(form, Lang.as("类别"), "class");
            col5.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s",
                            record.getString("Class1_"), record.getString("Class2_"),
                            record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            });
            col5.setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec_").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);

            new DoubleField(form, Lang.as("调整金额"), "amount_");
            new StringField(form, Lang.as("备注"), "remark_");

            // Fields must be declared first, because readAll reads posted values for them into the
            // form row and overwrites the downloaded ones.
            form.readAll();

            // Without an opera value this is a plain display of the loaded record.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            if ("delete".equals(submit)) {
                // Delete takes the product from the request parameter and the month from the form
                // row, which stays the downloaded value because that field is read-only.
                var current = form.current();
                // 删除
                ServiceSign svr1 = FinanceServices.SvrCostAdjust.delete.callLocal(this,
                        DataRow.of("part_code_", code, "ym_", current.getString("ym_")));
                if (svr1.isFail()) {
                    // Success and failure messages both go to the buffer and are shown on the list
                    // page after the redirect.
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("删除成功！"));
                }
            } else if ("modify".equals(submit)) {
                // Builds a one-row dataset with the product code from the request, then copies the
                // form row into it.
                var dataSet = new DataSet();
                dataSet.append();
                dataSet.setValue("part_code_", code);
                dataSet.copyRecord(form.current(), new String[]{});

                ServiceSign svr1 = FinanceServices.SvrCostAdjust.modify.callLocal(this, dataSet);
                // A failed save stays on this page with the error and does not redirect, unlike a
                // failed delete.
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
            }
            // Reached after either operation, and also for any other opera value, in which case no
            // service is called.
            return new RedirectPage(this, FrmTradeCostAdjust.class.getSimpleName());
        }

    }

    /**
     * 新增
     *
     * @return IPage
     * @throws WorkingException
     */
    public IPage append() throws WorkingException {
        // Shows the entry form and, when posted back, sends the row to the append service; the
        // result is shown here, not through the buffer.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu(FrmTradeCostAdjust.class.getSimpleName(), Lang.as("贸易成本调整表"));
        header.setPageTitle(Lang.as("新增成本调整明细"));

        // 工具栏
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增产品成本调整明细"));
        section.addLine(Lang.as("未启动是否按仓别计算成本权限，仓别默认为总仓"));

        var form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The footer button submits this form with 'append', and the action below posts it back to
        // this same entry.
        footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s','append')", form.getId()));

        form.setAction("FrmTradeCostAdjust.append");

        var col1 = new CodeNameField(form, Lang.as("商品编号"), "part_code_");
        // The product code is read-only, so it is filled only through the product dialog.
        col1.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
        col1.setShowStar(true);

        { // 成本年月，默认为上月
            var fdYMFrom = new StringField(form, Lang.as("成本年月"), "ym_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setShowStar(true);
            // The previous-month default is set before readAll, so a submitted month overrides it.
            form.current().setValue(fdYMFrom.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
        }

        new DoubleField(form, Lang.as("调整金额"), "amount_");
        new StringField(form, Lang.as("备注"), "remark_");

        // 读入数据
        if (!Utils.isEmpty(form.readAll())) {

            // 调用接口
            ServiceSign svr = FinanceServices.SvrCostAdjust.append.callLocal(this, form.current());
            // The form row, with part_code_, ym_, amount_ and remark_, goes to the service as it
            // is, and either outcome is shown on this page.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("增加成本调整明细成功"));
            return jspPage;
        }
        return jspPage;

    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the base form's default handling.
        return super.callDefault(funcId);
    }

}
