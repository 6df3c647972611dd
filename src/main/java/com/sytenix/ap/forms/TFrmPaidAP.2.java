package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

/**
 * This is the payment bill form. These pages reconcile purchase orders against receipts and
 * payments, and build a payment bill from the orders selected.
 */
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    private Map<String, DataRow> items = new HashMap<>();

    public IPage checkDAToAPBill() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部栏目
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        // 自定义标题
        header.setPageTitle(Lang.as("按采购订单对账"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询供应商采购订单冲账情况"));
        }

        // The search conditions are kept per user under this key, so they carry over between
        // visits and the export.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.checkDAToAPBill")) {
            // 顶部操作条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAP.checkDAToAPBill");

            // 单据编号
            StringField fdTbNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            fdTbNo.setAutofocus(true);
            // 起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range runs from the first day of the current month to today. These
            // defaults are set before readAll so that submitted or buffered values can replace
            // them.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            // 截至日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 供应商简称
            CodeNameField fdObjCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取供应商"));
            fdObjCode.setDialog(DialogConfig.showSupDialog());
            // 交期起于止
            DateField fdOutDateFrom = new DateField(search, Lang.as("起始交期"), "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            DateField fdOutDateTo = new DateField(search, Lang.as("截止交期"), "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 付款状态
            OptionField fdStatus = new OptionField(search, Lang.as("付款状态"), "Type_");
            fdStatus.put("", Lang.as("所有"));
            fdStatus.put("0", Lang.as("待付款"));
            fdStatus.put("1", Lang.as("已付款"));
            fdStatus.put("2", Lang.as("未入库"));
            // Payment status defaults to 0, pending payment, so the first query lists only orders
            // still to be paid.
            search.current().setValue(fdStatus.getField(), "0");
            // 订单状态
            OptionField fdFinish = new OptionField(search, Lang.as("订单状态"), "Finish_");
            fdFinish.put("", Lang.as("所有"));
            fdFinish.put("0", Lang.as("未完成"));
            fdFinish.put("1", Lang.as("已完成"));
            fdFinish.put("2", Lang.as("已结案"));
            // 管理编号
            new StringField(search, Lang.as("管理编号"), "ManageNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 创建表单
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // The query runs only when the request carries submit or pageno, so paging links that
            // send only pageno still reload the grid. A first visit with neither shows just the
            // search form.
            if (!(Utils.isEmpty(submit) && Utils.isEmpty(pageNo))) {
                ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("TFrmPaidAP.createAP");

                // 基本框架
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // 暂时不用
                AbstractField operate = null;

                // 项次
                ItField it = new ItField(grid);
                //供应商简称
                SupField col8 = new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                // 采购单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
                col1.setShortName("");
                // 日期
                DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
                // 管理编号
                StringField col3 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                // 交期
                DateField col4 = new DateField(grid, Lang.as("订单交期"), "ReceiveDate_");
                // 订单状态
                StringField col10 = new StringField(grid, Lang.as("订单状态"), "FinishName", 4);
                // 币别
                StringField col9 = new StringField(grid, Lang.as("币别"), "Currency_", 4);
                // 采购金额
                DoubleField col5 = new DoubleField(grid, Lang.as("采购金额"), "Amount_");
                // 进货金额
                DoubleField col6 = new DoubleField(grid, Lang.as("进货金额"), "ABAmount_");
                // 点击进入进货明细
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showABDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });
                // 付款金额
                DoubleField col7 = new DoubleField(grid, Lang.as("付款金额"), "APAmount_");
                // 点击进入付款明细
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showAPDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });
                // 未付金额
                DoubleField col11 = new DoubleField(grid, Lang.as("未付金额"), "NotPayAmount_");

                // 备注
                OperaField opera2 = new OperaField(grid, Lang.as("备注"), 3);
                opera2.setValue(Lang.as("备注"));
                // The link toggles the remark row whose id is built from the record number, e.g.
                // tr3_1 for record 3, so it must match the id the grid gives line 1.
                opera2.createUrl((record, url) -> url
                        .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                // 明细按钮
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                opera.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showDADetail");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });

                // 异动栏目
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // Cell 0 holds the blank placeholder, so the remark spans every remaining column.
                // For example, 15 master fields give a span of 14.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 针对手机版优化
                if (getClient().isPhone()) {
                    // On phones each record is laid out as stacked lines instead of one wide row.
                    grid.addLine().addItem(operate, it, col1, opera);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3, col9).setTable(true);
                    grid.addLine().addItem(col8, col10).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col11).setTable(true);
                } else {
                    // 隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(false));
                }

                // These totals cover every row the service returned, not just the visible page,
                // and they fill the summary items below.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "APAmount_", "ABAmount_", "NotPayAmount_");
                sum.run();

                // 统计栏目
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("采购")).setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName(Lang.as("进货")).setValue(sum.getDouble("ABAmount_"));
                new StrongItem(section2).setName(Lang.as("付款")).setValue(sum.getDouble("APAmount_"));
                new StrongItem(section2).setName(Lang.as("未付")).setValue(sum.getDouble("NotPayAmount_"));
                // 导出栏目
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // 导出Excel
                section3.addUrl().setSite("TFrmPaidAP.exportDABill").setName(Lang.as("导出到Excel"))
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }

            // A message left by createAP is shown once; clearing it stops it appearing again on
            // the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage createAP() {
        // This uses the same buffer key as checkDAToAPBill, so the message stored here is shown by
        // that page after the redirect and then cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.checkDAToAPBill")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // When nothing is checked, the user is sent back with a prompt and no service is
            // called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要生成的记录！"));
                return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
            }
            String oldSupCode = "";
            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Each checked value is split on backticks into supplier code, order number,
                // amount, pay type and DA amount, in that order. A value with fewer than five
                // parts throws here.
                String[] args = item.split("`");
                String supCode = args[0];
                // All checked rows must share one supplier, because a single payment bill is built
                // per supplier. The first row sets the supplier that later rows are compared with.
                if (!Utils.isEmpty(oldSupCode)
                        && !oldSupCode.equals(supCode)) {
                    buff.setValue("msg", Lang.as("请勾选相同供应商明细生成付款单"));
                    return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", args[1]);
                dataIn.setValue("Amount_", args[2]);
                dataIn.setValue("PayType_", args[3]);
                dataIn.setValue("DAAmount_", args[4]);
                // The head is written on every pass, but the check above keeps the value the same
                // for all rows.
                dataIn.head().setValue("SupCode_", supCode);
                oldSupCode = supCode;
            }
            // One payment bill is created from all checked rows; the supplier code is taken from
            // the head.
            ServiceSign svr = FinanceServices.TAppTranAP.createAP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String apNo = svr.dataOut().head().getString("TBNo_");
                // The success message is HTML and links to the new payment bill in a new tab. The
                // page that reads it shows it as a page message.
                buff.setValue("msg", String.format("%s<a href=\"TFrmPaidAP.modify?tbNo=%s\" target=\"_blank\">%s</a>", Lang.as("生成付款单成功，单号："), apNo, apNo));
            }
            return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
        }
    }

    /**
     * This queues an Excel export of the order reconciliation using the service id and export key
     * from the request.
     */
    public IPage exportDABill() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportDABill");
    }


    /**
     * This page shows the line items of one purchase order, opened from the 明细 button on the order
     * list.
     */
    public IPage showDADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部栏目
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", Lang.as("按订单对账"));
        // 自定义标题
        header.setPageTitle(Lang.as("采购明细"));
        // 采购单号
        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询采购订单明细"));
            section.addLine(Lang.as("采购单号：%s"), tbNo);
        }

        // The order detail is looked up by TBNo_, while the receipt detail below uses PurNo_ for
        // the same order number.
        ServiceSign svr = FinanceServices.TAppTranAP.getDetailDA.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        // 基本框架
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 项次
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        // 品名规格
        DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col2.setShortName("");
        // 采购数量
        DoubleField col3 = new DoubleField(grid, Lang.as("采购数量"), "Num_");
        //采购单价
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        //采购金额
        DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        // 入库数量
        DoubleField col4 = new DoubleField(grid, Lang.as("入库数量"), "InNum_");
        // 欠交数量
        DoubleField col7 = new DoubleField(grid, Lang.as("欠交数量"), "NotFNum");

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col5).setTable(true);
            grid.addLine().addItem(col6, col4).setTable(true);
            grid.addLine().addItem(col7).setTable(true);
        }
        // The totals come from the first row, so the cursor is moved there before they are read.
        dataOut.first();
        // 统计栏目
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("采购金额")).setValue(dataOut.getDouble("TOriAmount_"));
        new StrongItem(section2).setName(Lang.as("付款金额")).setValue(dataOut.getDouble("PayAmount_"));
        new StrongItem(section2).setName(Lang.as("未付金额")).setValue(dataOut.getDouble("NotPayAmount_"));
        return jspPage;
    }

    /**
     * This page lists the receipt lines made against one purchase order, with their amount total.
     */
    public IPage showABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", Lang.as("按订单对账"));
        // 自定义标题
        header.setPageTitle(Lang.as("进货明细"));
        // 采购订单号
        String purNo = getRequest().getParameter("purNo");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("采购订单号：%s"), purNo);
        }

        // The purNo parameter comes from the amount link on the order list.
        ServiceSign svr = FinanceServices.TAppTranAP.getDetailIn.callLocal(this, DataRow.of("PurNo_", purNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        // 基本框架
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 项次
        ItField it = new ItField(grid);
        // 进货单号
        TBLinkField col1 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_", "It_");
        // 品名规格
        DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col2.setShortName("");
        // 采购数量
        DoubleField col3 = new DoubleField(grid, Lang.as("采购数量"), "DANum_");
        // 进货数量
        DoubleField col4 = new DoubleField(grid, Lang.as("进货数量"), "Num_");
        //采购单价
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
        //采购金额
        DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
        // 管理编号
        StringField col7 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
        // 异动栏目
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, Lang.as("备注"), "Remark_");
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        } else {
            // 隐藏备注行
            grid.setBeforeOutput((line) -> {
                // Unlike the order list, a remark row here is shown only when its remark is not
                // empty.
                line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
            });
        }
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();
        // 统计栏目
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }
}
