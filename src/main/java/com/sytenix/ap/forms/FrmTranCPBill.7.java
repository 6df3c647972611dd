package com.sytenix.ap.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Pages for payable reconciliation bills: adjustment and payment details per supplier,
 * attachments, grid customization, and creating an invoice request from a bill.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明",  name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    public IPage showPADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("调整明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的调整明细"));

        // The buffer is keyed by user and by this method, so each user's last search for this page
        // is kept apart from other pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
        getUserCode(), "FrmTranCPBill.showPADetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showPADetail");
            String supCode = jspPage.getValue(buff, "supCode");
            // Without a supplier code the page stops here, before any lookup or service call.
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "DeptCode_");
            fdSupName.setReadonly(true);
            // The supplier code and name are set both on the search row and in the buffer. The
            // fields are read-only, so the buffer is the only way they survive the next submit.
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // When no month is passed in, both ends default to the current month. The value is
            // also written to the buffer under the date field names, so later submits start from
            // it.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The month picked or defaulted above is widened to a full month range. For April 2024
            // the start is 2024-04-01.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // The end is the last day of the same month, so for April 2024 it is 2024-04-30, which
            // also covers 28-, 29- and 31-day months.
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // Every field must be declared and given its default before this runs, because the
            // resulting row is what gets sent to the service.
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getPADetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            // The cursor is rewound so the sum covers every row. An empty result gives a total of
            // 0.
            dataOut.first();
            while (dataOut.fetch()) {
            totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            
            // Phones get a card layout built from blocks, while other clients get the grid. Both
            // read the same dataOut.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var style1 = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The lambda reads dataOut.current() when it renders, so each card links its own
                // row's TBNo_.
                block1.slot1(style2.getCustomString("", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString(Lang.as("单据类型"), "TBName_"));
                block2.slot1(style2.getCustomRowString(Lang.as("单据日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("业务人员"), "SalesCode_", () -> {
                    UrlRecord url = new UrlRecord();
                    String userCode = dataOut.getString("SalesCode_");
                    // Only a non-empty staff code that does not end in "0000" gets the UserInfo
                    // site, code and target. Any other code still renders the name inside an
                    // anchor, but without those settings.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                    }
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                }));
                block3.slot1(style1.getRowNumber(Lang.as("金额"), "OriAmount_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("对账单号"), "BillNo_"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Up to 2000 rows appear on a single page before paging starts.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("对账批号"), "TBNo_");
                col1.setShortName("");
                new StringField(grid, Lang.as("单据类型"), "TBName_", 6);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                DoubleField colAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                colAmount.setFormat("#,##0.00");
                StringField col6 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 5);
                col6.setAlign("center");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField colRemark = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                colRemark.setReadonly(true);
                // The remark cell spans every master column after the blank cell. The master line
                // holds 7 fields here (row number, batch no, type, date, staff, amount, bill no),
                // so the span is 7 - 1 = 6 and the second line lines up with the first.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // This runs for each row as the grid renders, so the remark line appears only for
                // rows whose Remark_ is not an empty string.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(grid.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    public IPage showAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as(" 应付账款汇总表"));
        header.setPageTitle(Lang.as("支付明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的支付明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
        getUserCode(), "FrmTranCPBill.showAPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAPDetail");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "ObjCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // This follows the same flow as the adjustment page, but queries payments. Its grid
            // shows the remark as an ordinary column rather than on a second line.
            ServiceSign svr = FinanceServices.SvrTranCPBill.getAPDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
            totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);
            
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var style1 = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("付款日期"), "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                block2.slot1(style1.getRowString(Lang.as("账户名称"), "BankName_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber(Lang.as("金额"), "OriAmount_"));
                block3.slot1(style1.getRowString(Lang.as("对账单号"), "BillNo_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("付款单号"), "TBNo_");
                col1.setShortName("");
                new DateField(grid, Lang.as("付款日期"), "TBDate_");
                new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                DoubleField colAmount = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                colAmount.setFormat("#,##0.00");
                StringField col6 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 5);
                col6.setAlign("center");
                new StringField(grid, Lang.as("备注"), "Remark_", 6);
            }
        }
        return jspPage;
    }

    public IPage uploadFile() {
        // All three attachment actions use the same form id, so uploads, listing and deletes all
        // refer to the same set of files.
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmTranCPBill", Lang.as("应付对账单"));
        build.addMenuPath("FrmTranCPBill.modify", Lang.as("修改应付对账单"));
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        build.setPhotograph(false);
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCPBill", Lang.as("应收对账单"));
        page.addMenuPath("FrmTranCPBill.modify", Lang.as("修改"));
        page.setOwnerPage("FrmTranCPBill.modify");
        page.setAction("FrmTranCPBill.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * This builds an invoice request from one reconciliation bill. It downloads the bill, then
     * passes its supplier and rows to the invoice service.
     */
    public IPage createIF() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, 
        getUserCode(), "FrmTranCPBill.modify");
        MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = FinanceServices.SvrTranCPBill.download.callLocal(this, 
                    DataRow.of("TBNo_", tbNo));
            // On either failure the message goes into this form's modify buffer, because the
            // redirect goes back to that page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            
            DataSet ds = svr.dataOut();
            DataSet dataIn = new DataSet();
            // The head carries the supplier as ObjCode_ and the source bill as CPNo_, and the
            // bill's rows are appended as the body.
            dataIn.head().setValue("ObjCode_", ds.head().getString("SupCode_")).setValue("CPNo_", tbNo);
            dataIn.appendDataSet(ds);

            ServiceSign svr2 = FinanceServices.SvrCPInvoiceApply.createByCP.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            String ifNo = svr2.dataOut().head().getString("TBNo_");
            // On success the message is written to the invoice request's buffer instead, since the
            // redirect lands on that form.
            buff2.setValue("msg", String.format(Lang.as("生成发票申请单：[%s]"), ifNo));
            return new RedirectPage(this, "FrmCPInvoiceApply.modify").put("tbNo", ifNo);
        }
    }

}
