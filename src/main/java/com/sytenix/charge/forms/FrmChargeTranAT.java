/*
 * Runs the web pages for return-to-stock documents (还库单), which send requisitioned items back to
 * stock, by calling FinanceServices and rendering the results. The list page (execute) searches
 * documents, and appendHead creates an empty one and redirects to modify. modify loads one
 * document, applies a submitted status change, and renders its head and detail lines; saveData,
 * deleteBody and copyBUToAT then write the edited lines back through the modify service. impFromBU
 * lists requisition (BU) lines to pick, and its checkbox values in the form "number`line" are what
 * copyBUToAT parses. State moves between these requests through per-user MemoryBuffer entries:
 * "tbNo" is read from the "FrmChargeTranAT.modify" buffer by every detail action, and a "msg"
 * value is shown once after a redirect and then cleared.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranATReport;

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
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form under the FrmChargeManage module and requires the acc.tran.charge.at
 * permission. Prototype scope makes Spring build a new instance on each lookup, so request-bound
 * fields such as the user and request are not shared between calls.
 */
@Webform(module = "FrmChargeManage", name = "物品还库单", group = MenuGroupEnum.日常操作)
@Description("对已领用的物品进行还库处理")
@Permission("acc.tran.charge.at")
@Component
@Scope("prototype")
@LastModified(name = "Example Dev", date = "2024-04-16")
public class FrmChargeTranAT extends CustomForm {

