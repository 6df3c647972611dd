/*
 * Serves the web pages and endpoints for handover documents, which move items that one employee
 * has taken to another employee. execute lists documents that match a search. appendStep1 and
 * appendStep2 send the user twice through the SelectStaff picker, first for the giver and then for
 * the receiver. appendHead then creates the document header and redirects to modify. modify shows
 * one document, applies status button presses and offers the BU import; impFromBU lists
 * requisition lines to pick from. saveData, copyBUToRM and deleteBody each reload the stored
 * document, change it and send it back through SvrChargeTranRM.modify, and printPDF renders a
 * finished document. The steps share state through per-user MemoryBuffers: "FrmChargeTranRM" holds
 * hCode and a one-shot msg, and "FrmChargeTranRM.modify" holds the tbNo and msg that the later
 * endpoints read.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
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
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranRMReport;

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
 * The Spring prototype scope gives a fresh form object each time the bean is fetched, so request
 * state kept on the instance is not shared. The Permission code gates every entry point of the
 * class.
 */
@Webform(module = "FrmChargeManage", name = "物品交接单", group = MenuGroupEnum.日常操作)
@Description("将一位员工领用的物品交接给另一位员工")
@Permission("acc.tran.charge.rm")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-15")
public class FrmChargeTranRM extends CustomForm {

