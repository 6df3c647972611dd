/*
 * Two report pages over simple bookkeeping data that share one toolbar of links. dailyCount asks
 * the SvrSimpleBookKeeping service for the books of one date and status, shows them in a grid and
 * totals their count and amount. lastSevenDayCount asks for per-day totals over a date range and
 * links each day to dailyCount. Each page fills its form with default dates before readAll and
 * then builds the service input from the form row, so a first visit shows today or the last seven
 * days.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * The summaries of simple bookkeeping (FrmSimpleBookKeeping): the books of a day (confirmed ones, or with
 * status=0 the drafts, each opening in the bookkeeping page) and the daily totals of the last seven days.
 */
@Permission("users")
@Component
@Scope("prototype")
public class FrmSimpleShopManage extends CustomForm {

    // 每日营业统计
    public IPage dailyCount() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("每日营业统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        links(toolbar);

        // Read straight from the request, not from the form row; the hidden field below carries it
        // into the next submit and defaults to 1.
        String status = getRequest().getParameter("status");
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmSimpleShopManage.dailyCount");
        form.addHidden("status", Utils.isEmpty(status) ? "1" : status);
        // Today is set before readAll, so it is only the starting date.
        form.current().setValue("TBDate_", new Datetime().getDate());
        new StringField(form, Lang.as("日期"), "TBDate_").setPlaceholder("yyyy-MM-dd");
        form.readAll();
        jspPage.getFooter().addButton(Lang.as("查询"), String.format("javascript:submitForm('%s')", form.getId()));

        // Status_ falls back to 1 when the parameter is empty and also when it is not a number:
        // "0" gives 0, "abc" gives 1.
        DataRow headIn = DataRow.of("TBDate_", form.current().getString("TBDate_"), "Status_",
                Utils.isEmpty(status) ? 1 : Utils.strToIntDef(status, 1));
        ServiceSign svr = FinanceServices.SvrSimpleBookKeeping.searchDailyCount.callLocal(this, headIn);
        if (svr.isFail()) {
            // Only the message is shown; no grid or totals are built.
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        AbstractField bookNo = new StringField(grid, Lang.as("编号"), "BookNo_", 5);
        // Each number links to the bookkeeping page with that book opened through bookNo.
        bookNo.createText((record, html) -> html.print("<a href=\"FrmSimpleBookKeeping?bookNo=%s\">%s</a>",
                record.getString("BookNo_"), record.getString("BookNo_")));
        new StringField(grid, Lang.as("姓名"), "Name_", 4);
        new StringField(grid, Lang.as("手机号"), "Mobile_", 5);
        new StringField(grid, Lang.as("内容"), "Content_", 10);
        new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
        AbstractField payType = new StringField(grid, Lang.as("付款方式"), "PayType_", 3);
        // PayType_ is an index into this array, so 0, 1 and 2 pick a label, while -1 or 3 print an
        // empty cell instead of throwing.
        String[] payTypes = { Lang.as("微信"), Lang.as("支付宝"), Lang.as("现金") };
        payType.createText((record, html) -> {
            int value = record.getInt("PayType_");
            html.print(value >= 0 && value < payTypes.length ? payTypes[value] : "");
        });
        new StringField(grid, Lang.as("备注"), "Remark_", 6);

        // Sums Amount_ over every row of dataOut; the count shown beside it is simply the row
        // count.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Amount_").run();
        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption(Lang.as("数据合计"));
        new StrongItem(section).setName(Lang.as("笔数")).setValue(dataOut.size());
        new StrongItem(section).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
        return jspPage;
    }

    // 最近7日营业汇总
    public IPage lastSevenDayCount() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("最近7日营业汇总"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        links(toolbar);

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmSimpleShopManage.lastSevenDayCount");
        // From is today minus 6 days and To is today, so the default range holds seven days: on
        // day 10 it runs from day 4 to day 10.
        form.current().setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Day, -6).getDate());
        form.current().setValue("TBDate_To", new Datetime().getDate());
        new StringField(form, Lang.as("起始日期"), "TBDate_From").setPlaceholder("yyyy-MM-dd");
        new StringField(form, Lang.as("截止日期"), "TBDate_To").setPlaceholder("yyyy-MM-dd");
        form.readAll();
        jspPage.getFooter().addButton(Lang.as("查询"), String.format("javascript:submitForm('%s')", form.getId()));

        DataRow headIn = DataRow.of("TBDate_From", form.current().getString("TBDate_From"), "TBDate_To",
                form.current().getString("TBDate_To"));
        // The service receives the two form dates as strings, so any range the user types is
        // passed on, not only seven days.
        ServiceSign svr = FinanceServices.SvrSimpleBookKeeping.searchlastSevenDayCount.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        AbstractField date = new StringField(grid, Lang.as("日期"), "TBDate_", 5);
        // The day link passes TBDate_ but no status, so dailyCount opens that day with status 1.
        date.createText((record, html) -> html.print("<a href=\"FrmSimpleShopManage.dailyCount?TBDate_=%s\">%s</a>",
                record.getString("TBDate_"), record.getString("TBDate_")));
        new DoubleField(grid, Lang.as("营业金额"), "Amount_", 5);
        // The customer count is shown and summed as a double, like the amount.
        new DoubleField(grid, Lang.as("顾客数"), "CusNum_", 4);

        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Amount_", "CusNum_").run();
        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption(Lang.as("数据合计"));
        new StrongItem(section).setName(Lang.as("营业金额")).setValue(sum.getDouble("Amount_"));
        new StrongItem(section).setName(Lang.as("顾客数")).setValue(sum.getDouble("CusNum_"));
        return jspPage;
    }

    /**
     * Shared by both pages, so each can reach the other and the bookkeeping form.
     */
    private void links(UIToolbar toolbar) {
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setName(Lang.as("简易记账")).setSite("FrmSimpleBookKeeping");
        section.addUrl().setName(Lang.as("每日营业统计")).setSite("FrmSimpleShopManage.dailyCount");
        section.addUrl().setName(Lang.as("最近7日营业汇总")).setSite("FrmSimpleShopManage.lastSevenDayCount");
    }
}
