/*
 * Builds an invoice summary report for a range of year-months, plus a detail page reached from it.
 * `execute` keeps the month range in a per-user buffer, asks the finance service for per-type
 * totals, and renders them as a scrolling list on phones or as a paged grid on desktops. Each
 * total row except the difference row links to `showDetail` with a type code (VP or VR) and the
 * same month range. `showDetail` turns those values into a filter form, runs the invoice search
 * with an effective-status filter, shows the rows in a grid and puts the amount and tax totals in
 * the toolbar.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the state built while
 * rendering one request is not shared with another.
 */
@Permission(value = "acc.base.manage")
@Webform(module = "TAcc", name = "发票金额汇总表", group = MenuGroupEnum.管理报表)
@Scope("prototype")
@Component
@LastModified(name = "示例作者", date = "2023-10-07")
public class FrmCheckInvoice extends CustomForm {

    /**
     * Renders the summary page; the phone branch returns early, so the desktop grid is built only
     * for other clients.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 说明区域
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("发票金额汇总"));
        }

        // The target is both the form action and the second key of the memory buffer, so submitted
        // filters are kept per user and per page; `showDetail` uses its own key and keeps its
        // filters separately.
        String target = "FrmCheckInvoice";
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), target})) {
            {// 参数录入
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action(target)
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                // 加载模板解析器以及方案
                search.templateId(getClass().getSimpleName() + "_execute_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // Both month fields accept exactly six digits (yyyyMM) and are required; only the
                // start field is wrapped with the custom search button.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDatetime(Lang.as("起始年月"),"YMFrom")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .pattern("\\d{4}\\d{2}")
                        .placeholder("yyyyMM")
                        .required(true)));
                search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "YMTo")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .pattern("\\d{4}\\d{2}")
                        .placeholder("yyyyMM")
                        .required(true)).display(0);

                // Both months default to the current year-month, and this happens before
                // `readAll`, so submitted values replace the defaults rather than the other way
                // round.
                search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());
                search.dataRow().setValue("YMTo", new FastDate().getYearMonth());

                search.loadConfig(this);

                search.readAll(getRequest(), "submit");
                // The month strings are captured after `readAll`, so the detail links carry the
                // range that was actually searched.
                String YMFrom = search.dataRow().getString("YMFrom");
                String YMTo = search.dataRow().getString("YMTo");

                // `elseThrow` turns a failed service call into an exception instead of rendering
                // an empty report.
                DataSet dataOut = FinanceServices.SvrInvoiceInfo.searchCheck.callLocal(this, search.dataRow())
                        .elseThrow();

                if (getClient().isPhone()) {
                    // The display fields are added only when there are rows. `tb` maps the
                    // translated input type to VP and every other type to VR, and `Amount`/`Tax`
                    // print the raw doubles, e.g. 1200.5 becomes "1200.5".
                    if (!dataOut.eof()) {
                        dataOut.fields().add("tb").onGetText(data -> Lang.as("进项").equals(data.source().getString("TB_")) ? "VP" : "VR");
                        dataOut.fields().add("Amount").onGetText(data -> String.valueOf(data.source().getDouble("Amount_")));
                        dataOut.fields().add("Tax").onGetText(data -> String.valueOf(data.source().getDouble("Tax_")));
                    }
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    // The phone list loads 50 rows per scroll page.
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    // 加载模板解析器以及方案
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                    {
                        VuiBlock2101 line = new VuiBlock2101(chunk);
                        line.slot0(chunkStyle.getIt());
                        // The label is translated once, outside the lambda, because the lambda
                        // runs once for each rendered row and reads `dataOut.current()`.
                        String lang = Lang.as("差值");
                        line.slot1(new SsrChunkStyleCommon().getCustomHideTitle(Lang.as("操作"), "_opera_", () -> {
                            // The difference row gets an empty URL, so it shows no operation link.
                            if (lang.equals(dataOut.current().getText("TB_"))) {
                                return "";
                            }
                            // The link takes its type from the computed `tb` field, which exists
                            // here because rows are only rendered when the data set is not empty.
                            return new UIUrl(null)
                                    .setSite("FrmCheckInvoice.showDetail")
                                    .putParam("tb", dataOut.current().getText("tb"))
                                    .putParam("ymFrom", YMFrom)
                                    .putParam("ymTo", YMTo)
                                    .toString();
                        }));
                    }
                    {
                        VuiBlock3201 line = new VuiBlock3201(chunk);
                        line.slot0(chunkStyle.getString(Lang.as("发票类型"), "TB_"));
                        line.slot1(chunkStyle.getNumber(Lang.as("发票金额"), "Amount"));
                        // Tax is read through a string block from the computed `Tax` text field.
                        line.slot2(chunkStyle.getString(Lang.as("税金"), "Tax"));
                    };
                    return jspPage;
                }

                {//创建表格
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setPage(new FlipMutiPage());
                    grid.setDataSet(dataOut);

                    new ItField(grid);
                    StringField col = new StringField(grid, Lang.as("发票类型"), "TB_", 5);
                    col.setAlign("center");

                    new DoubleField(grid, Lang.as("发票金额"), "Amount_", 10);
                    new DoubleField(grid, Lang.as("税金"), "Tax_", 10);

                    OperaField opera = new OperaField(grid);
                    opera.setValue(Lang.as("明细")).setShortName("");
                    // The URL is filled in per row; a difference row gets no site, so it has no
                    // detail link. Other rows use the same rule as the phone list: input rows map
                    // to VP, everything else to VR.
                    opera.createUrl((row, url) -> {
                        if(!Lang.as("差值").equals(row.getString("TB_"))) {
                            url.setSite("FrmCheckInvoice.showDetail");
                            url.putParam("tb", Lang.as("进项").equals(row.getString("TB_")) ? "VP" : "VR");
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("_blank");
                        }
                    });
                }

            }
        }

        return jspPage;
    }

    /**
     * Detail page opened from the summary links, which supply `tb`, `ymFrom` and `ymTo`.
     */
    public IPage showDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("发票明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        {// 说明区域
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("查询时间范围内的发票明细"));
        }

        String target = "FrmCheckInvoice.showDetail";
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), target})) {
            // These three values are read through the page with this page's buffer; they drive the
            // type labels and the default date range below.
            String tb = jspPage.getValue(buff, "tb");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // 重写客户字段，使其允许被修改
            jspPage.addScriptCode((html) -> {
                // Once the document is ready, the readonly attribute is removed from every
                // `ObjName_` input so that field can be typed into.
                String func = "$(\"input[name='ObjName_']\").attr(\"readonly\", false);";
                html.println("$(document).ready(function(){%s});", func);
            });

            // `isVP` chooses between the seller/supplier side and the buyer/customer side. Any
            // other value, including null, falls to the customer side.
            boolean isVP = "VP".equals(tb);
            {// 参数录入
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action(target)
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                // 加载模板解析器以及方案
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(getClass().getSimpleName() + "_showDetail_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(getClass().getSimpleName() + "_showDetail_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
                search.addBlock(formStyle.getString(Lang.as("发票类型"),"TB_").readonly(true));
                // `TB_` holds the translated type name for display in both the row and the buffer;
                // the query row replaces it with the raw code further down.
                search.dataRow().setValue("TB_", isVP ? Lang.as("进项") : Lang.as("销项"));
                search.buffer().setValue("TB_", isVP ? Lang.as("进项") : Lang.as("销项"));

                search.addBlock(formStyle.getCodeName(
                        isVP ? Lang.as("销售方") : Lang.as("购买方"),
                        isVP ? "SaleCode_" : "BuyCode_"
                        , isVP ? DialogConfig.showSupDialog() : DialogConfig.showCusDialog())).display(display);

                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}")
                        .required(true));
                // The month range is widened to whole days, from the first day of `ymFrom` to the
                // last day of `ymTo`; e.g. 202301 and 202303 give 2023-01-01 to 2023-03-31.
                search.dataRow().setValue("TBDate_From", new Datetime(ymFrom).toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime(ymTo).toMonthEof().getDate());

                search.addBlock(formStyle.getString(Lang.as("发票编号"),"InvoiceNo_")).display(display);

                search.loadConfig(this);

                search.readAll(getRequest(), "submit");
                // 查询、显示
                DataRow headIn = new DataRow();
                // The copied filters are then overwritten: `Status_` becomes the ordinal of the
                // effective status, and `TB_` is set back to the VP/VR code instead of the display
                // text. This order matters, because copying after setting would undo the
                // overrides.
                headIn.copyValues(search.dataRow());
                headIn.setValue("Status_", TBStatusEnum.已生效.ordinal()).setValue("TB_", tb);
                DataSet dataOut = FinanceServices.SvrInvoiceInfo.search.callLocal(this, headIn).elseThrow();
                // The cursor is moved to the first row before the grid and the totals read the
                // data set.
                dataOut.first();

                {//创建表格
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    // Up to 500 invoices are shown per page.
                    grid.getPages().setPageSize(500);
                    ItField it = new ItField(grid);
                    TBLinkField col = new TBLinkField(grid,Lang.as("发票批号"), "TBNo_");
                    // Each batch number opens the invoice edit form in a new window, keyed by
                    // `TBNo_`.
                    col.setShortName("").createUrl((record, url) -> url.setSite("FrmInvoiceInfo.modify")
                            .putParam("tbNo", record.getString("TBNo_"))
                            .setTarget("_blank"));

                    StringField col3 = new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);

                    DateField col2 = new DateField(grid,Lang.as("发票日期"), "TBDate_");

                    StringField col5 = new StringField(grid,isVP ? Lang.as("销售方") : Lang.as("购买方"), "ObjName_", 4);
                    // The supplier or customer page link is added only when the row has an
                    // `ObjCode_`; the target is set to a new window either way.
                    col5.createUrl((row, url) -> {
                        if(row.hasValue("ObjCode_")) {
                            url.setSite(isVP ? "SupInfo" : "CusInfo")
                                    .putParam("code", row.getString("ObjCode_"));
                        }
                        url.setTarget("_blank");
                    });
                    col5.setAlign("center");

                    DoubleField col7 = new DoubleField(grid,Lang.as("发票金额"), "Amount_");
                    DoubleField col8 = new DoubleField(grid, Lang.as("税金"), "Tax_");

                    StringField col16 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

                    // The second grid line puts an empty cell under the index column so the remark
                    // lines up with the data columns.
                    AbstractGridLine line2 = grid.getLine(1);
                    new StringField(line2, "", "blank");
                    StringField col9 = new StringField(line2,Lang.as("备注"), "Remark_", 4);

                    // 电脑端备注为空时隐藏第二行
                    if (getClient().isPhone()) {
                        // Phones get five stacked lines, with the fields paired into small tables
                        // and the remark alone on the last line.
                        grid.addLine().addItem(it, col);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col5, col7).setTable(true);
                        grid.addLine().addItem(col8, col16).setTable(true);
                        grid.addLine().addItem(col9);
                    } else {
                        grid.setBeforeOutput(dataLine -> {
                            // Before each row is output, the remark line is hidden when `Remark_`
                            // is exactly the empty string and shown otherwise.
                            if("".equals(dataLine.dataSet().getString("Remark_"))){
                                dataLine.setVisible(false);
                            }else{
                                dataLine.setVisible(true);
                            }
                        });
                        // The remark cell spans every master-line column except the blank one;
                        // e.g. 9 master fields give a span of 8.
                        line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                {//合计
                    UISheetLine section = new UISheetLine(toolBar);
                    section.setCaption(Lang.as("数据合计"));
                    // The totals are computed over every row in `dataOut`, not just the visible
                    // page, and shown in the toolbar section.
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Amount_");
                    sum.addField("Tax_");
                    sum.run();
                    new StrongItem(section).setName(Lang.as("总金额")).setValue(sum.getDouble("Amount_"));
                    new StrongItem(section).setName(Lang.as("总税金")).setValue(sum.getDouble("Tax_"));
                }
            }
        }
        return jspPage;
    }

    /**
     * Delegates function dispatch to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