    /**
     * Builds the list page. It fills a search row with defaults, lets the request override them,
     * and passes the resulting row to SvrChargeTranRM.search. The result is shown as chunks on a
     * phone and as a grid elsewhere, and a pending msg from the buffer is shown once at the end.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 工具栏
        UIToolbar right = jspPage.getToolBar();
        // The help section in the toolbar holds only a one-line caption for this page.
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("物品交接单维护"));

        // 页脚
        UIFooter bottom = jspPage.getFooter();
        // 增加按钮
        bottom.addButton(Lang.as("增加"), "FrmChargeTranRM.appendStep1");

        // This buffer name is also used by appendStep2 and appendHead. That lets the hCode picked
        // in step 1 and any failure msg from appendHead reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM")) {
            // 清除匹配条件隐藏域
            jspPage.addScriptCode(html -> {
                // Emitted as page script on every list render, before the search form is built.
                html.println("clearNearHidden();");
            });

            // 查询条件
            DataRow current = new DataRow();
            // The defaults cover the first day of the current month to today. They are set before
            // readAll, so values submitted by the user replace them.
            current.setValue("TBDate_From", new FastDate().toMonthBof()); //默认查询范围：本月初~当前日
            current.setValue("TBDate_To", new FastDate());
            // The number pattern and status default are passed to the search service unchanged;
            // this form does not interpret them.
            current.setValue("TBNo_", "RM*");
            current.setValue("Status_", "-2");

            // search
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranRM");
            search.dataRow(current);
            search.buffer(buff);
            // Optional search blocks start hidden on a phone but can be switched on on a desktop.
            // A separate template id per device keeps the two layouts' saved settings apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("交接单号"), "TBNo_")).display(display);
            // The date range is the only fixed, required block. Each end must match a four-two-two
            // digit date such as 2024-01-31, or the form will not accept it.
            search.addBlock(style.getDateRange(Lang.as("交接时间"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getCodeName(Lang.as("交接部门"), "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("交接人"), "HCode_", new String[]{"showWorker"}))
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("接收人"), "TransferCode_", new String[]{"showWorker"}))
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("接收部门"), "TransferDept_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            search.addBlock(StatusField.get("Status_"));
            // loadConfig runs before readAll so that saved block settings are in place before the
            // request values are read into the row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 服务查询
            ServiceSign svr = FinanceServices.SvrChargeTranRM.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The layout switch uses the client's phone flag. Phone rows are stacked blocks of two
            // or three fields, and desktop rows are one grid line per document.
            if (getClient().isPhone()) {
                // 手机端
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style4.getIt());
                // The supplier reads TBNo_ from dataOut's current record, so when it runs during
                // rendering it yields the modify link of the row being drawn.
                block11.slot1(style5.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranRM.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style4.getString(Lang.as("交接部门"), "DeptName_"));
                block3.slot1(style4.getString(Lang.as("交接人"), "HrName_"));
                block3.slot2(style4.getString(Lang.as("接收部门"), "TransferDeptName"));
                
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style4.getString(Lang.as("接收人"), "transferName"));
                block4.slot1(style4.getString(Lang.as("交接时间"), "TBDate_"));
                // The amount is shown with String.valueOf on a double, so 12.5 renders as "12.5"
                // and 100 as "100.0", with no rounding or grouping.
                block4.slot2(style5.getCustomString(Lang.as("金额"), "TOriAmount_",
                        () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style4.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 桌面端
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(style2.getIt());
                // The number column links to modify with tbNo as a parameter, the same way the
                // phone layout does.
                grid.addBlock(style3.getTBNo(dataOut, Lang.as("交接单号"), "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranRM.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate(Lang.as("交接时间"), "TBDate_"));
                grid.addBlock(style2.getString(Lang.as("交接部门"), "DeptName_", 4));
                grid.addBlock(style2.getString(Lang.as("交接人"), "HrName_", 4));
                grid.addBlock(style2.getString(Lang.as("接收部门"), "TransferDeptName", 4));
                grid.addBlock(style2.getString(Lang.as("接收人"), "transferName", 4));
                grid.addBlock(style2.getString(Lang.as("金额"), "TOriAmount_", 4));
                grid.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));
                // Grid settings are loaded only on the desktop branch; the phone chunk layout uses
                // none.
                grid.loadConfig(this);
            }

            // 处理弹出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    //============================增加============================
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectStaff")) {
            buff.setValue("selectTarget", "FrmChargeTranRM.appendStep2");
            buff.setValue("proirPage", "FrmChargeTranRM");
            buff.setValue("selectTitle", Lang.as("第1步：选择交接人"));
        }
        return new RedirectPage(this, "SelectStaff");
    }

    /**
     * Step 2 receives the first pick as workerCode. It stores that giver as hCode in this form's
     * buffer, then points the picker at appendHead with a new title.
     */
    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM")) {
            // If the picker sent no workerCode, whatever getParameter returns is stored and only
            // shows up when appendHead creates the header.
            buff.setValue("hCode", getRequest().getParameter("workerCode"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectStaff")) {
            buff.setValue("selectTarget", "FrmChargeTranRM.appendHead");
            buff.setValue("proirPage", "FrmChargeTranRM");
            buff.setValue("selectTitle", Lang.as("第2步:选择接收人"));
        }
        return new RedirectPage(this, "SelectStaff");
    }

