/*
 * Serves the web pages for keeping currencies and their dated exchange rates: a searchable list, a
 * form to add a currency, and an edit page that shows one currency's header with its rate rows.
 * Every read and write goes through the SvrCurrencyRate local services (search, append, download,
 * modify, updateDisable), and the page code only builds UI and reshapes the DataSet those services
 * return. The edit page keeps the chosen currency code in a per-user memory buffer named
 * "FrmCurrencyRate.modify". The save, add-rate and delete-rate handlers read the code from that
 * buffer rather than from the request, so modify must be opened for a currency before they run.
 * Handlers that redirect leave a one-shot "msg" in the same buffer, which the next modify render
 * shows and clears. Row changes are sent to the modify service as the whole downloaded set, with
 * rows matched by the It_ sequence field.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring create a new instance on each lookup. The public methods are entry
 * points reached by URLs of the form FrmCurrencyRate.<method>, as the links and redirects built
 * below show.
 */
@Webform(module = "FrmCashManage", name = "币别汇率维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-08")
public class FrmCurrencyRate extends CustomForm {

    /**
     * Builds the list page: reads the search conditions, calls the search service, then renders
     * the result as cards on a phone or as a grid otherwise. A service failure returns the page
     * with only its message.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("币别汇率维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmCurrencyRate.append");
        // The buffer named after the class is handed to the search form and also holds the
        // one-shot msg read at the end; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCurrencyRate.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);

            // 新建条件栏位值传输的物件
            DataRow row = new DataRow();
            search.dataRow(row);

            // Phone users get the extra condition fields hidden by default under their own
            // template id; other clients get selectable fields and a _pc template id, so the two
            // layouts are configured under different ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("币别搜索"), "SearchText_")).display(display);
            // The empty key stands for no status filter, while 0 and 1 select in-use and stopped
            // currencies; the choice travels in the search row under the field disable.
            search.addBlock(formStyle.getString(Lang.as("使用状态"), "disable").toMap("", Lang.as("所有状态")).toMap("0", Lang.as("使用中"))
                    .toMap("1", Lang.as("已停用"))).display(display);

            search.loadConfig(this);
            // 读取查询栏位值
            search.readAll(getRequest(), "submit");

            // The whole search row, including SearchText_ and disable, is sent to the service; on
            // failure the page shows only the error and no list.
            ServiceSign svr = FinanceServices.SvrCurrencyRate.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(blockStyle.getIt());
                headBlock.slot1(blockStyle.getString("", "Name_"));
                // Like the other callbacks below, this lambda reads dataOut's current record
                // instead of a captured value, so each link and label follows the row being
                // rendered.
                headBlock.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", FrmCurrencyRate.class.getSimpleName()))
                            .putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock3201 infoBlock = new VuiBlock3201(chunk);
                infoBlock.slot0(blockStyle.getString(Lang.as("币别代码"), "Code_"));
                infoBlock.slot1(blockStyle.getString(Lang.as("小数位"), "Point_"));
                infoBlock.slot2(chunkStyle.getCustomString(Lang.as("使用状态"), "Disable_", () -> {
                    return dataOut.getBoolean("Disable_") ? Lang.as("已停用") : Lang.as("使用中");
                }));

                VuiBlock1201 defaultBlock = new VuiBlock1201(chunk);
                defaultBlock.slot0(chunkStyle.getCustomString(Lang.as("默认币别"), "Default_", () -> {
                    return dataOut.getBoolean("Default_") ? Lang.as("是") : Lang.as("否");
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault gridStyleDefault = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();

                grid.addBlock(gridStyleDefault.getIt()).display(0);
                grid.addBlock(gridStyleDefault.getString(Lang.as("币别代码"), "Code_", 4));
                grid.addBlock(gridStyleDefault.getString(Lang.as("币别名称"), "Name_", 4)).display(0);
                grid.addBlock(gridStyleDefault.getString(Lang.as("小数位"), "Point_", 4));
                grid.addBlock(gridStyleDefault.getString(Lang.as("使用状态"), "Disable_", 4));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("使用状态"), "Disable_", () -> {
                    return dataOut.getBoolean("Disable_") ? Lang.as("已停用") : Lang.as("使用中");
                }, 4));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("默认币别"), "Default_", () -> {
                    return dataOut.getBoolean("Default_") ? Lang.as("是") : Lang.as("否");
                }, 4));
                // The operation column links to modify with the row's Code_, so a row whose code
                // is USD opens the edit page for USD.
                grid.addBlock(gridStyleDefault.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", FrmCurrencyRate.class.getSimpleName()))
                            .putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }).display(0);

                grid.loadConfig(this);
            }

            // A message left in this buffer under msg is shown once and then cleared, so a refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows an empty currency form, and the same method handles the post, telling the two apart by
     * the opera parameter.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新增币别"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增币别，带*栏位不允许为空，请按实际情况填写！"));

        // 表单内容
        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("%s.append", FrmCurrencyRate.class.getSimpleName()));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        new StringField(form, Lang.as("币别代码"), "Code_").setShowStar(true);
        new StringField(form, Lang.as("币别名称"), "Name_").setShowStar(true);
        new StringField(form, Lang.as("小数位"), "Point_");
        // Point_ is prefilled with 0 decimal places, so the field is not blank on first display.
        form.current().setValue("Point_", "0");
        new StringField(form, Lang.as("备注"), "Remark_");

        form.readAll();
        // A missing or empty opera means first display; any other value sends form.current() to
        // the append service.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = FinanceServices.SvrCurrencyRate.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The redirect uses the code read back from the service's head, not the typed value,
            // so the edit page opens on the code the service reports.
            String code = svr.dataOut().head().getString("Code_");
            return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
        }

        return jspPage;
    }

    /**
     * Edit page for one currency: loads it through download, shows the header fields in a form and
     * the rate rows in a grid, and adds a hidden dialog for appending a rate. What the user may do
     * depends on the Disable_ and Default_ flags in the head.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改币别汇率"));

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCurrencyRate.modify")) {
            // The code comes from getValue on the buffer that saveData, appendBody and deleteBody
            // read back. updateDisable redirects here with no code parameter, so this buffer is
            // how the page recovers the current currency. An empty code stops the page with a
            // prompt to re-enter.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("币别代码为空，请重新进入该页面！"));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // download returns the currency as the head and its rate rows as records, and every
            // later step on this page reads from this one DataSet.
            ServiceSign downloadSvr = FinanceServices.SvrCurrencyRate.download.callLocal(this, DataRow.of("Code_", code));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }

            DataSet dataOut = downloadSvr.dataOut();

            boolean disable = dataOut.head().getBoolean("Disable_");
            boolean def = dataOut.head().getBoolean("Default_");

            // There are three cases. A stopped currency offers only the enable link. An active
            // non-default currency offers the stop link and the add-rate button. An active default
            // currency offers neither, so it cannot be stopped here and gets no add-rate button.
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            if (disable) {
                UrlRecord url = sheetUrl.addUrl();
                url.setSite(String.format("%s.updateDisable", FrmCurrencyRate.class.getSimpleName()));
                url.setName(Lang.as("启用")).putParam("code", code).putParam("disable", "false");
            } else if (!def) {
                UrlRecord url = sheetUrl.addUrl();
                url.setSite(String.format("%s.updateDisable", FrmCurrencyRate.class.getSimpleName()));
                url.setName(Lang.as("停用")).putParam("code", code).putParam("disable", "true");

                footer.addButton(Lang.as("增加"), "javascript:appendRate();");
            }

            new StringField(search, Lang.as("币别代码"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("币别名称"), "Name_");
            new StringField(search, Lang.as("小数位"), "Point_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            new BooleanField(search, Lang.as("默认币别"), "Default_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");

            // The button has type button, so it does not submit the form; instead it calls the
            // saveTran script with the saveData entry point.
            ButtonField saveButton = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            saveButton.setType("button").setOnclick(String.format("saveTran('%s.saveData', this)", FrmCurrencyRate.class.getSimpleName()));

            search.setRecord(dataOut.head());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/code/FrmCurrencyRate.js");
            // page_main receives the disable flag and initTran receives the auto-save seconds from
            // the user option TranAutoSave, both fixed at render time.
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s);", disable);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // This hidden dialog is opened by the add-rate button; it posts effectDate and rate to
            // appendBody, and the browser requires both inputs.
            jspPage.appendContent((html) -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='%s.appendBody'>", FrmCurrencyRate.class.getSimpleName());
                html.println("<div>%s", Lang.as("生效日期："));
                html.println("<input id='effectDate' required='required' name='effectDate' placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('effectDate')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>%s", Lang.as("币别汇率："));
                html.println("<input name='rate' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // The rate grid sits inside a form with id deleteBody and the deleteBody action, which
            // the delete links below target.
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction(String.format("%s.deleteBody", FrmCurrencyRate.class.getSimpleName()));

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            // A page size of 10000 keeps up to that many rate rows of one currency on a single
            // page, so the rows the scripts post back are all on screen.
            grid.getPages().setPageSize(10000);

            AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
            AbstractField codeCol = new StringField(grid, Lang.as("币别代码"), "Code_", 4);
            codeCol.setReadonly(true);
            AbstractField dateCol = new StringField(grid, Lang.as("生效日期"), "EffectDate_", 4);
            // Date and rate cells are editable only for an active, non-default currency, matching
            // the case split above.
            dateCol.setReadonly(disable || def);
            dateCol.setOnclick("selectDate(this)");
            // The cell prints EffectDate_ as a date without a time part.
            dateCol.createText((dataSet, html) -> {
                html.println(dataSet.getFastDate("EffectDate_").getDate());
            });
            AbstractField rateCol = new DoubleField(grid, Lang.as("汇率"), "Rate_", 6);
            rateCol.setReadonly(disable || def);

            OperaField fdDelete = null;
            // The delete column exists only in that same case. Each link passes the row's It_, so
            // the row with It_ 3 calls deleteBody('FrmCurrencyRate.deleteBody',3).
            if (!disable && !def) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((dataSet, url) -> {
                    url.setSite(String.format("javascript:deleteBody('FrmCurrencyRate.deleteBody',%s)", dataSet.getInt("It_")));
                });
            }

            // On a phone each record is laid out in two lines; other clients keep the default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, dateCol, fdDelete);
                grid.addLine().addItem(codeCol, rateCol).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Answers the save script with a ResultMessage written to the response and returns null, so no
     * page is rendered. The posted data parameter is JSON holding the edited head and the changed
     * rows.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCurrencyRate.modify")) {
            // The code comes from the buffer that modify filled, not from the request.
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage(Lang.as("币别代码不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign downloadSvr = FinanceServices.SvrCurrencyRate.download.callLocal(this, DataRow.of("Code_", code));
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = downloadSvr.dataOut();

            // Posted head values overwrite the freshly downloaded head, so head fields not posted
            // keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            // Only EffectDate_ and Rate_ are copied from each posted row, so fields such as Code_
            // come from the download.
            FieldDefs defs = new FieldDefs();
            for (String fieldCode : Arrays.asList("EffectDate_", "Rate_")) {
                defs.add(fieldCode);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are matched by It_. One unknown It_ aborts the whole save before the
                // service is called, so nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // The full set, head plus every rate row, goes to modify, and the result flag is set
            // only when the service succeeds.
            ServiceSign svr = FinanceServices.SvrCurrencyRate.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }

            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Adds one rate row from the hidden dialog and redirects back to modify, carrying the outcome
     * in the buffer's msg.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCurrencyRate.modify")) {
            String code = jspPage.getValue(buff, "code");
            // stopRun throws DataValidateException when the buffer holds no code, so no service is
            // called.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到币别代码！"), "".equals(code));

            ServiceSign downloadSvr = FinanceServices.SvrCurrencyRate.download.callLocal(this, DataRow.of("Code_", code));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
            }
            DataSet ds = downloadSvr.dataOut();
            // The new row is appended after the downloaded rows and It_ takes its record number;
            // with three existing rows it becomes the fourth record.
            ds.append();
            // effectDate and rate are stored as the raw request strings, with no conversion or
            // check on this page.
            ds.setValue("EffectDate_", getRequest().getParameter("effectDate"));
            ds.setValue("Rate_", getRequest().getParameter("rate"));
            ds.setValue("It_", ds.recNo());

            // All rows, the new one included, and then the head are copied into a fresh DataSet,
            // and that copy is what modify receives.
            ds.first();
            DataSet dataSet = new DataSet();
            while (ds.fetch()) {
                dataSet.append();
                dataSet.copyRecord(ds.current());
            }
            dataSet.head().copyValues(ds.head());

            ServiceSign svr = FinanceServices.SvrCurrencyRate.modify.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }

            return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
        }
    }

    /**
     * Called from the delete links: removes the posted It_ rows from the downloaded set and saves
     * the rest, answering with a ResultMessage rather than a page.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCurrencyRate.modify")) {
            String code = jspPage.getValue(buff, "code");
            ServiceSign downloadSvr = FinanceServices.SvrCurrencyRate.download.callLocal(this, DataRow.of("Code_", code));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
            }
            DataSet ds = downloadSvr.dataOut();
            // Several it values may be posted. Values with no matching row are skipped, and when
            // none are posted modify gets the set unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            // modify receives only the remaining rows, so a deletion takes effect by the row's
            // absence from the set.
            ServiceSign svr = FinanceServices.SvrCurrencyRate.modify.callLocal(this, ds);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            // The result flag follows the service outcome, while the message text differs between
            // failure and success.
            rm.setResult(svr.isOk());

            getResponse().getWriter().print(rm);
        }

        return null;
    }

    /**
     * Switches a currency between stopped and active using the code and disable request parameters
     * from the links built in modify; disable arrives as the text true or false.
     */
    public IPage updateDisable() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCurrencyRate.modify")) {
            String code = getRequest().getParameter("code");
            String disable = getRequest().getParameter("disable");

            ServiceSign svr = FinanceServices.SvrCurrencyRate.updateDisable.callLocal(this, DataRow.of("Code_", code, "Disable_", disable));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // Only the exact text true reports stopping; any other value reports enabling.
                buff.setValue("msg", "true".equals(disable) ? Lang.as("停用成功！") : Lang.as("启用成功！"));
            }

            // The redirect carries no code, so modify takes it from the buffer and also shows the
            // msg stored here.
            return new RedirectPage(this, "FrmCurrencyRate.modify");
        }
    }

    /**
     * Routes the requested function id through the default dispatch of the base form.
     */
    @Override
    public String _call(String funcID) throws Exception {
        return super.callDefault(funcID);
    }
}
