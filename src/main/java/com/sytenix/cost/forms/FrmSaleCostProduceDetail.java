/*
 * Builds a monthly sales cost detail report. The request's filter parameters are first written
 * into a per-user memory buffer keyed by this form's name. A search form then reopens that same
 * buffer and merges it with any submitted values into one data row, which goes to the local
 * SvrProSalesStatistics search service. If the call fails, the service message is shown and the
 * page returns early. Otherwise the result rows are laid out as stacked blocks on phones or as a
 * column grid elsewhere, with links to customer and part cost totals that carry the searched
 * year-month, and the toolbar gets an Excel export link tied to the same service call.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance each time one is requested, so the form
 * objects built in execute are not shared between requests.
 */
@Webform(module = "McProduceCost", name = "销售成本明细", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmSaleCostProduceDetail extends CustomForm {

    /**
     * Turns a salesperson code into the display name stored beside the code in the buffer.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the template-config icon that is put into every grid template map.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品当月销售成本明细"));

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售成本明细"));
        // Store the incoming filter parameters in the user's form buffer
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleCostProduceDetail")) {
            String partCode = getRequest().getParameter("partCode");
            String brand = getRequest().getParameter("brand");
            String salesCode = getRequest().getParameter("salesCode");
            String class1 = getRequest().getParameter("class1");
            String cusCode = getRequest().getParameter("cusCode");
            String srcUrl = getRequest().getParameter("url");
            // A caller that passes its own url gets a back link, and the buffer is cleared before
            // any value below is written. This keeps filters left from an earlier visit from
            // mixing with the ones this caller sends.
            if (Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
                buff.clear();
            }

            // Each filter is written only when it is non-empty. An absent parameter therefore
            // keeps whatever the buffer already held, unless the url branch above cleared it.
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("ym_", ym);
            }
            if (Utils.isNotEmpty(partCode)) {
                buff.setValue("part_code_", partCode);
                // The part's display text is its description, widened to "description,spec" when
                // the spec is non-empty; for example, description A and spec B give "A,B". If no
                // part record is found, only the code is stored.
                EntityQuery.findOne(this, PartinfoEntity.class, partCode).ifPresent(t -> {
                    buff.setValue("part_code__name", t.getDesc_());
                    if (Utils.isNotEmpty(t.getSpec_())) {
                        buff.setValue("part_code__name", t.getDesc_() + "," + t.getSpec_());
                    }
                });
            }
            if (Utils.isNotEmpty(brand)) {
                buff.setValue("brand_", brand);
            }
            if (Utils.isNotEmpty(salesCode)) {
                buff.setValue("sales_code_", salesCode);
                // Keys ending in "__name" hold the display text that pairs with the code keys, in
                // the same way as part_code__name above.
                buff.setValue("sales_code__name", userList.getName(salesCode));
            }
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("class1_", class1);
            }
            if (Utils.isNotEmpty(cusCode)) {
                buff.setValue("cus_code_", cusCode);
                // The customer name is stored only when a customer record exists for the code.
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                        .ifPresent(t -> buff.setValue("cus_code__name", t.getName_()));
            }

        }

        // Opening the buffer under the same type, user and key lets the search form read back the
        // values written in the block above.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleCostProduceDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.strict(false);
            search.buffer(buff);
            search.action("FrmSaleCostProduceDetail");
            // Gives ym_ the current year-month as the form's default value.
            dataIn.setValue("ym_", new FastDate().getYearMonth());
            search.dataRow(dataIn);
            // On phones the document number field starts hidden and uses the mobile template id.
            // Other clients make it selectable and use a separate "_pc" template id, so each
            // layout keeps its own saved configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_costDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_costDetail_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(
                    style.getCodeName(Lang.as("商品"), "part_code_", DialogConfig.showProductDialog()));
            search.addBlock(style.getString(Lang.as("品牌"), "brand_").dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "sales_code_",
                    DialogConfig.showsalesmanDialog()).readonly(true));
            search.addBlock(
                    style.getString(Lang.as("商品类别"), "class1_")
                            .dialog(DialogConfig.showProductClassDialog()));
            search.addBlock(style.getCodeName(Lang.as("客户搜索"), "cus_code_", DialogConfig.showCusDialog())
                    .readonly(true));
            // The cost year-month is a required year-month picker, wrapped together with the
            // custom search button that is tied to "maxRecord".
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getDate(Lang.as("成本年月"), "ym_")
                            .setKind(DatetimeKindEnum.YearMonth).required(true), "maxRecord")

            );

            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            // Saved layout config is loaded before readAll takes the request values submitted with
            // "submit" into the form's data row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The data row passed here holds the merged filters. svr is kept so the export link at
            // the end can carry its id and export key.
            ServiceSign svr = FinanceServices.SvrProSalesStatistics.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The searched month is captured once, so every link built later for each row points
            // at the month the report was run for.
            String ym = search.dataRow().getString("ym_");
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonChunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 cusBlock = new VuiBlock310101(chunk);
                cusBlock.slot0(blockStyle.getIt());
                // The customer link reads obj_code_ from the current row of dataOut, so it takes
                // the value of whichever row is current when the lambda runs.
                cusBlock.slot1(blockStyle.getRowString(Lang.as("客户简称"), "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostProduceTotal");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("url", FrmSaleCostProduceDetail.class.getSimpleName());
                    url.putParam("ym", ym);
                    return url.getUrl();
                }));

                VuiBlock1101 tbNoBlock = new VuiBlock1101(chunk);
                // The document number cell uses the common chunk style's link field, shown as its
                // own row.
                tbNoBlock.slot0(commonChunkStyle.getTBLinkField(Lang.as("单据编号"), "tb_no_").row());

                VuiBlock2101 itBlock = new VuiBlock2101(chunk);
                itBlock.slot0(blockStyle.getRowString(Lang.as("单序"), "it_"));
                itBlock.slot1(commonChunkStyle.getCustomString("", "part_code_", () -> {
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("FrmPartCostProduceTotal")
                            .put("partCode", dataOut.getString("part_code_"))
                            .put("url", FrmSaleCostProduceDetail.class.getSimpleName())
                            .put("ym", ym)
                            .build()
                            .getUrl());
                    a.setText(dataOut.getString("Desc_"));
                    // The spec is appended after the link, separated by a space, only when the
                    // current row has a value in Spec_.
                    return dataOut.current().hasValue("Spec_") ? a.toString() + " " + dataOut.getString("Spec_")
                            : a.toString();
                }));

                VuiBlock2101 unitBlock = new VuiBlock2101(chunk);
                unitBlock.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                unitBlock.slot1(blockStyle.getRowNumber(Lang.as("数量"), "num_"));

                VuiBlock2101 priceBlock = new VuiBlock2101(chunk);
                priceBlock.slot0(blockStyle.getRowNumber(Lang.as("单据单价"), "inup_"));
                priceBlock.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));

                VuiBlock2101 costPriceBlock = new VuiBlock2101(chunk);
                costPriceBlock.slot0(blockStyle.getRowNumber(Lang.as("销售成本单价"), "lastup_"));
                costPriceBlock.slot1(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));

                VuiBlock2101 profitBlock = new VuiBlock2101(chunk);
                profitBlock.slot0(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));
                profitBlock.slot1(commonChunkStyle.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> {
                    // On phones the margin rate is shown as the raw double with "%" appended,
                    // while the grid below formats it to two decimals.
                    return dataOut.getDouble("profitRate") + "%";
                }));


            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();

                grid.addBlock(FinanceTools2.getIt().sum());

                grid.addBlock(commonGridStyle.getCustomString(Lang.as("单据编号"), "tb_no_", () -> {
                    // The document link is built from both the document number and the line
                    // sequence of the current row.
                    return FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_"));
                }, 6));

                // The customer column links to the customer cost totals page with the same three
                // parameters that the phone layout uses.
                grid.addBlock(gridStyle.getString(Lang.as("客户简称"), "CusName", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostProduceTotal");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("url", FrmSaleCostProduceDetail.class.getSimpleName());
                    url.putParam("ym", ym);
                    return url.getUrl();
                }));

                grid.addBlock(commonGridStyle.getCustomString(Lang.as("品名规格"), "part_code_", () -> {
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("FrmPartCostProduceTotal")
                            .put("partCode", dataOut.getString("part_code_"))
                            .put("url", this.getClass().getSimpleName())
                            .put("ym", ym)
                            .build()
                            .getUrl());
                    a.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? a.toString() + " " + dataOut.getString("Spec_")
                            : a.toString();
                }, 12, AlginEnum.left.name()));

                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                // The footer total for quantity comes from numTotal in the service's head rather
                // than from a sum of the shown rows. The _value callback shows each quantity as
                // its absolute value with two decimals, so -3 is displayed as 3.00.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("数量"), "num_", 5).sum(dataOut.head().getDouble("numTotal")))
                        .onCallback("_value", () -> {
                            return new DecimalFormat("0.00").format(Math.abs(dataOut.getDouble("num_")));
                        });

                grid.addBlock(FinanceTools2.getNumber(Lang.as("单据单价"), "inup_", 5));
                // Sales amount and cost amount totals likewise come from the head fields
                // BCAmountTotal and amountTotal.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 5).sum(dataOut.head().getDouble("BCAmountTotal")));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本单价"), "lastup_", 5));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 5)
                        .sum(dataOut.head().getDouble("amountTotal")));
                // Profit gets sum() with no argument, unlike the columns above, so its total is
                // left to the grid rather than taken from a head field.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 5).sum());
                grid.addBlock(commonGridStyle.getCustomString(Lang.as("毛利率"), "profitRate", () -> {
                    // The margin rate is formatted to two decimals with "%" appended, so 12.5 is
                    // shown as "12.50%".
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 5, AlginEnum.right.name()));

                // Each grid template receives the config icon before loadConfig applies the user's
                // saved grid layout.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Append a totals row to the mobile list
            if (isPhone()) {
                // SumRecord totals profit over the rows before the totals row is appended, so the
                // new row is not counted in its own sum. Quantity and the two amounts in that row
                // take the head totals instead, and the label goes into tb_date_.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("profit");
                sum.run();

                dataOut.append()
                        .setValue("tb_date_", Lang.as("合计"))
                        .setValue("num_", dataOut.head().getDouble("numTotal"))
                        .setValue("BCAmount", dataOut.head().getDouble("BCAmountTotal"))
                        .setValue("amount_", dataOut.head().getDouble("amountTotal"))
                        .setValue("profit", sum.getDouble("profit"));

            }
            // The export link carries the id and export key of the search call just made, and
            // points at this form's exportList function.
            new UISheetExportUrl(toolbar).addUrl().setSite("FrmSaleCostProduceDetail.exportList").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name and its exportList function
        // id.
        return new ExportExcelQueue(this).export("FrmSaleCostProduceDetail", "FrmSaleCostProduceDetail.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids are resolved by the default dispatch of the parent form.
        return super.callDefault(funcId);
    }
}