    /**
     * Builds the list page: a search form with defaults of this month and the AT* number pattern,
     * one search-service call, then a card layout on phones or a grid elsewhere, plus any message
     * left in the buffer by appendHead.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine(Lang.as("物品还库单维护"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmChargeTranAT.appendHead");

        // The buffer is keyed by user and "FrmChargeTranAT". appendHead writes its failure "msg"
        // to the same key, so that error shows up here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranAT")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 建立查询表单
            DataRow formDef = new DataRow();
            // 还库日期 起
            formDef.setValue("TBDate_From", new FastDate().toMonthBof());
            // 还库日期 止
            formDef.setValue("TBDate_To", new FastDate());
            // 还库单号
            formDef.setValue("TBNo_", "AT*");
            // 还库状态
            formDef.setValue("Status_", "-2");

            // Binds the search form to the default row and the buffer. readAll below then lets
            // submitted values replace the defaults.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranAT");
            search.dataRow(formDef);
            search.buffer(buff);

            // 默认折叠
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and desktop use different template ids, so their customized search layouts are
            // stored separately.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 非手机端默认展开
            if (!this.isPhone()) {
                // On desktop, the optional fields start in the shown state instead of collapsed.
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault style1 = search.defaultStyle();
            // 搜索文字按钮
            search.addBlock(style1.getSearchTextButton().field("SearchText_").autofocus(true));
            // 单号
            search.addBlock(style1.getString(Lang.as("还库单号"), "TBNo_")).display(display);
            // 还库时间
            search.addBlock(style1.getDateRange(Lang.as("还库时间"), "TBDate_From", "TBDate_To")
                    // 日期格式校验
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    // 添加placeholder属性
                    .placeholder("yyyy-MM-dd").required(true)).fixed(search);
            // The department, worker or plate fields take a display flag, so they collapse
            // together on phones. The date range is fixed instead, because it is required.
            search.addBlock(style1.getCodeName(Lang.as("部门查询"), "DeptCode_", new String[]{"showDepartmentDialog"})).display(display);
            // Device operators search by licence plate with their own dialog. Everyone else
            // searches by the returning worker.
            if (DitengCommon.isQFDeviceOperator(this)) {
                // 设备操作员按车牌号查询
                search.addBlock(style1.getCodeName(Lang.as("车牌号"), "car_num_", new String[]{"showNumberPlateHrCodeDialog"})).display(display);
            } else {
                search.addBlock(style1.getCodeName(Lang.as("还库人"), "HCode_", new String[]{"showWorker"})).display(display);
            }
            // Status filter. Its default of "-2" comes from the formDef row above.
            search.addBlock(StatusField.get("Status_"));
            //配置customForm并加载
            search.loadConfig(this);
            // 读取用户提交的查询条件
            search.readAll(getRequest(), "submit");

            // 执行服务
            ServiceSign svr = FinanceServices.SvrChargeTranAT.search.callLocal(this, search.dataRow());
            // On a failed search, only the error message is rendered and no list is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get stacked card blocks and other clients get a column grid. Both read the
            // same dataOut rows.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style2 = chunk.defaultStyle();
                SsrChunkStyleCommon style3 = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // 序号
                block1.slot0(style2.getIt());
                // 单号
                block1.slot1(style3.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    // This supplier runs while each record renders, so dataOut.getString reads
                    // that record's TBNo_ and links to modify with it.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranAT.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // 第二行
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // 时间
                block2.slot0(style2.getRowString(Lang.as("还库时间"), "TBDate_"));
                // The second card row shows the plate (TransferCode_) for device operators,
                // matching the plate search field, and the worker name otherwise.
                if (DitengCommon.isQFDeviceOperator(this)) {
                    // 车牌号
                    block2.slot1(style2.getRowString(Lang.as("车牌号"), "TransferCode_"));
                } else {
                    // 还库人
                    block2.slot1(style2.getRowString(Lang.as("还库人"), "HrName_"));
                }

                // 第三行
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // 部门
                block3.slot0(style2.getRowString(Lang.as("部门"), "DeptName_"));
                // 金额
                block3.slot1(style3.getCustomRowString(Lang.as("金额"), "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));

                // 第四行
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // 备注
                block4.slot0(style2.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 创建视图对象
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // Gives the desktop grid its own template id, separate from the two search-form
                // ids above.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridDefaultStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle = new SsrGridStyleCommon();

                // 序号
                grid.addBlock(gridDefaultStyle.getIt());
                // 还库单号
                grid.addBlock(gridStyle.getTBNo(dataOut, Lang.as("还库单号"), "TBNo_", "Status_", 6, () -> {
                    // Same per-record link as the phone card: each row's number opens modify for
                    // that document.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranAT.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // 还库时间
                grid.addBlock(gridDefaultStyle.getDate(Lang.as("还库时间"), "TBDate_"));
                // 部门
                grid.addBlock(gridDefaultStyle.getString(Lang.as("部门"), "DeptName_", 4));
                // The grid column follows the same operator split as the search form: plate for
                // device operators, requisitioning person otherwise.
                if (DitengCommon.isQFDeviceOperator(this)) {
                    // 车牌号
                    grid.addBlock(gridDefaultStyle.getString(Lang.as("车牌号"), "TransferCode_", 4));
                } else {
                    // 领用人员
                    grid.addBlock(gridDefaultStyle.getString(Lang.as("领用人"), "HrName_", 4));
                }
                // 金额
                grid.addBlock(gridDefaultStyle.getString(Lang.as("金额"), "TOriAmount_", 4));
                // 备注
                grid.addBlock(gridDefaultStyle.getString(Lang.as("备注"), "Remark_", 10));
                //配置customGrid并加载
                grid.loadConfig(this);
            }

            // Flash message: it is shown once and then blanked in the buffer, so a refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates an empty document through the append service, passing an empty row. On failure the
     * message is parked in the list buffer and the user is sent back to execute to see it. On
     * success the user goes to modify with the new TBNo_ as the tbNo parameter.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranAT")) {
            ServiceSign svr = FinanceServices.SvrChargeTranAT.append.callLocal(this, new DataRow());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranAT");
            }
            // The new document number comes from the head of the append service's output.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmChargeTranAT.modify" + "?tbNo=" + tbNo);
        }
    }

    /**
     * Edit or view page for one document. It reads tbNo, applies any status button that was
     * pressed, reloads the document, and then shows buttons, editable columns and extra actions
     * according to Status_ (0 editable, 1 effective, -1 voided).
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranAT", Lang.as("还库单"));
        UIToolbar toolBar = jspPage.getToolBar();

        // This buffer key is shared with saveData, deleteBody and copyBUToAT, which read "tbNo"
        // from it without a request parameter. It also carries "msg" across the redirects back to
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranAT.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be loaded, so only a message is rendered.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("查询"));
            search.setCssClass("modify");
            search.setId("search");
            // Ties the page's waiting indicator to the search form's id set just above.
            jspPage.setSearchWaitingId(search.getId());

            // Status_ is kept as a hidden field so the page scripts can read it without showing
            // it.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // Device operators pick a plate from a read-only code/name field whose dialog fills
            // car_no_ and car_num_. The department is also read-only for them.
            if (DitengCommon.isQFDeviceOperator(this)) {
                // 设备操作员按车牌号登记
                CodeNameField fdcar = new CodeNameField(search, Lang.as("车牌号"), "car_no_");
                fdcar.setShowStar(true);
                fdcar.setReadonly(true);
                fdcar.setNameField("car_num_");
                fdcar.setPlaceholder(Lang.as("请点击获取车牌号"));
                fdcar.setDialog("showNumberPlateHrCodeDialog");
                new CodeNameField(search, Lang.as("还库部门"), "DeptCode_").setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
            } else {
                new CodeNameField(search, Lang.as("还库人员"), "HCode_").setNameField("HrName_").setDialog("showWorker").setPlaceholder(Lang.as("请点击选择获取员工"));
                new CodeNameField(search, Lang.as("还库部门"), "DeptCode_").setNameField("DeptName_").setReadonly(true);
            }
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            // Each button submits under the "status" field with its own value. Save and void are
            // plain "button" types driven by scripts: saveTran posts to saveData. Effective (1)
            // and revoke (0) submit the form, and their values are parsed below.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranAT.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // This first download makes sure the document exists before any status change. Its
            // result is replaced by the reload further down.
            ServiceSign svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 读取自定义查询
            ButtonField submit = search.readAll();
            // 修改状态
            if (submit != null) {
                // The button's data value is the target status, for example "1" for 生效.
                int updateStatus = Integer.valueOf(submit.getData());
                // Revoking (0) is always refused for this document type. The refusal text is
                // stored in the buffer and the page redirects to itself, so the message shows once
                // through the flash block below.
                if (updateStatus == 0) {
                    buff.setValue("msg", Lang.as("物品还库单不允许撤销，请重新登记领用单进行领用"));
                    return new RedirectPage(this, "FrmChargeTranAT.modify");
                }
                // Sends the new status with the document number. The message is then built from
                // the button's name, giving "单据生效成功！" on success or the failure reason from the
                // service.
                ServiceSign svr2 = FinanceServices.SvrChargeTranAT.update_status.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 由于更新了状态值，故而再装载
            ServiceSign svr3 = FinanceServices.SvrChargeTranAT.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();

            // 显示单头
            search.setRecord(dataOut.head());
            // 单据状态
            int status = dataOut.head().getInt("Status_");

            // The two script files come before the inline code that calls page_main, trPosition
            // and initTran.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            jspPage.addScriptCode(html -> {
                //对页面头部按钮状态设置
                html.println("page_main(%s);", status);
                //将表格中备注区域的对应的tr元素进行位置调换操作
                html.println("trPosition();");
                // Passes the user's TranAutoSave setting into initTran.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Button table by status: 0 keeps save, effective and void and drops revoke; 1 keeps
            // only revoke, which the check above then refuses; -1 drops all four.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改物品还库单"));
                // 撤销
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看物品还库单"));
                // 保存按钮
                search.getButtons().remove(bt0);
                // 生效按钮
                search.getButtons().remove(bt1);
                // 作废按钮
                search.getButtons().remove(bt2);
                // 已作废
                if (status == -1) {
                    // 撤回按钮
                    search.getButtons().remove(bt3);
                }
            }

            // 创建删除明细用的表单
            UIForm acform = new UIForm(jspPage.getContent());
            // Detail grid sits inside a form whose action is deleteBody, the endpoint the per-line
            // delete link names.
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranAT.deleteBody");
            // 创建表体表格
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // 设置较大的每页笔数，使明细一页显示
            grid.getPages().setPageSize(10000);
            // 是否序号商品
            new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");
            // 明细序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            // 名称
            StringField col1 = new StringField(grid, Lang.as("名称"), "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            // 规格
            StringField col2 = new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
            col2.setReadonly(true);
            // 还库数量
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
            // Quantity, warehouse and remark are editable only while status is 0. Name, spec,
            // unit, price and amount are always read-only, because saveData only takes Remark_,
            // Num_ and CWCode_.
            col4.setReadonly(status != 0);
            // 领用单位
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);
            // 领用单价
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "Price_");
            col5.setReadonly(true);
            // 金额
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            col6.setReadonly(true);
            // 仓别
            StringField col7 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            col7.setAlign("center").setReadonly(status != 0);
            // Clicking the warehouse cell calls selectPartCWCode with this column's field name,
            // "CWCode_".
            col7.setOnclick(String.format("selectPartCWCode(this,'%s')", col7.getField()));

            // 删除
            OperaField fdDelete = null;
            // The delete column exists only for editable documents. Otherwise fdDelete stays null,
            // which is why the phone layout below branches on status.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("刪除")).setShortName("");
                // Each delete link passes its row's It_ to deleteAlter with the deleteBody route.
                // deleteBody reads it back as the "it" request parameter.
                fdDelete.createUrl((ds, url) -> url.setSite(String.format("javascript:deleteAlter('FrmChargeTranAT.deleteBody',%s,'',deleteCall)", ds.getInt("It_"))));
            }

            // 操作2
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // The remark toggle targets a row id built from the record number, so record 3
            // switches "tr3_1".
            opera2.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            // 备注
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col12.setReadonly(status != 0);
            // 设置 备注 字段合并列数
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                if (status == 0) {
                    // On phones the fields are regrouped into stacked lines. The delete item is
                    // only added when it exists.
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // On desktop, a record's remark line is hidden when its Remark_ is empty, so only
                // lines with a remark take the extra row.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 脚注
            UIFooter footer = jspPage.getFooter();

            // 工具栏
            UISheetHelp sheetHelp = new UISheetHelp(toolBar);
            sheetHelp.addLine(Lang.as("维护还库单的内容"));

            // 合计区域
            if (dataOut.size() > 0) {
                UISheetLine sheet = new UISheetLine(toolBar);
                sheet.setCaption(Lang.as("合计"));
                // 计算合计信息
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                // 数量
                new StrongItem(sheet).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                // 金额
                new StrongItem(sheet).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            if (status == 0) {
                // The import link carries the department and the object code, which is the plate
                // for device operators and the worker code otherwise. impFromBU reads both back as
                // deptCode and objCode.
                String objCode = DitengCommon.isQFDeviceOperator(this) ? dataOut.head().getString("car_num_") : dataOut.head().getString("HCode_");
                String cosUrl = UrlRecord.builder("FrmChargeTranAT.impFromBU").put("deptCode", dataOut.head().getString("DeptCode_"))
                        .put("objCode", objCode).build().getUrl();
                footer.addButton(Lang.as("导入领用单"), cosUrl);
            }

            // 已生效可打印
            if (status == 1) {
                UISheetUrl sheetUrl = new UISheetUrl(toolBar);
                // 工具栏栏位标题
                sheetUrl.setCaption(Lang.as("相关操作"));
                UrlRecord url = sheetUrl.addUrl();
                url.setName(Lang.as("打印还库单"));
                url.setSite("FrmChargeTranAT.printPDF");
                url.putParam("tbNo", tbNo);
            }

            // Shows, once, a message left by the revoke refusal or by copyBUToAT's "添加成功".
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Drafts keep a shopping record with their current line count. Any other status
            // removes the record.
            if (status == 0) {
                shop.write(TBType.AT, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.AT, tbNo);
            }
        }

        return jspPage;
    }

    /**
     * Writes straight to the response and returns no page. The detail data comes from the
     * SvrChargeTranAU getDetailData service. On success TranATReport renders the PDF; on failure
     * ExportPdf writes the service's error message as the PDF content.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");

        ServiceSign svr = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            TranATReport export = new TranATReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.dataOut().message());
        }
    }

    /**
     * Pick list of requisition lines for the current document. It searches BU lines for the
     * department and object passed from modify, filtered with TB_ set to AT, and renders a
     * checkbox per line whose value copyBUToAT later parses.
     */
    public IPage impFromBU() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranAT", Lang.as("物品还库单"));
        header.addLeftMenu("FrmChargeTranAT.modify", Lang.as("修改还库单"));
        header.setPageTitle(Lang.as("从领用单导入"));

