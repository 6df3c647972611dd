/*
 * Renders a monthly purchase, sales and stock analysis page and a drill-down page for a single
 * part. execute builds a search form for a year-month and a supplier. It sends that month's first
 * and last day and the supplier code to the Search stock service, moves the service's trailing
 * totals row into a toolbar summary, and lists the remaining rows in a grid. Each grid row links
 * to detail with its CusPart_ value. detail takes the month from the YM_ value kept in the same
 * per-user form buffer and lists that part's other in/out documents from SearchOther.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives each request its own form instance, and the Permission annotation limits
 * the page to holders of the acc.ar.manage right.
 */
@Webform(module = "my", name = "进销存分析", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TSchInOutBalanceAnalysis extends CustomForm {

    /**
     * Builds the search form, queries the service and renders the grid; if the service call fails,
     * only the header, toolbar and error message are shown.
     */
    public IPage execute() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进销存分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进销存分析"));

        // 使用缓存读取条件项与url
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchInOutBalanceAnalysis")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // The supplier code is read before the search form exists, so the supplier-card menu
            // link and the form's default supplier come from the request or the buffer.
            String supCode = jspPage.getValue(buff, "supCode");
            header.addLeftMenu(String.format("SupInfo?code=%s", supCode), Lang.as("供应商资料卡"));
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 指定url地址
            search.setAction("TSchInOutBalanceAnalysis");
            StringField fdYearMonth = new StringField(search, Lang.as("起始年月"), "YM_");
            fdYearMonth.setRequired(true);
            fdYearMonth.setPlaceholder("yyyyMM");
            // The pattern accepts exactly six digits, four for the year and two for the month,
            // matching the yyyyMM placeholder.
            fdYearMonth.setPattern("\\d{4}\\d{2}");
            fdYearMonth.setDialog(DialogConfig.showYMDialog());
            fdYearMonth.setAutofocus(true);
            // The current year-month is written in before readAll, so it is only the starting
            // value that the submitted form may replace.
            search.current().setValue(fdYearMonth.getField(), new Datetime().getYearMonth());
            // Supplier records are loaded in one batch so the short name for the code can be
            // looked up without a separate query.
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            CodeNameField fdSupCode = new CodeNameField(search, Lang.as("选择供应商"), "SupCode_");
            fdSupCode.setPlaceholder(Lang.as("请点击获取供应商"));
            fdSupCode.setDialog(DialogConfig.showSupDialog());
            search.current().setValue(fdSupCode.getField(), supCode);
            // The code is written both to the current row and to the buffer, so the choice
            // persists for the user's next visit to this form.
            search.getBuffer().setValue(fdSupCode.getField(), supCode);
            // When no supplier matches the code, getOrDefault falls back to the code itself, so
            // the name box shows the raw code instead of staying blank.
            search.current().setValue(fdSupCode.getNameField(),
                    supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            search.getBuffer().setValue(fdSupCode.getNameField(),
                    supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The month range is derived from the read-back year-month; for a yyyyMM value naming
            // a February in a leap year, TBDate_From is the 1st and TBDate_To the 29th.
            String ym = fdYearMonth.getString();
            String TBDate_From = new Datetime(ym).toMonthBof().toString();
            String TBDate_To = new Datetime(ym).toMonthEof().toString();
            DataRow headIn = new DataRow();
            // Every search field is copied into the service header, and the explicit keys set
            // below are added alongside or overwrite them.
            headIn.copyValues(search.current());
            headIn.setValue("YearMonth_", ym);
            headIn.setValue("TBDate_From", TBDate_From);
            headIn.setValue("TBDate_To", TBDate_To);
            // SupCode_ is taken from the search row after readAll, so the supplier just chosen
            // is the one queried.
            headIn.setValue("SupCode_", search.current().getString(fdSupCode.getField()));
            ServiceSign svr = StockServices.TAppInOutBalanceAnalysis.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据集最后一条记录为合计信息，取出后从明细中删除
            dataOut.last();
            // All six totals must be read while the cursor sits on the last record, because delete
            // then removes that record from dataOut.
            double initStock = dataOut.getDouble("InitStock_");
            double inNum = dataOut.getDouble("InNum_");
            double inBackNum = dataOut.getDouble("InBackNum_");
            double outNum = dataOut.getDouble("OutNum_");
            double outBackNum = dataOut.getDouble("OutBackNum_");
            double stock = dataOut.getDouble("Stock_");
            dataOut.delete();
            // 构建页面表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品料号 "), "CusPart_", 5);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "CusPart_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("上游料号"), "PartCode_", 5);
            DoubleField col4 = new DoubleField(grid, Lang.as("期初库存"), "InitStock_");
            DoubleField col5 = new DoubleField(grid, Lang.as("本期进货"), "InNum_");
            DoubleField col6 = new DoubleField(grid, Lang.as("本期退回"), "InBackNum_");
            DoubleField col7 = new DoubleField(grid, Lang.as("本期销售"), "OutNum_");
            DoubleField col8 = new DoubleField(grid, Lang.as("本期退货"), "OutBackNum_");
            DoubleField col9 = new DoubleField(grid, Lang.as("其他进出"), "OtherNum");
            DoubleField col10 = new DoubleField(grid, Lang.as("期末库存"), "Stock_");
            OperaField opera = new OperaField(grid);
            opera.setWidth(4);
            opera.setValue(Lang.as("其他明细"));
            opera.setShortName("");
            // Each row's link passes its CusPart_ value as partCode; the month is not in the link,
            // so detail depends on the buffered YM_.
            opera.createUrl((record, url) -> {
                url.setSite("TSchInOutBalanceAnalysis.detail");
                url.putParam("partCode", record.getString("CusPart_"));
            });
            // The summary strip on the toolbar shows the totals taken from the removed last row,
            // not sums computed on the page.
            UISheetLine section = new UISheetLine(toolbar);

            new StrongItem(section).setName(Lang.as("期初")).setValue(initStock);
            new StrongItem(section).setName(Lang.as("进货")).setValue(inNum);
            new StrongItem(section).setName(Lang.as("退回")).setValue(inBackNum);
            new StrongItem(section).setName(Lang.as("销售")).setValue(outNum);
            new StrongItem(section).setName(Lang.as("退货")).setValue(outBackNum);
            new StrongItem(section).setName(Lang.as("期末")).setValue(stock);
            // 移动管理端适应
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists the individual documents behind a part's other in/out quantities for the month last
     * searched in execute.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("进销存分析"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("进销存分析"));

        // 使用缓存读取条件项与url
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchInOutBalanceAnalysis")) {
            // YM_ is not part of the link built in execute, so it has to come from the shared
            // buffer; partCode comes from that link.
            String YM = jspPage.getValue(buff, "YM_");
            String partCode = jspPage.getValue(buff, "partCode");

            String TBDate_From = new Datetime(YM).toMonthBof().toString();
            String TBDate_To = new Datetime(YM).toMonthEof().toString();

            // Only the month range and part code are sent, so the supplier filter used in execute
            // does not narrow this list.
            ServiceSign svr = StockServices.TAppInOutBalanceAnalysis.SearchOther.callLocal(this,
                    DataRow.of("TBDate_From", TBDate_From, "TBDate_To", TBDate_To, "PartCode_", partCode));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 构建页面表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期 "), "TBDate_");
            col1.setShortName("");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号 "), "TBNo_");
            DoubleField col3 = new DoubleField(grid, Lang.as("单序 "), "It_");
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量 "), "Num_");
            StringField col5 = new StringField(grid, Lang.as("备注 "), "Remark_");
            // 移动管理端适应
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Routes the requested function id through the base form's default dispatch, which is how the
     * detail link's target is reached.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
