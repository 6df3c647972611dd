/*
 * Builds a page listing sales cost and gross profit totals by product brand for one cost month.
 * Incoming brand and ym request parameters are first saved into a per-user buffer. A search form
 * then reads that buffer and the request into a row, and that row is passed to a local finance
 * service. The service's dataset drives a card list on phones or a grid with totals elsewhere.
 * Each result row links to a detail page with its brand and the searched month, and the toolbar
 * offers an Excel export handled by exportList.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McProduceCost", name = "品牌销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmBrandCostProduceTotal extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按品牌查看商品的销售成本汇总及毛利"));

        // This first buffer only stores brand and ym passed in by a linking page and is then
        // closed. The search form below opens the same user-and-class buffer, so it starts with
        // those values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmBrandCostProduceTotal.class.getSimpleName())) {
            // 返回
            String srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl))
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
            // brand
            String brand = getRequest().getParameter("brand");
            if (Utils.isNotEmpty(brand))
                buff.setValue("Brand_", brand);
            // ym
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym))
                buff.setValue("YM_", ym);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBrandCostProduceTotal.class.getSimpleName())) {
            // 表头
            DataRow current = new DataRow();
            // 默认成本月份：当前月份 - 1
            current.setValue("YM_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            current.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmBrandCostProduceTotal.class.getSimpleName());
            search.dataRow(current);
            // The brand field starts hidden on phones and can be toggled elsewhere; the template
            // id differs too, so phone and PC layouts are kept under separate names.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDate(Lang.as("成本年月"), "YM_").setKind(DatetimeKindEnum.YearMonth).required(true),
                    "maxRecord"));
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true))
                    .display(display);
            search.loadConfig(this);
            // 导入表头
            search.strict(false);
            // Fills current from the submitted request; the service call must come after this line
            // so that it sees the chosen month and brand.
            search.readAll(this.getRequest(), "submit");

            // The service receives the whole search row, including maxRecord. A failure only shows
            // its message, and the page still renders whatever dataset the service returned.
            ServiceSign svr = FinanceServices.SvrProSalesStatistics.searchBrand.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }
            // Read after the form has processed the request, so the detail links carry the month
            // actually searched rather than the default.
            String ym = current.getString("YM_");
            // 数据输出
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString("", "Brand_"));
                // The link supplier reads Brand_ from dataOut's current row, so each card links to
                // its own brand's detail page. The url parameter lets that page link back here.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("brand", dataOut.getString("Brand_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmBrandCostProduceTotal.class.getSimpleName());
                    return url.getUrl();
                }).text(Lang.as("明细")));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "num_"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // Phone cards print the raw double with a percent sign, so 12.5 shows as 12.5%,
                // unlike the grid's two-decimal format.
                block5.slot0(blockStyle2.getCustomRowString(Lang.as("毛利率"), "profitRate",
                        () -> dataOut.getDouble("profitRate") + "%"));
            } else {

                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);

                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                // Row-number column; the .sum() calls on this and the amount columns give the grid
                // its totals line.
                grid.addBlock(FinanceTools2.getIt().sum());

                grid.addBlock(style2.getString(Lang.as("品牌"), "Brand_", 4));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                // The rate is shown with exactly two decimals, so 12.5 becomes 12.50%; unlike the
                // amount columns, it has no sum.
                grid.addBlock(style3.getCustomString(Lang.as("毛利率"), "profitRate", () -> {
                    DecimalFormat df = new DecimalFormat("0.00");
                    return df.format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                grid.addBlock(style3.getCustomString(Lang.as("查看"), "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("brand", dataOut.getString("Brand_"));
                    url.putParam("ym", ym);
                    url.putParam("url", this.getClass().getSimpleName());
                    UIA uia = new UIA(null).setHref(url.getUrl());
                    uia.setText(Lang.as("明细"));
                    return uia.toString();
                }, 2));

                // Adds the template-configuration icon to every grid template before loadConfig
                // runs.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Phone output has no grid totals line, so the four amount fields are summed here and
            // written into an extra row labelled as the total. profitRate is not among the summed
            // fields.
            if (this.isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                // Appending moves dataOut to the new row, so the setValue calls that follow write
                // the sums into that row only.
                dataOut.append().setValue("Brand_", Lang.as("合计"));
                sum.getFieldsMap().forEach((k, v) -> {
                    dataOut.setValue(k, v);
                });
            }

            // The export link carries the service id and export key returned by this search call;
            // it is added on both phone and PC.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("FrmBrandCostProduceTotal.exportList").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues the Excel export through ExportExcelQueue, keyed by this form's simple name and the
     * exportList route, and returns the page it produces.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmBrandCostProduceTotal.class.getSimpleName(),
                "FrmBrandCostProduceTotal.exportList");
    }

    /**
     * Hands every function id to the parent's callDefault without handling any itself.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
