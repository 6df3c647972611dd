package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.OptionColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;

import com.itextpdf.text.DocumentException;
import com.sytenix.ar.reports.TranCheckARCRDetailReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

/**
 * Receivable summary page whose methods, reached by "TFrmCheckAR.<method>", show, customize,
 * export, print and update the per-customer statement. The user-form buffers keyed by those names
 * carry values and messages between requests.
 */
@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    @Autowired
    private UserList userList;

    /**
     * 按日期范围查询某个客户的对账明细，默认为整月的数据
     */
    public IPage checkTotal() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对账明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户对账明细,按照整套商品进行对账"));

        // This buffer holds the one-shot "msg". It is read after the grid is built and cleared at
        // once, so the message appears a single time.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.checkTotal")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.checkTotal");

            String ymFrom = getRequest().getParameter("ymFrom");
            String ymTo = getRequest().getParameter("ymTo");

            // A missing month falls back to the current one. Each month expands to its first and
            // last day, so an empty request covers the whole current month.
            if (Utils.isEmpty(ymFrom))
                ymFrom = new Datetime().getYearMonth();
            if (Utils.isEmpty(ymTo))
                ymTo = new Datetime().getYearMonth();

            String cusCode = getRequest().getParameter("cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            StringField fdCusName = new StringField(search, Lang.as("客户简称"), "CusName_");
            fdCusName.setReadonly(true);
            search.current().setValue("CusCode_", cusCode);
            search.current().setValue(fdCusName.getField(), cusName);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // The defaults are placed in the row before readAll, and the service then receives
            // search.current() including CusCode_.
            search.readAll();

            ServiceSign svr = FinanceServices.TAppTranAR.searchCheckTotal.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(700);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, Lang.as("发货日期"), "OutDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col3.setWidth(10);
            StringField col4 = new StringField(grid, Lang.as("PO号"), "ManageNo_", 8);
            StringField col5 = new StringField(grid, Lang.as("型号"), "PartModel_", 8);
            StringField col6 = new StringField(grid, Lang.as("面料"), "ConfigML_", 8);
            col6.setShowEllipsis(true);
            StringField col7 = new StringField(grid, Lang.as("规格"), "ConfigGG_", 14);
            DoubleField col8 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col9 = new DoubleField(grid, Lang.as("订单单价"), "OriUP_");
            col9.setReadonly(true);
            DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "BCOriUP");
            col10.setReadonly(true);
            DoubleField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            StringField col12 = new StringField(grid, Lang.as("唛头信息"), "Maitou_", 10);
            StringField col13 = new StringField(grid, Lang.as("标准工艺"), "ConfigBZGY_", 13);
            StringField col14 = new StringField(grid, Lang.as("特定要求"), "ConfigTDYQ_", 13);
            col14.setShowEllipsis(true);
            StringField col15 = new StringField(grid, Lang.as("配置要求"), "ConfigPZYQ_", 13);
            col15.setShowEllipsis(true);
            StringField col16 = new StringField(grid, Lang.as("生产要求"), "ConfigSCYQ_", 13);
            col16.setShowEllipsis(true);
            // Totals are summed over dataOut, the full result set, not over the page the grid
            // shows.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField(new String[] { "Num_", "OriAmount_"});
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_"));

            // The phone layout is fixed here and ignores the saved column settings.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            } else {
                // The desktop column layout is loaded under "TFrmCheckAR.checkTotal", the same key
                // setExecuteCheckTotal uses as its owner page. Renaming one without the other
                // splits the layout.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmCheckAR.checkTotal", null, true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // The export link passes this query's service id and export key so the export works
            // from the same query.
            section3.addUrl().setSite("TFrmCheckAR.exportCheckTotal").setName(Lang.as("导出XLS"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmCheckAR.setExecuteCheckTotal");


            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 对账明细表格自定义
     */
    public IPage setExecuteCheckTotal() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmCheckAR.checkTotal", Lang.as("对账明细"));
        // This must match the key checkTotal loads its layout from.
        page.setOwnerPage("TFrmCheckAR.checkTotal");
        page.setAction("TFrmCheckAR.setExecuteCheckTotal");
        page.call();
        return page;
    }

    /**
     * 对账明细-导出excel
     */
    public IPage exportCheckTotal() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR.checkTotal", "TFrmCheckAR.exportCheckTotal");
    }

    /**
     * 打印对账明细PDF
     */
    public void printCRDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // The two buffers come from different pages: cusCode and the date range are read under
        // "TFrmCheckAR.showTBDetail", while Currency_ and tb are read under "TFrmCheckAR". Both
        // must have been filled before printing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.showTBDetail")) {

            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmCheckAR")) {
                String currency = jspPage.getValue(buffSearch, "Currency_");

                String cusCode = jspPage.getValue(buff, "cusCode");
                String dateFrom = jspPage.getValue(buff, "dateFrom");
                String dateTo = jspPage.getValue(buff, "dateTo");
                String tb = jspPage.getValue(buffSearch, "tb");
                // The month range replaces the dates only when dateFrom is empty. In that case
                // dateTo is also rebuilt from ymTo, even if it held a value.
                if (Utils.isEmpty(dateFrom)) {
                    dateFrom = new Datetime(jspPage.getValue(buff, "ymFrom")).toMonthBof().getDate();
                    dateTo = new Datetime(jspPage.getValue(buff, "ymTo")).toMonthEof().getDate();
                }
                DataRow head = new DataRow();
                head.setValue("CusCode_", cusCode).setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo).setValue("TB_", tb);
                head.setValue("Currency_", currency);
                head.setValue("printCRDetail", true);
                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    // The method returns no page, so a service error is written to the response as
                    // a PDF message instead.
                    new ExportPdf(this, getResponse()).export(svr.message());
                    return;
                }
                DataSet dataOut = svr.dataOut();
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                ReportOptions app = new ReportOptions(this);
                TranCheckARCRDetailReport export = new TranCheckARCRDetailReport(getResponse());
                dataOut.head().setValue("PrintName", userList.getName(getUserCode()));
                dataOut.head().setValue("CusCode_", cusCode);
                dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getName_, cusCode));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                dataOut.head().setValue("CorpNo_", getCorpNo());
                dataOut.head().setValue("Date_From", dateFrom);
                dataOut.head().setValue("Date_To", dateTo);
                // 按自定义表格中的打印字段重建导出列
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    dataOut.head().setValue("IsCustomer", "true");
                    GridColumnsManager gcm = new GridColumnsManager(this);
                    gcm.loadFromMongo("TFrmCheckAR.showTBDetail", null, false);
                    // Excel写在template中
                    List<Column> columns = export.getTemplate().getColumns();
                    // The template's columns are cleared first so that only print-flagged fields
                    // of the saved showTBDetail layout remain, in the saved order.
                    columns.clear();
                    // Amount fields are exported under an "excel"-prefixed code, for example
                    // OriAmount_ becomes excelOriAmount_. The dataset must carry the prefixed
                    // fields or these columns stay empty.
                    List<String> list = List.of("OriUP_", "OriAmount_", "DaiAmount_", "EndAmount_", "IVAmount_", "NoIVAmount_", "BoxOriUP_", "BoxOriAmount_", "HistoryIVAmount_");
                    gcm.getDefines().stream().filter(item -> item.isPrintField())
                            .forEach(item -> {
                                // The status column maps "2" to reconciled and "0" to not
                                // reconciled; any other stored value has no label.
                                if ("BillStatus_".equals(item.getField())) {
                                    OptionColumn column = new OptionColumn();
                                    column.setCode(item.getField());
                                    column.setName(item.getTitle());
                                    column.setWidth(item.getWidth());
                                    column.getItems().put("2", Lang.as("已对账"));
                                    column.getItems().put("0", Lang.as("未对账"));
                                    columns.add(column);
                                } else {
                                    StringColumn column = new StringColumn();
                                    column.setCode(item.getField());
                                    if (list.contains(item.getField())) {
                                        column.setCode("excel"+item.getField());
                                    }
                                    column.setName(item.getTitle());
                                    column.setWidth(item.getWidth());
                                    columns.add(column);
                                }
                            });
                    export.getTemplate().setColumns(new ArrayList<>(columns));
                }
                export.export(svr.dataOut());
            }
        }
    }

    /**
     * 修改对账明细的单据状态
     */
    public IPage changeBillStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAR.showTBDetail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String status = getRequest().getParameter("opera");
            // Nothing selected: the message goes into the showTBDetail buffer and the redirect
            // shows it there; no service call is made.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要对账的明细"));
                return new RedirectPage(this, "TFrmCheckAR.showTBDetail");
            }
            DataSet dataIn = new DataSet();
            // The "opera" parameter must be the ordinal of a BillStatusEnum constant. A
            // non-numeric value throws NumberFormatException and an out-of-range one throws
            // ArrayIndexOutOfBoundsException.
            dataIn.head().setValue("BillStatus_", BillStatusEnum.values()[Integer.parseInt(status)]);
            for (String item : items) {
                // Each checkbox value is expected as "TBNo`It", with a backtick between them.
                // arr[1] is read below, so a value without the backtick part throws.
                String[] arr = item.split("`");
                if (arr == null || arr.length == 0) {
                    continue;
                }
                String tbNo = arr[0];
                // The opening-balance row is a summary line, not a bill, so it is left out of the
                // update. It is matched through Lang.as so the check follows the same language the
                // row label was rendered in.
                if (Lang.as("期初余额").equals(tbNo)) {
                    continue;
                }
                String it = arr[1];
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("It_", it);
            }

            ServiceSign svr = FinanceServices.TAppCusBook.changeBillStatus.callLocal(this, dataIn);
            if (svr.isFail()) {
                // Success or failure is reported only through the buffer "msg", because the
                // response is a redirect.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改对账成功"));
            }
        }

        return new RedirectPage(this, "TFrmCheckAR.showTBDetail");
    }

    // 查询
    @Override
    public IPage searchBox() {
        SearchPage page = new SearchPage(this);
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = svr.dataOut();
        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            // Each history entry posts its customer code and name back to the main page as
            // CusCode_ and CusCode__name.
            new UISpan(cusList.addItem())
                    .setOnclick(String.format("postForm(`TFrmCheckAR`, {CusCode_: `%s`, CusCode__name: `%s`})",
                            dataSet.getString("CusCode_"), dataSet.getString("CusName_")))
                    .setText(dataSet.getString("CusName_"));
        }
        // The search text box is added only when the customer history returned rows.
        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TFrmCheckAR");
            form.dataRow(DataRow.of("SearchText_", ""));

            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton()
                    .submitValue("search_")).option("_searchTextTitle", "");
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * 转到打印页面打印客户对账明细
     */
    public IPage printerTRptCRDetail() {
        // Hands the print request to FrmSendPrint through its buffer. lastUrl returns the user to
        // the statement page, and tb is reset to empty.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAR.showTBDetail");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("exportKey"));
            buff.setValue("cusCode", getRequest().getParameter("cusCode"));
            buff.setValue("showManageNo", "true");
            buff.setValue("tb", "");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }


    // 对账插件：获取下级公司及其客户代码
    public interface Plugin_TFrmCheckAR_execute extends Plugin {
        /**
         * Returns the customer codes under the given customer for a child company.
         */
        DataSet getChildCusCode(IHandle handle, String cusCode, String corpNo);
        /**
         * Maps the child companies of the current handle.
         */
        Map<String , String> getChildCorpNos(IHandle handle);
    }

    // 对账明细表格的扩展插件
    public interface Plugin_TFrmCheckAR_executeGrid extends Plugin {
        /**
         * Lets a plugin adjust the statement grid's fields.
         */
        void operaField(DataGrid grid);
    }

}
