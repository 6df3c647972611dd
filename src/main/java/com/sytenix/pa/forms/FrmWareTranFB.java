/*
 * Drives the web pages for an asset purchase-request document ("FB" numbers): searching the list,
 * creating a header, editing header and detail lines, changing status, workflow sign-off,
 * printing, and pushing selected lines into an asset purchase order. Each public method is a page
 * action reached by URL ("FrmWareTranFB.xxx"), and nearly all of them delegate data work to
 * SvrWareTranFB services, run locally through LocalService or the FinanceServices/TradeServices
 * sign calls. Pages share per-user state through MemoryBuffer entries keyed by user code and a
 * buffer name, chiefly "FrmWareTranFB.modify", which carries the current tbNo and a one-shot
 * "msg". A handler that fails or finishes usually stores a message there and redirects; the next
 * page shows it once and clears it. Creating a document runs in order: appendStep1, the department
 * picker, appendHead, then modify.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.report.TranFBReport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a fresh instance for each lookup, so per-request state held
 * by the CustomForm base is not shared between requests. The permission code here is the same one
 * that execute checks through PassportRecord to decide whether the "add document" button appears.
 */
@Component
@Scope("prototype")
@Webform(module = "pa", name = "资产请购单", group = MenuGroupEnum.日常操作)
@LastModified(main = "王伟", name = "王伟", date = "2024-03-26")
@Permission("ware.tran.af")
@Description("资产请购单维护,可进行请购进度查询")
public class FrmWareTranFB extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form bound to the "FrmWareTranFB" buffer, a call to
     * SvrWareTranFB.search with the form's values, then either phone cards or a PC grid over the
     * result. Each row links to modify with its tbNo. If the search service fails, the page
     * returns at once with the service message and no result area.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产请购单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("资产请购单维护"));
        }
        {
            UISheetUrl section = new UISheetUrl(toolbar);
            UrlRecord item = section.addUrl();
            item.setName(Lang.as("请购进度查询")).setSite("FrmWarePlanFB");
        }

        // The footer button that starts a new document is added only when the passport grants
        // append rights on "ware.tran.af"; without them the list stays read-only.
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmWareTranFB.appendStep1");
        }

        // The buffer named after this form keeps the search form's last values and any one-shot
        // "msg" left by appendHead. It is closed when the try block ends, after the message has
        // been read and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 需要查询的数据
            DataRow headIn = new DataRow();
            // Defaults for the first visit: the number pattern "FB*", a date range from the first
            // day of the current month up to today, and a Status_ filter of -2. Values the user
            // submits or that the buffer restores replace these when readAll runs.
            headIn.setValue("TBNo_", "FB*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranFB");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            // The department block is hidden by default and only becomes selectable on non-phone
            // clients, where the PC search template id is also used instead of the phone one.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("请购单号"), "TBNo_")).fixed(form);
            form.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("部门"), "DeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(StatusField.get("Status_"));
            // 接收获取的搜索框内容
            form.loadConfig(this);
            // Reads the submitted form values (the "submit" trigger) into form.dataRow(). This
            // must run before the service call below, which copies that row as its head input.
            form.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrWareTranFB.search");
            svr.dataIn().head().copyValues(form.dataRow());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card layout built from blocks. Other clients get a grid with the same
            // fields, plus the grid's saved column configuration loaded by loadConfig.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The link supplier is evaluated while rendering each record, so
                // dataOut.getString("TBNo_") reads the row currently being drawn rather than a
                // fixed value.
                block1.slot1(style2.getTBNo(dataOut, "", "TBNo_", "Status_",
                        () -> new UrlRecord().setSite("FrmWareTranFB.modify")
                                .putParam("tbNo", dataOut.getString("TBNo_")).getUrl()));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style1.getString(Lang.as("部门"), "DeptName_"));
                block2.slot1(style1.getString(Lang.as("请购人"), "UserName_"));
                block2.slot2(style1.getString(Lang.as("金额"), "TOriAmount_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style1.getRowString(Lang.as("请购日期"), "TBDate_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt());
                // Same per-row link as the phone card; the 6 is the column width used by the
                // common grid style.
                grid.addBlock(style3.getTBNo(dataOut, Lang.as("请购单号"), "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranFB.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate(Lang.as("请购日期"), "TBDate_"));
                grid.addBlock(style2.getString(Lang.as("部门"), "DeptName_", 4));
                grid.addBlock(style2.getString(Lang.as("请购人"), "UserName_", 4));
                grid.addBlock(style2.getDouble(Lang.as("金额"), "TOriAmount_"));
                grid.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));

                grid.loadConfig(this);
            }

            // One-shot message, for example a failed append reported by appendHead. It is cleared
            // right after display so it does not show again on the next refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of creating a document. It fills the shared "SelectDeptInfo" buffer with a title,
     * a back page and a target, then redirects to the department picker, which is expected to post
     * the chosen deptCode to appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("第1步：选择部门"));
            buff.setValue("proirPage", "FrmWareTranFB");
            buff.setValue("selectTarget", "FrmWareTranFB.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates an empty document header for the chosen department through SvrWareTranFB.append. On
     * failure it leaves the message in the list page's buffer and returns to the list. On success
     * it opens modify with the new number.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB")) {
            String deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrWareTranFB.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranFB");
            }
            // The service returns the newly assigned document number in its output head; that
            // number becomes the tbNo query parameter that modify reads.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranFB.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Main edit/view page for one document. The flow is: load the document, build header fields
     * and status buttons, apply any submitted status change, reload, then build the detail grid,
     * toolbar sums, workflow controls and links according to the reloaded Status_. Buttons,
     * read-only flags and extra columns all depend on that final status value.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB", Lang.as("资产请购单"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // The buffer named "FrmWareTranFB.modify" is shared with saveData, appendBody, deleteBody,
        // check and modifyBody. They read tbNo from it or leave a "msg" here for this page to
        // show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
            // An empty tbNo means the page was opened without a document number and none is held
            // for this user, so the page stops with a message instead of calling the service.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // This first download only supplies the status used to choose the revoke button's
            // value further down. The data actually shown comes from a second download made after
            // any status change.
            LocalService svr = new LocalService(this, "SvrWareTranFB.download");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Status_ is kept as a hidden header field, so it is present in the search record for
            // the page script without being displayed.
            StringField fdStatus = new StringField(search, Lang.as("单据状态"), "Status_");
            fdStatus.setHidden(true);
            StringField fdTBNo = new StringField(search, Lang.as("单据单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            DateField fdTBDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
            fdTBDate.setDialog(DialogConfig.showDateDialog());
            fdTBDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("部门名称"), "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdAppUser = new CodeNameField(search, Lang.as("请购人"), "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder(Lang.as("请点击选取请购人"));
            fdAppUser.setDialog("showWorker");
            fdAppUser.setRequired(true);
            DoubleField fdTOriAmount_ = new DoubleField(search, Lang.as("总金额"), "TOriAmount_");
            fdTOriAmount_.setReadonly(true);
            StringField fdRemark_ = new StringField(search, Lang.as("备注"), "Remark_");
            UserField fdUpdate = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
            fdUpdate.setReadonly(true);
            UserField fdApp = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
            fdApp.setReadonly(true);

            int updateStatus;
            // Save is a plain button whose click runs saveTran, which posts the edited rows to
            // saveData as JSON rather than submitting the form. Effective and void instead post
            // "status" values 1 and -1, which readAll picks up below.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranFB.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;

            // The revoke button posts 2 when the loaded document has Status_ 2 and 0 otherwise. A
            // posted 2 is routed to the workflow revoke service; 0 goes through the ordinary
            // status update.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null on a plain page load.
            // Its data is the posted status value, so for example "-1" parses to updateStatus -1
            // and ends up in update_status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                updateStatus = Integer.parseInt(submit.getData());
                // For status 2, SvrWareTranFB.updateFlowH_B is called with only the document
                // number. The message uses the button caption, so a failure shows the caption
                // followed by the service's reason.
                if (updateStatus == 2) {
                    svr = new LocalService(this, "SvrWareTranFB.updateFlowH_B");
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        jspPage.setMessage(String.format(
                                Lang.as("单据%s失败，原因：%s"),
                                submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format(
                                Lang.as("单据%s成功！"),
                                submit.getName()));
                    }
                } else {
                    // 修改单据状态
                    svr = new LocalService(this, "SvrWareTranFB.update_status");
                    // Sends the new status and the document number together; the service decides
                    // whether the transition is allowed, and a refusal comes back as its message.
                    headIn = svr.dataIn().head();
                    headIn.setValue("Status_", updateStatus);
                    headIn.setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        jspPage.setMessage(String.format(
                                Lang.as("单据%s失败，原因：%s"),
                                submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format(
                                Lang.as("单据%s成功！"),
                                submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // 查询数据
            svr = new LocalService(this, "SvrWareTranFB.download");
            // Reloads after any status change so that the header, the buttons removed below, the
            // grid's read-only flags and the shopping-cart sync all reflect the status saved by
            // the service.
            headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");

            // 添加指定script文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            //  添加当前script文件
            jspPage.addScriptFile("js/ware/FrmWareTranFB_modify.js");
            // The lambda captures the reloaded status, so page_main in the page script gets the
            // final value. The auto-save interval comes from the user's TranAutoSave option.
            jspPage.addScriptCode(html -> {
                // 调用script文件中的方法
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden markup for the sign-off remark dialog. Its confirm button calls submitCheck
            // with the check action, which takes the remark through the hidden flow fields of the
            // deleteBody form below.
            jspPage.appendContent(html -> {
                // 流程控制内容
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmWareTranFB.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // When the workflow helper returns a page of its own, that page replaces this one
            // entirely and nothing below is built.
            UICustomPage page = DitengCommon.workFlowAltert(jspPage, buff);
            if (page != null) {
                return page;
            }

            // Only status 0 keeps save, effective and void, and drops revoke. Any other status
            // keeps revoke alone, except -1, which removes revoke as well and leaves no status
            // buttons.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改资产请购单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看资产请购单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);

                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // This form posts to deleteBody, and it also carries the hidden isAgree, flowRemark,
            // flowIt and flowTBNo fields that check reads. Both the delete and the sign-off
            // actions therefore submit through it.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranFB.deleteBody");

            // 流程控制地址设置
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 shows all detail lines on one page, so the row-number-based
            // remark toggle and the totals line up with every row.
            grid.getPages().setPageSize(10000);

            StringField fdIt_ = new StringField(grid, Lang.as("序"), "It_", 2);
            fdIt_.setAlign("center").setShortName("");
            StringField fdWareName_ = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            fdWareName_.setShortName("").setReadonly(true);
            StringField fdWareSpec_ = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
            // Spec, quantity and price are editable only when status is 0. Their onGridEdit hook
            // lets the page script recalculate as the user types, before saveData recomputes
            // amounts on the server.
            fdWareSpec_.setReadonly(status != 0);
            StringField fdUnit_ = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            fdUnit_.setReadonly(true);
            StringField fdAssetType_ = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3);
            fdAssetType_.setReadonly(true);
            StringField fdDeprecationMethod_ = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 3);
            fdDeprecationMethod_.setReadonly(true);
            DoubleField fdNum_ = new DoubleField(grid, Lang.as("请购数量"), "Num_");
            fdNum_.setReadonly(status != 0);
            fdNum_.getEditor().setOnUpdate("onGridEdit()");
            // Purchased and received quantities only mean something once the document has left
            // status 0, so those columns are added only then.
            if (status != 0) {
                DoubleField fdBuyNum_ = new DoubleField(grid, Lang.as("采购数量"), "BuyNum_");
                fdBuyNum_.setReadonly(true);
                DoubleField fdInNum_ = new DoubleField(grid, Lang.as("进货数量"), "InNum_");
                fdInNum_.setReadonly(true);
            }
            DoubleField fdPrice_ = new DoubleField(grid, Lang.as("单价"), "Price_");
            fdPrice_.setReadonly(status != 0);
            fdPrice_.getEditor().setOnUpdate("onGridEdit()");
            DoubleField fdOriAmount_ = new DoubleField(grid, Lang.as("金额"), "OriAmount_");

            // 启用该客户插件时金额可手动填写
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // With this customer plugin enabled, the amount becomes editable on status-0
                // documents; saveData matches this by copying OriAmount_ as typed instead of
                // computing it.
                fdOriAmount_.setReadonly(status != 0);
                fdOriAmount_.getEditor().setOnUpdate("onGridEdit()");
            }

            // 删除/修改按钮配置
            if (status == 0) {
                // The delete link passes the row's It_ to the page script, which confirms and
                // posts it to deleteBody as the "it" parameter.
                OperaField fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmWareTranFB.deleteBody',%s)", record.getInt("It_")));
                });
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            // fdModify stays null unless status is 0. The phone layout below only passes it to
            // addItem in the status-0 branch.
            OperaField fdModify = null;
            if (status == 0) {
                fdModify = new OperaField(grid);
                fdModify.setField("dfModify").setValue(Lang.as("修改")).setShortName("");
                fdModify.createUrl((record, url) -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("FrmWareTranFB.modifyBody");
                    urlRecord.putParam("tbNo", record.getString("TBNo_"));
                    urlRecord.putParam("it", record.getString("It_"));
                    url.setSite(urlRecord.getUrl());
                });
            }

            AbstractGridLine line = grid.getLine(1);
            StringField blank = new StringField(line, "", "blank");
            StringField fdCRemark_ = new StringField(line, Lang.as("备注"), "Remark_", 2);
            fdCRemark_.setReadonly(status != 0);
            // The blank cell takes the first column and the remark spans the rest. With 12
            // master-line fields, the remark cell spans 11 columns.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones replace the master layout with stacked lines; the modify link is shown only
            // for editable documents. On other clients the remark sub-row is hidden for records
            // whose Remark_ is empty.
            if (this.getClient().isPhone()) {
                if (status == 0) {
                    line = grid.addLine();
                    line.addItem(fdIt_, fdWareName_, fdModify);
                } else {
                    line = grid.addLine();
                    line.addItem(fdIt_, fdWareName_);
                }

                line = grid.addLine();
                line.addItem(fdWareSpec_, fdUnit_).setTable(true);
                line = grid.addLine();
                line.addItem(fdOriAmount_).setTable(true);
            } else {
                // 设置空白行的显示规则；没有填写备注的不显示
                grid.setBeforeOutput(source -> source.setVisible(!"".equals(source.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("维护资产资产请购单的内容"));
            // 合计功能
            if (dataOut.size() > 0) {
                // Totals are added only when there are detail rows. SumRecord adds Num_ and
                // OriAmount_ over every row, so rows of 2 and 3 units at amounts 10 and 15 show 5
                // and 25.
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                SumRecord record = new SumRecord(dataOut);
                record.addField("Num_", "OriAmount_");
                record.run();

                StrongItem item = new StrongItem(section);
                // The ids totalNum and totalAmount let the page script update these figures after
                // grid edits.
                item.setName(Lang.as("数量汇总")).setValue(record.getDouble("Num_"))
                        .setId("totalNum");

                item = new StrongItem(section);
                item.setName(Lang.as("金额汇总")).setValue(record.getDouble("OriAmount_"))
                        .setId("totalAmount");
            }

            if (status == 0) {
                // Adding lines goes through selectProduct for the current number and is offered
                // only while the document is editable.
                footer.addButton(Lang.as("增加"), "FrmWareTranFB.selectProduct?tbNo=" + tbNo);
            }

            // flowIt, passed back by check's redirects, tells the workflow buttons which sign-off
            // step is being handled.
            String flowIt = getRequest().getParameter("flowIt");
            // Status 2 loads the workflow styles and the signature-pad script, and adds the sign
            // buttons wired to the check action.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmWareTranFB.check");
            }

            // Printing and pushing to a purchase order are offered only for status 1. Status 2
            // instead gets a link to the sign-off history.
            UISheetUrl section = new UISheetUrl(toolbar);
            if (status == 1) {
                // 打印单据
                UrlRecord item = section.addUrl();
                item.setName(Lang.as("打印请购单"));
                item.setSite("FrmWareTranFB.printPDF");
                item.putParam("tbNo", tbNo);
                item.setTarget("_blank");
                // 下推单据按钮
                item = section.addUrl();
                item.setName(Lang.as("生成资产采购单")).setSite("FrmWareTranFB.createDC").putParam("tbNo", tbNo);
            }

            if (status == 2) {
                section.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // Shows a message left by saveData's callers, modifyBody, check or createDC, then
            // clears it so it appears once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 开启购物车功能
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping cart stays linked to this document only while it is editable, with the
            // current line count. For any other status the cart entry for this number is removed.
            if (status == 0) {
                shop.write(TBType.FB, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.FB, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Streams a PDF straight to the response: the report from the detail data, or, if the service
     * fails, a PDF holding the service message. The tbNo comes from the request parameter set by
     * the print link.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "SvrWareTranFB.getDetailData");
        // exec with a key/value pair sets TBNo_ as the service input before running it.
        if (svr.exec("TBNo_", tbNo)) {
            TranFBReport export = new TranFBReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Handles the JSON save posted by the page script. It loads the stored document, overlays the
     * posted header and the allowed detail fields for each posted row, recomputes amounts where
     * needed, and saves the whole set through SvrWareTranFB.modify. Early failures print the
     * ResultMessage directly and return null; the final outcome goes back as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        // The posted "data" is a serialized DataSet: its head carries header fields and its rows
        // carry It_ plus edited values.
        dataSet.setJson(val);

        String tbNo;
        // The number comes only from the modify page's buffer, not from the request, so saving
        // always targets the document last opened by this user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // Starting from the stored document means fields not in the posted JSON, and lines the
        // user did not send, keep their saved values.
        LocalService svr = new LocalService(this, "SvrWareTranFB.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        // Every posted header value overwrites the stored head, including fields that are
        // read-only on the page.
        dataOut.head().copyValues(dataSet.head());

        // 子表部分
        FieldDefs defs = new FieldDefs();
        List<String> list;

        // Only these detail fields are copied from the posted rows; OriAmount_ is included only
        // when the customer plugin allows typed amounts.
        boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        if (isJiangShan) {
            list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_", "OriAmount_");
        } else {
            list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_");
        }
        for (String code : list) {
            defs.add(code);
        }
        dataSet.first();
        // Each posted row must match an existing It_. The first unknown one aborts the whole save
        // with a message, and nothing is written.
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // copyRecord limits the copy to the listed field definitions, so values such as
            // ClassCode_ or Unit_ in the posted row are ignored.
            dataOut.copyRecord(dataSet.current(), defs);

            if (!isJiangShan) {
                // Without the plugin the amount is always recalculated: Num_ 3 and Price_ 12.5
                // give OriAmount_ 37.5, whatever the client sent.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
        }

        // The modified set goes to the modify service as a whole; success or the service message
        // decides the result text.
        ServiceSign callLocal = FinanceServices.SvrWareTranFB.modify.callLocal(this, dataOut);
        if (callLocal.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(callLocal.message());
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Page for picking asset classes to add as lines. The checked ClassCode_ values, with the
     * quantity typed in the footer (default 1), are posted by postPartCode with the FB document
     * type. appendBody then receives them through the shopping handler.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB", Lang.as("资产请购单"));
        header.addLeftMenu("FrmWareTranFB.modify", Lang.as("修改资产请购单"));
        header.setPageTitle(Lang.as("选择资产资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("选择资产资料添加资产请购单"));

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all control targets the "chkPartCode" checkboxes created in the grid
        // below.
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.FB.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranFB.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 此处重定义按钮的内容
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("资产名称"), "WareName_").autofocus(true)));
            // The class filter starts with an empty key meaning all classes, then adds the name
            // map from WareClassTool.
            search.addBlock(formStyle.getString(Lang.as("资产类别"), "ClassName_").toMap("", Lang.as("所有类别")).toMap(WareClassTool.getClassNameMap(this)));
            // 接收获取的搜索框内容
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Disable_ false is added to the search input after the form values, so disabled
            // classes are excluded whatever the form holds.
            headIn.setValue("Disable_", false);
            ServiceSign callLocal = FinanceServices.SvrWareClass.search.callLocal(this, headIn);
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataSet = callLocal.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            // Each checkbox carries the row's ClassCode_. appendBody later receives that value as
            // the ShopRecord part code.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                    record.getString("ClassCode_")));

            ItField it = new ItField(grid);
            StringField fdClassName_ = new StringField(grid, Lang.as("资产类别"), "ClassName_", 4);
            fdClassName_.setShortName("");
            StringField fdWareName_ = new StringField(grid, Lang.as("资产名称"), "WareName_", 4);
            StringField fdUnit_ = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField fdAssetType_ = new StringField(grid, Lang.as("默认资产类别"), "AssetType_", 3);
            StringField fdDeprecationMethod_ = new StringField(grid, Lang.as("默认折旧方式"), "DeprecationMethod_", 3);

            // Only phones get stacked lines; other clients use the grid's default single-line
            // layout of all fields.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, fdClassName_);
                grid.addLine().addItem(fdWareName_, fdUnit_).setTable(true);
                grid.addLine().addItem(fdAssetType_, fdDeprecationMethod_).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Called through the shopping handler with the picked class records. It appends one line per
     * record to the document held in the modify buffer and saves the whole set once. Every failure
     * is reported through sh messages instead of an exception, and an empty list does nothing.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
                // The document number comes from the modify page's buffer; without it there is no
                // document to add lines to.
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的资产请购单号！"));
                    return;
                }

                ServiceSign call = FinanceServices.SvrWareTranFB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (call.isFail()) {
                    sh.addMessage(call.message());
                    return;
                }
                DataSet dsFB = call.dataOut();

                // The first failing class lookup stops the loop before the save, so no picked
                // lines are added at all.
                for (ShopRecord item : items) {
                    String classCode = item.getPartCode();
                    // The lookup is by ClassCode_, and only the current row of its result supplies
                    // ClassCode_ and Unit_ for the new line.
                    call = FinanceServices.SvrWareClass.search.callLocal(this, DataRow.of("ClassCode_", classCode));
                    if (call.isFail()) {
                        sh.addMessage(call.message());
                        return;
                    }
                    DataSet data = call.dataOut();

                    dsFB.append();
                    dsFB.setValue("TBNo_", tbNo);
                    // It_ takes the record number after append: with 4 existing lines the new one
                    // gets It_ 5.
                    dsFB.setValue("It_", dsFB.recNo());
                    dsFB.setValue("ClassCode_", data.getString("ClassCode_"));
                    dsFB.setValue("Unit_", data.getString("Unit_"));
                    dsFB.setValue("Num_", item.getNum());
                    // New lines start with price 0, amount 0 and an empty remark; the user fills
                    // them in on the modify page.
                    dsFB.setValue("Price_", 0);
                    dsFB.setValue("Final_", false);
                    dsFB.setValue("Remark_", "");
                    dsFB.setValue("OriAmount_", 0);
                }
                // One modify call saves existing and new lines together. On success the cart count
                // is updated to the new line total.
                call = FinanceServices.SvrWareTranFB.modify.callLocal(this, dsFB);
                if (call.isFail()) {
                    sh.addMessage(call.message());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dsFB.size());

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.FB, tbNo, dsFB.size());
            }
        } catch (Exception e) {
            // Any exception during the work becomes a message on the shopping handler rather than
            // propagating.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Edit page for a single detail line. It loads the line by tbNo and It_, shows a vertical
     * form, and on submit ("opera" present) sends the form values to SvrWareTranFB.modifyBody. It
     * then leaves a success message in the modify buffer and redirects there.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB", Lang.as("资产请购单"));
        header.addLeftMenu("FrmWareTranFB.modify", Lang.as("修改资产请购单"));
        header.setPageTitle(Lang.as("修改明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine(Lang.as("修改资产请购单明细"));

        // tbNo and it come from this page's own buffer key, and are checked for emptiness
        // separately so the message names the missing value.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareClass.modifyBody")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空， 请重新进入该页面！"));
                return jspPage;
            }
            if ("".equals(it)) {
                jspPage.setMessage(Lang.as("序为空， 请重新进入该页面！"));
                return jspPage;
            }

            // downloadItem returns the single line in its output head, which becomes the form's
            // record.
            ServiceSign svr = FinanceServices.SvrWareTranFB.downloadItem.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmWareTranFB.modifyBody");
            form.setRecord(record);
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            StringField fdWareName_ = new StringField(form, Lang.as("品名"), "WareName_");
            fdWareName_.setReadonly(true);
            StringField fdWareSpec_ = new StringField(form, Lang.as("规格"), "WareSpec_");
            StringField fdUnit_ = new StringField(form, Lang.as("单位"), "Unit_");
            fdUnit_.setReadonly(true);
            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField fdAssetType_ = new OptionField(form, Lang.as("资产类别"), "AssetType_");
            fdAssetType_.copyValues(wareType);
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField fdDepreciationMethod = new OptionField(form, Lang.as("折旧方法"), "DeprecationMethod_");
            // The empty key maps to the "none" label, so a line can be saved without a
            // depreciation method.
            fdDepreciationMethod.put("", Lang.as("无"));
            fdDepreciationMethod.copyValues(deprecationMethod);

            DoubleField fdNum_ = new DoubleField(form, Lang.as("数量"), "Num_");
            DoubleField fdPrice_ = new DoubleField(form, Lang.as("单价"), "Price_");
            StringField fdRemark_ = new StringField(form, Lang.as("备注"), "Remark_");

            // readAll fills the form's current row from submitted values, and that row is copied
            // into the service input below.
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                LocalService svr2 = new LocalService(this, "SvrWareTranFB.modifyBody");
                DataRow headIn = svr2.dataIn().head();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("It_", it);
                // tbNo and It_ are set first, then the form row is copied over them.
                headIn.copyValues(form.current());
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // The success text is placed in the modify page's buffer because that page shows
                // and clears it after the redirect.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
                    buff2.setValue("msg", Lang.as("保存成功！"));
                }
                return new RedirectPage(this, String.format("FrmWareTranFB.modify?TBNo_=%s", tbNo));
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
     * Removes the posted "it" lines from the document in the modify buffer and saves the remaining
     * set. The answer is always a ResultMessage printed straight to the response, and the method
     * returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            // The current lines are loaded first; deletion happens in memory and is saved through
            // the same modify service used by saveData.
            ServiceSign callLocal = FinanceServices.SvrWareTranFB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail()) {
                rm.setMessage(callLocal.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = callLocal.dataOut();

            // 删除逻辑
            String[] its = getRequest().getParameterValues("it");
            // With no "it" values, nothing is removed but the unchanged set is still saved.
            if (its != null) {
                for (String it : its) {
                    // Numbers that match no line are skipped silently. Each match deletes the
                    // located record.
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            // The result flag follows the save call, and the message depends on its outcome.
            callLocal = FinanceServices.SvrWareTranFB.modify.callLocal(this, dsAF);
            if (callLocal.isFail()) {
                rm.setMessage(callLocal.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(callLocal.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Shows a read-only summary of the sign-off record for a document, with the page header hidden
     * by script. The number comes from the "TBNo" request parameter, the name used by the
     * showFlowRecord link's target.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入请购单号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // An empty head from the workflow service means the document has no sign-off record yet.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        String tbno = String.format(Lang.as("请购单号：%s"), tbNo);

        UIComponent line = new UIComponent(section);
        new UIText(line).setText(tbno);
        line = new UIComponent(section);
        // Subject and remark are HTML-encoded before being placed into the page text.
        new UIText(line).setText(String.format("%s", UIComponent.htmlEncode(cdsTranH.getString("Subject_"))));
        line = new UIComponent(section);
        new UIText(line).setText(String.format(Lang.as("备注：%s"), UIComponent.htmlEncode(cdsTranH.getString("Remark_"))));
        line = new UIComponent(section);
        new UIText(line).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line).setText(cdsTranH.getString("Remark"));
        new UIText(line).setText("<hr>");

        return jspPage;
    }

    /**
     * Processes a sign-off decision posted from the modify page's hidden flow fields. Validation
     * failures and service failures put a message in the modify buffer and redirect back with tbNo
     * and flowIt. Success sets "work_flow_" in that buffer and reopens the document.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 判断如果是拒绝的情况下 必须要有拒签备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // A refusal ("0") must come with a remark; an approval may have none.
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // The step is sent as one data row with TBNo_ and It_. The head holds the decision,
            // the remark and the document type.
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head();
            // IsAgree_ is true for anything but "0". TB_ is the first two characters of the
            // number, so "FB001" gives "FB".
            headIn.setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // Only when signature sign-off is enabled for the company are the signature and reuse
            // fields read, checked and sent.
            if (EnableWorkFlowSign.isOn(this)) {
                // 获取重复使用签名的相关参数
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // 当勾选了重复使用签名的时候，就必须要填写重复使用天数
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    // Reusing a signature needs a number of days; the check applies only when
                    // isReuse is exactly "true".
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 同意签核时必须有签名
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    // An approval must carry a signature image; a refusal may come without one.
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The workflow check service decides the outcome. Its message goes back to the modify
            // page on failure.
            ServiceSign call = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (call.isFail()) {
                buff.setValue("msg", call.message());
                return new RedirectPage(this, String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // "work_flow_" in the modify buffer is a flag for the next modify page load after a
            // successful sign-off.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmWareTranFB.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Page for choosing lines of an effective document to push into an asset purchase order. It
     * shows the header read-only and every line with a checkbox, and the footer button posts the
     * checked items to createFBToDC.
     */
    public IPage createDC() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWareTranFB.modify", Lang.as("修改"));
        UIFooter footer = page.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.createDC")) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return page;
            }

            page.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // If the document cannot be loaded, the message moves to the modify page's buffer and
            // the user returns there with the same tbNo.
            ServiceSign opera = FinanceServices.SvrWareTranFB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (opera.isFail()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.modify")) {
                    buff2.setValue("msg", opera.message());
                }
                return new RedirectPage(this, "FrmWareTranFB.modify").put("tbNo", tbNo);
            }
            UIFormVertical search = page.createForm();

            StringField fdTBNo = new StringField(search, Lang.as("单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            StringField fdTBDate = new StringField(search, Lang.as("单据日期"), "TBDate_");
            fdTBDate.setReadonly(true);
            StringField fdDeptName = new StringField(search, Lang.as("请购部门"), "DeptName_");
            fdDeptName.setReadonly(true);
            StringField fdUserName = new StringField(search, Lang.as("请购人员"), "UserName_");
            fdUserName.setReadonly(true);

            DataSet dataOut = opera.dataOut();
            search.setRecord(dataOut.head());
            UIForm acform = new UIForm(page.getContent());
            acform.setId("form2");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            // Each checkbox value joins TBNo_ and It_ with a hyphen, for example "FB001-3".
            // createFBToDC splits it again.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s-%s\"/>",
                    record.getString("TBNo_"), record.getString("It_")));

            ItField it = new ItField(grid);

            TBLinkField fdTBNo_ = new TBLinkField(grid, Lang.as("单号"), "TBNo_", "It_");
            StringField fdWareName_ = new StringField(grid, Lang.as("资产名称"), "WareName_", 4);
            StringField fdWareSpec_ = new StringField(grid, Lang.as("型号"), "WareSpec_", 4);
            StringField fdUnit_ = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            StringField fdAssetType_ = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3);
            StringField fdDeprecationMethod_ = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 3);

            DoubleField fdNum_ = new DoubleField(grid, Lang.as("请购数量"), "Num_");
            DoubleField fdBuyNum_ = new DoubleField(grid, Lang.as("采购数量"), "BuyNum_");
            DoubleField fdPrice_ = new DoubleField(grid, Lang.as("单价"), "Price_");
            DoubleField fdOriAmount_ = new DoubleField(grid, Lang.as("金额"), "OriAmount_");

            // Same remark sub-row layout as modify: a blank cell, then a remark cell spanning all
            // remaining master columns.
            AbstractGridLine line = grid.getLine(1);
            StringField blank = new StringField(line, "", "blank");
            StringField fdRemark_ = new StringField(line, Lang.as("备注"), "Remark_", 2);
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                line = grid.addLine();
                line.addItem(select, it);
                line = grid.addLine();
                line.addItem(fdTBNo_);
                line = grid.addLine();
                line.addItem(fdWareName_, fdWareSpec_).setTable(true);
                line = grid.addLine();
                line.addItem(fdUnit_, fdAssetType_).setTable(true);
                line = grid.addLine();
                line.addItem(fdDeprecationMethod_, fdNum_).setTable(true);
                line = grid.addLine();
                line.addItem(fdBuyNum_, fdPrice_).setTable(true);
                line = grid.addLine();
                line.addItem(fdOriAmount_, fdRemark_).setTable(true);
            }

            footer.setCheckAllTargetId("items");
            // The footer button submits form2, which holds the checkboxes, to createFBToDC.
            footer.addButton(Lang.as("生成资产采购单"), "javascript:submitForm('form2','','FrmWareTranFB.createFBToDC')");

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Converts the checked items into one purchase-order creation call. With nothing checked it
     * returns to createDC with a message. On success it leaves a message in the purchase order
     * page's buffer and opens that page with the new order number.
     */
    public IPage createFBToDC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranFB.createDC")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length <= 0) {
                buff.setValue("msg", Lang.as("请选择要导入的请购单明细"));
                return new RedirectPage(this, "FrmWareTranFB.createDC");
            }
            // The source number is taken from the first item only; every checkbox on createDC
            // belongs to the same document.
            String tbNo = items[0].split("-")[0];

            String its = "";
            // 将单身ID全部以逗号形式整合为一个字符串，并去除多余的逗号
            for (String item : items) {
                String[] parts = item.split("-");
                // Builds a comma-joined list of line numbers. Items "FB001-1" and "FB001-3" give
                // "1,3,", and the substring below trims it to "1,3"; it runs only with at least
                // one item.
                its += parts[1] + ",";
            }
            // SvrWareTranDC.createFBToDC receives the source number and the selected line numbers,
            // and returns the new order's number in its output head.
            ServiceSign call = FinanceServices.SvrWareTranDC.createFBToDC.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Its_", its.substring(0, its.length() - 1)));
            if (call.isFail()) {
                buff.setValue("msg", call.message());
                return new RedirectPage(this, "FrmWareTranFB.createDC");
            }

            // The message goes into the purchase order page's buffer because that page, not this
            // form, shows it after the redirect.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.modify")) {
                buff2.setValue("msg", Lang.as("生成资产采购单成功！"));
                return new RedirectPage(this, "FrmWareTranDC.modify").put("tbNo", call.dataOut().head().getString("TBNo_"));
            }
        }
    }

    /**
     * Passes the function id straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