        UIFooter footer = jspPage.getFooter();
        // The select-all control targets the checkboxes named chkPartCode that the grid below
        // renders.
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));

        // 将勾选的领用明细加入还库单
        footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranAT.modify')[0])",
                TBType.BU.name(), TBType.AT.name()));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine(Lang.as("从领用单导入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranAT.impFromBU")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                //将表格中备注区域的对应的tr元素进行位置调换操作
                html.println("trPosition();");
            });
            // 建立查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("查询"));
            search.setAction("FrmChargeTranAT.impFromBU");
            // 上游传递过来参数设值
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            // 领用人员
            String objCode = jspPage.getValue(buff, "objCode");
            String hrName = "";
            // The worker name lookup only applies to non-operators. For device operators objCode
            // is a plate and is shown as it is.
            if (!DitengCommon.isQFDeviceOperator(this)) {
                BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(this, PhrEntity.class);
                hrName = findhrBatch.getOrDefault(PhrEntity::getName_, objCode);
            }

            AbstractField fdSupName = new StringField(search, Lang.as("部门"), "DeptName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), deplName);
            // The department name is also stored in this page's buffer under the DeptName field.
            buff.setValue(fdSupName.getField(), deplName);

            // 单据日期
            DateField fdDateFrom = new DateField(search, Lang.as("领用起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The requisition date range defaults to the first through the last day of the current
            // month.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());

            DateField fdDateTo = new DateField(search, Lang.as("领用截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());

            StringField fdTBNo_DA = new StringField(search, Lang.as("领用单号"), "TBNo_");
            search.current().setValue(fdTBNo_DA.getField(), "BU*");
            // 物品搜寻
            StringField fdSearchText = new StringField(search, Lang.as("物品搜寻"), "SearchText_");
            fdSearchText.setAutofocus(true);
            if (DitengCommon.isQFDeviceOperator(this)) {
                // 车牌号
                AbstractField hCodeName = new StringField(search, Lang.as("车牌号"), "HCodeName_").setReadonly(true);
                hCodeName.setValue(objCode);
            } else {
                // 领用人员
                AbstractField hCodeName = new StringField(search, Lang.as("领用人员"), "HCodeName_").setReadonly(true);
                hCodeName.setValue(hrName);
            }
            // 装入笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // Defaults to loading at most 500 lines. The field is a plain string field, so users
            // can type another value.
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            //加载来自用户的数值到当前表单
            search.readAll();

            // The service request is a copy of the search values plus TB_ set to "AT" and ObjCode_
            // set to the department/object code passed in.
            DataRow head = new DataRow();
            head.copyValues(search.current());
            // 领用类型标识为还库标识，在查询领用单明细时，需要进行过滤
            head.setValue("TB_", TBType.AT.name());
            // 领用对象
            head.setValue("ObjCode_", objCode);

            ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The grid is bound to the searched BU lines. Each column below reads the matching
            // field of the current line.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号生成字段
            ItField it = new ItField(grid);
            // 选择字段
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.setValue("selectField");
            select.createText(((ds, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", ds.getString("TBNo_"), ds.getInt("It_"))));
            // 领用单号
            StringField col1 = new StringField(grid, Lang.as("领用单号"), "TBNo_", 6);
            // 序号
            AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            // 名称
            StringField col3 = new StringField(grid, Lang.as("名称"), "Code_", 8);
            // The name column prints WareName_ and WareSpec_ joined by a comma instead of the
            // Code_ value.
            col3.setShortName("").createText((ds, html) -> html.println(ds.getString("WareName_") + "," + ds.getString("WareSpec_")));
            // 领用数量
            AbstractField col6 = new DoubleField(grid, Lang.as("领用数量"), "Num_");
            // 单价
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "Price_");
            // 金额
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            // 仓别
            StringField col12 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);

            // 第二行显示备注
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            // The master line here has nine fields (index, checkbox, number, line, name, quantity,
            // price, amount, warehouse), so the span set below works out to eight.
            new StringField(line, Lang.as("备注"), "Remark_", 12);
            // Here the remark spans the master line's columns less the one taken by the blank
            // cell.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phone layout puts the index, checkbox and name first, then pairs the remaining
            // columns in small tables.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col12).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                // On desktop, a remark line is shown only when that BU line has a non-empty
                // Remark_.
                grid.setBeforeOutput((tmp) -> {
                    tmp.setVisible(!"".equals(tmp.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    //执行保存操作
    public Object saveData() throws IOException {
        // Handles saveTran's post from modify: a JSON DataSet named "data" whose head and lines
        // are merged onto a fresh download of the document, with amounts recomputed, before the
        // whole set goes to the modify service. Early errors are written raw to the response with
        // null returned; the final result is a JsonPage.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranAT.modify")) {
            // The document number comes only from modify's buffer, so modify must have been opened
            // for this user first.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Submitted head values overwrite the downloaded head. Head fields that were not
            // submitted keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            // Only these three line fields are taken from the client. Price, ware and every other
            // column keep their server values.
            String[] defs = {"Remark_", "Num_", "CWCode_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by It_. A single unknown line number aborts the whole save
                // before anything is sent to the service.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // 重新计算原币金额
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // The modify service gets a new DataSet made of the merged head plus all downloaded
            // lines, including lines the client did not send.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // 执行服务
            ServiceSign svr = FinanceServices.SvrChargeTranAT.modify.callLocal(this, dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                // The "reload" data value on success lets the calling script refresh the page.
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    //执行删除操作
    public IPage deleteBody() throws IOException {
        // Removes the detail lines named by the "it" request parameters, then saves what remains
        // through the modify service. The result JSON is written to the response, and null is
        // returned because output is already done.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranAT.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            // Each value is an It_ from a delete link. Numbers that match no line are skipped, and
            // with no parameters at all the document is saved unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }
            // The service receives the downloaded head and the surviving lines as a full
            // replacement.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);

            // 执行服务
            ServiceSign svr2 = FinanceServices.SvrChargeTranAT.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                // A service failure returns the dialog page with the message instead of the JSON
                // result written on success.
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage copyBUToAT() throws IOException {
        // Appends the BU lines picked in impFromBU to the document held in modify's buffer, then
        // saves and updates the shopping record. The reply is JSON with "msg" (empty on success),
        // "num" (line count) and "menu" (rebuilt menu bar), written directly to the response.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranAT.modify")) {
            String tbNo = buff.getString("tbNo");

            // 读取当前单头数据
            ServiceSign svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.dataOut().message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            DataSet ds = svr1.dataOut();
            // 勾选的领用明细，格式为 单号`序号
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            for (String item : products) {
                String tbNoBU = item.split("`")[0];
                String tbNoBU_it = item.split("`")[1];
                // 读取BU数据
                DataRow head = new DataRow();
                head.setValue("TBNo_", tbNoBU);
                head.setValue("It_", tbNoBU_it);

                // The request carries both TBNo_ and It_ and reads the single BU line it returns.
                // Its WareCode_ and CWCode_ are used for the duplicate check.
                ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                DataSet data = svr.dataOut();
                String wareCode = data.getString("WareCode_");
                // BU仓别
                String cWCode = data.getString("CWCode_");

                // 调用服务
                ServiceSign svr2 = FinanceServices.SvrChargeClass.search.callLocal(this, DataRow.of("ClassCode_", data.getString("ClassCode_")));
                if (svr2.isFail()) {
                    map.put("msg", svr2.dataOut().message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                // 加入数据列
                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "Num_", "OriAmount_", "CWCode_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "Num_", "OriAmount_", "CWCode_"};

                // 数据合并的时候，需要判断物品仓库是否存在
                if (ds.locate("WareCode_;CWCode_", wareCode, cWCode)) {
                    map.put("msg", String.format(Lang.as("物品【 %s,%s】%s 仓别: %s 已存在！"), data.getString("WareName_"), data.getString("WareSpec_"), wareCode, cWCode));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }

                ds.append();
                // The source and target lists are identical, so each listed field is copied under
                // its own name.
                ds.copyRecord(data.current(), sourceFields, targetFields);
                // BU单号
                ds.setValue("BUNo_", tbNoBU).setValue("BUIt_", tbNoBU_it);
                // 单号
                ds.setValue("TBNo_", tbNo);
                // 序号
                ds.setValue("It_", ds.recNo());
                // 非末笔
                ds.setValue("Final_", false);

                // 不是序号商品还库数量直接使用BU的可用数量
                if (!svr2.dataOut().getBoolean("IsSerialNumber_")) {
                    ds.setValue("Num_", svr.dataOut().getDouble("UseNum_"));
                } else {
                    ds.setValue("Num_", 1);
                }
                // Amount is recomputed from the chosen quantity, for example UseNum_ 4 at price
                // 2.5 gives 10.0.
                ds.setValue("OriAmount_", ds.getDouble("Num_") * ds.getDouble("Price_"));
            }

            // 保存当前还库单到数据库
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            while (ds.fetch()) {
                dataIn.append();
                dataIn.copyRecord(ds.current());
            }

            ServiceSign svr2 = FinanceServices.SvrChargeTranAT.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                map.put("msg", svr2.dataOut().message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            // 将还库物品数写入购物车记录
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping record is set to the new line count, matching what modify writes for
            // drafts.
            shop.write(TBType.AT, tbNo, ds.size());
            map.put("msg", "");
            map.put("num", ds.size());
            // This message is left in modify's buffer, so the reloaded modify page shows it once.
            buff.setValue("msg", Lang.as("添加成功"));

            // 更新菜单
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            // The menu bar is rebuilt after the shopping record changes and sent back for the
            // client to refresh.
            map.put("menu", menuBar.buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
            return null;
        }
    }

    /**
     * Dispatches the requested function code through the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
