/*
 * Maintains payable statement types through the service named by service(). execute lists the
 * types with modify and delete links, append and modify open one shared edit form, and delete
 * calls the service directly. The protected hooks supply the service name, the statement form and
 * the titles, and subclasses can override them. Results travel back to the list in a per-user
 * buffer keyed by the form id; execute shows the message once and then clears it.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The payable statement types (应付类型, SvrCpBillType): their list, added, changed and deleted.
 */
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class FrmCpBillType extends CustomForm {

    /** The service of the types; the receivable twin FrmCrBillType gives its own, and its statements. */
    protected String service() {
        return "SvrCpBillType";
    }

    protected String statementForm() {
        return "FrmTranCPBill";
    }

    protected String statementName() {
        return Lang.as("应付对账单");
    }

    protected String typesName() {
        return Lang.as("应付类型维护");
    }

    /**
     * Names a method of the service; for example, search becomes SvrCpBillType.search here, or the
     * overriding service plus .search in a subclass.
     */
    private ServiceSign sign(String method) {
        return new ServiceSign(service() + "." + method);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(statementForm(), statementName());
        header.setPageTitle(typesName());
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("系统内置类型不允许删除，也不允许修改名称"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            // The search is sent with an empty row, carrying no filter from the page.
            ServiceSign svr = sign("search").callLocal(this, new DataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("类型代码"), "type_code_", 4);
            new StringField(grid, Lang.as("类型名称"), "type_name_", 6);
            new BooleanField(grid, Lang.as("默认类型"), "default_", 3);
            new BooleanField(grid, Lang.as("期初类型"), "enable_init_", 3);
            new BooleanField(grid, Lang.as("系统内置"), "system_", 3);
            new StringField(grid, Lang.as("备注"), "remark_", 8);
            OperaField opera = new OperaField(grid, Lang.as("操作"), 4);
            opera.setShortName("");
            opera.createText((record, html) -> {
                // Each row links to this form's modify and delete by its type_code_, and delete
                // asks the browser to confirm first.
                String code = record.getString("type_code_");
                html.print("<a href=\"%s.modify?type_code_=%s\">%s</a>", getId(), code, Lang.as("修改"));
                html.print(" <a href=\"%s.delete?type_code_=%s\" onclick=\"return confirm('%s')\">%s</a>", getId(), code,
                        Lang.as("确定要删除此笔资料吗？"), Lang.as("删除"));
            });

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), getId() + ".append");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage append() {
        // Append starts from an empty record, so edit shows no type code field.
        return edit("append", new DataRow(), Lang.as("增加"));
    }

    public IPage modify() {
        String code = getRequest().getParameter("type_code_");
        UICustomPage jspPage = new UICustomPage(this);
        // read from the whole list: the service seeds its built-in types again when a search finds none
        ServiceSign svr = sign("search").callLocal(this, new DataRow());
        // locate moves the data set's cursor onto the matching row. A failed call or an unknown
        // code ends with a message instead of the form.
        if (svr.isFail() || !svr.dataOut().locate("type_code_", code)) {
            jspPage.setMessage(svr.isFail() ? svr.message() : String.format(Lang.as("类型代码 %s 不存在！"), code));
            return jspPage;
        }
        // current() is the row that locate found.
        return edit("modify", svr.dataOut().current(), Lang.as("修改"));
    }

    // The form of one type; its save calls the service and goes back to the list, or stays with the refusal.
    private IPage edit(String method, DataRow record, String title) {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), typesName());
        header.setPageTitle(title);
        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        // The form posts back to the same method, so a save comes back through append or modify
        // and then into edit again.
        form.setAction(getId() + "." + method);
        form.setId("form");
        form.setRecord(record);
        // The code is shown read-only only when the record has one, which is the modify case.
        if (record.hasValue("type_code_"))
            new StringField(form, Lang.as("类型代码"), "type_code_").setReadonly(true);
        new StringField(form, Lang.as("类型名称"), "type_name_");
        new BooleanField(form, Lang.as("默认类型"), "default_");
        new BooleanField(form, Lang.as("期初类型"), "enable_init_");
        new StringField(form, Lang.as("备注"), "Remark_");
        // List rows carry remark_, while the form field is Remark_. The value is copied over only
        // when Remark_ is absent, so an existing Remark_ is kept.
        if (!record.exists("Remark_"))
            record.setValue("Remark_", record.getString("remark_"));
        // readAll returns the submitted operation. The service is called only when that value is
        // non-empty.
        String opera = form.readAll();
        jspPage.getFooter().addButton(Lang.as("保存"), "javascript:submitForm('form', 'save')");
        if (opera != null && !"".equals(opera)) {
            // The form's current row goes to the service method of the same name, append or
            // modify.
            ServiceSign svr = sign(method).callLocal(this, form.current());
            // A refusal keeps the user on the form with the service message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
                buff.setValue("msg", Lang.as("保存成功！"));
            }
            // On success the message waits in the list buffer, and the list shows it after the
            // redirect.
            return new RedirectPage(this, getId());
        }
        return jspPage;
    }

    public IPage delete() {
        // Deletes the type named by the request and returns to the list with the outcome stored in
        // its buffer.
        ServiceSign svr = sign("delete").callLocal(this,
                DataRow.of("type_code_", getRequest().getParameter("type_code_")));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("删除成功！"));
        }
        return new RedirectPage(this, getId());
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the function id through callDefault of the base form.
        return super.callDefault(funcId);
    }
}
