/*
 * Serves the web pages for a requisition document whose numbers default to the "FC*" filter: a
 * searchable list, creation through a supplier picker, an edit or view page for the head and
 * lines, status changes, a PDF print and attachment handling. Creating a document runs
 * appendStep1, then an external supplier picker, then appendHead, which redirects to modify with
 * the new number. modify keeps that number in the per-user "FrmChargeTranFC.modify" buffer, and
 * saveData, appendBody and deleteBody read it from there, so they depend on modify having run
 * first. Every change to lines downloads the whole document, edits it in memory, and sends the
 * full head and line set back through SvrChargeTranFC.modify. Messages meant for the next render
 * are left under the buffer key "msg" and cleared once shown.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranFCReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring prototype scope gives each bean lookup a new instance, so form state is not shared
 * between requests; implementing ShoppingForm is what lets appendBody receive the items picked on
 * the selectProduct page.
 */
@Webform(module = "FrmChargeManage", name = "物品请购单", group = MenuGroupEnum.日常操作)
@Description("根据需要确定一种或几种物品生成请购单进行请购")
@Permission("acc.tran.charge.fc")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-16")
public class FrmChargeTranFC extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: the search form is filled from defaults, the buffer and the request,
     * the result of SvrChargeTranFC.search is shown as chunks on phones or as a grid elsewhere,
     * and any message left by appendHead is displayed once.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar sendTool = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(sendTool);
        section.addLine(Lang.as("物品请购单"));

        UIFooter footer = jspPage.getFooter();
        // Starts the creation flow; appendStep1 hands control to the supplier picker.
        footer.addButton(Lang.as("增加单据"), "FrmChargeTranFC.appendStep1");
        // Per-user buffer for this list page; appendHead writes its failure message here under
        // "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranFC")) {

            // 准备初始数据
            DataRow current = new DataRow();
            // The date range ends today, and its start comes from toMonthBof on the current date;
            // both are only defaults that the buffer or request can replace.
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "FC*");
            current.setValue("PayType_", "");
            // The default status filter is passed to the service as the string "-2".
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranFC");
            search.dataRow(current);
            search.buffer(buff);
            // Phones hide the optional filters by default and use the base template id, while PC
            // shows them selectively under a "_pc" template id, so each layout can be configured
            // separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 条件设定
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("请购单号"), "TBNo_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("请购日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            // Payment type codes: empty means all, "0" personal, "1" enterprise; the list
            // renderers below show any value other than 0 as enterprise.
            search.addBlock(style.getString(Lang.as("付款类别"), "PayType_")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("个人"))
                    .toMap("1", Lang.as("企业"))
            ).display(display);
            search.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", "showDepartmentDialog")).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getCodeName(Lang.as("请购人"), "HCode_", "showWorker")).display(display);
            // Configuration is loaded after all blocks exist, then readAll takes the submitted
            // fields, so search.dataRow() below is the row the service actually receives.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 执行查询
            ServiceSign svr = FinanceServices.SvrChargeTranFC.search.callLocal(this,
                    search.dataRow());
            // On a failed search only the message is shown and no list is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 显示内容
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL lambda reads dataOut's current record when each row is rendered, so
                // every row links to modify with its own TBNo_.
                block1.slot1(chunkStyle.getTBNo(dataOut, "",
                        "TBNo_", "Status_", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmChargeTranFC.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("请购日期"), "TBDate_"));
                // The amount is shown with String.valueOf on the double, so 12.5 displays as
                // "12.5" and 100 as "100.0".
                block3.slot1(chunkStyle.getCustomString(Lang.as("金额"), "TOriAmount_", () ->
                        String.valueOf(dataOut.getDouble("TOriAmount_"))));
                block3.slot2(blockStyle.getString(Lang.as("供应商简称"), "SupName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(blockStyle.getString(Lang.as("部门"), "DeptName_"));
                // PayType_ 0 shows as personal; 1, or any other number, shows as enterprise.
                block4.slot1(chunkStyle.getCustomString(Lang.as("付款类别"), "PayType_", () ->
                        dataOut.getInt("PayType_") == 0 ? Lang.as("个人") : Lang.as("企业")));
                block4.slot2(blockStyle.getString(Lang.as("请购人"), "HrName_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Non-phone clients get a grid with the same columns; the number passed with a
                // column is its width.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridCommonStyle.getTBNo(dataOut, Lang.as("请购单号"), "TBNo_",
                        "Status_", 6, () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmChargeTranFC.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                grid.addBlock(gridStyle.getDate(Lang.as("请购日期"), "TBDate_"));
                grid.addBlock(gridStyle.getString(Lang.as("厂家简称"), "SupName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));

                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("付款类别"), "PayType_", () ->
                        dataOut.getInt("PayType_") == 0 ? Lang.as("个人") : Lang.as("企业"), 4));
                grid.addBlock(gridStyle.getString(Lang.as("部门"), "DeptName_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("金额"), "TOriAmount_"));
                grid.addBlock(gridStyle.getString(Lang.as("请购人"), "HrName_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 10));

                grid.loadConfig(this);
            }
            // Shows a message left in the buffer once, then blanks it so a refresh does not repeat
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Writes three settings into the "SelectSupInfo" buffer before redirecting: the route the
     * picker should call with the chosen supplier (appendHead), the page to return to, and the
     * step title.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmChargeTranFC.appendHead");
            buff.setValue("proirPage", "FrmChargeTranFC");
            buff.setValue("selectTitle", Lang.as("第1步：选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Called back by the supplier picker with the supplier code in the "code" parameter; it
     * creates the document head through appendHead and forwards to modify with the new number.
     */
    public IPage appendHead() {
        // Declared outside the try block so the number read from the service result is still
        // available for the redirect after the buffer is closed.
        String tbNo = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC")) {
            String supCode = getRequest().getParameter("code");
            // 执行保存
            ServiceSign svr = FinanceServices.SvrChargeTranFC.appendHead.callLocal(this,
                    DataRow.of("SupCode_", supCode));
            // On failure the message goes into the list page buffer and the user is sent back to
            // the list, where execute shows and clears it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranFC");
            }
            tbNo = svr.dataOut().head().getString("TBNo_");
        }
        // 转向修改页
        return new RedirectPage(this, String.format("FrmChargeTranFC.modify?tbNo=%s", tbNo));
    }

    /**
     * Builds the edit or view page for one document and applies a status change when a status
     * button was submitted. Status 0 is editable; for any other status the fields and lines are
     * read-only, and status -1 also loses the revoke button and the attachment link.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranFC", Lang.as("物品请购单"));

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("物品请购单维护"));
        section.addLine(Lang.as("可在夹带附档上传附件,保修单、发票等"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranFC.modify")) {
            // saveData, appendBody and deleteBody all read "tbNo" from this same buffer, so this
            // page fixes which document they work on.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("查询"));
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

            // A download before any status change; if the document cannot be read, the page stops
            // with the service message.
            ServiceSign svr = FinanceServices.SvrChargeTranFC.download.callLocal(header, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            new CodeNameField(search, Lang.as("请购部门"), "DeptCode_").setNameField("DeptName_").setReadonly(true);
            OptionField payType = new OptionField(search, Lang.as("付款类别"), "PayType_");
            payType.put("0", Lang.as("个人"));
            payType.put("1", Lang.as("企业"));
            CodeNameField fdObjCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdObjCode.setNameField("SupName_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取供应商"));
            fdObjCode.setDialog(DialogConfig.showSupDialog());
            new CodeNameField(search, Lang.as("请购人"), "HCode_")
                    .setNameField("HrName_")
                    .setDialog("showWorker")
                    .setPlaceholder(Lang.as("请点击选择获取员工"));
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // Declared as a plain button whose script posts through saveTran to saveData, so
            // saving does not submit this form.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranFC.saveData',this)");

            // The remaining buttons submit the form with the field "status" set to the target
            // status: 1 makes the document effective, -1 voids it, 0 revokes it.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the submitted button, or null when the request came without one; its
            // data string, for example "1", becomes the status sent to update_status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.valueOf(submit.getData());
                ServiceSign svr2 = FinanceServices.SvrChargeTranFC.update_status.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (svr2.isFail()) {
                    // The outcome is reported with submit.getName() inserted into the message,
                    // whether or not the change succeeded.
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // Downloads again after any status change, so the head and lines rendered below
            // reflect what the service now holds.
            svr = FinanceServices.SvrChargeTranFC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            // Hands the status and the user's auto-save interval from TranAutoSave to the client
            // scripts loaded just above.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Button sets by status: 0 keeps save, effective and void and drops revoke; -1 keeps
            // none; any other status keeps only revoke.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改物品请购单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看物品请购单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // Looks up the document's attachments; when at least one exists, the line grid is
            // wrapped in a group box styled "tbList", otherwise the form sits directly in the
            // content.
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            UIForm acform;
            if (partFile.eof()) {
                acform = new UIForm(jspPage.getContent());
            } else {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acform = new UIForm(box);
            }
            // The form posts to deleteBody, which reads the selected lines from the "it" request
            // values.
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranFC.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line of the document on a single page.
            grid.getPages().setPageSize(10000);

            new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            StringField col1 = new StringField(grid, Lang.as("名称"), "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, Lang.as("规格"), "WareSpec_", 8);
            // Specification, quantity, warehouse, price and remark are editable only while the
            // status is 0; name, unit and amount stay read-only because saveData recalculates the
            // amount from quantity and price.
            col2.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col4.setReadonly(status != 0);
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);
            StringField col7 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            col7.setOnclick(String.format("selectPartCWCode(this)"));
            col7.setReadonly(status != 0);
            DoubleField col5 = new DoubleField(grid, Lang.as("预估价"), "Price_");
            col5.setReadonly(status != 0);
            // Editing the price calls the client function onGridEdit.
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col6 = new DoubleField(grid, Lang.as("预估金额"), "OriAmount_");
            col6.setReadonly(true);
            // Stays null unless the status is 0, which is why the phone layout below adds it only
            // in that case.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("刪除")).setShortName("");
                // Each row links to the delete script with its own It_, so It_ 3 gives
                // "javascript:deleteAlter('FrmChargeTranFC.deleteBody',3,'',deleteCall)".
                fdDelete.createUrl((record, url) -> {
                    url.setSite(
                            String.format("javascript:deleteAlter('FrmChargeTranFC.deleteBody',%s,'',deleteCall)"
                                    , record.getInt("It_")
                            )
                    );
                });
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The attachment link is hidden for voided documents and passes the number and the
            // current status to uploadFile.
            if (status != -1)
                section2.addUrl().setName(Lang.as("夹带附档")).setSite("FrmChargeTranFC.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).setTarget("_blank");

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // Toggles the element id built from the row's record number, so record 2 toggles
            // "tr2_1", which holds that row's remark line.
            opera2.createUrl((ds, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            // The remark cell spans every master-line column except the blank one in front, so a
            // master line of 11 fields gives a span of 10.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(getClient().isPhone(), partFile);

            // Phones get stacked lines per row, with the delete link only for status 0. On other
            // clients the callback makes the line it receives visible only when the current row's
            // Remark_ is not empty.
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UIFooter bottom = jspPage.getFooter();
            // Adding lines is offered only for a draft, through selectProduct.
            if (status == 0) {
                bottom.addButton(Lang.as("增加"), "FrmChargeTranFC.selectProduct?tbNo=" + tbNo);
            }

            // Printing is offered only for status 1.
            if (status == 1) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption(Lang.as("相关操作"));
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("打印请购单"));
                url.setSite("FrmChargeTranFC.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            // Shows the message appendBody leaves after adding items, once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // A draft is registered with ShoppingImpl under TBType.FC together with its line
            // count; any other status removes the registration.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.FC, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.FC, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Streams a PDF straight to the response for the "tbNo" parameter; the "type" parameter goes
     * to TranFCReport, and on a service failure ExportPdf writes the error message as the output
     * instead.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");
        ServiceSign svr = FinanceServices.SvrChargeTranFC.getDetailData.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranFCReport export = new TranFCReport(getResponse(), type);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.dataOut().message());
        }
    }

    /**
     * Saves the JSON in the "data" parameter: its head and its rows keyed by It_ are merged into a
     * fresh download of the buffered document, which is then sent whole to the modify service.
     * Early failures are printed to the response and return null, while the final result is
     * returned as a JsonPage carrying "reload" on success.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranFC.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = FinanceServices.SvrChargeTranFC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // The posted head values are copied over the downloaded head before the lines are
            // merged.
            dataOut.head().copyValues(dataSet.head());
            // Only these five line fields are taken from the client; fields such as ClassCode_ and
            // Unit_ keep their downloaded values.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("WareSpec_");
            defs.add("Remark_");
            defs.add("Num_");
            defs.add("CWCode_");
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ that no longer exists aborts the whole save before anything is
                // sent, so no line is partly written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recalculated on the server from the merged values, so quantity 3
                // at price 2.5 gives 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            // A new DataSet with the head followed by every line, edited or not, is sent to the
            // modify service.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // 执行保存
            ServiceSign svr = FinanceServices.SvrChargeTranFC.modify.callLocal(this,
                    dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Lists charge classes that can be added to the current document, filtered by class and name.
     * Each checkbox is named "chkPartCode" and carries the row's ClassCode_, and the footer's
     * check-all and quantity input (default 1) feed the postPartCode script; appendBody treats
     * each received part code as a ClassCode_.
     */
    public IPage selectProduct() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranFC", Lang.as("物品请购单"));
        header.addLeftMenu("FrmChargeTranFC.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择物品"));

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("选择物品添加到物品请购单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
        new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
        new UIInputText().setValue("1")
                .setStyle("width:3em;")
                .setOwner(footer.getOperation());
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.FC.name()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("查询"));
            search.setAction("FrmChargeTranFC.selectProduct");
            OptionField fdClassName = new OptionField(search, Lang.as("类别"), "ClassName_");
            fdClassName.put("", Lang.as("所有类别"));
            // getClassName throws WorkingException when its service fails, so the page is
            // abandoned instead of showing a message.
            List<String> items = this.getClassName();
            for (String className : items) {
                fdClassName.put(className, className);
            }
            new StringField(search, Lang.as("名称"), "WareName_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            ServiceSign svr = FinanceServices.SvrChargeClass.searchByFC.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // An empty result shows a hint about class permissions and visibility, but the empty
            // grid is still rendered.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("查询数据为空,请检查物品类别权限,或所有用户可见是否开启"));
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setValue("select");
            select.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", ds.getString("ClassCode_"));
            });
            StringField col1 = new StringField(grid, Lang.as("类别"), "ClassName_", 4);
            StringField col2 = new StringField(grid, Lang.as("名称"), "WareName_", 7);

            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            col3.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("库存"), "Stock_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("使用"), "UseNum_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("未用"), "UnUseNum", 3);

            // Phones get a stacked layout; other clients use the grid's default single line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Collects ClassName_ from every returned record in service order for the class filter;
     * duplicates are kept as returned, and a service failure is thrown as WorkingException.
     */
    private List<String> getClassName() throws WorkingException {
        List<String> items = new ArrayList<>();
        ServiceSign svr = FinanceServices.SvrChargeClass.getClassName.callLocal(this,
                new DataRow());
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("ClassName_"));
        }
        return items;
    }

    /**
     * Adds the picked classes to the document in the modify buffer and saves it through the modify
     * service. For a class with IsSerialNumber_ set, each unit becomes its own line with quantity
     * 1, so 3 units give three lines; otherwise an existing line with the same ClassCode_ gets its
     * quantity raised (2 plus 3 gives 5), or one new line is made. Any failure returns early with
     * a message and nothing is saved.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns without a message or a result.
        if (items.size() == 0) {
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranFC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到您的物品请购单号"));
                return;
            }

            ServiceSign svr1 = FinanceServices.SvrChargeTranFC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.dataOut().message());
                return;
            }

            DataSet dsFC = svr1.dataOut();

            for (ShopRecord item : items) {
                String classCode = item.getPartCode();
                // The quantity is truncated to an int, so 2.7 is counted as 2.
                int num = (int) item.getNum();
                ServiceSign svr = FinanceServices.SvrChargeClass.search.callLocal(this,
                        DataRow.of("ClassCode_", classCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();

                if (data.getBoolean("IsSerialNumber_")) {
                    for (int i = 1; i <= num; ++i) {
                        dsFC.append();
                        dsFC.setValue("TBNo_", tbNo);
                        // The new line's It_ is its record number right after append, so a
                        // document that already had 4 lines gives It_ 5.
                        dsFC.setValue("It_", dsFC.recNo());
                        dsFC.setValue("ClassCode_", data.getString("ClassCode_"));
                        dsFC.setValue("Unit_", data.getString("Unit_"));
                        dsFC.setValue("Num_", 1);
                        // New lines start with price and amount 0 and Final_ false; the user fills
                        // in prices on the modify page.
                        dsFC.setValue("Price_", 0);
                        dsFC.setValue("Final_", false);
                        dsFC.setValue("Remark_", "");
                        dsFC.setValue("OriAmount_", 0);
                        dsFC.setValue("CWCode_", data.getString("CWCode_"));
                    }
                } else {
                    if (dsFC.locate("ClassCode_", data.getString("ClassCode_"))) {
                        dsFC.setValue("Num_", dsFC.getDouble("Num_") + num);
                    } else {
                        dsFC.append();
                        dsFC.setValue("TBNo_", tbNo);
                        dsFC.setValue("It_", dsFC.recNo());
                        dsFC.setValue("ClassCode_", data.getString("ClassCode_"));
                        dsFC.setValue("Unit_", data.getString("Unit_"));
                        dsFC.setValue("Num_", num);
                        dsFC.setValue("Price_", 0);
                        dsFC.setValue("Final_", false);
                        dsFC.setValue("Remark_", "");
                        dsFC.setValue("OriAmount_", 0);
                        dsFC.setValue("CWCode_", data.getString("CWCode_"));
                    }
                }
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsFC.head());
            dataIn.appendDataSet(dsFC);

            // The service is called once after the loop, so a failed class lookup earlier leaves
            // the document unchanged.
            ServiceSign svr2 = FinanceServices.SvrChargeTranFC.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                sh.addMessage(svr2.dataOut().message());
                return;
            }
            // On success the handler is given the line count and modify as the next page, and
            // "转入成功" is left in the modify buffer for modify to show.
            sh.addMessage("");
            sh.setResult(true);
            sh.setNum(dsFC.size());
            sh.setRedirectPage("FrmChargeTranFC.modify");
            buff.setValue("msg", Lang.as("转入成功"));
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.FC, tbNo, dsFC.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Removes the lines whose It_ matches any "it" request value from the buffered document and
     * saves the rest through the modify service. Values with no matching line are ignored, and
     * with no values the document is saved unchanged. The JSON result goes straight to the
     * response, so the method returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranFC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrChargeTranFC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsFC = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsFC.locate("It_", it)) {
                        dsFC.delete();
                    }
                }
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsFC.head());
            dataIn.appendDataSet(dsFC);
            ServiceSign svr2 = FinanceServices.SvrChargeTranFC.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功!"));
            }
            // The result flag follows the modify call, while the message is either its error or
            // the success text.
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Opens the shared attachment page for this form id with a breadcrumb back to the list and
     * edit pages and with photo capture turned off.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmChargeManage", Lang.as("费用管理"));
        build.addMenuPath("FrmChargeTranFC", Lang.as("请购单"));
        build.addMenuPath("FrmChargeTranFC.modify", Lang.as("修改请购单"));
        build.setFormId("FrmChargeTranFC");
        build.setPhotograph(false);
        return build.execute();
    }

    /**
     * Attachment uploads and deletions are delegated to FrmUploadAnnex under the same form id as
     * uploadFile, so they act on the same attachment set.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmChargeTranFC");
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmChargeTranFC");
        return build.deleteFile();
    }

    /**
     * Dispatches a function id to the default handling in the parent form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
