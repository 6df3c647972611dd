package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.ap.services.SvrTranCPBill;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Payables reconciliation form: changes a bill's date and remark with a recorded reason, and lists
 * bills by invoice status.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈静", name = "陈静", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    public IPage change() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("业务单据字段进行变更"));
        // The "modify" buffer supplies tbNo and receives the success message for the modify page.
        // The "change" buffer holds only the failure message that this page shows after
        // redirecting to itself.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.change")) {

                // The reason box sits in the footer, outside the search form, so this script
                // copies each keystroke into the hidden ChangeReason_ field, which is what the
                // form submission carries.
                page.addScriptCode(html -> {
                    html.print("$('#ChangeReason_input').on('input', function(e){");
                    html.print("    $('#ChangeReason_').val(e.target.value);");
                    html.print("})");
                });
                var tbNo = page.getValue(buff, "tbNo");

                // Stops before any service call when no bill number was buffered, for example when
                // this page is opened directly.
                if ("".equals(tbNo)) {
                    return page.setMessage(Lang.as("单号为空，请重新进入该页面！"));
                }
                // 搜索组件
                UIFormHorizontal search = page.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search_");
                new StringField(search, Lang.as("对账单号"), "TBNo_").setReadonly(true);
                new CodeNameField(search, Lang.as("供应商简称"), "SupCode_").setNameField("SupName_").setReadonly(true);
                new DateField(search, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, Lang.as("预估收款日"), "DueDate_").setReadonly(true);
                new DoubleField(search, Lang.as("本期应收"), "Amount_").setReadonly(true);
                new DoubleField(search, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
                new DoubleField(search, Lang.as("已开票金额"), "IvAmount_").setReadonly(true);
                new OptionField(search, Lang.as("生成方式"), "CreateType_").copyValues(CreateBillEnum.values()).setReadonly(true);
                new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
                new StringField(search, Lang.as("发票号"), "InvoiceNo_").setReadonly(true);
                // Hidden but still part of the form, so the reason travels with the submit; it is
                // filled only by the script above.
                new StringField(search, Lang.as("变更原因"), "ChangeReason_").setHidden(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
                // One call returns the head, which fills the form, and the detail lines, which
                // fill the grid or blocks below.
                ServiceSign callLocal = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (callLocal.isFail()) {
                    return page.setMessage(callLocal.message());
                }
                DataSet dataOut = callLocal.dataOut();
                search.setRecord(dataOut.head());

                UIFooter footer = page.getFooter();
                UIText text = new UIText(footer).setText(Lang.as("变更原因："));
                UITextBox box = new UITextBox(text);
                box.setId("ChangeReason_input");
                footer.addButton(Lang.as("确认"), String.format("javascript:submitForm('%s','add')", search.getId()));
                String submit = getRequest().getParameter("opera");
                // The request counts as a submission only when the "opera" parameter is non-empty;
                // otherwise the page just renders the current bill.
                if (!Utils.isEmpty(submit)) {
                    DataSet newSet = new DataSet();
                    // Only TBDate_ and Remark_ go into newData, matching the only two editable
                    // fields in the form; every other field is read-only and never reaches the
                    // change service.
                    newSet.head().setValue("TBDate_", getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", getRequest().getParameter("Remark_"));
                    DataSet oldSet = new DataSet();
                    // Copies the head loaded from the download call, not the request values, so
                    // oldData records the bill as stored before this change. It must stay after
                    // search.setRecord.
                    oldSet.head().copyValues(search.current());
                    DataRow headIn = DataRow.of("TBNo_", getRequest().getParameter("TBNo_"),
                            "ChangeReason_", getRequest().getParameter("ChangeReason_"),
                            "newData", newSet.json(),
                            "oldData", oldSet.json());
                    ServiceSign callLocal1 = FinanceServices.SvrChangeAll.change.callLocal(this, headIn);
                    if (callLocal1.isFail()) {
                        // On failure the message is parked in the "change" buffer and the page
                        // redirects to itself, where the check near the end displays it once.
                        buff2.setValue("msg", callLocal1.message());
                        return new RedirectPage(this, "FrmTranCPBill.change");
                    }
                    // On success the message goes into the "modify" buffer, because the redirect
                    // lands on the modify page rather than here.
                    buff.setValue("msg", Lang.as("变更成功！"));
                    return new RedirectPage(this, "FrmTranCPBill.modify");
                }

                // Phones get stacked blocks and desktops a grid; both show the same detail lines
                // from the download result.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock2101 row1 = new VuiBlock2101(chunk);
                    row1.slot0(style1.getIt());
                    row1.slot1(style1.getRowString(Lang.as("单据类型"), "TBName_"));

                    VuiBlock2201 row2 = new VuiBlock2201(chunk);
                    row2.slot0(style2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> {
                        // The lambda reads dataOut.current(), so it links the row being rendered,
                        // not a fixed row.
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }));
                    row2.slot1(style1.getRowString(Lang.as("增加额"), "AddAmount_"));

                    VuiBlock1101 row3 = new VuiBlock1101(chunk);
                    row3.slot0(style1.getRowString(Lang.as("摘要"), "Subject_"));

                    VuiBlock2101 row4 = new VuiBlock2101(chunk);
                    row4.slot0(style1.getRowString(Lang.as("减少额"), "ReduceAmount_"));
                    row4.slot1(style1.getRowString(Lang.as("本期应收"), "Amount_"));

                    VuiBlock2101 row5 = new VuiBlock2101(chunk);
                    row5.slot0(style1.getRowNumber(Lang.as("冲账状态"), "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                    row5.slot1(style1.getRowNumber(Lang.as("冲账金额"), "BillAmount_"));

                    VuiBlock2101 row6 = new VuiBlock2101(chunk);
                    row6.slot0(style1.getRowNumber(Lang.as("进项税"), "TaxAmount_"));
                    row6.slot1(style1.getRowString(Lang.as("发票金额"), "IVAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        if (dataOut.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCPInvoice.showIVDetail");
                            // The invoice detail key is the bill number and line number joined by
                            // a dash, e.g. TBNo_ "X" with It_ 3 gives "X-3". Lines with a zero
                            // invoice amount get no link.
                            url.putParam("crNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                            url.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                        return url.getUrl();
                    }));
                } else {
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    new StringField(grid, Lang.as("序"), "It_", 2);
                    StringField tbName = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
                    tbName.setAlign("center");
                    TBLinkField srcNo = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                    srcNo.setAlign("center");
                    new StringField(grid, Lang.as("摘要"), "Subject_", 10);
                    new DoubleField(grid, Lang.as("增加额"), "AddAmount_");
                    new DoubleField(grid, Lang.as("减少额"), "ReduceAmount_");
                    DoubleField doubleField = new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                    doubleField.createText((ds, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", ds.getString("Amount_"));
                    });
                    new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                    new DoubleField(grid, Lang.as("进项税"), "TaxAmount_");
                    RadioField apStatus = new RadioField(grid, Lang.as("冲账状态"), "APStatus_", 4);
                    apStatus.add(CPBillBEntity.APStatusEnum.values()).setAlign("center");
                    StringField ivAmount = new StringField(grid, Lang.as("发票金额"), "IVAmount_", 4);
                    ivAmount.setAlign("center").createUrl((ds, url) -> {
                        // Same key and zero-amount rule as the phone layout; keep the two in step.
                        if (ds.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCPInvoice.showIVDetail");
                            url.putParam("crNo", ds.getString("TBNo_") + "-" + ds.getString("It_"));
                            url.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                    });
                }
                // A buffered message is shown once and then cleared, so a refresh does not repeat
                // it.
                var msg = page.getValue(buff2, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * 发票管理
     *
     * @return {@link IPage}
     * @throws Exception 异常
     */
    public IPage searchOpenInvoice() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("发票管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("发票管理"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmTranCPBill.searchOpenInvoice")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.searchOpenInvoice");
            // Defaults are set before search.readAll(), so they apply only where the request or
            // buffer supplies no value.
            search.current().setValue("Status_", TBStatusEnum.已生效);

            StringField fdTbNo = new StringField(search, Lang.as("对账批号"), "TBNo_");
            fdTbNo.setAutofocus(true);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range defaults to the first day of the current month through today; both
            // ends are required.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdObjCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            // Read-only, so a supplier can only be chosen through the supplier dialog, not typed.
            fdObjCode.setPlaceholder(Lang.as("请点击获取供应商")).setReadonly(true);
            fdObjCode.setDialog(DialogConfig.showSupDialog());

            new OptionField(search, Lang.as("开票状态"), "InvoiceStatus_")
                    .put("", Lang.as("所有"))
                    .put("0", Lang.as("未开发票"))
                    .put("1", Lang.as("已开发票"))
                    .put("2", Lang.as("不开发票"));
            // Defaults the filter to "0" (not invoiced); the empty value means all statuses.
            search.current().setValue("InvoiceStatus_", "0");

            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // 提取参数
            search.readAll();
            ServiceSign callLocal = FinanceServices.SvrTranCPBill.search.callLocal(this, search.current());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false); // 非标模式
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 row1 = new VuiBlock2101(chunk);
                row1.slot0(style1.getIt());
                row1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 row2 = new VuiBlock2101(chunk);
                row2.slot0(style1.getRowString(Lang.as("对账日期"), "TBDate_"));
                row2.slot1(style1.getRowString(Lang.as("发票号"), "InvoiceNo_"));

                VuiBlock2101 row3 = new VuiBlock2101(chunk);
                row3.slot0(style1.getRowNumber(Lang.as("发票总额"), "Amount_"));
                // Shows the supplier name as a link to its detail page, opened in a new window,
                // keyed by SupCode_.
                row3.slot1(style2.getCustomRowString(Lang.as("供应商简称"), "SupCode_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SupName_"));
                }));

                VuiBlock1101 row5 = new VuiBlock1101(chunk);
                // Labels are picked by position, so 0, 1 and 2 must keep the same meaning as the
                // option values in the search filter.
                row5.slot0(style1.getRowNumber(Lang.as("发票状态"), "InvoiceStatus_")
                        .toList(new String[]{Lang.as("未开发票"), Lang.as("已开发票"), Lang.as("不开发票")}));

                VuiBlock1101 row6 = new VuiBlock1101(chunk);
                row6.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoFieldNew tbNo = new TBNoFieldNew(grid, Lang.as("对账批号"), "TBNo_", "Status_");
                tbNo.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("对账日期"), "TBDate_");
                new CusField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new DoubleField(grid, Lang.as("发票总额"), "Amount_");
                RadioField invoiceStatus = new RadioField(grid, Lang.as("发票状态"), "InvoiceStatus_", 4);
                invoiceStatus.add(new String[]{Lang.as("未开发票"), Lang.as("已开发票"), Lang.as("不开发票")});
                new StringField(grid, Lang.as("发票号"), "InvoiceNo_", 8);
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_");
                // The remark line is hidden for rows whose Remark_ is empty, so only rows with a
                // remark take two lines.
                grid.setBeforeOutput(lineB -> {
                    lineB.setVisible(!"".equals(lineB.dataSet().getString("Remark_")));
                });
                // The remark cell spans every master column except the leading blank cell, e.g. 7
                // master fields give a span of 6. It follows automatically if columns are added.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // Same show-once rule as the change page: the message is cleared right after it is
            // displayed.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
