/*
 * Serves the expense reimbursement document pages: a filtered list, a header-and-lines editor, an
 * editor for a single line, adding and deleting lines, attachment actions, workflow sign-off, a
 * sign-record view, PDF export and print dispatch. Each action reads request parameters and a
 * per-user MemoryBuffer, calls the FinanceServices.SvrChargeReimbursed services (and
 * TradeServices.SvrMyWorkFlow for signing), then renders a page or redirects. The
 * "FrmChargeReimbursed" buffer carries the list page's messages. The "FrmChargeReimbursed.modify"
 * buffer carries the open document number and a one-shot "msg" that the next render shows and then
 * clears. appendBody and deleteBody take the document number from that buffer rather than from the
 * request, so it must already hold one.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranSTD_ER24_A4_01_Report;
import com.sytenix.charge.services.SvrChargeReimbursed;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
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
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a prototype-scoped Spring component, so each lookup of the bean gets a new form
 * instance. Access requires the "acc.tran.charge.er" permission.
 */
@Webform(module = "FrmChargeManage", name = "费用报销单", group = MenuGroupEnum.日常操作)
@Description("费用报销单:可用于登记、查询、费用报销单信息")
@Permission("acc.tran.charge.er")
@Component
@Scope("prototype")
public class FrmChargeReimbursed extends CustomForm {

    /**
     * 扩展点成员定义
     */
    public interface Plugin_FrmChargeReimbursed_TCNo2 extends Plugin {
        /**
         * Called from modify() after the standard line columns up to the payment links have been
         * added, and before the remark and operation columns are added. It receives the grid and
         * the header status (-1, 0, 1 or 2), so an extension can add or adjust columns by state.
         */
        void modify(DataGrid grid, int status);
    }

    /**
     * Builds the list page in a fixed order: help text, filter form with defaults, saved config
     * and request values, the search service call, then a card layout on phones or a grid
     * elsewhere, and finally any pending one-shot message.
     */
    @Override
    public IPage execute() throws Exception {
        final UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("1、费用报销单：可用于登记、查询、费用报销单信息"));
        section.addLine(Lang.as("2、金额阈值：默认为0，不生效。当报销金额大于等于金额阈值时，显示为红色"));
        section.addLine(Lang.as("例如：当金额阈值为20时候，报销金额大于等于20的全部显示为红色"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "FrmChargeReimbursed.appendHead");

        // This list buffer is also the one appendHead writes failure messages into, which is how
        // those messages reach this page after its redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed")) {
            DataRow current = new DataRow();
            // The defaults cover the current calendar month, from its first day to its last.
            // Values from loadConfig and readAll later replace them when present.
            current.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            current.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            // 单据状态：-2：全部，-1：已作废，0：编辑中，1：已生效，2：签核中
            current.setValue("Status_", "-2");
            current.setValue("TBNo_", "ER*");
            current.setValue("SearchText_", "");
            // A threshold of 0 turns red highlighting off in the grid's amount renderer.
            // MaxRecord_ 500 is the row cap handed to the search service.
            current.setValue("money_max_", 0);
            current.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeReimbursed");
            search.buffer(buff);
            search.dataRow(current);
            // On phones the secondary filters start hidden and use the base template id. On other
            // clients they use the "select to show" mode and the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();

            // 匹配模板 Id
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")) //
                    .display(display);
            // The date range is required and must match yyyy-MM-dd. Unlike the other filters it is
            // fixed to the form rather than given the hideable display mode.
            search.addBlock(style.getDateRange(Lang.as("报销日期"), "TBDate_From", "TBDate_To") //
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);

            // 付款类型
            Map<String, String> payTypeMap = new LinkedHashMap<>();
            // The empty key comes first, so "全部" is the first option and sends no pay-type filter.
            // LinkedHashMap keeps insertion order, so the enum options follow in ordinal order
            // with ordinal strings as keys; the first constant is keyed "0".
            payTypeMap.put("", Lang.as("全部"));
            for (APCashApplyHEntity.PayTypeEnum item : APCashApplyHEntity.PayTypeEnum.values()) {
                payTypeMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString(Lang.as("付款类型"), "PayType_")
                    .toMap(payTypeMap)) //
                    .display(display);

            // 启用工作流时增加签核状态选项
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            // The workflow setting is looked up for the ER document type. Only when it is enabled
            // is the extra status value "2" (signing) added to the status choices.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.ER.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", Lang.as("签核状态"));
            }

