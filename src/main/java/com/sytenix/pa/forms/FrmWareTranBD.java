/*
 * Serves the web pages for asset requisition documents, whose numbers the list searches as BD*. It
 * covers a searchable list, creating a document, a detail editor with status buttons, adding
 * assets directly or from purchase-request lines, deleting rows, saving and PDF printing. Each
 * page or action builds its input, calls a SvrWareTranBD or SvrWareInfo service, and then renders
 * the result or writes a JSON or ResultMessage reply. The document being edited is shared through
 * a per-user MemoryBuffer keyed by the user code and "FrmWareTranBD.modify". modify reads the
 * number from it, and saveData, appendBody, deleteBody and appendFromFB act on whatever number
 * that buffer holds. Each of those four downloads the whole document, changes it in memory and
 * sends the full data set back through SvrWareTranBD.modify.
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
import cn.cerc.db.tool.JsonTool;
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
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.report.TranBDReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import site.diteng.common.my.forms.ui.TBLinkField;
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

@LastModified(name = "张三", date = "2023-10-20")
@Webform(module = "pa", name = "资产领用单", group = MenuGroupEnum.日常操作)
@Description("选择资产资料添加资产领用单,或选择资产请购单资料并添加到资产领用单")
@Permission("ware.tran.bd")
@Component
@Scope("prototype")
public class FrmWareTranBD extends CustomForm implements ShoppingForm {
    /**
     * Used only by appendFromFB, which logs an IOException raised while writing its JSON reply.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmWareTranBD.class);

    /**
     * Builds the document list page. A search form with defaults feeds SvrWareTranBD.search.
     * Phones get a card layout and other clients get a grid, and both link each row's number to
     * modify. The page also shows and then clears a message that appendHead leaves in the same
     * per-user buffer when creation fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产领用单"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助按钮
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产领用单维护"));

        // 有新增权限时显示增加按钮
        PassportRecord ps = new PassportRecord(this, "ware.tran.bd");
        // The add button appears only when the passport grants append on ware.tran.bd. It points
        // to appendHead, which creates the document and then opens it in modify.
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmWareTranBD.appendHead");
        }
        // This buffer key (user code plus "FrmWareTranBD") is shared with appendHead, which stores
        // its failure text under "msg" before redirecting back to this list.
        var key = new String[]{getUserCode(), "FrmWareTranBD"};
        try (var buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            jspPage.addScriptCode((html) -> html.println("clearNearHidden();"));
            // Search defaults: numbers matching BD*, dates from the first day of the current month
            // to today, and Status_ -2. They sit in the form's row before readAll reads the
            // request below.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", "BD*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);
            // 查询条件
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranBD");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // On phones the department block starts hidden and the plain template id is used.
            // Other clients get a selectable department block and the _pc template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("领用单号"), "TBNo_"))
                    .fixed(form);
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true))
                    .fixed(form);
            form.addBlock(style.getCodeName(Lang.as("部门"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            form.addBlock(StatusField.get("Status_"));
            // Configuration is loaded once all blocks exist, and readAll then fills the row from
            // the request. The service therefore receives whatever the row holds after both steps.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 获取资料
            LocalService svr = new LocalService(this, "SvrWareTranBD.search");
            // The whole search row becomes the service head, including SearchText_, the date
            // range, DeptCode_ and Status_. On failure the page returns with only the service
            // message and no list.
            svr.dataIn().head().copyValues(form.dataRow());

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Phones get one stacked card per document with number, date, amount, department,
            // requisitioner and remark. Other clients get the configurable grid in the else
            // branch.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style2 = chunk.defaultStyle();
                SsrChunkStyleCommon style3 = new SsrChunkStyleCommon();

                var block11 = new VuiBlock2101(chunk);
                block11.slot0(style2.getIt());
                // The link supplier reads dataOut's current row. When it is called while a row is
                // rendered, that row gets its own link, e.g. a row with TBNo_ BD001 links to
                // FrmWareTranBD.modify with tbNo=BD001.
                block11.slot1(style3.getTBNo(dataOut, "",
                        "TBNo_", "Status_", () -> {
                            var url = new UrlRecord();
                            url.setSite("FrmWareTranBD.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(style2.getString(Lang.as("日期"), "TBDate_"));
                block21.slot1(style2.getString(Lang.as("金额"), "TOriAmount_"));
                block21.slot2(style2.getString(Lang.as("部门"), "DeptName_"));

                var block31 = new VuiBlock1101(chunk);
                block31.slot0(style2.getRowString(Lang.as("领用人"), "UserName_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style2.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(style2.getIt());
                // Same link rule as the phone card: the supplier reads the grid's current row, so
                // each number opens modify for its own document.
                grid.addBlock(style3.getTBNo(dataOut, Lang.as("单号"),
                        "TBNo_", "Status_", 6, () -> {
                            var url = new UrlRecord();
                            url.setSite("FrmWareTranBD.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                grid.addBlock(style2.getDate(Lang.as("日期"), "TBDate_"));
                grid.addBlock(style2.getString(Lang.as("部门"), "DeptName_", 4));
                grid.addBlock(style2.getString(Lang.as("领用人"), "UserName_", 4));
                grid.addBlock(style2.getDouble(Lang.as("金额"), "TOriAmount_"));
                grid.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));

                grid.loadConfig(this);
            }

            // Shows a message left by appendHead once and then blanks it, so reloading the list
            // does not repeat it. An empty value means nothing is pending.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a document through SvrWareTranBD.append, which is given no input here, and redirects
     * to modify with the new number from the reply head. On failure the message is parked under
     * msg in the list page's buffer and the browser returns to the list, where execute shows it
     * once.
     */
    public IPage appendHead() {

        var key = new String[]{getUserCode(), "FrmWareTranBD"};
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            LocalService svr = new LocalService(this, "SvrWareTranBD.append");

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranBD");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranBD.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one document for editing or viewing. It resolves the number through the modify buffer,
     * builds the head form and four status buttons, and applies any status change the submitted
     * button asks for. It then reloads the document and trims buttons, row actions, footer actions
     * and links to what the status allows. Status 0 is editable. Status 1 keeps only the revoke
     * button and gains a print link. Status -1 keeps no buttons.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBD", Lang.as("资产领用单"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // saveData, appendBody, deleteBody and appendFromFB open this same key, so the number
        // resolved here is the document those actions change.
        var key = new String[]{getUserCode(), "FrmWareTranBD.modify"};
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a number nothing can be downloaded, so the page ends with a prompt to
            // re-enter.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // The head form is bound to the modify buffer and given the id search, which the page
            // also uses as the id to wait on.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            CodeNameField fdDeptCode = new CodeNameField(
                    search, Lang.as("部门名称"), "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdAppUser = new CodeNameField(
                    search, Lang.as("领用人"), "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder(Lang.as("请点击选取领用人员"));
            fdAppUser.setDialog("showWorker");
            // Type_ is stored as the codes 0 to 3, labelled miscellaneous, manufacturing,
            // administrative and selling expenses.
            new OptionField(search, Lang.as("类别"), "Type_")
                    .put("0", Lang.as("杂项费用"))
                    .put("1", Lang.as("制造费用"))
                    .put("2", Lang.as("管理费用"))
                    .put("3", Lang.as("销售费用"));
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // All four buttons share the field name status and differ by their data: save, 1, -1
            // and 0. Save and void are set to type button and run script calls instead: saveTran
            // posting to saveData, and cancelAlter. Effective and revoke call updateStatus().
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button");
            bt0.setOnclick("saveTran('FrmWareTranBD.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button");
            bt2.setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 加载数据
            LocalService svr1 = new LocalService(this, "SvrWareTranBD.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);

            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();

            // 更新单据状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());

                // update_status receives the target status and the number. The page message names
                // the button's caption with either success or the service's reason for failure.
                LocalService svr2 = new LocalService(this, "SvrWareTranBD.update_status");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);

                if (!svr2.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloaded again after the optional status change, so the head, rows and Status_
            // shown come from the stored document as it now is.
            LocalService svr3 = new LocalService(this, "SvrWareTranBD.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);

            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            dataOut = svr3.dataOut();

            search.setRecord(dataOut.head());

            // Status_ drives everything below: the title, which buttons remain, whether rows can
            // be deleted and remarks edited, the footer actions, the print link and the shopping
            // record.
            int status = dataOut.head().getInt("Status_");

            // 页面事件绑定
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranBD_modify.js");
            // The page script receives the status and this user's auto-save interval from
            // TranAutoSave. The interval is what initTran is started with.
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Button trimming by status. Status 0 keeps save, effective and void. Status -1 keeps
            // none. Status 1, or any other value, keeps only revoke.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改资产领用单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看资产领用单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            // 详情
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranBD.deleteBody");

            if (getClient().isPhone()) {
                // Copied into a local because dataOut is assigned twice above and so cannot be
                // captured by the lambdas below. This copy is never reassigned.
                DataSet dataOut1 = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut1);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString(Lang.as("资产名称"), "WareName_").hideTitle(true));
                // The delete link exists only on drafts and carries the row's It_, e.g.
                // deleteAlter('FrmWareTranBD.deleteBody',3) for It_ 3.
                if (status == 0)
                    block.slot2(chunkStyle2.getCustomString("", "",
                            () -> String.format("<a href=\"javascript:deleteAlter('FrmWareTranBD.deleteBody',%s)\">%s</a>", dataOut1.getInt("It_"), Lang.as("删除"))));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("型号"), "WareSpec_"));
                block1.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block1.slot2(chunkStyle.getString(Lang.as("数量"), "Num_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // Price and amount are formatted through getDouble with -2, the same precision
                // argument appendBody passes to roundTo for Price_.
                block2.slot0(chunkStyle2.getCustomString(Lang.as("单价"), "Price_", () -> dataOut1.getDouble("Price_", -2) + ""));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "OriAmount_", () -> dataOut1.getDouble("OriAmount_", -2) + ""));
                block2.slot2(chunkStyle.getString(Lang.as("资产编号"), "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify");
                    url.putParam("assetNo", dataOut1.getString("AssetNo_"));
                    return url.getUrl();
                }));
            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps a document's rows together on one grid page rather
                // than splitting them.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center").setShortName("");
                TBLinkField col7 = new TBLinkField(grid, Lang.as("请购单号"), "FBNo_", "FBIt_");
                col7.setReadonly(true);
                StringField col0 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
                col0.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify")
                            .putParam("assetNo", record.getString("AssetNo_"));
                });
                // AssetType_ is read here as a boolean: true shows fixed asset and false shows
                // expense asset. selectProduct and selectFromFB make the same split by testing the
                // int for 0.
                new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3).createText(((record, html) -> {
                    boolean assetType = record.getBoolean("AssetType_");
                    html.print(assetType ? Lang.as("固定资产") : Lang.as("费用资产"));
                })).setAlign("center");
                StringField col1 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                col1.setShortName("").setReadonly(true);
                StringField col2 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                col2.setReadonly(true);
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col3.setReadonly(true);
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
                col4.setReadonly(true);
                col4.getEditor().setOnUpdate("onGridEdit()");
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "Price_");
                col5.setReadonly(true);
                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                col6.setReadonly(true);
                OperaField fdDelete = null;
                // The delete column is added only for drafts, which changes the master field count
                // used for the remark span below.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl(((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmWareTranBD.deleteBody',%s)", record.getInt("It_")));
                    }));
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                // The remark link toggles the element whose id is built from the row's position,
                // e.g. tr3_1 for the third row.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // Each row gets a second line holding a blank cell and Remark_. The remark cell
                // spans all master fields but one. On a draft the master line has 12 fields, so
                // the span is 11; without the delete column it is 10.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                // Remarks are editable only on drafts, matching the save button that exists only
                // then.
                col12.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // setBeforeOutput makes a line visible only when its row's Remark_ is not empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();

            // 帮助按钮
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护资产领用单的内容"));

            // 合计行
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName(Lang.as("数量汇总"))
                        .setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName(Lang.as("金额汇总"))
                        .setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 底部按钮
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmWareTranBD.selectProduct?tbNo=" + tbNo);
                footer.addButton(Lang.as("从请购单导入"), "FrmWareTranBD.selectFromFB");
            }

            UISheetUrl section4 = new UISheetUrl(toolbar);
            // Printing is offered only for effective documents. The link carries tbNo because
            // printPDF reads it from the request, not the buffer, and it opens in a new window.
            if (status == 1) {
                UrlRecord url = section4.addUrl();
                url.setName(Lang.as("打印领用单"));
                url.setSite("FrmWareTranBD.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            section4.addUrl().setName(Lang.as("资产还库单")).setSite("FrmWareTranAJ");

            // Shows and then blanks any msg pending in the modify buffer, so it is displayed once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Drafts keep a shopping record for this BD number holding the current row count. Any
            // other status removes the record.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.BD, tbNo, dataOut.size());
            else
                shop.delete(TBType.BD, tbNo);
        }
        return jspPage;
    }

    //打印领用单PDF
    public void printPDF() throws IOException, DocumentException {
        // Writes a PDF straight to the response. On success it is TranBDReport built from
        // getReportData's output. Otherwise ExportPdf is given the service message. The number
        // comes from the tbNo request parameter, as modify's print link supplies it.
        String tbNo = this.getRequest().getParameter("tbNo");

        ServiceSign svr = FinanceServices.SvrWareTranBD.getReportData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranBDReport export = new TranBDReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    //保存单据
    public Object saveData() throws IOException {
        // Applies edits posted as JSON in the data parameter to the document in the modify buffer.
        // It downloads the stored document, copies the posted head over it, and for each posted
        // row copies only Price_ and Remark_ onto the stored row with the same It_, recomputing
        // the amount. The whole set then goes to SvrWareTranBD.modify. Early failures print a
        // ResultMessage and return null, and the final outcome is returned as a JsonPage.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        var key = new String[]{getUserCode(), "FrmWareTranBD.modify"};
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            // Read directly from the buffer, so the value is whatever modify last resolved for
            // this user. Empty means no document is known and nothing is saved.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "SvrWareTranBD.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);

            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();

            // 更新表头
            dataOut.head().copyValues(dataSet.head());
            // Only these two body fields are taken from the client. Quantity, asset and every
            // other column keep their stored values.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("Remark_");

            // 更新表体
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ with no stored row stops the save before the modify call, so a
                // partially matched post changes nothing.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recomputed from the stored quantity and the new price, e.g. Num_ 2
                // and Price_ 150 give OriAmount_ 300. Any posted amount is ignored.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            ServiceSign svr = FinanceServices.SvrWareTranBD.modify.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }

            return new JsonPage(this).setData(rm);
        }
    }

    //选择资产
    public IPage selectProduct() {
        // Lists assets that can be picked for the current document. A search form with text and a
        // fixed-asset flag feeds SvrWareInfo.search, with SearchStock true and UseStatus_ set to
        // the ordinal of the available-for-use status. Each row has a chkPartCode checkbox
        // carrying AssetNo_. The footer's add button hands the checked values to postPartCode with
        // the BD type name.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBD", Lang.as("资产领用单"));
        header.addLeftMenu("FrmWareTranBD.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择资产资料"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助按钮
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择资产资料添加资产领用单"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.BD.name()));

        var key = new String[]{getUserCode(), "FrmWareTranBD.selectProduct"};
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // 条件页面
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranBD.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getBoolean(Lang.as("固定资产"), "AssetType_"));
            // The fixed-asset flag defaults to 1. It is set before readAll, so a submitted value
            // replaces it.
            search.dataRow().setValue("AssetType_", 1);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取Grid数据
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // These two filters are set after copying the form row, so they apply whatever the
            // form holds. appendBody repeats the same filters for each chosen asset.
            headIn.setValue("SearchStock", true);
            headIn.setValue("UseStatus_", AssetStatus.可领用.ordinal());

            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 商品列表
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                        record.getString("AssetNo_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
            StringField col2 = new StringField(grid, Lang.as("资产类型"), "AssetType_", 4);
            col2.setAlign("center");
            col2.createText(((record, html) -> {
                int assetType = record.getInt("AssetType_");
                html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
            }));
            StringField col3 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "Price_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("原值"), "OriginalValue_", 4);
            // For expense assets (AssetType_ 0) this column shows Price_ rather than
            // OriginalValue_. Any other type shows OriginalValue_.
            col7.createText(((record, html) -> {
                int assetType = record.getInt("AssetType_");
                html.println(assetType == 0 ? record.getString("Price_") : record.getString("OriginalValue_"));
            }));

            //手机端网格设置
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }

        return jspPage;
    }

    //添加资产
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {

        // 有勾选商品的时候，才作检查
        if (items.size() == 0)
            return;

        // Adds the chosen assets to the document whose number the modify buffer holds. It
        // downloads the document, checks that each asset is still available, matched once and not
        // already present, and appends a row per asset. It then saves the whole set with one
        // modify call. A failing item returns before that call, so nothing from the batch is
        // stored. Exceptions become a message on the handle.
        try {
            var key = new String[]{getUserCode(), "FrmWareTranBD.modify"};
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
                // An empty result means the buffer no longer holds a document number, so nothing
                // is added and the handle reports the cache error.
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的资产领用单号！"));
                    return;
                }

                ServiceSign svr1 = FinanceServices.SvrWareTranBD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }

                DataSet dataBD = svr1.dataOut();

                // 写入商品
                for (ShopRecord item : items) {
                    // Each item's part code is used as the asset number, matching the chkPartCode
                    // values that selectProduct renders.
                    String assetNo = item.getPartCode();
                    //根据资产编号查询资产资料
                    ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, DataRow.of("SearchStock", true,
                            "UseStatus_", AssetStatus.可领用.ordinal(), "AssetNo_", assetNo));
                    // The availability search is repeated per asset with selectProduct's filters
                    // plus AssetNo_. An asset that stopped being available since the list was
                    // shown returns no row.
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }

                    DataSet data = svr.dataOut();
                    // Exactly one row is required. Zero means the asset is not currently available
                    // for use, and more than one means the asset number matched several records.
                    // Either case stops the batch.
                    if (data.size() == 0) {
                        sh.addMessage(String.format(Lang.as("资产 %s 当前不是可领用状态，不允许领用！"), assetNo));
                        return;
                    }
                    if (data.size() > 1) {
                        sh.addMessage(Lang.as("查询条件错误，出现重复的固定资产编号"));
                        return;
                    }

                    // A hit means the asset is already on the document, including rows appended
                    // earlier in this batch, and the whole batch stops.
                    if (dataBD.locate("AssetNo_", assetNo)) {
                        sh.addMessage(String.format(Lang.as("资产 [%s,%s] %s 已存在！"), data.getString("WareName_"), data.getString("WareSpec_"), assetNo));
                        return;
                    }

                    dataBD.append();
                    // It_ is the new row's position after append, e.g. a document with 3 rows
                    // gives the new row It_ 4, and the next item in the batch gets 5.
                    dataBD.setValue("It_", dataBD.recNo());
                    dataBD.setValue("TBNo_", tbNo);
                    //带出类别、代码、型号、单位
                    dataBD.setValue("ClassCode_", data.getString("ClassCode_"));
                    dataBD.setValue("WareCode_", data.getString("WareCode_"));
                    dataBD.setValue("WareSpec_", data.getString("WareSpec_"));
                    dataBD.setValue("Unit_", data.getString("Unit_"));
                    dataBD.setValue("AssetNo_", assetNo);
                    dataBD.setValue("AssetType_", data.getBoolean("AssetType_"));
                    dataBD.setValue("Num_", data.getDouble("Num_"));
                    // Price_ is the original value per unit, rounded by roundTo with -2, e.g.
                    // OriginalValue_ 900 and Num_ 3 give 300. The amount takes OriginalValue_ as
                    // is rather than price times quantity.
                    dataBD.setValue("Price_", Utils.roundTo(data.getDouble("OriginalValue_") / data.getDouble("Num_"), -2));
                    dataBD.setValue("OriAmount_", data.getDouble("OriginalValue_"));
                    dataBD.setValue("Remark_", "");
                    dataBD.setValue("Final_", false);
                }

                // The only save in this method. It runs after every item passed its checks,
                // sending existing and new rows together.
                ServiceSign svr2 = FinanceServices.SvrWareTranBD.modify.callLocal(this, dataBD);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }

                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dataBD.size());

                // Refreshes the shopping record with the document's new row count.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BD, tbNo, dataBD.size());
            }
        } catch (Exception e) {
            // Any exception from the buffer, a service or the row writes is reported as its
            // message instead of propagating.
            sh.addMessage(e.getMessage());
        }
    }

    //删除资产
    public IPage deleteBody() throws IOException {
        // Removes the rows whose It_ values arrive as repeated it parameters from the document in
        // the modify buffer. The remaining rows are saved through SvrWareTranBD.modify and the
        // outcome is printed as a ResultMessage. Both exits return null because the reply is
        // written to the response directly.
        JspPageDialog jspPage = new JspPageDialog(this);

        var key = new String[]{getUserCode(), "FrmWareTranBD.modify"};
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrWareTranBD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsAF = svr1.dataOut();
            // Each it value is located as given and skipped when no row matches. With no it
            // parameter the unchanged document is still sent to modify.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }
            ServiceSign svr2 = FinanceServices.SvrWareTranBD.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            // The result flag follows the modify call alone, whatever the number of rows actually
            // removed.
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    //从资产请购单导入
    public IPage selectFromFB() {
        // Lists purchase-request lines that can be imported into the current document, searched by
        // number pattern (default FB*) and by date. Each line's checkbox holds its number and line
        // joined by a hyphen. The footer button passes the checked values with the FB and BD type
        // names to shop_addTBNo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBD", Lang.as("资产领用单"));
        header.addLeftMenu("FrmWareTranBD.modify", Lang.as("修改资产领用单"));
        header.setPageTitle(Lang.as("从资产请购单导入"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助按钮
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择资产请购单资料并添加到资产领用单"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.FB.name(), TBType.BD.name()));

        var key = new String[]{getUserCode(), "FrmWareTranBD.selectFromFB"};
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // 条件页面
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranBD.selectFromFB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectFromFB_search");
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("请购单号"), "TBNo_").autofocus(true));
            // Defaults are written after the blocks exist and before readAll, so submitted values
            // replace them. The range defaults to the first day of the current month through
            // today.
            search.dataRow().setValue("TBNo_", "FB*");
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取Grid数据
            ServiceSign svr = FinanceServices.SvrWareTranBD.selectFromFB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 商品列表
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // The value joins number and line, e.g. FB100 and It_ 2 give FB100-2. appendFromFB
                // splits it back on the hyphen.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s-%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"));
            });
            ItField it = new ItField(grid);
            new DateField(grid, Lang.as("请购日期"), "TBDate_");
            StringField col1 = new StringField(grid, Lang.as("请购单号"), "TBNo_", 6);
            col1.setShortName("");
            col1.setAlign("center");
            StringField col2 = new StringField(grid, Lang.as("请购单序"), "It_", 3);
            col2.setAlign("center");
            new StringField(grid, Lang.as("资产类型"), "AssetType_", 4)
                    .createText(((record, html) -> {
                        int assetType = record.getInt("AssetType_");
                        html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
                    }))
                    .setAlign("center");
            StringField col3 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            StringField col4 = new StringField(grid, Lang.as("型号"), "WareSpec_", 8);
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            col5.setAlign("center");
            DoubleField col6 = new DoubleField(grid, Lang.as("请购数量"), "Num_");
            DoubleField col7 = new DoubleField(grid, Lang.as("可领数量"), "Stock_");

            //手机端网格设置
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }

        return jspPage;
    }

    //从资产请购单导入
    public void appendFromFB() {
        // Imports checked request lines, posted as products values of the form number-line, into
        // the document in the modify buffer. It writes a JSON object with msg and, on success, num
        // and a rebuilt menu bar. For each pair it refuses lines already imported, downloads the
        // line with downloadFB and appends one row per returned row. The set is saved once at the
        // end, so any refusal leaves the stored document unchanged.
        Map<String, Object> map = new HashMap<>();
        try {
            var key = new String[]{getUserCode(), "FrmWareTranBD.modify"};
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, key)) {
                String[] products = getRequest().getParameterValues("products");
                // No selection is answered with a message and nothing is downloaded.
                if (products == null || products.length <= 0) {
                    map.put("msg", Lang.as("请选择要导入的请购单明细"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Read directly from the buffer. A blank or whitespace-only number means no
                // document is known.
                String bdNo = buff.getString("tbNo");
                if (bdNo.trim().isEmpty()) {
                    map.put("msg", Lang.as("缓存出错，找不到您的资产领用单号！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                ServiceSign svrDC = FinanceServices.SvrWareTranBD.download.callLocal(this, DataRow.of("TBNo_", bdNo));
                if (svrDC.isFail()) {
                    map.put("msg", svrDC.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dataBD = svrDC.dataOut();

                for (String k : products) {
                    // Split on the hyphen, e.g. FB100-2 gives number FB100 and line "2".
                    String[] temp = k.split("-");
                    String tbNo = temp[0];
                    String it = temp[1];
                    // 判断是否重复导入
                    if (dataBD.locate("FBNo_;FBIt_", tbNo, it)) {
                        map.put("msg", String.format(Lang.as("请购单 %s-%s 不允许重复导入到资产领用单"), tbNo, it));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    //获取请购单信息
                    ServiceSign svr2 = FinanceServices.SvrWareTranBD.downloadFB.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
                    if (svr2.isFail()) {
                        map.put("msg", svr2.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    DataSet dataFB = svr2.dataOut();
                    // Classification fields and the remark come from the reply's head. Asset
                    // number, type, quantity, price and value come from each body row.
                    DataRow headFB = svr2.dataOut().head();
                    dataBD.first();
                    dataFB.first();
                    while (dataFB.fetch()) {
                        String assetNo = dataFB.getString("AssetNo_");
                        boolean assetType = dataFB.getBoolean("AssetType_");
                        double price = dataFB.getDouble("Price_");
                        double originalValue = dataFB.getDouble("OriginalValue_");
                        // Checked against all rows, including those appended earlier in this
                        // import, so one asset cannot appear twice on the document.
                        if (dataBD.locate("AssetNo_", assetNo)) {
                            map.put("msg", String.format(Lang.as("资产 [%s,%s] %s 已存在！"), dataFB.getString("WareName_"), dataFB.getString("WareSpec_"), assetNo));
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                        // Unlike appendBody, the row also records CorpNo_, DeprecationMethod_ and
                        // the source FBNo_ and FBIt_ that the duplicate check relies on. It_ is
                        // again the row's position after append.
                        dataBD.append();
                        dataBD.setValue("CorpNo_", this.getCorpNo());
                        dataBD.setValue("TBNo_", bdNo);
                        dataBD.setValue("It_", dataBD.recNo());
                        //带出类别、代码、型号、单位
                        dataBD.setValue("ClassCode_", headFB.getString("ClassCode_"));
                        dataBD.setValue("WareCode_", headFB.getString("WareCode_"));
                        dataBD.setValue("WareSpec_", headFB.getString("WareSpec_"));
                        dataBD.setValue("Unit_", headFB.getString("Unit_"));
                        dataBD.setValue("DeprecationMethod_", headFB.getString("DeprecationMethod_"));
                        dataBD.setValue("AssetType_", assetType);
                        dataBD.setValue("AssetNo_", assetNo);
                        dataBD.setValue("Num_", dataFB.getDouble("Num_"));
                        // Price and amount are taken from the request line as stored, without
                        // recomputing one from the other.
                        dataBD.setValue("Price_", price);
                        dataBD.setValue("OriAmount_", originalValue);
                        //带出请购单信息
                        dataBD.setValue("Remark_", headFB.getString("Remark_"));
                        dataBD.setValue("Final_", false);
                        dataBD.setValue("FBNo_", tbNo);
                        dataBD.setValue("FBIt_", it);
                    }
                }

                ServiceSign svr3 = FinanceServices.SvrWareTranBD.modify.callLocal(this, dataBD);
                if (svr3.isFail()) {
                    map.put("msg", svr3.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Refreshes the shopping record with the document's new row count before replying.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BD, bdNo, dataBD.size());

                map.put("msg", Lang.as("单据明细导入成功"));
                map.put("num", dataBD.size());
                // The reply carries a rebuilt menu bar so the page can refresh its menu after the
                // import.
                IMenuBar menuBar = Application.getBean(IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Dispatches a function id through the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
