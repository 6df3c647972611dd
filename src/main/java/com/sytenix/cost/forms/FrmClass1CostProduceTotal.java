/*
 * Builds a report page of sales cost and gross profit per product category for one cost month.
 * First, any category or month passed in the request is saved into a per-user buffer, which the
 * search form then reads. The form's row, which defaults to last month and 500 records, is sent to
 * a finance service. The result is shown as cards on phones, with totals in the toolbar, or as a
 * grid with sum columns otherwise. Every row links to a detail page, and the toolbar's Excel link
 * is served by exportList using the service id and export key from the same call.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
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
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring prototype scope gives each lookup its own instance, so per-request state such as the
 * request and page is not shared between users.
 */
@Webform(module = "McProduceCost", name = "类别销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmClass1CostProduceTotal extends CustomForm {

    /**
     * Used only to supply the template-configuration icon to the grid templates.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按商品类别查看商品的销售成本汇总及毛利"));

        // Link parameters are written into the per-user buffer under the same key the search form
        // below is given, so arriving from a link pre-fills the search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClass1CostProduceTotal")) {
            String srcUrl = getRequest().getParameter("url");
            // When a caller passes its own address as url, a back link to it is added to the
            // header.
            if (Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
            }
            var class1 = getRequest().getParameter("class");
            // Only non-empty parameters are stored, so a missing or empty one leaves the
            // previously buffered choice untouched.
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("Class_", class1);
            }
            var ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClass1CostProduceTotal")) {
            var current = new DataRow(); // 缺省的 DataRow
            // The default cost month is one month before today, so a visit in any month first
            // proposes the preceding month.
            current.setValue("YM_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
            // The record limit is seeded at 500 and handed to the custom search button block below
            // by field name.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmClass1CostProduceTotal.class.getSimpleName());
            search.dataRow(current);

            // On phones the category filter is hidden by default and uses the phone template.
            // Other clients get a selectable filter and the PC template.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            SsrFormStyleExtends formStyleExtends = new SsrFormStyleExtends();
            search.addBlock(formStyleExtends
                    .getCustomSearchButton(style
                                    .getDate(Lang.as("成本年月"), "YM_")
                                    .setKind(DatetimeKindEnum.YearMonth)
                                    .required(true),
                            "maxRecord"));

            search.addBlock(style
                    .getString(Lang.as("商品类别"), "Class_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true)).display(display);

            // Saved configuration is loaded first, then request values from a submit are read into
            // current. That row is what the service receives.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // On failure only the message is shown. The page still renders with whatever dataOut
            // holds.
            ServiceSign svr = FinanceServices.SvrProSalesStatistics.searchClass1.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }
            // Read after the form has consumed the request, so detail links carry the month
            // actually searched rather than the default.
            var ym = current.getString("YM_");

            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                {
                    var block1 = new VuiBlock310101(chunk);
                    block1.slot0(blockStyle.getIt());
                    // Joins category levels with dashes down to the deepest filled one. For
                    // example, Class1_ "A", Class2_ "B" and an empty Class3_ give "A-B". Class3_
                    // is tested first, so a row with Class3_ set gives three parts even if Class2_
                    // is empty.
                    block1.slot1(blockStyle2.getCustomString("", "class", () -> {
                        if (!Utils.isEmpty(dataOut.getString("Class3_")))
                            return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                        else if (!Utils.isEmpty(dataOut.getString("Class2_")))
                            return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                        else
                            return String.format("%s", dataOut.getString("Class1_"));
                    }));
                    // The detail link passes only the top-level category, the searched month, and
                    // this form's name as the return url.
                    block1.slot2(blockStyle.getOpera(() -> {
                        var url = new UrlRecord();
                        url.setSite("FrmSaleCostProduceDetail");
                        url.putParam("class1", dataOut.getString("Class1_"));
                        url.putParam("ym", ym);
                        url.putParam("url", FrmClass1CostProduceTotal.class.getSimpleName());
                        return url.getUrl();
                    }).text(Lang.as("明细")));
                }
                {
                    var block3 = new VuiBlock2101(chunk);
                    block3.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "num_"));
                    block3.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));
                }
                {
                    var block4 = new VuiBlock2101(chunk);
                    block4.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                    block4.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));
                }
                {
                    var block5 = new VuiBlock1101(chunk);
                    // The phone card appends the raw double with no rounding. The grid column
                    // below formats to two decimals, so 12.5 shows there as "12.50%".
                    block5.slot0(blockStyle2.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> dataOut.getDouble("profitRate") + "%"));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(FinanceTools2.getIt().sum());
                // Same category label rule as the phone card, except a lone Class1_ is returned
                // directly rather than through String.format.
                grid.addBlock(style3.getCustomString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_")))
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    else if (!Utils.isEmpty(dataOut.getString("Class2_")))
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    else
                        return dataOut.getString("Class1_");
                }, 6, AlginEnum.left.name()));

                // The four numeric columns are marked for summing in the grid, so desktop totals
                // come from the grid itself rather than the toolbar.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                grid.addBlock(style3.getCustomString(Lang.as("毛利率"), "profitRate", () -> new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3, AlginEnum.right.name()));
                // The cell is rendered as an HTML anchor string pointing to the same detail page
                // and parameters as the phone card's operation link.
                grid.addBlock(style3.getCustomString(Lang.as("查看"), "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("class1", dataOut.getString("Class1_"));
                    url.putParam("ym", ym);
                    url.putParam("url", this.getClass().getSimpleName());
                    return new UIA(null)
                            .setHref(url.getUrl())
                            .setText(Lang.as("明细"))
                            .toString();
                }, 2));
                // Each grid template map gets the icon used for its configuration button.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // Phones have no grid sum columns. So the same four fields are totalled over dataOut
            // with SumRecord and shown as toolbar lines.
            if (isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("销售数量合计")).setValue(sum.getDouble("num_"));
                new StrongItem(section2).setName(Lang.as("销售金额合计")).setValue(sum.getDouble("BCAmount"));
                new StrongItem(section2).setName(Lang.as("销售成本金额合计")).setValue(sum.getDouble("amount_"));
                new StrongItem(section2).setName(Lang.as("毛利合计")).setValue(sum.getDouble("profit"));

            }

            // The export link carries the id and export key of this very service call. exportList
            // relies on them to rebuild the same result for Excel.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl()
                    .setSite("FrmClass1CostProduceTotal.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());


        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, with the export method as the target that
     * serves it.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmClass1CostProduceTotal", "FrmClass1CostProduceTotal.exportList");
    }

    /**
     * Function calls are dispatched through the base form's default handling, with nothing
     * form-specific added.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
