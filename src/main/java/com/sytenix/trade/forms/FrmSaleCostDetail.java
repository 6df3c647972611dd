/*
 * Shows a detail list of sales lines with their sales cost, gross profit and margin for a date
 * range, with optional product, brand, salesman, product class, customer and document-number
 * filters. Incoming request parameters are first written into a per-user memory buffer keyed by
 * this form's name, and the search form then reads from that same buffer. The filled search row
 * goes to the local SvrTradeSalesStatistics.search service. Its dataset is rendered as a 50-row
 * scrolling chunk on phones or a paged grid elsewhere, with column totals read from the dataset
 * head. The export link hands the service id and export key to exportList.
 */
package com.sytenix.trade.forms;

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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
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
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a management-report web form behind the acc.product.cost permission; prototype
 * scope gives each Spring lookup a fresh instance, so per-request state is not shared.
 */
@Webform(module = "McTradeCost", name = "销售成本明细", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmSaleCostDetail extends CustomForm {

    /**
     * Used to turn a salesman code from the request into the display name stored beside it in the
     * buffer.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the template-config icon that is injected into each grid template on non-phone
     * pages.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the whole page in two phases that share one buffer key: request parameters are
     * written into the buffer, then the search form reads it, runs the query and lays out the
     * results and export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品当月销售成本明细"));

        // Serves both as the back-link target and as the marker of which summary report opened
        // this page.
        String srcUrl = getRequest().getParameter("url");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售成本明细"));
        // The back menu appears only when a caller passed url, so opening the form directly shows
        // no return link.
        if(Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, Lang.as("返回上级页面"));
        }
        // The parameter writes happen in their own buffer scope under the same key that the search
        // form opens below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleCostDetail")) {
            String partCode = getRequest().getParameter("partCode");
            String brand = getRequest().getParameter("brand");
            String salesCode = getRequest().getParameter("salesCode");
            String class1 = getRequest().getParameter("class1");
            String cusCode = getRequest().getParameter("cusCode");
            // Arriving from any of these five summary reports wipes earlier filters first, so only
            // the filters passed in this drill-down remain. With any other url, or none, earlier
            // buffered filters stay and the new parameters are layered on top of them.
            if (FrmBrandCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmBusinessCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmClass1CostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmPartCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmCusCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            }
            // A month value becomes a full-month range: its first day goes to TBDate_From and its
            // last day to TBDate_To, e.g. a 30-day month gives day 1 through day 30.
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("TBDate_From", new FastDate(ym).toMonthBof().toFastDate());
                buff.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            }
            // Only non-empty parameters overwrite the buffer, so an absent parameter leaves any
            // earlier buffered value in place.
            if (Utils.isNotEmpty(partCode)) {
                buff.setValue("part_code_", partCode);
                // The display name is the product description, extended to "description,spec" when
                // a spec exists. If no product matches, only the code is stored and the previous
                // name key is left as it was.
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
                buff.setValue("sales_code__name", userList.getName(salesCode));
            }
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("class1_", class1);
            }
            if (Utils.isNotEmpty(cusCode)) {
                buff.setValue("cus_code_", cusCode);
                // As with products, the customer name is written only when the customer record is
                // found.
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode).ifPresent(t -> buff.setValue("cus_code__name", t.getName_()));
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleCostDetail")) {
            // Form Search
            VuiForm search = new VuiForm(jspPage.getContent());
            // Seeds the current month as the default date range for the search row.
            DataRow dataIn = new DataRow();
            search.strict(false);
            search.buffer(buff);
            search.action("FrmSaleCostDetail");
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().toFastDate());
            dataIn.setValue("TBDate_To", new FastDate().toMonthEof().toFastDate());
            search.dataRow(dataIn);
            // Phones use the phone template and keep the document-number field hidden by default.
            // Other clients switch to the _pc template and make that field selectable.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_costDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_costDetail_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The field codes here match the buffer keys written above, which is how drill-down
            // values pre-fill the form.
            search.addBlock(style.getCodeName(Lang.as("商品"), "part_code_", DialogConfig.showProductDialog()));
            search.addBlock(style.getString(Lang.as("品牌"), "brand_").dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "sales_code_", DialogConfig.showsalesmanDialog()).readonly(true));
            search.addBlock(style.getString(Lang.as("商品类别"), "class1_").dialog(DialogConfig.showProductClassDialog()));
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getCodeName(Lang.as("客户搜索"), "cus_code_", DialogConfig.showCusDialog()).readonly(true)));
            // The date range is mandatory and must match four-digit year, two-digit month and
            // two-digit day separated by hyphens.
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);

            search.loadConfig(this);
            // Submitted values are collected into search.dataRow(), and that row is passed
            // unchanged as the service input.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrTradeSalesStatistics.search.callLocal(this, search.dataRow());
            // On failure the service message is shown and the page returns early, without results,
            // totals or an export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Only its year-month is used, as the ym parameter on drill-down links, so the target
            // report opens on the month where the searched range starts.
            Datetime tbDateFrom = search.dataRow().getDatetime("TBDate_From");
            DataSet dataOut = svr.dataOut();
            // This branch checks the client directly, while the search form and the totals section
            // use isPhone().
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block6 = new VuiBlock310101(chunk);
                block6.slot0(blockStyle.getIt());
                // The link is built for each row from dataOut's current record, passing obj_code_
                // as cusCode and this form's name as url so the customer report can link back
                // here.
                block6.slot1(blockStyle.getRowString(Lang.as("客户简称"), "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostTotal");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("url", FrmSaleCostDetail.class.getSimpleName());
                    url.putParam("ym", tbDateFrom.getYearMonth());
                    return url.getUrl();
                }));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("单据日期"), "tb_date_"));

                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(blockStyle2.getTBLinkField(Lang.as("单据编号"), "tb_no_").row());

                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                block31.slot0(blockStyle.getRowString(Lang.as("单序"), "it_"));
                // The description becomes a link to the product cost summary, and any spec is
                // appended after a space as plain text outside the link.
                block31.slot1(blockStyle2.getCustomString("", "part_code_", () -> {
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("FrmPartCostTotal")
                            .put("partCode", dataOut.getString("part_code_"))
                            .put("url", FrmSaleCostDetail.class.getSimpleName())
                            .put("ym", tbDateFrom.getYearMonth())
                            .build().getUrl());
                    a.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? a.toString() + " " + dataOut.getString("Spec_") : a.toString();
                }));

                VuiBlock2101 block41 = new VuiBlock2101(chunk);
                block41.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                block41.slot1(blockStyle.getRowNumber(Lang.as("数量"), "num_"));

                VuiBlock2101 block51 = new VuiBlock2101(chunk);
                block51.slot0(blockStyle.getRowNumber(Lang.as("单据单价"), "inup_"));
                block51.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));

                VuiBlock2101 block61 = new VuiBlock2101(chunk);
                block61.slot0(blockStyle.getRowNumber(Lang.as("销售成本单价"), "lastup_"));
                block61.slot1(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));
                // Shows the raw profitRate double followed by "%", without the two-decimal
                // formatting the grid applies.
                block7.slot1(blockStyle2.getCustomRowString(Lang.as("毛利率"), "amount_", () -> dataOut.getDouble("profitRate") + "%"));

            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                // Opens each grid row with a row-number column that also carries the totals row.
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(style2.getString(Lang.as("单据日期"), "tb_date_", 6).align(AlginEnum.center));
                grid.addBlock(style3.getCustomString(Lang.as("单据编号"), "tb_no_", () -> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), ""), 6));
                grid.addBlock(style2.getString(Lang.as("单序"), "it_", 2).align(AlginEnum.center));
                grid.addBlock(style2.getString(Lang.as("客户简称"), "CusName", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostTotal")
                            .putParam("cusCode", dataOut.getString("obj_code_"))
                            .putParam("url", FrmSaleCostDetail.class.getSimpleName())
                            .putParam("ym", tbDateFrom.getYearMonth());
                    return url.getUrl();
                }).align(AlginEnum.center));
                grid.addBlock(style3.getCustomString(Lang.as("品名规格"), "part_code_", () -> {
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("FrmPartCostTotal")
                            .put("partCode", dataOut.getString("part_code_"))
                            .put("url", this.getClass().getSimpleName())
                            .put("ym", tbDateFrom.getYearMonth())
                            .build().getUrl());
                    a.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? a.toString() + " " + dataOut.getString("Spec_") : a.toString();
                }, 12, AlginEnum.left.name()));
                grid.addBlock(style2.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                // The column total comes from numTotal in the dataset head. The callback shows
                // each cell as an absolute value with two decimals, so a quantity of -3 displays
                // as 3.00.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("数量"), "num_", 5).sum(dataOut.head().getDouble("numTotal")))
                        .onCallback("_value", () -> {
                            return new DecimalFormat("0.00").format((Math.abs(dataOut.getDouble("num_"))));
                        });
                grid.addBlock(FinanceTools2.getNumber(Lang.as("单据单价"), "inup_", 5));
                // The totals for this and the following cost columns are read from matching *Total
                // fields in the dataset head rather than being summed on the page.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 5).sum(dataOut.head().getDouble("BCAmountTotal")));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本单价"), "lastup_", 5));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 5).sum(dataOut.head().getDouble("amountTotal")));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("预期成本"), "expectAmount", 5).sum(dataOut.head().getDouble("expectAmountTotal")));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("预期差值"), "expectDiff", 5).sum(dataOut.head().getDouble("expectDiffTotal")));
                // Profit is given no head total here, unlike the columns above it.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 5).sum());
                grid.addBlock(style3.getCustomString(Lang.as("毛利率"), "profitRate", () ->
                        new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3, AlginEnum.right.name()));

                // Each grid template receives the config icon under templateConfigImg before the
                // saved grid configuration is loaded.
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", this.imageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }
            // Phones have no grid totals row, so the toolbar shows totals instead. Quantity, sales
            // and cost totals come from the dataset head, while profit is summed here over the
            // returned rows with SumRecord.
            if (isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("profit");
                sum.run();

                // 统计信息
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("销售数量合计"))
                        .setValue(dataOut.head().getDouble("numTotal"));
                new StrongItem(section2).setName(Lang.as("销售金额合计"))
                        .setValue(dataOut.head().getDouble("BCAmountTotal"));
                new StrongItem(section2).setName(Lang.as("销售成本金额合计"))
                        .setValue(dataOut.head().getDouble("amountTotal"));
                new StrongItem(section2).setName(Lang.as("毛利合计"))
                        .setValue(sum.getDouble("profit"));
            }

            // 导出Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key of this search so that
            // exportList can reproduce the same result set as a spreadsheet.
            section3.addUrl()
                    .setSite("FrmSaleCostDetail.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, using the export endpoint that the link above
     * points to.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleCostDetail", "FrmSaleCostDetail.exportList");
    }

    /**
     * Sends every function id to the default dispatcher, which maps ids such as exportList to
     * methods on this form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
