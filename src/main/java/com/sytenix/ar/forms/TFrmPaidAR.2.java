package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.ManufactureServices;

/**
 * Receipt form pages: reconciliation of sales orders against receipts, drill-downs for shipments
 * and receipts per order, and queued Excel exports.
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    // 按销售对账
    public IPage checkODToARBill() {
        // Lists sales orders with their ordered, shipped, received and fee amounts, so a user can
        // see how far each order has been settled.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.setPageTitle(Lang.as("按销售订单对账"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户销售订单冲账情况"));

        // The buffer is keyed by user code and this page, so each user keeps their own search
        // values and one-time message. Try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.checkODToARBill")) {
            // 查询条件
            var search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.checkODToARBill");
            var fdTbNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            fdTbNo.setAutofocus(true);
            var fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to the first day of the current month, e.g. 1 May when
            // opened on 20 May. The end date defaults to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            var fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            var fdObjCode = new CodeNameField(search, Lang.as("客户简称"), "CusCode_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdObjCode.setDialog(DialogConfig.showCusDialog());
            var fdOutDateFrom = new DateField(search, Lang.as("起始交期"), "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            var fdOutDateTo = new DateField(search, Lang.as("截止交期"), "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            var fdStatus = new OptionField(search, Lang.as("收款状态"), "Type_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待收款"));
            fdStatus.put("1", Lang.as("已收款"));
            fdStatus.put("2", Lang.as("未发货"));
            // Opens filtered to pending receipts ("0") rather than all.
            search.current().setValue(fdStatus.getField(), "0");
            var fdFinish = new OptionField(search, Lang.as("订单状态"), "Finish_");
            fdFinish.put("", Lang.as("所有"));
            fdFinish.put("0", Lang.as("未完成"));
            fdFinish.put("1", Lang.as("已完成"));
            fdFinish.put("2", Lang.as("已结案"));
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Defaults are set before readAll so that any values it reads take their place.
            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // The service runs only on a search submit or a page change. A first visit shows just
            // the search form with its defaults.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                var svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, search.current());
                // On failure only the message is shown, with no grid, totals or export link.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var it = new ItField(grid);
                var col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                col1.setShortName("");
                var col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                var col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                var col4 = new DateField(grid, Lang.as("订单交期"), "OutDate_");
                var col10 = new StringField(grid, Lang.as("订单状态"), "FinishName", 4);
                var col9 = new StringField(grid, Lang.as("币别"), "Currency_", 4);
                var col5 = new DoubleField(grid, Lang.as("订单金额"), "Amount_");
                var col6 = new DoubleField(grid, Lang.as("出货金额"), "BCAmount_");
                // Each amount links to its own detail page and passes the order number (TBNo_) as
                // ordNo, which showBCDetail and showARDetail read back.
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showBCDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                var col7 = new DoubleField(grid, Lang.as("收款金额"), "ARAmount_");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showARDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                var col8 = new DoubleField(grid, Lang.as("费用"), "FYAmount_");
                var opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                opera2.createUrl((record, url) -> {
                    // The target id comes from the row's recNo and ends in "_1", matching the
                    // remark line grid.getLine(1), so the link toggles only that row's remark.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");// 放过前面的列
                new StringField(line1, Lang.as("备注"), "Remark_");
                // Cell 0 is the blank placeholder, so the remark cell spans the remaining master
                // columns. Here there are 12 master fields, giving a span of 11. This must run
                // after every master column is added, or later columns fall outside the span.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1); // 后面的列全合併
                // Phones get stacked lines of paired fields instead of one wide row.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                } else {
                    // On desktop the remark line starts hidden and is revealed only through the 备注
                    // link.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(false);
                    });
                }
                // 合计
                var sum = new SumRecord(dataOut);
                // Totals are summed over the rows the service returned and shown in the toolbar.
                sum.addField("Amount_", "ARAmount_", "BCAmount_", "FYAmount_");
                sum.run();
                var section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("订单")).setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName(Lang.as("出货")).setValue(sum.getDouble("BCAmount_"));
                new StrongItem(section2).setName(Lang.as("收款")).setValue(sum.getDouble("ARAmount_"));
                new StrongItem(section2).setName(Lang.as("费用")).setValue(sum.getDouble("FYAmount_"));
                // 引出excel
                var section3 = new UISheetExportUrl(toolbar);
                // The export link carries this query's service id and export key, so the export
                // can repeat the same search.
                section3.addUrl().setSite("TFrmPaidAR.exportODBill").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }
            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportODBill() throws WorkingException {
        // Queues the export with checkODToARBill as the source page.
        return new ExportExcelQueue(this).export("TFrmPaidAR.checkODToARBill", "TFrmPaidAR.exportODBill");
    }

    /**
     * Shipment lines of one sales order, opened from the shipped-amount link.
     */
    public IPage showBCDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", Lang.as("按订单对账"));
        header.setPageTitle(Lang.as("出货明细"));
        String ordNo = getRequest().getParameter("ordNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("订单号：%s"), ordNo);
        // Shipment detail comes from the manufacture service, not the finance service used for
        // receipts.
        ServiceSign svr1 = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
        var col8 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col8.setShortName("");
        var col4 = new DoubleField(grid, Lang.as("订单数量"), "ODNum_");
        var col5 = new DoubleField(grid, Lang.as("出货数量"), "Num_");
        var col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        var col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        var col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
        var line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");// 放过前面的列
        new StringField(line1, Lang.as("备注"), "Remark_");
        // Same span rule as the order list: every master column except the blank placeholder.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1); // 后面的列全合併
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col8);
            grid.addLine().addItem(col1, col4).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col7, col2).setTable(true);
        } else {
            grid.setBeforeOutput(line -> {
                // On desktop the remark line appears only for rows whose remark is not an empty
                // string. This page has no toggle link.
                line.setVisible("".equals(line.dataSet().getString("Remark_")) ? false : true);
            });
        }
        // 合计
        var sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();
        var section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    /**
     * Receipts applied to one sales order, opened from the received-amount link.
     */
    public IPage showARDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", Lang.as("按订单对账"));
        header.setPageTitle(Lang.as("收款明细"));
        String ordNo = getRequest().getParameter("ordNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("订单号：%s"), ordNo);
        ServiceSign svr = FinanceServices.TAppTranAR.getDetailAR.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new TBLinkField(grid, Lang.as("收款单号"), "TBNo_");
        col1.setShortName("");
        var col2 = new DateField(grid, Lang.as("收款日期"), "TBDate_");
        var col3 = new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
        var col4 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 8);
        var col5 = new DoubleField(grid, Lang.as("收款金额"), "Amount_");
        var col6 = new DoubleField(grid, Lang.as("手续费"), "HandlingFee_");
        var col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
        // No remark sub-line here. The remark is an ordinary column, so desktop needs no output
        // hook.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col7);
        }
        // 合计
        var sum = new SumRecord(dataOut);
        sum.addField("Amount_", "HandlingFee_");
        sum.run();
        var section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
        new StrongItem(section2).setName(Lang.as("手续费")).setValue(sum.getDouble("HandlingFee_"));
        return jspPage;
    }

    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.export");
    }

    public IPage exportDetail() throws WorkingException {
        // Only this export sets FinanceServices.TAppTranAR.download as its download service; the
        // others use the queue's default.
        return new ExportExcelQueue(this).setDownloadService(FinanceServices.TAppTranAR.download).export("TFrmPaidAR",
                "TFrmPaidAR.exportDetail");
    }

    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.exportTranDetail");
    }

}
