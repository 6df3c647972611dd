/*
 * Compares bank-account balances with general-ledger balances for one month and drills down to
 * per-document differences for a single bank. execute builds a search form with a year-month and a
 * differences-only flag, calls the bank/ledger comparison service locally and shows one grid row
 * per bank. Each row links to detail, which looks up the month and bank code through the same
 * per-user memory buffer and calls the detail service. Both pages open the buffer under the key
 * "TWebAccDiffBank", which is how the month picked in execute can reach detail. On phones, the
 * grid columns are regrouped into stacked lines.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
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
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring prototype scope gives each injection its own form instance, so per-request state on
 * CustomForm is not shared between requests.
 */
@Webform(module = "FrmCashManage", name = "银行账与总账比较", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class TWebAccDiffBank extends CustomForm {

    /**
     * Builds the summary page: search form first, then the service call, then the grid over its
     * result rows.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("银行账与总账比较"));

        // try-with-resources closes the buffer both on the early return after a failed service
        // call and on the normal path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDiffBank")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffBank");

            StringField fdYM = new StringField(search, Lang.as("统计年月"), "YM_");
            fdYM.setRequired(true);
            fdYM.setPlaceholder("yyyyMM");
            // The pattern accepts exactly six digits, so a month such as 202403 passes and 2024-03
            // is rejected.
            fdYM.setPattern("\\d{4}\\d{2}");
            fdYM.setDialog(DialogConfig.showYMDialog());
            fdYM.setAutofocus(true);
            // The field defaults to the current year-month, for example 202403 during March 2024.
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());

            BooleanField fdDiff = new BooleanField(search, Lang.as("仅显示有差异的数据"), "Diff_");
            search.current().setValue(fdDiff.getField(), false);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Sends the month string and the differences-only flag to the service. If the call
            // fails, the page shows only the service message and no grid.
            ServiceSign svr = FinanceServices.TAppBankAccDiffCheck.bankAccDiffCheck.callLocal(this,
                    DataRow.of("YM_", fdYM.getString(), "Diff_", fdDiff.getBoolean()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("银行名称 "), "BankCode_");
            // An empty short name keeps the bank column free of a label where the grid shows short
            // names.
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("银行期初 "), "BankInitAmount_");
            DoubleField col3 = new DoubleField(grid, Lang.as("总账期初 "), "AccInitAmount_");
            DoubleField col4 = new DoubleField(grid, Lang.as("期初差异 "), "DiffInitAmount_");
            DoubleField col5 = new DoubleField(grid, Lang.as("银行期末 "), "BankEndAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("总账期末 "), "AccEndAmount_");
            DoubleField col7 = new DoubleField(grid, Lang.as("期末差异 "), "DiffEndAmount_");
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("明细"));
            opera.setShortName("");
            // The link carries only the bank code. detail gets the month by looking up YM_ through
            // jspPage.getValue with the shared buffer.
            opera.createUrl((record, url) -> {
                url.setSite("TWebAccDiffBank.detail");
                url.putParam("bankCode", record.getString("BankCode_"));
            });

            // On phones, the first line holds the row number, bank and detail link, and each
            // amount gets its own table line. Other clients use the grid's column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Builds the per-document comparison for one bank. The header links back to the summary page.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebAccDiffBank", Lang.as("银行账与总账比较"));
        header.setPageTitle(Lang.as("银行账明细对比"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("银行账明细对比"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDiffBank")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffBank.detail");

            // Only the differences-only flag is offered here. The month and bank are not editable
            // on this page.
            BooleanField fdDiff = new BooleanField(search, Lang.as("仅显示有差异的数据"), "Diff_");
            search.current().setValue(fdDiff.getField(), false);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Neither value is checked for presence before the service call, so whatever the
            // lookup returns is passed on as is.
            String YM = jspPage.getValue(buff, "YM_");
            String bankCode = jspPage.getValue(buff, "bankCode");
            // The bank code is shown in the help panel, since the grid has no bank column.
            section1.addLine(String.format(Lang.as("银行名称：%s"), bankCode));

            ServiceSign svr = FinanceServices.TAppBankAccDiffCheck.bankAccDiffDetailCheck.callLocal(this,
                    DataRow.of("YM_", YM, "BankCode_", bankCode, "Diff_", fdDiff.getBoolean()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // TBLinkField renders the document number from TBNo_ as its own field type, rather
            // than as the plain StringField used for the bank column in execute.
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单号 "), "TBNo_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("银行发生额 "), "BankAmount_");
            DoubleField col3 = new DoubleField(grid, Lang.as("总账发生额 "), "AccAmount_");
            DoubleField col4 = new DoubleField(grid, Lang.as("差异 "), "DiffAmount_");

            // Same phone layout as the summary grid: index and document number on one line, each
            // amount on a separate table line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Routes a function id through CustomForm's default dispatch. This is the path by which
     * execute or detail can be selected.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
