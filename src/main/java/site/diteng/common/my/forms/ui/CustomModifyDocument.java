/*
 * Builds the edit-or-view page of one document and handles the status and save posts sent back to
 * it. execute reads tbNo and opens this user's buffer keyed formId + ".modify". A status post
 * changes the status and redirects. Otherwise the document is downloaded through serviceDownload
 * into dataOut, and the head form, body grid, footer and toolbar are laid out by calling the
 * overridable init steps in a fixed order. The buffer carries a message across each redirect: it
 * is set before redirecting, then shown and cleared on the next render. The setters must run
 * before execute, since the buffer key, menu, form actions and service calls all read them.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The edit page of a document (head form, body grid, status buttons, toolbar), for the document
 * numbered by the request (or buffer) value tbNo. The services named by the setters download the
 * document and change its status; the init steps, overridden by each document, fill in the fields,
 * totals, links, exports and prints. Edits are saved by the page script through the form's saveData,
 * or, posted with status=save, through the modify service.
 * It acts for its form (request, session, ...).
 */
public class CustomModifyDocument implements IForm {
    /**
     * Every IForm method below forwards to owner, so services called with this object run under
     * the owner's session, request and client.
     */
    protected final IForm owner;
    /** The owning form, as the subclasses name it. */
    protected final IForm form;
    /**
     * The page returned by execute both when the document is shown and on every error path.
     */
    protected final UICustomPage jspPage;
    private String formId;
    private String formName;
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    /**
     * Starts empty and is replaced by the download's output in execute. The init steps receive
     * this same set, and a save sends it to serviceModify after form.readAll has filled its head
     * record.
     */
    private DataSet dataOut = new DataSet();

    /**
     * owner and form hold the same object.
     */
    public CustomModifyDocument(IForm owner, UICustomPage jspPage) {
        this.owner = owner;
        this.form = owner;
        this.jspPage = jspPage;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    /** Status values are ordinals of TBStatusEnum (the only kind this page handles). */
    public void isNewStatusEnum() {
    }

    /** The document as downloaded: head and body. */
    public DataSet dataOut() {
        return dataOut;
    }

    // ---- steps the documents override ----

    public void initHeadFields(UIFormHorizontal form) throws Exception {
    }

    public void initScript(UIFormHorizontal form) {
    }

    /** Adds the body columns; fdDelete is the delete column, added by the document where it applies. */
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) throws Exception {
        return null;
    }