    /**
     * The final step. The giver comes from the buffer written in appendStep2 and the receiver from
     * this request's workerCode. The order of the steps matters: calling this directly leaves
     * hCode as whatever the buffer last held.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM")) {
            String hCode = buff.getString("hCode");
            String transferCode = getRequest().getParameter("workerCode");

            ServiceSign svr = FinanceServices.SvrChargeTranRM.appendHead.callLocal(this,
                    DataRow.of("HCode_", hCode, "TransferCode_", transferCode));
            // On failure the message is parked in the buffer, because the redirect loses this
            // request; execute shows it once and then clears it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranRM");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number is passed in the URL so that modify can open the document just
            // created.
            return new RedirectPage(this, "FrmChargeTranRM.modify?tbNo=" + tbNo);
        }
    }

    //============================修改============================
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranRM", Lang.as("交接单"));
        UIToolbar right = jspPage.getToolBar();

        // This buffer's tbNo is also read by saveData, copyBUToRM and deleteBody, so those
        // endpoints act on the document last opened here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM.modify")) {
            // The redirect after a refused revoke carries no tbNo, so this lookup has to be able
            // to find the number through the buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a number nothing can be loaded, and the page returns with only the message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            UIFormSearch search = jspPage.createSearch();

            search.setSearchTitle(Lang.as("查询"));
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // Status_ is kept as a hidden field so the script on the page can read the current
            // status.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单据单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            new StringField(search, Lang.as("交接部门"), "DeptName_", 4).setReadonly(true);
            new CodeNameField(search, Lang.as("交接人员"), "HCode_").setNameField("HrName_")
                    .setDialog("showWorker").setPlaceholder(Lang.as("请点击选择获取员工"));
            new StringField(search, Lang.as("接收部门"), "TransferDeptName", 4).setReadonly(true);
            // Starts as an empty set and is replaced by the reloaded document after any status
            // change has been applied.
            DataSet dataOut = new DataSet();
            new CodeNameField(search, Lang.as("接收人员"), "TransferCode_").setNameField("TransferCodeName_")
                    .setDialog("showWorker").setPlaceholder(Lang.as("请点击选择获取员工"));
            new OptionField(search, Lang.as("类别"), "Type_").put("0", Lang.as("杂项费用")).put("1", Lang.as("制造费用"))
                    .put("2", Lang.as("管理费用")).put("3", Lang.as("销售费用"));
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            //增加按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranRM.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 服务提取
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // 状态更新
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button's value is parsed as an int, for example "1" for Effective or "-1"
                // for Void.
                int updateStatus = Integer.valueOf(submit.getData());
                // A revoke request (0) is refused before any service call. The message goes to the
                // buffer and the page redirects to itself, where the msg block below shows it.
                if (updateStatus == 0) {
                    buff.setValue("msg", Lang.as("物品交接单不允许撤销，请重新登记领用单进行领用"));
                    return new RedirectPage(this, "FrmChargeTranRM.modify");
                } else {
                    // The status change goes to the service. The message reuses the button's name,
                    // so pressing Effective reports that action as succeeding or failing along
                    // with the service's reason.
                    ServiceSign svr2 = FinanceServices.SvrChargeTranRM.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }
            // 服务重新提取
            ServiceSign svr3 = FinanceServices.SvrChargeTranRM.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            // 更新ui
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head()); // 更新主单据ui
            // The reloaded status drives the rest of the page. With 0 the title is the edit title
            // and Revoke is removed. With any other value the title is the view title and Save,
            // Effective and Void are removed. With -1 Revoke is removed as well, leaving no
            // buttons.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // The page script gets the status and the user's auto-save interval from
                // TranAutoSave.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 修改页面处理
            if (status == 0) {
                header.setPageTitle(Lang.as("修改交接单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看交接单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The grid sits inside a form whose action is deleteBody, so the script's delete calls
            // post the line numbers there.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranRM.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the whole document's lines on a single grid page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center").setShortName("");
            StringField col1 = new StringField(grid, Lang.as("名称"), "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
            col2.setReadonly(true);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col4.setReadonly(true);
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "Price_");
            col5.setReadonly(true);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            col6.setReadonly(true);
            StringField col15 = new StringField(grid, Lang.as("领用单号"), "BUNo_", 6);
            col15.createText((record4, html) -> {
                String buNo = record4.getString("BUNo_");
                html.println("<a href=\"FrmChargeTranBU.modify?tbNo=%s\">%s-%s</a>", buNo,
                        buNo, record4.getInt("It_"));
            });

            // The delete column exists only for status 0. That is why the phone layout below
            // branches on status: fdDelete stays null otherwise.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("刪除")).setShortName("");
                fdDelete.createUrl((record4, url) -> {
                    // Each delete link passes the row's It_ to the page's deleteAlter script along
                    // with the deleteBody endpoint.
                    url.setSite(String.format("javascript:deleteAlter('FrmChargeTranRM.deleteBody',%s)",
                            record4.getInt("It_")));
                });
            }
            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // The toggle targets the element id tr<recNo>_1, so the row's record number links the
            // link to its remark line.
            opera2.createUrl((ds, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });
            // 备注line
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            // The remark can be edited only while the document is in status 0.
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // ui
            if (getClient().isPhone()) {
                if (status == 0) {
                    // On a phone the fields are regrouped into stacked lines, and the delete link
                    // is added only when the column exists.
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    // On a desktop, a line passed to this callback is shown only when the record's
                    // Remark_ is non-empty, which hides empty remark rows.
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 页脚
            UIFooter bottom = jspPage.getFooter();
            // 工具栏
            UISheetHelp section1 = new UISheetHelp(right);
            section1.addLine(Lang.as("维护物品交接单的内容"));
            // 合计
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(right);
                section3.setCaption(Lang.as("合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_"))
                        .setId("totalAmount");
            }
            // 导入按钮设置
            if (status == 0) {
                // The import button passes the document's department and giver to impFromBU. There
                // the department is used for a display name and the giver is sent to the search
                // service.
                bottom.addButton(Lang.as("导入领用单"), String.format("FrmChargeTranRM.impFromBU?deptCode=%s&hCode=%s",
                        dataOut.head().getString("DeptCode_"), dataOut.head().getString("HCode_")));
            }
            // Only an effective document (status 1) offers printing; the link opens printPDF in a
            // new tab.
            if (status == 1) {
                UISheetUrl section3_url = new UISheetUrl(right);
                section3_url.setCaption(Lang.as("相关操作"));
                UrlRecord url = section3_url.addUrl();
                url.setName(Lang.as("打印交接单"));
                url.setSite("FrmChargeTranRM.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            // 处理弹出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 加入购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // A document in status 0 is written to the shopping list with its line count; any
            // other status removes it from the list.
            if (status == 0) {
                shop.write(TBType.RM, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.RM, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Lists requisition lines from which the user picks rows to import into the current handover
     * document. The department and giver come from the buffer or from the request parameters set
     * by modify's import button. Each listed row gets a checkbox whose value names its requisition
     * number and line.
     */
    public IPage impFromBU() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranRM", Lang.as("物品交接单"));
        header.addLeftMenu("FrmChargeTranRM.modify", Lang.as("修改交接单"));
        header.setPageTitle(Lang.as("从领用单导入"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
        // The footer action gathers the checked chkPartCode values in page script, tagged with the
        // BU and RM types and modify as the page to return to.
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranRM.modify')[0])",
                        TBType.BU.name(), TBType.RM.name()));
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("从领用单导入"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeTranRM.impFromBU")) {
            
            // Emitted as page script before the search form is built.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });
            
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("查询"));
            search.setAction("FrmChargeTranRM.impFromBU");

