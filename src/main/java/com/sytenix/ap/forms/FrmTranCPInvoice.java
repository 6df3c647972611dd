/*
 * Serves the web pages for purchase (input) invoices: a filtered list, creation through a supplier
 * picker, an edit page whose buttons change the document status or send it for approval, line
 * entry and line deletion, import of payable reconciliation lines, red (reversing) invoices,
 * attachments, and approval decisions. Each handler builds its page or redirect and hands the data
 * work to the SvrTranCPInvoice, SvrInvoiceInfo and SvrMyWorkFlow services. Handlers share state
 * through per-user MemoryBuffers; the one named FrmTranCPInvoice.modify holds the current invoice
 * number, the supplier code and a one-shot msg, so handlers reached by redirect can work without
 * those parameters. A typical path is execute, appendStep1, the supplier picker, appendHead,
 * modify, then selectDetail with importDetailCP or appendBody, each action redirecting back to
 * modify.
 */
package com.sytenix.ap.forms;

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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.accounting.entity.InvoiceEntityH.InvoiceTypeEnum;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.doc.utils.TBFileShowUtils;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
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
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Spring's prototype scope gives every lookup of this form a fresh instance. The handler methods
 * below are reached by their names, such as FrmTranCPInvoice.modify, which is the form that the
 * redirects and the URLs built in this class use.
 */
