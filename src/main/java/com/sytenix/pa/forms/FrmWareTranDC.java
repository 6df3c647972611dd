/*
 * Maintains asset purchase orders (DC documents). It lists orders, creates an order once a
 * supplier is picked, edits the header and lines, changes status, adds lines from asset classes or
 * from purchase-request (FB) lines, prints a PDF and turns chosen lines into an asset stock-in
 * document. Each action either builds a page or writes a JSON reply, and hands every read and
 * write to the SvrWareTranDC, SvrWareClass and SvrWareTranAF services through LocalService or
 * FinanceServices. State between requests lives in per-user MemoryBuffer entries. The
 * FrmWareTranDC.modify entry holds the open order number that saveData, appendBody, appendFromFB
 * and deleteBody use, and several entries carry a one-shot msg that the next page shows and then
 * clears.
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
import cn.cerc.mis.plugins.PluginFactory;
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
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;
import com.sytenix.pa.report.TranDCReport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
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

/**
 * The form is registered under module pa in the daily-operations menu group, and the ware.tran.af
 * permission guards it. It implements ShoppingForm so the shopping flow can hand chosen asset
 * classes to appendBody. Because of prototype scope, each bean lookup builds a new instance.
 */
@LastModified(name = "张三", date = "2023-09-13")
@Webform(module = "pa", name = "资产采购单", group = MenuGroupEnum.日常操作)
@Description("选择资产请购单资料添加资产采购单,可进行采购进度查询")
@Permission("ware.tran.af")
@Component
@Scope("prototype")
public class FrmWareTranDC extends CustomForm implements ShoppingForm {
    /**
     * Only appendFromFB uses this logger: once for a request line it could not download, and once
     * for a failed response write.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmWareTranDC.class);
    
    /**
     * Builds the order list. Default search values are set first, then overlaid by the request.
     * The search row goes to SvrWareTranDC.search, and the result is shown as chunks on a phone or
     * as a grid on a PC. Any message left by appendHead is shown last.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        
        // 生成页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产采购单"));
        
        // 生成页面工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产采购单维护"));
        UISheetUrl urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setName(Lang.as("采购进度查询")).setSite("FrmWarePlanDC");
        
        // 生成 footer
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // The add button is shown only to users who may append under ware.tran.af. It starts the
        // two-step creation in appendStep1.
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmWareTranDC.appendStep1");
        }
        
        // The buffer name matches the one appendHead writes msg into when creation fails, so this
        // list page can show that error further down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC")) {
            jspPage.addScriptCode((html) -> html.println("clearNearHidden();"));

            // 静态搜索表单未读取参数的默认值
            DataRow headIn = new DataRow();
            // With DC* in the number field, the service is asked for numbers starting with DC, the
            // prefix of these orders.
            headIn.setValue("TBNo_", "DC*");
            // The default range runs from the first day of the current month to today. For
            // example, on the 20th of a month the search covers days 1 through 20.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            // -2 is the status sent to the search when the request gives none.
            headIn.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranDC");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            {
                // On a phone the department block starts hidden. On a PC it becomes selectable,
                // and a separate template id is used, so each device keeps its own saved layout.
                int display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                var style = form.<SsrFormStyleDefault>defaultStyle();
                form.addBlock(style.getSearchTextButton().field("SearchText_"));
                form.addBlock(style.getString(Lang.as("采购单号"), "TBNo_")).fixed(form);
                form.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
                form.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
                // 部门名称
                form.addBlock(style.getCodeName(Lang.as("部门"), "DeptCode_", new String[] {"showDepartmentDialog"})).display(display);
                form.addBlock(StatusField.get("Status_"));
                form.loadConfig(this);
            }
            // Request values named like the blocks replace the defaults above. Values that are not
            // given keep the defaults.
            form.readAll(getRequest(), "submit");

            // 调用 services
            LocalService svr = new LocalService(this, "SvrWareTranDC.search");
            // The whole search row, defaults included, becomes the head of the service input.
            svr.dataIn().head().copyValues(form.dataRow());
            // If the search fails, the page returns with only the error. Any msg waiting in the
            // buffer is not read or cleared, so it shows on the next successful visit.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                var tbNoBlock = new VuiBlock2101(chunk);
                tbNoBlock.slot0(blockStyle.getIt());
                // The link lambda reads TBNo_ from dataOut's current record. It is called while
                // the chunk walks dataOut, so each row links to its own order in modify.
                tbNoBlock.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranDC.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                
                var supBlock = new VuiBlock1101(chunk);
                supBlock.slot0(blockStyle.getRowString(Lang.as("供应商"), "SupName_"));
                
                var dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(blockStyle.getString(Lang.as("日期"), "TBDate_"));
                dateBlock.slot1(blockStyle.getString(Lang.as("金额"), "TOriAmount_"));
                dateBlock.slot2(blockStyle.getString(Lang.as("部门"), "DeptName_"));
                
                var userBlock = new VuiBlock1101(chunk);
                userBlock.slot0(blockStyle.getRowString(Lang.as("采购人"), "UserName_"));
                
                var remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);

                var gridStyle = grid.<SsrGridStyleDefault>defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // Same link as the phone chunk: each row opens modify with its own TBNo_. The
                // number column width is 6.
                grid.addBlock(gridCommonStyle.getTBNo(dataOut, Lang.as("单号"), "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranDC.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate(Lang.as("日期"), "TBDate_"));
                grid.addBlock(gridStyle.getString(Lang.as("供应商"), "SupName_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("部门"), "DeptName_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("采购人"), "UserName_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("金额"), "TOriAmount_"));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 10));
                grid.loadConfig(this);
            }
            
            // The message is cleared right after it is shown, so an error from appendHead appears
            // once and does not come back on refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    //新增采购单分两步，先选择供应商，在创建head，在进行编辑表身
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTitle", Lang.as("选择供应商"));
            buff.setValue("selectTarget", "FrmWareTranDC.appendHead");
            buff.setValue("proirPage", "FrmWareTranDC");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }
    
    //新增采购单
    public IPage appendHead() {
        // Receives the picked supplier code as the code parameter and creates an empty order
        // header for it. On failure, the message goes into the list page's buffer and the user
        // returns to the list, where execute shows it. On success, the user is sent to modify with
        // the new TBNo_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC")) {
            String supCode = getRequest().getParameter("code");
            LocalService svr = new LocalService(this, "SvrWareTranDC.append");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SupCode_", supCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranDC");
            }
            //增加成功，跳转到修改页面
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranDC.modify?tbNo=" + tbNo);
        }
    }

    
    /**
     * Shows one order. The header is in a search form and the lines are in a grid. A status button
     * the form submits is applied first, and the order is reloaded afterwards. From then on the
     * reloaded status decides the title, the buttons, which columns can be edited, the footer
     * actions and the shopping-cart entry.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        // 生成页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranDC", Lang.as("资产采购单"));
        
        // 生成页面工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // saveData, appendBody, appendFromFB and deleteBody all read tbNo from this same buffer
        // name, so they act on the order last opened here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
            // 检查会话参数及传参是否正确
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number nothing else can load, so the page returns with just a
            // message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // 生成 search
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("部门名称"), "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            new CodeNameField(search, Lang.as("采购人"), "UserCode_").setNameField("UserName_").setDialog("showWorker")
                    .setPlaceholder(Lang.as("请点击获取采购人员"));
            new CodeNameField(search, Lang.as("供应商名称"), "SupCode_").setNameField("SupName_").setDialog(DialogConfig.showSupDialog())
                    .setPlaceholder(Lang.as("请点击获取供应商"));
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            // 更新人员
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            // 建档人员
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            //保存按钮
            ButtonField saveButton = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // This button is of type button, so a click runs saveTran with saveData as its target
            // and does not submit the search form. That keeps it out of readAll below.
            saveButton.setType("button").setOnclick("saveTran('FrmWareTranDC.saveData',this)");
            //生效按钮
            ButtonField effectButton = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            effectButton.setOnclick("updateStatus()");
            //作废按钮
            ButtonField cancelButton = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            cancelButton.setType("button").setOnclick("cancelAlter(this)");
            //撤销按钮
            ButtonField revokeButton = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            revokeButton.setOnclick("updateStatus()");
            revokeButton.setCSSClass_phone("revoke");

            // 调用 services 下载
            LocalService svrDownload = new LocalService(this, "SvrWareTranDC.download");
            DataRow downloadHead = svrDownload.dataIn().head();
            downloadHead.setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();

            // 检查用户点击的是哪个按键（生效或作废或撤消，调用 services 修改状态
            ButtonField submit = search.readAll();
            // readAll returns the submitting button, or null on a plain page load. Only when a
            // button was clicked is a status update sent, and its outcome becomes the page
            // message.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svrUpdate = new LocalService(this, "SvrWareTranDC.update_status");
                DataRow updateHead = svrUpdate.dataIn().head();
                updateHead.setValue("Status_", updateStatus);
                updateHead.setValue("TBNo_", tbNo);
                if (!svrUpdate.exec()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svrUpdate.message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 调用 services 刷新
            LocalService svrReload = new LocalService(this, "SvrWareTranDC.download");
            DataRow reloadHead = svrReload.dataIn().head();
            reloadHead.setValue("TBNo_", tbNo);
            if (!svrReload.exec()) {
                jspPage.setMessage(svrReload.message());
                return jspPage;
            }

            // 刷新传出参数
            dataOut = svrReload.dataOut();
            // 显示在搜索栏
            search.setRecord(dataOut.head());
            // 按钮状态
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranDC_modify.js");
            jspPage.addScriptCode((html) -> {
                // The status, the row-position helper and the auto-save interval in seconds from
                // TranAutoSave are passed to the page script.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 单据状态提示信息
            if (status == 0) {
                header.setPageTitle(Lang.as("修改资产采购单"));    // 页头提示
                search.getButtons().remove(revokeButton);               // 修改采購單隱藏撤銷按鈕
            } else {
                header.setPageTitle(Lang.as("查看资产采购单"));    // 页头提示
                search.getButtons().remove(saveButton);                 // 非修改采購單隱藏保存按鈕
                search.getButtons().remove(effectButton);               // 非修改采購單隱藏生效按鈕
                search.getButtons().remove(cancelButton);               // 非修改采購單隱藏作废按鈕
                // 作废采购单
                if (status == -1) {
                    search.getButtons().remove(revokeButton);
                }
            }

            // The grid sits inside a form named deleteBody whose action is deleteBody, the handler
            // the row delete links call.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranDC.deleteBody");
            // 生成 grid
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            //添加字段
            var it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            var linkCol = new TBLinkField(grid, Lang.as("请购单号"), "FBNo_", "FBIt_");
            linkCol.setReadonly(true);
            var wareNameCol = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            wareNameCol.setShortName("").setReadonly(true);
            var wareSpecCol = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
            wareSpecCol.setReadonly(true);
            var unitCol = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            unitCol.setReadonly(true);
            var assetTypeCol = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3);
            assetTypeCol.setReadonly(true);
            var deprecationCol = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 3);
            deprecationCol.setReadonly(true);
            var numCol = new DoubleField(grid, Lang.as("数量"), "Num_");
            // Quantity and price can be edited only while status is 0. Each edit calls onGridEdit
            // in the page script.
            numCol.setReadonly(status != 0);
            numCol.getEditor().setOnUpdate("onGridEdit()");
            var priceCol = new DoubleField(grid, Lang.as("单价"), "Price_");
            priceCol.setReadonly(status != 0);
            priceCol.getEditor().setOnUpdate("onGridEdit()");
            var amountCol = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            // Only when this customer plugin is enabled can the amount be edited directly.
            // Otherwise saveData works the amount out from quantity times price and ignores any
            // posted amount.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                amountCol.setReadonly(status != 0);
                amountCol.getEditor().setOnUpdate("onGridEdit()");
            }
            // fdDelete stays null unless status is 0. The phone layout adds it only in that same
            // case.
            OperaField fdDelete = null;
            if (status == 0) {
                // 删除按钮
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, opUrl) -> {
                    // Each delete link passes the row's It_ to deleteAlter, with deleteBody as the
                    // target.
                    opUrl.setSite(String.format("javascript:deleteAlter('FrmWareTranDC.deleteBody',%s)", record.getInt("It_")));
                });
            }

            /**
             * 备注
             */
            OperaField remarkOpera = new OperaField(grid);
            remarkOpera.setField("opera2");
            remarkOpera.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            remarkOpera.setShortName("");
            remarkOpera.createUrl((record, opUrl) -> {
                // The link toggles the element with id tr plus recNo plus _1, which is the remark
                // line of the row being rendered. For example, recNo 3 gives tr3_1.
                opUrl.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1); // 创建行
            new StringField(line1, "", "blank");
            var remarkCol = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            remarkCol.setReadonly(status != 0);
            // The remark cell spans all master columns but the first, which is taken by the blank
            // cell. With 12 master fields, for example, the span is 11.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机端排版显示
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, wareNameCol, fdDelete);
                } else {
                    grid.addLine().addItem(it, wareNameCol);
                }
                grid.addLine().addItem(wareSpecCol, unitCol).setTable(true);
                grid.addLine().addItem(numCol, priceCol).setTable(true);
                grid.addLine().addItem(amountCol, linkCol).setTable(true);
            } else {
                // 没有备注的备注行隐藏起来
                grid.setBeforeOutput((gridLine) -> {
                    gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_")));
                });
            }

            // 生成 footer
            UIFooter footer = jspPage.getFooter();

            // 生成页面帮助
            UISheetHelp contentSection = new UISheetHelp(toolbar);
            contentSection.addLine(Lang.as("维护资产采购单的内容"));

            // 信息合计
            if (dataOut.size() > 0) {
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));

                // 关联 SumRecord 作合计
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(sumSection).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(sumSection).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }
            //增加从请购单导入按钮
            if (status == 0) {
                // Lines can be imported from purchase requests only while the order is still at
                // status 0.
                footer.addButton(Lang.as("从请购单导入"), "FrmWareTranDC.selectFromFB");
            }
            // Printing and creating a stock-in document are offered only for orders in effect
            // (status 1). Both pass tbNo as a URL parameter.
            if (status == 1) {
                UISheetUrl printSection = new UISheetUrl(toolbar);
                UrlRecord url = printSection.addUrl();
                url.setName(Lang.as("打印资产采购单"));
                url.setSite("FrmWareTranDC.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
                UrlRecord urlAF = printSection.addUrl();
                urlAF.setName(Lang.as("生成资产进库单")).setSite("FrmWareTranDC.createAF").putParam("tbNo", tbNo);
            }
            // Picks up a message that createAF wrote into this buffer after a failed download. It
            // is cleared once shown.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // At status 0 the cart entry for this DC number records the current line count. At any
            // other status the entry is removed.
            if (status == 0) {
                shop.write(TBType.DC, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DC, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Saves the header and the edited line fields posted as JSON in the data parameter. The stored
     * order is downloaded, the posted head is laid over it, and each posted line is matched by It_
     * so only whitelisted fields are copied. The full dataset then goes to SvrWareTranDC.modify,
     * and the reply is a ResultMessage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
            // The order number comes from the modify buffer, not from the request, so the save
            // applies to the order last opened in modify.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                // Early failures write the ResultMessage straight to the response and return null.
                // Only the final branch returns a JsonPage.
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svrDownload = new LocalService(this, "SvrWareTranDC.download");
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svrDownload.dataOut();
            // Posted header values replace the downloaded ones. Header fields that were not posted
            // keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // Only the listed fields are copied from posted lines. Stored columns such as FBNo_,
            // FBIt_ or ClassCode_ keep their downloaded values.
            FieldDefs defs = new FieldDefs();
            List<String> list = null;
            boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
            if (isJiangShan) {
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_", "OriAmount_");
            } else {
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_");
            }
            for (String code : list)
                defs.add(code);
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ with no stored match stops the whole save before modify runs, so
                // none of the posted changes are kept.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (isJiangShan == false) {
                    // 运算金额
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
                }
            }

            // modify receives every stored line, including lines that were not posted, which go
            // back with their downloaded values.
            ServiceSign svr = FinanceServices.SvrWareTranDC.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }

            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Lists asset classes with a checkbox per row holding ClassCode_. The footer quantity, 1 by
     * default, and the chosen codes are posted by postPartCode with the DC document type.
     * appendBody reads each shopping item's part code as a ClassCode_, matching these checkbox
     * values.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);

        // 生成页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranDC", Lang.as("资产采购单"));
        header.addLeftMenu("FrmWareTranDC.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择资产资料"));

        // 生成页面工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 生成页面帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择资产资料添加资产采购单"));

        // 生成 footer
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // 数量
        new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        // 添加单据明细
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.DC.name()));

        // 生成 search
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranDC.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            {
                var formStyle = search.<SsrFormStyleDefault>defaultStyle();
                // search
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("资产名称"), "WareName_").autofocus(true)));
                // 折旧类别
                search.addBlock(formStyle.getString(Lang.as("折旧类别"), "ClassName_").toMap("", Lang.as("所有类别")).toMap(WareClassTool.getClassNameMap(this)));
                search.loadConfig(this);
            }

            // 从form中读取参数传给服务层
            search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Disable_ set to false is sent along with the form values to the class search.
            headIn.setValue("Disable_", false);
            ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 生成 grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择列
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("ClassCode_"));
            });
            var it = new ItField(grid);
            var classNameCol = new StringField(grid, Lang.as("折旧类别"), "ClassName_", 4);
            classNameCol.setShortName("");
            var wareNameCol = new StringField(grid, Lang.as("资产名称"), "WareName_", 4);
            var unitCol = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var stockCol = new DoubleField(grid, Lang.as("库存"), "Stock_");
            var useNumCol = new DoubleField(grid, Lang.as("使用"), "UseNum_");
            var unUseNumCol = new DoubleField(grid, Lang.as("未用"), "UnUseNum");

            // 手机端排版显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, classNameCol);
                grid.addLine().addItem(wareNameCol, unitCol).setTable(true);
                grid.addLine().addItem(stockCol, useNumCol).setTable(true);
                grid.addLine().addItem(unUseNumCol).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Adds one line per chosen asset class to the open order. The order and each class are looked
     * up, lines are appended with price and amount at zero, and the whole order is saved once. The
     * result, the line count and the messages are reported through sh, and the cart entry is
     * updated.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 如果没有传入有效的商品信息，则直接返回
        if (items.size() == 0)
            return;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
            // 获取资产采购单号
            String tbNo = buff.getString("tbNo");
            // The order number comes from the modify buffer. If modify was not opened in this
            // session, there is nothing to add to.
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到您的资产采购单号！"));
                return;
            }

            // 调用 服务，获取原资产采购单据资料
            ServiceSign svrDownload = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                sh.addMessage(svrDownload.message());
                return;
            }
            DataSet dsDC = svrDownload.dataOut();

            // 将选中的资产加入到采购表单中
            for (ShopRecord item : items) {
                String classCode = item.getPartCode();
                // 调用 service，将选中的资产资料返回
                ServiceSign svrSearch = FinanceServices.SvrWareClass.search.callLocal(this, DataRow.of("ClassCode_", classCode));
                if (svrSearch.isFail()) {
                    sh.addMessage(svrSearch.message());
                    return;
                }
                DataSet data = svrSearch.dataOut();

                // 数量转 int 类型
                int num = (int) item.getNum();

                // 往原单据中添加明细
                dsDC.append();
                dsDC.setValue("TBNo_", tbNo);
                // It_ takes the record number of the new row. For example, an order with 4 lines
                // gives the added line It_ 5.
                dsDC.setValue("It_", dsDC.recNo());
                dsDC.setValue("ClassCode_", data.getString("ClassCode_"));
                dsDC.setValue("Unit_", data.getString("Unit_"));
                dsDC.setValue("Num_", num);
                // Price and amount start at zero. The user sets the price in modify, and saveData
                // then works out the amount.
                dsDC.setValue("Price_", 0);
                dsDC.setValue("Final_", false);
                dsDC.setValue("Remark_", "");
                dsDC.setValue("OriAmount_", 0);
            }

            ServiceSign svrModify = FinanceServices.SvrWareTranDC.modify.callLocal(this, dsDC);
            if (svrModify.isFail()) {
                sh.addMessage(svrModify.message());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // The reported count is the total number of lines on the order after the addition, not
            // the number added.
            sh.setNum(dsDC.size());
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.DC, tbNo, dsDC.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 从请购单导入明细到采购单
    public IPage selectFromFB() {
        UICustomPage jspPage = new UICustomPage(this);

        // 生成页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranDC", Lang.as("资产采购单"));
        header.addLeftMenu("FrmWareTranDC.modify", Lang.as("修改资产采购单"));
        header.setPageTitle(Lang.as("从资产请购单导入"));

        // 生成页面工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 生成页面帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择资产请购单资料添加资产采购单"));

        // 生成 footer
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.FB.name(), TBType.DC.name()));

        // 静态搜索表单未读取参数的默认值
        // 生成 search
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.selectFromFB")) {

            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranDC.selectFromFB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectFromFB_search");

            {
                var formStyle = search.<SsrFormStyleDefault>defaultStyle();
                // search
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
                // 请购单号
                search.addBlock(formStyle.getString(Lang.as("请购单号"), "TBNo_").autofocus(true));
                // The FB* number and the default month-to-date range are set after the blocks are
                // added. Request values read below replace them.
                search.dataRow().setValue("TBNo_", "FB*");

                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
                search.loadConfig(this);
            }

            // 从form中读取参数传给服务层
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrWareTranDC.selectFromFB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 生成 grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择列
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s-%s\"/>", record.getString("TBNo_"), record.getString("It_"));
            });
            var it = new ItField(grid);
            new DateField(grid, Lang.as("请购日期"), "TBDate_");
            var tbNoCol = new StringField(grid, Lang.as("请购单号"), "TBNo_", 5);
            tbNoCol.setShortName("");
            tbNoCol.setAlign("center");
            var itCol = new StringField(grid, Lang.as("请购单序"), "It_", 3);
            itCol.setAlign("center");
            var wareNameCol = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
            var wareSpecCol = new StringField(grid, Lang.as("型号"), "WareSpec_", 8);
            var unitCol = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            var numCol = new DoubleField(grid, Lang.as("请购数量"), "Num_", 4);
            var waitBuyNumCol = new DoubleField(grid, Lang.as("待采购数量"), "WaitBuyNum", 4);
            var priceCol = new DoubleField(grid, Lang.as("单价"), "Price_", 2);

            // 手机端排版显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, tbNoCol);
                grid.addLine().addItem(itCol, wareNameCol).setTable(true);
                grid.addLine().addItem(wareSpecCol).setTable(true);
                grid.addLine().addItem(unitCol, numCol).setTable(true);
                grid.addLine().addItem(waitBuyNumCol, priceCol).setTable(true);
            }
        }
        return jspPage;
    }

    // 在选择好采购资产单据后，导入到采购表单中
    public void appendFromFB() {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
            // 从上一个选择产品界面获取选中的请购单明细序
            String[] products = getRequest().getParameterValues("products");
            // A missing or empty products parameter produces a JSON message and no change.
            if (products == null || products.length <= 0) {
                map.put("msg", Lang.as("请选择要导入的请购单明细"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 获取资产采购单号
            String dcNo = buff.getString("tbNo");
            // The order number must be set in the modify buffer, which happens when the user opens
            // the order in modify.
            if (dcNo.trim().isEmpty()) {
                map.put("msg", Lang.as("缓存出错，找不到您的资产采购单号！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 下载采购单
            ServiceSign svrDC = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", dcNo));
            if (svrDC.isFail()) {
                map.put("msg", svrDC.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            DataSet dataDC = svrDC.dataOut();

            // 准备导入请购单明细
            for (String k : products) {
                // The part before the first dash is the request number and the part after it is
                // the request line number, as written by the selectFromFB checkboxes.
                String[] temp = k.split("-");
                String tbNo = temp[0];
                String it = temp[1];

                // 获取请购单
                ServiceSign svrFB = FinanceServices.SvrWareTranDC.downloadFB.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
                // A request line that cannot be downloaded is logged and skipped. The other chosen
                // lines are still imported.
                if (svrFB.isFail()) {
                    log.error(svrFB.message());
                    continue;
                }
                DataRow fb = svrFB.dataOut().head();

                // 如果已经从该请购单明细导入，则弹出提示信息
                if (dataDC.locate("FBNo_;FBIt_", tbNo, it)) {
                    map.put("msg", String.format(Lang.as("请购单 %s-%s 不允许重复导入资产采购单"), tbNo, it));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 利用一条资产请购单记录，生成一条采购单明细记录
                dataDC.append();
                dataDC.setValue("CorpNo_", getCorpNo());
                dataDC.setValue("TBNo_", dcNo);
                dataDC.setValue("It_", dataDC.recNo());
                dataDC.setValue("ClassCode_", fb.getString("ClassCode_"));
                dataDC.setValue("WareCode_", fb.getString("WareCode_"));
                dataDC.setValue("WareSpec_", fb.getString("WareSpec_"));
                dataDC.setValue("Unit_", fb.getString("Unit_"));
                dataDC.setValue("AssetType_", fb.getString("AssetType_"));
                dataDC.setValue("DeprecationMethod_", fb.getString("DeprecationMethod_"));
                // 将本次可采购的待采购数量，写入采购单
                dataDC.setValue("Num_", fb.getDouble("Num_") - fb.getDouble("BuyNum_"));
                dataDC.setValue("Price_", fb.getDouble("Price_"));
                dataDC.setValue("OriAmount_", dataDC.getDouble("Num_") * fb.getDouble("Price_"));
                dataDC.setValue("Remark_", fb.getString("Remark_"));
                dataDC.setValue("Final_", false);
                dataDC.setValue("FBNo_", tbNo);//存入请购单记录
                dataDC.setValue("FBIt_", it);
            }

            // 调用services提交这次修改导入的记录
            ServiceSign svrModify = FinanceServices.SvrWareTranDC.modify.callLocal(this, dataDC);
            if (svrModify.isFail()) {
                map.put("msg", svrModify.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            //更新购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.DC, dcNo, dataDC.size());
            map.put("msg", Lang.as("单据明细导入成功"));
            map.put("num", dataDC.size());
            // The reply includes a rebuilt menu bar so the client can show the updated cart state.
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes the lines whose It_ values arrive as repeated it parameters, then saves the order
     * and prints a ResultMessage. It returns null because the response has already been written.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
            // 获取资产采购单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            // 调用 service 下载
            ServiceSign svrDownload = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsDC = svrDownload.dataOut();

            // 获取所有序
            String[] its = getRequest().getParameterValues("it");
            // With no it parameters, nothing is removed and modify is still called with the
            // unchanged order.
            if (its != null) {
                for (String it : its) {
                    // 根据序找到对应明细
                    if (dsDC.locate("It_", it)) {
                        // 删除选中的明细
                        dsDC.delete();
                    }
                }
            }

            // 调用 service 修改提交资产采购单到数据库
            ServiceSign svrModify = FinanceServices.SvrWareTranDC.modify.callLocal(this, dsDC);
            if (svrModify.isFail()) {
                rm.setMessage(svrModify.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(svrModify.isOk());
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * The order number comes from the tbNo request parameter set by the print link in modify. On
     * success TranDCReport writes the PDF to the response. On failure ExportPdf writes the service
     * message instead.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "SvrWareTranDC.getPrintData");
        if (svr.exec("TBNo_", tbNo)) {
            TranDCReport export = new TranDCReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Shows the header and lines of an order with a checkbox per line holding TBNo_ and It_ joined
     * by a dash. The chosen values are posted to createDCToAF to build an asset stock-in document.
     */
    public IPage createAF() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWareTranDC.modify", Lang.as("修改"));
        UIFooter footer = page.getFooter();
        // 主单资讯
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.createAF")) {
            // This page's own buffer keeps tbNo, so returning from a failed createDCToAF without a
            // tbNo parameter still finds the order.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return page;
            }
            page.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // 获取采购单主单
            ServiceSign svr = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the message goes into the modify buffer and the user is sent back to
            // modify with the same tbNo, where modify shows and clears it.
            if (svr.isFail()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
                    buff2.setValue("msg", svr.message());
                }
                return new RedirectPage(this, "FrmWareTranDC.modify").put("tbNo", tbNo);
            }
            UIFormVertical search = page.createForm();
            new StringField(search, Lang.as("单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
            new StringField(search, Lang.as("供应商"), "SupName_").setReadonly(true);
            new StringField(search, Lang.as("采购部门"), "DeptName_").setReadonly(true);
            new StringField(search, Lang.as("采购人员"), "UserName_").setReadonly(true);


            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            UIForm acform = new UIForm(page.getContent());
            acform.setId("form2");
            // 生成双层结构的 grid
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s-%s\"/>", record.getString("TBNo_"), record.getString("It_"));
            });
            var it = new ItField(grid);
            var linkCol = new TBLinkField(grid, Lang.as("单号"), "TBNo_", "It_");
            var wareNameCol = new StringField(grid, Lang.as("资产名称"), "WareName_", 4);
            var wareSpecCol = new StringField(grid, Lang.as("型号"), "WareSpec_", 4);
            var unitCol = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            var assetTypeCol = new StringField(grid, Lang.as("折旧类别"), "AssetType_", 3);
            var deprecationCol = new StringField(grid, Lang.as("折旧方法"), "DeprecationMethod_", 3);
            var afNumCol = new DoubleField(grid, Lang.as("进库数量"), "AFNum_");
            var numCol = new DoubleField(grid, Lang.as("数量"), "Num_");
            var priceCol = new DoubleField(grid, Lang.as("单价"), "Price_");
            var amountCol = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            AbstractGridLine line1 = grid.getLine(1); // 创建行
            new StringField(line1, "", "blank");
            var remarkCol = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            // As in modify, the remark cell spans every master column except the blank first one.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机端排版显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it);
                grid.addLine().addItem(linkCol);
                grid.addLine().addItem(wareNameCol, wareSpecCol).setTable(true);
                grid.addLine().addItem(unitCol, assetTypeCol).setTable(true);
                grid.addLine().addItem(deprecationCol, numCol).setTable(true);
                grid.addLine().addItem(afNumCol, priceCol).setTable(true);
                grid.addLine().addItem(amountCol, remarkCol).setTable(true);
            }
            footer.setCheckAllTargetId("items");
            // The footer submits form2, whose checkboxes are named items, to createDCToAF.
            footer.addButton(Lang.as("生成资产进库单"), "javascript:submitForm('form2','','FrmWareTranDC.createDCToAF')");
            // Shows a message left by createDCToAF after a failure, then clears it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Turns the chosen order lines into one asset stock-in document through
     * SvrWareTranAF.createDCToAF. On success it opens the new document in FrmWareTranAF.modify
     * with a one-shot message. On failure it returns to createAF with the message in that page's
     * buffer.
     */
    public IPage createDCToAF() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.createAF")) {
            // 页面获取采购单明细
            String[] items = getRequest().getParameterValues("items");
            // With nothing selected, the message goes into the createAF buffer and the redirect
            // carries no tbNo. createAF then takes the order number from its buffer.
            if (items == null || items.length <= 0) {
                buff.setValue("msg", Lang.as("请选择要导入的采购单明细"));
                return new RedirectPage(this, "FrmWareTranDC.createAF");
            }
            // The order number comes from the first item only, and every item adds its line
            // number. For example, DC001-1 and DC001-3 give its of 1,3, with a trailing comma.
            String tbNo = items[0].split("-")[0];
            String its = "";
            for (String item : items) {
                String[] parts = item.split("-");
                its = its + parts[1] + ",";
            }
            //调用services获取数据
            ServiceSign svr = FinanceServices.SvrWareTranAF.createDCToAF.callLocal(this, DataRow.of("TBNo_", tbNo, "Its_", its.substring(0, its.length() - 1)));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranDC.createAF");
            }
            //如果生成成功则跳转查看新生成的资产进库单资料
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranAF.modify")) {
                buff2.setValue("msg", Lang.as("生成资产进库单成功！"));
                return new RedirectPage(this, "FrmWareTranAF.modify").put("tbNo", svr.dataOut().head().getString("TBNo_"));
            }
        }
    }

    // 按功能名交由默认分派处理
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
