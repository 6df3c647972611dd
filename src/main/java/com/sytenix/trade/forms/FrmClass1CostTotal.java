/*
 * Builds a report of sales quantity, sales amount, cost, gross profit and margin grouped by
 * product class for one cost month. execute first copies the URL's "class" and "ym" parameters
 * into a per-user form buffer, then reopens a buffer with the same key so the search form starts
 * from those values. It reads the search into a row and passes that row to the searchClass1
 * finance service. The returned dataset is shown as scrolling cards on phones or as a paged grid
 * with column sums elsewhere, and each row links to FrmSaleCostDetail. An export link carries the
 * service id and export key to exportList.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
 * 大类成本汇总表
 */
@Webform(module = "McTradeCost", name = "类别销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmClass1CostTotal extends CustomForm {

    /**
     * Supplies the template-config icon that the desktop grid puts into each of its templates; the
     * phone branch does not use it.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按商品类别查看商品的销售成本汇总及毛利"));

        // This buffer is opened only to record URL parameters. The second buffer below uses the
        // same type, user code and form name and is handed to the search form, so a link with
        // class and ym preselects the search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClass1CostTotal")) {
            String srcUrl = this.getRequest().getParameter("url");
            // A caller passes its own form name as url, and that name becomes a back menu;
            // FrmSaleCostDetail links below pass this form's name the same way.
            if (Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
            }
            //地址栏取入参
            String class1 = this.getRequest().getParameter("class");
            // Values are written only when present, so a bare visit keeps whatever class and month
            // the user last had in the buffer.
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("Class_", class1);
            }
            String ym = this.getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClass1CostTotal")) {

            // The current year-month is only a default: search.readAll below may replace YM_ from
            // the buffer or request before the service sees it.
            DataRow current = new DataRow();
            current.setValue("YM_", new FastDate().getYearMonth());
            /*
             * 搜索
             */
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmClass1CostTotal.class.getSimpleName());
            search.dataRow(current);
            // Phones hide the class field by default and use the plain template id; other clients
            // switch to 选择显示 and the "_pc" template, so the two layouts are configured separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getDate(Lang.as("成本年月"), "YM_").setKind(DatetimeKindEnum.YearMonth).required(true)));

            // The class field is read-only and filled through the product-class dialog, so a value
            // comes from that dialog or from the buffer.
            search.addBlock(style.getString(Lang.as("商品类别"), "Class_").dialog(new String[]{DialogConfig.showProductClassDialog()}).readonly(true)).display(display);
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            /*
             * 查询大类别的汇总
             */
            ServiceSign svr = FinanceServices.SvrTradeSalesStatistics.searchClass1.callLocal(this, current);
            // A failed call only shows its message; rendering continues with whatever dataOut
            // holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }
            // Read after readAll, so the detail links carry the searched month, not necessarily
            // the default one.
            String ym = current.getString("YM_");
            DataSet dataOut = svr.dataOut();
            // 显示到网页上
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                //  手机版使用瀑布流
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The card list loads 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                //区块
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The lambda reads dataOut's current row while rendering and joins only the filled
                // class levels with hyphens: Class1_ "A", Class2_ "B" and an empty Class3_ give
                // "A-B"; Class1_ alone gives "A".
                block1.slot1(blockStyle2.getCustomString("", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    // Only Class1_ and the month go to the detail page, plus this form's name as
                    // url so that page can link back.
                    url.putParam("class1", dataOut.getString("Class1_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmClass1CostTotal.class.getSimpleName());
                    return url.getUrl();
                }).text(Lang.as("明细")));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "num_"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle2.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> {
                    // On phones the rate is shown as the raw double plus "%", without the
                    // two-decimal formatting the grid applies.
                    return dataOut.getDouble("profitRate") + "%";
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());

                // The desktop grid uses page flipping instead of the phone's scrolling pages.
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(FinanceTools2.getIt().sum());
                // The same label rule as the phone cards: the deepest filled class level decides
                // how many parts are joined.
                grid.addBlock(style3.getCustomString(Lang.as("类别"), "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return dataOut.getString("Class1_");
                    }
                }, 6));

                // Each numeric column is marked with sum(), so the grid shows the column totals
                // that the phone branch builds by hand below.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());

                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                grid.addBlock(style3.getCustomString(Lang.as("毛利率"), "profitRate", () -> {
                    // Formats to two decimals before adding "%", for example 12.5 becomes
                    // "12.50%".
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                grid.addBlock(style3.getCustomString(Lang.as("查看"), "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("class1", dataOut.getString("Class1_"));
                    url.putParam("ym", ym);
                    url.putParam("url", this.getClass().getSimpleName());
                    // Builds the link as an HTML anchor string, because the custom column returns
                    // text rather than a component.
                    return new UIA(null).setHref(url.getUrl()).setText(Lang.as("明细")).toString();
                }, 2));

                // 模板设置图片
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // 设置模板
                grid.loadConfig(this);
            }
            // Phone cards have no sum row, so SumRecord totals the four amount fields over the
            // whole dataOut and shows them in the toolbar.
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
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of this service call, so exportList
            // works from the same query.
            section3.addUrl().setSite("FrmClass1CostTotal.exportList").setName(Lang.as("导出到Excel")).
                    putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name, with the route of this
        // method.
        return new ExportExcelQueue(this).export("FrmClass1CostTotal", "FrmClass1CostTotal.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches every function id through the base class's default handling, which is how
        // exportList and execute are reached.
        return super.callDefault(funcId);
    }
}
