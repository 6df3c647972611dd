/*
 * Builds a stock-value report that groups items by category, by brand or by warehouse. Each
 * grouping shows a totals strip, a pie chart on non-phone clients, and either phone cards or a
 * desktop grid. execute reads the grouping choice from a search form and hands the page to
 * stockTotal_1, stockTotal_2 or stockTotal_3. The category and brand views link each row to
 * drill-down pages (class1_detail, then class2_detail, and brand_detail), which call the stock
 * services again with a filter. Every view works in the same order: call the service, read the 合计
 * row for the totals, build chart data from a second DataSet through setChartData, format the
 * amounts as strings, then lay out the rows.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytenix.accounting.entity.ChartData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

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
import site.diteng.common.sign.StockServices;

/**
 * Registers the form in the management-reports menu group and requires the stock.report.balance
 * permission. Because the Spring scope is prototype, the container creates a new instance on each
 * lookup.
 */
@Webform(module = "TAcc", name = "分类库存统计", group = MenuGroupEnum.管理报表)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-29")
public class TFrmStockTotal_1 extends CustomForm {

    /**
     * Used only in the catch blocks that handle a failure to turn chart data into JSON.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmStockTotal_1.class);

    /**
     * Builds the page shell and the grouping selector, then returns whatever page the chosen view
     * method fills in, so the caller never sees an empty shell.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The ECharts library, the page script and the stylesheet are added before any view runs,
        // because each view may emit browser code that builds a chart.
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("分类库存统计"));

        // The buffer is keyed to the current user and this form's name and is handed to the search
        // form below. The switch returns inside this try block, so try-with-resources closes the
        // buffer only after the chosen view has finished building.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmStockTotal_1")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The 1 set here applies only when nothing else is supplied; readAll below can replace
            // it with the submitted value.
            DataRow dataIn = new DataRow();
            // 默认按品牌统计
            dataIn.setValue("selectType", "1");
            search.action("TFrmStockTotal_1").buffer(buff).dataRow(dataIn).strict(false);
            // phone
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // pc
            if (!isPhone()) {
                // Replaces the phone template id set just above, so desktop clients get the _pc
                // variant instead.
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.<SsrFormStyleDefault>defaultStyle();
            SsrFormStyleExtends<SsrFormStyleDefault> customTemplate = new SsrFormStyleExtends<>();
            // The option codes 0, 1 and 2 must stay in step with the switch cases below, which
            // read the same selectType value as an int.
            search.addBlock(customTemplate.getCustomSearchButton(formStyle
                    .getString(Lang.as("选择条件"), "selectType")
                    .toMap("0", Lang.as("按大类统计"))
                    .toMap("1", Lang.as("按品牌统计"))
                    .toMap("2", Lang.as("按仓别统计"))));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Any value other than 0 or 1 falls to the warehouse view. For example, a submitted 2
            // runs stockTotal_3, and so would a 5.
            int selectType = search.dataRow().getInt("selectType");
            return switch (selectType) {
                case 0 -> stockTotal_1(jspPage);
                case 1 -> stockTotal_2(jspPage);
                default -> stockTotal_3(jspPage);
            };
        }
    }

    // 用于构建echarts需要的原始数据
    public static void setChartData(DataSet ds, List<ChartData> pieData, List<String> legendData) {
        // Removes the 合计 row so it cannot become a slice. This deletes from the DataSet passed in
        // and moves its cursor, which is why every caller passes a second DataSet and keeps
        // dataOut for the totals and the grid.
        if (ds.locate("Code_", Lang.as("合计"))) {
            ds.delete();
        }
        // Holds the record number of the last row added as its own slice; it stays 0 if the first
        // row is negative.
        int recNo = 0;
        for (ds.first(); ds.fetch(); ) {
            if (ds.getDouble("Amount_") < 0) { // 遇到负值即停止单列
                break;
            }
            // Rows are visited in the order the service returns them. Example: with twelve
            // positive rows, rows 1 to 9 each become a slice, the loop stops at record 10, and
            // recNo ends at 9.
            if (ds.recNo() == 10) { // 仅单列前9条，其余归入其他
                break;
            }
            ChartData cd = new ChartData();
            cd.setName(ds.getString("Code_"));
            cd.setValue(ds.getString("Amount_"));
            pieData.add(cd);
            legendData.add(ds.getString("Code_"));
            recNo = ds.recNo();
        }
        // Moves the cursor back to the last row given its own slice, so next() below starts at the
        // first row that was not listed. In the twelve-row example it sums rows 10 to 12.
        ds.setRecNo(recNo);
        double amount = 0;
        // Every remaining row is added, including any negative row that stopped the first loop, so
        // the remainder can come out zero or negative.
        for (; ds.next(); ) {
            amount += ds.getDouble("Amount_");
        }
        // An 其他 slice and legend entry are added only when the remainder is positive. A remainder
        // of 0 or below adds nothing, which keeps a zero or negative wedge out of the chart.
        if (amount > 0) {
            ChartData cd = new ChartData();
            cd.setName(Lang.as("其他"));
            // This value goes in as the text of a double, for example "1500.0". The listed slices
            // instead carry the string form of Amount_.
            cd.setValue(String.valueOf(amount));
            pieData.add(cd);
            legendData.add(Lang.as("其他"));
        }
    }

    /**
     * Category view. It calls Search_StockTotal_1 with an empty row, so no class filter is
     * applied, and each result row links to class1_detail with its Code_ passed as class1. It
     * fills the page passed in from execute and returns that same page.
     */
    public IPage stockTotal_1(UICustomPage jspPage) {
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("分类库存统计，商品类别"));