@Webform(module = "FrmAPManage", name = "进项发票管理", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-03-25")
public class FrmTranCPInvoice extends CustomForm {

    /**
     * Builds the invoice list. Filter values are read from the request into a VuiForm backed by
     * the user's FrmTranCPInvoice buffer, the search service runs with them, and the rows are
     * rendered either as cards on phones or as a grid with two extra lines per row on desktops.
     * Totals of Amount_ and Tax_ are then shown in the toolbar.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进项发票管理"));
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptFile("js/finance/FrmTranCPInvoice.js");
        // The inline call runs page_main once the page loads, and it relies on the scripts added
        // for this page to define that function.
        jspPage.addScriptCode(html -> {
            html.print("page_main();");
        });

        UIFooter footer = jspPage.getFooter();
        // Starts the creation flow at appendStep1, which first sends the user to pick a supplier.
        footer.addButton(Lang.as("新增发票"), "FrmTranCPInvoice.appendStep1");

        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("FrmTranCPBill").setName(Lang.as("应付对账单"));

        // Because form.buffer below is given this buffer, filter values can carry over between
        // visits. appendHead also writes its failure msg under this same name, and that msg is
        // shown at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice")) {
            DataRow headIn = new DataRow();
            // Default filters cover the first day of the current month through today; opened on
            // the 17th, the range is day 1 to day 17. Status_ starts as the string -2, and the
            // options for it come from TBStatusEnum.statusMap.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCPInvoice");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            int display;
            // On phones the extra filters start hidden and the mobile search template is used;
            // desktops use selectable display with the _pc template. The search-text block gets no
            // display call, so it is always shown.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(FrmTranCPInvoice.class.getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(FrmTranCPInvoice.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getString(Lang.as("发票批号"), "TBNo_")).display(display);
            form.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            form.addBlock(style.getCodeName(Lang.as("供应商简称"), "ObjCode_",
                    new String[]{DialogConfig.showSupDialog()})).display(display);
            form.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // 发票类型
            Map<String, String> typeMap = new LinkedHashMap<>();
            // The empty key means no type filter. The other keys are the enum ordinals turned into
            // strings (an ordinal of 1 becomes the key "1"), which is the form the service
            // receives in InvoiceType_.
            typeMap.put("", Lang.as("全部"));
            typeMap.put("" + InvoiceTypeEnum.专用发票.ordinal(), Lang.as(InvoiceTypeEnum.专用发票.name()));
            typeMap.put("" + InvoiceTypeEnum.普通发票.ordinal(), Lang.as(InvoiceTypeEnum.普通发票.name()));
            form.addBlock(style.getString(Lang.as("发票类型"), "InvoiceType_").toMap(typeMap)).display(display);
            form.addBlock(style.getBoolean(Lang.as("红字冲销"), "IsRed_")).display(display);
            form.addBlock(style.getString(Lang.as("原发票批号"), "IVNo_")).display(display);
            // Saved settings are loaded first and the request is read after them, once every block
            // has been added, so each filter field above is filled from the submitted values.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");

            // 将红字冲销条件统一为布尔值
            form.dataRow().setValue("IsRed_", form.dataRow().getBoolean("IsRed_"));
            // The whole filter row is passed to the search service as is. On failure only the
            // message is shown, with no rows and no totals.
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                // 创建状态
                if (!svr.dataOut().eof()) {
                    svr.dataOut().fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                }
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getIt());
                // The card title links to modify with this row's TBNo_. The text puts the Status_
                // display text in front of the number, and the lambda reads dataOut's current
                // record at output time, so each card shows its own row.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null).setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_")).setHref(url.getUrl()).toString();

                }));
                // InvoiceType_ holds an ordinal, and it is shown through the list of
                // InvoiceTypeEnum values.
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(Lang.as("发票种类"), "InvoiceType_").toList(InvoiceTypeEnum.values()));

                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                // The supplier name links to the supplier page by the ObjCode_ of the current row.
                line2.slot0(chunkStyle.getString(Lang.as("供应商简称"), "ObjName_").url(() -> String.format("SupInfo?code=%s", dataOut.getString("ObjCode_"))));
                line2.slot1(chunkStyle.getString(Lang.as("发票日期"), "TBDate_"));
                line2.slot2(chunkStyle.getString(Lang.as("发票编号"), "InvoiceNo_"));

                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(chunkStyle.getNumber(Lang.as("发票总额"), "Amount_"));
                line3.slot1(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                line3.slot2(chunkStyle.getString(Lang.as("进项税"), "Tax_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // The desktop grid has a master line with the columns below and two extra lines
                // per record for the remark and the approval progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                // TBNoFieldNew is given Status_ along with TBNo_ so the number is shown with its
                // status, and each number links to modify for that invoice.
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("发票批号"), "TBNo_", "Status_");
                col1.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmTranCPInvoice.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // RadioField maps the stored InvoiceType_ ordinal to the matching enum name.
                RadioField radioField = new RadioField(grid, Lang.as("发票种类"), "InvoiceType_", 4);
                radioField.add(InvoiceTypeEnum.values());

                new cn.cerc.ui.fields.StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);

                new DateField(grid, Lang.as("发票日期"), "TBDate_");

                new SupField(grid, Lang.as("供应商简称"), "ObjCode_", "ObjName_");

                new DoubleField(grid, Lang.as("发票总额"), "Amount_");

                new DoubleField(grid, Lang.as("进项税"), "Tax_");

                new cn.cerc.ui.fields.StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

                AbstractGridLine line1 = grid.getLine(1);
                // The blank first cell lines the extra lines up under the row-number column, which
                // leaves cell 1 for the content.
                new cn.cerc.ui.fields.StringField(line1, "", "blank");
                new cn.cerc.ui.fields.StringField(line1, Lang.as("备注"), "Remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new cn.cerc.ui.fields.StringField(line2, "", "blank");
                new cn.cerc.ui.fields.StringField(line2, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);

                // Extra lines are told apart by whether their field list mentions Remark_. The
                // remark line is hidden when Remark_ is empty, and any other line is shown only
                // when CheckRecord has text.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));//判断是否隐藏整行
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));//判断是否隐藏整行
                    }
                });

                // Cell 1 spans as many columns as the master line has fields; with the nine
                // columns created above, both the remark and the approval-progress cells span 9.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            //金额相关
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_"));
            //金额相关
            new StrongItem(section3).setName(Lang.as("总税金")).setValue(sum.getDouble("Tax_"));

            // The msg left in the buffer by a failed appendHead is shown once and then cleared, so
            // a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;

    }

    /**
     * Prepares the shared supplier picker through its own buffer. selectTarget names appendHead as
     * the page to go to with the chosen code, proirPage names the list as the way back, and
     * selectTitle sets the heading. The try block closes the buffer before the redirect is built,
     * so the picker finds these values.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranCPInvoice.appendHead");
            buff.setValue("proirPage", "FrmTranCPInvoice");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }

        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Receives the supplier code chosen in the picker as the code parameter. Failures write msg
     * into the list's FrmTranCPInvoice buffer and return to the list, where execute shows it.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice")) {
            String supCode = getRequest().getParameter("code");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "FrmTranCPInvoice");
            }

            // The append service creates an invoice header for the supplier and returns its new
            // number in the head. The user then goes straight to the edit page for that number.
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.append.callLocal(this, DataRow.of(
                    "ObjCode_", supCode
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPInvoice");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranCPInvoice.modify")
                    .put("tbNo", tbNo);
        }
    }

    /**
     * Renders one invoice for editing or viewing. The invoice is downloaded, any submitted status
     * button is applied, the invoice is downloaded again, and then the header form, the line grid
     * or cards, the attachments and the status-dependent buttons are built. Button visibility and
     * edit rights both follow the downloaded Status_, and a red invoice loses its tax-rate edit
     * and its add and import actions.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPInvoice", Lang.as("进项发票管理"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            // getValue is given the FrmTranCPInvoice.modify buffer. createRedIV, appendBody,
            // deleteBody, selectCP and selectDetail all read tbNo under that same buffer name,
            // which is how they find the invoice without a request parameter.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // This first download is used only to learn IsRed_ before the header fields are built;
            // the invoice is downloaded again after any status change.
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.download.callLocal(this, DataRow.of(
                    "TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow headIn = svr.dataOut().head();
            // 是否红字冲销发票
            boolean isRed = headIn.getBoolean("IsRed_");

            // The header form is bound to the modify buffer, and its id is registered as the
            // element to show while the page waits.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("发票批号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            // TB_ is fixed to the VP document type and hidden, so saves from this page always
            // carry that type.
            new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.VP.name()).setHidden(true);
            new CodeNameField(search, Lang.as("供应商简称"), "ObjCode_").setNameField("ObjName_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, Lang.as("发票金额"), "Amount_").setReadonly(true);
            new StringField(search, Lang.as("发票编号"), "InvoiceNo_");
            // The tax rate is editable only on non-red invoices, and each keystroke runs onThEdit
            // on the page.
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setReadonly(isRed).setOninput("onThEdit(this)");
            new DoubleField(search, Lang.as("税金"), "Tax_").setReadonly(true);
            new OptionField(search, Lang.as("发票种类"), "InvoiceType_").copyValues(InvoiceTypeEnum.values());

            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new BooleanField(search, Lang.as("红字冲销"), "IsRed_").setReadonly(true);
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);

            // All four buttons are named status, and their data is either save or the ordinal of
            // the target TBStatusEnum. Save and void are plain buttons that run page script;
            // effective and revoke call updateStatus().
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranCPInvoice.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));

            // Revoke defaults to the 未生效 (not effective) ordinal. When the request carries the 已送签
            // (sent for signing) ordinal, revoke takes that value instead, so submitting it goes
            // down the approval branch below. This is set before search.readAll.
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr) && String.valueOf(TBStatusEnum.已送签.ordinal()).equals(statusStr))
                bt3.setData(statusStr);
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button that was submitted, or null on a plain load, in which
            // case no status change is made.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // A 已送签 value goes to SvrInvoiceInfo.updateFlowH_B rather than to the status
                // service. Either way, the outcome is shown as an inline message that names the
                // clicked button.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    svr = FinanceServices.SvrInvoiceInfo.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    // Every other target status goes to updateStatus with Status_ and TBNo_.
                    svr = FinanceServices.SvrTranCPInvoice.updateStatus.callLocal(this, DataRow.of(
                            "Status_", updateStatus,
                            "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        // When the result head carries WorkFlow_, the change started an approval
                        // flow. The message is kept in the buffer and the page is reloaded by
                        // redirect, so it is built from fresh data.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranCPInvoice.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                }
            }
            // Downloaded again so the header and lines reflect any status change made just above.
            svr = FinanceServices.SvrTranCPInvoice.download.callLocal(this, DataRow.of(
                    "TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // 控制页面按钮的显示；
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            if (status == TBStatusEnum.已送签)
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));


            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // The page script gets the status ordinal, sets up row positioning, and starts
            // auto-save with the interval in seconds from the user's TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden approval-remark dialog. Its confirm button calls submitCheck with the check
            // handler.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCPInvoice.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // Hidden add-line form. It posts subject, unit, num and amount, the exact parameter
            // names appendBody reads, and the required attributes make the browser ask for all
            // four.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCPInvoice.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>", Lang.as("摘要："));
                html.println("<div style=\"margin-bottom: 0.5rem;\">%s<input type='text' name='unit' required='required'></div>", Lang.as("单位："));
                html.println("<div style=\"margin-bottom: 0.5rem\">%s<input type='text' name='num' required='required'></div>", Lang.as("数量："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // When workFlowAltert returns a page, that page is shown instead of the edit page
            // built so far.
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            // 未生效: save, effective and void stay and revoke goes. Any other status drops save,
            // effective and void, and 已作废 (voided) also drops revoke, which leaves no status
            // buttons.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("详请"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废)
                    search.getButtons().remove(bt3);
            }

            // Attachment links are fetched for this invoice number. When there is at least one
            // file, the lines are wrapped in a group box styled tbList so the file list can sit
            // beside them.
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            UIForm acForm;
            if (!partFile.eof()) {
                // 附件列用GroupBox进行布局
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("tbList");
                acForm = new UIForm(box);
            } else
                acForm = new UIForm(jspPage.getContent());

            // The lines form posts to deleteBody. Its four hidden fields start blank and carry the
            // same names check() reads: isAgree, flowRemark, flowIt and flowTBNo.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCPInvoice.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();

                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                // SrcNo_ is shown as a link built from SrcNo_ and SrcIt_ of the current record.
                block1.slot1(style2.getCustomString("", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));
                //显示删除按钮的条件
                if (status == TBStatusEnum.未生效)
                    block1.slot2(style2.getCustomString("", "fdDelete", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPInvoice.deleteBody',%s)", dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                    }));

                new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));
                new VuiBlock1101(chunk).slot0(style2.getDescSpecField(dataOut, Lang.as("品名规格："), "descSpec", "PartCode_"));

                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(style1.getNumber(Lang.as("金额"), "Amount_"));
                line2.slot1(style1.getNumber(Lang.as("税金"), "Tax_"));
                line2.slot2(style2.getCustomString(Lang.as("对账单号"), "CRNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));

                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(style1.getString(Lang.as("单位"), "Unit_"));
                line3.slot1(style1.getNumber(Lang.as("数量"), "Num_"));
                line3.slot2(style1.getNumber(Lang.as("单价"), "OriUP_"));
                // Red invoices also show which original invoice line each line reverses, through
                // IVNo_ and IVIt_.
                if (isRed) {
                    VuiBlock1201 line4 = new VuiBlock1201(chunk);
                    line4.slot0(style2.getCustomString(Lang.as("原发票单号"), "IVNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "IVNo_", "IVIt_")));
                }
                new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps up to that many lines on one page, so they can all be
                // edited together.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
                it.setAlign("center");
                new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("摘要"), "Subject_", 8);
                // Subject, quantity, amount, tax and remark are editable only while the status is
                // 未生效. Edits to quantity, amount and tax run onGridEdit on the page.
                col3.setReadonly(status != TBStatusEnum.未生效);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_");
                DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_");
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != TBStatusEnum.未生效);
                new DoubleField(grid, Lang.as("单价"), "OriUP_");
                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "Amount_");
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != TBStatusEnum.未生效);
                DoubleField col5 = new DoubleField(grid, Lang.as("税金"), "Tax_");
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != TBStatusEnum.未生效);
                if (isRed) {
                    new TBLinkField(grid, Lang.as("原发票单号"), "IVNo_", "IVIt_");
                }
                OperaField fdDelete = null;
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('FrmTranCPInvoice.deleteBody',%s)", record.getInt("It_"))));
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 4);
                col12.setReadonly(status != TBStatusEnum.未生效);

                // The remark spans one column fewer than the master line has fields. A non-red
                // draft has 12 columns (row number through tax, delete and remark), so the remark
                // cell spans 11 after the blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden when Remark_ is empty; the remark link above can show
                // it on demand.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));//判断是否隐藏整行
                });
            }
            // The attachment list fetched earlier is rendered here, laid out for phones or
            // desktops.
            TBFileShowUtils tbFileShowUtils = new TBFileShowUtils(this, jspPage, this.getClass().getSimpleName());
            tbFileShowUtils.fileShow(getClient().isPhone(), partFile);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护进项发票，导入应付对账明细生成发票明细"));
            section1.addLine(Lang.as("发票编号不允许为空"));

            UISheetUrl section = new UISheetUrl(toolbar);

            // The attachment page opens in a new tab with the invoice number and status ordinal,
            // which uploadFile passes on to FrmUploadAnnex.
            section.addUrl().setSite("FrmTranCPInvoice.uploadFile").setName(Lang.as("夹带附档")).putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName(Lang.as("查看签核记录")).setSite("javascript:showFlowRecord('" + tbNo + "')");
            }

            // Draft non-red invoices get a button that opens the add-line form and a button for
            // selectDetail. The tbNo and supCode URL parameters are what selectDetail reads
            // through getValue.
            if (status == TBStatusEnum.未生效 && !isRed) {
                footer.addButton(Lang.as("增加"), "javascript:appendIV()");
                UrlRecord url = new UrlRecord();
                url.putParam("tbNo", tbNo);
                url.putParam("supCode", dataOut.head().getString("ObjCode_"));
                url.setSite("FrmTranCPInvoice.selectDetail");
                footer.addButton().setCaption(Lang.as("按明细导入")).setUrl(url.getUrl());
            }

            // Effective non-red invoices can be reversed; createRedIV takes the number from the
            // buffer, not from this URL.
            if (status == TBStatusEnum.已生效 && !isRed) {
                footer.addButton().setCaption(Lang.as("红字冲销")).setUrl("FrmTranCPInvoice.createRedIV");
            }

            // flowIt names the approval step, and check() puts it in the URL when it returns here,
            // so the workflow buttons act on that step.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCPInvoice.check");
            }

            // The one-shot msg written by the action handlers is shown and then cleared, so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Adds one line from the hidden add-line form. The DataSet carries tbNo in its head under a
     * lowercase key and a single record. Quantity and amount fall back to 0 when they are not
     * numeric: "12.5" gives 12.5 and "abc" gives 0.0. The save result goes into msg, and the
     * redirect puts tbNo back into the URL.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffer holds no invoice number, so nothing is saved.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            dataOut.setValue("Unit_", getRequest().getParameter("unit"));
            dataOut.setValue("Num_", Utils.strToDoubleDef(getRequest().getParameter("num"), 0D));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("新增成功！"));
            }

            return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Creates a red (reversing) invoice from the invoice currently open in modify, whose number is
     * read straight from the buffer. On success the user is sent to the new invoice, whose number
     * comes from the service output.
     */
    public IPage createRedIV() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("发票单号为空，请重新进入页面！"));
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }

            ServiceSign svr = FinanceServices.SvrTranCPInvoice.createRedIV.callLocal(this, DataRow.of(
                    "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }

            buff.setValue("msg", Lang.as("生成红字发票成功"));
            return new RedirectPage(this, "FrmTranCPInvoice.modify").put("tbNo", svr.dataOut().getString("TBNo_"));
        }
    }

    /**
     * Saves header and line edits posted as JSON in the data parameter. Early errors write a
     * ResultMessage straight to the response and return null; once the modify service has run, its
     * outcome is returned as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            //判断单号不能为空
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            {
                // A fresh copy of the invoice is downloaded so that any field the client did not
                // post keeps its stored value.
                LocalService svr1 = new LocalService(this, FinanceServices.SvrTranCPInvoice.download.id());
                svr1.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr1.exec()) {
                    rm.setMessage(svr1.message());
                    getResponse().getWriter().print(rm);
                    return null;
                }
                //覆盖原值
                DataSet dataOut = svr1.dataOut();
                // Posted header values overwrite the downloaded head.
                dataOut.head().copyValues(dataSet.head());
                // Only these five line fields are taken from the client; the reconciliation links,
                // unit and price stay as stored.
                FieldDefs defs = new FieldDefs();
                for (String code : Arrays.asList("Remark_", "Subject_", "Amount_", "Tax_", "Num_"))
                    defs.add(code);
                dataSet.first();
                while (dataSet.fetch()) {
                    if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                        rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                    dataOut.copyRecord(dataSet.current(), defs);
                }
                ServiceSign svr = FinanceServices.SvrTranCPInvoice.modify.callLocal(this, dataOut);
                if (svr.isOk()) {
                    rm.setResult(true);
                    rm.setMessage(Lang.as("保存成功！"));
                } else {
                    rm.setMessage(svr.message());
                }
                return new JsonPage(this).setData(rm);
            }
        }
    }

    /**
     * Lists payable reconciliation items not yet invoiced for the invoice's supplier so they can
     * be checked and sent to importCP. Both the invoice number and the supplier code come from the
     * modify buffer, and the supplier must exist.
     */
    public IPage selectCP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPInvoice.modify", Lang.as("修改进项发票"));
        header.setPageTitle(Lang.as("选择明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询没有开立发票的应付对账单明细"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            jspPage.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPInvoice.selectCP");

            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }

            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面"));
                return jspPage;
            }
            SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElse(null);
            if (entity == null) {
                jspPage.setMessage(Lang.as("供应商代码不存在！"));
                return jspPage;
            }
            String supName = entity.getShortName_();

            // The supplier name is put in the current row and in the buffer, so it shows in the
            // read-only field.
            new StringField(search, Lang.as("供应商简称"), "ObjName_").setReadonly(true);
            search.current().setValue("ObjName_", supName);
            search.getBuffer().setValue("ObjName_", supName);

            DateField fdDateFrom = new DateField(search, Lang.as("开始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to one month back; opened on the 17th, the range runs from
            // the 17th of the previous month to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // ObjCode_ and IVNo_ are set after readAll, so request values cannot replace the
            // supplier or the invoice the query runs for.
            search.readAll();
            search.current().setValue("ObjCode_", supCode);
            search.current().setValue("IVNo_", tbNo);

            ServiceSign svr = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCPInvoice.importCP");
            // The whole query result travels in a hidden field, so importCP picks the checked rows
            // from it without running the query again.
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();

                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                // The checkbox value joins TBNo_ and It_ with a backtick, for example CP001`2,
                // which importCP splits back apart.
                line1.slot0(style1.getCheckboxIt("checkBoxName", () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("It_"))));
                line1.slot1(style2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock2201 line3 = new VuiBlock2201(chunk);
                line3.slot0(style2.getCustomString(Lang.as("单据日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                line3.slot1(style2.getCustomString(Lang.as("业务单号"), "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                // Amounts are marked role='amount', the same as in the desktop cell, for the
                // page's running total whose starting text is written in the footer below.
                line4.slot0(style2.getCustomRowString(Lang.as("发票金额"), "Amount_", () -> String.format("<span role='amount'>%s</span>", dataOut.getDouble("Amount_"))));
                line4.slot1(style1.getRowString(Lang.as("管理编号"), "ManageNo_"));

                new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));
                new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                new ItField(grid);
                // 加入复选框列
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2)
                        .setAlign("center").setShortName("");
                // The desktop checkbox uses the same TBNo_`It_ value and the same checkBoxName
                // that the footer's select-all targets.
                select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        record.getString("TBNo_"), record.getInt("It_")));

                TBLinkField col0 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                col0.setShortName("");

                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                new cn.cerc.ui.fields.StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                new cn.cerc.ui.fields.StringField(grid, Lang.as("摘要"), "Subject_", 7);
                DoubleField col5 = new DoubleField(grid, Lang.as("发票金额"), "Amount_");
                col5.createText((record, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_"))));
                new cn.cerc.ui.fields.StringField(grid, Lang.as("备注"), "Remark_", 7);

            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", 0.0));
        }
        return jspPage;
    }

    /**
     * Imports the checked reconciliation items into the invoice whose number was posted in the
     * hidden tbNo.
     */
    public IPage importCP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }

            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty or missing source means the selection page must be queried again first.
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCPInvoice.selectCP");
            }

            DataSet newData = new DataSet();
            // Each value such as CP001`2 splits into CP001 and 2 and is looked up on TBNo_ and
            // It_. Values with no match are skipped, so only rows that were in the query result
            // are sent to the service.
            for (String item : items) {
                String[] arr = item.split("`");
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            ServiceSign svr = FinanceServices.SvrTranCPInvoice.importCP.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "SelectSource", newData.json()));
            // Failure returns to the selection page with the message; success returns to modify.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPInvoice.selectCP");
            }

            buff.setValue("msg", Lang.as("导入完成！"));
            return new RedirectPage(this, "FrmTranCPInvoice.modify");
        }
    }

    /**
     * Deletes the checked lines. The stored invoice is downloaded, each posted it value that
     * matches an It_ is removed, and the rest is saved back through modify. The result goes
     * straight to the response as a ResultMessage, and any exception, including a failed download
     * raised by elseThrow, is turned into a failure message. It returns null because the response
     * is already written.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet ds = FinanceServices.SvrTranCPInvoice.download.callLocal(this, DataRow.of(
                    "TBNo_", tbNo
            )).elseThrow();

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it))
                        ds.delete();
                }
            }

            ServiceSign svr = FinanceServices.SvrTranCPInvoice.modify.callLocal(this, ds);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setResult(svr.isOk());
            getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(false);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Opens the shared attachment page with this form's menu path. uploadFile, upload and
     * deleteFile all set the form id to FrmTranCPInvoice, so the files stay filed under this form.
     */
    public IPage uploadFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.addMenuPath("FrmTranCPInvoice", Lang.as("进项发票"));
        annex.addMenuPath("FrmTranCPInvoice.modify", Lang.as("进项进项发票"));
        annex.setFormId("FrmTranCPInvoice");
        annex.isNewStatusEnum();
        annex.setPhotograph(false);
        return annex.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmTranCPInvoice");
        annex.isNewStatusEnum();
        return annex.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmTranCPInvoice");
        annex.isNewStatusEnum();
        return annex.deleteFile();
    }

    /**
     * Shows the invoice lines already issued against a reconciliation statement. The statement
     * number comes from the previous page through getValue and is shown read-only; the query needs
     * a CRNo_ or an IVNo_ value.
     */
    public IPage showIVDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进项发票明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询供应商当前对账单已开票明细"));

        String target = "FrmTranCPInvoice.showIVDetail";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(target);
            String crNo = jspPage.getValue(buff, "crNo");//由上个界面传值

            StringField fdCRNo = new StringField(search, Lang.as("对账批号"), "CRNo_");
            fdCRNo.setReadonly(true);
            // The number goes into both the current row and the buffer, so readAll below keeps it.
            search.current().setValue(fdCRNo.getField(), crNo);
            search.getBuffer().setValue(fdCRNo.getField(), crNo);

            search.readAll();
            DataRow headIn = search.current();
            if (headIn.hasValue("CRNo_") || headIn.hasValue("IVNo_")) {//需要对账单号或发票单号才能查询
                // elseThrow raises ServiceExecuteException on a failed query, and that declares it
                // to the caller.
                DataSet dataOut = FinanceServices.SvrTranCPInvoice.getIVDetailByCP.callLocal(this, headIn).elseThrow();
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_");
                sum.addField("Tax_");
                // After run(true), the Subject_ write labels whatever record is current as the
                // subtotal, and first() rewinds so output starts at the top.
                sum.run(true);
                dataOut.setValue("Subject_", Lang.as("小计"));
                dataOut.first();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);

                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock2101 line1 = new VuiBlock2101(chunk);
                    line1.slot0(style1.getIt());
                    line1.slot1(style1.getRowString(Lang.as("发票编号"), "InvoiceNo_"));

                    new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));

                    VuiBlock2101 line2 = new VuiBlock2101(chunk);
                    line2.slot0(style1.getRowNumber(Lang.as("发票金额"), "Amount_"));
                    line2.slot1(style1.getRowNumber(Lang.as("进项税"), "Tax_"));

                    VuiBlock2201 line3 = new VuiBlock2201(chunk);
                    line3.slot0(style2.getCustomRowString(Lang.as("对账单号"), "CRNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));
                    line3.slot1(style2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                    new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    // Up to 500 lines are shown per page.
                    grid.getPages().setPageSize(500);

                    StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
                    it.setAlign("center");
                    new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 5);
                    TBLinkField col2 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                    col2.setShortName("");
                    new StringField(grid, Lang.as("摘要"), "Subject_", 8);
                    new DoubleField(grid, Lang.as("发票金额"), "Amount_");
                    new DoubleField(grid, Lang.as("进项税"), "Tax_");
                    new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
                    new cn.cerc.ui.fields.StringField(grid, Lang.as("备注"), "Remark_", 6);
                }
            } else {
                jspPage.setMessage(Lang.as("请输入对账单号或发票单号进行查询"));
            }
        }
        return jspPage;
    }

    /**
     * Like selectCP, but it lists reconciliation detail lines and uses a four-part key for each
     * checkbox. It lets plugins add search fields and submits to importDetailCP.
     */
    public IPage selectDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPInvoice.modify", Lang.as("修改进项发票"));
        header.setPageTitle(Lang.as("选择明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询没有开立发票的应收对账单明细"));
        UIFooter footer = jspPage.getFooter();
        //点击checkBoxName全选
        footer.setCheckAllTargetId("checkBoxName");

        footer.addButton(Lang.as("智能选择"), "javascript:showSummary()");
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form2');");

        // Every registered Plugin_FrmTranCPInvoice_selectDetail is collected first, so each can
        // add its fields to the search form.
        List<Plugin_FrmTranCPInvoice_selectDetail> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmTranCPInvoice_selectDetail.class);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            jspPage.addScriptFile("js/FrmPaidAP.js");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPInvoice.selectDetail");
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面"));
                return jspPage;
            }
            SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElse(null);
            if (entity == null) {
                jspPage.setMessage(Lang.as("供应商代码不存在！"));
                return jspPage;
            }
            String supName = entity.getShortName_();
            new StringField(search, Lang.as("供应商简称"), "ObjName_").setReadonly(true);
            search.current().setValue("ObjName_", supName);
            search.getBuffer().setValue("ObjName_", supName);
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, Lang.as("查询条件"), "SearchText_").setAutofocus(true);
            // Plugin fields are added before the query button and readAll, so their values are
            // read with the built-in filters and sent to selectDetailCP.
            pluginsList.forEach(item -> item.selectDetail_attachSearch(search));

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            search.current().setValue("ObjCode_", supCode);
            search.current().setValue("IVNo_", tbNo);

            // A failed query is raised as ServiceExecuteException instead of being shown as a page
            // message.
            DataSet dataOut = FinanceServices.SvrTranCPInvoice.selectDetailCP.callLocal(this, search.current()).elseThrow();
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCPInvoice.importDetailCP");
            form1.addHidden("selectSource", dataOut.json());
            form1.addHidden("tbNo", tbNo);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                // The checkbox value joins TBNo_, It_, SrcNo_ and SrcIt_ with backticks, for
                // example CP001`2`PO005`1, so importDetailCP can match the exact source line.
                line1.slot0(style1.getCheckboxIt("checkBoxName", () ->
                        String.format("%s`%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("It_"), dataOut.getString("SrcNo_"), dataOut.getInt("SrcIt_"))));
                line1.slot1(style2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                new VuiBlock1101(chunk).slot0(style2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));

                VuiBlock2201 line2 = new VuiBlock2201(chunk);
                line2.slot0(style2.getCustomString(Lang.as("对账日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                line2.slot1(style2.getCustomString(Lang.as("付款日期"), "APDate_", () -> dataOut.getDatetime("APDate_").getDate()));

                VuiBlock2201 line3 = new VuiBlock2201(chunk);
                line3.slot0(style1.getString(Lang.as("管理编号"), "ManageNo_"));
                line3.slot1(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "PartCode_"));

                new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));

                VuiBlock3201 line4 = new VuiBlock3201(chunk);
                line4.slot0(style1.getString(Lang.as("单位"), "Unit_"));
                line4.slot1(style1.getNumber(Lang.as("数量"), "Num_"));
                line4.slot2(style1.getNumber(Lang.as("单价"), "OriUP_"));

                new VuiBlock1101(chunk).slot0(style2.getCustomRowString(Lang.as("金额"), "Amount_", () -> String.format("<span role='amount'>%s</span>", Utils.formatFloat("#.##", dataOut.getDouble("Amount_")))));

                new VuiBlock1101(chunk).slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                new ItField(grid);
                // 加入复选框列
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2)
                        .setAlign("center").setShortName("");
                // The desktop checkbox carries the same four-part value as the phone card.
                select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />", record.getString("TBNo_"), record.getInt("It_"), record.getString("SrcNo_"), record.getInt("SrcIt_")));
                TBLinkField col0 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                col0.setShortName("");
                new DateField(grid, Lang.as("对账日期"), "TBDate_");
                new DateField(grid, Lang.as("付款日期"), "APDate_");
                new cn.cerc.ui.fields.StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_");
                new cn.cerc.ui.fields.StringField(grid, Lang.as("摘要"), "Subject_", 12);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new cn.cerc.ui.fields.StringField(grid, Lang.as("单位"), "Unit_", 4);
                new DoubleField(grid, Lang.as("数量"), "Num_");
                new DoubleField(grid, Lang.as("单价"), "OriUP_");
                DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "Amount_");
                col5.createText((record, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_"))));
                new cn.cerc.ui.fields.StringField(grid, Lang.as("备注"), "Remark_", 7);
            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："), Utils.formatFloat("#.##", 0.0));
        }
        return jspPage;
    }

    //导入应付对账明细
    public IPage importDetailCP() {
        // Imports the checked detail lines. Unlike importCP, success and failure both return to
        // modify, with the outcome in msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选明细！"));
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", Lang.as("请重新查询，再执行此操作！"));
                return new RedirectPage(this, "FrmTranCPInvoice.selectDetail");
            }
            DataSet newData = new DataSet();
            for (String item : items) {//勾选得到的id拆分，放入新的dataSet，进行传值
                String[] arr = item.split("`");
                // A value such as CP001`2`PO005`1 splits into four parts, which are matched on
                // TBNo_, It_, SrcNo_ and SrcIt_. Values with no match are skipped.
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            ServiceSign svr = FinanceServices.SvrTranCPInvoice.importDetailCP.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("导入完成！"));
            }
            return new RedirectPage(this, "FrmTranCPInvoice.modify");
        }
    }

    /**
     * Records an approval decision posted by the workflow form. It checks that the required remark
     * or signature is present, sends the decision to SvrMyWorkFlow.check, and returns to modify;
     * every early return keeps tbNo and flowIt in the URL so the same approval step reopens.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCPInvoice.modify")) {
            //送签的备注传值;
            String remark = this.getRequest().getParameter("flowRemark");
            //通过/拒签
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // A refusal ("0") must come with a remark.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The record holds the invoice number and the approval step in It_, and the head holds
            // the decision. Only the literal "0" counts as a refusal. TB_ is the first two
            // characters of the number, so a number beginning VP gives VP.
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // When workflow signatures are on, a reused signature needs an expiry in days and an
            // approval ("1") needs a signature. The four values are then passed along under the
            // service's field names.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The work_flow_ flag is set in the buffer only after a successful decision, just
            // before the reload.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranCPInvoice.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Extension point for selectDetail. Each implementation receives the search form after the
     * built-in fields are added and before the query button and readAll.
     */
    public interface Plugin_FrmTranCPInvoice_selectDetail extends Plugin {
        void selectDetail_attachSearch(UIFormHorizontal form);
    }

    /**
     * Requests routed through _call go to the base class's default dispatch with the same function
     * id.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