    public void initBottom(UIFooter footer, Integer status, DataSet dataOut) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataOut) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }

    // ---- the page ----

    public IPage execute() {
        // The buffer is per user and per formId.modify, so a message stored before a redirect is
        // still there on the next request. try-with-resources closes it before every return,
        // including before the catch runs.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            jspPage.getHeader().addLeftMenu(formId, formName);
            // the page that shows the document (formId.modify, or TFrmAccBook.modify_phone) takes its posts back
            String page = getRequest().getPathInfo().substring(1);
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number stops here with a message, before any service is called.
            if (Utils.isEmpty(tbNo))
                return jspPage.setMessage(Lang.as("单号不能为空"));

            String submit = getRequest().getParameter("status");
            // Any status other than save is a status change. It is done without downloading the
            // document, and its result message rides the buffer through a redirect back to this
            // page with tbNo, so the page is rebuilt by a fresh request.
            if (!Utils.isEmpty(submit) && !"save".equals(submit)) {
                String message = updateStatus(tbNo, submit);
                buff.setValue("msg", message);
                return new RedirectPage(this, page).put("tbNo", tbNo);
            }

            // The download is keyed by TBNo_. On failure the service message is shown and nothing
            // else is built.
            ServiceSign svr = new ServiceSign(serviceDownload).callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            dataOut = svr.dataOut();
            DataRow head = dataOut.head();
            int status = head.getInt("Status_");
            // Only a draft gets the 修改 title, the save path and the draft buttons; every other
            // status is view-only here.
            boolean draft = status == TBStatusEnum.未生效.ordinal();
            jspPage.getHeader().setPageTitle((draft ? Lang.as("修改") : Lang.as("查看")) + formName);

            // The head form is bound to the head record and filled by initHeadFields before the
            // save check, so readAll on a save reads the same fields the page shows.
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setId("form1");
            form.setCssClass("modify");
            form.setAction(page);
            form.setRecord(head);
            initHeadFields(form);
            // A save is taken only for a draft; for any other status the preset refusal message
            // stands. In both cases the outcome goes to the buffer and the browser is redirected,
            // so nothing below runs for a save post.
            if ("save".equals(submit)) {
                String message = Lang.as("单据已生效或作废，不允许保存");
                if (draft) {
                    form.readAll();
                    ServiceSign save = new ServiceSign(serviceModify).callLocal(this, dataOut);
                    message = save.isFail() ? save.message() : Lang.as("保存成功！");
                }
                buff.setValue("msg", message);
                return new RedirectPage(this, page).put("tbNo", tbNo);
            }
            addButtons(form, status);
            initScript(form);

            // The body grid sits in its own form posting to formId.deleteBody. A page size of
            // 10000 keeps a whole body on one page.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(formId + ".deleteBody");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.setPrimaryKey("It_");
            grid.getPages().setPageSize(10000);
            // The delete column is built here but appears only if initBodyFields places it. Its
            // link calls the page script deleteAlter with formId.deleteBody and the row's It_,
            // e.g. deleteAlter('FrmSale.deleteBody',3).
            OperaField fdDelete = new OperaField(null);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> url.setSite(
                    String.format("javascript:deleteAlter('%s.deleteBody',%s)", formId, record.getInt("It_"))));
            OperaField opera = initBodyFields(grid, status, fdDelete);
            // A returned field with no owner yet is added to the grid; null, or a field the
            // document has already placed, is left as is.
            if (opera != null && opera.getOwner() == null)
                grid.addComponent(opera);

            initBottom(jspPage.getFooter(), status, dataOut);

            // Toolbar sections appear in call order: head info, the totals sheet, links, exports,
            // then the print sheet.
            UIToolbar toolbar = jspPage.getToolBar();
            initHeadInfo(toolbar, dataOut);
            UISheetLine total = new UISheetLine(toolbar);
            total.setCaption(Lang.as("数据合计"));
            initDataTotal(total, dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // One ExportFile, built from the download's id and export key, serves both the export
            // step and the print step.
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            UISheetUrl print = new UISheetUrl(toolbar);
            print.setCaption(Lang.as("打印报表"));
            initPrintReport(print, head, tbNo, export);
            updateBuffer(buff, dataOut);

            // A message left by a redirect is shown once and then cleared, so it does not show
            // again on the next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } catch (Exception e) {
            // An exception from any step shows its message on the page in place of the document.
            return jspPage.setMessage(e.getMessage());
        }
    }

    /** The status buttons: save, confirm and void for a draft; undo for a confirmed or signing one. */
    private void addButtons(UIFormHorizontal form, int status) {
        if (status == TBStatusEnum.未生效.ordinal()) {
            // Save is a plain button whose script posts to formId.saveData; it does not submit
            // status=save.
            new ButtonField(form.getButtons(), Lang.as("保存"), "status", "save").setType("button")
                    .setOnclick(String.format("saveTran('%s.saveData',this)", formId));
            // Confirm and void carry the target status ordinal as their status value. Void is a
            // button type, so it is sent only through its cancelAlter script.
            new ButtonField(form.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal())).setOnclick("updateStatus()");
            new ButtonField(form.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal())).setType("button").setOnclick("cancelAlter(this)");
        } else if (status == TBStatusEnum.已生效.ordinal() || status == TBStatusEnum.已送签.ordinal()) {
            // Undoing a confirmed document sends the draft status. For a document sent for
            // sign-off, the same status is sent again, which updateStatus routes to the workflow
            // service when one is set.
            String value = String.valueOf(status == TBStatusEnum.已生效.ordinal() ? TBStatusEnum.未生效.ordinal() : status);
            new ButtonField(form.getButtons(), Lang.as("撤销"), "status", value).setOnclick("updateStatus()")
                    .setCssClass("revoke");
        }
    }

    /** Changes the status; "sent for sign-off" as new status takes the document back out of sign-off. */
    private String updateStatus(String tbNo, String submit) {
        // Exactly one digit is accepted, so a blank, a sign or a two-digit value is refused before
        // parsing; e.g. "2" passes and "12" does not.
        if (!submit.matches("\\d"))
            return Lang.as("错误的单据状态");
        int newStatus = Integer.parseInt(submit);
        ServiceSign svr;
        // Without a workflow service, the sent-for-sign-off status goes to serviceUpdateStatus
        // like any other status.
        if (newStatus == TBStatusEnum.已送签.ordinal() && serviceWorkFlowStatus != null)
            svr = new ServiceSign(serviceWorkFlowStatus).callLocal(this, DataRow.of("TBNo_", tbNo));
        else
            svr = new ServiceSign(serviceUpdateStatus).callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", newStatus));
        if (svr.isFail())
            return String.format(Lang.as("单据状态变更失败，原因：%s"), svr.message());
        // A WorkFlow_ value in the reply's head means the change went into sign-off, which gets
        // its own message.
        if (svr.dataOut().head().hasValue("WorkFlow_"))
            return Lang.as("单据送签成功！");
        return Lang.as("单据状态变更成功！");
    }

    // ---- acts for its form ----

    @Override
    public ISession getSession() {
        // Getters and setters alike forward to owner, so a setter called here changes the owner's
        // state.
        return owner.getSession();
    }

    @Override
    public void setSession(ISession session) {
        owner.setSession(session);
    }

    @Override
    public HttpServletRequest getRequest() {
        return owner.getRequest();
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        owner.setRequest(request);
    }

    @Override
    public HttpServletResponse getResponse() {
        return owner.getResponse();
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        owner.setResponse(response);
    }

    @Override
    public AppClient getClient() {
        return owner.getClient();
    }

    @Override
    public void setClient(AppClient client) {
        owner.setClient(client);
    }

    @Override
    public String getId() {
        return owner.getId();
    }

    @Override
    public void setId(String id) {
        owner.setId(id);
    }

    @Override
    public String getName() {
        return owner.getName();
    }

    @Override
    public void setName(String name) {
        owner.setName(name);
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return owner._call(funcCode);
    }
}
