/*
 * Builds a per-salesperson report of sales quantity, sales amount, cost, gross profit and margin
 * for one cost month, with an Excel export. execute first copies any salesCode and ym request
 * parameters into a per-user memory buffer. It then reopens the same buffer so the search form
 * shows those values, and reads the form into a DataRow that is passed to the
 * SvrProSalesStatistics.searchSales service. The result is drawn as stacked chunks on phones or as
 * a configurable grid elsewhere. Links to the customer and detail reports carry the salesperson
 * code, the month and a return url.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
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

/**
 * Prototype scope gives each Spring lookup its own form instance, so request state held by
 * CustomForm is not shared between requests.
 */
@Webform(module = "McProduceCost", name = "业务销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmBusinessCostProduceTotal extends CustomForm {
    /**
     * Looks up the salesperson's display name when a code arrives as a request parameter.
     */
    @Autowired
    private UserList userList;

    /**
     * Returns the page with its toolbar help, search form, result view and export link; a failing
     * service call only sets a page message and the page is still built.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按业务人员查看商品的销售成本汇总及毛利"));

        // Both buffer blocks use the same buffer type, user code and form name, so values written
        // here are the ones the search form reads in the second block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmBusinessCostProduceTotal")) {
            // Set when another report links here, such as a drill-down; gives the header a back
            // link to that page.
            var srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
            }
            // The name is stored beside the code under SalesCode__name so the read-only code/name
            // field can show both without a lookup.
            var salesCode = getRequest().getParameter("salesCode");
            if (Utils.isNotEmpty(salesCode)) {
                buff.setValue("SalesCode_", salesCode);
                buff.setValue("SalesCode__name", userList.getName(salesCode));
            }
            var ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmBusinessCostProduceTotal")) {
            var current = new DataRow();
            // Defaults the cost month to the month before today, e.g. from month 5 to month 4;
            // buffered or submitted values replace it.
            current.setValue("YM_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Caps the rows the service returns unless the search form supplies another value.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmBusinessCostProduceTotal.class.getSimpleName());
            search.dataRow(current);
            // Phones keep the salesperson field hidden by default and use their own template id,
            // so phone and PC layouts are configured separately.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // The month is required, so the service always receives a year-month in YM_.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                            .getDate(Lang.as("成本年月"), "YM_")
                            .setKind(DatetimeKindEnum.YearMonth)
                            .required(true),
                    "maxRecord"));

            // Read-only, so the salesperson can only be set through the salesman dialog or the
            // buffered parameter.
            search.addBlock(style
                    .getCodeName(Lang.as("业务人员"), "SalesCode_",
                            new String[]{DialogConfig.showsalesmanDialog()})
                    .readonly(true)).display(display);
            // 加载自定义字段配置
            search.loadConfig(this);
            // Must run before the service call, because current is the only input the service
            // receives.
            search.strict(false);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrProSalesStatistics.searchSales
                    .callLocal(this, current);
            // On failure the message is shown and the possibly empty dataOut is still rendered
            // below.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }

            // Read after readAll, so the drill-down links carry the month that was actually
            // searched, not the default.
            var ym = current.getString("YM_");
            var dataOut = svr.dataOut();
            // The lambdas below read dataOut's current row when each row is rendered, so each link
            // uses that row's salesperson code.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(chunkStyle.getUserField("", "sales_code_", "sales_name_"));
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("salesCode", dataOut.getString("sales_code_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmBusinessCostProduceTotal.class.getSimpleName());
                    return url.getUrl();
                }).text(Lang.as("明细")));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "num_"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // Shows the service's raw value with a percent sign; unlike the grid, no rounding
                // is applied.
                block5.slot0(chunkStyle.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> {
                    return dataOut.getDouble("profitRate") + "%";
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonStyle = new SsrGridStyleCommon();
                // The sum() columns in the grid produce the grid's total row; the phone path
                // builds its totals separately below.
                grid.addBlock(FinanceTools2.getIt().sum());

                // Opens the user's profile in a new tab; a row without a salesperson code gets no
                // link.
                grid.addBlock(gridStyle.getString(Lang.as("业务人员"), "sales_name_", 4).url(() -> {
                    String userCode = dataOut.getString("sales_code_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    return url.getUrl();
                }));

                // Drills into the per-customer report for this salesperson and month, passing this
                // form's name so that report can link back.
                grid.addBlock(gridStyle.getNumber(Lang.as("客户数量"), "cus_num_", 4)
                        .align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmCusCostProduceTotal.class.getSimpleName())
                            .putParam("salesCode", dataOut.getString("sales_code_"))
                            .putParam("url", this.getClass().getSimpleName())
                            .putParam("ym", ym);
                    return url.getUrl();
                }));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                // Formats to two decimals, e.g. 12.5 becomes "12.50%".
                grid.addBlock(commonStyle.getCustomString(Lang.as("毛利率"), "profitRate",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%",
                        3, AlginEnum.right.name()));
                // Returns anchor HTML, not a plain url, so the cell shows a clickable "明细" link to
                // the sales detail report.
                grid.addBlock(commonStyle.getCustomString(Lang.as("查看"), "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("salesCode", dataOut.getString("sales_code_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmBusinessCostProduceTotal.class.getSimpleName());
                    return new UIA(null).setHref(url.getUrl()).setText(Lang.as("明细")).toString();
                }, 2));
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                // Gives every grid template the icon used by its layout-configuration control
                // before the saved column config is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // Phones have no grid footer, so this totals num_, BCAmount, amount_ and profit and
            // appends them as a row labelled 合计; cus_num_ and profitRate are not totalled, so that
            // row carries no margin value.
            if (getClient().isPhone()) {
                final var sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                DataRow data = dataOut.append().current();
                data.setValue("sales_name_", Lang.as("合计"));
                sum.getFieldsMap().forEach((k, v) -> dataOut.setValue(k, v));
            }
            // The export link carries the service id and export key so that exportList can produce
            // the same result set as the page.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("FrmBusinessCostProduceTotal.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    // 导出
    public IPage exportList() throws WorkingException {
        // Queues the Excel export under this form's name and its exportList entry point rather
        // than building the file in this request.
        return new ExportExcelQueue(this).export("FrmBusinessCostProduceTotal", "FrmBusinessCostProduceTotal.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Sends every function id through the default dispatch, which is how the exportList url
        // reaches its method.
        return super.callDefault(funcId);
    }
}
