/*
 * Web page for maintaining accounting object codes: a filterable list, quick-add popups for each
 * object kind, a full add form, a bulk import action and a per-code edit form. execute renders the
 * list through SvrAccountingObj.search and also handles the popup's own post, detected by a
 * non-empty "opera" parameter, by calling the append service. append, appendAll and modify each
 * call their own service and then redirect. The list page, append and appendAll share one per-user
 * MemoryBuffer keyed "FrmAccountingObj", whose "msg" entry carries a result message across the
 * redirect and is cleared once execute shows it. modify keeps its messages under its own key.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new form instance for each lookup, so request data held on
 * the form is not shared between requests.
 */
@Webform(module = "TAcc", name = "对象代码维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 16, subname = "对象代码", parent = "FrmTAccBase")
@Description("对象代码维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-22")
public class FrmAccountingObj extends CustomForm {

    /**
     * Steps run in this order: search form, query, results, footer buttons and popup scripts, then
     * the popup-submission check, then the left menu and pending message. A popup post therefore
     * still runs the search before it appends and redirects.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("对象代码维护"));
        }

        // Keyed by user code and "FrmAccountingObj", the same key append and appendAll use, so a
        // "msg" they store is read here; try-with-resources closes the buffer on every return
        // path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingObj")) {
            // 客户端查询条件
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff).action("FrmAccountingObj").dataRow(new DataRow()).strict(false);
                search.setId("appendAll");

                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getSearchTextButton().field("SearchText_"));
                // 选择显示：pc-显示；phone-不显示
                int display = ViewDisplay.默认隐藏.ordinal();
                // Phone clients keep the default template and hidden filters; on other clients
                // both are switched, e.g. the template id becomes
                // "FrmAccountingObj_execute_search_pc" and the two filter blocks use the
                // choose-to-show mode.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                // Only the object-type filter gets the "_addAll" option; the status filter below
                // is built without it.
                search
                        .addBlock(style.getNumber(Lang.as("对象类型"), "obj_type_")
                                .toList(AccountingObjEntity.ObjTypeEnum.values()))
                        .option("_addAll", "true")
                        .display(display);
                search
                        .addBlock(style.getNumber(Lang.as("状态"), "used_")
                                .toList(AccountingObjEntity.ObjUsedEnum.values()))
                        .display(display);
                // The default status "1" is set before loadConfig and readAll, so a submitted
                // status replaces it; set after them, it would overwrite the user's choice.
                search.dataRow().setValue("used_", "1");
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "submit");

                // On failure the page returns with only the error message, skipping the result
                // list, footer, popup scripts and the popup-submission check below.
                ServiceSign svr = FinanceServices.SvrAccountingObj.search.callLocal(header, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 客户端查询结果
                DataSet dataOut = svr.dataOut();
                // Phones get stacked card blocks, other clients a column grid; both read the same
                // result set.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // The supplier reads code_ from dataOut's current record, so it yields the
                    // right link only while the chunk is positioned on the row being rendered.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmAccountingObj.modify");
                        url.putParam("code_", dataOut.getString("code_"));
                        return url.getUrl();
                    }));

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString(Lang.as("对象代码"), "code_"));
                    block2.slot1(chunkStyle.getRowString(Lang.as("对象名称"), "name_"));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowNumber(Lang.as("状态"), "used_")
                            .toList(AccountingObjEntity.ObjUsedEnum.values()));

                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                    new ItField(grid);
                    // The trailing numbers are column widths: 4 each for code, name, type and
                    // status, 6 for remark and 2 for the operation column.
                    new StringField(grid, Lang.as("对象代码"), "code_", 4);
                    new StringField(grid, Lang.as("对象名称"), "name_", 4);
                    // Shows the display name the service returns in obj_type_name_, not the raw
                    // type value used by the filter.
                    new StringField(grid, Lang.as("对象类型"), "obj_type_name_", 4);
                    RadioField used = new RadioField(grid, Lang.as("状态"), "used_", 4);
                    used.add(AccountingObjEntity.ObjUsedEnum.values());
                    new StringField(grid, Lang.as("备注"), "remark_", 6);
                    OperaField operation = new OperaField(grid, Lang.as("操作"), 2);
                    // Each row gets an edit link to modify carrying that row's code_, e.g. a row
                    // with code_ "A01" links to FrmAccountingObj.modify with code_=A01.
                    operation.setShortName("").createUrl((ds, url) -> {
                        url.setSite("FrmAccountingObj.modify");
                        url.putParam("code_", ds.getString("code_"));
                    });
                }

                UrlRecord urlRecord = new UrlRecord();
                UIFooter footer = jspPage.getFooter();
                urlRecord.setSite("javascript:appendObj('%s')", "");
                // Each button passes a label, a dialog name and a type index that appendObj
                // substitutes into {0}, {1} and {2} of the popup template; e.g. the bank button
                // sends index 1, which ends up in the hidden obj_type_ input.
                footer.addButton(Lang.as("增加客户"),
                        String.format("javascript:appendObj('%s', 'showCusDialog', 0)", Lang.as("客户")));
                footer.addButton(Lang.as("增加银行"),
                        String.format("javascript:appendObj('%s', 'showsaScmbankDialog', 1)", Lang.as("银行")));
                footer.addButton(Lang.as("增加供应商"),
                        String.format("javascript:appendObj('%s', 'showSupDialog', 2)", Lang.as("供应商")));
                footer.addButton(Lang.as("增加员工"),
                        String.format("javascript:appendObj('%s', 'showWorker', 3)", Lang.as("员工")));
                footer.addButton(Lang.as("增加部门"),
                        String.format("javascript:appendObj('%s', 'showDepartmentDialog', 4)", Lang.as("部门")));
                // Unlike the popup buttons, this one opens the full add form served by append.
                footer.addButton(Lang.as("增加对象"), "FrmAccountingObj.append");

                // 弹窗表单模板，{0}/{1}/{2} 由 appendObj 填入
                jspPage.addScriptCode((html) -> {
                    // The popup form posts back to FrmAccountingObj, i.e. to execute, where the
                    // submission block picks it up.
                    UIForm uiForm = new UIForm();
                    uiForm.setAction("FrmAccountingObj").setId("appendForm");
                    uiForm.setClientRender(true);
                    UIDiv uiDiv = new UIDiv(uiForm).setCssClass("flexCenter");
                    // The code field is read-only and filled by the dialog named by {1}, with
                    // name_ as its companion name field, so values come from the chosen record
                    // rather than typing.
                    StringField code = new CodeNameField(uiDiv, Lang.as("{0}名称："), "code_");
                    ((CodeNameField) code).setNameField("name_");
                    ((CodeNameField) code).setDialog("{1}");
                    ((CodeNameField) code).setReadonly(true);
                    uiDiv = new UIDiv(uiForm).setCssClass("flexCenter");
                    // The remark input is named "Remark_" with a capital R, and the submission
                    // block reads it under that exact name.
                    StringField remark = new StringField(uiDiv, Lang.as("备&nbsp&nbsp&nbsp注："), "Remark_");
                    // The hidden obj_type_ input carries the type index substituted for {2}, so
                    // the service learns which kind of object is being added.
                    UIInput objType = new UIInput(uiForm).setName("obj_type_").setValue("{2}");
                    objType.setHidden(true);
                    uiDiv = new UIDiv(uiForm);
                    uiDiv.setClientRender(true);
                    ButtonField bt = new ButtonField(uiDiv, Lang.as("保存"), "cusAppend", "append");
                    bt.setOnclick("javascript:submitForm('appendForm', 'add')");
                    // The rendered form is stored in the script variable html as a template
                    // literal; appendObj later formats it with the button's arguments.
                    html.println(String.format("html = `<div>%s</div>`", uiForm.toString()));
                });

                // Declares html before appendObj uses it; appendObj fills the template with val,
                // dialog and objType and shows it in a 300 by 160 MessageDialog whose title is the
                // localized add prefix plus val.
                jspPage.addScriptFunction((html) -> {
                    html.println("let html;");
                    html.println(
                            "function appendObj(val, dialog, objType) {\n    var box = new MessageDialog('%s' + val + \"：\");\n    box.content = html.format(val, dialog, objType);\n    box.showButton = false;\n    box.width = 300;\n    box.height = 160;\n    box.show();\n    box.focus(\"subject\");\n}\n",
                            Lang.as("添加"));
                });
            }
            // 客户端弹窗
            {
                // Any non-empty opera value counts as a popup submission; the four posted fields
                // are copied into a new row for the append service.
                String submit = this.getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    DataRow current = new DataRow();
                    current.setValue("code_", this.getRequest().getParameter("code_"));
                    current.setValue("name_", this.getRequest().getParameter("name_"));
                    current.setValue("obj_type_", this.getRequest().getParameter("obj_type_"));
                    current.setValue("remark_", this.getRequest().getParameter("Remark_"));

                    // Failure shows the message on the list page already built; success stores a
                    // message and redirects, so a browser refresh re-shows the list instead of
                    // posting again.
                    ServiceSign svr = FinanceServices.SvrAccountingObj.append.callLocal(header, current);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }

                    buff.setValue("msg", Lang.as("添加成功！"));
                    return new RedirectPage(this, "FrmAccountingObj");
                }
            }
            // 客户端左菜单
            {
                // Left-menu links to the source screens where customers, banks, suppliers, staff
                // and departments are created.
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("添加客户资料")).setSite("TFrmCusInfo");
                section.addUrl().setName(Lang.as("添加银行资料")).setSite("TFrmBankInfo");
                section.addUrl().setName(Lang.as("添加供应商资料")).setSite("TFrmSupInfo");
                section.addUrl().setName(Lang.as("添加员工资料")).setSite("FrmStaffMan");
                section.addUrl().setName(Lang.as("添加部门资料")).setSite("TFrmDeptInfo");

                // The message is shown once and then cleared; e.g. after a successful append and
                // redirect this reads the success text, displays it and stores "" so the next
                // visit shows nothing.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * A first request without opera only renders the form; a request with opera sends the form's
     * current row to appendFill and redirects to the list on success.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAccountingObj", Lang.as("对象代码维护"));
        header.setPageTitle(Lang.as("增加"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmAccountingObj")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAccountingObj.append");
            search.setId("FrmAccountingObj");

            OptionField ofObjType = new OptionField(search, Lang.as("对象类型"), "obj_type_");
            ofObjType.copyValues(AccountingObjEntity.ObjTypeEnum.values());
            new StringField(search, Lang.as("对象名称"), "name_");
            new StringField(search, Lang.as("备注"), "remark_");
            // Fills the fields from the request, so after a failed save the form keeps what the
            // user entered.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));

            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            ServiceSign svr = FinanceServices.SvrAccountingObj.appendFill.callLocal(header, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmAccountingObj");
        }
    }

    /**
     * Renders no page: passes the request's "type" parameter as type_ to appendAll, stores either
     * the service message or the import-success text in "msg", and always redirects to the list,
     * which displays it.
     */
    public IPage appendAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmAccountingObj")) {
            ServiceSign svr = FinanceServices.SvrAccountingObj.appendAll.callLocal(this,
                    DataRow.of("type_", this.getRequest().getParameter("type")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("导入成功！"));
            }
            return new RedirectPage(this, "FrmAccountingObj");
        }
    }

    /**
     * Uses its own buffer key "FrmAccountingObj.modify", so its messages appear on this edit page
     * after its redirect, not on the list.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAccountingObj", Lang.as("对象代码维护"));
        header.setPageTitle(Lang.as("修改"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmAccountingObj.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAccountingObj.modify");
            search.setId("FrmAccountingObj");
            String code = this.getRequest().getParameter("code_");
            // Loads the record by the code_ parameter and binds it before the fields are created,
            // so the fields start with the stored values.
            ServiceSign svr = FinanceServices.SvrAccountingObj.search.callLocal(header, DataRow.of("code_", code));
            search.setRecord(svr.dataOut().current());

            StringField s1 = new StringField(search, Lang.as("对象代码"), "code_");
            // Code and name are read-only here; only status and remark can be changed through this
            // form.
            s1.setReadonly(true);
            StringField s2 = new StringField(search, Lang.as("对象名称"), "name_");
            s2.setReadonly(true);

            new OptionField(search, Lang.as("状态"), "used_", 5).copyValues(AccountingObjEntity.ObjUsedEnum.values());
            new StringField(search, Lang.as("备注"), "remark_");
            // Runs after setRecord, so posted values override the loaded ones and search.current()
            // holds the edited row for the save.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", search.getId()));

            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow current = search.current();
                ServiceSign modify = FinanceServices.SvrAccountingObj.modify.callLocal(this, current);
                if (modify.isFail()) {
                    buff.setValue("msg", modify.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }
                // Redirects back to this page with the same code_, which reloads the saved record
                // and shows the stored message.
                return new RedirectPage(this, "FrmAccountingObj.modify").put("code_", code);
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
     * Delegates all function dispatch to the default handling in the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