            // The department and giver codes are turned into names only for the two read-only
            // fields; the department code itself is not sent to the service.
            String deptCode = jspPage.getValue(buff, "deptCode");
            var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            String hCode = jspPage.getValue(buff, "hCode");
            var findHrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            String hrName = findHrBatch.getOrDefault(PhrEntity::getName_, hCode);

            AbstractField fdSupName = new StringField(search, Lang.as("交接部门"), "DeptName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), deplName);
            // The department name is written to the buffer as well as to the current row, so the
            // read-only field keeps its value on later searches from this buffer-backed form.
            buff.setValue(fdSupName.getField(), deplName);
            DateField fdDateFrom = new DateField(search, Lang.as("领用起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The requisition date range defaults to the whole current month, first to last day,
            // unlike the list page, which stops at today. readAll later replaces it with submitted
            // values.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());
            DateField fdDateTo = new DateField(search, Lang.as("领用截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());
            StringField fdTBNo_DA = new StringField(search, Lang.as("领用单号"), "TBNo_");
            search.current().setValue(fdTBNo_DA.getField(), "BU*");
            StringField fdSearchText = new StringField(search, Lang.as("物品搜寻"), "SearchText_");
            fdSearchText.setAutofocus(true);
            AbstractField hCodeName = new StringField(search, Lang.as("交接人员"), "HCodeName_").setReadonly(true);
            hCodeName.setValue(hrName);
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // The row count defaults to 500 and is sent to the service as MaxRecord_.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The service input is the search row plus HCode_, which is not a field on the form,
            // so the giver is always sent even though the user cannot edit it.
            DataRow head = new DataRow();
            head.copyValues(search.current());
            head.setValue("HCode_", hCode);
            ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            select.setValue("selectField");
            // The checkbox value joins the requisition number and line with a backtick, for
            // example "X`2". That matches the split("`") that copyBUToRM applies to each products
            // entry.
            select.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", ds.getString("TBNo_"),
                        ds.getInt("It_"));
            });

            StringField col1 = new StringField(grid, Lang.as("领用单号"), "TBNo_", 6);
            AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, Lang.as("名称"), "Code_", 8);
            // The name column prints name and spec joined by a comma instead of the Code_ value it
            // is bound to.
            col3.setShortName("").createText((ds, html) -> {
                html.println(ds.getString("WareName_") + "," + ds.getString("WareSpec_"));
            });
            AbstractField col6 = new DoubleField(grid, Lang.as("领用数量"), "Num_");
            AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "Price_"); // 单价
            AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            // 备注line
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "Remark_", 12);
            // The remark line uses the same colspan rule as in modify, one less than the master
            // line's field count.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // ui
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * Saves edits to the document open in modify. The page script posts the changed head and lines
     * as JSON in the data parameter. Only Price_ and Remark_ are taken from each posted line, and
     * OriAmount_ is recomputed before the whole document is sent to SvrChargeTranRM.modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 提取保存到本地数据
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // If data is absent or malformed, the resulting behaviour is whatever DataSet.setJson does
        // with it; no check is made here.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeTranRM.modify")) {
            // 提取保存到缓存数据
            String tbNo = buff.getString("tbNo");
            // Early errors are written straight to the response and null is returned, while the
            // final result is returned as a JsonPage. Both paths carry a ResultMessage.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Every head field the client posts overwrites the stored head, so head edits depend
            // entirely on what the page script sends.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("Remark_");
            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted line must match a stored line by It_. The first unknown number stops
                // the save with nothing stored, and lines before it are not saved either.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recomputed from the stored quantity and the new price, so Num_ 3
                // at Price_ 2.5 becomes OriAmount_ 7.5. A client-sent amount is never used.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            // A fresh set is built from the head and every line, so the service receives the full
            // document and not only the posted rows.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            // 保存
            ServiceSign svr = FinanceServices.SvrChargeTranRM.modify.callLocal(this, dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                // The "reload" data tells the page script to refresh after a successful save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Appends chosen requisition lines to the document held in the modify buffer and saves it.
     * Each products entry is "requisitionNo`line", and all entries must come from one requisition,
     * which must also be the one any existing lines came from. A WareCode_ that is already present
     * is rejected. Every outcome is written as a JSON map, and null is returned.
     */
    public IPage copyBUToRM() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmChargeTranRM.modify")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.dataOut().message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            DataSet ds = svr1.dataOut();
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }
            String oldTbNoBU = "";
            for (String item : products) {
                // An entry without a backtick makes the [1] index throw, because no check is made
                // before the split.
                String tbNoBU = item.split("`")[0];
                String tbNoBU_it = item.split("`")[1];
                // 只允许第一次进入或者选中的其它明细与上一次相同
                if (!"".equals(oldTbNoBU) && !oldTbNoBU.equals(tbNoBU)) {
                    map.put("msg", Lang.as("只允许导入同一个领用单的明细！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                // 拉取数据
                DataRow head = new DataRow();
                head.setValue("TBNo_", tbNoBU);
                head.setValue("It_", tbNoBU_it);
                // The single requisition line is fetched by number and line through the same
                // search service impFromBU uses.
                ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                DataSet data = svr.dataOut();

                // The two arrays pair by position: the requisition's It_ and TBNo_ go into BUIt_
                // and BUNo_, and the other fields keep their names.
                String[] sourceFields = new String[] {
                    "WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "It_", "TBNo_", "Num_",
                    "OriAmount_"
                };
                String[] targetFields = new String[] {
                    "WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "BUIt_", "BUNo_", "Num_",
                    "OriAmount_"
                };

                // When the document already has lines, one of them must have come from this
                // requisition; otherwise the import is refused with the same single-requisition
                // message.
                if (!ds.eof() && !ds.locate("BUNo_", tbNoBU)) {
                    map.put("msg", Lang.as("只允许导入同一个领用单的明细！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                // 查重
                String wareCode = data.getString("WareCode_");
                // The duplicate check also sees lines appended earlier in this loop, so picking
                // the same item twice in one request fails at the second pick.
                if (ds.locate("WareCode_", wareCode)) {
                    map.put("msg", String.format(Lang.as("物品【 %s,%s】%s 已存在！"), data.getString("WareName_"),
                            data.getString("WareSpec_"), wareCode));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return null;
                }
                // 赋值到当前表
                ds.append();
                ds.copyRecord(data.current(), sourceFields, targetFields);
                ds.setValue("TBNo_", tbNo);
                // The new line's number is its record number, so after three existing lines the
                // first imported one gets It_ 4. Final_ starts false.
                ds.setValue("It_", ds.recNo());
                ds.setValue("Final_", false);
                oldTbNoBU = tbNoBU;
            }

            // 保存
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            // The lines are copied into a new set with the head, and that set is what the modify
            // service saves.
            while (ds.fetch()) {
                dataIn.append();
                dataIn.copyRecord(ds.current());
            }

            ServiceSign svr2 = FinanceServices.SvrChargeTranRM.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                map.put("msg", svr2.dataOut().message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return null;
            }

            // 加入购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping list entry is updated with the new line count only after a successful
            // save.
            shop.write(TBType.RM, tbNo, ds.size());

            // An empty msg signals success to the caller, and num and a rebuilt menu bar travel
            // with it. The success message goes to the buffer, so modify shows it on its next
            // render.
            map.put("msg", "");
            map.put("num", ds.size());
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));
            buff.setValue("msg", Lang.as("转入成功"));
            getResponse().getWriter().print(JsonTool.toJson(map));
            return null;
        }
    }

    /**
     * 打印交接单
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // 请求服务端获取交接单数据集
        ServiceSign svr = FinanceServices.SvrChargeTranRM.getDetailData.callLocal(this, DataRow.of("TBNo_", tbNo));
        // A failed fetch still produces a PDF, containing the error message instead of the
        // document; success renders an A4 report from the service data.
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.dataOut().message());
        } else {
            TranRMReport export = new TranRMReport(getResponse(), "A4");
            export.export(svr.dataOut());
        }
    }

    /**
     * Deletes lines, named by the it parameter values, from the document held in the modify
     * buffer, then saves the whole remaining document through SvrChargeTranRM.modify. A load
     * failure or a success is written as a ResultMessage with null returned; a save failure
     * instead returns the dialog page with the message.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeTranRM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 取得数据
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(false);
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            // 提交删除
            String[] its = getRequest().getParameterValues("it");
            // Numbers that match no line are skipped, and a request with no it values still saves
            // the document unchanged.
            if (its != null) {
                for (String it : its) {
                    // locate moves the cursor to the matching line, and delete removes that
                    // current line, so each number removes at most its first match.
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }
            // 保存删除
            DataSet dataIn = new DataSet();
            // The head and all remaining lines are copied into a new set, so the service receives
            // the document without the deleted lines.
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);

            ServiceSign svr2 = FinanceServices.SvrChargeTranRM.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // 返回json数据
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Dispatching of function ids is left to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
