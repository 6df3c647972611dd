/*
 * Shows a cash-flow account balance report for one year-month and lets the user drill down from it
 * to voucher lines. execute builds a search form, passes its row to the SvrCashBookAll.search
 * service and renders the result. Account names with sub-accounts link back to execute with
 * rootCode set, which narrows the report to that branch. Each non-total closing balance links to
 * queryDetails with the year-month, cash code and account code. queryDetails feeds those request
 * parameters to the SvrCashBookAll.queryDetails service and lists the matching voucher lines.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "现金流量科目余额表", group = MenuGroupEnum.管理报表)
@Description("现金流量科目余额查询")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-22")
public class FrmCashBookAll extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The UICustomPage is returned on every path, including service failure, so the user
        // always gets a page back.
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("现金流量科目余额表"));

        // The buffer is keyed by the user code and this form's name, so one user's search values
        // stay separate from another user's.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCashBookAll")) {
            UIFormHorizontal search = jspPage.createSearch(buff1);
            search.setAction("FrmCashBookAll");
            StringField fdYM = new StringField(search, Lang.as("查询年月"), "ym_");
            fdYM.setDialog(DialogConfig.showYMDialog()).setRequired(true);
            // The current year-month is set before readAll, so it acts as the starting value of
            // the required search field.
            search.current().setValue(fdYM.getField(), new FastDate().getYearMonth());
            CodeNameField fdAccCodeEnter = new CodeNameField(search, Lang.as("现金流量名称"), "code_");
            fdAccCodeEnter.setDialog("showCashFlowDialog");
            fdAccCodeEnter.setReadonly(true);
            StringField fdRootCode = new StringField(search, Lang.as("会计科目"), "rootCode");
            fdRootCode.setPlaceholder(Lang.as("为空=所有一级科目"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // After readAll, current holds the search values that the service call and the detail
            // links below both use.
            search.readAll();
            DataRow current = search.current();

            String rootCode = current.getString("rootCode");
            // A non-empty rootCode, such as 1001 from a drill-down link, is sent as root_code_. An
            // empty one sends level_ 0 instead, which matches the field's hint that blank means
            // all first-level accounts.
            if (!"".equals(rootCode)) {
                current.setValue("root_code_", rootCode);
            } else {
                current.setValue("level_", 0);
            }

            // On failure, the page shows the service message and returns without a grid.
            ServiceSign svr = FinanceServices.SvrCashBookAll.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, Lang.as("现金流量名称"), "name_", 8).setShortName("");
            AbstractField col2 = new StringField(grid, Lang.as("科目名称"), "acc_name_", 6).setShortName("");
            // Only rows whose children_ count is above zero get a link. The link reopens this form
            // with rootCode set to the row's acc_code_, and that value then reaches root_code_
            // through the check above.
            col2.createUrl((record, url) -> {
                if (record.getInt("children_") > 0) {
                    url.setSite("FrmCashBookAll");
                    url.putParam("rootCode", record.getString("acc_code_"));
                }
            });
            AbstractField col3 = new DoubleField(grid, Lang.as("期初余额"), "init_amount_", 6).setFormat("#,##0.##");
            AbstractField col4 = new DoubleField(grid, Lang.as("借方发生额"), "dr_amount_", 6).setFormat("#,##0.##");
            AbstractField col5 = new DoubleField(grid, Lang.as("贷方发生额"), "cr_amount_", 6).setFormat("#,##0.##");
            AbstractField col6 = new DoubleField(grid, Lang.as("期末余额"), "end_amount_", 6).setFormat("#,##0.##");
            // The lambda captures current, so every detail link carries the month that was
            // searched. The row whose name_ equals the localized total label gets no link.
            col6.createUrl((ds, url) -> {
                if (!Lang.as("合计").equals(ds.getString("name_"))) {
                    url.setSite("FrmCashBookAll.queryDetails");
                    url.putParam("ym_", current.getString("ym_"));
                    url.putParam("cash_code_", ds.getString("cash_code_"));
                    url.putParam("acc_code_", ds.getString("acc_code_"));
                }
            });

            // On phones, the columns are regrouped into stacked lines. Item number comes first,
            // then names, opening balance, debit and credit, and closing balance.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Expects ym_, cash_code_ and acc_code_ as request parameters, which the closing-balance links
     * built in execute supply. The values are copied into a new row and passed to the service
     * unchanged.
     */
    public IPage queryDetails() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCashBookAll", Lang.as("现金流量科目余额查询"));
        header.setPageTitle(Lang.as("凭证明细查询"));

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCashBookAll.queryDetails")) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("ym_", this.getRequest().getParameter("ym_"));
            dataRow.setValue("cash_code_", this.getRequest().getParameter("cash_code_"));
            dataRow.setValue("acc_code_", this.getRequest().getParameter("acc_code_"));

            ServiceSign svr = FinanceServices.SvrCashBookAll.queryDetails.callLocal(this, dataRow);
            // A failed service call shows its message and skips the grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, Lang.as("日期"), "tb_date_", 4).setShortName("");
            AbstractField col2 = new StringField(grid, Lang.as("摘要"), "desc_", 6);
            AbstractField col3 = new StringField(grid, Lang.as("凭证单号"), "tb_no_", 6);
            // The voucher link joins the voucher number and p_it_ with a hyphen. For example,
            // tb_no_ AB001 and p_it_ 2 give tbNo AB001-2 for TFrmAccBook.modify.
            col3.createUrl((ds, url) -> {
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", ds.getString("tb_no_") + "-" + ds.getString("p_it_"));
            });
            AbstractField col4 = new StringField(grid, Lang.as("科目代码"), "acc_code_", 4).setShortName("");
            AbstractField col5 = new StringField(grid, Lang.as("科目名称"), "name_", 8).setShortName("");
            AbstractField col6 = new DoubleField(grid, Lang.as("借方发生额"), "dr_amount_", 8).setFormat("#,##0.##");
            AbstractField col7 = new DoubleField(grid, Lang.as("贷方发生额"), "cr_amount_", 6).setFormat("#,##0.##");
            AbstractField col8 = new DoubleField(grid, Lang.as("余额"), "amount_", 6).setFormat("#,##0.##");

            // The phone layout pairs the columns two per line after the item line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
