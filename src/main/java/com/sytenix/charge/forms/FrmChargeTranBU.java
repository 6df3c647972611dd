/*
 * Serves the pages for requisition documents of stocked items: a searchable list, header creation,
 * an editing page that also changes status and handles sign-off, item selection that appends
 * lines, saving and deleting lines, PDF printing, a sign-off record view and an Excel import. Most
 * editing actions download the whole document through FinanceServices.SvrChargeTranBU, change its
 * head or lines in memory, then send the head and every line back through its modify call. The
 * editing actions share a per-user MemoryBuffer named "FrmChargeTranBU.modify", which carries the
 * current document number and a one-shot message between requests. The import keeps per-instance
 * maps across rows, creates one document per management number under a Redis lock, and makes that
 * document effective after its group's last row.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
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
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranBUReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form under the charge-management module with its own permission code.
 * Prototype scope makes Spring build a new instance for each bean lookup, so the import maps
 * declared further down belong to a single instance and not to the whole application.
 */
@Webform(module = "FrmChargeManage", name = "物品领用单", group = MenuGroupEnum.日常操作)
@Description("对入库的物品进行领用登记")
@Permission("acc.tran.charge.bu")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-16")
public class FrmChargeTranBU extends CustomForm implements ShoppingForm, IimportExcel {

