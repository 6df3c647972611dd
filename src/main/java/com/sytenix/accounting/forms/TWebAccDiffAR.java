/*
 * Builds the page that compares accounts receivable with the general ledger, plus a drill-down for
 * one customer. execute takes a year-month and a differences-only flag, calls ARAccDiffCheck, and
 * lists one row per customer with opening and closing amounts from receivables, the ledger and
 * estimated accounts, plus their differences. Each row links to detail with the customer code.
 * detail reads the month from the per-user MemoryBuffer that execute writes and calls
 * ARAccDiffDetailCheck to get amounts for each document. A failed service call returns the page
 * with the service message and no grid.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EstimatedAccParameter;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

// 应收分类账与总账勾稽表
@LastModified(name = "张三", date = "2023-10-09")
@Webform(module = "FrmARManage", name = "应收账与总账比较", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TWebAccDiffAR extends CustomForm {
    
    /**
     * Renders the receivables summary: it builds the toolbar and search form, reads the input,
     * calls the summary service and binds the result to a grid.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("应收分类账与总账比较"));

        // Links to the options page for estimated-account settings; the code parameter is the
        // simple class name of EstimatedAccParameter.
        var slibar = new UISheetUrl(toolbar);
        slibar.addUrl().setSite(String.format("TFrmVineOptions.modify?code=%s", EstimatedAccParameter.class.getSimpleName()))
                .setName(Lang.as("暂估科目设置"));

        // The buffer is keyed by user code and "TWebAccDiffAR"; detail opens the same key, so the
        // month saved here is the one it uses. Try-with-resources closes it at the end of the
        // request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDiffAR")) {
            //---------  查询  -----------------//
            var search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffAR");

            StringField fdYM = new StringField(search, Lang.as("统计年月"), "YM_");
            fdYM.setRequired(true);
            fdYM.setPlaceholder("yyyyMM");
            // Exactly six digits, year then month, as in 202310.
            fdYM.setPattern("\\d{4}\\d{2}");
            fdYM.setDialog(DialogConfig.showYMDialog());
            fdYM.setAutofocus(true);
            // Defaults the month to the current year-month before readAll loads the submitted or
            // buffered values.
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());

            BooleanField fdDiff = new BooleanField(search, Lang.as("仅显示有差异的数据"), "Diff_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // Fills the search fields from the request, so fdYM and fdDiff hold this request's
            // values from here on.
            search.readAll();

            // Stores the month in the buffer only if none is there yet; detail reads YM_ from this
            // buffer.
            if (Utils.isEmpty(jspPage.getValue(buff, "YM_"))) {
                buff.setValue("YM_", fdYM.getString());
            }

            // Unlike passing the whole search row, this builds an input row with just the month
            // and the differences-only flag.
            ServiceSign svr = FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck
                    .callLocal(this, DataRow.of(
                            "YM_", fdYM.getString(),
                            "Diff_", fdDiff.getBoolean()
                    ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Each record in dataOut becomes one grid row; each field below binds one column by
            // name.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 客户名称
            CusField col1 = new CusField(grid, Lang.as("客户名称 "), "CusCode_", "CusName_");
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, Lang.as("应收期初 "), "ARInitAmount_");

            DoubleField col3 = new DoubleField(grid, Lang.as("总帐期初 "), "AccInitAmount_");

            DoubleField col4 = new DoubleField(grid, Lang.as("暂估期初"), "EAccInitAmount_");

            DoubleField col5 = new DoubleField(grid, Lang.as("期初差异 "), "DiffInitAmount_");

            DoubleField col6 = new DoubleField(grid, Lang.as("应收期末 "), "AREndAmount_");

            DoubleField col7 = new DoubleField(grid, Lang.as("总帐期末 "), "AccEndAmount_");

            DoubleField col8 = new DoubleField(grid, Lang.as("暂估期末"), "EAccEndAmount_");

            DoubleField col9 = new DoubleField(grid, Lang.as("期末差异 "), "DiffEndAmount_");

            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("明细"));
            opera.setShortName("");
            // Each row links to detail with its CusCode_ as the cusCode parameter.
            opera.createUrl((record, url) -> {
                url.setSite("TWebAccDiffAR.detail");
                url.putParam("cusCode", record.getString("CusCode_"));
            });

            // On phone clients: the row number, customer and link on the first line, then one
            // table-style line per amount.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Drill-down for one customer in the buffered month, showing amounts for each document; it
     * relies on execute having stored YM_ for this user.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应收分类账明细对比"));

        // 帮助栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("应收分类账明细对比"));

        // Same buffer key as execute, so YM_ and the customer code are read from where the summary
        // left them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDiffAR")) {
            // 查询
            var search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffAR.detail");
            BooleanField fdDiff = new BooleanField(search, Lang.as("仅显示有差异的数据"), "Diff_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // Month and customer code are read through the shared buffer; cusCode arrives from the
            // summary row's link.
            String YM = jspPage.getValue(buff, "YM_");
            String cusCode = jspPage.getValue(buff, "cusCode");

            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Shows the customer's short name, or the raw code when no matching customer entity is
            // found.
            section1.addLine(String.format(Lang.as("对象：%s"), cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode)));

            // Service input combines the buffered month, the customer code and the current
            // checkbox state.
            ServiceSign svr = FinanceServices.TAppARAccDiffCheck.ARAccDiffDetailCheck
                    .callLocal(this, DataRow.of(
                            "YM_", YM,
                            "CusCode_", cusCode,
                            "Diff_", fdDiff.getBoolean()
                    ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // One grid row per document, with TBNo_ rendered as a link field.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单号 "), "TBNo_");
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, Lang.as("应收发生额 "), "ARAmount_");

            DoubleField col3 = new DoubleField(grid, Lang.as("总账发生额 "), "AccAmount_");

            DoubleField col4 = new DoubleField(grid, Lang.as("暂估发生额 "), "EAccAmount_");

            DoubleField col5 = new DoubleField(grid, Lang.as("差异 "), "DiffAmount_");

            // Phone layout: the number and document on the first line, then one line per amount.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Sends the function id to the base class dispatcher, which routes "TWebAccDiffAR.detail" to
     * detail.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
