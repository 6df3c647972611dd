/*
 * Runs the sales invoice screens: a filtered invoice list, creating an invoice for a picked
 * customer, editing its head and body lines, importing receivable statement lines, attachments and
 * workflow sign-off. A new invoice goes from appendStep1 through the SelectCusInfo picker to
 * appendHead, which calls the append service and redirects to modify with the new number. Most
 * actions after that (appendBody, deleteBody, selectCR, selectDetail, importCR, importDetailCR,
 * check) share a per-user MemoryBuffer named "FrmTranCRInvoice.modify". It holds tbNo, cusCode and
 * a one-shot "msg" that the next modify render shows and then clears. Because several of these
 * actions redirect to modify without a tbNo parameter, modify must already have been opened for
 * that invoice so the buffer holds its number. Data work goes through
 * FinanceServices.SvrTranCRInvoice services; sign-off goes through
 * TradeServices.SvrMyWorkFlow.check.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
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
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.accounting.entity.InvoiceEntityH;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmARManage", name = "销项发票管理", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "王强", date = "2024-04-18")
public class FrmTranCRInvoice extends CustomForm {
    /**
     * Injected per prototype instance; used only in modify, where it supplies the template-config
     * icon to every block of the desktop detail grid.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the invoice list page: a search form, a device-specific result view (scrolling chunk
     * on phone, DataGrid on PC), and toolbar totals of Amount_ and Tax_ over the returned rows.
     */
    @Override
    public IPage execute() throws Exception {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);

        // 加载title
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help text and the stylesheet come first so they exist even when the search service fails
        // and the method returns early.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("销项发票管理"));
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        UIFooter footer = jspPage.getFooter();
        // The "new invoice" button starts the create flow at appendStep1, which stores its return
        // target before redirecting to the customer picker.
        footer.addButton(Lang.as("新增发票"), "FrmTranCRInvoice.appendStep1");

        // addUrl
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl()
                .setSite("FrmTranCRBill")
                .setName(Lang.as("应收对账单"));

        // The list screen has its own buffer keyed by user and form. It keeps the search criteria
        // between visits and carries the "msg" that appendHead writes on failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice")) {
            // 传入查询条件
            DataRow headIn = new DataRow();
            // Default criteria cover the first day of the current month up to today. They seed the
            // form only where readAll finds no submitted or buffered value.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");

            // Binding the form to the list buffer is what lets later visits reuse the last
            // submitted criteria.
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCRInvoice");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(FrmTranCRInvoice.class.getSimpleName() + "_execute");
            // On phone the extra filters start hidden so only the search box shows; on PC they are
            // shown selectively. Each branch also picks its own template id.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // The free-text search box always shows and takes focus. The other blocks below use
            // the computed display mode.
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getString(Lang.as("发票批号"), "TBNo_")).display(display);
            form.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(display);
            form.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required
                    (true)).display(display);
            form.addBlock(style.getCodeName(Lang.as("客户简称"), "ObjCode_",
                    new String[]{DialogConfig.showCusDialog()})).display(display);
            form.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display
                    (display);
            // LinkedHashMap keeps insertion order, so the 全部 entry with the empty key is listed
            // first. The remaining keys are the InvoiceTypeEnum ordinals written as strings, e.g.
            // "0" for the first constant.
            Map<String, String> typeMap = new LinkedHashMap<>();
            typeMap.put("", Lang.as("全部"));
            typeMap.put("" + InvoiceEntityH.InvoiceTypeEnum.专用发票.ordinal(), Lang.as(InvoiceEntityH.InvoiceTypeEnum.专用发票.name()));
            typeMap.put("" + InvoiceEntityH.InvoiceTypeEnum.普通发票.ordinal(), Lang.as(InvoiceEntityH.InvoiceTypeEnum.普通发票.name()));
            form.addBlock(style.getString(Lang.as("发票类型"), "InvoiceType_").toMap(typeMap)).display(display);

            // Config must be loaded before readAll so that the request values captured under
            // "submit" land on fields the config already defines.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // 执行查询方法
            ServiceSign svr = FinanceServices.SvrTranCRInvoice.search.callLocal(this, form.dataRow());
            // On a failed search the page carries only the service message; no result view or
            // totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // 单据状态转为显示文本
                if (!dataOut.eof()) {
                    dataOut.fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(
                            data.source()));
                }

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // 第一行：单号、单据状态
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getIt());
                // The number cell is a link to modify carrying tbNo. Its text is the row's Status_
                // display text followed by TBNo_. The lambda reads dataOut at render time, so it
                // shows whichever row the chunk is currently drawing.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null).setText(dataOut.current().getText("Status_") +
                            dataOut.getString("TBNo_")).setHref(url.getUrl()).toString();
                }));

                // 客户简称
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("客户简称"), "ObjName_").url(() -> String.format("CusInfo?code" + "=" + "%s", dataOut.getString("ObjCode_"))));
                // 发票种类
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("发票种类"),
                                "InvoiceType_").toList(InvoiceEntityH.InvoiceTypeEnum.values()));

                // 第四行：发票日期、管理编号、发票总额
                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("发票日期"), "TBDate_"));
                line2.slot1(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                line2.slot2(chunkStyle.getNumber(Lang.as("发票总额"), "Amount_"));

                // 第五行：发票编号、销项税
                VuiBlock2201 line3 = new VuiBlock2201(chunk);
                line3.slot0(chunkStyle.getString(Lang.as("发票编号"), "InvoiceNo_"));
                line3.slot1(chunkStyle.getString(Lang.as("销项税"), "Tax_"));
                // Invoice number and output tax share the row in a 1:2 width ratio.
                line3.ratio(1, 2);

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // The desktop branch uses a classic DataGrid whose master line holds the main
                // columns. Two extra lines underneath show remark and sign-off progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("发票批号"),
                        "TBNo_", "Status_");
                // The short name is cleared, and each row's link is built from that row's own
                // TBNo_ pointing at modify.
                col1.setShortName("").createUrl(((record, url) -> {
                    url.setSite("FrmTranCRInvoice.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                }));

                // The radio field is filled from all InvoiceTypeEnum constants so the stored
                // InvoiceType_ value shows as the matching type name.
                RadioField radioField = new RadioField(grid, Lang.as("发票种类"), "InvoiceType_", 4);
                radioField.add(InvoiceEntityH.InvoiceTypeEnum.values());
                new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);
                new DateField(grid, Lang.as("发票日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                new DoubleField(grid, Lang.as("发票总额"), "Amount_");
                new DoubleField(grid, Lang.as("销项税"), "Tax_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                // Runs for each grid line before output. A line whose field list mentions Remark_
                // is shown only when the row has a non-empty Remark_; any other line passed here
                // is shown only when CheckRecord is non-empty. Rows without remarks or sign-off
                // history therefore stay one line tall.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // The text cell spans as many columns as the master line has fields, so a long
                // remark uses the full grid width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // SumRecord totals Amount_ and Tax_ over every returned row, for example invoices of
            // 100 and 250 give a 总金额 of 350. It runs on both branches because the totals go into
            // the shared toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_"));
            new StrongItem(section3).setName(Lang.as("总税金")).setValue(sum.getDouble("Tax_"));

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Prepares the shared customer picker. It writes into the picker's own buffer the return
     * action (appendHead), the previous page, the dialog title and a salesMode value. The buffer
     * is closed by try-with-resources before the redirect.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo");) {
            buff.setValue("salesMode", "-2");
            buff.setValue("selectTarget", "FrmTranCRInvoice.appendHead");
            buff.setValue("proirPage", "FrmTranCRInvoice");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Receives the customer picked in SelectCusInfo as the "code" parameter and asks the append
     * service to create an invoice head for it. Errors go to the list buffer's "msg" and send the
     * user back to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice")) {
            String cusCode = getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, "FrmTranCRInvoice");
            }
            // On success the service's head carries the new TBNo_, which is passed to modify so
            // that modify records it in its buffer for the later steps.
            ServiceSign svr = FinanceServices.SvrTranCRInvoice.append.callLocal(this, DataRow.of("ObjCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRInvoice");
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmTranCRInvoice.modify").put("tbNo", tbNo);
            }
        }
    }

    /**
     * Main edit/view page for one invoice. It first handles any status button the user submitted,
     * then reloads the invoice and builds head fields, hidden dialogs, the detail view, toolbar
     * links and footer actions according to the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRInvoice", Lang.as("销项发票管理"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCRInvoice.modify")) {
            // Every later action on this invoice depends on this tbNo. When it is empty, only an
            // error message is returned and nothing else is built.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }

            // 单头资料
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("发票批号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            // The bill type is fixed to VR and hidden, so the client-side scripts can read it
            // without the user seeing or editing it.
            new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.VR.name()).setHidden(true);
            new CodeNameField(search, Lang.as("客户名称"), "ObjCode_").setNameField("ObjName_").setReadonly(true);
            new DateField(search, Lang.as("发票日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, Lang.as("发票金额"), "Amount_").setReadonly(true);
            new StringField(search, Lang.as("发票编号"), "InvoiceNo_");
            new OptionField(search, Lang.as("发票种类"), "InvoiceType_").copyValues(InvoiceEntityH.InvoiceTypeEnum.values());

            // Editing the tax rate fires the page script onThEdit; the tax field itself is
            // read-only and has no server-side recalculation here.
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setOninput("onThEdit(this)");
            new DoubleField(search, Lang.as("税金"), "Tax_").setReadonly(true);
            new StringField(search, Lang.as("税号"), "TaxNo_").setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            // The save button is a plain button that posts through the saveTran script to
            // saveData, so it does not submit this form.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranCRInvoice.saveData',this)");
            // These status buttons submit under the name "status" with a TBStatusEnum ordinal as
            // their value. readAll below turns that value into the status to apply.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销 defaults to requesting 未生效. When the request's status parameter already equals
            // 已送签, the button keeps that value so the submission is routed to the workflow
            // withdrawal branch.
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr) && String.valueOf(TBStatusEnum.已送签.ordinal()).equals(statusStr)) {
                bt3.setData(statusStr);
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the submitted button, or null when the page was opened without one;
            // only in that case is no status change attempted.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = null;
                // A 已送签 value means the invoice is in workflow, so it goes to
                // SvrInvoiceInfo.updateFlowH_B instead of the ordinary status update.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    svr = FinanceServices.SvrInvoiceInfo.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(),
                                svr.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    // Any other value is sent as the new Status_ together with TBNo_ to the
                    // invoice's updateStatus service.
                    svr = FinanceServices.SvrTranCRInvoice.updateStatus.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(),
                                svr.message()));
                    } else {
                        // When the service reports a WorkFlow_, the document went into sign-off
                        // instead of taking effect. The message is parked in the buffer and the
                        // page redirects to itself, so the next render reloads the new state and
                        // shows the message.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranCRInvoice.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                }
            }

            // 销项发票单
            ServiceSign svr = FinanceServices.SvrTranCRInvoice.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow head = dataOut.head();

            search.setRecord(head);
            // This status drives almost everything below: page title, which buttons stay, the
            // detail view's delete and operation column, footer actions and workflow controls.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            // 送签中时，撤销按钮提交送签状态
            if (status == TBStatusEnum.已送签) {
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // Page scripts get the status ordinal to set up the page, and the per-user auto-save
            // interval from TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 签核备注
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCRInvoice.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // Hidden add-line dialog that posts subject, unit, quantity and amount to appendBody.
            // The required attributes are only enforced by the browser; the server falls back to 0
            // for unparseable numbers.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCRInvoice.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>",
                        Lang.as("摘要："));
                html.println("<div style=\"margin-bottom: 0.5rem;\">%s<input type='text' name='unit' required='required'></div>",
                        Lang.as("单位："));
                html.println("<div style=\"margin-bottom: 0.5rem\">%s<input type='text' name='num' required='required'></div>",
                        Lang.as("数量："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>",
                        Lang.as("金额："));

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");

                html.println("</form>");
                html.println("</div>");
            });

            // 如果未生效的话，可进行修改，否则只允许查看详情
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("详请"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            // 明细区
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCRInvoice.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // Phone detail is a VuiChunk of stacked blocks per body row; each lambda reads
            // dataOut's current row while the chunk renders it.
            if (this.isPhone()) {
                // VuiChunk
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                // Source document link is built from SrcNo_ and SrcIt_ of the row being drawn.
                block1.slot1(style2.getCustomString("", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));
                // The per-row delete link exists only on 未生效 invoices and passes the row's It_ to
                // the deleteAlter script, which targets deleteBody.
                if (status == TBStatusEnum.未生效) {
                    block1.slot2(style2.getCustomString("", "fdDelete", () -> {
                        UIUrl url1 = new UIUrl();
                        url1.setSite(String.format("javascript:deleteAlter('FrmTranCRInvoice.deleteBody',%s)",
                                dataOut.getInt("It_")));
                        url1.setText(Lang.as("删除"));
                        return url1.toString();
                    }));
                }

                // 摘要
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));

                // 规格
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // Part description/spec is rendered from PartCode_ of the current row by the
                // shared desc-spec helper.
                block3.slot0(style2.getDescSpecField(dataOut, Lang.as("品名规格："), "descSpec", "PartCode_"));

                // 金额、税金、对账单号
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style1.getNumber(Lang.as("金额"), "Amount_"));
                block4.slot1(style1.getNumber(Lang.as("税金"), "Tax_"));
                block4.slot2(style2.getCustomString(Lang.as("对账单号"), "CRNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));

                // 单位、数量、单价
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getString(Lang.as("单位"), "Unit_"));
                block5.slot1(style1.getNumber(Lang.as("数量"), "Num_"));
                block5.slot2(style1.getNumber(Lang.as("单价"), "OriUP_"));

                // 标识，单头有值时才显示
                if (head.hasValue("Tag1_")) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style1.getRowString(head.getString("Tag1_"), "Tag1_"));
                }
                if (head.hasValue("Tag2_")) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style1.getRowString(head.getString("Tag2_"), "Tag2_"));
                }
                if (head.hasValue("Tag3_")) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style1.getRowString(head.getString("Tag3_"), "Tag3_"));
                }

                // 备注
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Desktop detail uses the "modify_grid" template. Its default column list is
                // trimmed before loadConfig is called.
                VuiGrid grid = new VuiGrid(acForm, FrmTranCRInvoice.class, "modify_grid");
                grid.dataSet(dataOut);

                DataSet defaultOptions = grid.getDefaultOptions();
                // The 操作 column is dropped when the invoice is not 未生效 or its head carries an
                // IFNo_. locate moves onto the matching option row, and delete then removes that
                // row.
                if ((status != TBStatusEnum.未生效 || dataOut.head().hasValue("IFNo_"))
                        && defaultOptions.locate("column_name_", Lang.as("操作"))) {
                    defaultOptions.delete();
                }

                // Tag columns are dropped when the head has no caption for them, mirroring the
                // phone view's rule.
                if (!head.hasValue("Tag1_") && defaultOptions.locate("column_name_", Lang.as("标识1"))) {
                    defaultOptions.delete();
                }
                if (!head.hasValue("Tag2_") && defaultOptions.locate("column_name_", Lang.as("标识2"))) {
                    defaultOptions.delete();
                }
                if (!head.hasValue("Tag3_") && defaultOptions.locate("column_name_", Lang.as("标识3"))) {
                    defaultOptions.delete();
                }
                grid.loadConfig(this);
                grid.strict(false);
                grid.template().forEach(ssr -> ssr.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // Header blocks for the tag columns receive the head's captions, so the column
                // titles show the user-defined tag names.
                grid.getBlock(Lang.as("head.标识1")).ifPresent(ssr -> ssr.toMap("TagName1_", head.getString("Tag1_")));
                grid.getBlock(Lang.as("head.标识2")).ifPresent(ssr -> ssr.toMap("TagName2_", head.getString("Tag2_")));
                grid.getBlock(Lang.as("head.标识3")).ifPresent(ssr -> ssr.toMap("TagName3_", head.getString("Tag3_")));
                // Statement-number and source-number cells get their link target from getTBNoUrl,
                // computed from the row being rendered.
                grid.onGetBodyHtml(Lang.as("对账单号"), ssr -> ssr.toMap("site",
                        getTBNoUrl(dataOut.getString("CRNo_"))));
                grid.onGetBodyHtml(Lang.as("业务单号"), ssr -> ssr.toMap("site",
                        getTBNoUrl(dataOut.getString("SrcNo_"))));
            }

            // 工具栏与底部按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护销项发票，导入应收对账明细生成发票明细"));
            section1.addLine(Lang.as("发票编号不允许为空"));

            // addUrl
            UISheetUrl section = new UISheetUrl(toolbar);
            // Attachment link opens in a new tab and passes the status ordinal, so the upload page
            // can tell which state the invoice is in.
            section.addUrl()
                    .setSite("FrmTranCRInvoice.uploadFile")
                    .setName(Lang.as("夹带附档"))
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal()))
                    .setTarget("_blank");

            // Sign-off history is only offered while the invoice is in sign-off; the link calls
            // the showFlowRecord script with the invoice number.
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord" +
                        "('%s')", tbNo));
            }

            // 只能在单据未生效时候进行修改，否则只进行查看
            if (status == TBStatusEnum.未生效) {
                footer.addButton(Lang.as("增加"), "javascript:appendIV()");
                UrlRecord url = new UrlRecord();
                url.putParam("tbNo", tbNo);
                url.putParam("cusCode", dataOut.head().getString("ObjCode_"));
                url.setSite("FrmTranCRInvoice.selectDetail");
                footer.addButton().setCaption(Lang.as("按明细导入")).setUrl(url.getUrl());
            }

            // flowIt identifies the workflow step being handled. check redirects back here with it
            // after a failed or rejected sign-off.
            String flowIt = getRequest().getParameter("flowIt");
            // 当前是送签状态
            if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                // In sign-off the workflow buttons are attached to the footer and to acForm, which
                // holds the hidden fields check reads.
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCRInvoice.check");
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds one body line from the hidden add-line dialog and saves it through the invoice's save
     * service, then redirects to modify with the result message parked in the buffer.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws a DataValidateException when the buffer no longer holds an invoice
            // number, so no save is attempted.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            // The service input carries the invoice number in the head under "tbNo" and exactly
            // one new body row.
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            dataOut.setValue("Unit_", getRequest().getParameter("unit"));
            // Quantity and amount fall back to 0 when missing or unparseable, e.g. "abc" is sent
            // as 0.
            dataOut.setValue("Num_", Utils.strToDoubleDef(getRequest().getParameter("num"), 0));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));

            // 服务的处理
            ServiceSign svr = FinanceServices.SvrTranCRInvoice.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("新增成功！"));
            }
            // The number is put back into the URL so modify reloads the same invoice even if the
            // buffer changed meanwhile.
            return new RedirectPage(this, String.format("FrmTranCRInvoice.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Builds a link for a document number by working out its bill type from the number's
     * two-character prefix. It returns the UIUrl's href, which stays at its default when no type
     * is resolved.
     */
    @NotNull
    private static String getTBNoUrl(String crNo) {
        UIUrl url = new UIUrl();
        // The starting guess is the two characters that Utils.copy takes from position 1 with
        // length 2.
        String tb = Utils.copy(crNo, 1, 2);
        // 含“-”的OD单号按MK单处理
        if (crNo.startsWith(TBType.OD.name()) && crNo.contains("-")) {
            tb = TBType.MK.name();
        }
        // AC numbers are linked as FY.
        if (tb.equals(TBType.AC.name())) {
            tb = TBType.FY.name();
        }
        // The TC check runs last, so it overrides any type set above.
        if (FinanceTools2.checkTC(crNo)) {
            tb = TBType.TC.name();
        }
        // The link is built only for a purely alphabetic type. A prefix such as "A1" fails the
        // match and leaves the URL without a target.
        if (tb.matches("[a-zA-Z]+")) {
            TBLinkField.buildUrl(url, TBType.of(tb));
            url.putParam("tbNo", crNo);
            url.setTarget("_blank");
        }
        return url.getHref();
    }

    /**
     * Saves inline edits posted as JSON in "data". It reloads the invoice, copies the posted head
     * over it and then copies a fixed set of fields onto each matching body row before calling the
     * modify service. Errors are printed straight to the response and the method returns null;
     * success and service failures return a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            // 取得单号
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // 调服务查看
            LocalService svr = new LocalService(this, FinanceServices.SvrTranCRInvoice.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            // 服务返回的数据进行比对
            DataSet dataOut = svr.dataOut();
            // All posted head values overwrite the downloaded head.
            dataOut.head().copyValues(dataSet.head());

            // Only these body fields are taken from the post; every other column keeps its
            // downloaded value. For example, a posted row It_ 3 with Amount_ 120 changes row 3's
            // Amount_ and nothing outside this list.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_", "Amount_", "Tax_", "Num_", "Tag1_", "Tag2_",
                    "Tag3_")) {
                defs.add(code);
            }

            // 将明细按行切分，设置值
            dataSet.first();
            // Rows are matched by It_. One posted It_ that is not in the invoice aborts the whole
            // save before the service is called.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // 拷贝后调用
            ServiceSign svr2 = FinanceServices.SvrTranCRInvoice.modify.callLocal(this, dataOut);
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr2.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Lists uninvoiced receivable statement lines for this invoice's customer, as of a chosen end
     * date, for selection. Selected lines post to importCR through form2.
     */
    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRInvoice.modify", Lang.as("修改销项发票"));
        header.setPageTitle(Lang.as("选择明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询没有开立发票的应收对账单明细"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCRInvoice.selectCR");
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Both the invoice number and the customer code come from the modify buffer. Either
            // one missing stops the page with a message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面"));
                return jspPage;
            }

            // The customer must exist; its short name is shown read-only and stored in the buffer
            // as the form's value.
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (entity == null) {
                jspPage.setMessage(Lang.as("客户代码不存在！"));
                return jspPage;
            }
            String cusName = entity.getShortName_();
            new StringField(search, Lang.as("客户简称"), "ObjName_").setReadonly(true);
            search.current().setValue("ObjName_", cusName);
            search.getBuffer().setValue("ObjName_", cusName);
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // The end date defaults to today before readAll, so a submitted or buffered date can
            // replace it.
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
            // 查询
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // Customer and invoice number are set after readAll so the query always uses the
            // buffer's values, whatever the request sent.
            search.current().setValue("ObjCode_", cusCode);
            search.current().setValue("IVNo_", tbNo);

            ServiceSign svr = FinanceServices.SvrTranCRInvoice.selectCR.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRInvoice.importCR");
            // The full query result travels back in a hidden field so importCR can rebuild the
            // selected rows without querying again.
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            ItField it = new ItField(grid);

            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center");
            select.setShortName("");
            // Each checkbox value joins TBNo_ and It_ with a backtick, e.g. a row with It_ 5 posts
            // its statement number, a backtick, then 5. importCR splits on the same character.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\"" +
                    " name=\"checkBoxName\" value=\"%s`%s\" />", record.getString("TBNo_"), record.getInt("It_")));

            TBLinkField col0 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col0.setShortName("");

            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

            TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
            StringField col6 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            StringField col4 = new StringField(grid, Lang.as("摘要"), "Subject_", 7);
            DoubleField col5 = new DoubleField(grid, Lang.as("发票金额"), "Amount_");
            // Amounts are wrapped in role='amount' elements with "#.##" formatting, which the page
            // scripts can read.
            col5.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                    Utils.formatFloat("#.##", record.getDouble("Amount_"))));
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 7);
            // Only the phone layout groups the columns into stacked lines; on PC the grid keeps
            // its default single row.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col0);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4);
                grid.addLine().addItem(col7);
            }

            // footer
            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // The total shown in the footer starts at zero; it sits in the element with id
            // "summary".
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                    Utils.formatFloat("#.##", 0));
            return jspPage;
        }
    }

    /**
     * Imports the checked statement lines from selectCR into the invoice. It rebuilds them from
     * the hidden selectSource JSON and sends them with the invoice number to the importCR service.
     */
    public IPage importCR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked it returns to modify with a prompt and does not call the
            // service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCRInvoice.modify");
            }
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty selectSource means the selection page has to be queried again before
            // importing.
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCRInvoice.selectCR");
            }

            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // A checked value that does not match a row in the result posted with the form is
                // skipped without error.
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }
            // The service gets the invoice number and the chosen rows as JSON under SelectSource.
            // A failure returns to the selection page; a success returns to modify.
            ServiceSign svr = FinanceServices.SvrTranCRInvoice.importCR.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRInvoice.selectCR");
            } else {
                buff.setValue("msg", Lang.as("导入完成！"));
                return new RedirectPage(this, "FrmTranCRInvoice.modify");
            }
        }
    }

    /**
     * Deletes body lines by downloading the invoice, removing the rows whose It_ was posted, and
     * saving the remaining set through the modify service. The outcome is printed as a
     * ResultMessage and the method returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            // 调服务，取得需要删除的数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // elseThrow raises when the download fails; the catch below reports that as a failed
            // ResultMessage.
            DataSet ds = FinanceServices.SvrTranCRInvoice.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo)).elseThrow();

            // 循环，对其进行删除
            String[] its = getRequest().getParameterValues("it");
            // With no "it" values the unchanged invoice is still sent to modify.
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            // Deletion works by saving the whole invoice without the removed rows; there is no
            // separate delete service call here.
            ServiceSign svr2 = FinanceServices.SvrTranCRInvoice.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(svr2.isOk());
            getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(false);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Opens the attachment page through the FrmUploadAnnex bean. Breadcrumbs lead back to the list
     * and to modify, and photo capture is turned off.
     */
    public IPage uploadFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmTranCRInvoice", Lang.as("销售发票"));
        build.addMenuPath("FrmTranCRInvoice.modify", Lang.as("修改销售发票"));
        build.setFormId("FrmTranCRInvoice");
        build.isNewStatusEnum();
        build.setPhotograph(false);
        return build.execute();
    }

    /**
     * Uploads go through the same FrmUploadAnnex setup and form id as uploadFile, so files are
     * filed under this form.
     */
    public IPage upload() throws FileUploadException, IOException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCRInvoice");
        build.isNewStatusEnum();
        return build.upload();
    }

    /**
     * Deletion uses the same form id and status-enum setting as uploadFile and upload.
     */
    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCRInvoice");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * Shows the lines already invoiced against a receivable statement, with a subtotal row for
     * amount and tax.
     */
    public IPage showIVDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售发票明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询客户当前对账单已开票明细"));

        String target = "FrmTranCRInvoice.showIVDetail";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(target);

            // The statement number comes from the page's own buffer and is shown read-only.
            String crNo = jspPage.getValue(buff, "crNo");
            var fdCRNo = new StringField(search, Lang.as("对账批号"), "CRNo_");
            fdCRNo.setReadonly(true);
            search.current().setValue(fdCRNo.getField(), crNo);
            search.getBuffer().setValue(fdCRNo.getField(), crNo);

            search.readAll();

            // 调用后端服务，取得已开票明细
            DataRow headIn = search.current();
            // At least one of CRNo_ or IVNo_ is required; without either the service is not
            // called.
            if (!headIn.hasValue("CRNo_") && !headIn.hasValue("IVNo_")) {
                jspPage.setMessage(Lang.as("请输入对账单号或发票编号进行查询"));
                return jspPage;
            }
            DataSet dataOut = FinanceServices.SvrTranCRInvoice.getIVDetailByCR.callLocal(this,
                    headIn).elseThrow();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");

            // After run(true), Subject_ is set to 小计 on whatever record is current, and first()
            // rewinds so the grid renders from the top.
            sum.run(true);
            dataOut.setValue("Subject_", Lang.as("小计"));
            dataOut.first();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Page size 500 keeps a typical statement's lines on one page.
            grid.getPages().setPageSize(500);
            //行号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");

            StringField col1 = new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 5);

            TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("摘要"), "Subject_", 6);
            DoubleField col5 = new DoubleField(grid, Lang.as("发票金额"), "Amount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("销项税"), "Tax_");

            TBLinkField col7 = new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
            StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Only the phone layout stacks the columns into grouped lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col2).setTable(true);
                grid.addLine().addItem(col12);
            }

        }
        return jspPage;
    }

    /**
     * Like selectCR, but lists statement lines at source-line level over a date range, lets
     * plugins add search fields, and posts the selection to importDetailCR.
     */
    public IPage selectDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRInvoice.modify", Lang.as("修改销售发票"));
        header.setPageTitle(Lang.as("选择明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询没有开立发票的应收对账单明细"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript:showSummary()");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        // Plugins are collected before the form is built so each one can add its fields before
        // readAll.
        List<Plugin_FrmTranCRInvoice_selectDetail> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmTranCRInvoice_selectDetail.class);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCRInvoice.selectDetail");
            // Invoice number and customer code must already be in the modify buffer, which
            // modify's import link supplies as tbNo and cusCode.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面"));
                return jspPage;
            }
            // 取得客户简称
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (entity == null) {
                jspPage.setMessage(Lang.as("客户代码不存在！"));
                return jspPage;
            }
            String cusName = entity.getShortName_();
            new StringField(search, Lang.as("客户简称"), "ObjName_").setReadonly(true);
            search.current().setValue("ObjName_", cusName);
            search.getBuffer().setValue("ObjName_", cusName);
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range defaults to one month ago through today; submitted or buffered values
            // replace these in readAll.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 智能检索
            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
            // Plugin fields are attached after the standard ones and before readAll, so their
            // values are read with the rest of the criteria.
            pluginsList.forEach(item -> item.selectDetail_attachSearch(search));

            // 查询
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // Customer and invoice number are set after readAll so the request cannot change them.
            search.current().setValue("ObjCode_", cusCode);
            search.current().setValue("IVNo_", tbNo);

            // Unlike selectCR, a failed query throws instead of showing a message on the page.
            DataSet dataOut = FinanceServices.SvrTranCRInvoice.selectDetailCR
                    .callLocal(this, search.current())
                    .elseThrow();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRInvoice.importDetailCR");
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            ItField it = new ItField(grid);

            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center");
            select.setShortName("");
            // The checkbox value joins four keys with backticks (TBNo_, It_, SrcNo_, SrcIt_),
            // because one statement line can cover several source lines. importDetailCR splits on
            // the same character.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\"" +
                    " name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />", record.getString("TBNo_"), record.getInt("It_"),
                    record.getString("SrcNo_"), record.getInt("SrcIt_")));

            TBLinkField col0 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col0.setShortName("");

            DateField col2 = new DateField(grid, Lang.as("对账日期"), "TBDate_");
            DateField col3 = new DateField(grid, Lang.as("收款日期"), "ARDate_");

            StringField col6 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
            StringField col11 = new StringField(grid, Lang.as("摘要"), "Subject_", 12);
            DescSpecField col9 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col12 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            DoubleField col13 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col14 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");

            col5.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                    Utils.formatFloat("#.##", record.getDouble("Amount_"))));
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 7);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col0);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col11, col9).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col5).setTable(true);
                grid.addLine().addItem(col7);
            }

            // footer
            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                    Utils.formatFloat("#.##", 0));

        }
        return jspPage;
    }

    /**
     * Imports the lines checked in selectDetail, matching each on all four keys from the checkbox
     * value. It always returns to modify with the service's result as the message.
     */
    public IPage importDetailCR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked it returns to modify and skips the service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCRInvoice.modify");
            }
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCRInvoice.selectDetail");
            }
            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // A row is copied only when all four keys match a row in the posted result;
                // unmatched values are skipped.
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }
            ServiceSign svr = FinanceServices.SvrTranCRInvoice.importDetailCR.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("导入完成！"));
            }

            return new RedirectPage(this, "FrmTranCRInvoice.modify");
        }
    }

    // 签核
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice.modify")) {
            // 是否同意
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A rejection ("0") must carry a remark; the user is sent back to the same step.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 构建服务数据
            DataSet dataIn = new DataSet();
            // One input row names the invoice and the workflow step; the head carries the decision
            // and the remark.
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head();
            // Any value other than "0", including a missing one, is sent as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);

            // 单别取单号前两位
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // Signature inputs are checked and forwarded only when the corp's EnableWorkFlowSign
            // option is on.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // Reusing a signature requires an expiration period.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo,
                            it));
                }

                // A signature is demanded only when isAgree is exactly "1".
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo,
                            it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 调用签核服务
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo,
                        it));
            }

            // On success the redirect drops flowIt, so modify renders the invoice without the
            // sign-off step selected.
            buff.setValue("msg", Lang.as("签核处理完成！"));
            return new RedirectPage(this, "FrmTranCRInvoice.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Method dispatch by function code is left to the default handler in CustomForm.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Extension point found through PluginFactory for this form; each implementation can add
     * search fields to the selectDetail form before its request values are read.
     */
    public interface Plugin_FrmTranCRInvoice_selectDetail extends Plugin {
        void selectDetail_attachSearch(UIFormHorizontal search);
    }
}