    /**
     * List page: it builds the search form, runs the search service with the submitted or default
     * criteria, and renders the results as cards on phones or as a grid on PC.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine(Lang.as("物品领用单维护"));

        // 底部工具栏
        UIFooter footer = jspPage.getFooter();
        // The footer button goes to appendHead, which creates an empty document and then redirects
        // to its editing page.
        footer.addButton(Lang.as("增加"), "FrmChargeTranBU.appendHead");

        // This buffer name differs from the one the editing actions use. It is the one appendHead
        // writes its failure message into before redirecting here, and the end of this method
        // shows and clears that message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranBU")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 查询条件默认值
            DataRow headIn = new DataRow();
            // The default date range covers the current month up to today. For example, on the
            // 17th the range is the 1st of the month to the 17th.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            // A number pattern and a status value are preset so the first load already filters.
            // Both values are passed to the search service and to StatusField exactly as written.
            headIn.setValue("TBNo_", "BU*");
            headIn.setValue("Status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmChargeTranBU");
            form.dataRow(headIn);
            // 设置缓存
            form.buffer(buff);
            // 设置默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get their own template id and keep optional filters hidden by default. PC
            // switches to a second template id with selectable display, so the saved layouts for
            // the two clients stay separate.
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));
            form.addBlock(style.getString(Lang.as("领用单号"), "TBNo_"))
                    .display(display);
            form.addBlock(style
                    .getDateRange(Lang.as("领用日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true))
                    .fixed(form);
            form.addBlock(style
                    .getCodeName(Lang.as("部门查询"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            // For device-operator accounts the person filter becomes a plate-number filter. The
            // same DitengCommon check switches fields in modify, saveData and the import, so those
            // paths must stay consistent.
            if (DitengCommon.isQFDeviceOperator(this))
                form.addBlock(style.getCodeName(Lang.as("车牌号"), "car_num_", new String[]{"showNumberPlateHrCodeDialog"}))
                        .display(display);
            else
                form.addBlock(style.getCodeName(Lang.as("领用人"), "HCode_", new String[]{"showWorker"}))
                        .display(display);
            form.addBlock(StatusField.get("Status_"));
            form.loadConfig(this);
            // Values posted with the "submit" button are read into the form's row, which is the
            // headIn built above. That row, holding defaults or submitted values, is what the
            // search service receives.
            form.readAll(getRequest(), "submit");

            // On a failed search only the message is shown and the page returns early, so neither
            // cards nor grid are built.
            ServiceSign callLocal = FinanceServices.SvrChargeTranBU.search.callLocal(this, form.dataRow());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            // The result is one DataSet with a record per document. The card and grid blocks below
            // read its fields per record as they render.
            DataSet dataOut = callLocal.dataOut();
            // 手机模式:
            if (getClient().isPhone()) {
                // Phone layout: each document becomes a chunk of stacked blocks holding number,
                // date, person or plate, department, amount and remark.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault defaultStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(defaultStyle.getIt());
                // The link lambda reads TBNo_ from dataOut when it is called during rendering, at
                // which point dataOut is positioned on the record being drawn. Each card therefore
                // links to the editing page of its own document.
                block21.slot1(commStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord link = new UrlRecord();
                    link.setSite("FrmChargeTranBU.modify");
                    link.putParam("tbNo", dataOut.getString("TBNo_"));
                    return link.getUrl();
                }));

                VuiBlock3201 block32 = new VuiBlock3201(chunk);
                block32.slot0(defaultStyle.getString(Lang.as("领用时间"), "TBDate_"));
                if (DitengCommon.isQFDeviceOperator(this))
                    block32.slot1(defaultStyle.getString(Lang.as("车牌号"), "TransferCode_"));
                else
                    block32.slot1(defaultStyle.getString(Lang.as("领用人"), "HrName_"));
                block32.slot2(defaultStyle.getString(Lang.as("部门"), "DeptName_"));

                VuiBlock1201 block12 = new VuiBlock1201(chunk);
                // The amount is shown with plain String.valueOf of the double, so 12.5 prints as
                // "12.5" with no number formatting.
                block12.slot0(commStyle.getCustomString(Lang.as("金额"), "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(defaultStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // PC端
                VuiGrid vg = new VuiGrid(jspPage.getContent());
                // The PC grid uses its own template id, and loadConfig after the blocks lets the
                // stored column configuration apply to the blocks added here.
                vg.templateId(this.getClass().getSimpleName() + "execute_grid");
                vg.dataSet(dataOut);
                SsrGridStyleDefault defaultStyle = vg.defaultStyle();
                SsrGridStyleCommon commStyle = new SsrGridStyleCommon();
                vg.addBlock(defaultStyle.getIt());
                vg.addBlock(commStyle.getTBNo(dataOut, Lang.as("领用单号"), "TBNo_", "Status_", 6, () -> {
                    UrlRecord link = new UrlRecord();
                    link.setSite("FrmChargeTranBU.modify");
                    link.putParam("tbNo", dataOut.getString("TBNo_"));
                    return link.getUrl();
                }));
                vg.addBlock(defaultStyle.getDate(Lang.as("领用时间"), "TBDate_"));
                vg.addBlock(defaultStyle.getString(Lang.as("部门"), "DeptName_", 4));
                if (DitengCommon.isQFDeviceOperator(this))
                    vg.addBlock(defaultStyle.getString(Lang.as("车牌号"), "TransferCode_", 4));
                else
                    vg.addBlock(defaultStyle.getString(Lang.as("领用人"), "HrName_", 4));
                vg.addBlock(defaultStyle.getString(Lang.as("金额"), "TOriAmount_", 4));
                vg.addBlock(defaultStyle.getString(Lang.as("备注"), "Remark_", 10));
                vg.loadConfig(this);
            }

            // 设置右侧参考链接
            UISheetUrl url = new UISheetUrl(toolbar);
            // The side links open the Excel import of this form and the item import of a separate
            // form.
            url.addUrl()
                    .setName(Lang.as("导入领用单"))
                    .setSite("FrmChargeTranBU.importExcel");
            url.addUrl()
                    .setName(Lang.as("导入物品资料"))
                    .setSite("FrmChargeTranBU2.importExcel");

            // The one-shot message is shown once and then blanked in the buffer, so a refresh does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a new empty document through the append service and sends the browser to its editing
     * page.
     */
    public IPage appendHead() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranBU")) {
            DataRow headIn = new DataRow();
            // An empty DataRow is passed, so every value of the new head comes from the service.
            ServiceSign callLocal = FinanceServices.SvrChargeTranBU.append.callLocal(this, headIn);
            // On failure the message goes into the list page's buffer and the browser is sent back
            // to the list, which shows it once.
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranBU");
            }
            // The new number is read from the returned head and passed to modify as the tbNo
            // parameter.
            String tbNo = callLocal.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmChargeTranBU.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Editing and viewing page for one document. It can also apply a status change posted by one
     * of its buttons, then reloads the document and builds fields, buttons and grid according to
     * the resulting status.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBU", Lang.as("领用单"));

        // 右侧工具栏
        UIToolbar toolbar = jspPage.getToolBar();

        // This buffer is shared with saveData, appendBody, deleteBody and check. saveData reads
        // tbNo straight from it, so it depends on this page having been opened for that document
        // first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            // An empty number stops the page with a message before any service call is made.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("查询"));
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // Status_ is kept as a hidden field so its value stays in the form without being
            // shown.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);

            if (DitengCommon.isQFDeviceOperator(this)) {
                // 车牌号选择
                CodeNameField fdcar = new CodeNameField(search, Lang.as("车牌号"), "car_no_");
                // For device operators the plate is marked as required and can only be filled from
                // the plate dialog. The department field is read-only here.
                fdcar.setShowStar(true);
                fdcar.setReadonly(true);
                fdcar.setNameField("car_num_");
                fdcar.setPlaceholder(Lang.as("请点击获取车牌号"));
                fdcar.setDialog("showNumberPlateHrCodeDialog");
                // 员工关联部门
                CodeNameField fdDept = new CodeNameField(search, Lang.as("领用部门"), "DeptCode_");
                fdDept.setNameField("DeptName_");
                fdDept.setDialog("showDepartmentDialog");
                fdDept.setReadonly(true);
            } else {
                // Other accounts pick the person from the worker dialog, and the department next
                // to it stays read-only.
                CodeNameField fdHcode = new CodeNameField(search, Lang.as("领用人员"), "HCode_");
                fdHcode.setNameField("HrName_");
                fdHcode.setDialog("showWorker");
                fdHcode.setPlaceholder(Lang.as("请点击选择获取员工"));
                new CodeNameField(search, Lang.as("领用部门"), "DeptCode_").setNameField("DeptName_").setReadonly(true);
            }

            // The category codes 0 to 3 are the same values the import column header lists for
            // Type_.
            OptionField fdType = new OptionField(search, Lang.as("类别"), "Type_");
            fdType.put("0", Lang.as("杂项费用"));
            fdType.put("1", Lang.as("制造费用"));
            fdType.put("2", Lang.as("管理费用"));
            fdType.put("3", Lang.as("销售费用"));

            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // 领用单抬头信息
            ServiceSign callLocal = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // This first download only supplies the current status, which decides the value of the
            // revoke button before the form reads the request.
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            // Save is a plain button, so it does not submit the form; its script posts the edited
            // data to saveData. The effective, void and revoke buttons carry the target status as
            // their value.
            ButtonField bt = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt.setType("button");
            bt.setOnclick("saveTran('FrmChargeTranBU.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button");
            bt2.setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // When the document is in status 2, revoke posts 2 and goes through the workflow
            // update below. In every other status it posts 0 and goes through update_status.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");

            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null on a plain load, in
            // which case no status change happens.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // 获取当前的按钮状态确认当前单据状态
                int updateStatus = Integer.valueOf(submit.getData());
                // The pressed button's value is parsed as an integer. The value 2 only comes from
                // the revoke button described above.
                if (updateStatus == 2) {
                    // 根据设置更新工作流
                    ServiceSign callWorkFlow = FinanceServices.SvrChargeTranBU.updateFlowH_B.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    // Both the success and the failure messages include the caption of the pressed
                    // button.
                    if (callWorkFlow.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), callWorkFlow.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    // 更新单据生效状态
                    ServiceSign callUpdateStatus = FinanceServices.SvrChargeTranBU.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    // Any other value, such as 1 (effective), -1 (void) or 0 (revoke), is sent to
                    // update_status together with the number.
                    if (callUpdateStatus.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), callUpdateStatus.dataOut().message()));
                    } else {
                        // When update_status returns a WorkFlow_ value, the message is stored in
                        // the buffer and the browser is redirected. The reloaded page then shows
                        // the message without posting the button again.
                        if (callUpdateStatus.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功"));
                            return new RedirectPage(this, "FrmChargeTranBU.modify")
                                    .put("TBNo_", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // The local head is updated here, but the document is downloaded again
                            // just below, so the status shown comes from the service.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // The second download makes the header, the lines and the status-dependent buttons
            // reflect any change made above.
            callLocal = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            dataOut = callLocal.dataOut();

            search.setRecord(dataOut.head());
            // status drives the rest of the page. 0 keeps it editable, 2 enables sign-off actions
            // and the sign-off record link, 1 adds printing, and -1 also drops the revoke button.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            // page_main receives the status for the client script, and initTran gets the user's
            // auto-save interval from TranAutoSave.
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // tran自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 增加签核备注页面元素
            jspPage.appendContent((html) -> {
                // This hidden block collects the sign-off remark; its confirm button posts through
                // submitCheck to the check action.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmChargeTranBU.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // workFlowAltert receives the shared buffer, which check fills with a work_flow_ flag.
            // When it returns a page, that page replaces this one.
            UICustomPage workFlowResult = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowResult != null) {
                return workFlowResult;
            }

            // In status 0 only revoke is removed. In any other status save, effective and void are
            // removed, so revoke stays for status 1 and 2 but not for -1.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改领用单"));
                // 去除撤销按鈕
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看领用单"));
                // 对已送签或审核单据去除些按钮
                search.getButtons().remove(bt);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 已作废
                if (status == -1) {
                    // 去除撤销按鈕
                    search.getButtons().remove(bt3);
                }
            }

            // The line form posts to deleteBody. Its hidden fields isAgree, flowRemark, flowIt and
            // flowTBNo have the names that check reads from the request.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranBU.deleteBody");
            // 签核所需的字段
            acform.addHidden("isAgree", "");
            // These hidden values start empty and are filled by the page script before submitCheck
            // posts them.
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            // 表格内容
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line of a normal document on one grid page.
            grid.getPages().setPageSize(10000);
            // IsSerialNumber_ is added as a grid column under its own field name as caption.
            new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            StringField fdWareName = new StringField(grid, Lang.as("名称"), "WareName_", 6);
            fdWareName.setShortName("").setReadonly(true);
            StringField fdWareSpec = new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
            fdWareSpec.setReadonly(true);
            DoubleField fdNum = new DoubleField(grid, Lang.as("数量"), "Num_");
            // Quantity and price are editable only in status 0. onGridEdit runs on each edit, and
            // the edited lines reach the server only through saveData.
            fdNum.setReadonly(status != 0);
            fdNum.getEditor().setOnUpdate("onGridEdit()");
            StringField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            fdUnit.setAlign("center");
            fdUnit.setReadonly(true);
            DoubleField fdPrice = new DoubleField(grid, Lang.as("单价"), "Price_");
            fdPrice.setReadonly(status != 0);
            fdPrice.getEditor().setOnUpdate("onGridEdit()");
            DoubleField fdCostUp = new DoubleField(grid, Lang.as("成本单价"), "CostUp_");
            fdCostUp.setReadonly(true);
            DoubleField fdOriAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            fdOriAmount.setReadonly(true);
            StringField fdCWCode = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            fdCWCode.setAlign("center");
            fdCWCode.setReadonly(true);

            // 操作
            OperaField fdDelete = null;
            // The delete link exists only for editable documents. It passes the line's It_ to
            // deleteAlter, which targets deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("刪除")).setShortName("");
                // 单身删除
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmChargeTranBU.deleteBody',%s,'',deleteCall)",
                            record.getInt("It_")));
                });
            }
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // The link toggles the row with id "tr" plus the record number plus "_1". On the third
            // record it targets 'tr3_1', the second grid line holding that record's remark.
            opera2.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));

            // 插入第二栏
            AbstractGridLine line2 = grid.getLine(1);
            // The second line starts with a blank cell so the remark cell lines up with the second
            // column.
            new StringField(line2, "", "blank");

            StringField fdRemark = new StringField(line2, Lang.as("备注"), "Remark_", 2);
            fdRemark.setReadonly(status != 0);
            // The remark spans all master columns but one. With 12 master fields it spans 11, so
            // the blank cell and the remark together fill the row.
            line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机版本时的布局方式
            if (getClient().isPhone()) {
                // 第一行字段
                if (status == 0) {
                    // On phones fdDelete is null unless status is 0, which is why the first line
                    // is built in two variants.
                    AbstractGridLine line = grid.addLine();
                    line.addItem(it, fdWareName, fdDelete);
                } else {
                    AbstractGridLine line = grid.addLine();
                    line.addItem(it, fdWareName);
                }
                // The remaining phone lines pair spec with unit and quantity with price, then show
                // the amount. On PC the remark line is instead hidden whenever Remark_ is empty.
                AbstractGridLine line = grid.addLine();
                line.addItem(fdWareSpec, fdUnit)
                        .setTable(true);
                line = grid.addLine();
                line.addItem(fdNum, fdPrice)
                        .setTable(true);
                line = grid.addLine();
                line.addItem(fdOriAmount)
                        .setTable(true);
            } else {
                // 非手机版本时，备注为空则隐藏备注行
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 底部工具栏
            UIFooter footer = jspPage.getFooter();

            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine(Lang.as("维护物品领用单的内容"));

            // 相关明细链接
            UISheetUrl url = new UISheetUrl(toolbar);
            // 查看签核纪录
            if (status == 2) {
                // The sign-off record link only appears while the document is in status 2.
                url.addUrl()
                        .setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showSendList('%s')", tbNo));
            }

            // 增加合计栏
            if (dataOut.size() > 0) {
                // Totals of quantity and amount are summed over all lines. The ids totalNum and
                // totalAmount let page scripts find these values.
                UISheetLine sheetLine = new UISheetLine(toolbar);
                sheetLine.setCaption(Lang.as("合计"));
                // SumRecord needs at least one line, so the totals block is skipped when the
                // document is empty.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(sheetLine).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(sheetLine).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 增加按钮
            if (status == 0)
                footer.addButton(Lang.as("增加"), "FrmChargeTranBU.selectProduct?tbNo=" + tbNo);

            // 增加审核按钮
            String flowIt = this.getRequest().getParameter("flowIt");
            // Approve and reject need status 2 and a numeric flowIt in the request. check includes
            // flowIt in its redirects so these buttons return after a refused remark.
            if (status == 2 && flowIt != null && !"".equals(flowIt) && Utils.isNumeric(flowIt)) {
                footer.addButton(Lang.as("核准"), String.format("javascript:agree('%s', '%s')", flowIt, tbNo));
                footer.addButton(Lang.as("拒签"), String.format("javascript:disAgree('%s', '%s')", flowIt, tbNo));
            }

            // 已生效单据
            if (status == 1) {
                // Printing is offered only for effective documents. The link opens printPDF in a
                // new window with the number as tbNo.
                UISheetUrl sheetUrl = new UISheetUrl(toolbar);
                sheetUrl.setCaption(Lang.as("相关操作"));
                UrlRecord urlPay = sheetUrl.addUrl();
                urlPay.setName(Lang.as("打印领用单"));
                urlPay.setSite("FrmChargeTranBU.printPDF");
                urlPay.putParam("tbNo", tbNo);
                urlPay.setTarget("_blank");
            }

            // Messages left by saveData, check, appendBody or the redirect above are shown once
            // and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // An editable document writes its line count into the shopping record for type BU, and
            // any other status deletes that record.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.BU, tbNo, dataOut.size());
            else
                shop.delete(TBType.BU, tbNo);
        }
        return jspPage;
    }

    /**
     * Receives the sign-off form posted from modify and sends the approval or rejection to the
     * workflow service.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // Rejection is signalled by isAgree equal to "0" and needs a remark. Without one the
            // browser returns to modify with flowIt kept, so the sign-off buttons come back.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmChargeTranBU.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // The request goes in a DataSet: the line carries number and flow item, and the head
            // carries the decision, the remark and the first two characters of the number as
            // document type.
            DataSet headIn = new DataSet();
            headIn.append();
            headIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // Any isAgree other than "0", including a missing value, counts as approval.
            headIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, headIn);
            if (callLocal.isFail()) {
                // On failure the service message is stored for modify to show, and the flow item
                // is kept in the URL.
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, String.format("FrmChargeTranBU.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // On success a work_flow_ flag is stored in the shared buffer before redirecting,
                // and modify passes that buffer to workFlowAltert.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "FrmChargeTranBU.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * 用於獲取領用單，然後對該單據進行匯出PDF
     */
    public void printPDF() throws IOException, DocumentException {
        // The number arrives as the tbNo request parameter set by the print link in modify.
        String tbNo = this.getRequest().getParameter("tbNo");
        // 获取单头单身資料
        ServiceSign callLocal = FinanceServices.SvrChargeTranAU.getDetailData
                .callLocal(this, DataRow.of("TBNo_", tbNo));
        // 报错时
        if (callLocal.isFail()) {
            // When the detail call fails, ExportPdf writes the service message into the response.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(callLocal.dataOut().message());
        } else {
            // Otherwise TranBUReport writes the head and lines from getDetailData straight into
            // the response.
            TranBUReport export = new TranBUReport(getResponse());
            export.export(callLocal.dataOut());
        }
    }

    /**
     * 保存领用单
     *
     * @return msg
     * @throws Exception
     */
    public Object saveData() throws Exception {
        // Saves the header and the edited quantity, price and remark of existing lines. All posted
        // values arrive as one JSON string in the "data" parameter.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The JSON's head holds the header fields and its records hold the edited lines, each
        // matched by It_.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            // 讀取領用單單號
            String tbNo = buff.getString("tbNo");
            // Early failures print the ResultMessage straight to the response and return null.
            // Only the modify call's result is returned through a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // Device-operator accounts must post a non-blank car_num_ in the head.
            if (DitengCommon.isQFDeviceOperator(this)) {
                String carNum = dataSet.head().getString("car_num_");
                if (Utils.isBlank(carNum)) {
                    rm.setMessage(Lang.as("车牌号不能为空"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            // 根据单号讀取單單來做更改
            ServiceSign callLocal = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The stored document is downloaded so that only the posted fields change and the rest
            // of each line keeps its stored values.
            if (callLocal.isFail()) {
                rm.setMessage(callLocal.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = callLocal.dataOut();
            // Every posted header field overwrites the downloaded head.
            dataOut.head().copyValues(dataSet.head());

            // Only these three columns are copied from each posted line, so other line fields
            // cannot be changed through this action.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("Remark_");
            defs.add("Num_");
            for (dataSet.first(); dataSet.fetch(); ) {
                // A posted It_ missing from the stored document aborts the whole save before
                // modify is called, so nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The line amount is recomputed from the merged values. For example, 3 × 2.5
                // stores 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // The modify service receives the full document: the merged head plus every line, not
            // just the edited ones.
            DataSet headIn = new DataSet();
            headIn.head().copyValues(dataOut.head());
            headIn.appendDataSet(dataOut);
            ServiceSign callModify = FinanceServices.SvrChargeTranBU.modify.callLocal(this, headIn);
            if (callModify.isFail())
                rm.setMessage(callModify.dataOut().message());
            else {
                // The "reload" data value goes back with the success result in the JsonPage.
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                rm.setData("reload");
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Item picker for the current document: it lists items with stock for the search criteria, and
     * its add button posts the checked items through the shopping flow, which ends in appendBody.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBU", Lang.as("物品领用单"));
        header.addLeftMenu("FrmChargeTranBU.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择物品"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine(Lang.as("选择物品转入领用单"));

        // 底部
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the chkPartCode checkboxes. The add button passes the BU type name to
        // postPartCode.
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.BU.name()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranBU.selectProduct")) {

            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");

                html.println("trCheck();");
            });

            // The search form is backed by its own buffer, so the last criteria are kept for this
            // user.
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setSearchTitle(Lang.as("查询"));
            form.setAction("FrmChargeTranBU." + "selectProduct");
            new StringField(form, Lang.as("查询条件"), "SearchText_");

            // 部门与仓别
            CodeNameField fdDept = new CodeNameField(form, Lang.as("部门查询"), "DeptCode_");
            fdDept.setPlaceholder(Lang.as("请选择"));
            fdDept.setDialog("showDepartmentDialog");

            StringField fdCWCode = new StringField(form, Lang.as("仓别查询"), "CWCode_");
            fdCWCode.setPlaceholder(Lang.as("请选择")).setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
            // 点击查询进入this页面
            new ButtonField(form.getButtons(), Lang.as("查询"), "submit", "search");
            // 填充数据
            form.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(form.current());
            // SearchStock set to true is added to the criteria, and the stock column below reads
            // Stock_ from the result.
            headIn.setValue("SearchStock", true);
            ServiceSign callLocal = FinanceServices.SvrChargeInfo.search.callLocal(this, headIn);
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = callLocal.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);

            AbstractField chkPartCode = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            chkPartCode.setValue("select");
            // Each checkbox value joins item code and warehouse with a backtick, such as W01`A1.
            // appendBody splits on that backtick to get both parts back.
            chkPartCode.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                    ds.getString("WareCode_"), ds.getString("CWCode_")));
            StringField fdWareName = new StringField(grid, Lang.as("名称"), "WareName_", 6);
            fdWareName.setShortName("");
            StringField fdWareSpec = new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
            StringField fdUnit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            fdUnit.setAlign("center");
            DoubleField fdPrice = new DoubleField(grid, Lang.as("参考价"), "CostUp_", 4);

            DoubleField fdStock = new DoubleField(grid, Lang.as("库存"), "Stock_", 4);
            StringField fdCWCode_ = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            // 手机版时
            if (getClient().isPhone()) {
                // The phone layout stacks checkbox, number and name, then spec and unit, then
                // price and stock, then warehouse. PC keeps the default one-line columns.
                AbstractGridLine line1 = grid.addLine();
                line1.addItem(chkPartCode, it, fdWareName);

                AbstractGridLine line2 = grid.addLine();
                line2.addItem(fdWareSpec, fdUnit)
                        .setTable(true);

                AbstractGridLine line3 = grid.addLine();
                line3.addItem(fdPrice, fdStock)
                        .setTable(true);

                AbstractGridLine line4 = grid.addLine();
                line4.addItem(fdCWCode_);
            }
        }
        return jspPage;
    }

    /**
     * 选择物品确认后，将物品信息写入明细
     *
     * @param jspPage 页面实体
     * @param sh      数据操作actions
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> records) throws IOException {

        // An empty selection returns without any message or result.
        if (records.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            // The number is taken through the modify buffer, and a blank value means no document
            // to append to.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 确认当前缓存是否存在 没过期
            if (tbNo.trim().isEmpty()) {
                sh.addMessage(Lang.as("缓存出错，找不到您的物品领用单号！"));
                return;
            }

            // 根据缓存中的单号提取单据
            ServiceSign callLocal = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download stops before any item is processed.
            if (callLocal.isFail()) {
                sh.addMessage(callLocal.dataOut().message());
                return;
            }
            DataSet ds = callLocal.dataOut();

            // 将选择的物品写入单身
            for (ShopRecord item : records) {
                // 仓别写入
                String[] split = item.getPartCode().split("`");
                // A value without a backtick leaves the warehouse empty. For example, "W01" gives
                // item W01 and warehouse "".
                String wareCode = split[0];
                String cwCode = "";
                if (split.length > 1)
                    cwCode = split[1];
                // Each selected item is looked up again by code and warehouse, and the fields are
                // copied from the result's current record.
                ServiceSign callLocal2 = FinanceServices.SvrChargeInfo.search.callLocal(this, DataRow.of("WareCode_", wareCode, "CWCode_", cwCode));
                if (callLocal2.isFail()) {
                    sh.addMessage(callLocal2.dataOut().message());
                    return;
                }
                DataSet data = callLocal2.dataOut();
                // Source and target field lists are identical, so each field is copied under the
                // same name.
                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_",
                        "CWCode_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_",
                        "CWCode_"};
                // An item already on the document with the same warehouse ends the whole call with
                // a message. Items appended earlier in this loop are never saved, because modify
                // is not reached.
                if (ds.locate("WareCode_;CWCode_", wareCode, cwCode)) {
                    sh.addMessage(String.format(Lang.as("物品 [%s,%s]%s, 仓别：%s 已存在！"), data.getString("WareName_"), data.getString("WareSpec_"), wareCode, cwCode));
                    return;
                }
                ds.append();
                ds.copyRecord(data.current(), sourceFields, targetFields);
                // It_ is set to the record number right after append. With four lines already
                // present, the new line gets 5.
                ds.setValue("It_", ds.recNo());
                ds.setValue("TBNo_", tbNo);
                // The quantity starts at the item's full stock, and the amount is that stock times
                // the price. For example, 8 × 1.5 gives 12.
                ds.setValue("Num_", data.getDouble("Stock_"));
                ds.setValue("Final_", false);
                ds.setValue("OriAmount_", ds.getDouble("Num_") * ds.getDouble("Price_"));
            }

            // 將更改後的資料回寫
            DataSet headIn = new DataSet();
            // As in saveData, head and all lines go back together through modify.
            headIn.head().copyValues(ds.head());
            headIn.appendDataSet(ds);
            ServiceSign callModify = FinanceServices.SvrChargeTranBU.modify.callLocal(this, headIn);
            if (callModify.isFail()) {
                sh.addMessage(callModify.dataOut().message());
                return;
            }
            // On success the result carries the new line count and a redirect to modify, a message
            // is left for modify to show, and the shopping record gets the new count.
            sh.addMessage("");
            sh.setResult(true);
            sh.setNum(ds.size());
            sh.setRedirectPage("FrmChargeTranBU.modify");
            buff.setValue("msg", Lang.as("转入成功"));

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BU, tbNo, ds.size());
        } catch (Exception e) {
            // Any exception only becomes a message on the ShoppingHandle and is not rethrown.
            sh.addMessage(e.getMessage());
        }

    }

    /**
     * 单身物品批量删除，可以选择多个删除
     *
     * @return msg
     */
    public IPage deleteBody() throws IOException {
        // Deletes the lines whose It_ values arrive as repeated "it" parameters, then saves the
        // document and prints a ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            // JspPageDialog reads the number through the same modify buffer the other editing
            // actions use.
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 中断处理
            ServiceSign callLocal2 = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download is reported and nothing is deleted.
            if (callLocal2.isFail()) {
                rm.setMessage(callLocal2.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = callLocal2.dataOut();

            // Values with no matching It_ are skipped, and with no "it" parameter at all the
            // document is saved unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it))
                        ds.delete();
                }
            }
            // The remaining lines and head replace the stored document through modify.
            DataSet headIn = new DataSet();
            headIn.head().copyValues(ds.head());
            headIn.appendDataSet(ds);
            ServiceSign callLocal = FinanceServices.SvrChargeTranBU.modify.callLocal(this, headIn);
            if (callLocal.isFail())
                rm.setMessage(callLocal.dataOut().message());
            else
                rm.setMessage(Lang.as("删除成功"));
            // The result flag follows the modify call. The method returns null because the answer
            // has already been written to the response.
            rm.setResult(callLocal.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }


    /**
     * 显示单据的签核记录
     *
     * @return page
     */
    public IPage showSendList() {
        // Shows the sign-off chain of one document inside a page whose header is hidden by script.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> {
           html.print("$('header').hide();");
        });

        // The parameter name is "TBNo", unlike the "tbNo" used by the other actions.
        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入报销单号！"));
            return jspPage;
        }

        // 查询当前状态
        ServiceSign callLocal = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (callLocal.isFail()) {
            jspPage.setMessage(callLocal.message());
            return jspPage;
        }
        // The document's status decides which icon and notice text are shown below.
        int status = callLocal.dataOut().head().getInt("Status_");

        // The send list supplies launch, check and notice text, which are placed into the page as
        // markup.
        callLocal = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (callLocal.isFail()) {
            jspPage.setMessage(callLocal.message());
            return jspPage;
        }
        DataSet dataOut = callLocal.dataOut();
        UISheetLine line = new UISheetLine(jspPage.getContent());
        line.setCaption("");

        UIComponent signFlow = new UIComponent(line);
        UIText signText = new UIText(signFlow);
        signText.setText(String.format("<b>%s</b>：", Lang.as("签核流程")));
        UIComponent signDetail = new UIComponent(line);
        signText = new UIText(signDetail);
        signText.setText(dataOut.getString("launch"));
        signText = new UIText(signDetail);
        signText.setText(dataOut.getString("check"));
        signText = new UIText(signDetail);
        signText.setText("<hr>");

        UIComponent signScript = new UIComponent(line);
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        // 根据签核状态调整样式
        if (status == 2) {
            // Status 2 shows the pending icon and the notice list as people to inform after
            // sign-off.
            UIDiv title = new UIDiv(signScript);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    imageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText(Lang.as("%s抄送人%s(签核结束后消息通知)"), "<b>", "</b>");
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        } else if (!Utils.isEmpty(dataOut.getString("notice"))
                && !Lang.as("未设置").equals(dataOut.getString("notice"))) {
            // For other statuses the notice is counted by splitting on "&emsp;". For example,
            // "A&emsp;B&emsp;C" gives 3 recipients.
            int size = dataOut.getString("notice").split("&emsp;").length;
            UIDiv title = new UIDiv(signScript);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    imageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText(String.format(Lang.as("抄送人员：(已抄送%s人)"), size))
                    .setCssStyle("display: flex;align-items: center;");
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        return jspPage;
    }

    /**
     * Hands every function code to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Maps each management number to the head returned by the first successful appendBU, so later
     * rows of that group reuse its document number.
     */
    private Map<String, DataRow> tbNoMap = new HashMap<>(); // 以manageNo存储已建立的单头
    /**
     * Rows still to be processed per management number, filled once from the whole sheet and
     * counted down row by row.
     */
    private Map<String, AtomicLong> count = new HashMap<>();       // 以manageNo作分组，计数个数
    /**
     * Management numbers with at least one failed row. Their documents are left without the
     * automatic status change.
     */
    private Set<String> failManage = new HashSet<>();    // 存储导入中报错的manageNo，不再自动生效

    /******************************* 导入EXcel ****************************************/

    /**
     * 导入领用单excel的页面
     *
     * @return page
     */
    @Override
    public IPage importExcel() throws Exception {
        // Defines the import template columns in order. Starred captions mark the values
        // importExecute rejects when missing.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");

        page.addColumn("ManageNo_", Lang.as("管理编号*"));
        page.addColumn("TBDate_", Lang.as("单据日期"));
        // The device-operator check can throw a checked exception, which is wrapped so the column
        // setup keeps its signature. Its result decides between a plate column and a worker
        // column.
        try {
            // 车牌号 or 工号
            if (DitengCommon.isQFDeviceOperator(this)) {
                page.addColumn("CarNum_", Lang.as("车牌号*"));
            } else {
                page.addColumn("HCode_", Lang.as("员工代码"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        page.addColumn("DeptCode_", Lang.as("部门代码"));
        page.addColumn("Type_", Lang.as("类别(0.杂项费用1.制造费用2.管理费用3.销售费用)"));
        page.addColumn("HRemark_", Lang.as("单头备注"));

        page.addColumn("WareCode_", Lang.as("物品代码*"));
        page.addColumn("CWCode_", Lang.as("仓别*"));
        page.addColumn("WareName_", Lang.as("物品名称"));
        page.addColumn("WareSpec_", Lang.as("物品规格"));
        page.addColumn("Num_", Lang.as("数量"));
        page.addColumn("BRemark_", Lang.as("单身备注"));
        return page.show();
    }

    /**
     * Nothing needs preparing before rows are imported.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
        // do nothing
    }

    /**
     * 逐行导入领用单，同一管理编号的最后一行导入后自动生效
     *
     * @param handle 事務
     * @param current current
     * @return 导入结果
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        String manageNo = current.getString("ManageNo_");
        // The first call groups every row of the sheet by ManageNo_. For example, rows A, A, B
        // give A=2 and B=1 and fill count only once per instance.
        try {
            /* 缓存检查 */
            if (count.isEmpty()) {
                // 按manageno计数
                current.dataSet()
                        .records()
                        .stream()
                        .collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()))
                        .forEach((k, v) -> count.put(k, new AtomicLong(v)));
            }

            // Each row's values are read as strings, and Num_ stays a string until the numeric
            // check below.
            String wareCode = current.getString("WareCode_");
            String num = current.getString("Num_");
            String cwCode = current.getString("CWCode_");
            String carNum = current.getString("CarNum_");

            // 车牌号检查
            if (DitengCommon.isQFDeviceOperator(handle)) {
                // For device operators the plate must be present and must match a registered car
                // of the same corporation in p_car_registration.
                if (!current.hasValue("CarNum_"))
                    throw new WorkingException(Lang.as("车牌号不能为空"));
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.add("where par.corp_no_='%s' and par.car_num_='%s'", handle.getCorpNo(), carNum);
                dsB.openReadonly();
                if (dsB.eof()) {
                    throw new WorkingException(Lang.as("车牌号不存在"));
                }
            }

            // These checks run in order and the first failure ends the row. A blank quantity is
            // allowed, but a non-numeric one is rejected.
            if (Utils.isEmpty(manageNo))
                throw new WorkingException(Lang.as("管理编号不能为空"));
            if (Utils.isEmpty(wareCode))
                throw new WorkingException(Lang.as("物品代码不能为空"));
            if (Utils.isEmpty(cwCode))
                throw new WorkingException(Lang.as("仓别不能为空"));

            // 物品信息填充和检查
            if (!Utils.isNumeric(num) && !Utils.isEmpty(num))
                throw new WorkingException(Lang.as("数量必须为数字"));

            // The item must exist in the given warehouse. Its spec, class, unit, price, remark and
            // name then overwrite the row's values.
            ServiceSign callLocal = FinanceServices.SvrChargeInfo.search.callLocal(handle,
                    DataRow.of("WareCode_", wareCode, "CWCode_", cwCode));
            DataSet dataSet = callLocal.dataOut();
            if (dataSet.eof()) {
                throw new WorkingException(String.format(Lang.as("物品代码 %s 在仓别 %s 中不存在"), wareCode, cwCode));
            }
            current.copyValues(dataSet.current(),
                    new String[]{"WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "WareName_",});

            // The lock key joins corporation, uploaded file id and management number with
            // backticks, so rows of one group in one file never write at the same time.
            String lockKey = String.join("`", handle.getCorpNo(), current.getString("file_id_"), manageNo);

            DataRow head = importData(handle, current, lockKey, manageNo);
            // A successful row reports the UID_ of the head returned by importData.
            return ImportResult.succeed(head.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            // Any failure marks the whole management number, so its document will not be made
            // effective.
            failManage.add(manageNo);
            return ImportResult.fail(e.getMessage());
        } finally {
            // When this row is the last of its group (count minus one is 0 or less) and the group
            // had no failure, the document becomes effective. Otherwise the count drops by one.
            // With A=2, the first row leaves 1 and the second triggers the status change.
            AtomicLong item = count.get(manageNo);
            if (count.get(manageNo).get() - 1 <= 0 && !failManage.contains(manageNo)) {
                try {
                    // A return inside finally replaces the value returned from try or catch, so a
                    // failed status change is reported in place of this row's result.
                    this.UpdateStatus(handle, tbNoMap.get(manageNo).getString("TBNo_"));
                } catch (WorkingException e) {
                    return ImportResult.fail(e.getMessage());
                }
            } else
                item.decrementAndGet();
        }
    }

    /**
     * Nothing is done after the import finishes.
     */
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity entity, ResultMessage rm) throws Exception {

    }

    /**
     * 导入内容
     *
     * @param handle    事务
     * @param current   打包内容
     * @param lockKey   锁key
     * @param manageno  管理编号
     * @return 写入单头
     */
    private DataRow importData(IHandle handle, DataRow current, String lockKey, String manageno)
            throws Exception {
        // 创建key，作为分布式锁的key
        try (Jedis redis = JedisFactory.getJedis()) {
            Long lock = redis.setnx(lockKey, "lock");
            // setnx returns 0 while another row holds the key, so this waits in 100 ms steps until
            // it gets the lock. The key then gets a 5-second expiry.
            while (lock == 0) {
                TimeUnit.MILLISECONDS.sleep(100);
                lock = redis.setnx(lockKey, "lock");
            }

            // 锁定缓存时间为至多 5 秒，用于单号、库存的锁定
            redis.expire(lockKey, 5);


            // The number is reused for a known group, and otherwise a new BU number is built by
            // BuildTBNo.
            String tbNo = "";
            try {
                // 从已建立的单头中获取 tbNo
                if (tbNoMap.containsKey(manageno)) {
                    tbNo = tbNoMap.get(manageno).getString("TBNo_");
                } else {
                    // 没有tbno则生成
                    tbNo = BuildTBNo.CreateOfTB(handle, TBType.BU);
                }
                // The row carries the number into appendBU, which adds this row to the document.
                current.setValue("TBNo_", tbNo);

                // 创建单据，将该单计入 map
                DataRow headOut = FinanceServices.SvrChargeTranBU.appendBU.callLocal(handle, current)
                        .getHeadOutElseThrow();
                // getHeadOutElseThrow raises on failure, so the map only holds heads of successful
                // calls. Each call replaces the stored head with the latest one.
                tbNoMap.put(manageno, headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                // The lock key is deleted whether the call succeeded or failed, so the next row of
                // the group can proceed.
                redis.del(lockKey);
            }

        }
    }

    /**
     * 用于更新单据状态为1，当所有物品都导入后再更改当前单据的状态
     *
     * @param handle  事務
     * @param tbNo    单号
     */
    private void UpdateStatus(IHandle handle, String tbNo) throws WorkingException {
        // 更新为生效状态
        ServiceSign callLocal1 = FinanceServices.SvrChargeTranBU.update_status.callLocal(handle,
                DataRow.of("Status_", 1, "TBNo_", tbNo, "isAuto", true));
        // Status 1 is requested with isAuto set, and any service failure becomes a
        // WorkingException that carries the service message.
        if (callLocal1.isFail()) {
            throw new WorkingException(String.format(Lang.as("生效失败，%s"), callLocal1.dataOut().message()));
        }
    }
}
