/*
 * Web pages and JSON endpoints for asset return documents (AJ), backed by the SvrWareTranAJ
 * services. They provide a filtered list, a two-step create flow, an edit or view page whose
 * buttons depend on the document status, a picker that pulls lines from requisition documents
 * (BD), PDF printing, and save and delete handlers. The modify page reads the document number
 * through the "tbNo" key of the per-user "FrmWareTranAJ.modify" buffer. appendFromBD, saveData and
 * deleteBody read the same key, so they act on the document last opened in modify. Write handlers
 * download the whole document, change it in memory, then send the whole set back through the
 * modify service, turning service failures into page or JSON messages.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.report.TranAJReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.SsrTemplateUtils;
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
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * The permission key matches the one PassportRecord checks in execute; prototype scope makes
 * Spring build a new instance for each lookup.
 */
@Webform(module = "pa", name = "资产还库单", group = MenuGroupEnum.日常操作)
@Description("资产还库单维护,从资产领用单导入")
@Permission("ware.tran.aj")
@Component
@Scope("prototype")
public class FrmWareTranAJ extends CustomForm {

    /**
     * Builds the list page: a search form whose values persist in a per-user buffer, a call to
     * SvrWareTranAJ.search with those values, then a card layout on phones or a grid on PC, each
     * row linking to modify.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产还库单"));

        // 权限检查
        PassportRecord ps = new PassportRecord(this, "ware.tran.aj");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产还库单维护"));
        // 工具栏下方按钮
        if (ps.isAppend()) {
            // Only users with append rights get the create button, which starts the appendStep1,
            // appendHead, modify chain.
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmWareTranAJ.appendStep1");
        }

        // This buffer, keyed by user and the class's simple name, holds the search form's last
        // values and the one-shot "msg" that appendHead leaves after a failed create.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmWareTranAJ.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 设置搜索栏初始条件
            DataRow headIn = new DataRow();
            // Defaults used until the request or buffer supplies values: numbers matching AJ*,
            // dates from the first day of the current month to today, and Status_ preset to -2,
            // which goes to the search service as is.
            headIn.setValue("TBNo_", "AJ*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            //  搜索表单
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranAJ");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Phones get the secondary filters hidden by default and the plain template id; PC
            // gets user-selectable display and a "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) { //pc端默认显示
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            // 优先级1的选项优先展示
            form.addBlock(style.getString(Lang.as("还库单号"), "TBNo_")).fixed(form);
            form.addBlock(style.getDateRange(Lang.as("起始日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}") // 正则表达式日期
                    .required(true)).fixed(form); // 日期必填
            // 优先级2的选项放到hidden中（首次打开默认隐藏，用户可手动修改是否默认隐藏）
            form.addBlock(style.getCodeName(Lang.as("原部门"), "OldDeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(style.getCodeName(Lang.as("目标部门"), "GoalDeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(StatusField.get("Status_"));
            form.loadConfig(this);
            // After readAll, form.dataRow() holds the submitted or buffered values, and that whole
            // row is copied into the search service's head.
            form.readAll(getRequest(), "submit");

            // 获取资产还库单列表
            LocalService svr = new LocalService(this, "SvrWareTranAJ.search");
            svr.dataIn().head().copyValues(form.dataRow());
            // On a search failure the page returns early with the service message, so a buffered
            // "msg" stays unread until a later successful visit.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 数据显示表格
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 tbNoBlock = new VuiBlock2101(chunk);
                tbNoBlock.slot0(blockStyle.getIt());
                // The link supplier reads dataOut's current record, so each card gets the modify
                // URL with its own TBNo_ as the tbNo parameter.
                tbNoBlock.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranAJ.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock2201 dateBlock = new VuiBlock2201(chunk);
                dateBlock.slot0(blockStyle.getString(Lang.as("日期"), "TBDate_"));
                dateBlock.slot1(blockStyle.getString(Lang.as("金额"), "TOriAmount_"));

                VuiBlock2201 deptBlock = new VuiBlock2201(chunk);
                deptBlock.slot0(blockStyle.getString(Lang.as("原部门"), "OldDeptName_"));
                deptBlock.slot1(blockStyle.getString(Lang.as("目标部门"), "GoalDeptName_"));

                VuiBlock1101 userBlock = new VuiBlock1101(chunk);
                userBlock.slot0(blockStyle.getRowString(Lang.as("还库人"), "UserName_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // Same modify link as the phone layout, built from the current row of dataOut
                // while the grid renders it.
                grid.addBlock(commonGridStyle.getTBNo(dataOut, Lang.as("单号"), "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranAJ.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate(Lang.as("日期"), "TBDate_"));
                grid.addBlock(gridStyle.getString(Lang.as("原部门"), "OldDeptName_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("目标部门"), "GoalDeptName_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("还库人"), "UserName_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("金额"), "TOriAmount_"));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 10));
                grid.loadConfig(this);
            }
            // The message is shown once: after it is displayed it is reset to an empty string in
            // the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Starts creation by writing a title, the page to return to and the target action into the
     * shared "SelectDeptInfo" buffer before redirecting there; appendHead, the target, reads the
     * chosen code from the deptCode request parameter.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("第1步：选择目标部门"));
            buff.setValue("proirPage", FrmWareTranAJ.class.getSimpleName());
            buff.setValue("selectTarget", "FrmWareTranAJ.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates a document for the chosen department through SvrWareTranAJ.append and opens it in
     * modify with the returned TBNo_.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmWareTranAJ.class.getSimpleName())) {
            String deptCode = getRequest().getParameter("deptCode");
            LocalService svr = new LocalService(this, "SvrWareTranAJ.append");
            // 赋值单头DeptCode_
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                // Stored in the same buffer execute reads, so the list page shows the failure once
                // after the redirect.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranAJ");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranAJ.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit or view page for one document: resolves tbNo, applies a submitted status change,
     * reloads the document, then builds the header form, the line grid, totals, links and cart
     * state from the reloaded status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAJ", Lang.as("资产还库单"));

        // importBD reads the on-screen OldDeptCode_ and UserCode_ field values, saved or not, and
        // passes them to impFromBD as deptCode and userCode.
        jspPage.addScriptFunction(html -> {
            html.println("function importBD(){");
            html.println("    location.href='FrmWareTranAJ.impFromBD?deptCode='+$('#OldDeptCode_').val()+'&userCode='+$('#UserCode_').val();");
            html.println("}");
        });
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAJ.modify")) {
            // 检查单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) { // 单号为空提示重新进入页面
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // 创建表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true); // 单据单号
            new DateField(search, Lang.as("单据日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            // Each code field has a paired name field; the dialog named here fills the pair, and
            // the two department pairs and the user pair map to OldDept*, GoalDept* and User*
            // columns.
            CodeNameField fdOldDeptCode = new CodeNameField(search, Lang.as("原部门"), "OldDeptCode_");
            fdOldDeptCode.setNameField("OldDeptName_");
            fdOldDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdOldDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdGoalDeptCode = new CodeNameField(search, Lang.as("目标部门"), "GoalDeptCode_");
            fdGoalDeptCode.setNameField("GoalDeptName_");
            fdGoalDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdGoalDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdAppUser = new CodeNameField(search, Lang.as("还库人"), "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder(Lang.as("请点击选取还库人员"));
            fdAppUser.setDialog("showWorker");
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            // 保存按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // A button of type "button" does not submit the form in the browser; saveTran sends
            // the lines to saveData instead.
            bt0.setType("button").setOnclick("saveTran('FrmWareTranAJ.saveData',this)");
            // 生效按钮
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            // 作废按钮
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销按钮
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");// 用于phone模式生效后隐藏
            bt3.setCssStyle("display: none");// 用于pc模式生效后隐藏

            LocalService downloadSvr = new LocalService(this, "SvrWareTranAJ.download");
            DataRow downloadHead = downloadSvr.dataIn().head();
            downloadHead.setValue("TBNo_", tbNo);
            // This first download stops the page before any status change is tried when the
            // document cannot be loaded.
            if (!downloadSvr.exec()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();
            // readAll returns the button that submitted the form, or null on a plain visit; for
            // example the void button yields data "-1", parsed to -1.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService statusSvr = new LocalService(this, "SvrWareTranAJ.update_status");
                DataRow statusHead = statusSvr.dataIn().head();
                statusHead.setValue("Status_", updateStatus);
                statusHead.setValue("TBNo_", tbNo);
                if (!statusSvr.exec()) {
                    // The message names the pressed button's caption, so a failed void reads as
                    // that caption plus the service's reason.
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), statusSvr.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // 重新获取单据数据
            LocalService reloadSvr = new LocalService(this, "SvrWareTranAJ.download");
            DataRow reloadHead = reloadSvr.dataIn().head();
            reloadHead.setValue("TBNo_", tbNo);
            if (!reloadSvr.exec()) {
                jspPage.setMessage(reloadSvr.message());
                return jspPage;
            }
            // The reloaded set replaces the earlier one, so the header, lines and status shown
            // below reflect what update_status did.
            dataOut = reloadSvr.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranAJ_modify.js");
            // page_main receives the reloaded status; status is assigned once, so the lambda may
            // capture it.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("removeRevoke();"); // 生效之后隐藏撤销释放空间
            });
            // Visible buttons by status: 0 keeps save, effective and void; -1 keeps none; any
            // other value keeps only revoke.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改资产还库单"));
                search.getButtons().remove(bt3);// 编辑状态隐藏撤销按钮
            } else {
                header.setPageTitle(Lang.as("查看资产还库单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);//查看界面，作废不显示撤销按钮
                }
            }

            // 数据显示表格
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranAJ.deleteBody");
            if (getClient().isPhone()) {//手机样式
                // dataOut is reassigned above, so it is not effectively final and Java lambdas
                // cannot capture it; this copy can, and the suppliers below read its current
                // record.
                DataSet dataOut1 = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut1);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 nameBlock = new VuiBlock310101(chunk);
                nameBlock.slot0(blockStyle.getIt());
                nameBlock.slot1(blockStyle.getRowString(Lang.as("资产名称"), "WareName_"));
                // 仅编辑时显示
                if (status == 0) {
                    // The delete link passes the line's It_ to deleteAlter together with the
                    // deleteBody action.
                    nameBlock.slot2(chunkStyle.getCustomString("", "opera", () ->
                            String.format("<a href=\"javascript:deleteAlter('FrmWareTranAJ.deleteBody',%s)\">%s</a>",
                                    dataOut1.getInt("It_"), Lang.as("删除"))));
                }

                VuiBlock3201 specBlock = new VuiBlock3201(chunk);
                specBlock.slot0(blockStyle.getString(Lang.as("型号"), "WareSpec_"));
                specBlock.slot1(blockStyle.getString(Lang.as("单位"), "Unit_"));
                specBlock.slot2(chunkStyle.getCustomString(Lang.as("数量"), "Num_", ()
                        -> dataOut1.getDouble("Num_", -2) + ""));
                VuiBlock3201 priceBlock = new VuiBlock3201(chunk);
                priceBlock.slot0(chunkStyle.getCustomString(Lang.as("单价"), "Price_", ()
                        -> dataOut1.getDouble("Price_", -2) + ""));
                priceBlock.slot1(chunkStyle.getCustomString(Lang.as("金额"), "OriAmount_", ()
                        -> dataOut1.getDouble("OriAmount_", -2) + ""));
                priceBlock.slot2(chunkStyle.getCustomString(Lang.as("领用单号"), "BDNo_", ()
                        -> SsrTemplateUtils.getTBlinkField(dataOut1.current(), "BDNo_", "BDIt_")));

            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 lets the grid show up to that many lines without paging.
                grid.getPages().setPageSize(10000);
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2); // 宽度尽可能窄
                it.setAlign("center").setShortName("");
                // 引用领用单的列表
                TBLinkField col7 = new TBLinkField(grid, Lang.as("领用单号"), "BDNo_", "BDIt_");
                col7.setReadonly(true);// 设置只读
                // 赋值资产名称列
                StringField col1 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                col1.setShortName("").setReadonly(true);
                // 赋值型号列
                StringField col2 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                col2.setReadonly(true);
                // 资产编号
                StringField col8 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
                // Each asset number links to the asset card page, passing the row's AssetNo_ as
                // assetNo.
                col8.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify")
                            .putParam("assetNo", record.getString("AssetNo_"));
                });

                // 单位列
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col3.setReadonly(true);
                // 数量列
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
                col4.setReadonly(true);
                // 单价列
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "Price_");
                col5.setReadonly(true);
                // 金额列
                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                col6.setReadonly(true);

                // Stays null in view states, so the delete column only exists while status is 0.
                OperaField fdDelete = null;
                // 仅编辑时显示
                if (status == 0) {
                    // 删除按钮
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmWareTranAJ.deleteBody',%s)",
                                record.getInt("It_")));
                    });
                }
                // 备注按钮
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // The remark button toggles the element whose id is built from the row's
                    // record number, for example tr3_1 for the third row.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 第二行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != 0);
                // The remark cell spans all master columns but the blank one: with status 0 there
                // are 11 (nine data columns, delete, remark), giving a span of 10; without the
                // delete column it is 9.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Lines for records with an empty Remark_ are hidden, so documents without remarks
                // show no extra rows.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护资产还库单的内容"));
            // Totals are shown only when there are lines; SumRecord adds Num_ and OriAmount_ over
            // every record, for example quantities 1 and 2 give 3.
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }
            // Importing from requisitions is offered only while the document is editable.
            if (status == 0) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("导入领用单"), "javascript:importBD()");
            }
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // The print link appears only at status 1; the requisition list link is always added.
            if (status == 1) {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("打印还库单"));
                url.setSite("FrmWareTranAJ.printPDF");
                url.putParam("tbNo", tbNo);
            }
            section3.addUrl().setName(Lang.as("资产领用单")).setSite("FrmWareTranBD");

            // 消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.AJ, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.AJ, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Streams the PDF straight to the response: report data from getReportData on success,
     * otherwise a PDF containing the service message.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = FinanceServices.SvrWareTranAJ.getReportData.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranAJReport export = new TranAJReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    // 从资产领用单导入明细
    public IPage impFromBD() {
        // Picker page for requisition lines: filters by department, dates, number and user, lists
        // matching lines with checkboxes, and hands the checked values to the footer script for
        // appendFromBD.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAJ", Lang.as("资产还库单"));
        header.addLeftMenu("FrmWareTranAJ.modify", Lang.as("修改资产还库单"));
        header.setPageTitle(Lang.as("从资产领用单导入"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The footer script collects checked "chkPartCode" boxes with BD as the source type and AJ
        // as the target; each box value is the string appendFromBD splits.
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BD.name(), TBType.AJ.name()));
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从资产领用单导入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAJ.impFromBD")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            // 资产查询字段
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranAJ.impFromBD").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // MaxRecord_限制最大显示数量 默认500
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("资产搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
            // MaxRecord_ starts at 500; readAll runs afterwards and can replace it.
            search.dataRow().setValue("MaxRecord_", 500);

            // deptCode and userCode arrive from the importBD link; their names come from entity
            // caches only for display.
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            String userCode = jspPage.getValue(buff, "userCode");
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);

            // 不可编辑
            search.addBlock(formStyle.getString(Lang.as("部门"), "DeptName").readonly(true));
            search.dataRow().setValue("DeptName", deptName);
            buff.setValue("DeptName", deptName);

            // 起始日期、结束日期
            search.addBlock(formStyle.getDateRange(Lang.as("领用日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Default range is the whole current month, from its first day to its last.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 领用单号
            search.addBlock(formStyle.getString(Lang.as("领用单号"), "TBNo_"));
            search.dataRow().setValue("TBNo_", "BD*");
            // 领用人员

            FormCodeNameField fdAppUser = formStyle.getCodeName(Lang.as("领用人员"), "UserCode_", DialogConfig.showWorker())
                    .field("UserCode_,UserName_").placeholder(Lang.as("请点击选取领用人员"));
            search.addBlock(fdAppUser);
            search.dataRow().setValue(fdAppUser.codeField(), userCode);
            search.dataRow().setValue(fdAppUser.nameField(), phrBatch.getOrDefault(PhrEntity::getName_, userCode));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service gets the search values plus DeptCode_ from the link (not the read-only
            // name shown) and TB_ set to AJ.
            DataRow head = new DataRow();
            head.copyValues(search.dataRow());
            head.setValue("DeptCode_", deptCode);
            head.setValue("TB_", TBType.AJ.name());
            ServiceSign svr = FinanceServices.SvrWareTranAJ.selectFromBD.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 数据显示表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 用于加入还库单的选择框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.setField("selectField");
            // Box value is four parts joined by backticks, such as "BD0001`3`A17`D01";
            // appendFromBD splits by position, so the order TBNo_, It_, AssetNo_, department must
            // stay.
            select.createText(((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getInt("It_"), record.getString("AssetNo_"), StringField.htmlEncode(deptCode)))
            );
            // 序
            ItField it = new ItField(grid);
            // 领用日期
            DateField col1 = new DateField(grid, Lang.as("领用日期"), "OutDate_");
            // 领用单号
            StringField col3 = new StringField(grid, Lang.as("领用单号"), "TBNo_", 4);
            // 领用单号明细
            StringField col4 = new StringField(grid, Lang.as("领用单序"), "It_", 2);
            col4.setAlign("center");

            // 名称列
            StringField col5 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            col5.setShortName("").setReadonly(true);
            // 型号列
            StringField col6 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
            col6.setShortName("").setReadonly(true);
            // 资产编号
            StringField col2 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
            // 资产类型
            StringField col = new StringField(grid, Lang.as("资产类型"), "AssetType_", 4);
            col.createText(((record, html) -> {
                // “0=费用资产、1=固定资产”
                int assetType = record.getInt("AssetType_");
                // Only 0 shows as an expense asset; any other value shows as a fixed asset.
                html.print(assetType == 0 ? Lang.as("费用资产") : Lang.as("固定资产"));
            }));
            // 备注
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            // 适配手机端
            if (getClient().isPhone()) {
                // On phones the columns are regrouped into four display lines, checkbox and names
                // first.
                grid.addLine().addItem(it, select, col5, col6);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col2).setTable(true);
                grid.addLine().addItem(col, col7).setTable(true);
            }
        }
        return jspPage;
    }

    // 将选中的领用单明细加入还库单，结果以json返回
    public void appendFromBD() throws IOException {
        // Adds the posted requisition lines to the document in the modify buffer and writes a JSON
        // object: "msg" alone on any failure, plus "num" (line count) and "menu" on success.
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAJ.modify")) {
            // 检查单号
            String tbNo = buff.getString("tbNo");
            LocalService svr1 = new LocalService(this, "SvrWareTranAJ.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                map.put("msg", svr1.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            DataSet dsAJ = svr1.dataOut(); // 还库单的临时数据
            String[] products = getRequest().getParameterValues("products");
            // No checked boxes means the parameter is absent; the handler replies with a message
            // and saves nothing.
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // Every item is checked before any save, so one rejected item aborts the whole batch
            // and the document stays unchanged.
            for (String item : products) {
                String tbNoBD = item.split("`")[0];
                String tbNoBD_it = item.split("`")[1];
                String assetNo = item.split("`")[2];
                String deptCode = item.split("`")[3];
                // 资产编号存在
                if (dsAJ.locate("AssetNo_", assetNo)) {
                    map.put("msg", String.format(Lang.as("固定资产编号 %s 已存在"), assetNo));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // 查询资产领用单的内容
                ServiceSign svr = FinanceServices.SvrWareTranAJ.selectFromBD.callLocal(this,
                        DataRow.of("TBNo_", tbNoBD, "It_", tbNoBD_it, "AssetNo_", assetNo, "DeptCode_", deptCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet data = svr.dataOut();
                // 需复制的字段
                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Num_", "Price_", "OriAmount_", "Remark_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Num_", "Price_", "OriAmount_", "Remark_"};
                if (dsAJ.locate("WareCode_", assetNo)) {
                    map.put("msg", String.format(Lang.as("资产【 %s,%s】%s 已存在！"), data.getString("WareName_"), data.getString("WareSpec_"), assetNo));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // The new line gets the current record number as It_, the document's TBNo_, Final_
                // false and the source requisition number and line.
                dsAJ.append();
                dsAJ.copyRecord(data.current(), sourceFields, targetFields);
                dsAJ.setValue("TBNo_", tbNo);
                dsAJ.setValue("It_", dsAJ.recNo());
                dsAJ.setValue("Final_", false);
                dsAJ.setValue("AssetNo_", assetNo);
                dsAJ.setValue("BDNo_", tbNoBD);// 记录领用单号
                dsAJ.setValue("BDIt_", tbNoBD_it);// 记录领用单序
            }
            // 上传单据数据
            DataSet dataIn = new DataSet();
            // A fresh DataSet receives the head and every record of dsAJ, and that complete set is
            // sent to the modify service.
            dataIn.head().copyValues(dsAJ.head());
            while (dsAJ.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dsAJ.current());
            }
            ServiceSign svr2 = FinanceServices.SvrWareTranAJ.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                map.put("msg", svr2.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 购物车数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart count and the "num" field both use the line count after the append.
            shop.write(TBType.AJ, tbNo, dsAJ.size());
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsAJ.size());
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    /**
     * Saves header edits and line remarks sent as JSON in the "data" parameter, merging them into
     * a freshly downloaded copy of the document.
     */
    public Object saveData() throws IOException {

        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAJ.modify")) {

            // 检查单号
            String tbNo = buff.getString("tbNo");
            // This and the download failure print the result directly and return null, while the
            // later outcomes return a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "SvrWareTranAJ.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Header values from the client overwrite the downloaded header field by field.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            defs.add("Remark_");
            dataSet.first();
            while (dataSet.fetch()) {
                // Posted lines are matched by It_; a number missing from the stored document stops
                // the save with a message naming it.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Only Remark_ is taken from each posted line; OriAmount_ is then recomputed, for
                // example Num_ 2 and Price_ 150.5 give 301.
                dataOut.copyRecord(dataSet.current(), defs);
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            // The whole merged document is sent, and the result flag is set only when the service
            // succeeds.
            ServiceSign svr = FinanceServices.SvrWareTranAJ.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 删除单据明细
    public IPage deleteBody() throws IOException {
        // Removes the lines whose numbers arrive in the "it" parameters from the document in the
        // modify buffer and sends the remaining set back.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAJ.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = FinanceServices.SvrWareTranAJ.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();
            // Numbers not found in the document are skipped; with no "it" parameter the unchanged
            // set is still sent.
            String[] its = getRequest().getParameterValues("it");  // 获取要删除的编号
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            // The modify service receives the downloaded head and the lines left after the
            // deletes.
            ServiceSign svr2 = FinanceServices.SvrWareTranAJ.modify.callLocal(this, dsAF);
            // 处理结果
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            // The result flag follows the service outcome, so the message and flag always agree.
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Passes the function id straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
