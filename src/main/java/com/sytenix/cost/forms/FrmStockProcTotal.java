/*
 * Handles entry and review of each department's labor, manufacturing and other costs for a cost
 * month. execute reads a year-month and optional department filter. If an import queue group for
 * that month and company is still running, it shows the queue progress page. Otherwise it calls
 * searchTotal and renders the rows as scrolling cards on phones or as a paged grid on desktop,
 * with links to modify and to the time-based or piece-based detail form. modify loads one
 * department's row through downloadTotal and saves edits through modifyTotal; importProc starts an
 * import through the importProc service. Both pass a result message back to execute through the
 * shared per-user "msg" buffer value, which execute shows once and then clears.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McProduceCost", name = "总工费登记表", group = MenuGroupEnum.日常操作)
@Component
@Permission("acc.product.cost")
@Scope("prototype")
@Submenu(order = 11, parent = "FrmStockProcessDetail", subname = "总工费登记表")
public class FrmStockProcTotal extends CustomForm {

    /**
     * Queue container consulted by execute to detect an import group that is still in progress for
     * the searched month.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Supplies the template-config icon that execute injects into every desktop grid template.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the search page; the three early returns are the running-import page, a service
     * failure with only a message, and the full result page.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("录入生产过程中每个部门产生的人工费用、制造费用以及其他费用"));
            section.addLine(Lang.as("总点数=制费分摊明细表相应制程的分摊点数汇总"));
        }
        // The buffer key is the user code plus this class name, the same key modify and importProc
        // use, so a "msg" they store is read at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {
            DataRow headIn = new DataRow();
            // Default search month is the year-month of the month before the current one; values
            // read from the buffer or request below can replace it.
            headIn.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.strict(false);
            form.dataRow(headIn);
            form.action(this.getClass().getSimpleName());
            // The department filter starts hidden on phones and is selectable on desktop, and each
            // layout gets its own template id so their saved search configurations stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // The month must match six digits (yyyyMM) and is required before the search can be
            // submitted.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("成本年月"), "ym_")
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()).required(true)));
            form.addBlock(style.getCodeName(Lang.as("部门查询"), "dept_code_", DialogConfig.showDepartmentDialog()).readonly(true)).display(display);

            form.loadConfig(this);
            // After this, headIn holds the submitted search values, so the project name and
            // searchTotal call below use the chosen month and department rather than only the
            // default.
            form.readAll(this.getRequest(), "submit");

            // The progress lookup matches a group by this exact name, built from the import label,
            // the searched month and the company code.
            String project = String.format("%s%s(%s)", Lang.as("工费明细导入"), headIn.getString("ym_"), getCorpNo());
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            // While that import group is in progress, the progress page replaces the data view
            // entirely.
            if (groupRecordOpt.isPresent()) {
                SqlmqGroupData groupRecord = groupRecordOpt.get();
                QueueGroupPage queueGroupPage = SpringBean.get(QueueGroupPage.class);
                return queueGroupPage.execute(jspPage, groupRecord);
            }

            // The whole search row is passed, so dept_code_ narrows the result only when one was
            // chosen.
            ServiceSign svr = FinanceServices.SvrStockProc.searchTotal.callLocal(this, headIn);
            // On failure the message goes on the page and it is returned without grid, footer or
            // totals.
            if (svr.isFail(message -> jspPage.setMessage(message))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card list that loads 50 rows per scroll page; desktop gets a flip-paged
            // grid.
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                {
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                }

                SsrBlockStyleDefault it = chunk.defaultStyle();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(it.getIt());
                    // 超链接明细
                    block.slot1(it.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        DeptEntity.CalTypeEnum calType = dataOut.getEnum("cal_type_", DeptEntity.CalTypeEnum.class);
                        if (calType == DeptEntity.CalTypeEnum.计时) {
                            url.setSite(FrmStockProcTime.class.getSimpleName());
                        } else if (calType == DeptEntity.CalTypeEnum.计件) {
                            url.setSite(FrmStockProcPiece.class.getSimpleName());
                        }
                        url.putParam("ym", dataOut.getString("ym_"));
                        url.putParam("url", this.getClass().getSimpleName());
                        url.putParam("dept_code_", dataOut.getString("dept_code_"));
                        url.putParam("dept_code__name", dataOut.getString("dept_name_"));
                        return url.getUrl();
                    }).text(Lang.as("明细")));
                    // 超链接修改
                    block.slot2(it.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(this.getClass().getSimpleName() + ".modify");
                        url.putParam("deptCode", dataOut.getString("dept_code_"));
                        url.putParam("ym", dataOut.getString("ym_"));
                        return url.getUrl();
                    }));
                }

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(it.getRowString(Lang.as("成本年月"), "ym_"));
                    block.slot1(it.getRowString(Lang.as("部门名称"), "dept_name_"));
                }

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // cal_type_ is shown through the enum's value list rather than as a raw
                    // number.
                    block.slot0(it.getRowNumber(Lang.as("工费计算方式"), "cal_type_")
                            .toList(DeptEntity.CalTypeEnum.values()));
                    block.slot1(it.getRowNumber(Lang.as("总点数"), "total_num_")
                            .formatStyle("0.00"));
                }

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(it.getRowNumber(Lang.as("人工费用"), "labor_cost_")
                            .formatStyle("0.00"));
                    block.slot1(it.getRowNumber(Lang.as("人工费用率"), "labor_cost_rate_")
                            .formatStyle("0.00"));
                }

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(it.getRowNumber(Lang.as("制造费用"), "make_cost_")
                            .formatStyle("0.00"));
                    block.slot1(it.getRowNumber(Lang.as("制造费用率"), "make_cost_rate_")
                            .formatStyle("0.00"));
                }

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(it.getRowNumber(Lang.as("其他费用"), "other_cost_")
                            .formatStyle("0.00"));
                    block.slot1(it.getRowNumber(Lang.as("其他费用率"), "other_cost_rate_")
                            .formatStyle("0.00"));
                }

            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault it = grid.defaultStyle();
                SsrGridStyleCommon common = new SsrGridStyleCommon();
                // Amount columns (total points and the three costs) call sum(); the three rate
                // columns do not.
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(it.getString(Lang.as("成本年月"), "ym_", 3).align(AlginEnum.center));
                grid.addBlock(it.getString(Lang.as("部门名称"), "dept_name_", 5).align(AlginEnum.center));
                grid.addBlock(it.getNumber(Lang.as("工费计算方式"), "cal_type_", 4).align(AlginEnum.center)
                        .toList(DeptEntity.CalTypeEnum.values()));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("总点数"), "total_num_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("人工费用"), "labor_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("人工费用率"), "labor_cost_rate_", 5));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("制造费用"), "make_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("制造费用率"), "make_cost_rate_", 5));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他费用"), "other_cost_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他费用率"), "other_cost_rate_", 5));

                // Each row's operation cell holds two links joined by " | ": content opens modify
                // for that department and month, detail opens the time-based or piece-based form
                // chosen by cal_type_.
                grid.addBlock(common.getCustomString(Lang.as("操作"), "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(this.getClass().getSimpleName() + ".modify");
                    url.putParam("deptCode", dataOut.getString("dept_code_"));
                    url.putParam("ym", dataOut.getString("ym_"));
                    String href1 = String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("内容"));

                    UrlRecord url2 = new UrlRecord();
                    DeptEntity.CalTypeEnum calType = dataOut.getEnum("cal_type_", DeptEntity.CalTypeEnum.class);
                    if (calType == DeptEntity.CalTypeEnum.计时) {
                        url2.setSite(FrmStockProcTime.class.getSimpleName());
                    } else if (calType == DeptEntity.CalTypeEnum.计件) {
                        url2.setSite(FrmStockProcPiece.class.getSimpleName());
                    }
                    url2.putParam("ym_", dataOut.getString("ym_"));
                    url2.putParam("url", this.getClass().getSimpleName());
                    url2.putParam("dept_code_", dataOut.getString("dept_code_"));
                    url2.putParam("dept_code__name", dataOut.getString("dept_name_"));
                    String href2 = String.format("<a href='%s'>%s</a>", url2.getUrl(), Lang.as("明细"));

                    return String.format("%s | %s", href1, href2);
                }, 5)).display(0);
                // Every grid template receives the icon under templateConfigImg before the saved
                // grid configuration is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            UIFooter footer = jspPage.getFooter();
            // The import button carries the month currently in the search form, so importProc
            // imports the month being viewed.
            String url = UrlRecord.builder(this.getClass().getSimpleName() + ".importProc")//
                    .put("ym", form.dataRow().getString("ym_")) //
                    .build().getUrl();
            footer.addButton(Lang.as("从报工导入"), url);

            if (this.isPhone()) {
                // Phones have no grid totals, so the three cost fields are summed over all rows of
                // dataOut and shown in the toolbar.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("labor_cost_", "make_cost_", "other_cost_").run();
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                new StrongItem(section).setName(Lang.as("总工费")).setValue(sr.getDouble("labor_cost_"));
                new StrongItem(section).setName(Lang.as("总制费")).setValue(sr.getDouble("make_cost_"));
                new StrongItem(section).setName(Lang.as("总其他费用")).setValue(sr.getDouble("other_cost_"));
            }

            // A message left by modify or importProc before their redirect is shown once and then
            // cleared so a later visit does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Serves both the edit form and its save: a request with no posted fields only renders the
     * form, while a posted form is saved through modifyTotal and, on success, redirects to execute
     * with a success message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getClass().getSimpleName(), Lang.as("总工费登记表"));
        header.setPageTitle(Lang.as("维护"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查看或修改工费明细"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {
            String deptCode = getRequest().getParameter("deptCode");
            // Both deptCode and ym are required; a missing one returns a page carrying only the
            // error message, without calling the service.
            if (Utils.isEmpty(deptCode)) {
                jspPage.setMessage(Lang.as("部门代码不允许为空！"));
                return jspPage;
            }
            String ym = getRequest().getParameter("ym");
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }

            DataRow criteria = DataRow.of("ym_", ym, "dept_code_", deptCode);
            ServiceSign svr = FinanceServices.SvrStockProc.downloadTotal.callLocal(this, criteria);
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());

            // 计算方式
            boolean readonly = dataOut.current().getEnum("cal_type_", DeptEntity.CalTypeEnum.class) == DeptEntity.CalTypeEnum.计时;

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            // The hidden department code stays in the record, so modifyTotal receives it together
            // with the month.
            new StringField(form, Lang.as("部门代码"), "dept_code_").setHidden(true);
            new StringField(form, Lang.as("成本年月"), "ym_").setReadonly(true);
            new StringField(form, Lang.as("部门名称"), "dept_name_").setReadonly(true);
            new RadioField(form, Lang.as("计算方式"), "cal_type_", 4)
                    .add(DeptEntity.CalTypeEnum.values()).setReadonly(true);
            // Month, name, calculation type and total points are display-only; manufacturing and
            // other costs are always editable.
            new DoubleField(form, Lang.as("总成本点数"), "total_num_").setReadonly(true);
            new DoubleField(form, Lang.as("人工费用"), "labor_cost_").setReadonly(!readonly);
            new DoubleField(form, Lang.as("制造费用"), "make_cost_");
            new DoubleField(form, Lang.as("其他费用"), "other_cost_");
            // An empty result means nothing was posted, i.e. the first visit that only shows the
            // form.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }
            // form.current() is the downloaded record with the posted edits applied.
            ServiceSign svr1 = FinanceServices.SvrStockProc.modifyTotal.callLocal(this, form.current());
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            } else {
                // The success message goes into the buffer because the redirect discards this
                // page; execute displays and clears it.
                buff.setValue("msg", Lang.as("修改成功！"));
                return new RedirectPage(this, this.getClass().getSimpleName());
            }
        }
    }

    /**
     * Always redirects to execute and reports through the buffered "msg" value: an empty month,
     * the service's failure message, or an importing notice.
     */
    public IPage importProc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {
            String ym = getRequest().getParameter("ym");
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本计算年月不允许为空"));
                return new RedirectPage(this, this.getClass().getSimpleName());
            }

            // Only the month is passed, so the import covers all departments for that month.
            DataRow criteria = DataRow.of("ym_", ym);
            ServiceSign svr = FinanceServices.SvrStockProc.importProc.callLocal(this, criteria);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("正在导入！"));
            }
            return new RedirectPage(this, this.getClass().getSimpleName());
        }
    }

    /**
     * Plugin contract through which an extension can add columns to a DataGrid for this form's
     * search view.
     */
    public interface Plugin_FrmStockProcTotal_execute extends Plugin {

        void execute_addColumn(DataGrid grid);
    }

    /**
     * Routes the requested function code through the base form's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