            // 付款状态: the search service reads PayStatus_ 1 as "no pay date" (unpaid) and 0 as paid
            search.addBlock(style.getString(Lang.as("付款状态"), "PayStatus_") //
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("已付款"))
                    .toMap("1", Lang.as("未付款"))
            ).display(display);
            //管理编号
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_")) //
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("报销人"), "HCode_", "showWorker")) //
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("报销部门"), "DeptCode_", "showDepartmentDialog")) //
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())) //
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("收款人"), "ReceiveHCode_", "showWorker")) //
                    .display(display);
            search.addBlock(style.getCodeName(Lang.as("收款部门"), "ReceiveDept_", "showDepartmentDialog")) //
                    .display(display);
            search.addBlock(style.getString(Lang.as("金额阈值"), "money_max_")) //
                    .display(display);
            search.addBlock(style.getString(Lang.as("是否自动生成"), "AutoGenerate_")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("手动"))
                    .toMap("1", Lang.as("自动"))
            ).display(display);
            // Order matters here. The stored config and then the request's submitted values are
            // applied after the defaults above, so the row sent to the search service reflects
            // what the user last chose.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // A failed search shows the service message and returns the page without any result
            // layout.
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a stacked card per record built from VuiChunk blocks. Other clients get a
            // two-line data grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(
                            chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("FrmChargeReimbursed.modify");
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                return url.getUrl();
                            })
                    );
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getString(Lang.as("付款日期"), "PayDate_"));
                    block.slot1(blockStyle.getString(Lang.as("报销日期"), "TBDate_"));
                    block.slot2(blockStyle.getString(Lang.as("报销人"), "WorkerName_"));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getString(Lang.as("收款人"), "ReceiveName_"));
                    block.slot1(blockStyle.getString(Lang.as("报销部门"), "DeptCodeName_"));
                    block.slot2(blockStyle.getString(Lang.as("收款部门"), "ReceiveDeptName_"));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getString(Lang.as("供应商简称"), "SupName_"));
                    // The amount is printed as the raw double text, for example 20.0. The grid's
                    // red threshold rule is not applied on phones.
                    block.slot1(chunkStyle.getCustomString(Lang.as("报销金额"), "Amount_", () -> {
                        return String.valueOf(dataOut.getDouble("Amount_"));
                    }));
                    block.slot2(chunkStyle.getCustomString(Lang.as("付款状态"), "PayStatus_", () -> {
                        // PayStatus_ is read as a boolean here: true shows "已付款", anything else
                        // shows "未付款".
                        return dataOut.getBoolean("PayStatus_") ? Lang.as("已付款") : Lang.as("未付款");
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
                }

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField col1 = new ItField(grid);
                TBNoField col2 = new TBNoField(grid, Lang.as("报销单号"), "TBNo_", "Status_");
                col2.setWidth(5);
                col2.setShortName("");
                // Each row's number links to modify with that record's TBNo_ as the tbNo
                // parameter.
                col2.createUrl((record, url) -> {
                    url.setSite("FrmChargeReimbursed.modify").putParam("tbNo", record.getString("TBNo_"));
                });

                DateField col3 = new DateField(grid, Lang.as("报销日期"), "TBDate_", 5);
                DateField col12 = new DateField(grid, Lang.as("付款日期"), "PayDate_", 5);

                RadioField col4 = new RadioField(grid, Lang.as("付款类型"), "PayType_", 3);
                // The radio column maps the stored PayType_ value to the enum constant names,
                // matching the ordinal keys used by the filter.
                col4.add(APCashApplyHEntity.PayTypeEnum.values());

                StringField col5 = new StringField(grid, Lang.as("供应商简称"), "SupName_", 3);
                StringField col6 = new StringField(grid, Lang.as("报销人"), "WorkerName_", 3);
                StringField col1_2 = new StringField(grid, Lang.as("报销部门"), "DeptCodeName_", 3);
                StringField col6_2 = new StringField(grid, Lang.as("收款人"), "ReceiveName_", 3);
                StringField col1_3 = new StringField(grid, Lang.as("收款部门"), "ReceiveDeptName_", 3);
                StringField col7 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 3);

                DoubleField col8 = new DoubleField(grid, Lang.as("报销金额"), "Amount_", 3);
                BooleanField col9 = new BooleanField(grid, Lang.as("付款状态"), "PayStatus_", 3);
                col9.setBooleanText(Lang.as("已付款"), Lang.as("未付款"));

                //金额阈值
                double money_max = search.dataRow().getDouble("money_max_");
                // The threshold is read once from the search row after readAll. Example with
                // threshold 20: an amount of 20 or 35.5 is wrapped in a red span, while 19.99 is
                // printed plain. With threshold 0 nothing is red. A negative threshold marks every
                // amount at or above it.
                col8.createText((record, html) -> {
                    double amount = record.getDouble("Amount_");
                    if (amount >= money_max && money_max != 0) { //当金额大于等于阈值，且阈值不为0时标为红色
                        html.println("<span style='color: red;'>%s</span>", amount);
                    } else {
                        html.println("<span>%s</span>", amount);
                    }
                });

                //备注行，备注为空时隐藏
                AbstractGridLine line1 = grid.getLine(1);
                // The empty leading cell keeps the remark aligned under the data columns. The
                // remark cell's span is set to master-line field count minus one below.
                new StringField(line1, "", "blank");
                StringField col10 = new StringField(line1, Lang.as("备注"), "Remark_");

                //签核进度，为空时隐藏
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                // Each line handed to the callback is told apart by whether its field list's text
                // contains "Remark_". The remark line shows only when Remark_ is non-empty; any
                // other line shows only when CheckRecord is non-empty.
                grid.setBeforeOutput(line3 -> {
                    if (line3.getFields().toString().contains("Remark_")) {
                        line3.setVisible(!"".equals(line3.dataSet().getString("Remark_")));
                    } else {
                        line3.setVisible(!"".equals(line3.dataSet().getString("CheckRecord")));
                    }
                });

                // Cell 1 is the remark cell after the blank cell, so it spans the remaining master
                // columns. For a master line of 14 fields it spans 13.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The sign progress cell spans one less than the master line's field count, so
                // with the leading blank cell it matches the master width.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // Reading and then clearing "msg" makes a message left by an earlier request, such as
            // an appendHead failure, appear exactly once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a new document through the append service. On failure it stores the message in the
     * list buffer and returns to the list, where execute shows it. On success it opens modify with
     * the new TBNo_. The try block closes the buffer before either redirect is returned.
     */
    public IPage appendHead() {
        String tbNo = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed")) {
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.append.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeReimbursed");
            }
            tbNo = svr.dataOut().head().getString("TBNo_");
        }
        return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo));
    }

    /**
     * Adds one line to the open document. Its number comes from the modify buffer, and the four
     * values come from the ExpenseCode, Subject, Amount and Remark request parameters; modify adds
     * hidden inputs with those names only while the header status is 0. Amount is passed on as
     * text, so the service does any checking. Success or failure becomes a buffered message, and
     * the method always redirects back to modify.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify")) {
            String tbNo = buff.getString("tbNo");
            String expenseCode = this.getRequest().getParameter("ExpenseCode");
            String subject = this.getRequest().getParameter("Subject");
            String amount = this.getRequest().getParameter("Amount");
            String remark = this.getRequest().getParameter("Remark");
            // 调用服务添加单身后，跳转回修改界面
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", tbNo);
            dataRow.setValue("ExpenseCode_", expenseCode);
            dataRow.setValue("Subject_", subject);
            dataRow.setValue("Amount_", amount);
            dataRow.setValue("Remark_", remark);
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.appendBody.callLocal(this, dataRow);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
            return new RedirectPage(this, UrlRecord.builder("FrmChargeReimbursed.modify").put("tbNo", tbNo).build().getUrl());
        }
    }

    /**
     * Renders and handles the header editor. It loads the document, routes a clicked status button
     * to the right service, then shows header fields, buttons, dialogs and the line grid according
     * to status. Status values are -1 voided, 0 editing, 1 effective and 2 signing. Editing
     * controls appear only at 0.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeReimbursed", Lang.as("费用报销单"));
        header.setPageTitle(Lang.as("修改费用报销单"));
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("付款日期自动生成不可修改，报销金额为单身金额累加之和，报销部门为报销人所在的部门，付款方式不可更改，可作废单据重新新建单据。付款方式为个人的，收款人默认为报销人，如有需要请自行修改"));
        section.addLine(Lang.as("可在夹带附档上传附件,保修单、发票等"));

        // This buffer is opened outside try-with-resources and is closed in the finally block, so
        // every return path, including the redirects, closes it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify");
        try {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means neither the request nor the buffer supplied one, so there is
            // nothing to load.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的报销单单号！"));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The download result holds the header in head() and the lines as records. Both the
            // header form and the line grid below are fed from it.
            ServiceSign svr1 = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            boolean autoGenerate = dataOut.head().getBoolean("AutoGenerate_");
            // 自动生成的报销单在此类账套下不允许打开
            if (autoGenerate && StdCommon.isQFAccounting(this)) {
                jspPage.setMessage(Lang.as("您无法查看此费用报销单"));
                return jspPage;
            }
            // The status field is hidden but kept in the form, so client scripts can read the
            // current state.
            StringField fdStatus = new StringField(search, Lang.as("单据状态"), "Status_");
            fdStatus.setHidden(true);
            //报销单号
            StringField fdTBNo = new StringField(search, Lang.as("报销单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            //报销日期
            DateField fdTBDate = new DateField(search, Lang.as("报销日期"), "TBDate_");
            fdTBDate.setPlaceholder("yyyy-MM-dd");
            fdTBDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdTBDate.setReadonly(true);
            fdTBDate.setDialog(DialogConfig.showDateDialog());
            StringField fdPayDate = new StringField(search, Lang.as("付款日期"), "PayDate_");
            fdPayDate.setReadonly(true);
            CodeNameField fdHCode = new CodeNameField(search, Lang.as("报销人"), "HCode_");
            fdHCode.setNameField("HrName_");
            fdHCode.setDialog("showWorker");
            fdHCode.setPlaceholder(Lang.as("请点击选择获取员工"));
            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("报销部门"), "DeptCode_");
            fdDeptCode.setNameField("DeptCodeName_");
            fdDeptCode.setReadonly(true);
            // 收款人、收款部门可额外修改
            CodeNameField fdReceiveHCode = new CodeNameField(search, Lang.as("收款人"), "ReceiveHCode_");
            fdReceiveHCode.setNameField("ReceiveName_");
            fdReceiveHCode.setDialog("showWorker");
            fdReceiveHCode.setPlaceholder(Lang.as("请点击选择获取员工"));
            CodeNameField fdReceiveDept = new CodeNameField(search, Lang.as("收款部门"), "ReceiveDept_");
            fdReceiveDept.setNameField("ReceiveDeptName_");
            fdReceiveDept.setReadonly(true);

            OptionField fdPayType = new OptionField(search, Lang.as("付款类型"), "PayType_");
            fdPayType.copyValues(APCashApplyHEntity.PayTypeEnum.values());

            CodeNameField fdSupCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupCode.setNameField("SupName_");
            fdSupCode.setDialog(DialogConfig.showSupDialog());
            fdSupCode.setPlaceholder(Lang.as("请点击获取供应商"));

            StringField fdManageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            fdManageNo.setAutofocus(true);
            StringField fdAmount = new StringField(search, Lang.as("报销金额"), "Amount_");
            fdAmount.setReadonly(true);
            // Only the tax rate can be edited. Its input handler onThEdit lives in the page
            // scripts, while the tax amount field stays read-only.
            StringField fdTaxRate = new StringField(search, Lang.as("税率"), "TaxRate_");
            StringField fdTaxAmount = new StringField(search, Lang.as("税金"), "TaxAmount_");
            fdTaxRate.setOninput("onThEdit(this)");
            fdTaxAmount.setReadonly(true);

            StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");
            RadioField fdAuto = new RadioField(search, Lang.as("是否自动生成"), "AutoGenerate_", 4);
            fdAuto.add(Lang.as("手动")).add(Lang.as("自动"));
            fdAuto.setReadonly(true);
            UserField fdUpdateUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
            fdUpdateUser.setReadonly(true);
            UserField fdAppUser = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
            fdAppUser.setReadonly(true);

            // 功能按钮区
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button, not a form submit. saveTran posts the form data as JSON to
            // saveData, so saving never goes through the readAll branch below.
            bt0.setType("button").setOnclick("saveTran('FrmChargeReimbursed.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // The revoke button's value depends on the current state. While signing (status 2) it
            // sends 2, which the branch below routes to updateFlowH_B. Otherwise it sends 0, which
            // goes to update_status.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the clicked submit button, or null on a plain load. The button's
            // data is the target status as text, for example "1" for effective or "-1" for void.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // On success the result message goes into the buffer and the response is a
                // redirect, so refreshing the page cannot resubmit. On failure the reason is shown
                // on this render instead.
                if (updateStatus == 2) { //点击了提交签核
                    ServiceSign svr = FinanceServices.SvrChargeReimbursed.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                        return new RedirectPage(this, "FrmChargeReimbursed.modify").put("tbNo", tbNo);
                    }
                } else { //点击了不为签核的其他按钮
                    // Status values 1, -1 and 0 go to update_status. When its response head
                    // carries WorkFlow_, the change started sign-off rather than taking effect, so
                    // the "sent for signing" message is used.
                    ServiceSign svr = FinanceServices.SvrChargeReimbursed.update_status.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.dataOut().message()));
                    } else {
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                        } else {
                            buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                        dataOut.head().setValue("Status_", updateStatus);
                        return new RedirectPage(this, "FrmChargeReimbursed.modify").put("tbNo", tbNo);
                    }
                }
            }

            // 不管退回或者提交后重新刷新页面，带入数据到前端界面
            search.setRecord(dataOut.head());

            // The status read from the downloaded header decides which buttons stay, whether grid
            // columns are editable, which hidden fields are added and which footer actions appear.
            int status = dataOut.head().getInt("Status_");

            // page_main receives the status and initTran receives the user's auto-save interval in
            // seconds. Both functions live in the script files added just above.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmExpenseReimbursed_modify.js");
            jspPage.addScriptCode((HtmlWriter html) -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // updateTax is the callback the line delete link passes to deleteAlter. It copies
            // #TaxAmount_ from the returned HTML into this page, so the header tax follows a
            // deletion without a reload.
            jspPage.addScriptFunction((HtmlWriter html) -> {
                // 从返回的页面同步税金字段
                String f = """
                        if ($(html).find("#TaxAmount_").length > 0) $("#TaxAmount_").val($(html).find("#TaxAmount_").val());""";
                html.println("function updateTax(html, it) {%s}", f);
            });

            // 签核备注弹窗
            jspPage.appendContent((HtmlWriter html) -> {
                // This is the hidden dialog body for entering a sign remark. Its confirm button
                // calls submitCheck with the check action.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"%s\")'>%s</button>", "FrmChargeReimbursed.check", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            //添加单身
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // This is the hidden add-line dialog. The category picker fills the hidden expenseCode
            // and the read-only expenseName. Confirm calls submitAppendBody from the page scripts,
            // and appendBody then reads the capitalised parameters carried by the hidden fields of
            // the body form.
            jspPage.appendContent((HtmlWriter html) -> {
                html.println("<div id='appendBodyHtml' style='display: none;'>");
                html.println("<ul>");
                html.println("<li>");
                html.println("<input id='expenseCode' name='expenseCode' type='hidden'/>");
                html.println("<label style='display: inline-block;min-width: 5.1em;text-align: right;'>%s</label>", Lang.as("类别："));
                html
                        .println("<input style='width:15em;' type='text' id='expenseName' name='expenseName' readonly='readonly'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showChargeDialog('expenseCode,expenseName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span><font style='color:red;'>*</font>");
                html.println("</li>");
                html.println("<li>");
                html.println("%s<input style='width:15em;' type='text' id='subject' name='subject'/>", Lang.as("摘要："));
                html.println("<br/>");
                html.println("</li>");
                html.println("<li>");
                html.println("<label style='display: inline-block;min-width: 3.5em;text-align: right;'>%s</label>", Lang.as("金额："));
                html.println("<input style='width:15em;' type='number' id='amount' name='amount'/><font style='color:red;'>*</font>");
                html.println("<br/>");
                html.println("</li>");
                html.println("<li>");
                html.println("%s<input style='width:15em;' type='text' id='remark' name='remark'/>", Lang.as("备注："));
                html.println("</li>");
                html.println("<li>");
                html.println("<button onclick='submitAppendBody()'>%s</button>", Lang.as("确认"));
                html.println("</li>");
                html.println("</ul>");
                html.println("</div>");
            });
            // 工作流结果提示
            UICustomPage workFlowResult = DitengCommon.workFlowAltert(jspPage, buff);
            // A non-null result from the workflow alert replaces this page entirely, and the rest
            // of the layout is skipped. check() leaves the work_flow_ flag in this same buffer for
            // it.
            if (workFlowResult != null) {
                return workFlowResult;
            }

            //夹带附件超链接，只有单据状态为未作废时才显示
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The attachment link is hidden for voided documents. It opens uploadFile in a new
            // tab, passing the number and current status.
            if (status != -1) {
                section2.addUrl().setName(Lang.as("夹带附档")).setSite("FrmChargeReimbursed.uploadFile")
                        .putParam("tbNo", tbNo).putParam("status", String.valueOf(status))
                        .setTarget("_blank");
            }

            // The print link carries class, printClassName and type values. sendPrint copies them
            // into the print buffer and its JSON params.
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            section3.addUrl()
                    .setSite("FrmChargeReimbursed.sendPrint")
                    .putParam("status", dataOut.head().getString("status_"))
                    .putParam("tbNo", tbNo)
                    .putParam("class", "TExportTranER")
                    .putParam("printClassName", "TRptTranER")
                    .putParam("type", "TranER")
                    .setName(Lang.as("打印报销单"));

            // 根据单据状态设置不同的name
            if (status == 0) {
                // 已编辑
                header.setPageTitle(Lang.as("修改报销单"));
                // While editing, save, effective and void stay and revoke is removed. In every
                // other state only revoke can remain, and a voided document loses that too. So
                // statuses 1 and 2 show just revoke, and -1 shows no buttons.
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看报销单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            UIForm acForm;
            //判断 Grid 上方显示已夹带附档的附件
            MyOss myOss = new MyOss(this);
            // When the document has attachment links, the line form is wrapped in a group box with
            // the tbList class. Otherwise it is placed directly in the content.
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else {
                acForm = new UIForm(jspPage.getContent());
            }
            // One form does several jobs: it is the deleteBody target, it holds the workflow
            // fields while signing, and it holds the add-line fields while editing.
            acForm.setId("deleteBody");
            acForm.setAction("FrmChargeReimbursed.deleteBody");
            // These are the parameter names check() reads, namely isAgree, flowRemark, flowIt and
            // flowTBNo, so they exist only while the document is being signed.
            if (status == 2) {
                acForm.addHidden("isAgree", "");
                acForm.addHidden("flowRemark", "");
                acForm.addHidden("flowIt", "");
                acForm.addHidden("flowTBNo", "");
            }
            // 编辑中状态下添加单身所需的隐藏字段
            if (status == 0) {
                acForm.addHidden("ExpenseCode", "");
                acForm.addHidden("Subject", "");
                acForm.addHidden("Amount", "");
                acForm.addHidden("Remark", "");
            }

            // 以表格的形式显示单身资料
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of a document on a single grid page, so totals
            // and edits are not split across pages.
            grid.getPages().setPageSize(10000);
            StringField fdIt = new StringField(grid, Lang.as("序"), "It_", 2);
            fdIt.setReadonly(true).setAlign("center");

            //费用类别代码、费用类别
            StringField fdExpenseCode = new StringField(grid, Lang.as("费用类别代码"), "ExpenseCode_", 0);
            // Every line column follows the same rule: it is editable only in status 0.
            fdExpenseCode.setReadonly(status != 0);
            fdExpenseCode.setShortName("");
            StringField fdExpenseName = new StringField(grid, Lang.as("费用类别"), "ExpenseName_", 5);
            // The category name click passes this code column's field name to selectCharge, so the
            // chosen category code can be written back into the same row.
            fdExpenseName.setOnclick(String.format("selectCharge(this,'%s')", fdExpenseCode.getField()));
            fdExpenseName.setReadonly(status != 0);

            //摘要、报销金额、税金
            StringField fdSubject = new StringField(grid, Lang.as("摘要"), "Subject_", 6);
            // onGridEdit is hooked only to subject and tax amount edits. The amount column has no
            // update handler.
            fdSubject.getEditor().setOnUpdate("onGridEdit()");
            fdSubject.setReadonly(status != 0);

            DoubleField fdAmount1 = new DoubleField(grid, Lang.as("报销金额"), "Amount_", 4);
            fdAmount1.setReadonly(status != 0);
            DoubleField fdTaxAmount1 = new DoubleField(grid, Lang.as("税金"), "TaxAmount_", 2);
            fdTaxAmount1.getEditor().setOnUpdate("onGridEdit()");
            fdTaxAmount1.setReadonly(status != 0);
            //凭证单号VoucherNo
            StringField fdVoucherNo = new StringField(grid, Lang.as("凭证单号"), "VoucherNo_", 4);
            fdVoucherNo.setReadonly(status != 0);
            //付款申请单 KP
            TBLinkField fdKp = new TBLinkField(grid, Lang.as("付款申请单号"), "KPNo_");
            //付款单 AP
            TBLinkField fdAp = new TBLinkField(grid, Lang.as("付款单号"), "APNo_");

            // 扩展点
            Optional<Plugin_FrmChargeReimbursed_TCNo2> pluginsOne = PluginFactory.getPlugin(this, Plugin_FrmChargeReimbursed_TCNo2.class);
            // The extension, when one is registered, is called here so its columns land before the
            // remark toggle and operation columns.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().modify(grid, status);
            }

            //备注行
            //备注超链接
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            // Builds a javascript link that toggles the element id tr<recNo>_1. For the third
            // record this is displaySwitchID('tr3_1').
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField fdRemark1 = new StringField(line1, Lang.as("备注"), "Remark_", 6);
            fdRemark1.setReadonly(status != 0);
            // As on the list page, the blank first cell takes one column, so the remark spans the
            // master field count minus one.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看")).setField("opera");
            // Every row links to modifyBody with its TBNo_ and It_. The delete link appears only
            // while editing; it passes the line number to deleteAlter with updateTax as the
            // follow-up.
            opera.createText((record, html) -> {
                html.println("<a href=\"FrmChargeReimbursed.modifyBody?tbNo=%s&it=%s\">%s</a>", record.getString("TBNo_"),
                        record.getString("It_"), Lang.as("内容"));
                if (status == 0) {
                    html.println("|");
                    html.println("<a href=\"javascript:deleteAlter('FrmChargeReimbursed.deleteBody',%s,'',updateTax)\">%s</a>",
                            record.getInt("It_"), Lang.as("删除"));
                }
            });

            //文件展示
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage,
                    this.getClass().getSimpleName());
            // Attachment previews reuse the partFile list already loaded above, laid out for phone
            // or desktop.
            tbFileShowUtils.fileShow(getClient().isPhone(), partFile);

            // On phones the grid is rebuilt as stacked lines pairing fields, so no remark
            // visibility rule is set. On desktop the remark line is hidden when Remark_ is empty.
            if (getClient().isPhone()) {
                AbstractGridLine mlineOne = grid.addLine();
                mlineOne.addItem(fdIt, opera);
                AbstractGridLine mline = grid.addLine();
                mline.addItem(fdExpenseName, fdAmount1).setTable(true);
                grid.addLine().addItem(fdKp, fdAp).setTable(true);
                grid.addLine().addItem(fdTaxAmount1);
                grid.addLine().addItem(fdRemark1);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                // Adding lines is offered only in status 0, matching the hidden add-line fields
                // placed on the body form.
                footer.addButton(Lang.as("增加"), "javascript:appendBody()");
            }

            String flowIt = getRequest().getParameter("flowIt");
            // While signing, the workflow buttons are added using the flowIt request parameter and
            // target the check action, together with the signature pad script.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmChargeReimbursed.check");
            }

            // The sign-record link uses showFlowRecord through a page script and is added only
            // when the header reports an existing workflow.
            if (dataOut.head().getBoolean("ExistWorkFlow_")) {
                section2.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            // Reading and then clearing "msg" shows results stored by status changes, line saves,
            // deletions or sign actions exactly once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    // 修改或添加单身
    public IPage modifyBody() {
        // Shows one line for viewing or editing. Both tbNo and it must be present in the URL. The
        // save button appears only when the header status is 0. A save posts back to this method
        // and is recognised by a non-empty opera parameter. A failed load stores the message and
        // returns to modify, which finds the number in the modify buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeReimbursed.modify", Lang.as("修改报销单"));
        header.setPageTitle(Lang.as("修改报销单单身"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改单身"));
        // 修改状态：-1为作废，0为编辑中，1为已生效
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // 接收url传来的参数
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        // Utils.isEmpty covers both a missing parameter and an empty one.
        if (Utils.isEmpty(tbNo) || Utils.isEmpty(it)) {
            jspPage.setMessage(Lang.as("报销单号和序不能为空"));
            return jspPage;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify")) {
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.downloadBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeReimbursed.modify");
            }

            DataSet dataOut = svr.dataOut();
            // 已编辑状态下，才能进行修改操作
            if (dataOut.head().getInt("Status_") == 0) {
                footer.addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s','modifyBody')", form.getId()));
            }

            // The form is bound to the downloaded line. tbNo and it are then added to that record
            // so they are posted back with a save and reach the modifyBody service.
            form.setRecord(dataOut.current());
            // 补全tbNo和it
            form.current().setValue("tbNo", tbNo);
            form.current().setValue("it", it);

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("基本信息"));
            // 费用类别
            CodeNameField fexpenseCode = new CodeNameField(form, Lang.as("费用类别"), "ExpenseCode_");
            fexpenseCode.setNameField("ExpenseName_");
            fexpenseCode.setReadonly(true);
            fexpenseCode.setDialog("showChargeDialog");

            // 摘要
            new StringField(form, Lang.as("摘要"), "Subject_");
            // 金额
            new StringField(form, Lang.as("报销金额"), "Amount_").setRequired(true)
                    .setPlaceholder(Lang.as("不允许为空！")).setShowStar(true);
            // 备注 Remark
            new StringField(form, Lang.as("备注"), "Remark_");

            // 将当前的 formData 的key读出来
            form.readAll();
            // 判断是否点保存键，如果是，就更新单身
            String submit = this.getRequest().getParameter("opera");
            // A plain view has no opera parameter, so only the view is rendered and no update is
            // made.
            if (submit != null && !"".equals(submit)) {
                // 更新表
                ServiceSign svr2 = FinanceServices.SvrChargeReimbursed.modifyBody.callLocal(this, form.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage(String.format(Lang.as("保存成功！")));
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
     * Receives the editor's JSON posted by saveTran, made of a header plus lines. An empty TBNo_
     * is reported by printing the result directly to the response and returning null. Otherwise
     * the modify service runs, and a successful result carries "reload" as its data for the client
     * script.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataOut = new DataSet();
        dataOut.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify")) {
            String tbNo = dataOut.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.modify.callLocal(this, dataOut);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    // 删除单身
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // 这里的弹出窗口使用“JspPageDialog”
        JspPageDialog jspPage = new JspPageDialog(this);
        // As in modify, the buffer is closed in finally, so the early return after a failed
        // download still releases it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify");
        try {
            // 从内存中恢复数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 获取单头信息，准备后面用到
            ServiceSign svr1 = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Several "it" values may arrive for a batch delete. For each located line, the
            // deleteBody service result is printed to the response, and the method returns null so
            // no page is rendered.
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                // 前端可能会批量删除，因而用for
                for (String it : its) {
                    // 找到对应的单据，进行deleteBody操作
                    if (dataOut.locate("It_", it)) {
                        ServiceSign svr = FinanceServices.SvrChargeReimbursed.deleteBody.callLocal(this,
                                DataRow.of("TBNo_", tbNo, "It_", it));
                        if (svr.isFail()) {
                            rm.setMessage(svr.dataOut().message());
                        } else {
                            rm.setMessage(Lang.as("删除成功！"));
                            rm.setResult(true);
                        }
                        getResponse().getWriter().print(rm);
                    }
                }
            }
        } finally {
            buff.close();
        }
        return null;
    }

    // 上传附件
    public IPage uploadFile() throws Exception {
        // Hands attachment management to the FrmUploadAnnex bean with this form's breadcrumb and
        // form id, with photo capture enabled. upload, deleteFile and photographUpload below set
        // the same form id, so all of them act on this form's attachments.
        FrmUploadAnnex uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.addMenuPath("FrmChargeManage", Lang.as("费用管理"));
        uploadAnnex.addMenuPath("FrmChargeReimbursed", Lang.as("报销单"));
        uploadAnnex.addMenuPath("FrmChargeReimbursed.modify", Lang.as("修改报销单"));
        uploadAnnex.setFormId("FrmChargeReimbursed");
        uploadAnnex.setPhotograph(true);
        return uploadAnnex.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("FrmChargeReimbursed");
        return uploadAnnex.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("FrmChargeReimbursed");
        return uploadAnnex.deleteFile();
    }

    public void photographUpload() {
        FrmUploadAnnex uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("FrmChargeReimbursed");
        uploadAnnex.photographUpload();
    }

    // 审核
    public IPage check() {
        // Records an approve or reject decision. Every validation failure or service failure
        // stores a message and returns to modify with the same tbNo and flowIt. Success sets the
        // work_flow_ flag and returns to modify with only tbNo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify")) {
            // 按照是否同意的标识进行后续动作
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // Rejecting ("0") requires a non-empty remark. Approving needs no remark.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 调用签核服务，将审核结果和备注传送，由签核服务进行分流选择后续动作
            // 设置当前被审核单头的信息
            DataSet dataIn = new DataSet();
            // The request has one row holding the number and flow item, and a head holding the
            // decision. IsAgree_ is false only for "0", so a missing isAgree counts as agreement.
            // TB_ is the first two characters of the number, so a number starting with ER gives
            // "ER".
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)) //
                    .setValue("CheckRemark_", remark) //
                    .setValue("TB_", tbNo.substring(0, 2));
            // With signature signing on, reuse needs a number of days, and an explicit approval
            // ("1") needs a signature image. The signature fields are then passed in the head.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr;
            // The workflow service decides from IsAgree_ and the other head values what happens
            // next.
            svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "FrmChargeReimbursed.modify?tbNo=" + tbNo);
            }
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptCode((HtmlWriter html) -> {
            html.print("$('header').hide();");
        });

        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入费用报销单号！"));
            return jspPage;
        }
        ServiceSign svr = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));

        int status = svr.dataOut().head().getInt("Status_");
        boolean autoGenerate = svr.dataOut().head().getBoolean("AutoGenerate_");
        String manageNo = svr.dataOut().head().getString("ManageNo_");
        if (autoGenerate && manageNo.startsWith(TBType.BX.name())) tbNo = manageNo;

        // getSendList supplies the launch and check HTML plus the notice text. A failure shows its
        // message on the otherwise empty page.
        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo, "tbstatus", 1));
        if (svr1.isFail()) {
            return jspPage.setMessage(svr1.message());
        }
        DataSet dataOut = svr1.dataOut();

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");

        UIComponent line1 = new UIComponent(section);
        UIText text1 = new UIText(line1);
        text1.setText(String.format("<b>%s</b>：", Lang.as("签核流程")));

        UIComponent line2 = new UIComponent(section);
        UIText text2 = new UIText(line2);
        text2.setText(dataOut.getString("launch"));

        UIText text3 = new UIText(line2);
        text3.setText(dataOut.getString("check"));

        UIText text4 = new UIText(line2);
        text4.setText("<hr>");

        // 单据状态：-2：全部，-1：作废，0：编辑中，1：已生效，2：签核中
        UIComponent line3 = new UIComponent(section);
        // While signing, the pending icon is shown with a note that copied users are told once
        // signing ends. Otherwise a copy block appears only if the notice is non-empty and is not
        // the "未设置" text.
        if (status == 2) { //进入签核
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", SpringBean.get(ImageConfig.class).signStatus_pending2()))
                    .setCssStyle("display: flex;align-items: flex-start;");
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            UISpan rightText1 = new UISpan(rightText);
            rightText1.setText(Lang.as("%s抄送人%s(签核结束后消息通知)"), "<b>", "</b>");
            UIDiv rightNotice = new UIDiv(titleRight);
            UISpan rightText2 = new UISpan(rightNotice);
            rightText2.setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        // 抄送
        else if (!Utils.isEmpty(dataOut.getString("notice")) && !Lang.as("未设置").equals(dataOut.getString("notice"))) {
            // The number of copied people is the count of "&emsp;"-separated parts.
            // "A&emsp;B&emsp;C" gives 3. A notice without the separator counts as 1.
            String[] splitNotice = dataOut.getString("notice").split("&emsp;");
            int size = splitNotice.length;

            // The audited icon, the copy count and the notice text form the finished-signing copy
            // block.
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", SpringBean.get(ImageConfig.class).signStatus_audited()))
                    .setCssStyle("display: flex;align-items: flex-start;");
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            UISpan rightText1 = new UISpan(rightText);
            rightText1.setText(String.format(Lang.as("抄送人员：(已抄送%s人)"), size)).setCssStyle("display: flex;align-items: center;");
            UIDiv rightNotice = new UIDiv(titleRight);
            UISpan rightText2 = new UISpan(rightNotice);
            rightText2.setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }

        return jspPage;
    }

    /**
     * Writes the PDF straight to the response. It takes report data from the service bean directly
     * rather than through callLocal. When that data reports failure, ExportPdf writes the failure
     * message to the response instead of the report.
     */
    public void exportPdf_STD_ER24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        String tbNo = this.getRequest().getParameter("tbNo");
        SvrChargeReimbursed svr = SpringBean.get(SvrChargeReimbursed.class);
        DataSet dataOut = svr.getReportData(this, DataRow.of("TBNo_", tbNo));
        if (!dataOut.isFail()) {
            // 导出PDF
            TranSTD_ER24_A4_01_Report export = new TranSTD_ER24_A4_01_Report(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * 检查草稿单是否允许打印，允许则进入打印预览选择页面
     */
    public IPage sendPrint() {
        // Checks whether the document may be printed and then hands off to FrmSendPrint through
        // its own buffer. Each refusal stores a message in the modify buffer and returns to the
        // document page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo);
            ServiceSign svrHead = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrHead.isFail()) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify")) {
                    buff1.setValue("msg", svrHead.dataOut().message());
                }
                return new RedirectPage(this, url);
            }
            String status = svrHead.dataOut().head().getString("Status_");

            // A draft (status 0) is refused when report security is on. Otherwise it may print
            // only if the ER document type option AllowDraftPrint_ is true, and a failed option
            // lookup also refuses.
            if ("0".equals(status)) {//判断当前单据类型是否不允许打印草稿单，并且该单据未审核生效
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    TAppTBOptions options = SpringBean.get(TAppTBOptions.class);
                    DataRow dataIn = DataRow.of("TB_", TBType.ER.name());
                    DataSet dataSet = options.GetAllowDraftPrint(this, dataIn);
                    if (dataSet.isFail()) {
                        buff1.setValue("msg", dataSet.message());
                        return new RedirectPage(this, url);
                    }
                    if (!dataSet.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            //进入打印预览选择页面
            buff.setValue("command", "printFile");
            // These values give FrmSendPrint the print context: the command, number, printer
            // class, document type, header table and lastUrl for returning to this document.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.ER.name());
            buff.setValue("tableName", "t_charge_reimbursed_h");
            buff.setValue("lastUrl", url);
            //添加json
            ObjectMapper mapper = new ObjectMapper();
            // The params JSON includes one key named by the printClassName parameter, with the
            // type parameter as its value. With modify's link values this gives
            // "TRptTranER":"TranER" alongside type, className, tbno and status.
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
