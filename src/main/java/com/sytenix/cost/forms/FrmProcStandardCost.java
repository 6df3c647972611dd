/*
 * Lets a user look up, add, change and delete the standard hourly labor, manufacturing and other
 * costs of each process for a cost month, through the SvrProcStandardCost finance service. execute
 * builds a search form whose values go into a row that is passed to the search service. It then
 * lists the rows as mobile blocks or as a desktop grid, and each row links to modify with its
 * month and process code. append and modify show a vertical form, call the append, modify or
 * delete service when the form is posted, and then redirect back to execute. All three methods
 * open the same per-user buffer, keyed by the class name. A success message written there by
 * append or modify is shown once by execute and then cleared.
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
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
 * Prototype scope gives each lookup of this bean a fresh form instance, and every entry point
 * requires the acc.product.cost permission.
 */
@Webform(module = "McProduceCost", name = "制程标准工费录入", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmProcStandardCost extends CustomForm {

    /**
     * Supplies the template-configuration icon that execute places into every desktop grid
     * template.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("录入每个月制程的每个小时的标准工费，用于计算标准成本"));
        section1.addLine(Lang.as("单位：元/小时"));

        // 读取用户设置
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProcStandardCost");
        // Every return path below passes through the finally block, so the buffer is closed even
        // when the page returns early after a failed service call.
        try {
            DataRow searchRequest = new DataRow();
            // The search defaults to the previous month in yyyyMM form, and incrementing by minus
            // one month turns January into December of the year before.
            searchRequest.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // A default cap of 500 records is sent to the search service, and the custom search
            // button is built with this field.
            searchRequest.setValue("maxRecord", 500);

            VuiForm jspSearch = new VuiForm(jspPage.getContent());
            // Binding searchRequest as the form's row lets the submitted search values be written
            // into the same object that is later sent to the service.
            jspSearch.buffer(buff);
            jspSearch.dataRow(searchRequest);

            //提交的action是类名
            jspSearch.action(this.getClass().getSimpleName());
            //渲染的id是类名+_execute_search
            jspSearch.templateId(this.getClass().getSimpleName() + "_execute_search");
            //pc端使用单独的渲染模板
            if (!isPhone()) {
                // This replaces the template id set just above, so only phones keep the plain
                // search template.
                jspSearch.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = jspSearch.defaultStyle();

            // Groups the process code field, with its process-picker dialog, and the maxRecord
            // field into one search button block.
            jspSearch.addBlock(new SsrFormStyleExtends().
                    getCustomSearchButton(style.getCodeName(Lang.as("制程查询"), "proc_code_",
                            DialogConfig.showBOMProcessDialogDialog()), "maxRecord"));
            jspSearch.addBlock(style
                    .getString(Lang.as("成本年月"), "ym_")
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())
                    .required(true)
            ).display(ViewDisplay.强制显示.ordinal());

            jspSearch.loadConfig(this);
            /*
            pattern 只是在前端生效
            strict 在后端生效 false 可做到不校验
             */
            jspSearch.strict(false);
            // After this call searchRequest holds the submitted filters, and with strict(false)
            // set above, a month that breaks the yyyyMM pattern is not rejected here.
            jspSearch.readAll(getRequest(), "submit");

            // On failure the service message replaces the list and the method returns, so any
            // pending buffered message stays unread until a later successful search.
            ServiceSign svr = FinanceServices.SvrProcStandardCost.search.callLocal(this, searchRequest);
            if (svr.isFail(msg1 -> jspPage.setMessage(msg1))) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (isPhone()) {
                VuiChunk subSheet = new VuiChunk(jspPage.getContent());
                subSheet.dataSet(dataOut);
                subSheet.strict(false);
                SsrBlockStyleDefault subStyle = subSheet.defaultStyle();

                // The first block row shows the record number and month, plus an operation link
                // built from the ym_ and proc_code_ values of dataOut's current record.
                VuiBlock3101 block3101 = new VuiBlock3101(subSheet);
                block3101.slot0(subStyle.getIt());
                block3101.slot1(subStyle.getString("", "ym_"));
                block3101.slot2(subStyle
                        .getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmProcStandardCost.modify");
                            url.putParam("ym", dataOut.getString("ym_"));
                            url.putParam("procCode", dataOut.getString("proc_code_"));
                            return url.getUrl();
                        }));

                VuiBlock3101 block3101_1 = new VuiBlock3101(subSheet);
                block3101_1.slot0(subStyle.getRowString(Lang.as("制程名称"), "proc_name_"));
                block3101_1.slot1(subStyle.getRowNumber(Lang.as("标准人工"), "labor_cost_"));

                VuiBlock3101 block3101_2 = new VuiBlock3101(subSheet);
                block3101_2.slot0(subStyle.getRowNumber(Lang.as("标准制费"), "make_cost_"));
                block3101_2.slot1(subStyle.getRowNumber(Lang.as("标准其他费用"), "other_cost_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                // The cost columns are right-aligned and formatted with two decimals, for example
                // 12.5 shows as 12.50.
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("成本年月"), "ym_", 5, AlginEnum.center.name()));
                grid.addBlock(gridStyle.getString(Lang.as("制程名称"), "proc_name_", 4, AlginEnum.center.name()));
                grid.addBlock(gridStyle.getNumber(Lang.as("标准人工"), "labor_cost_", 6).align(AlginEnum.right).formatStyle("0.00"));
                grid.addBlock(gridStyle.getNumber(Lang.as("标准制费"), "make_cost_", 6).align(AlginEnum.right).formatStyle("0.00"));
                grid.addBlock(gridStyle.getNumber(Lang.as("标准其他费用"), "other_cost_", 6).align(AlginEnum.right).formatStyle("0.00"));
                // 操作项内的点击事件是 onCallback
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmProcStandardCost.modify");
                    url.putParam("ym", dataOut.getString("ym_"));
                    url.putParam("procCode", dataOut.getString("proc_code_"));
                    return url.getUrl();
                }).display(0);

                // 模板配置图标
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            UIFooter footer = jspPage.getFooter();
            // The add button opens the append entry point, which redirects back here after a
            // successful insert.
            footer.addButton(Lang.as("增加"), "FrmProcStandardCost.append");

            // modify and append store their success text under msg before redirecting, and
            // clearing it after display keeps a page refresh from showing it again.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Serves both the first visit from a list link and the post back of its own form, which is
     * told apart by whether form.readAll returns anything.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改标准工费明细"));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProcStandardCost.class.getSimpleName());
        try {
            // Both keys are fetched through the page helper with the shared buffer and must be
            // non-empty before any service call is made.
            String ym = jspPage.getValue(buff, "ym");
            String procCode = jspPage.getValue(buff, "procCode");

            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }

            if (Utils.isEmpty(procCode)) {
                jspPage.setMessage(Lang.as("制程不允许为空！"));
                return jspPage;
            }

            // The search service is reused with both keys to load the single record whose current
            // row fills the form.
            ServiceSign svr = FinanceServices.SvrProcStandardCost.search.callLocal(this, DataRow.of("ym_", ym, "proc_code_", procCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataRow dataRow = svr.dataOut().current();

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataRow);
            form.setAction("FrmProcStandardCost.modify");

            StringField fdYM = new StringField(form, Lang.as("成本年月"), "ym_");
            // The key fields are read-only, and before saving or deleting, ym_ and proc_code_ are
            // overwritten with the keys fetched above, so posted key values never choose the
            // record.
            fdYM.setReadonly(true);

            CodeNameField fdProcCode = new CodeNameField(form, Lang.as("制程名称"), "proc_code_");
            fdProcCode.setNameField("proc_name_");
            fdProcCode.setReadonly(true);

            new DoubleField(form, Lang.as("标准人工"), "labor_cost_");
            new DoubleField(form, Lang.as("标准制费"), "make_cost_");
            new DoubleField(form, Lang.as("标准其他费用"), "other_cost_");

            UIFooter footer = jspPage.getFooter();
            // The second argument, 'modify' or 'delete', is compared with the opera request
            // parameter below to pick the service.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','delete')", form.getId()));

            // readAll 结果为空时直接返回当前页面
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }

            // Any other opera value skips both services and still redirects to the list, without a
            // message.
            String submit = getRequest().getParameter("opera");
            DataRow current = form.current();

            if ("delete".equals(submit)) {
                ServiceSign svr1 = FinanceServices.SvrProcStandardCost.delete
                        .callLocal(this, current.setValue("ym_", ym).setValue("proc_code_", procCode));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                // The text goes into the buffer instead of this page because the redirect below
                // discards this page.
                buff.setValue("msg", Lang.as("删除成功！"));
            } else if ("modify".equals(submit)) {
                ServiceSign svr1 = FinanceServices.SvrProcStandardCost.modify
                        .callLocal(this, current.setValue("ym_", ym).setValue("proc_code_", procCode));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
            }
            return new RedirectPage(this, FrmProcStandardCost.class.getSimpleName());
        } finally {
            buff.close();
        }
    }

    /**
     * A get shows an empty form with the previous month filled in, while a post inserts the record
     * and returns to the list.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增标准工费明细"));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProcStandardCost.class.getSimpleName());
        try {
            UIFormVertical form = jspPage.createForm();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s','append')", form.getId()));

            form.setAction("FrmProcStandardCost.append");

            StringField fdYMFrom = new StringField(form, Lang.as("成本年月"), "ym_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setShowStar(true);
            // The default month is set before readAll, so a submitted value can replace it on
            // post.
            form.current().setValue(fdYMFrom.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());

            CodeNameField fdProcCode = new CodeNameField(form, Lang.as("制程名称"), "proc_code_");
            fdProcCode.setNameField("proc_name_");
            fdProcCode.setDialog(DialogConfig.showBOMProcessDialogDialog());

            new DoubleField(form, Lang.as("标准人工"), "labor_cost_");
            new DoubleField(form, Lang.as("标准制费"), "make_cost_");
            new DoubleField(form, Lang.as("标准其他费用"), "other_cost_");

            // An empty readAll means nothing was posted, so the blank entry form is shown.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }

            // The whole form row is sent, including proc_name_ from the code-name field, and a
            // service failure keeps the user on the form with its message.
            ServiceSign svr1 = FinanceServices.SvrProcStandardCost.append.callLocal(this, form.current());
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            buff.setValue("msg", Lang.as("增加标准工费明细成功"));
            return new RedirectPage(this, FrmProcStandardCost.class.getSimpleName());
        } finally {
            buff.close();
        }
    }

    /**
     * Routing of entry-point names such as modify and append is left entirely to the base class
     * default.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
