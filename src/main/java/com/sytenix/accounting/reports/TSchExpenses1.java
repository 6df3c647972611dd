/*
 * Builds a report that compares each account's amount for a chosen year-month with the previous
 * month and with the same month a year earlier. execute reads the account code and year-month from
 * the search form, then calls getAccAmount three times to fill one DataSet keyed by Code_, with
 * one column per period (Now_, LastM_, LastYM_). It sums the three columns and shows the rows as a
 * scrolling block list on phones or a paged grid elsewhere, with the totals in the toolbar. The
 * chosen month is also stored in the TWebAccDocuments form's buffer, so the current-month links
 * open that page for the same month.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppAccType2;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "科目余额比较2008版", group = MenuGroupEnum.管理报表)
@Description("用于查询每个科目的本月、上月、同期发生额")
@Permission("acc.data.report")
@Component
@Scope("prototype")
@LastModified(name="张三", date="2023-10-20")
public class TSchExpenses1 extends CustomForm {

    @Override
    public IPage execute() throws ParseException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("科目余额比较"));

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchExpenses1");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),"TWebAccDocuments")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty DataRow and is bound to buff1, this form's per-user
            // buffer.
            search.buffer(buff1).action("TSchExpenses1").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString(Lang.as("会计科目"), "code")
                                    .placeholder(Lang.as("为空=所有一级科目"))
                    )
            );
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(
                        style.getDate(Lang.as("查看年月"), "YM").setKind(DatetimeKindEnum.YearMonth)
            );

            // The current month is set as the default before loadConfig and readAll, so a
            // submitted value replaces it rather than the other way round.
            search.dataRow().setValue("YM", new FastDate().getYearMonth());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            String YM = search.dataRow().getString("YM");
            String code = search.dataRow().getString("code");

            // beginYM and endYM both get the chosen month, so the documents page covers exactly
            // that one month; the Now_ link passes only accCode and relies on these buffered
            // values.
            buff2.setValue("beginYM" ,YM);
            buff2.setValue("endYM" ,YM);
            buff2.setValue("YM", YM);

            // For a YM of 2024-03, lastM is 2024-02 and lastYM is 2023-03.
            String lastM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth(); //上个月
            String lastYM = new Datetime(YM).inc(Datetime.DateType.Month, -12).getYearMonth(); //去年同期

            DataSet dsView = new DataSet();
            // Only the current-month call appends unconditionally and only its warning flag is
            // kept; the flags from the two earlier months are ignored.
            boolean toAccWarn = getAccAmount(dsView, YM, code, "Now_", true);
            // With append false, amounts are merged into the row that already has the same Code_;
            // an account missing from the current month gets a new row holding only this column.
            getAccAmount(dsView, lastM, code, "LastM_", false);
            getAccAmount(dsView, lastYM, code, "LastYM_", false);
            if (toAccWarn) {
                jspPage.put("AccMsg", TAppAccType2.toAcc_Warning);
            }

            // Sorting by Code_ puts rows in account order no matter which of the three calls added
            // them, and first() rewinds the cursor before the totals loop.
            dsView.setSort(new String[]{"Code_"});
            dsView.first();

            double t1 =0, t2 =0 ,t3 =0;
            while (dsView.fetch()) {
                t1 += dsView.getDouble("Now_");
                t2 += dsView.getDouble("LastM_");
                t3 += dsView.getDouble("LastYM_");
            }

            // Phones get a scrolling block list and other clients get a paged grid; both show the
            // same dsView columns and links.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dsView);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50) ;//设置滚动加载每页显示数量
                chunk.setPage(scrollMutiPage) ;

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle() ;
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The name links back to this form only for accounts with children, passing the
                // account as code so the report drills down one level; leaf accounts get an empty
                // UrlRecord.
                block1.slot1(blockStyle.getRowString(Lang.as("资产名称"), "Name_").url(()->{
                    UrlRecord url = new UrlRecord() ;
                    if(dsView.getInt("Children_") > 0) {
                        url.setSite("TSchExpenses1");
                        url.putParam("code", dsView.getString("Code_"));
                    }
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The month range for this link is not in the URL; it comes from the beginYM and
                // endYM values written to buff2 above.
                block2.slot0(blockStyle.getRowString(Lang.as("本月发生额"), "Now_").url(()->{
                    UrlRecord url = new UrlRecord() ;
                    url.setSite("TWebAccDocuments");
                    url.putParam("accCode",dsView.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("上月发生额"), "LastM_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("同期发生额"), "LastYM_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dsView);
                new ItField(grid);
                AbstractField col1 = new StringField(grid, Lang.as("科目名称"), "Name_", 8)
                        .setShortName(Lang.as("资产名称"));
                // Same drill-down rule as on phones: only rows whose Children_ count is above zero
                // get a link.
                col1.createUrl((r, u)->{
                    if(r.getInt("Children_") > 0) {
                        u.setSite("TSchExpenses1");
                        u.putParam("code", r.getString("Code_"));
                    }
                });
                AbstractField col2 = new DoubleField(grid, Lang.as("本月发生额"), "Now_", 6).setFormat("#,##0.##");
                col2.createUrl((r, u)-> {
                    u.setSite("TWebAccDocuments");
                    u.putParam("accCode",r.getString("Code_"));
                });
                new DoubleField(grid, Lang.as("上月发生额"), "LastM_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("同期发生额"), "LastYM_", 6).setFormat("#,##0.##");
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("科目余额比较"));

            // The totals section shows the sums t1, t2 and t3 gathered from every row of dsView.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            UIComponent line1 = new UIComponent(section2);
            new StrongItem(line1)
                    .setName(Lang.as("本月发生额"))
                    .setValue(t1);

            UIComponent line2 = new UIComponent(section2);
            new StrongItem(line2)
                    .setName(Lang.as("上月发生额"))
                    .setValue(t2);

            UIComponent line3 = new UIComponent(section2);
            new StrongItem(line3)
                    .setName(Lang.as("同期发生额"))
                    .setValue(t3);

            // An empty result still returns the full page, with its empty list or grid and zero
            // totals, plus this message.
            if (dsView.size() == 0) {
                jspPage.setMessage(Lang.as("找不到符合条件的数据，请重新查询！"));
            }
        }
        return jspPage;
    }

    /**
     * Calls the local search_Expenses1_analyse service for one month and merges its rows into
     * dataSet, putting each rounded Amount_ into amountField. An empty accCode requests Level_ 0,
     * which the placeholder describes as all first-level accounts; otherwise RootCode_ limits the
     * result to that account. A failing service call throws WorkingException with the service
     * message. It returns the toAccWarn_ flag from the output head.
     */
    private boolean getAccAmount(DataSet dataSet, String accYM, String accCode, String amountField, Boolean append) throws WorkingException {
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.search_Expenses1_analyse.id());
        DataRow dataIn = svr.dataIn().head();
        dataIn.setValue("YM_", accYM);
        if (!"".equals(accCode)) {
            dataIn.setValue("RootCode_", accCode);
        } else {
            dataIn.setValue("Level_", 0);
        }
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }

        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            // Amounts are rounded to two decimal places before being stored.
            double amount = Utils.roundTo(dataOut.getDouble("Amount_"), -2);
            // When append is true the locate is skipped, so every output row becomes a new row;
            // when it is false, a successful locate moves the cursor onto the matching row, which
            // is then edited.
            if (!append && dataSet.locate("Code_", dataOut.getString("Code_"))) {
                dataSet.edit();
                dataSet.setValue(amountField, amount);
                dataSet.post();
            } else {
                dataSet.append();
                dataSet.setValue("Code_", dataOut.getString("Code_"));
                dataSet.setValue("Name_", dataOut.getString("Name_"));
                dataSet.setValue("Children_", dataOut.getInt("Children_"));
                dataSet.setValue(amountField, amount);
                dataSet.post();
            }
        }
        return dataOut.head().getBoolean("toAccWarn_");
    }


    /**
     * Function calls are passed to the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
