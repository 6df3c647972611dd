/*
 * Builds a per-customer report of sales cost and gross profit for one cost month. execute first
 * copies any customer, salesperson and month request parameters into a per-user form buffer. It
 * then reopens that buffer to drive a search form and calls the local sales statistics service
 * with the form's data row. The result is shown as scrolling cards on a phone or as a paged
 * desktop grid with sum columns. Rows link to the customer record, a salesperson cost page and a
 * sale cost detail page. The toolbar's Excel link is served by exportList.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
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
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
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
 * Prototype scope gives every request its own instance, so the autowired fields and the page built
 * in execute are never shared between requests.
 */
@Webform(module = "McTradeCost", name = "客户销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmCusCostTotal extends CustomForm {
    /**
     * Turns a salesperson code from the request into the display name stored beside it in the
     * buffer.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the icon written into every desktop grid template under templateConfigImg.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按月查看客户的销售成本汇总及毛利"));

        // Both try blocks open the buffer with the same user code and form key, so the values
        // written here are the ones the search form below reads through buffer(buff).
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostTotal")) {
            String srcUrl = getRequest().getParameter("url");
            // A url parameter means the user came from another page: a back link is added and the
            // buffer is cleared before the new parameters are written, so filters from an earlier
            // visit do not leak in.
            if (Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
                buff.clear();
            }

            //客户
            {
                var cusCode = getRequest().getParameter("cusCode");
                if (Utils.isNotEmpty(cusCode)) {
                    // Each code key has a "__name" companion holding the text the code-name field
                    // shows; if no customer matches, the code is still stored but no name is set.
                    buff.setValue("cusCode_", cusCode);
                    EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                            .ifPresent(t -> buff.setValue("cusCode__name", t.getShortName_()));
                }
            }

            //业务人员
            {
                var salesCode = getRequest().getParameter("salesCode");
                if (Utils.isNotEmpty(salesCode)) {
                    buff.setValue("SalesCode_", salesCode);
                    buff.setValue("SalesCode__name", userList.getName(salesCode));
                }
            }

            //年月
            {
                var ym = getRequest().getParameter("ym");
                if (Utils.isNotEmpty(ym)) {
                    // The month is stored exactly as received; no format check happens here.
                    buff.setValue("YM_", ym);
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostTotal")) {
            // 查询条件
            var dataIn = new DataRow();
            // The current year-month is the default for YM_ in the search row.
            dataIn.setValue("YM_", new FastDate().getYearMonth());

            var search = new VuiForm(jspPage.getContent());
            search.action(FrmCusCostTotal.class.getSimpleName());
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            {//参数设置
                var formStyle = search.defaultStyle();
                var extendStyle = new SsrFormStyleExtends();
                // The month picker is required and is wrapped with the custom search button.
                search.addBlock(extendStyle.getCustomSearchButton(
                        formStyle.getDate(Lang.as("成本年月"), "YM_").setKind(DatetimeKindEnum.YearMonth).required(true)));
                // Customer and salesperson fields are read-only, so codes come from their dialogs;
                // the customer field is always shown, the salesperson field only when chosen.
                search.addBlock(formStyle.getCodeName(Lang.as("客户搜索"), "cusCode_", DialogConfig.showCusDialog()).readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());
                search.addBlock(formStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog()).readonly(true))
                        .display(ViewDisplay.选择显示.ordinal());
            }
            search.loadConfig(this);
            // Configuration is loaded first, then request values are read into the form, and
            // search.dataRow() is what the service receives.
            search.readAll(this.getRequest(), "submit");

            var svr = FinanceServices.SvrTradeSalesStatistics.searchCus.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Salesperson links use this submitted month, while detail links read YM_ from dataIn.
            var ym = search.dataRow().getString("YM_");
            var dataOut = svr.dataOut();
            // Phone clients get cards and a toolbar totals line; other clients get a grid whose
            // number columns carry their own sums.
            if (getClient().isPhone()) {
                //=============手机版=====================
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                // Cards are loaded 50 records per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var blockStyle = chunk.defaultStyle();
                var blockStyle2 = new SsrChunkStyleCommon();
                {// 第一行
                    var block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());
                    // The supplier reads obj_code_ and CusName from dataOut's current record, so
                    // each link matches whichever record is current when that card renders.
                    block.slot1(blockStyle2.getCustomRowString(Lang.as("客户简称"), "CusName", () -> {
                        var url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("obj_code_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("CusName"));
                    }));
                    block.slot2(blockStyle.getOpera(() -> {
                        var url = new UrlRecord();
                        url.setSite("FrmSaleCostDetail");
                        url.putParam("cusCode", dataOut.getString("obj_code_"));
                        url.putParam("ym", dataIn.getString("YM_"));
                        // Passing this page's simple name as url lets the detail page offer a back
                        // link, which in turn clears this page's buffer on return.
                        url.putParam("url", FrmCusCostTotal.class.getSimpleName());
                        return url.getUrl();
                    }).text(Lang.as("明细")));
                }
                {//业务人员
                    var block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("业务人员"), "sales_name_").url(() -> UrlRecord.builder("FrmBusinessCostTotal")
                            .put("salesCode", dataOut.getString("sales_code_"))
                            .put("url", FrmCusCostTotal.class.getSimpleName())
                            .put("ym", ym).build().getUrl())
                    );
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("销售数量"), "num_"));
                    block.slot1(blockStyle.getRowString(Lang.as("销售金额"), "BCAmount"));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                    block.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));
                }
                {//毛利率
                    var block = new VuiBlock1101(chunk);
                    // The phone shows the raw double, so 12.5 renders as "12.5%", while the
                    // desktop grid formats the same value as "12.50%".
                    block.slot0(blockStyle2.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> dataOut.getDouble("profitRate") + "%"));
                }
            } else {
                //=============电脑版=====================
                // 页面主体
                var grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                //样式
                var style2 = grid.defaultStyle();
                var style3 = new SsrGridStyleCommon();
                //提供一套统计样式
                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(style2.getString(Lang.as("客户简称"), "CusName", 4).url(() -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                // The salesperson link carries sales_code_, this page's name for returning, and
                // the submitted month.
                grid.addBlock(style2.getString(Lang.as("业务人员"), "sales_name_", 4).url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmBusinessCostTotal")
                            .putParam("salesCode", dataOut.getString("sales_code_"))
                            .putParam("url", this.getClass().getSimpleName())
                            .putParam("ym", ym);
                    return url.getUrl();
                }));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                grid.addBlock(style3.getCustomString(Lang.as("毛利率"), "profitRate", () -> {
                    // DecimalFormat("0.00") always shows two decimals, e.g. 8 becomes "8.00%"; a
                    // new formatter is made on every call.
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                grid.addBlock(style3.getCustomString(Lang.as("查看"), "detail", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("ym", dataIn.getString("YM_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    // The anchor is built with no parent and turned into an HTML string for the
                    // cell.
                    return new UIA(null).setHref(url.getUrl()).setText(Lang.as("明细")).toString();
                }, 2));

                // Every template entry gets the configuration icon before the grid loads its saved
                // configuration.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));

                grid.loadConfig(this);
            }
            //统计
            if (isPhone()) {
                var sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                var section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName(Lang.as("销售数量合计")).setValue(sum.getDouble("num_"));
                new StrongItem(section2).setName(Lang.as("销售金额合计")).setValue(sum.getDouble("BCAmount"));
                new StrongItem(section2).setName(Lang.as("销售成本金额合计")).setValue(sum.getDouble("amount_"));
                new StrongItem(section2).setName(Lang.as("毛利合计")).setValue(sum.getDouble("profit"));
            }
            var section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key from this query, so the export
            // repeats the same search.
            section3.addUrl().setSite("FrmCusCostTotal.exportList").setName(Lang.as("导出到Excel")).putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Queues the Excel export under this form's key; the service and exportKey parameters come
        // from the toolbar link built in execute.
        return new ExportExcelQueue(this).export("FrmCusCostTotal", "FrmCusCostTotal.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids such as exportList are dispatched by the parent's default handling.
        return super.callDefault(funcId);
    }
}
