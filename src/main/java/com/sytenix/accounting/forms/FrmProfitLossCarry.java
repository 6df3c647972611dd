/*
 * Drives the monthly profit-and-loss carry-over page. execute shows a month picker and two grids
 * filled by finance services, and carryForward runs the carry-over itself. Both methods open one
 * MemoryBuffer per user under the name FrmProfitLossCarry, so the year-month chosen on the search
 * form and the result message pass between the two calls. carryForward writes the message and
 * redirects back to execute, which shows it once and then clears it.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a webform under the daily-operations menu group and guarded by the acc.data.input
 * permission; prototype scope gives each request its own form object.
 */
@Webform(module = "TAcc", name = "损益结转", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
public class FrmProfitLossCarry extends CustomForm {

    /**
     * Lists the month's profit-and-loss accounts that still hold a balance, and the carry-over vouchers
     * of that month. The month is kept in this form's buffer, which carryForward reads.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("损益结转：将本月损益科目的余额结转至系统参数设置的结转科目"));

        // Same buffer key as carryForward; try-with-resources closes it on the early returns below
        // as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProfitLossCarry")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmProfitLossCarry");
            StringField ym = new StringField(search, Lang.as("结转年月"), "YM_");
            ym.setDialog(DialogConfig.showYMDialog());
            // Set before readAll, so the current year-month is only the starting value, which
            // readAll may replace with a submitted or buffered one.
            search.current().setValue(ym.getField(), new FastDate().getYearMonth());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "submit");
            search.readAll();

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // A plain link to carryForward that sends no month, which is why that method reads YM_
            // from the buffer.
            section2.addUrl().setName(Lang.as("执行损益结转")).setSite("FrmProfitLossCarry.carryForward");

            String msg = jspPage.getValue(buff, "msg");
            // Cleared after it is shown, so reloading the page does not show the same carry-over
            // result again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Both services receive the same search row and so see the same YM_; a failure here
            // stops before either grid is built.
            ServiceSign svr = FinanceServices.SvrProfitLossCarry.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            new ItField(grid);
            new StringField(grid, Lang.as("科目代码"), "Code_", 4);
            new StringField(grid, Lang.as("科目名称"), "Name_", 8);
            new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
            new DoubleField(grid, Lang.as("借方"), "DrAmount_", 4);
            new DoubleField(grid, Lang.as("贷方"), "CrAmount_", 4);
            new DoubleField(grid, Lang.as("待结转余额"), "Amount_", 4);

            // Runs only when the balance search succeeded; if it fails, the first grid is already
            // on the page and only the voucher grid is left out.
            ServiceSign svr2 = FinanceServices.SvrProfitLossCarry.profitLossVoucher.callLocal(this, search.current());
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet vouchers = svr2.dataOut();
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setId("voucher");
            grid2.setDataSet(vouchers);
            new ItField(grid2);
            StringField tbNo = new StringField(grid2, Lang.as("损益结转凭证"), "TBNo_", 4);
            tbNo.createUrl((record, url) -> {
                url.setSite("TFrmAccBook.modify");
                // The link opens the voucher with -1 appended to its number, so voucher V100 opens
                // as V100-1.
                url.putParam("tbNo", record.getString("TBNo_") + "-1");
                url.setTarget("TFrmAccBook.modify");
            });
            new StringField(grid2, Lang.as("凭证日期"), "TBDate_", 4);
            new StringField(grid2, Lang.as("摘要"), "Desc_", 8);
            new DoubleField(grid2, Lang.as("借方"), "DrAmount_", 4);
            new DoubleField(grid2, Lang.as("贷方"), "CrAmount_", 4);
        }
        return jspPage;
    }

    /**
     * Makes the carry-over voucher of the month kept in the buffer; the answer is shown on the page.
     */
    public IPage carryForward() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProfitLossCarry")) {
            // An empty or missing YM_, as when the search form was never submitted, falls back to
            // the current year-month.
            String ym = buff.getString("YM_");
            if (Utils.isEmpty(ym))
                ym = new FastDate().getYearMonth();
            ServiceSign svr = FinanceServices.TAppAccBook.carryForward.callLocal(this, DataRow.of("YM_", ym));
            // The outcome is not shown here but stored for execute, which reads and clears msg
            // after the redirect.
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : Lang.as("损益结转完成"));
        }
        return new RedirectPage(this, "FrmProfitLossCarry");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands every function id to the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
