/*
 * A web form for listing, changing, deleting and adding per-item cost adjustment amounts, one
 * record per item and cost year-month. execute builds a filter row, sends it to the search
 * service, and shows the result as chunks on a phone or as a grid otherwise. Each row links to
 * modify with the ym and code parameters. modify loads one record through the download service
 * and, when an opera value is posted, calls delete or modify and redirects back to the list. A
 * per-user MemoryBuffer, keyed by user code and form name, carries the result message from modify
 * to the next execute, which shows it once.
 */
package com.sytenix.cost.forms;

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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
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
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McProduceCost", name = "生产成本调整", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmProduceCostAdjust extends CustomForm {

    /**
     * Default entry: reads filters, queries adjustments and renders them with a link to modify on
     * each row.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmProduceCostAdjust.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("对料品的成本金额进行调整"));

        // The same buffer key is opened in modify, so a message written there is read at the end
        // of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmProduceCostAdjust")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            DataRow current = new DataRow();
            // Defaults the cost month to the previous month; run in any January, this gives
            // December of the prior year.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Default row limit for the search service; the custom search button block below is
            // bound to this maxRecord field.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmProduceCostAdjust.class.getSimpleName());
            // Brand and class filters start hidden on a phone; on other clients they use the
            // selectable display mode and a PC template instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmProduceCostAdjust.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmProduceCostAdjust.class.getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("料品搜索"), "part_code_"), "maxRecord"));
            // The month field is always shown and must be six digits, matching the yyyyMM
            // placeholder.
            search.addBlock(style.getString(Lang.as("成本年月"), "ym_").pattern("\\d{4}\\d{2}").placeholder("yyyyMM")
                            .dialog(new String[]{DialogConfig.showYMDialog()}))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true))
                    .display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                            .dialog(new String[]{DialogConfig.showProductClassDialog()})
                            .readonly(true))
                    .display(display);

            // Strict checking is turned off, then request values are read into current after all
            // blocks exist; this must happen before the search call, because current is the
            // service input.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The filter row is passed as is; on failure only the message is shown and no list is
            // built.
            ServiceSign svr = FinanceServices.SvrCostAdjust.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone layout: one chunk per record instead of a grid.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                // 料品代码
                var block1 = new VuiBlock3101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                // The lambda reads dataOut's current record, so each row's link carries that row's
                // ym_ and part_code_, which are the parameters modify requires.
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmProduceCostAdjust.modify");
                    url.putParam("ym", dataOut.getString("ym_"));
                    url.putParam("code", dataOut.getString("part_code_"));
                    return url.getUrl();
                }));
                // 成本年月
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("成本年月"), "ym_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));

                var block4 = new VuiBlock1101(chunk);
                // Builds the class text from the deepest level that is set: Class3_ present gives
                // "A-B-C", only Class2_ gives "A-B", otherwise Class1_ alone. If Class3_ is set
                // but Class2_ is empty, the result is "A--C".
                block4.slot0(chunkCommonStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"),
                                dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("料品调整金额"), "amount_"));
            } else {
                // Grid layout for non-phone clients; the number after some captions is the column
                // width argument.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("商品编号"), "part_code_");
                var col1 = new StringField(grid, Lang.as("成本年月"), "ym_", 3);
                col1.setAlign("center");

                new StringField(grid, Lang.as("品牌"), "Brand_", 5);
                var col5 = new StringField(grid, Lang.as("类别"), "class", 6);
                // Same class-joining rule as the phone chunk, printed per grid record.
                col5.createText((record1, html) -> {
                    if (!Utils.isEmpty(record1.getString("Class3_"))) {
                        html.print("%s-%s-%s", record1.getString("Class1_"), record1.getString("Class2_"),
                                record1.getString("Class3_"));
                    } else if (!Utils.isEmpty(record1.getString("Class2_"))) {
                        html.print("%s-%s", record1.getString("Class1_"), record1.getString("Class2_"));
                    } else {
                        html.print("%s", record1.getString("Class1_"));
                    }
                });
                new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                var col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col3.setAlign("center");
                new DoubleField(grid, Lang.as("料品调整金额"), "amount_", 5);
                // The operation column has an empty short name and a fixed "内容" label; its URL
                // uses the same ym and code parameters as the phone link.
                var opera1 = new OperaField(grid, Lang.as("操作"), 6);
                opera1.setShortName("");
                opera1.setValue(Lang.as("内容"));
                opera1.createUrl((ds, url) -> {
                    url.setSite("FrmProduceCostAdjust.modify");
                    url.putParam("ym", ds.getString("ym_"));
                    url.putParam("code", ds.getString("part_code_"));
                });
            }

            // The message left by modify is shown and then blanked, so it appears only on the
            // first list view after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Edits or deletes one adjustment. The first request only displays it; a request carrying
     * opera performs the action.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCostAdjust", Lang.as("生产成本调整"));
        header.setPageTitle(Lang.as("维护"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改料品调整金额"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmProduceCostAdjust")) {
            var code = getRequest().getParameter("code");
            var ym = getRequest().getParameter("ym");

            // Both parameters are required. If either is empty, no service is called and only an
            // error page is returned.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage(Lang.as("料品代码不允许为空！"));
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("年月不允许为空！"));
                return jspPage;
            }

            // Loads the single record for this item and month; a failure message is shown on the
            // page.
            var svr = FinanceServices.SvrCostAdjust.download.callLocal(this,
                    DataRow.of("code", code, "ym", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            // The form is bound to the downloaded record, so readAll below overlays posted values
            // on it.
            form.setRecord(dataOut.current());
            UIFooter footer = jspPage.getFooter();
            // The 'modify' and 'delete' arguments are the values compared with the opera parameter
            // below.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", form.getId()));

            new StringField(form, Lang.as("成本年月"), "ym_").setReadonly(true);
            new StringField(form, Lang.as("品牌"), "Brand_").setReadonly(true);
            var col5 = new StringField(form, Lang.as("类别"), "class");
            col5.createText((record1, html) -> {
                if (!Utils.isEmpty(record1.getString("Class3_"))) {
                    html.print("%s-%s-%s", record1.getString("Class1_"), record1.getString("Class2_"),
                            record1.getString("Class3_"));
                } else if (!Utils.isEmpty(record1.getString("Class2_"))) {
                    html.print("%s-%s", record1.getString("Class1_"), record1.getString("Class2_"));
                } else {
                    html.print("%s", record1.getString("Class1_"));
                }
            });
            col5.setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec_").setReadonly(true);
            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            // Amount and remark are the only editable fields; the others are read-only and only
            // describe the record.
            new DoubleField(form, Lang.as("调整金额"), "amount_");
            new StringField(form, Lang.as("备注"), "remark_");
            form.readAll();

            // No opera value means a plain display, with no service call.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            if ("delete".equals(submit)) {
                var current = form.current();
                var svr1 = FinanceServices.SvrCostAdjust.delete.callLocal(this,
                        DataRow.of("part_code_", code, "ym_", current.getString("ym_")));
                // Success and failure are both stored in the buffer, so the list page shows either
                // one after the redirect.
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("删除成功！"));
                }
            } else if ("modify".equals(submit)) {
                // One-row data set: part_code_ is set from the request parameter, and the form's
                // field values are then copied in.
                DataSet dataSet = new DataSet();
                dataSet.append();
                dataSet.setValue("part_code_", code);
                dataSet.copyRecord(form.current());
                var svr1 = FinanceServices.SvrCostAdjust.modify.callLocal(this, dataSet);
                // A failed modify stays on this page with the message shown directly, so the
                // user's input is kept instead of redirecting.
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
            }
            // Reached after delete, after a successful modify, or for any other opera value; an
            // unknown value redirects without setting a message.
            return new RedirectPage(this, "FrmProduceCostAdjust");
        }
    }

    /**
     * Adds one adjustment. The form posts back to this same method, which calls the append service
     * when values arrive.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCostAdjust", Lang.as("生产成本调整表"));
        header.setPageTitle(Lang.as("新增成本调整明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增料品成本调整明细"));
        section.addLine(Lang.as("未启动是否按仓别计算成本权限，仓别默认为总仓"));

        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The button submits form1 with 'append'; form1 posts back to FrmProduceCostAdjust.append.
        footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s','append')", form1.getId()));

        form1.setAction("FrmProduceCostAdjust.append");

        var col1 = new CodeNameField(form1, Lang.as("商品编号"), "part_code_");
        // The item code is read-only and set through the product dialog, so it cannot be typed
        // directly.
        col1.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
        col1.setShowStar(true);

        var fdYMFrom = new StringField(form1, Lang.as("成本年月"), "ym_");
        // The month must be six digits; it defaults to the previous month, set just below.
        fdYMFrom.setPattern("\\d{4}\\d{2}");
        fdYMFrom.setPlaceholder("yyyyMM");
        fdYMFrom.setDialog(DialogConfig.showYMDialog());
        fdYMFrom.setShowStar(true);
        // 默认年月
        form1.current().setValue(fdYMFrom.getField(),
                new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());

        new DoubleField(form1, Lang.as("调整金额"), "amount_");
        new StringField(form1, Lang.as("备注"), "remark_");

        // A non-empty readAll result is treated as a submission; otherwise the blank form with the
        // default month is returned.
        if (!Utils.isEmpty(form1.readAll())) {
            // The whole form row, with part_code_, ym_, amount_ and remark_, goes to the service,
            // which decides whether the entry is accepted.
            ServiceSign svr = FinanceServices.SvrCostAdjust.append.callLocal(this, form1.current());

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // On success the page stays on this add form with a message instead of redirecting to
            // the list.
            jspPage.setMessage(Lang.as("增加生产成本调整明细成功"));
            return jspPage;
        }
        return jspPage;
    }

    /**
     * Dispatch of the request function name is left entirely to the base class default.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