        // The same service serves all three category levels. Here the input row is empty;
        // class1_detail adds Class1_, and class2_detail adds both Class1_ and Class2_.
        ServiceSign svr = StockServices.TAppPartStock.Search_StockTotal_1.callLocal(this, new DataRow());
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        // If no 合计 row is found, the strip shows 0 for both totals. When the row is found, locate
        // leaves the cursor on it, which is why the getDouble calls read the total.
        double tCount = 0;
        double tAmount = 0;
        if (svr.dataOut().locate("Code_", Lang.as("合计"))) {
            tCount = dataOut.getDouble("Count_");
            tAmount = dataOut.getDouble("Amount_");
        }
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("数据合计"));
        new StrongItem(section).setName(Lang.as("笔数")).setValue(tCount);
        new StrongItem(section).setName(Lang.as("金额")).setValue(tAmount);

        // 图形
        if (!getClient().isPhone()) {
            // setChartData gets ds, a new DataSet filled from the service output, rather than
            // dataOut. It deletes the 合计 row and repositions the cursor, and dataOut still has to
            // supply the rows shown below.
            DataSet ds = new DataSet();
            ds.appendDataSet(svr.dataOut());
            List<ChartData> pieData = new ArrayList<>();
            List<String> legendData = new ArrayList<>();

            UISpan chart = new UISpan(jspPage.getContent());
            // The span id chart is the same id the emitted script passes to ChartStockPie, which
            // tells the chart where to draw.
            chart.setId("chart");
            chart.setText("");

            setChartData(ds, pieData, legendData);
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Jackson writes pieData as a JSON array of ChartData objects and legendData as an
                // array of strings. Both arrays are placed into the script below as JavaScript
                // literals.
                String pieJson = mapper.writeValueAsString(pieData);
                String legendJson = mapper.writeValueAsString(legendData);
                // The setTimeout with a delay of 0 makes the chart initialisation run after the
                // current script has finished, not while it is still being read.
                jspPage.addScriptCode(html -> {
                    html.println("setTimeout(function(){");
                    html.println("var data = %s;", pieJson);
                    html.println("var legendData = %s;", legendJson);
                    html.println("var cp = new ChartStockPie('chart', legendData, data);");
                    html.println("cp.title_text = '%s';", Lang.as("商品库存金额统计-按商品类别"));
                    html.println("cp.series_name = '%s';", Lang.as("依商品大类分析"));
                    html.println("cp.init();");
                    html.println("}, 0);");
                });
            } catch (JsonProcessingException e) {
                log.error(e.getMessage(), e);
            }
        }

        // Formatting runs only after the totals and the chart data have been read, because it
        // replaces the numbers with display strings that contain separators and a percent sign.
        // Example: Amount_ 12345.678 becomes 12,345.68, and AmountPercent_ 12.5 becomes 12.5%.
        while (dataOut.fetch()) {
            dataOut.setValue("Stock_", Utils.formatFloat(",###.##", dataOut.getDouble("Stock_")));
            dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
            dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
        }
        // Phones get a card list that pages 50 rows at a time. Desktop clients get a
        // template-driven grid with page flipping.
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());

            ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
            scrollMutiPage.setPageSize(50);
            chunk.setPage(scrollMutiPage);
            chunk.strict(false);
            chunk.dataSet(dataOut);

            SsrBlockStyleDefault style = chunk.<SsrBlockStyleDefault>defaultStyle();

            VuiBlock3101 block1 = new VuiBlock3101(chunk);
            block1.slot0(style.getIt());
            block1.slot1(style.getString(Lang.as("大类"), "Code_").hideTitle(true));
            // The link supplier reads Code_ from dataOut's current record. It depends on being
            // called while the chunk is positioned on the row it is rendering.
            block1.slot2(style.getOpera(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmStockTotal_1.class1_detail");
                url.putParam("class1", dataOut.getString("Code_"));
                return url.getUrl();
            }));

            VuiBlock3201 block2 = new VuiBlock3201(chunk);
            block2.slot0(style.getString(Lang.as("总笔数"), "Num_"));
            block2.slot1(style.getString(Lang.as("有库存笔数"), "Count_"));
            block2.slot2(style.getString(Lang.as("库存总数"), "Stock_"));

            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            block3.slot0(style.getRowString(Lang.as("金额"), "Amount_"));
            block3.slot1(style.getRowString(Lang.as("金额占比"), "AmountPercent_"));
        } else {
            // The grid uses its own template id, so its layout can be configured separately from
            // the other views' grids.
            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.dataSet(dataOut);

            // 当前使用电脑版
            grid.templateId(this.getClass().getSimpleName() + "_stockTotal_1_grid");

            SsrGridStyleDefault defaultStyle = grid.<SsrGridStyleDefault>defaultStyle();
            grid.addBlock(defaultStyle.getIt());

            grid.addBlock(defaultStyle.getString(Lang.as("大类"), "Code_", 4));
            grid.addBlock(defaultStyle.getString(Lang.as("总笔数"), "Num_", 4, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("有库存笔数"), "Count_", 5, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("库存总数"), "Stock_", 7, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("金额"), "Amount_", 7, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("金额占比"), "AmountPercent_", 5, "right"));
            // Builds the same class1_detail link as the phone branch, so both client types drill
            // into the same page.
            grid.addBlock(defaultStyle.getOpera(2)).onCallback("url", () -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmStockTotal_1.class1_detail");
                url.putParam("class1", dataOut.getString("Code_"));
                return url.getUrl();
            });
            grid.loadConfig(this);
        }
        return jspPage;
    }

    /**
     * Mid-class level of the category drill-down. It needs class1, calls Search_StockTotal_1
     * filtered by Class1_, and links each row to class2_detail with both class1 and the row's
     * Code_ as class2.
     */
    public IPage class1_detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("中类明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("分类库存统计，中类明细"));

        // class2_detail opens a buffer under this same key, so the two drill-down pages read their
        // parameters through one shared store.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmStockTotal_1.detail")) {
            String class1 = jspPage.getValue(buff, "class1");
            // If class1 is null or empty, the page shows only the message and no data, because the
            // service is never called.
            if (class1 == null || "".equals(class1)) {
                jspPage.setMessage(Lang.as("商品大类不允许为空！"));
                return jspPage;
            }

            help.addLine(String.format(Lang.as("当前大类：%s"), class1));

            ServiceSign svr = StockServices.TAppPartStock.Search_StockTotal_1.callLocal(this, DataRow.of("Class1_", class1));
            if (svr.isFail()) {
                // Unlike the top-level views, a failed service call here returns at once with the
                // message, so no totals, chart or grid are built.
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            double tCount = 0;
            double tAmount = 0;
            if (svr.dataOut().locate("Code_", Lang.as("合计"))) {
                tCount = dataOut.getDouble("Count_");
                tAmount = dataOut.getDouble("Amount_");
            }
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(section).setName(Lang.as("笔数")).setValue(tCount);
            new StrongItem(section).setName(Lang.as("金额")).setValue(tAmount);

            // 图形
            if (!getClient().isPhone()) {
                DataSet ds = new DataSet();
                ds.appendDataSet(svr.dataOut());
                List<ChartData> pieData = new ArrayList<>();
                List<String> legendData = new ArrayList<>();

                UISpan chart = new UISpan(jspPage.getContent());
                chart.setId("chart");
                chart.setText("");

                setChartData(ds, pieData, legendData);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String pieJson = mapper.writeValueAsString(pieData);
                    String legendJson = mapper.writeValueAsString(legendData);
                    jspPage.addScriptCode(html -> {
                        html.println("setTimeout(function(){");
                        html.println("var data = %s;", pieJson);
                        html.println("var legendData = %s;", legendJson);
                        html.println("var cp = new ChartStockPie('chart', legendData, data);");
                        html.println("cp.title_text = '%s';", Lang.as("商品库存金额统计-按商品大类/中类"));
                        html.println("cp.series_name = '%s';", Lang.as("依商品大类下中类分析"));
                        html.println("cp.init();");
                        html.println("}, 0);");
                    });
                } catch (JsonProcessingException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // Only Amount_ and AmountPercent_ are turned into strings here. Stock_ stays numeric,
            // which suits the DoubleField the desktop grid uses for it.
            while (dataOut.fetch()) {
                dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
                dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style = chunk.<SsrBlockStyleDefault>defaultStyle();

                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString(Lang.as("商品中类"), "Code_"));
                block1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmStockTotal_1.class2_detail");
                    url.putParam("class1", class1);
                    url.putParam("class2", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock3101 block2 = new VuiBlock3101(chunk);
                block2.slot0(style.getRowString(Lang.as("总笔数"), "Num_"));
                block2.slot1(style.getRowString(Lang.as("有库存笔数"), "Count_"));
                block2.slot2(style.getRowString(Lang.as("库存总数"), "Stock_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString(Lang.as("金额"), "Amount_"));
                block3.slot1(style.getRowString(Lang.as("金额占比"), "AmountPercent_"));
            } else {
                // The desktop branch uses the DataGrid field API. Each field binds one column, and
                // column order follows the order the fields are created.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField it = new StringField(grid, Lang.as("排名"), "It_", 2);
                it.setShortName("");
                it.setAlign("center");

                StringField col1 = new StringField(grid, Lang.as("商品中类"), "Code_", 4);
                col1.setAlign("center");
                DoubleField col5 = new DoubleField(grid, Lang.as("总笔数"), "Num_");
                col5.setAlign("right");
                DoubleField col2 = new DoubleField(grid, Lang.as("有库存笔数"), "Count_", 4);
                col2.setAlign("right");
                DoubleField col6 = new DoubleField(grid, Lang.as("库存总数"), "Stock_");
                col6.setAlign("right");
                StringField col3 = new StringField(grid, Lang.as("金额"), "Amount_", 7);
                col3.setAlign("right");
                StringField col4 = new StringField(grid, Lang.as("金额占比"), "AmountPercent_", 4);
                col4.setAlign("right");

                OperaField colOpera = new OperaField(grid);
                colOpera.setValue(Lang.as("内容"));
                // The URL is built for each row from the row's own Code_, while class1 is the same
                // for every row because it comes from the page request.
                colOpera.createUrl((ds, url) -> url.setSite("TFrmStockTotal_1.class2_detail")
                        .putParam("class1", class1)
                        .putParam("class2", ds.getString("Code_")));
            }
        }
        return jspPage;
    }

    /**
     * Series level, the last step of the category drill-down. It needs both class1 and class2,
     * filters the service by both, and gives its rows no further links.
     */
    public IPage class2_detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");

        UIHeader header = jspPage.getHeader();
        // The back link carries no parameters, so class1_detail has to obtain class1 through the
        // buffer key the two pages share.
        header.addLeftMenu("TFrmStockTotal_1.class1_detail", Lang.as("中类明细"));
        header.setPageTitle(Lang.as("系列明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("分类库存统计，系列明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmStockTotal_1.detail")) {
            String class1 = jspPage.getValue(buff, "class1");
            if (class1 == null || "".equals(class1)) {
                jspPage.setMessage(Lang.as("商品大类不允许为空！"));
                return jspPage;
            }
            String class2 = jspPage.getValue(buff, "class2");
            // class2 is checked the same way as class1, and an empty value stops the page before
            // the service is called.
            if (Utils.isEmpty(class2)) {
                return jspPage.setMessage(Lang.as("商品中类不允许为空！"));
            }

            help.addLine(String.format(Lang.as("当前大类：%s"), class1));
            help.addLine(String.format(Lang.as("当前中类：%s"), class2));

            // DataRow.of takes key and value pairs in order, so this input row carries Class1_ and
            // Class2_.
            ServiceSign svr = StockServices.TAppPartStock.Search_StockTotal_1.callLocal(this, DataRow.of("Class1_", class1, "Class2_", class2));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            double tCount = 0;
            double tAmount = 0;
            if (svr.dataOut().locate("Code_", Lang.as("合计"))) {
                tCount = dataOut.getDouble("Count_");
                tAmount = dataOut.getDouble("Amount_");
            }
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(section).setName(Lang.as("笔数")).setValue(tCount);
            new StrongItem(section).setName(Lang.as("金额")).setValue(tAmount);

            // 图形
            if (!getClient().isPhone()) {
                DataSet ds = new DataSet();
                ds.appendDataSet(svr.dataOut());
                List<ChartData> pieData = new ArrayList<>();
                List<String> legendData = new ArrayList<>();

                UISpan chart = new UISpan(jspPage.getContent());
                chart.setId("chart");
                chart.setText("");

                setChartData(ds, pieData, legendData);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String pieJson = mapper.writeValueAsString(pieData);
                    String legendJson = mapper.writeValueAsString(legendData);
                    jspPage.addScriptCode(html -> {
                        html.println("setTimeout(function(){");
                        html.println("var data = %s;", pieJson);
                        html.println("var legendData = %s;", legendJson);
                        html.println("var cp = new ChartStockPie('chart', legendData, data);");
                        html.println("cp.title_text = '%s';", Lang.as("商品库存金额统计-按商品中类/系列"));
                        html.println("cp.series_name = '%s';", Lang.as("依商品中类下系列分析"));
                        html.println("cp.init();");
                        html.println("}, 0);");
                    });
                } catch (JsonProcessingException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // As in the other detail pages, formatting happens after the totals and the chart have
            // read the numeric values.
            while (dataOut.fetch()) {
                dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
                dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style = chunk.<SsrBlockStyleDefault>defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString(Lang.as("商品系列"), "Code_"));

                VuiBlock3101 block2 = new VuiBlock3101(chunk);
                block2.slot0(style.getRowString(Lang.as("总笔数"), "Num_"));
                block2.slot1(style.getRowString(Lang.as("有库存笔数"), "Count_"));
                block2.slot2(style.getRowString(Lang.as("库存总数"), "Stock_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString(Lang.as("金额"), "Amount_"));
                block3.slot1(style.getRowString(Lang.as("金额占比"), "AmountPercent_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField it = new StringField(grid, Lang.as("排名"), "It_", 2);
                it.setShortName("");
                it.setAlign("center");

                StringField col1 = new StringField(grid, Lang.as("商品系列"), "Code_", 4);
                col1.setAlign("center");
                DoubleField col5 = new DoubleField(grid, Lang.as("总笔数"), "Num_");
                col5.setAlign("right");
                DoubleField col2 = new DoubleField(grid, Lang.as("有库存笔数"), "Count_", 4);
                col2.setAlign("right");
                DoubleField col6 = new DoubleField(grid, Lang.as("库存总数"), "Stock_");
                col6.setAlign("right");
                StringField col3 = new StringField(grid, Lang.as("金额"), "Amount_", 7);
                col3.setAlign("right");
                StringField col4 = new StringField(grid, Lang.as("金额占比"), "AmountPercent_", 4);
                col4.setAlign("right");
            }
        }
        return jspPage;
    }

    /**
     * Brand view. It runs Search_StockTotal_2 through a LocalService with no input, and each brand
     * row links to brand_detail with its Code_ passed as brand.
     */
    public IPage stockTotal_2(UICustomPage jspPage) {
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("分类库存统计，品牌统计"));

        LocalService svr = new LocalService(this, StockServices.TAppPartStock.Search_StockTotal_2.id());
        // exec returns false when the service call fails. The message is shown, but the view still
        // goes on to build from svr.dataOut().
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        double tCount = 0;
        double tAmount = 0;
        if (svr.dataOut().locate("Code_", Lang.as("合计"))) {
            tCount = dataOut.getDouble("Count_");
            tAmount = dataOut.getDouble("Amount_");
        }

        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("数据合计"));
        new StrongItem(section).setName(Lang.as("笔数")).setValue(tCount);
        new StrongItem(section).setName(Lang.as("金额")).setValue(tAmount);

        // 图形
        if (!getClient().isPhone()) {
            DataSet ds = new DataSet();
            ds.appendDataSet(svr.dataOut());
            List<ChartData> pieData = new ArrayList<>();
            List<String> legendData = new ArrayList<>();

            UISpan chart = new UISpan(jspPage.getContent());
            chart.setId("chart");
            chart.setText("");

            setChartData(ds, pieData, legendData);
            ObjectMapper mapper = new ObjectMapper();
            try {
                String pieJson = mapper.writeValueAsString(pieData);
                String legendJson = mapper.writeValueAsString(legendData);
                jspPage.addScriptCode(html -> {
                    html.println("setTimeout(function(){");
                    html.println("var data = %s;", pieJson);
                    html.println("var legendData = %s;", legendJson);
                    html.println("var cp = new ChartStockPie('chart', legendData, data);");
                    html.println("cp.title_text = '%s';", Lang.as("商品库存金额统计-按商品品牌"));
                    html.println("cp.series_name = '%s';", Lang.as("依商品品牌分析"));
                    html.println("cp.init();");
                    html.println("}, 0);");
                });
            } catch (JsonProcessingException e) {
                log.error(e.getMessage(), e);
            }
        }

        while (dataOut.fetch()) {
            dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));//保留2位小数
            dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));//保留2位小数
        }
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());

            ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
            scrollMutiPage.setPageSize(50);
            chunk.setPage(scrollMutiPage);
            chunk.strict(false);
            chunk.dataSet(dataOut);

            SsrBlockStyleDefault style = chunk.<SsrBlockStyleDefault>defaultStyle();

            // The phone layout links each card to brand_detail through the opera slot, using the
            // same URL the desktop grid builds.
            VuiBlock310101 block1 = new VuiBlock310101(chunk);
            block1.slot0(style.getIt());
            block1.slot1(style.getString(Lang.as("商品品牌"), "Code_").hideTitle(true));
            block1.slot2(style.getOpera(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmStockTotal_1.brand_detail");
                url.putParam("brand", dataOut.getString("Code_"));
                return url.getUrl();
            }));

            VuiBlock2101 block2 = new VuiBlock2101(chunk);
            block2.slot0(style.getRowString(Lang.as("笔数"), "Count_"));
            block2.slot1(style.getRowString(Lang.as("金额"), "Amount_"));

            VuiBlock1101 block3 = new VuiBlock1101(chunk);
            block3.slot0(style.getRowString(Lang.as("金额占比"), "AmountPercent_"));
        } else {
            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.setPage(new FlipMutiPage());
            grid.dataSet(dataOut);

            // 当前使用电脑版
            grid.templateId(this.getClass().getSimpleName() + "_stockTotal_2_grid");

            SsrGridStyleDefault defaultStyle = grid.<SsrGridStyleDefault>defaultStyle();
            grid.addBlock(defaultStyle.getIt());

            grid.addBlock(defaultStyle.getString(Lang.as("大类"), "Code_", 4));
            grid.addBlock(defaultStyle.getString(Lang.as("商品品牌"), "Code_", 4));
            grid.addBlock(defaultStyle.getString(Lang.as("笔数"), "Count_", 4, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("金额"), "Amount_", 7, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("金额占比"), "AmountPercent_", 5, "right"));
            // The link supplier is registered under the url callback and reads Code_ from
            // dataOut's current row while the grid renders it.
            grid.addBlock(defaultStyle.getOpera(2)).onCallback("url", () -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmStockTotal_1.brand_detail");
                url.putParam("brand", dataOut.getString("Code_"));
                return url.getUrl();
            });
            grid.loadConfig(this);
        }
        return jspPage;
    }

    /**
     * Category breakdown within one brand. It needs brand, runs Search_StockTotal_2_detail
     * filtered by Brand_, and shows the result without further links.
     */
    public IPage brand_detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("大类明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("分类库存统计，大类明细"));

        // This key is separate from the one the category drill-down pages use, so brand values and
        // class values are stored apart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmStockTotal_2.detail")) {
            String brand = jspPage.getValue(buff, "brand");
            if (brand == null || "".equals(brand)) {
                jspPage.setMessage(Lang.as("品牌不允许为空！"));
                return jspPage;
            }

            help.addLine(String.format(Lang.as("当前品牌：%s"), brand));

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.Search_StockTotal_2_detail.id());
            // The filter goes into the head of the service input and must be set before exec,
            // since exec sends the input as it stands.
            svr.dataIn().head().setValue("Brand_", brand);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            double tCount = 0;
            double tAmount = 0;
            if (svr.dataOut().locate("Code_", Lang.as("合计"))) {
                tCount = dataOut.getDouble("Count_");
                tAmount = dataOut.getDouble("Amount_");
            }

            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption(Lang.as("数据合计"));
            new StrongItem(section).setName(Lang.as("笔数")).setValue(tCount);
            new StrongItem(section).setName(Lang.as("金额")).setValue(tAmount);

            // 图形
            if (!getClient().isPhone()) {
                DataSet ds = new DataSet();
                ds.appendDataSet(svr.dataOut());
                List<ChartData> pieData = new ArrayList<>();
                List<String> legendData = new ArrayList<>();

                UISpan chart = new UISpan(jspPage.getContent());
                chart.setId("chart");
                chart.setText("");

                setChartData(ds, pieData, legendData);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String pieJson = mapper.writeValueAsString(pieData);
                    String legendJson = mapper.writeValueAsString(legendData);
                    jspPage.addScriptCode(html -> {
                        html.println("setTimeout(function(){");
                        html.println("var data = %s;", pieJson);
                        html.println("var legendData = %s;", legendJson);
                        html.println("var cp = new ChartStockPie('chart', legendData, data);");
                        html.println("cp.title_text = '%s';", Lang.as("商品库存金额统计-按商品品牌/大类"));
                        html.println("cp.series_name = '%s';", Lang.as("依商品品牌下大类分析"));
                        html.println("cp.init();");
                        html.println("}, 0);");
                    });
                } catch (JsonProcessingException e) {
                    log.error(e.getMessage(), e);
                }
            }

            while (dataOut.fetch()) {
                dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
                dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style = chunk.<SsrBlockStyleDefault>defaultStyle();

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(style.getIt());

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style.getRowString(Lang.as("商品大类"), "Code_"));
                block2.slot1(style.getRowString(Lang.as("笔数"), "Count_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString(Lang.as("金额"), "Amount_"));
                block3.slot1(style.getRowString(Lang.as("金额占比"), "AmountPercent_"));
            } else {
                // The grid is built directly rather than through createGrid, so page flipping and
                // the data set are attached by hand here.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                StringField it = new StringField(grid, Lang.as("排名"), "It_", 2);
                it.setShortName("");
                it.setAlign("center");

                StringField col1 = new StringField(grid, Lang.as("商品大类"), "Code_", 4);
                col1.setAlign("center");
                DoubleField col2 = new DoubleField(grid, Lang.as("笔数"), "Count_", 4);
                col2.setAlign("right");
                StringField col3 = new StringField(grid, Lang.as("金额"), "Amount_", 7);
                col3.setAlign("right");
                StringField col4 = new StringField(grid, Lang.as("金额占比"), "AmountPercent_", 4);
                col4.setAlign("right");
            }
        }
        return jspPage;
    }

    /**
     * Warehouse view. It runs Search_StockTotal_3 with no input and shows rows without drill-down
     * links. Neither the phone chunk nor the desktop grid is given a pager here.
     */
    public IPage stockTotal_3(UICustomPage jspPage) {
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("分类库存统计，仓别统计"));
        // The two %s placeholders receive the opening and closing anchor tags. Only the translated
        // text between them becomes the link to the stock recalculation page.
        help.addLine(Lang.as("若数据不对，请执行%s库存数量回算%s"), "<a href='TWebSysDataCheck.calStock'>", "</a>");

        LocalService svr = new LocalService(this, StockServices.TAppPartStock.Search_StockTotal_3.id());
        // As in the brand view, a failed call shows its message but building still goes on with
        // whatever dataOut holds.
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        double tCount = 0;
        double tAmount = 0;
        if (svr.dataOut().locate("Code_", Lang.as("合计"))) {
            tCount = dataOut.getDouble("Count_");
            tAmount = dataOut.getDouble("Amount_");
        }
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("数据合计"));
        new StrongItem(section).setName(Lang.as("笔数")).setValue(tCount);
        new StrongItem(section).setName(Lang.as("金额")).setValue(tAmount);
        // 图形
        if (!getClient().isPhone()) {
            DataSet ds = new DataSet();
            ds.appendDataSet(svr.dataOut());
            List<ChartData> pieData = new ArrayList<>();
            List<String> legendData = new ArrayList<>();

            UISpan chart = new UISpan(jspPage.getContent());
            chart.setId("chart");
            chart.setText("");

            setChartData(ds, pieData, legendData);
            ObjectMapper mapper = new ObjectMapper();
            try {
                String pieJson = mapper.writeValueAsString(pieData);
                String legendJson = mapper.writeValueAsString(legendData);
                jspPage.addScriptCode(html -> {
                    html.println("setTimeout(function(){");
                    html.println("var data = %s;", pieJson);
                    html.println("var legendData = %s;", legendJson);
                    html.println("var cp = new ChartStockPie('chart', legendData, data);");
                    html.println("cp.title_text = '%s';", Lang.as("商品库存金额统计-按存放仓别"));
                    html.println("cp.series_name = '%s';", Lang.as("依存放仓别分析"));
                    html.println("cp.init();");
                    html.println("}, 0);");
                });
            } catch (JsonProcessingException e) {
                log.error(e.getMessage(), e);
            }
        }

        // The totals and the chart above have already read Amount_ as a number, so it can now be
        // replaced by its display string.
        while (dataOut.fetch()) {
            dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
            dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
        }
        if (getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.strict(false);
            chunk.dataSet(dataOut);

            SsrBlockStyleDefault style = chunk.<SsrBlockStyleDefault>defaultStyle();

            VuiBlock2101 block1 = new VuiBlock2101(chunk);
            block1.slot0(style.getIt());
            block1.slot1(style.getString(Lang.as("存放仓别"), "Code_").hideTitle(true));

            VuiBlock3201 block2 = new VuiBlock3201(chunk);
            block2.slot0(style.getString(Lang.as("金额"), "Amount_"));
            block2.slot1(style.getString(Lang.as("笔数"), "Count_"));
            block2.slot2(style.getString(Lang.as("金额占比"), "AmountPercent_"));
        } else {
            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.dataSet(dataOut);

            // 当前使用电脑版
            grid.templateId(this.getClass().getSimpleName() + "_stockTotal_3_grid");

            SsrGridStyleDefault defaultStyle = grid.<SsrGridStyleDefault>defaultStyle();
            grid.addBlock(defaultStyle.getIt());

            grid.addBlock(defaultStyle.getString(Lang.as("存放仓别"), "Code_", 4));
            grid.addBlock(defaultStyle.getString(Lang.as("笔数"), "Count_", 4, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("金额"), "Amount_", 7, "right"));
            grid.addBlock(defaultStyle.getString(Lang.as("金额占比"), "AmountPercent_", 5, "right"));
            grid.loadConfig(this);
        }
        return jspPage;
    }


    /**
     * Passes each function code unchanged to callDefault from the parent form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
