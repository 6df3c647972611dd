/*
 * Serves the web pages for FY expense slips: a filtered list, an editor for one slip's head and
 * body lines, a wizard that creates a new slip, Excel import, exports, print routing and workflow
 * sign-off. Most data work goes through the TAppTranFY finance service calls (search_FY, download,
 * modify, append, update_status, updateFlowH_B). The form itself mainly builds pages or JSON
 * replies around their results. Pages share per-user MemoryBuffer entries. The "TFrmPaidFY.modify"
 * buffer holds the slip number under "tbNo" and a one-shot "msg" that the next render shows and
 * then clears. The "TFrmPaidFY.append" buffer carries the chosen department between wizard steps.
 * The body-editing routes each download the slip again and write the whole data set back through
 * modify.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranFYReport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes the container build a new instance each time the form is requested, so the
 * injected userList and anything set during a call are not carried into another call. The
 * "acc.data.input" permission here is the same code that execute and modify check through
 * PassportRecord.
 */
@Webform(module = "FrmChargeManage", name = "费用单登记", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, parent = "FrmChargeReimbursed", subname = "费用登记")
@Description(value = "用于登记各个部门的费用情况")
@Permission(value = "acc.data.input")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-15")
public class TFrmPaidFY extends CustomForm {

    /**
     * Used only by appendFY, to check that the handler name in an imported file matches the name
     * the system holds for that handler code.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the list page. A search row starts with defaults, the request is merged into it, and
     * search_FY is called with the result. The returned rows are drawn as card blocks on a phone
     * or as a grid elsewhere. Then a total, the related links and three export links are added.
     * The export links carry the search service id and export key, so the export routes receive
     * the same query the list ran.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        // 初始化页面内容
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        // 页脚布局
        UIFooter footer = jspPage.getFooter();
        // The "增加单据" footer button appears only for users with append rights on acc.data.input. It
        // starts the appendStep1 wizard.
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmPaidFY.appendStep1");
        }
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 工具栏-帮助
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于登记各个部门的费用情况"));

        // This per-user "TFrmPaidFY" buffer is handed to the search form and is also read at the
        // end for a one-shot "msg". The try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // These are only starting values: both date ranges default to today and the status
            // filter to "-2". The readAll call below overwrites them with whatever the request or
            // the buffer supplies.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("DueDate_From", new FastDate());
            current.setValue("DueDate_To", new FastDate());
            current.setValue("Status_", "-2");

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidFY");
            search.dataRow(current);
            search.buffer(buff);
            // On a phone the extra filter blocks are hidden by default. Elsewhere they use the
            // selectable mode. Each device kind also gets its own template id, so a saved search
            // layout on one does not affect the other.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(
                    style.getDateRange(Lang.as("付款日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd")).fixed(search);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap));
            search.addBlock(
                    style.getDateRange(Lang.as("应付日期"), "DueDate_From", "DueDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd")).fixed(search);
            search.addBlock(
                    style.getString(Lang.as("金额范围"), "OriAmount").placeholder(Lang.as("起始金额 ~ 截止金额")))
                    .display(display);
            search.addBlock(
                    style.getCodeName(Lang.as("收款对象"), "DeptCode_", "showDepartmentDialog"))
                    .display(display);
            search.addBlock(style.getString(Lang.as("付款账户"), "BankName_")
                    .dialog("showsaBankNameDialog")).display(display);
            search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            search.addBlock(
                    style.getCodeName(Lang.as("会计科目"), "AccCode_", "showAccountEditDialog"))
                    .display(display);
            search.loadConfig(this);

            // Merges request values into the form's row when the form was submitted through
            // "submit". Without a submission, the defaults above and any buffered values stay in
            // place.
            search.readAll(getRequest(), "submit");

            // The filters are copied into a separate row, so adding TB_ and the split amount
            // bounds does not change the row the form displays.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.FY.name());

            // The amount range is typed as "from ~ to". For example, "100 ~ 500" splits into "100
            // " and " 500", which are trimmed to "100" and "500". Input like "100" or "100~"
            // yields a single element, because split drops trailing empty strings, so no bounds
            // are sent. Input like "~500" sends an empty From and a To of "500".
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }

            // If the search fails, the page is returned with only the message. The list, totals
            // and toolbar links below are not built.
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                // 数据列表块区
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                {
                    block1.slot0(chunkStyle.getIt());
                    // The link supplier reads TBNo_ from dataOut's current record, so it has to
                    // run while the chunk is positioned on the row being drawn. Every card then
                    // links to modify for its own slip.
                    block1.slot1(commonStyle.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPaidFY.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                {
                    block3.slot0(chunkStyle.getString(Lang.as("付款日期"), "TBDate_"));
                    block3.slot1(chunkStyle.getString(Lang.as("应付日期"), "DueDate_"));
                    block3.slot2(chunkStyle.getString(Lang.as("收款对象"), "DeptName"));
                }
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                {
                    block4.slot0(chunkStyle.getString(Lang.as("付款账户"), "BankName_"));
                    block4.slot1(chunkStyle.getString(Lang.as("会计科目"), "AccName_"));
                    block4.slot2(commonStyle.getCustomString(Lang.as("金额"), "OriAmount_",
                            () -> String.valueOf(dataOut.getDouble("OriAmount_", -2))));
                }
            } else {
                // On larger screens a DataGrid is used. Its first line holds the columns, and two
                // extra lines per record hold the remark and the sign-off progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                col1.setShortName("");
                // Each slip number links to TFrmPaidFY.modify with the number as the tbNo
                // parameter. The modify page reads it from that parameter.
                col1.createUrl((dataRow, url) -> {
                    url.setSite("TFrmPaidFY.modify");
                    url.putParam("tbNo", dataRow.getString("TBNo_"));
                });
                DateField fdTBDate = new DateField(grid, Lang.as("付款日期"), "TBDate_");

                DateField fdDueDate = new DateField(grid, Lang.as("应付日期"), "DueDate_");

                UserField fdAppUser = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName_");

                StringField fdDeptName = new StringField(grid, Lang.as("收款对象"), "DeptName", 6);

                StringField fdAccname = new StringField(grid, Lang.as("付款账户"), "BankName_", 6);

                StringField fdAccCode = new StringField(grid, Lang.as("会计科目"), "AccName_", 6);

                DoubleField fdamount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

                DoubleField fdprintTimes = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);

                DateTimeField fdUpdateDate = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                StringField fdManageNo = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);

                // 备注操作按钮
                OperaField opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setField("opera");
                opera.setValue(Lang.as("备注"));
                opera.setName(Lang.as("备注"));
                opera.setShortName("");
                // The 备注 link toggles the record's first extra line by id. For the third record,
                // recNo is 3, so the link calls displaySwitchID('tr3_1').
                opera.createUrl((row, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo()));
                });

                // Each extra line starts with an empty "blank" cell, so its text sits after the
                // first column. Cell 1, the text cell, then spans the remaining width through the
                // colspan set further down.
                AbstractGridLine line1 = grid.getLine(1);
                StringField fdblank1 = new StringField(line1, "", "blank");
                StringField fdRemark = new StringField(line1, Lang.as("备注"), "Remark_", 2);

                AbstractGridLine line2 = grid.getLine(2);
                StringField fdblank2 = new StringField(line2, "", "blank");
                StringField fdCheckRecord = new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2);
                fdCheckRecord.setReadonly(true);

                // The update time and management number columns are passed to the column manager
                // as the adjustable columns. Together with the settings saved under "TFrmPaidFY",
                // this decides which columns are shown.
                List<AbstractField> items = new ArrayList<>();
                items.add(fdUpdateDate);
                items.add(fdManageNo);

                // 加载自定义字段
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPaidFY", items, true);

                // An extra line is told apart by the text of its field list. A line mentioning
                // Remark_ is the remark line and shows only when the record's remark is non-empty.
                // Any other line is treated as the sign-off line and shows only when CheckRecord
                // is non-empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // The span of the extra lines is the master line's field count minus this counter.
                // The counter starts at 2 and grows by one for each hidden custom column. For
                // example, with 14 master fields and one hidden column, i becomes 3 and each text
                // cell spans 11 columns.
                int i = 2;
                // 每隐藏一个自定义列，备注行的合并跨度随之减少
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible()) {
                        i++;
                    }
                }

                // Both extra lines get the same span, so the remark row and the sign-off row line
                // up under the master row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // Totals OriAmount_ over every row the search returned. Rows of 100 and 250.5, for
            // example, give 350.5 under 总金额.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            // 显示合计金额
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(sum.getDouble("OriAmount_"));

            // 工具栏-相关操作
            UISheetUrl section3 = new UISheetUrl(toolbar);
            Plugins.attachMenu(this, section3, "execute");
            // The grid customisation link appears only off the phone, matching the fact that only
            // the grid branch loads custom column settings.
            if (!getClient().isPhone()) {
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("表格自定义"));
                url.setSite("TFrmPaidFY.setCustomGrid");
            }
            // 导入费用单 opens importExcel. That page both serves the template and takes uploaded
            // files.
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导入费用单"));
            url.setSite("TFrmPaidFY.importExcel");

            // 工具栏-导出
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // All three export links pass the list's service id and export key. export and
            // exportTranDetail queue under their own route names. exportDetail also sets
            // TAppTranFY.download as the download service.
            UrlRecord exportUrl = section4.addUrl();
            exportUrl.setName(Lang.as("导出费用单"));
            exportUrl.setSite("TFrmPaidFY.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            UrlRecord exportUrl2 = section4.addUrl();
            exportUrl2.setName(Lang.as("导出费用明细(旧)"));
            exportUrl2.setSite("TFrmPaidFY.exportDetail");
            exportUrl2.putParam("service", svr.id());
            exportUrl2.putParam("exportKey", svr.getExportKey());

            UrlRecord exportUrl3 = section4.addUrl();
            exportUrl3.setName(Lang.as("导出费用明细(新)"));
            exportUrl3.setSite("TFrmPaidFY.exportTranDetail");
            exportUrl3.putParam("service", svr.id());
            exportUrl3.putParam("exportKey", svr.getExportKey());

            // A message left in this buffer by an earlier step is shown once and then blanked, so
            // reloading the list does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows one slip. On a submit, it first applies the pressed button's action: a save, a status
     * change or a workflow step. It then downloads the slip again, so the page always reflects
     * stored data. Which buttons, editable cells, delete links and toolbar links appear depends on
     * the status that results.
     */
    public IPage modify() {
        // 初始化页面内容
        UICustomPage jspPage = new UICustomPage(this);
        // 页眉布局
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidFY", Lang.as("费用单"));
        // 页脚布局
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
            // The slip number comes from the request or from this buffer through getValue.
            // saveData, appendBody and deleteBody later read the same "tbNo" key from this buffer.
            // When no number is found, the page stops with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的费用单单号！"));
                return jspPage;
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/TFrmPaidFY_modify.js");
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // This first download supplies the current status, which decides bt3's value. It also
            // gives the save branch a data set to write back.
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 初始化单头字段
            initHeadFields(search);
            // 保存按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Typed as a plain button, so clicking it does not submit the search form. saveTran
            // receives the TFrmPaidFY.saveData route instead.
            bt0.setType("button").setOnclick("saveTran('TFrmPaidFY.saveData',this)");
            // 生效按钮
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            // Each status button's value is a TBStatusEnum ordinal. The submit handling below
            // reads that value back as the status to apply.
            bt1.setOnclick("updateStatus()");
            // 作废按钮
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销按钮
            ButtonField bt3;
            // The revoke button carries the ordinal of 已送签 when the slip is in signing, which
            // sends it down the updateFlowH_B branch. Otherwise it carries 未生效, so update_status
            // moves the slip back to draft.
            if (dataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        String.valueOf(TBStatusEnum.未生效.ordinal()));
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Returns the button whose value was submitted, or null on a plain view.
            ButtonField submit = search.readAll();

            if (submit != null) {
                // 按钮的值与TBStatusEnum中的序号保持一致，当成状态变量来用
                int updateStatus = "save".equals(submit.getData()) ? dataOut.head().getInt("Status_")
                        : Integer.valueOf(submit.getData());

                // Save copies the edited head fields over the downloaded head and writes the whole
                // slip through modify. On success, the head the service returns replaces the local
                // one.
                if ("save".equals(submit.getData())) {
                    //保存单头信息
                    dataOut.head().copyValues(search.current());

                    ServiceSign saveSvc = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
                    if (saveSvc.isFail()) {
                        jspPage.setMessage(saveSvc.message());
                    } else {
                        jspPage.setMessage(Lang.as("保存成功!"));
                        dataOut.head().copyValues(saveSvc.dataOut().head());
                    }
                } else if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    LocalService flowSvc = new LocalService(this, FinanceServices.TAppTranFY.updateFlowH_B.id());
                    flowSvc.dataIn().head().setValue("TBNo_", tbNo);
                    if (!flowSvc.exec()) {
                        // 失败时恢复原状态
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), flowSvc.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    // Other status changes go through update_status with the target ordinal and
                    // slip number.
                    LocalService statusSvc = new LocalService(this, FinanceServices.TAppTranFY.update_status.id());
                    DataRow statusHeadIn = statusSvc.dataIn().head();
                    statusHeadIn.setValue("Status_", updateStatus);
                    statusHeadIn.setValue("TBNo_", tbNo);
                    if (!statusSvc.exec()) {
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), statusSvc.message()));
                    } else {
                        // When the service reply carries WorkFlow_, the slip has entered signing.
                        // The success text is left in the buffer and the browser is redirected to
                        // modify, so the page reloads in signing mode and shows the text once.
                        if (statusSvc.dataOut().head().hasValue("WorkFlow_")){
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "TFrmPaidFY.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // A second download runs after any action, so the status, totals and body lines shown
            // come from the service rather than from local changes. Its result replaces the first
            // data set.
            LocalService downloadSvc = new LocalService(this, FinanceServices.TAppTranFY.download.id());
            DataRow downloadHeadIn = downloadSvc.dataIn().head();
            downloadHeadIn.setValue("TBNo_", tbNo);
            downloadHeadIn.setValue("TB_", TBType.FY.name());
            if (!downloadSvc.exec()) {
                jspPage.setMessage(downloadSvc.message());
                return jspPage;
            }

            dataOut = downloadSvc.dataOut();
            search.setRecord(dataOut.head());
            // The status is read after setRecord, so it reflects the freshly downloaded head. It
            // drives every branch that follows.
            TBStatusEnum status = search.current().getEnum("Status_", TBStatusEnum.class);

            // page_main receives the status ordinal. initTran receives the autosave interval from
            // the TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 未生效时可增加单身
            if (status == TBStatusEnum.未生效) {
                footer.addButton(Lang.as("增加"), "javascript:appendFY()");
            }

            // 按照状态应用不同的界面模版
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改费用单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看费用单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            //表单对象，用以保存下方界面的参数
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            if (status == TBStatusEnum.已送签) {
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
            }

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size of 10000 keeps all body lines of a slip on one page.
            grid.getPages().setPageSize(10000);

            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            // 摘要
            StringField col1 = new StringField(grid, Lang.as("摘要"), "Subject_", 20);
            // The subject, amount and remark cells are editable only while the slip is a draft.
            col1.setReadonly(status != TBStatusEnum.未生效);

            // 金额
            DoubleField col2 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            col2.setReadonly(status != TBStatusEnum.未生效);

            // 备注
            StringField col3 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            col3.setReadonly(status != TBStatusEnum.未生效);

            // 删除
            OperaField fdDelete = null;
            // The delete column exists only for drafts. Each link calls deleteAlter with the
            // TFrmPaidFY.deleteBody route and the line's It_. For other statuses fdDelete stays
            // null, and the phone layout below leaves it out.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((row, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmPaidFY.deleteBody',%s)",
                            row.getInt("It_")));
                });
            }
            // On a phone, each cell is drawn as its own input. The role attribute names the field,
            // and data-amount_ holds a small JSON such as {"It_":"3"} that identifies the line for
            // onGridEdit_phone.
            if (getClient().isPhone()) {
                col1.createText((row, html) -> {
                    String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", row.getString("It_"));
                    // Subject and remark text pass through escapeHtml, so quotes and angle
                    // brackets in stored text cannot end the value attribute early.
                    html.println(input, escapeHtml(row.getString("Subject_")), JsonTool.toJson(map));
                });
                col2.createText((row, html) -> {
                    String input = "<input type='text' role='OriAmount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", row.getString("It_"));
                    html.println(input, row.getDouble("OriAmount_"), JsonTool.toJson(map));
                });
                col3.createText((row, html) -> {
                    // The doubled percent sign survives the format as "width: 50%". A single one
                    // would be read as a format specifier.
                    String input = "<input type='text' role='Remark_' style='width: 50%%' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", row.getString("It_"));
                    html.println(input, escapeHtml(row.getString("Remark_")), JsonTool.toJson(map));
                });
                // Each record takes three phone lines: number, subject and, for drafts, delete;
                // then amount; then remark.
                if (status == TBStatusEnum.未生效) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3);
            }

            // 待签核的项次
            String flowIt = this.getRequest().getParameter("flowIt");

            if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                // 工作流按鈕
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmPaidFY.check");
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Totals the body amounts of the reloaded slip. The total element gets the id
            // "totalAmount".
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // 显示合计金额
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(sum.getDouble("OriAmount_"))
                    .setId("totalAmount");

            // 工具栏-相关操作
            if (dataOut.size() > 0) {
                UISheetUrl section = new UISheetUrl(toolbar);

                UrlRecord url = section.addUrl();
                url.setName(Lang.as("打印报表"));
                url.setSite("TFrmPaidFY.sendPrint");
                url.putParam("tbNo", tbNo);

                // 传入单据状态，打印前判断是否已生效
                url.putParam("status", dataOut.head().getString("Status_"));
                url.putParam("tb", TBType.FY.name());
                url.putParam("class", "TExportPaidFY");
                url.putParam("printClassName", "TRptPaidFY");

                PassportRecord ps = new PassportRecord(this, "acc.data.input");

                // Only an effective slip, viewed by a user with execute rights, gets a voucher
                // link. Without ToAccNo_, the link goes to the source-record page for this slip,
                // using its date as both ends of the range. With ToAccNo_ "AB01", for example, it
                // opens voucher "AB01-1".
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord urlRecord = FinanceTools2.FrmSourceRecordsUrl(TBType.FY.name(),
                                tbNo, tbDate, tbDate);
                        section.addUrl(urlRecord);
                    } else {
                        UrlRecord url2 = section.addUrl();
                        url2.setName(Lang.as("查看会计凭证"));
                        url2.setSite("TFrmAccBook.modify");
                        url2.putParam("tbNo", String.format("%s-1", accNo));
                        url2.setTarget("TFrmAccBook.modify");
                    }
                }
                if (status == TBStatusEnum.已送签) {
                    section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format(
                            "javascript:showFlowRecord('%s')", tbNo));
                }
            }

            // Shows, once, the message an earlier redirect left in this buffer, such as the text
            // saved after sending for signing.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 增加单据金额
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='TFrmPaidFY.appendBody'>");
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            // 填写签核备注
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmPaidFY.check\")'>%s</button>",
                        Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 签核完成后的提示页面
            UICustomPage alertPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (alertPage != null) {
                return alertPage;
            }
            return jspPage;
        }
    }

    /**
     * Fetches detail data for the slip named in the tbNo parameter with FTB_ set to FY. On
     * success, it writes a PDF built by TranFYReport to the response. On failure, it writes the
     * service message as a PDF instead.
     */
    public void exportPdf() throws DocumentException, IOException {
        final String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        if (svr.exec("TBNo_", tbNo, "FTB_", TBType.FY.name())) {
            TranFYReport export = new TranFYReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Defines the head fields of the modify form, in display order. TB_ is fixed to FY and hidden,
     * and Status_ is hidden, so both still travel with readAll. Department, bank, item, amount and
     * the audit users are read-only, so of these only the account, handler, remark and management
     * number can be edited. The handler's name field is SellsName_.
     */
    public void initHeadFields(UIFormHorizontal search) {
        new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.FY.name()).setHidden(true);
        // 隐藏单据状态
        new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
        // 单据编号只读
        new StringField(search, Lang.as("费用单号"), "TBNo_").setReadonly(true);
        // 应付日期
        new DateField(search, Lang.as("应付日期"), "DueDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        // 付款日期
        new DateField(search, Lang.as("付款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

        CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("收款对象"), "DeptCode_");
        fdDeptCode.setNameField("DeptName").setDialog("showDepartmentDialog").setReadonly(true);

        StringField fdBankName = new StringField(search, Lang.as("付款账户"), "BankName_");
        fdBankName.setReadonly(true);
        fdBankName.setDialog("showsaBankNameDialog");

        CodeNameField fdAccCode = new CodeNameField(search, Lang.as("会计科目"), "AccCode_");
        fdAccCode.setNameField("AccName_").setDialog("showAccountEditDialog");

        CodeNameField fdAccCodeEnter = new CodeNameField(search, Lang.as("项目名称"), "ItemCode_");
        fdAccCodeEnter.setNameField("ItemName_");
        fdAccCodeEnter.setDialog(DialogConfig.accountingItemDialog());
        fdAccCodeEnter.setReadonly(true);

        //金额
        DoubleField fdAmount = new DoubleField(search, Lang.as("金额"), "OriAmount_");
        fdAmount.setReadonly(true);

        CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "SalesCode_");
        fdSalesCode.setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());

        StringField fdRemarkH = new StringField(search, Lang.as("备注"), "Remark_");

        StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");

        UserField fdUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
        fdUser.setReadonly(true);

        UserField fdAppUser = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
        fdAppUser.setReadonly(true);
    }

    // 添加单身
    public IPage appendBody() throws DataValidateException {
        // 初始化页面内容
        UICustomPage jspPage = new UICustomPage(this);

        // Downloads the slip whose number modify left in the buffer and appends one body line. The
        // line's It_ is its record number, so a slip with three lines gets 4. The whole set is
        // then saved through modify. A save failure is thrown as a DataValidateException; on
        // success the browser is redirected back to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到费用单号！"), "".equals(tbNo));
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            dataOut.append();
            dataOut.setValue("It_", dataOut.recNo());
            // 金额
            dataOut.setValue("OriAmount_", Utils.strToDoubleDef(this.getRequest().getParameter("amount"), 0.0));
            dataOut.setValue("Final_", false);

            ServiceSign saveSvc = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (saveSvc.isFail()) {
                throw new DataValidateException(saveSvc.message());
            } else {
                jspPage.setMessage(Lang.as("保存成功!"));
                dataOut.head().copyValues(saveSvc.dataOut().head());
                return new RedirectPage(this, "TFrmPaidFY.modify");

            }
        }
    }

    // 删除单身
    public IPage deleteBody() throws IOException, DataValidateException {
        // 初始化页面内容
        JspPageDialog jspPage = new JspPageDialog(this);

        // Answers an AJAX call with a ResultMessage written as the response body, so the method
        // returns null. The slip is downloaded again, the line whose It_ matches the "it"
        // parameter is removed, and the set is saved. When no line matches, the unchanged set is
        // saved and success is still reported.
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到费用单号！"), "".equals(tbNo));
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //更新数据明细表
            DataSet dataOut = svr.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            ServiceSign saveSvc = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (saveSvc.isFail()) {
                rm.setMessage(saveSvc.message());
            } else {
                rm.setMessage(Lang.as("删除成功!"));
                rm.setResult(true);
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Takes the edited grid as JSON in the "data" parameter and applies it to a fresh download of
     * the buffered slip. The reply is a ResultMessage printed to the response, so the method
     * returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;

        // The slip number is read straight from the modify buffer, so this route relies on modify
        // having been opened for the slip first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }
        ServiceSign downloadSvc = FinanceServices.TAppTranFY.download.callLocal(this,
                DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
        if (downloadSvc.isFail()) {
            rm.setMessage(downloadSvc.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = downloadSvc.dataOut();
        // All head values from the posted JSON overwrite the downloaded head. Body lines are
        // limited to the four fields listed next.
        dataOut.head().copyValues(dataSet.head());
        FieldDefs defs = new FieldDefs();
        // Only It_, Subject_, OriAmount_ and Remark_ are copied per line. Other stored line
        // fields, such as Final_, keep their downloaded values.
        for (String code : Arrays.asList("It_", "Subject_", "OriAmount_", "Remark_")) {
            defs.add(code);
        }

        // 依据项次按行批量更新
        while (dataSet.fetch()) {
            if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                dataOut.copyRecord(dataSet.current(), defs);
            } else {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 保存數據
        ServiceSign saveSvc = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
        if (saveSvc.isFail()) {
            rm.setMessage(saveSvc.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    // 表头新增
    public IPage appendStep1() {
        // The append buffer is cleared, so no department from an earlier, unfinished wizard
        // reaches appendHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.append")) {
            buff.clear();
        }

        // The SelectDeptInfo picker reads its title, back page and target from this buffer. After
        // a pick, it continues to appendStep2.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", Lang.as("第1步：选择收款对象"));
            buff.setValue("proirPage", "TFrmPaidFY");
            buff.setValue("selectTarget", "TFrmPaidFY.appendStep2");
        }

        return new RedirectPage(this, "SelectDeptInfo");
    }

    public IPage appendStep2() {
        // 获取一个页面对象实例
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.append")) {
            // The chosen department code, taken from the request or the buffer, is stored so
            // appendHead can read it after the bank step.
            buff.setValue("deptCode", jspPage.getValue(buff, "deptCode"));
        }

        // Step two uses the SelectBankInfo picker, whose target is appendHead and whose back page
        // is step one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            buff.setValue("selectTitle", Lang.as("第2步：选择付款账户"));
            buff.setValue("proirPage", "TFrmPaidFY.appendStep1");
            buff.setValue("selectTarget", "TFrmPaidFY.appendHead");
        }

        return new RedirectPage(this, "SelectBankInfo");
    }

    // 增加单头
    public IPage appendHead() throws WorkingException {
        // 获取一个页面对象实例
        UICustomPage jspPage = new UICustomPage(this);

        // Creates the slip head from the two picks and fixed defaults: today for both dates, the
        // current user as handler, rate 1, draft status, CNY, a zero amount and the default
        // expense account from AccBaseFactory. The append service returns the new number, and the
        // browser goes straight to modify for it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.append")) {
            DataRow headIn = new DataRow();
            // The bank picker returns its choice as "code". getBankName turns it into the account
            // name stored in BankName_, and throws a WorkingException out of this method when the
            // lookup fails.
            String bankCode = jspPage.getValue(buff, "code");
            headIn.setValue("BankName_", getBankName(bankCode));
            String deptCode = jspPage.getValue(buff, "deptCode");
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("DueDate_", new FastDate());
            // 经手人
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TB_", TBType.FY.name());
            headIn.setValue("Status_", TBStatusEnum.未生效);
            headIn.setValue("Final_", false);
            //会计科目
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("OriAmount_", 0);
            ServiceSign svr = FinanceServices.TAppTranFY.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s", tbNo));
        }
    }

    // 根据付款代码查找付款账户
    private String getBankName(String bankCode) throws WorkingException {
        // Looks up a bank by Code_ and returns Name_ from the result's current record. A failed
        // call becomes a WorkingException carrying the service message.
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, DataRow.of("Code_", bankCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().getString("Name_");
    }

    /**
     * One route serves the upload page, the template download and the import. Which one runs
     * depends on the exportTemplate and importFile flags that ImportExcel reads from the request
     * into its head row.
     */
    public IPage importExcel()
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页眉布局
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidFY", Lang.as("费用单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));
        // 页面主内容区
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");// 导出excel模板
        form.addHidden("target2", "import template");// 导入excel文件

        //选择导入文件
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(
                String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId(TFrmPaidFY.class.getSimpleName() + ".importExcel");
            imp.init(this);
            // 如果要求下载模版则执行下载模版的动作
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so returning null keeps the
                // page from being rendered over it.
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                // Each record of this set describes one uploaded file. When there is none, nothing
                // was chosen.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Rows are grouped by ManageNo_ into one slip each. The first row of a group
                    // supplies the head fields, and every row adds a body line with its subject,
                    // amount and RemarkB_ as remark. For example, rows with numbers A, A, B make
                    // slip A with two lines and slip B with one.
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());

                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(),
                                        new String[]{"ManageNo_", "DueDate_", "TBDate_",
                                                "DeptCode_", "DeptName", "BankName_", "RemarkH_",
                                                "SalesCode_", "SellsName"});
                                items.put(data.getString("ManageNo_"), dataIn);
                            }

                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("OriAmount_", data.getString("OriAmount_"));
                            dataIn.setValue("Remark_", data.getString("RemarkB_"));
                            dataIn.post();
                        }
                    }

                    // 开始导入数据
                    for (String key : items.keySet()) {
                        try {
                            appendFY(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format(
                                    Lang.as("%s管理编号 %s 导入失败，失败原因：%s%s"), "<p>", key, e.getMessage(), "</p>"));
                        }
                    }

                }
            }
        } catch (ColumnValidateException err) {
            // Column numbers from the validator start at zero, so one is added. Column 0 is shown
            // as column 1.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Checks one grouped slip against the bank, department and user data, then builds its head and
     * numbered body lines and appends it through the append service. Any check or service failure
     * is thrown as a WorkingException, which importExcel reports per group. Success adds the new
     * slip number to the page.
     */
    private void appendFY(DataSet data, UIForm form)
            throws InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException,
            NoSuchMethodException, SecurityException, WorkingException, ServiceExecuteException {

        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // A bank name containing "*" is looked up by Name_ alone. Any other name is also sent as
        // SearchText_.
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }

        ServiceSign bankSvc = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (bankSvc.isFail()) {
            throw new WorkingException(bankSvc.message());
        }
        // The service can succeed yet return no rows, so an empty result is treated as an unknown
        // account.
        if (bankSvc.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("收款账户：%s 不存在，请核查！"), data.head().getString("BankName_")));
        }

        ServiceSign deptSvc = PdmServices.TAppDept.Download.callLocal(this,
                DataRow.of("Code_", data.head().getString("DeptCode_")));
        if (deptSvc.isFail()) {
            throw new WorkingException(deptSvc.message());
        }
        if (deptSvc.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("部门代码：%s 不存在，请核查！"), data.head().getString("DeptCode_")));
        }

        // The handler is checked only when a code is given and it is not the importing user. In
        // that case the file's name has to equal the name userList holds for the code. For
        // example, code u01 listed as "X" but given as "Y" in the file is rejected.
        if (!Utils.isEmpty(data.head().getString("SalesCode_")) && !getUserCode().equals(data.head().getString("SalesCode_"))
                && !data.head().getString("SellsName").equals(userList.getName(data.head().getString("SalesCode_")))) {
            throw new WorkingException(String.format(Lang.as("经手人 %s 与系统经手人不一致，请核查！"), data.head().getString("SellsName")));
        }

        DataSet body = new DataSet();
        DataRow head = body.head();

        // 单别
        head.setValue("TB_", TBType.FY.name());
        // 收款对象
        head.setValue("DeptCode_", data.head().getString("DeptCode_"));
        // 付款账户
        head.setValue("BankName_", data.head().getString("BankName_"));
        head.setValue("DueDate_", data.head().getFastDate("DueDate_"));

        head.setValue("SalesCode_", data.head().getString("SalesCode_"));
        head.setValue("SellsName_", data.head().getString("SellsName"));

        // 保存当前用戶代碼
        head.setValue("AppUser_", this.getUserCode());
        // 匯率
        head.setValue("ExRate_", 1);
        // 單別
        head.setValue("TB_", TBType.FY.name());
        // 狀態
        head.setValue("Status_", TBStatusEnum.未生效);
        // 建立日期
        head.setValue("AppDate_", new Datetime());
        head.setValue("Final_", false);
        // 会计科目
        head.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
        head.setValue("AccName_", Lang.as("营业费用-未分类"));
        // 更新标识
        head.setValue("UpdateKey_", Utils.newGuid());
        // 最後更新人員
        head.setValue("UpdateUser_", this.getUserCode());
        // 帐套号
        head.setValue("CorpNo_", this.getCorpNo());
        // 最後更新日期
        head.setValue("UpdateDate_", new Datetime());
        // 付款日期
        head.setValue("TBDate_", data.head().getFastDate("TBDate_"));
        // 币别（計價幣別）
        head.setValue("Currency_", "CNY");

        head.setValue("ManageNo_", data.head().getString("ManageNo_"));
        head.setValue("Remark_", data.head().getString("RemarkH_"));

        // data.first() rewinds the set, because building it with append left the cursor on the
        // last line. Each line is copied, numbered 1, 2, 3… and added to the head total. Lines of
        // 120 and 80.5, for example, give an OriAmount_ of 200.5.
        double oriAmount = 0.0;
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            body.setValue("Final_", false);
            oriAmount += body.getDouble("OriAmount_");
            body.post();
        }
        head.setValue("OriAmount_", oriAmount);

        // The whole set is sent to append, which creates the slip and its lines in one call.
        ServiceSign appendSvc = FinanceServices.TAppTranFY.append.callLocal(this, body);
        if (appendSvc.isFail()) {
            throw new WorkingException(appendSvc.message());
        } else {
            new UIText(form).setText(String.format("<p>%s%s</p>", Lang.as("导入成功！单号为:"),
                    appendSvc.dataOut().head().getString("TBNo_")));
        }
    }

    /**
     * Opens the column customisation page under the 费用单 menu. Its action points back at this
     * route, so the page's own submission returns here.
     */
    public IPage setCustomGrid() {
        // 初始化页面引用
        CustomGridPage page = new CustomGridPage(this);
        // 当前页面的菜单路径
        page.addMenuPath("TFrmPaidFY", Lang.as("费用单"));
        // 设置这个页面所在的菜单路径（即返回到父菜单）
        page.setOwnerPage("TFrmPaidFY");
        // 指定这个页面的提交地址
        page.setAction("TFrmPaidFY.setCustomGrid");
        page.call();
        return page;
    }

    public IPage export() throws WorkingException {
        // Queues an Excel export under the list's route name.
        return new ExportExcelQueue(this).export("TFrmPaidFY", "TFrmPaidFY.export");
    }

    public IPage exportDetail() throws WorkingException {
        // Unlike the other two exports, this one names TAppTranFY.download as the service to fetch
        // slip data with.
        return new ExportExcelQueue(this).setDownloadService(new ServiceSign("TAppTranFY.download"))
                .export("TFrmPaidFY", "TFrmPaidFY.exportDetail");
    }

    // 导出费用明细（新）
    public IPage exportTranDetail() throws WorkingException {
        // Queues the newer detail export under its own route name, with no download service set.
        return new ExportExcelQueue(this).export("TFrmPaidFY", "TFrmPaidFY.exportTranDetail");
    }

    /**
     * Sends the print request on to FrmSendPrint through its buffer. Only a status parameter equal
     * to the draft ordinal runs the draft checks. A refused draft returns to modify with the
     * reason left in the modify buffer.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidFY.modify?tbNo=%s", tbNo);
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
                    // 启用报表安全时，未生效单据不允许打印
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    // 查询未生效单据是否允许打印
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.FY.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            // FrmSendPrint reads the command, slip, print class, slip type, table and return page
            // from this buffer.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", getRequest().getParameter("tb"));
            buff.setValue("tableName", "APDeptH");
            buff.setValue("lastUrl", "TFrmPaidFY.modify");

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself is used as a JSON key with an empty value. With the link
            // from modify, this gives "TRptPaidFY": "".
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("tb", getRequest().getParameter("tb"));
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 工作流签核
     */
    public IPage check() {
        // Applies one workflow decision and always redirects to modify. Failures keep flowIt in
        // the URL so the sign-off controls come back, and leave a message in the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            //判断备注是否有填写，拒绝签核必须要有备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            //调用签核服务
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is the first two characters of the slip number, so a number starting "FY" gives
            // "FY".
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // 签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // With signatures enabled, reusing a signature needs a number of days, and an
                // approval ("1") needs a signature. The four signature values are then passed in
                // the head.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 调用签核服务进行签核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The flag tells modify's workflow alert that a decision was just made. The redirect
            // drops flowIt, since the line is no longer waiting.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidFY.modify?tbNo=" + tbNo);
        }
    }

    // 显示签核记录
    public IPage showFlowRecord() {
        // 获取一个界面实例
        UICustomPage jspPage = new UICustomPage(this);
        // Shows the sign-off record of the slip in the TBNo parameter, with the page header hidden
        // by script. The number is required.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        // 条件
        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入付款单号！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();

        UISheetLine section = new UISheetLine(jspPage.getContent());

        // 没有签核记录
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        } else {
            section.setCaption(Lang.as("签核信息"));

            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format(Lang.as("费用单号：%s"), escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));

            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
        }
        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null. For
     * example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. It is applied to stored text before it
     * goes into input values or page text.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Passes the requested function id to the base class's default dispatch.
        return super.callDefault(funcId);
    }
    
}
