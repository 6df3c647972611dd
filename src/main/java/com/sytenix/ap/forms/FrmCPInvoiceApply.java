/*
 * Web form for invoice requests to suppliers: execute lists them under a search form, modify shows
 * one request with its lines and the status buttons it allows, and updateStatus applies one
 * button's change. State passes through per-user MemoryBuffers. The list uses one named after the
 * class. modify and updateStatus share one named FrmCPInvoiceApply.modify, which gives them the
 * tbNo of the open request and holds the result message. updateStatus always redirects back to
 * modify, which shows that message once and clears it.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.accounting.entity.InvoiceApplyHEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * The invoice requests sent to suppliers (made from a payable statement by FrmTranCPBill.createIF): their
 * list, one request with its lines, and its status (生效 sends it to the supplier).
 */
@Webform(module = "FrmAPManage", name = "进项发票申请", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class FrmCPInvoiceApply extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看向上游供应商发起的发票申请列表，发票申请由应付对账单生成"));

        // The list keeps its search values and messages in a per-user buffer named after the
        // class, separate from the one modify uses.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCPInvoiceApply.class.getSimpleName())) {
            DataRow current = new DataRow();
            // The search opens on the current month, from its first day up to today, with status
            // "-2"; these defaults stay in place until the request supplies other values.
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(current).action(FrmCPInvoiceApply.class.getSimpleName());
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap));
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // The search service receives the form's whole data row: search text, both dates and
            // status.
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.search.callLocal(this, search.dataRow());
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            new ItField(grid);
            TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("申请单号"), "TBNo_", "Status_");
            // Each request number links to modify, passing the number as tbNo.
            col1.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmCPInvoiceApply.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new SupField(grid, Lang.as("供应商"), "ObjCode_", "ObjName_");
            StringField col2 = new StringField(grid, Lang.as("接收状态"), "ApplyStatus_", 3);
            // The receiving status is stored as an enum field and printed as the constant name of
            // InvoiceApplyHEntity.ApplyStatus.
            col2.createText((row, html) -> html.print(row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name()));
            new DateField(grid, Lang.as("单据日期"), "TBDate_");
            new DoubleField(grid, Lang.as("金额"), "Amount_");
            new DoubleField(grid, Lang.as("税金"), "Tax_");
            new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);
            new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // A message left in the list buffer is shown once and then cleared, so reloading the
            // list does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Shows one request read-only: head fields above, its lines in a grid, and the buttons its
     * status allows.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmCPInvoiceApply.class.getSimpleName(), Lang.as("进项发票申请"));
        header.setPageTitle(Lang.as("修改"));
        // FrmTranCPBill.createIF leaves its message in this buffer before it redirects here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCPInvoiceApply.class.getSimpleName() + ".modify")) {
            // The request number comes through the buffer; with none, the page shows only a prompt
            // to enter again.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                return jspPage;
            }
            // download returns the request as a head plus lines; the head feeds the form and the
            // lines feed the grid.
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The status is read once from the head and used both for its displayed text and to
            // choose the footer buttons.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("search");
            new StringField(search, Lang.as("申请单号"), "TBNo_").setReadonly(true);
            StringField fdStatus = new StringField(search, Lang.as("单据状态"), "Status_");
            fdStatus.createText((row, html) -> html.print(status.name()));
            fdStatus.setReadonly(true);
            StringField fdApply = new StringField(search, Lang.as("接收状态"), "ApplyStatus_");
            fdApply.createText((row, html) -> html.print(row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name()));
            fdApply.setReadonly(true);
            new CodeNameField(search, Lang.as("供应商"), "ObjCode_").setNameField("ObjName_").setReadonly(true);
            new StringField(search, Lang.as("申请日期"), "TBDate_").setReadonly(true);
            new DoubleField(search, Lang.as("申请金额"), "Amount_").setReadonly(true);
            new DoubleField(search, Lang.as("税金"), "Tax_").setReadonly(true);
            new StringField(search, Lang.as("发票编号"), "InvoiceNo_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
            search.readAll();
            search.setRecord(dataOut.head());

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new StringField(grid, Lang.as("序"), "It_", 3);
            // SrcNo_/SrcIt_ link a line to its business document, and CPNo_/CPIt_ below link it to
            // the payable statement line.
            new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_", "SrcIt_").setShortName("");
            new StringField(grid, Lang.as("摘要"), "Subject_", 12);
            new DoubleField(grid, Lang.as("申请金额"), "Amount_");
            new DoubleField(grid, Lang.as("税金"), "Tax_");
            new TBLinkField(grid, Lang.as("应付对账单号"), "CPNo_", "CPIt_");
            new StringField(grid, Lang.as("备注"), "Remark_", 12);

            // The status buttons: a draft is confirmed (sent to the supplier) or voided, a confirmed request
            // that the supplier has not received yet is cancelled.
            UIFooter footer = jspPage.getFooter();
            // Any status other than these two, such as 已作废, leaves the footer without buttons.
            if (status == TBStatusEnum.未生效) {
                footer.addButton(Lang.as("生效"), statusUrl(tbNo, TBStatusEnum.已生效));
                footer.addButton(Lang.as("作废"), statusUrl(tbNo, TBStatusEnum.已作废));
            } else if (status == TBStatusEnum.已生效) {
                footer.addButton(Lang.as("撤销"), statusUrl(tbNo, TBStatusEnum.未生效));
            }

            // Shows the result that updateStatus stored under msg before redirecting here, then
            // clears it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Builds the link to updateStatus. The target status goes as the enum ordinal, so reordering
     * the TBStatusEnum constants changes which status every button asks for.
     */
    private String statusUrl(String tbNo, TBStatusEnum status) {
        UrlRecord url = new UrlRecord();
        url.setSite("FrmCPInvoiceApply.updateStatus");
        url.putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal()));
        return url.getUrl();
    }

    /**
     * Runs a status button: it sends the number and target status to the service, stores the
     * outcome as msg in the modify buffer, and redirects back to modify for the same number.
     */
    public IPage updateStatus() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmCPInvoiceApply.class.getSimpleName() + ".modify")) {
            // Reads the number from the same buffer that modify uses, the one named
            // FrmCPInvoiceApply.modify.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The status arrives as the ordinal text built by statusUrl and is passed on
            // unchanged.
            String status = getRequest().getParameter("status");
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.updateStatus.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", status));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("单据状态更新成功！"));
            // Redirecting with tbNo reopens the same request, where the stored message is then
            // shown.
            return new RedirectPage(this, FrmCPInvoiceApply.class.getSimpleName() + ".modify").put("tbNo", tbNo);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the request's function id, such as modify or updateStatus, through
        // callDefault of the base form.
        return super.callDefault(funcId);
    }
}
