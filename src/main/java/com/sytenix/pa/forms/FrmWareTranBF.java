/*
 * Backs the fixed-asset disposal document pages: a filtered list of documents, creation of an
 * empty document, an edit page for one document, an asset picker, and JSON/AJAX handlers that
 * save, delete body rows, add picked assets and print. Every data change goes through the
 * SvrWareTranBF services (search, append, download, update_status, modify, getReportData); this
 * class only builds requests and renders the pages. State moves between requests through per-user
 * MemoryBuffers keyed by page name. "FrmWareTranBF" carries the list page's one-shot message.
 * "FrmWareTranBF.modify" carries the current tbNo and its message. "FrmWareTranBF.selectProduct"
 * carries the department that restricts which assets can be picked. The picker, appendBody,
 * saveData and deleteBody therefore assume modify has already been opened for the document, so its
 * buffer holds the tbNo.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareBFHEntity;
import com.sytenix.pa.report.TranBFReport;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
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
import site.diteng.common.sign.PdmServices;

@Webform(module = "pa", name = "资产处置单", group = MenuGroupEnum.日常操作)
@Description("选择资产资料添加资产处置单")
@Permission("ware.tran.bf")
@Component
@Scope("prototype")
public class FrmWareTranBF extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form whose values are remembered in the user buffer, a call
     * to SvrWareTranBF.search, and a phone card view or a desktop grid of the results. A message
     * left in the buffer by appendHead is shown once and then cleared.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产处置单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产处置单维护"));

        // The "add document" footer button appears only when the passport grants append on
        // ware.tran.bf; without it the list is read-only.
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmWareTranBF.appendHead");
        }

        // This buffer is shared with appendHead, which writes a failure message under "msg" that
        // is read near the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Default search values: the document-number field is seeded with BF*, the date range
            // runs from the first day of the current month to today, and Status_ is seeded with
            // -2. Values the user submits or the buffer holds replace these through readAll.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", "BF*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranBF");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // The department filter starts as 默认隐藏 on phones and switches to 选择显示 on desktop,
            // which also uses a separate "_pc" template id, so the two layouts keep separate saved
            // configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("处置单号"), "TBNo_")).fixed(form);
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .fixed(form);
            // The _addAll option adds an extra "all" entry to the disposal-mode choices, so the
            // filter can be left open instead of forcing one mode.
            form.addBlock(style.getNumber(Lang.as("处置方式"), "DisposalMode_")
                            .toList(WareBFHEntity.DisposalModeEnum.values()))
                    .option("_addAll", "true");
            form.addBlock(style.getCodeName(Lang.as("部门"), "DeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(StatusField.get("Status_"));

            form.loadConfig(this);
            // readAll takes request parameters only when "submit" is present; otherwise the values
            // stay as buffered or defaulted. The row is then copied whole into the search service
            // head.
            form.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrWareTranBF.search");
            svr.dataIn().head().copyValues(form.dataRow());
            // On a search failure the page returns with only the header, toolbar and error
            // message; no result list is built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // form2 posts to appendHead. The empty disposalMode hidden field is the only value it
            // declares; appendHead does not read it and calls the append service with an empty
            // request.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("FrmWareTranBF.appendHead");
            acForm.addHidden("disposalMode", "");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style4.getIt());
                // The link supplier is evaluated per row while rendering, so dataOut.getString
                // reads whichever record the chunk is positioned on at that moment.
                block11.slot1(style5.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranBF.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(style4.getString(Lang.as("日期"), "TBDate_"));
                block21.slot1(style4.getString(Lang.as("金额"), "TOriAmount_"));
                block21.slot2(style4.getString(Lang.as("税金"), "Tax_"));
                VuiBlock2201 block31 = new VuiBlock2201(chunk);
                block31.slot0(style4.getNumber(Lang.as("处置方式"), "DisposalMode_")
                        .toList(WareBFHEntity.DisposalModeEnum.values()));
                block31.slot1(style4.getRowString(Lang.as("处置人"), "UserName_"));
                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.slot0(style4.getRowString(Lang.as("部门"), "DeptName_"));
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style4.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(acForm);
                grid.templateId(getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                grid.strict(false);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt());
                // Same per-row URL construction as the phone branch; the extra argument 6 is the
                // column width used by the grid style.
                grid.addBlock(style3.getTBNo(dataOut, Lang.as("单号"), "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranBF.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate(Lang.as("日期"), "TBDate_"));
                grid.addBlock(style2.getString(Lang.as("部门"), "DeptName_", 4));
                grid.addBlock(style2.getString(Lang.as("处置人"), "UserName_", 4));
                grid.addBlock(style2.getOption(Lang.as("处置方式"), "DisposalMode_", 4, WareBFHEntity.DisposalModeEnum.values()));
                grid.addBlock(style2.getDouble(Lang.as("金额"), "TOriAmount_"));
                grid.addBlock(style2.getDouble(Lang.as("税金"), "Tax_"));
                grid.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));
                grid.loadConfig(this);
            }
            // 消息处理，显示指定消息，并清除之
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a new empty document through SvrWareTranBF.append. On failure it saves the service
     * message in the list page's buffer and redirects back to the list, which shows it once. On
     * success it redirects straight to the edit page for the returned TBNo_.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF")) {
            LocalService svr = new LocalService(this, "SvrWareTranBF.append");
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranBF");
            } else {
                var tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmWareTranBF.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Renders one document for editing or viewing. It applies a status change if one of the status
     * buttons submitted the form, reloads the document, and then uses the stored status to choose
     * the title, buttons, body layout, help text and links. It also keeps the picker buffer and
     * the open-document list in step with the document.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBF", Lang.as("资产处置单"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // tbNo is read through this buffer. saveData reads it from the same buffer directly with
        // getString, so opening this page is what makes the document current for the AJAX
        // handlers.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be downloaded, so only the message is shown.
            // selectProduct relies on this page to display its "department required" message, and
            // it redirects here without a tbNo.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // 创建form表单对象
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            StringField fdTBNo = new StringField(search, Lang.as("单据单号"), "TBNo_");
            fdTBNo.setReadonly(true);

            var fdTBDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
            fdTBDate.setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            var fdDeptCode = new CodeNameField(search, Lang.as("部门名称"), "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            var fdAppUser = new CodeNameField(search, Lang.as("处置人员"), "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder(Lang.as("请点击选取处置人员"));
            fdAppUser.setDialog("showWorker");
            fdAppUser.setRequired(true);
            var fdDisposal = new OptionField(search, Lang.as("处置方式"), "DisposalMode_");
            fdDisposal.copyValues(WareBFHEntity.DisposalModeEnum.values());
            CodeNameField fdCus = new CodeNameField(search, Lang.as("客户"), "CusCode_");
            fdCus.setNameField("CusName_");
            fdCus.setDialog(DialogConfig.showCusDialog());
            DoubleField fdOriAmount = new DoubleField(search, Lang.as("总原值"), "TOriAmount_");
            fdOriAmount.setReadonly(true);
            DoubleField fdAmount = new DoubleField(search, Lang.as("总净值"), "TNetValue_");
            fdAmount.setReadonly(true);
            DoubleField fdTax = new DoubleField(search, Lang.as("税金"), "Tax_");
            fdTax.setReadonly(true);
            var fdTaxRate = new DoubleField(search, Lang.as("税率"), "TaxRate_");
            fdTaxRate.setOninput("onThEdit(this)");
            DoubleField fdCleanInc = new DoubleField(search, Lang.as("清理收入"), "TCleanInc_");
            fdCleanInc.setReadonly(true);
            DoubleField fdCleanCost = new DoubleField(search, Lang.as("清理费用"), "TCleanCost_");
            fdCleanCost.setReadonly(true);
            StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");
            UserField fdUpdateUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_",
                    "UpdateName_");
            fdUpdateUser.setReadonly(true);
            UserField fdAppUser1 = new UserField(search, Lang.as("建档人员"), "AppUser_",
                    "AppName_");
            fdAppUser1.setReadonly(true);
            // 增加四个按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status",
                    "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranBF.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                    "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 下载数据
            LocalService svr1 = new LocalService(this, "SvrWareTranBF.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            fdDisposal.setReadonly(dataOut.size() > 0);

            // readAll returns the clicked submit button, or null on a plain page load. Its data is
            // parsed as an int and sent to update_status as the new Status_. For example, pressing
            // Effect sends Status_=1 for this tbNo.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(this, "SvrWareTranBF.update_status");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // Writes the new status into the first download's head. dataOut is replaced by
                    // the second download just below, so the displayed status comes from the
                    // server.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // The document is downloaded again so that the form, buttons and body reflect any
            // status change just applied, and the rest of the page is built from this fresh copy.
            LocalService svr3 = new LocalService(this, "SvrWareTranBF.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());

            // The disposal mode is read from the field after setRecord fills it. The customer
            // field is shown only for mode 1; every other mode hides it.
            int disposalMode = fdDisposal.getInt();
            if (disposalMode != 1) {
                fdCus.setHidden(true);
            }

            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranBF_modify.js");
            // The stored status and the auto-save interval from TranAutoSave are passed to the
            // page script, so client-side editing follows the same state as the server-side
            // buttons.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Button set by status: 0 keeps Save, Effect and Void and drops Revoke. Any other
            // status drops those three. -1 also drops Revoke, so a voided document has no buttons,
            // and a status-1 document offers only Revoke.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改资产处置单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看资产处置单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // deleteBody is the action of this form; the delete links per row call deleteAlter
            // with that action and the row's It_.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranBF.deleteBody");

            if (getClient().isPhone()) {
                // A second variable is needed because dataOut is reassigned above and so is not
                // effectively final; the row lambdas below must capture a variable that never
                // changes.
                DataSet dataOut1 = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut1);
                chunk.strict(false);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getRowString(Lang.as("资产名称"), "WareName_"));
                // The delete link is added only while the status is 0, so body rows cannot be
                // removed from a document in any other state.
                if (status == 0) {
                    block1.slot2(style5.getCustomString("", "opera", () -> String
                            .format("<a href=\"javascript:deleteAlter('FrmWareTranBF.deleteBody',%s)\">%s</a>",
                                    dataOut1.getInt("It_"), Lang.as("删除"))));
                }
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString(Lang.as("资产编号"), "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", dataOut1.getString("AssetNo_"));
                    return url.getUrl();
                }));
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(style4.getString(Lang.as("型号"), "WareSpec_"));
                block2.slot1(style4.getString(Lang.as("单位"), "Unit_"));
                block2.slot2(style5.getCustomString(Lang.as("数量"), "Num_", () -> dataOut1.getDouble("Num_", -2) + ""));
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(style5.getCustomString(Lang.as("原值"), "Price_", () -> dataOut1.getDouble("Price_", -2) + ""));
                block3.slot1(style5.getCustomString(Lang.as("净值"), "OriAmount_", () -> dataOut1.getDouble("OriAmount_", -2) + ""));
                block3.slot2(style5.getCustomString(Lang.as("清理费用"), "CleanCost_", () -> dataOut1.getDouble("CleanCost_", -2) + ""));
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(style5.getCustomString(Lang.as("税金"), "Tax_", () -> dataOut1.getDouble("Tax_", -2) + ""));
                // Clean income is shown on the phone only when the disposal mode is not 0, which
                // matches the desktop grid hiding that column for mode 0.
                if ((disposalMode != 0)) {
                    block5.slot1(style5.getCustomString(Lang.as("清理收入"), "CleanInc_", () -> dataOut1.getDouble("CleanInc_", -2) + ""));
                }
                block5.ratio(1, 2);
            } else {
                // 创建datagrid对象
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The page size is set far above any normal body size so that every row is on one
                // page; the client script and the totals work with the whole set.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");
                StringField col0 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
                col0.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_")));
                StringField col1 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                col1.setShortName("").setReadonly(true);
                StringField col2 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                col2.setReadonly(true);
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col3.setReadonly(true);
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
                col4.setReadonly(true);
                DoubleField col5 = new DoubleField(grid, Lang.as("原值"), "Price_");
                col5.setReadonly(true);
                DoubleField col6 = new DoubleField(grid, Lang.as("净值"), "OriAmount_");
                col6.setReadonly(true);
                DoubleField col7 = new DoubleField(grid, Lang.as("清理收入"), "CleanInc_");
                col7.getEditor().setOnUpdate("onGridEdit()");
                // Clean income is read-only for the 报废 mode and hidden for mode 0. Clean cost
                // stays editable in all modes, and edits to either column call onGridEdit on the
                // client.
                col7.setReadonly(disposalMode == WareBFHEntity.DisposalModeEnum.报废.ordinal());
                col7.setHidden(disposalMode == 0);
                DoubleField col9 = new DoubleField(grid, Lang.as("税金"), "Tax_");
                DoubleField col8 = new DoubleField(grid, Lang.as("清理费用"), "CleanCost_");
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(false);

                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    // The delete URL is a javascript: call built from each row's It_. For example,
                    // the row with It_ 3 gets deleteAlter('FrmWareTranBF.deleteBody',3).
                    fdDelete.createUrl((record, url) -> url.setSite(String
                            .format("javascript:deleteAlter('FrmWareTranBF.deleteBody',%s)", record.getInt("It_"))));
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                // The remark link toggles the element id tr<recNo>_1. This is the second line
                // (index 1) of the same record added below, so record 2 toggles tr2_1.
                opera2
                        .createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                var col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != 0);
                // The first cell of the remark line is the empty "blank" field, and the remark
                // cell spans all the remaining master columns. For example, if the master line
                // holds 13 fields, the remark cell spans 12.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The remark line is visible by default only when the row has a non-empty Remark_;
                // otherwise it stays hidden until the remark link toggles it.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护资产处置单的内容"));
            section.addLine(Lang.as("注：存在单身不可更改处置方式！"));
            section.addLine(Lang.as("资产处置单凭证：单据生效后自动抛转到会计总账待抛转业务凭证"));
            // Totals are shown only when body rows exist. SumRecord adds Num_ and OriAmount_
            // across all rows; the ids totalNum and totalAmount give the page script a place to
            // refresh them after edits.
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName(Lang.as("净值汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 草稿状态下可增加资产，并记住部门供选择资产页使用
            if (status == 0) {
                try (MemoryBuffer bfSelectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.selectProduct")) {
                    bfSelectBuff.setValue("DeptCode_", dataOut.head().getString("DeptCode_"));
                    bfSelectBuff.setValue("DeptName_", dataOut.head().getString("DeptName_"));
                }
                footer.addButton(Lang.as("增加"), "FrmWareTranBF.selectProduct?tbNo=" + tbNo);
            }

            var section3 = new UISheetUrl(toolbar);
            // Printing is offered only for status 1. The voucher link also requires ToAcc_ = 1 and
            // adds "-1" to ToAccNo_, so a ToAccNo_ of AB01 opens AB01-1.
            if (status == 1) {
                var url = section3.addUrl();
                url.setName(Lang.as("打印处置单"));
                url.setSite("FrmWareTranBF.printPDF");
                url.putParam("tbNo", tbNo);
                if (dataOut.head().getInt("ToAcc_") == 1) {
                    section3.addUrl().setName(Lang.as("跳转到会计凭证")).setSite("TFrmAccBook.modify")
                            .putParam("tbNo", String.format("%s-1", dataOut.head().getString("ToAccNo_")));
                }
            }

            // 消息处理，显示指定消息，并清除之
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 记忆未结单的最近单头
            var shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BF, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BF, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Asset picker for the current document. It searches SvrWareInfo with stock included and
     * limited to the department held in the picker buffer, and lists the results with a checkbox
     * per asset. The footer "add" button posts the checked AssetNo_ values through postPartCode
     * with the BF type, and those values arrive at appendBody as ShopRecord items.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBF", Lang.as("资产处置单"));
        header.addLeftMenu("FrmWareTranBF.modify", Lang.as("修改资产处置单"));
        header.setPageTitle(Lang.as("选择资产资料"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择资产资料添加资产处置单"));
        section.addLine(Lang.as("注：非固定资产结案否查询条件无效！"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.BF.name()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.selectProduct")) {

            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            // DeptCode_ comes from the picker buffer that modify or saveData filled; it is not a
            // visible search field, so the user cannot widen the search beyond the document's
            // department.
            String deptCode = jspPage.getValue(buff, "DeptCode_");
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.action("FrmWareTranBF.selectProduct");
            // Defaults are UseStatus_ 0 and AssetType_ 1. The DeptName_ and UseStatus_ blocks are
            // built with display(0); the help line notes that the closed-or-not filter applies
            // only to fixed assets.
            form.dataRow(DataRow.of("UseStatus_", 0 , "AssetType_", 1)); // 在启用列表中查询，查询的是固定资产
            form.strict(false);
            form.templateId(getClass().getSimpleName().concat("_selectProduct_search"));
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString(Lang.as("查询条件"), "SearchText_"));
            form.addBlock(style.getString(Lang.as("部门名称"), "DeptName_")).display(0);
            form.addBlock(style.getString(Lang.as("使用状态"), "UseStatus_")
                    .toMap(String.valueOf(AssetStatus.可领用.ordinal()),  AssetStatus.可领用.name())
                    .toMap(String.valueOf(AssetStatus.被领用.ordinal()),  AssetStatus.被领用.name())
                    .toMap(String.valueOf(AssetStatus.停用中.ordinal()),  AssetStatus.停用中.name())).display(0);
            form.addBlock(style.getString(Lang.as("结案否"), "Finish_").toMap("",Lang.as("全部"))
                    .toMap("0", Lang.as("未结案")).toMap("1", Lang.as("已结案")));
            form.addBlock(style.getBoolean(Lang.as("固定资产"), "AssetType_"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(form.dataRow());
            headIn.setValue("SearchStock", true);
            // With no department stored, the message goes into the modify buffer and the user is
            // redirected to modify, which shows it once; the search is never run.
            if (Utils.isEmpty(deptCode)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
                    buff2.setValue("msg", Lang.as("部门不允许为空！"));
                }
                return new RedirectPage(this, "FrmWareTranBF.modify");
            } else {
                headIn.setValue("DeptCode_", deptCode);
            }
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var select =  new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            // Each checkbox carries the row's AssetNo_ under the name chkPartCode, which is also
            // the footer's check-all target, so "check all" and the add button act on the same
            // set.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                    record.getString("AssetNo_")));
            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
            var col2 = new StringField(grid, Lang.as("资产类型"), "AssetType_", 4);
            col2.setAlign("center");
            // Asset type 0 shows as an expense asset; every other value shows as a fixed asset.
            col2.createText((record, html) -> {
                int assetType = record.getInt("AssetType_");
                html.print(assetType == 0? Lang.as("费用资产"): Lang.as("固定资产"));
            });
            var col3 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            col3.setShortName("");
            var col4 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
            var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col6 = new DoubleField(grid, Lang.as("原值"), "OriginalValue_", 4);
            var col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            var col8 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
            // On phones the columns are regrouped into five stacked lines per record. The desktop
            // keeps the default single row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;

    }

    /**
     * Adds the assets picked in selectProduct as body rows of the document held in the modify
     * buffer, then saves the whole document with one modify call. Any failure, whether from a
     * service, an asset that is not found or appears more than once, or an asset already in the
     * body, stops the loop and returns before modify. In that case none of the picked items are
     * saved, and only the message reaches the caller. Exceptions are also turned into a message.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 无需添加的资料清单直接返回
        if (items.size() == 0) {
            return;
        }

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的资产处置单号！"));
                    return;
                }
                ServiceSign svr1 = FinanceServices.SvrWareTranBF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet dataBF = svr1.dataOut();
                // The disposal mode must be set before any assets can be added, because later the
                // mode cannot change once body rows exist.
                WareBFHEntity.DisposalModeEnum disposalMode = dataBF.head().getEnum("DisposalMode_", WareBFHEntity.DisposalModeEnum.class);
                if (Utils.isEmpty(disposalMode.name())) {
                    sh.addMessage(Lang.as("资产处置方式不允许为空！"));
                    return;
                }
                for (var item : items) {
                    String assetNo = item.getPartCode();
                    // 查找固定资产内容
                    ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this,
                            DataRow.of("SearchStock", true, "AssetNo_", assetNo));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet data = svr.dataOut();
                    if (data.size() == 0) {
                        sh.addMessage(String.format(Lang.as("当前资产 %s 尚未入库"), assetNo));
                        return;
                    }
                    if (data.size() > 1) {
                        sh.addMessage(Lang.as("查询条件错误，出现重复的固定资产编号"));
                        return;
                    }

                    // locate checks the rows already on the document plus any appended earlier in
                    // this loop, so picking the same asset twice in one batch is also rejected.
                    if (dataBF.locate("AssetNo_", assetNo)) {
                        sh.addMessage(String.format(Lang.as("资产 [%s,%s] %s 已存在！"), data.getString("WareName_"),
                                data.getString("WareSpec_"), assetNo));
                        return;
                    }

                    dataBF.append();
                    // It_ is the record number of the appended row. For example, with three
                    // existing rows the new one becomes the fourth and takes that number;
                    // deleteBody and saveData later find rows by this value.
                    dataBF.setValue("It_", dataBF.recNo());
                    dataBF.setValue("TBNo_", tbNo);
                    dataBF.setValue("Num_", data.getDouble("Num_"));
                    dataBF.setValue("Final_", false);
                    dataBF.setValue("Remark_", "");
                    dataBF.setValue("WareCode_", data.getString("WareCode_"));
                    dataBF.setValue("WareSpec_", data.getString("WareSpec_"));
                    dataBF.setValue("ClassCode_", data.getString("ClassCode_"));
                    dataBF.setValue("Unit_", data.getString("Unit_"));
                    dataBF.setValue("AssetNo_", assetNo);
                    dataBF.setValue("AssetType_", data.getInt("AssetType_"));
                    dataBF.setValue("DeprecationMethod_", data.getInt("DeprecationMethod_"));
                    // Price_ takes the asset's OriginalValue_, and OriAmount_ takes its
                    // SalvageValue_. Clean income and clean cost start at zero and are edited
                    // later in the grid and sent back through saveData.
                    dataBF.setValue("Price_", data.getString("OriginalValue_"));
                    dataBF.setValue("CleanInc_", 0);
                    dataBF.setValue("CleanCost_", 0);
                    dataBF.setValue("OriAmount_", data.getDouble("SalvageValue_"));

                }
                // 保存修改资产处置单
                ServiceSign svr2 = FinanceServices.SvrWareTranBF.modify.callLocal(this, dataBF);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }

                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                // The count reported back is the full body size after adding, not just the number
                // of new items, and it is the same count recorded in the shopping helper.
                sh.setNum(dataBF.size());

                // 记忆未结单的最近单头
                var shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BF, tbNo, dataBF.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * AJAX save from the edit page. It reads the posted JSON dataset, downloads the stored
     * document, and overlays the posted values onto it before saving the whole document through
     * modify. All posted head values are copied over. For body rows, only CleanInc_, CleanCost_,
     * Tax_ and Remark_ are taken, matched by It_, so other columns such as Num_ or Price_ cannot
     * be changed from the client.
     */
    public Object saveData() throws IOException, ServiceExecuteException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
            String tbNo = buff.getString("tbNo");
            // The early error returns write the message directly to the response and return null.
            // The success and service-failure path instead returns a JsonPage built from the same
            // ResultMessage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "SvrWareTranBF.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            dataSet.first();
            while (dataSet.fetch()) {
                // A posted row whose It_ is not in the stored body, for example one deleted in
                // another session, aborts the whole save before anything is sent to modify.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), "CleanInc_", "CleanCost_", "Tax_", "Remark_");
            }
            ServiceSign svr = FinanceServices.SvrWareTranBF.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                // The data value "reload" tells the client to reload after a successful save,
                // since the service may have recalculated totals such as tax and net value.
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
                // The head sent with the save can change the department, so the picker buffer is
                // updated from the saved head. The department name is looked up again;
                // getHeadOutElseThrow throws if that lookup fails, after the document itself has
                // already been saved.
                try (MemoryBuffer bfSelectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.selectProduct")) {
                    // 更新商品查询车上的部门信息
                    String deptCode = svr.dataOut().head().getString("DeptCode_");
                    bfSelectBuff.setValue("DeptCode_", svr.dataOut().head().getString("DeptCode_"));
                    String deptName = PdmServices.TAppDept.downloadSingle.callLocal(this, DataRow.of("Code_", deptCode))
                            .getHeadOutElseThrow().getString("Name_");
                    bfSelectBuff.setValue("DeptName_", deptName);
                }
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes body rows by the posted "it" values. It downloads the document, deletes each row
     * whose It_ matches, and saves the rest through modify. Values with no matching row are
     * skipped. If no "it" parameter is sent, the unchanged document is still saved. The result is
     * always written straight to the response, and the method returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrWareTranBF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            ServiceSign svr2 = FinanceServices.SvrWareTranBF.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Streams a PDF to the response: on success the report data is rendered by TranBFReport, and
     * on failure a PDF containing the service message is produced, so the caller always receives a
     * PDF.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = FinanceServices.SvrWareTranBF.getReportData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranBFReport export = new TranBFReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Forwards function calls to the base class's default dispatch, with no behaviour added here.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
