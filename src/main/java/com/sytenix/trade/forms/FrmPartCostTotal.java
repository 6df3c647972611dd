/*
 * Builds the part gross-profit report page. A search form takes the cost month, a part search text
 * and a brand picked from a dialog, the form's row goes to a local call of
 * SvrTradeSalesStatistics.searchPart, and the returned rows appear as scrolling cards on phones or
 * as a paged grid elsewhere, followed by an Excel export link. Url parameters are written into the
 * per-user buffer named FrmPartCostTotal, which the search form binds afterwards. Render-time
 * lambdas read the current record of dataOut, and the export link hands the call's service id and
 * export key to exportList.
 */
package com.sytenix.trade.forms;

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

/**
 * Monthly sales cost and gross profit by part, from the moving-cost rows; prototype scope gives each
 * request its own form instance.
 */
@Webform(module = "McTradeCost", name = "商品销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmPartCostTotal extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // Everything added to the toolbar comes from this method: the help text, the phone totals
        // and the export link.
        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 帮助内容
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("按商品查看当月的销售成本汇总及毛利"));
        }
        // The url parameters are written into the same user-form buffer that the search form reads
        // below, so a link from another page preselects its part and month. This block closes
        // before the form's buffer is opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartCostTotal")) {
            // 根据url参数进行对应数据项的寄存
            String srcUrl = getRequest().getParameter("url");
            // Only a caller that passes url gets a 返回上级页面 entry. A page opened directly has none.
            if (Utils.isNotEmpty(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, Lang.as("返回上级页面"));
            }

            String partCode = getRequest().getParameter("partCode");
            // A missing or empty partCode writes nothing, so the part filter kept from an earlier
            // visit stays in the buffer.
            if (Utils.isNotEmpty(partCode)) {
                buff.setValue("part_code_", partCode);
            }
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }
        // open memory buffer
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartCostTotal")) {
            // 定义查询条件及查询结果
            DataRow current = new DataRow();
            // The current year-month is the default for the required YM_ field. Buffered or
            // submitted values read by the form may replace it.
            current.setValue("YM_", new Datetime().getYearMonth());
            {// 条件搜索项
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.action(FrmPartCostTotal.class.getSimpleName());
                search.dataRow(current);

                // On phone the filter fields start hidden. On PC they are optionally shown and use
                // its own template.
                int display = ViewDisplay.默认隐藏.ordinal();
                // The phone template id is set first and is overwritten on PC.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault style = search.defaultStyle();
                // YM_ is picked as a year-month, sits beside the search button and cannot be left
                // empty.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getDate(Lang.as("成本年月"), "YM_")
                             .setKind(DatetimeKindEnum.YearMonth)
                             .required(true)));
                // Only the part and brand blocks take the display mode. The month is shown on
                // every client.
                search.addBlock(style.getString(Lang.as("商品搜索"), "part_code_")).display(display);
                // Brand_ is read-only, so a brand can be set only through the brand dialog and not
                // typed in.
                search.addBlock(style
                        .getString(Lang.as("商品品牌"), "Brand_")
                        .dialog(new String[] { DialogConfig.showBrandDialog() })
                        .readonly(true)).display(display);
                // Called after all three blocks are added, so the stored config applies to each of
                // them.
                search.loadConfig(this);

                // Fills current from the request before the service call below reads it, so the
                // month, part and brand reach the search.
                search.strict(false).readAll(getRequest(), "submit");
            }
            // 调用后台服务
            ServiceSign svr = new ServiceSign("SvrTradeSalesStatistics.searchPart").callLocal(this, current);
            // On failure only the message is shown. Rendering continues with the dataOut the call
            // returned.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }
            // 结果展示
            String ym = current.getString("YM_");
            // Captured by the lambdas below, which read the record dataOut is on when each row is
            // drawn.
            final DataSet dataOut = svr.dataOut();

            // Phones get cards in scroll pages of 50 rows, with the part description in the header
            // slot and a 明细 link.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString("", "Desc_"));
                // 查看
                block1.slot2(blockStyle
                        .getOpera(() -> {
                            // 跳转去销售毛利明细页面
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmSaleCostDetail");
                            // Evaluated when the row is rendered, so it takes the part from the
                            // record dataOut is currently on.
                            url.putParam("partCode", dataOut.getString("part_code_"));
                            // ym comes from current after the form read and is the same for every
                            // row. partCode follows the record.
                            url.putParam("ym", ym);
                            // 用于返回本网页
                            url.putParam("url", FrmPartCostTotal.class.getSimpleName());
                            return url.getUrl();
                        })
                        .text(Lang.as("明细")));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // 销售数量
                block3.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "num_"));
                // 销售金额
                block3.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "BCAmount"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // 销售成本金额
                block4.slot0(blockStyle.getRowNumber(Lang.as("销售成本金额"), "amount_"));
                // 毛利
                block4.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "profit"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // 毛利率
                block5.slot0(blockStyle2.getCustomRowString(Lang.as("毛利率"), "profitRate", () -> {
                    // Appends a percent sign to the raw value without rounding or scaling, so 8.5
                    // shows as 8.5%.
                    return dataOut.getDouble("profitRate") + "%";
                }));
            } else {
                // 获取图标配置方案
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);

                // 查询结果
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // Paging by flip pages on PC, in contrast to the phone's scroll pages.
                grid.setPage(new FlipMutiPage());

                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                // The first column and the four number columns are summed by the grid itself,
                // which is why the toolbar totals below exist only for phones.
                grid.addBlock(FinanceTools2.getIt().sum());
                // 品名规格
                grid.addBlock(style3.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                // 单位
                grid.addBlock(style2.getString(Lang.as("单位"), "Unit_", 2, AlginEnum.center.name()));
                // 销售数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_", 3).sum());
                // 销售金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售金额"), "BCAmount", 3).sum());
                // 销售成本金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_", 3).sum());
                // 毛利
                grid.addBlock(FinanceTools2.getNumber(Lang.as("毛利"), "profit", 3).sum());
                // 毛利率
                grid.addBlock(style3.getCustomString(Lang.as("毛利率"), "profitRate", () -> {
                    // Two-decimal format: 8.567 becomes 8.57%. The service value is treated as a
                    // percentage already.
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));

                // 明细
                grid.addBlock(style3.getCustomString(Lang.as("查看"), "detail", () -> {
                    // 跳转去销售毛利明细页面
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("ym", ym);
                    // 用于返回本网页
                    url.putParam("url", this.getClass().getSimpleName());

                    // The anchor markup string is the cell content, linking to FrmSaleCostDetail
                    // with this row's part and the month.
                    return new UIA(null).setHref(url.getUrl()).setText(Lang.as("明细")).toString();
                }, 2));

                // Puts the template-config icon on each grid template before the stored config is
                // loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Sums num_, BCAmount, amount_ and profit over dataOut for the phone toolbar.
            // profitRate is not summed because rates do not add: rows at 20% and 30% do not make
            // 50%.
            if (isPhone()) {
                // 合计
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();

                UISheetLine section = new UISheetLine(toolbar);
                // 销售数量合计
                new StrongItem(section).setName(Lang.as("销售数量合计")).setValue(sum.getDouble("num_"));
                // 销售金额合计
                new StrongItem(section).setName(Lang.as("销售金额合计")).setValue(sum.getDouble("BCAmount"));

                // 销售成本金额合计
                new StrongItem(section).setName(Lang.as("销售成本金额合计")).setValue((sum.getDouble("amount_")));
                // 毛利合计
                new StrongItem(section).setName(Lang.as("毛利合计")).setValue((sum.getDouble("profit")));
            }
            // The export link is built unconditionally after the call, so it holds that call's
            // service id and export key even when the call failed.
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // 导出时需要传递查询所用服务的标识及导出Key
            section.addUrl()
                .setSite("FrmPartCostTotal.exportList")
                .setName(Lang.as("导出到Excel"))
                .putParam("service", svr.id())
                .putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    /**
     * Reached through the "FrmPartCostTotal.exportList" site set in the export link.
     */
    public IPage exportList() throws WorkingException {
        // Passes this form's name and the exportList function name to ExportExcelQueue. The
        // service and exportKey values come from the link built in execute.
        return new ExportExcelQueue(this).export(FrmPartCostTotal.class.getSimpleName(),
                FrmPartCostTotal.class.getSimpleName() + ".exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Any function id goes straight to the base class default dispatch.
        return super.callDefault(funcId);
    }
}
