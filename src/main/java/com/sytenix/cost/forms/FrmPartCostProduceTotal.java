/*
 * Builds a monthly report of sales quantity, revenue, cost and gross profit per product. execute
 * first copies drill-down request parameters (product code, month) into the per-user form buffer.
 * It then reopens that buffer to back a search form, passes the search row to the local finance
 * service, and renders the result as stacked blocks on phones or as a summed grid on PC. Each row
 * links to detail, brand and class reports, carrying the searched month and this form's name as
 * the return target. The export link built at the end points to exportList, which queues an Excel
 * export.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIA;

import java.text.DecimalFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the report under the management-report menu group behind the acc.product.cost
 * permission; prototype scope means each lookup of the bean yields a new instance.
 */
@Webform(module = "McProduceCost", name = "产品销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmPartCostProduceTotal extends CustomForm {

    /**
     * Used only to supply the icon for the grid's template configuration.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Drives the whole page: seeds the buffer, builds and reads the search form, calls the
     * service, then lays out results for the current device.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // Help text shown in the toolbar.
        new UISheetHelp(toolbar).addLine(Lang.as("按月查看商品的销售成本汇总及毛利"));
        // The first buffer scope only writes incoming parameters, so values passed by links from
        // other reports are already stored when the second scope's search form reads the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartCostProduceTotal.class.getSimpleName())) {
            String srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl)) {
                // Adds a back link only when the caller passed its own page name.
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
            }
            String partCode = getRequest().getParameter("partCode");
            if (Utils.isNotEmpty(partCode)) {
                // Both the code and its display name are stored; the name is description and spec
                // joined by a comma, so description A and spec B give "A,B". If no product
                // matches, only the code is stored.
                buff.setValue("part_code_", partCode);
                EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                        .ifPresent(t -> buff.setValue("part_code__name", t.getDesc_() + "," + t.getSpec_()));
            }
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                // A month passed in overrides the default below once the search form reads the
                // buffer.
                buff.setValue("YM_", ym);
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartCostProduceTotal.class.getSimpleName())) {
            DataRow current = new DataRow();
            // Defaults the cost month to the month before today's.
            current.setValue("YM_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Default row cap, bound to the search button block below.
            current.setValue("maxRecord", 500);

            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmPartCostProduceTotal.class.getSimpleName());
            search.dataRow(current);

            // Brand and class filters start hidden on phones; on PC the user may choose to show
            // them.
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones and PC use different template ids, so each keeps its own saved search layout.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // PC端可选择显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    // 年月
                    style.getDate(Lang.as("成本年月"), "YM_").setKind(DatetimeKindEnum.YearMonth).required(true),
                    "maxRecord"));

            // Product search is shown on every device regardless of the display choice above.
            search.addBlock(
                    style.getCodeName(Lang.as("商品搜索"), "part_code_", DialogConfig.showProductDialog())).display(ViewDisplay.强制显示.ordinal());

            search.addBlock(
                    style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true))
                    .display(display);

            search.addBlock(
                    style.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true))
                    .display(display);

            // Saved layout settings are applied before the request is read.
            search.loadConfig(this);

            // Non-strict mode, then values from the request are read into current.
            search.strict(false);
            // 搜索栏读取数据
            search.readAll(getRequest(), "submit");

            // 服务调用
            ServiceSign svr = FinanceServices.SvrProSalesStatistics.searchPart.callLocal(this, current);
            // On failure the page shows only the service message; no list or export link is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 成本年月
            String ym = current.getString("YM_");
            // 列表区
            DataSet dataOut = svr.dataOut();

            // Phones get stacked blocks per record instead of a grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // 数据源
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var chunkExtend = new SsrChunkStyleCommon();
                // 第1块:序号,品名规格,操作
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // 序号
                block1.slot0(blockStyle.getIt());
                // 品名规格
                block1.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "part_code_").hideTitle());
                // 操作区
                block1.slot2(blockStyle.getOpera(() -> {
                    // Opens the detail report for this product with the same month, and names this
                    // form as the return page.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("url", FrmPartCostProduceTotal.class.getSimpleName());
                    url.putParam("ym", ym);
                    return url.getUrl();
                }).text(Lang.as("明细")));

                // 第2块:单位,品牌
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // 单位
                block11.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                // 品牌
                block11.slot1(blockStyle.getRowString(Lang.as("品牌"), "Brand_").url(() -> {
                    // Drills into the brand report for this row's brand and month.
                    return UrlRecord.builder(FrmBrandCostProduceTotal.class.getSimpleName())
                            .put("brand", dataOut.getString("Brand_")).put("ym", ym)
                            .put("url", FrmPartCostProduceTotal.class.getSimpleName()).build().getUrl();
                }));

                // 第3块:类别
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // 类别
                block2.slot0(chunkExtend.getCustomRowString(Lang.as("类别"), "class", () -> {
                    // Builds the class link from the deepest filled level: Class1 A, Class2 B,
                    // Class3 C give text "A-B-C" and parameter "A->B->C"; with only A and B, "A-B"
                    // and "A->B"; otherwise just A.
                    UIA a = new UIA(null);
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmClass1CostProduceTotal.class.getSimpleName());
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        a.setText(String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                        url.putParam("class", String.format("%s->%s->%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        a.setText(String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                        url.putParam("class",
                                String.format("%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                    } else {
                        a.setText(String.format("%s", dataOut.getString("Class1_")));
                        url.putParam("class", dataOut.getString("Class1_"));
                    }
                    // Month and return page are added whichever branch ran.
                    url.putParam("ym", ym).putParam("url", FrmPartCostProduceTotal.class.getSimpleName());
                    a.setHref(url.getUrl());
                    return a.toString();
                }));

                // 第4块:销售数量,销售金额
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // 销售数量
                block3.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "num_"));
                // 销售金额
                block3.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));

                // 第5块:销售成本,毛利
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // 销售成本金额
                block4.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                // 毛利
                block4.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));

                // 第6块:毛利率
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // 毛利率
                block5.slot0(chunkExtend.getCustomRowString(Lang.as("毛利率"), "profitRate",
                        () -> dataOut.getDouble("profitRate") + "%"));
            } else {
                // PC layout: a grid whose summed columns are totalled by the grid itself.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // Names the grid template under which its layout configuration is stored.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                var styleCommon = new SsrGridStyleCommon();

                // Row number column, marked to take part in the sum row.
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(gridStyle.getString(Lang.as("品牌"), "Brand_", 5).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmBrandCostProduceTotal.class.getSimpleName())
                            .putParam("brand", dataOut.getString("Brand_")).putParam("ym", ym)
                            .putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));

                grid.addBlock(styleCommon.getCustomString(Lang.as("类别"), "class", () -> {
                    UIA a = new UIA(null);
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmClass1CostProduceTotal.class.getSimpleName());
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        a.setText(String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                        url.putParam("class", String.format("%s->%s->%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        a.setText(String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                        url.putParam("class",
                                String.format("%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                    } else {
                        a.setText(String.format("%s", dataOut.getString("Class1_")));
                        url.putParam("class", dataOut.getString("Class1_"));
                    }
                    url.putParam("ym", ym).putParam("url", this.getClass().getSimpleName());
                    a.setHref(url.getUrl());
                    return a.toString();
                }, 6, AlginEnum.left.name()));

                // 品名
                grid.addBlock(styleCommon.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));

                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3));
                // Each sum() column is added into the grid's total row.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                // Formats the rate to two decimals, so 12.3456 shows as "12.35%"; this column has
                // no total.
                grid.addBlock(styleCommon.getCustomString(Lang.as("毛利率"), "profitRate",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3,
                        AlginEnum.right.name()));
                // Same detail link as on phones, rendered as an anchor labelled with the detail
                // text.
                grid.addBlock(styleCommon.getCustomString(Lang.as("查看"), "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("url", FrmPartCostProduceTotal.class.getSimpleName());
                    url.putParam("ym", ym);
                    return new UIA(null).setHref(url.getUrl()).setText(Lang.as("明细")).toString();
                }, 2));
                // Gives every grid template the icon used for its configuration button.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Phones have no grid footer, so a total row is appended to the data.
            if (this.isPhone()) {
                // 计算并填写合计值
                SumRecord sum = new SumRecord(dataOut);
                // Only these four amounts are totalled; profitRate is left empty in the total row.
                sum.addField("num_", "BCAmount", "amount_", "profit");
                // Sums run before the append, so the total row is not counted in itself; profit
                // rows of 10 and 5 give 15.
                sum.run();
                var rec = dataOut.append();
                // The label goes in the brand column of the new row.
                rec.setValue("Brand_", Lang.as("合计"));
                sum.getFieldsMap().forEach(
                        (k, v) -> {
                            // setValue writes to the current record, which is the row just
                            // appended.
                            dataOut.setValue(k, v);
                        });
            }
            // Only reached after a successful query; the link passes that query's service id and
            // export key to exportList.
            new UISheetExportUrl(toolbar).addUrl().setSite("FrmPartCostProduceTotal.exportList").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, naming this method as the export entry.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmPartCostProduceTotal.class.getSimpleName(),
                "FrmPartCostProduceTotal.exportList");
    }

    /**
     * Function codes go through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
