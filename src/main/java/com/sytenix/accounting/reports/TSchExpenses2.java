/*
 * Builds a yearly report with one row per account and one column per month (Amount1 to Amount12)
 * plus a computed total. execute reads the root account and year from the search form, calls
 * Search_Expenses2, and pivots its rows, one per account and month, into ds keyed by AccCode_.
 * Phones get blocks showing two months each, and other clients get a grid with twelve month
 * columns. Non-zero month cells link to TWebAccDocuments for that single month, and names of
 * accounts with children reopen this form for that account. The toolbar export link passes the
 * service id and export key, and export hands them to ExportExcelQueue.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "财务年度汇总2008版", group = MenuGroupEnum.管理报表)
@Description("查询每个科目一年每一个月的发生额")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TSchExpenses2 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("财务年度汇总"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchExpenses2")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchExpenses2").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString(Lang.as("会计科目"), "rootCode")
                                    .placeholder(Lang.as("为空=所有一级科目"))
                    )
            );
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(
                    style.getString(Lang.as("查询年份"), "year")
            );
            // The current year is the default, set before loadConfig and readAll so that a
            // submitted year replaces it.
            search.dataRow().setValue("year", new Datetime().format("YYYY"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            String year = search.dataRow().getString("year");
            String rootCode = search.dataRow().getString("rootCode");

            DataRow head = new DataRow();
            head.setValue("Year_", year);
            // An empty root code asks for Level_ 0, the first-level accounts as the placeholder
            // says; otherwise the service is limited to RootCode_.
            if ("".equals(rootCode)) {
                head.setValue("Level_", 0);
            } else {
                head.setValue("RootCode_", rootCode);
            }

            ServiceSign svr = FinanceServices.TAppAccType2.Search_Expenses2.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataSet ds = new DataSet();
            // first() rewinds the output before the pivot loop reads it.
            dataOut.first();
            while (dataOut.fetch()) {
                // The month number comes from two characters starting at position 5 of YM_. For a
                // YM_ of 202403 this gives 3, so the amount goes into Amount3. A non-numeric slice
                // makes parseInt throw.
                int i = Integer.parseInt(Utils.copy(dataOut.getString("YM_"), 5, 2));
                // The net amount is debit minus credit and is negated when DrCr_ is true. For
                // example, Dr 100 and Cr 30 give 70, or -70 when DrCr_ is true.
                double amount = dataOut.getDouble("DrAmount_") - dataOut.getDouble("CrAmount_");
                // The first output row for an account creates its ds row with AccCode_, Name_ and
                // Children_; later rows for the same account edit it and fill one more month
                // column. A repeated month overwrites the earlier value.
                if (!ds.locate("AccCode_", dataOut.getString("AccCode_"))) {
                    ds.append();
                    ds.copyRecord(dataOut.current(), "AccCode_", "Name_", "Children_");
                } else {
                    ds.edit();
                }
                ds.setValue("Amount" + i, dataOut.getBoolean("DrCr_") ? -amount : amount);
                ds.post();
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);//设置滚动加载每页显示数量
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The name is rendered as a link back to this form only when the account has
                // children, passing it as rootCode to drill down; otherwise it is plain text.
                block1.slot1(chunkCommonStyle.getCustomHideTitle(Lang.as("科目名称"), "Name_", () -> {
                    if (ds.getInt("Children_") > 0) {
                        UIUrl url1 = new UIUrl(null);
                        url1.setSite("TSchExpenses2");
                        url1.setText(ds.getString("Name_"));
                        url1.putParam("rootCode", ds.getString("AccCode_"));
                        return url1.toString();
                    } else {
                        return ds.getString("Name_");
                    }
                }));

                // Stepping by 2 puts months i and i+1 side by side in one block, so i = 1, 3, ...,
                // 11 gives six blocks covering all twelve months.
                for (int i = 1; i <= 12; i += 2) {
                    String field = "Amount" + i;
                    // The year plus the zero-padded month, for example 2024 and 3 give 202403, is
                    // used as both beginYM and endYM so the linked documents cover one month.
                    String ym = String.format("%s%02d", year, i);
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkCommonStyle.getCustomRowString(i < 10 ? "0" + i : String.valueOf(i), field, () -> {
                        // Months with no value or a value read as "0" show a plain 0 with no link.
                        if ("0".equals(ds.getString(field)) || !Utils.isNotEmpty(ds.getString(field))) {
                            return "0";
                        } else {
                            UIUrl url1 = new UIUrl(null);
                            url1.setSite("TWebAccDocuments");
                            url1.setText(ds.getString(field));
                            url1.putParam("accCode", ds.getString("AccCode_"));
                            url1.putParam("beginYM", ym).putParam("endYM", ym);
                            return url1.toString();
                        }
                    }));

                    // The second slot repeats the same logic for month i+1.
                    String filed2 = "Amount" + (i + 1);
                    String ym2 = String.format("%s%02d", year, i + 1);
                    block2.slot1(chunkCommonStyle.getCustomRowString(i + 1 < 10 ? "0" + (i + 1) : String.valueOf(i + 1), filed2, () -> {
                        if ("0".equals(ds.getString(filed2)) || !Utils.isNotEmpty(ds.getString(filed2))) {
                            return "0";
                        } else {
                            UIUrl url1 = new UIUrl(null);
                            url1.setSite("TWebAccDocuments");
                            url1.setText(ds.getString(filed2));
                            url1.putParam("accCode", ds.getString("AccCode_"));
                            url1.putParam("beginYM", ym2).putParam("endYM", ym2);
                            return url1.toString();
                        }
                    }));
                }
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // The total is not stored in ds; it is summed from the twelve month columns each
                // time the row is rendered.
                block3.slot0(chunkCommonStyle.getCustomRowString(Lang.as("合计"), "total", () -> {
                    double total = 0;
                    for (int i = 1; i <= 12; i++) {
                        total += ds.getDouble("Amount" + i);
                    }
                    return String.valueOf(Utils.formatFloat("0.##", total));
                }));

            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(ds);
                new ItField(grid);
                AbstractField col1 = new StringField(grid, Lang.as("科目名称"), "Name_", 8)
                        .setShortName("");
                col1.createUrl((r, u) -> {
                    if (r.getInt("Children_") > 0) {
                        u.setSite("TSchExpenses2");
                        u.putParam("rootCode", r.getString("AccCode_"));
                    }
                });

                List<DoubleField> items = new ArrayList<>();
                for (int i = 1; i <= 12; i++) {
                    String field = "Amount" + i;
                    String ym = String.format("%s%02d", year, i);
                    // Column captions are two-digit month numbers, 01 to 12.
                    DoubleField col3 = new DoubleField(grid, i < 10 ? "0" + i : String.valueOf(i), field, 3);
                    col3.setFormat("0.##");
                    col3.createUrl((r, u) -> {
                        // A zero month gets no link; any other value links to the documents page
                        // for that account and month.
                        if (r.getDouble(field) == 0) {
                            return;
                        }
                        u.setSite("TWebAccDocuments");
                        u.putParam("accCode", r.getString("AccCode_"));
                        u.putParam("beginYM", ym).putParam("endYM", ym);
                    });
                    items.add(col3);
                }

                // "total" is not a field of ds; createText prints the sum of the twelve month
                // columns for each row.
                AbstractField col2 = new DoubleField(grid, Lang.as("合计"), "total", 3);
                col2.createText((r, c) -> {
                    double total = 0;
                    for (int i = 1; i <= 12; i++) {
                        total += r.getDouble("Amount" + i);
                    }
                    c.print(String.valueOf(Utils.formatFloat("0.##", total)));
                });
                jspPage.add("grid", grid);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("财务年度汇总"));

            // 工具栏 - 导出链接
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key from the query above, and
            // points at the export method below.
            UrlRecord url = section2.addUrl();
            url.setSite("TSchExpenses2.export")
                    .setName(Lang.as("导出到Excel"));
            url.putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for this form, using the export entry that the toolbar link points
     * to.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchExpenses2", "TSchExpenses2.export");
    }

    /**
     * Function calls are passed to the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
