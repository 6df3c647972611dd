/*
 * Builds a monthly inventory cost summary report. execute reads a year-month and optional brand,
 * class and variance-band filters, passes them to the cost-total search service, and shows each
 * product row either as a card list on phones or as a paged grid with column totals otherwise.
 * Links on the toolbar and footer lead to costCalculate, createAC and exportList on this same
 * form, and each takes the year-month from the request parameter "ym". costCalculate and createAC
 * report their outcome by writing "msg" into a per-user memory buffer and redirecting back here.
 * execute shows that message once and then blanks it.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceItField;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McTradeCost", name = "存货成本汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmCostTotal extends CustomForm {
    /**
     * Supplies the template-configuration icon that execute puts into each grid template. Only the
     * non-phone branch reads it.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * The page is assembled in a fixed order: help text, search form, service call, phone or grid
     * layout, footer and toolbar links, and finally the pending buffer message. The try block
     * closes the memory buffer once the page is built.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看当前成本汇总，了解每个产品进出库产生的成本金额"));
        section.addLine(Lang.as("成本差异率=（期末单价-期初单价）/期初单价"));
        // The buffer key uses the class's simple name, which is "FrmCostTotal". costCalculate and
        // createAC open their buffers with that literal string, so the "msg" values they write are
        // the ones read at the end of this method. Renaming the class would break that link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmInitCost.js");
            // 执行查询
            var dataIn = new DataRow();
            // The year-month defaults to the current month, for example "202403", before the form
            // is bound to dataIn. The form therefore starts with a value for its required field.
            dataIn.setValue("ym_", new Datetime().getYearMonth());

            //搜索条件
            var form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.dataRow(dataIn);
            form.action(this.getClass().getSimpleName());
            // On phones the optional filter blocks start hidden and the search template is the
            // plain one. Elsewhere they become selectable and the "_pc" template is used. The
            // year-month block ignores showStyle and is always forced visible.
            int showStyle = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                showStyle = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            //默认样式
            var defaultStyle = form.defaultStyle();

            //自定义按钮
            var button = new SsrFormStyleExtends().getCustomSearchButton(defaultStyle.getString(Lang.as("商品搜索"), "part_code_"));
            form.addBlock(button);

            //成本年月
            var ymBlock = defaultStyle.getString(Lang.as("成本年月"), "ym_");
            // The pattern accepts exactly six digits, such as "202403", and rejects "2024-03" or
            // "20243". The field is required and is picked through the year-month dialog.
            ymBlock.pattern("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()).required(true);
            form.addBlock(ymBlock).display(ViewDisplay.强制显示.ordinal());


            //商品品牌
            var brandBlock = defaultStyle.getString(Lang.as("商品品牌"), "Brand_");
            // Brand and product class are readonly and can only be filled from their dialogs, not
            // typed in.
            brandBlock.dialog(DialogConfig.showBrandDialog()).readonly(true);
            form.addBlock(brandBlock).display(showStyle);

            //商品类别
            var typeBlock = defaultStyle.getString(Lang.as("商品类别"), "partClass");
            typeBlock.dialog(DialogConfig.showProductClassDialog()).readonly(true);
            form.addBlock(typeBlock).display(showStyle);

            //差异范围
            Map<String, String> kvs = new LinkedHashMap<>();
            // The empty key stands for "all", meaning no variance filter. The keys "0", "1" and
            // "2" are what reach the service as variance_rate_. The LinkedHashMap keeps the
            // options in insertion order in the dropdown.
            kvs.put("", Lang.as("全部"));
            kvs.put("0", "0~10%");
            kvs.put("1", "11~30%");
            kvs.put("2", "30~100%");
            var varianceBlock = defaultStyle.getString(Lang.as("差异范围"), "variance_rate_");
            varianceBlock.toMap(kvs);
            form.addBlock(varianceBlock).display(showStyle);

            // The saved form configuration is loaded before the request is read. readAll with the
            // "submit" marker then fills dataIn from the posted or buffered search values.
            form.loadConfig(this);
            form.strict(false);
            form.readAll(getRequest(), "submit");

            // Called only after readAll, so the entered year-month and filters are in dataIn when
            // the search runs. The returned service object also supplies the id and export key
            // used by the Excel link further down.
            var svr = FinanceServices.SvrCostTotal.search.callLocal(this, dataIn);

            // On failure only the search form and the error are shown. The buffered-message step
            // at the end is skipped, so any pending "msg" stays in the buffer until a later
            // successful load.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            //判断设备是否是移动端
            if (getClient().isPhone()) {
                // On phones each result row becomes a card, built from slot blocks that are filled
                // in display order.
                var circle = new VuiChunk(jspPage.getContent());
                circle.dataSet(dataOut);
                circle.strict(false);

                var iPage = new ScrollMutiPage();
                // The scrolling pager loads 50 rows at a time.
                iPage.setPageSize(50);
                circle.setPage(iPage);

                var chunkStyle = circle.defaultStyle();// 默认样式
                var chunkCommonStyle = new SsrChunkStyleCommon();
                var block31 = new VuiBlock3101(circle);
                block31.slot0(chunkStyle.getIt());
                //品名规格带链接
                var block1 = chunkCommonStyle.getDescSpecField(dataOut, "part_code_");
                block1.hideTitle();
                block31.slot1(block1);
                // The lambda runs per rendered row and reads dataOut's current record. Each
                // "detail" link therefore carries that row's ym_ and part_code_ to FrmShiftCost.
                var block2 = chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmShiftCost");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("part_code_", dataOut.getString("part_code_"));
                    return url.getUrl();
                });
                //操作显示明细
                block2.text(Lang.as("明细"));
                block31.slot2(block2);

                var block211 = new VuiBlock2101(circle);
                //成本年月
                block211.slot0(chunkStyle.getRowString(Lang.as("成本年月"), "ym_"));
                //品牌
                block211.slot1(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));

                var block12 = new VuiBlock1101(circle);
                //分类
                var classBlock = chunkCommonStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    String class1 = dataOut.getString("Class1_");
                    String class2 = dataOut.getString("Class2_");
                    String class3 = dataOut.getString("Class3_");
                    if (Utils.isNotEmpty(class3)) {
                        return String.format("%s-%s-%s", class1, class2, class3);
                    } else if (Utils.isNotEmpty(class2)) {
                        return String.format("%s-%s", class1, class2);
                    } else {
                        return class1;
                    }
                });
                block12.slot0(classBlock);

                // Each VuiBlock2201 below pairs two values of one movement type, a quantity with
                // its amount, or two related figures. Their order is the card's top-to-bottom
                // order.
                var block212 = new VuiBlock2201(circle);
                //单位
                block212.slot0(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                //期初库存
                block212.slot1(chunkStyle.getNumber(Lang.as("期初库存"), "init_stock_"));

                var block213 = new VuiBlock2201(circle);
                //期初单价
                block213.slot0(chunkStyle.getNumber(Lang.as("期初单价"), "init_inup_"));
                //期初金额
                block213.slot1(chunkStyle.getNumber(Lang.as("期初金额"), "init_amount_"));

                var block214 = new VuiBlock2201(circle);
                //进货数量
                block214.slot0(chunkStyle.getNumber(Lang.as("进货数量"), "num_AB_"));
                //进货金额
                block214.slot1(chunkStyle.getNumber(Lang.as("进货金额"), "amount_AB_"));

                var block215 = new VuiBlock2201(circle);
                //销售数量
                block215.slot0(chunkStyle.getNumber(Lang.as("销售数量"), "num_BC_"));
                //销售成本金额
                block215.slot1(chunkStyle.getNumber(Lang.as("销售成本金额"), "amount_BC_"));

                var block216 = new VuiBlock2201(circle);
                //零售数量
                block216.slot0(chunkStyle.getNumber(Lang.as("零售数量"), "num_BE_"));
                //零售成本金额
                block216.slot1(chunkStyle.getNumber(Lang.as("零售成本金额"), "amount_BE_"));

                // The returns blocks read cost_amount_ fields, not the amount_ fields the other
                // movement types use.
                var block217 = new VuiBlock2201(circle);
                //进货退回数量
                block217.slot0(chunkStyle.getNumber(Lang.as("进货退回数量"), "num_BG_"));
                //进货退回成本金额
                block217.slot1(chunkStyle.getNumber(Lang.as("进货退回成本金额"), "cost_amount_BG_"));

                var block218 = new VuiBlock2201(circle);
                //销售退回数量
                block218.slot0(chunkStyle.getNumber(Lang.as("销售退回数量"), "num_AG_"));
                //销售退回成本金额
                block218.slot1(chunkStyle.getNumber(Lang.as("销售退回成本金额"), "cost_amount_AG_"));

                var block219 = new VuiBlock2201(circle);
                //零售退回数量
                block219.slot0(chunkStyle.getNumber(Lang.as("零售退回数量"), "num_AI_"));
                //零售退回成本金额
                block219.slot1(chunkStyle.getNumber(Lang.as("零售退回成本金额"), "cost_amount_AI_"));

                var block220 = new VuiBlock2201(circle);
                //其他入库数量
                block220.slot0(chunkStyle.getNumber(Lang.as("其他入库数量"), "num_AO_"));
                //其他入库金额
                block220.slot1(chunkStyle.getNumber(Lang.as("其他入库金额"), "amount_AO_"));

                var block221 = new VuiBlock2201(circle);
                //其他出库数量
                block221.slot0(chunkStyle.getNumber(Lang.as("其他出库数量"), "num_BO_"));
                //其他出库金额
                block221.slot1(chunkStyle.getNumber(Lang.as("其他出库金额"), "amount_BO_"));

                var block222 = new VuiBlock2201(circle);
                //盘盈亏数
                block222.slot0(chunkStyle.getNumber(Lang.as("盘盈亏数"), "num_AE_"));
                //盘盈亏额
                block222.slot1(chunkStyle.getNumber(Lang.as("盘盈亏额"), "amount_AE_"));

                var block223 = new VuiBlock2201(circle);
                //报损数量
                block223.slot0(chunkStyle.getNumber(Lang.as("报损数量"), "num_BR_"));
                //报损金额
                block223.slot1(chunkStyle.getNumber(Lang.as("报损金额"), "amount_BR_"));

                var block224 = new VuiBlock2201(circle);
                //拆装数量
                block224.slot0(chunkStyle.getNumber(Lang.as("拆装数量"), "num_AL_"));
                //拆装金额
                block224.slot1(chunkStyle.getNumber(Lang.as("拆装金额"), "amount_AL_"));

                var block225 = new VuiBlock2201(circle);
                //调拨数量
                block225.slot0(chunkStyle.getNumber(Lang.as("调拨数量"), "num_AH_"));
                //调拨金额
                block225.slot1(chunkStyle.getNumber(Lang.as("调拨金额"), "amount_AH_"));


                var block226 = new VuiBlock2201(circle);
                //调整金额
                block226.slot0(chunkStyle.getNumber(Lang.as("调整金额"), "adjust_amount_"));
                //期末库存
                block226.slot1(chunkStyle.getNumber(Lang.as("期末库存"), "stock_"));

                var block227 = new VuiBlock2201(circle);
                //期末单价
                block227.slot0(chunkStyle.getNumber(Lang.as("期末单价"), "inup_"));
                //期末金额
                block227.slot1(chunkStyle.getNumber(Lang.as("期末金额"), "amount_"));

                var block228 = new VuiBlock2201(circle);
                //人工成本
                block228.slot0(chunkStyle.getNumber(Lang.as("人工成本"), "work_amount_"));
                //费用成本
                block228.slot1(chunkStyle.getNumber(Lang.as("费用成本"), "charge_amount_"));

                var block229 = new VuiBlock2201(circle);
                //其他成本
                block229.slot0(chunkStyle.getNumber(Lang.as("其他成本"), "other_amount_"));
                //成本差异率
                var rateBlock = chunkCommonStyle.getCustomString(Lang.as("成本差异率"), "cost_variance_rate_", () -> {
                    return Utils.formatFloat("0.00", dataOut.getDouble("cost_variance_rate_")) + "%";
                });
                block229.slot1(rateBlock);
            } else {
                // The grid uses flip paging and a template id built from the class name plus
                // "execute_grid". The dataSet is bound before any columns are added.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                var iPage = new FlipMutiPage();
                grid.setPage(iPage);
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();// 默认样式
                var gridCommonStyle = new SsrGridStyleCommon();

                // The leading column is added with sum() and display(0). Its visibility, like that
                // of the other display(0) blocks, then depends on the display setting.
                grid.addBlock(new FinanceItField().sum().width(3)).display(0);

                //成本年月
                grid.addBlock(gridStyle.getString(Lang.as("成本年月"), "ym_", 5, AlginEnum.center.name()));
                //品牌
                grid.addBlock(gridStyle.getString(Lang.as("品牌"), "Brand_", 5));
                //分类
                var classBlock = gridCommonStyle.getCustomString(Lang.as("类别"), "class", () -> {
                    String class1 = dataOut.getString("Class1_");
                    String class2 = dataOut.getString("Class2_");
                    String class3 = dataOut.getString("Class3_");
                    if (Utils.isNotEmpty(class3)) {
                        return String.format("%s-%s-%s", class1, class2, class3);
                    } else if (Utils.isNotEmpty(class2)) {
                        return String.format("%s-%s", class1, class2);
                    } else {
                        return class1;
                    }
                }, 12);
                grid.addBlock(classBlock);
                //品名规格
                var descSpecBlock = gridCommonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_");
                // Most numeric columns that follow are built through
                // FinanceTools2.getNumber(...).sum(), so they get a total. The opening and closing
                // unit prices (init_inup_, inup_) are built from gridStyle without sum() and only
                // right-aligned, so they have no total.
                grid.addBlock(descSpecBlock);
                //单位
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "Unit_", 4, AlginEnum.center.name()));
                //期初库存
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初库存"), "init_stock_", 6).sum());
                //期初单价
                grid.addBlock(gridStyle.getNumber(Lang.as("期初单价"), "init_inup_", 6).align(AlginEnum.right));
                //期初金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初金额"), "init_amount_", 6).sum());
                //进货数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("进货数量"), "num_AB_", 6).sum());
                //进货金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("进货金额"), "amount_AB_", 6).sum());
                //销售数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售数量"), "num_BC_", 6).sum());
                //销售成本金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售成本金额"), "amount_BC_", 6).sum());
                //零售数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("零售数量"), "num_BE_", 6).sum());
                //零售成本金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("零售成本金额"), "amount_BE_", 6).sum());
                //进货退回数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("进货退回数量"), "num_BG_", 6).sum());
                //进货退回成本金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("进货退回成本金额"), "cost_amount_BG_", 6).sum());
                //销售退回数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售退回数量"), "num_AG_", 6).sum());
                //销售退回成本金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("销售退回成本金额"), "cost_amount_AG_", 6).sum());
                //零售退回数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("零售退回数量"), "num_AI_", 6).sum());
                //零售退回成本金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("零售退回成本金额"), "cost_amount_AI_", 6).sum());
                //其他入库数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他入库数量"), "num_AO_", 6).sum());
                //其他入库金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他入库金额"), "amount_AO_", 6).sum());
                //其他出库数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他出库数量"), "num_BO_", 6).sum());
                //其他出库金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他出库金额"), "amount_BO_", 6).sum());
                //盘盈亏数
                grid.addBlock(FinanceTools2.getNumber(Lang.as("盘盈亏数"), "num_AE_", 6).sum());
                //盘盈亏额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("盘盈亏额"), "amount_AE_", 6).sum());
                //报损数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("报损数量"), "num_BR_", 6).sum());
                //报损金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("报损金额"), "amount_BR_", 6).sum());
                //拆装数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("拆装数量"), "num_AL_", 6).sum());
                //拆装金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("拆装金额"), "amount_AL_", 6).sum());
                //调拨数量
                grid.addBlock(FinanceTools2.getNumber(Lang.as("调拨数量"), "num_AH_", 6).sum());
                //调拨金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("调拨金额"), "amount_AH_", 6).sum());
                //人工成本
                grid.addBlock(FinanceTools2.getNumber(Lang.as("人工成本"), "work_amount_", 6).sum());
                //费用成本
                grid.addBlock(FinanceTools2.getNumber(Lang.as("费用成本"), "charge_amount_", 6).sum());
                //其他成本
                grid.addBlock(FinanceTools2.getNumber(Lang.as("其他成本"), "other_amount_", 6).sum());
                //调整金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("调整金额"), "adjust_amount_", 6).sum());
                //期末库存
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末库存"), "stock_", 6).sum());
                //期末单价
                grid.addBlock(gridStyle.getNumber(Lang.as("期末单价"), "inup_", 6).align(AlginEnum.right));
                //期末金额
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末金额"), "amount_", 6).sum());

                //成本差异率
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("成本差异率"), "cost_variance_rate_", () -> {
                    // Picks the highlight band from the rate. Any rate below 11 is plain, for
                    // example 10.5 gives "10.50%", and negative rates land here too. A rate from
                    // 11 up to but not including 30 gets a yellow, bold em tag, for example 25
                    // gives "25.00%". A rate of 30 or more gets red bold text. In the format
                    // strings, "%%" produces the literal percent sign after the number.
                    double rate = dataOut.getDouble("cost_variance_rate_");
                    String value = "";
                    if (rate < 11) {
                        value = Utils.formatFloat("0.00", rate) + "%";// 0~10%
                    } else if (rate > 10 && rate < 30) {
                        value = String.format("<em style='background-color:yellow;font-weight: bold'>%s%%</em>",
                                Utils.formatFloat("0.00", rate));// 11~30%，背景色黄色、加粗
                    } else if (rate >= 30) {
                        value = String.format("<em style='color:red;font-weight: bold'>%s%%</em>",
                                Utils.formatFloat("0.00", rate));// 30%以上，字体色红色、加粗
                    }
                    return value;
                }, 6)).option("align", AlginEnum.right.name());

                //操作
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("操作"), "opera", () -> {
                    // Unlike the phone card, the grid link also passes the url parameter with this
                    // form's simple name, besides ym_ and part_code_.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmShiftCost");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("part_code_", dataOut.getString("part_code_"));
                    url.putParam("url", FrmCostTotal.class.getSimpleName());
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("明细"));
                }, 3)).display(0);

                //模板配置图标
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }

            // 计算底部页签
            UIFooter footer = jspPage.getFooter();
            // The recalculate button calls costCalculate with the year-month under the parameter
            // "ym", not "ym_", because that is the name costCalculate reads.
            String site = UrlRecord.builder("FrmCostTotal.costCalculate")
                    .put("ym", dataIn.getString("ym_"))
                    .build().getUrl();
            footer.addButton(Lang.as("重新计算"),
                    site);
            UISheetUrl section2 = new UISheetUrl(toolbar);

            // The toolbar link depends on the result head. If acc_no_ is set, it opens the
            // accounting book. If acc_no_ is empty and wait_to_acc_ is true, it opens the pending
            // source-voucher list. Otherwise it offers createAC to generate those vouchers.
            if (Utils.isEmpty(dataOut.head().getString("acc_no_"))) {
                //如果报表中会计凭证为空，判断是否已经生成待做凭证
                if (dataOut.head().getBoolean("wait_to_acc_")) {
                    //已经生成待做过账凭证，跳转到对应的“来源凭证单”
                    String tb = TBType.FT.name();
                    // The source document number is the FT type name followed by the year-month,
                    // so ym_ "202403" gives "FT" + "202403". The date range passed alongside runs
                    // from the first to the last day of that month, via toMonthBof and toMonthEof.
                    String tbNo = tb + dataIn.getString("ym_");
                    Datetime date = new Datetime(dataIn.getString("ym_"));
                    String accSourceUrl = FinanceTools2.FrmSourceRecordsUrl(tb, tbNo, date.toMonthBof().toFastDate(),
                            date.toMonthEof().toFastDate()).getUrl();
                    section2.addUrl().setName(Lang.as("查看待抛转凭证"))
                            .setSite(accSourceUrl)
                            .setTarget("_blank");
                } else {
                    //生成待做过账凭证
                    section2.addUrl().setName(Lang.as("生成待抛转凭证"))
                            .setSite("FrmCostTotal.createAC")
                            .putParam("ym", dataIn.getString("ym_"));
                }
            } else {
                // 查看会计凭证
                section2.addUrl().setName(Lang.as("查看会计凭证")).setSite("TFrmAccBook.modify")
                        .putParam("tbNo", String.format("%s-1", dataOut.head().getString("acc_no_")))
                        .setTarget("TFrmAccBook.modify");
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the search service id and its export key. exportList can
            // then queue an export of the query that produced this page.
            section3.addUrl().setSite("FrmCostTotal.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 显示缓存中的提示消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then blanked in the buffer, so a page refresh does not
            // show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * 导出执行方法
     *
     * @return 导出下载连接
     * @throws WorkingException e
     */
    public IPage exportList() throws WorkingException {
        // Hands the export to the Excel export queue under this form's name and export action, and
        // returns whatever page that queue produces.
        return new ExportExcelQueue(this).export("FrmCostTotal", "FrmCostTotal.exportList");
    }

    /**
     * 成本重新计算执行方法
     */
    public IPage costCalculate() {
        // Reads "ym", the parameter set by the footer button in execute. The buffer opened on the
        // next line uses the same key as execute's, so the messages written here are shown on the
        // redirected page.
        String ym = getRequest().getParameter("ym");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCostTotal")) {
            // An empty year-month makes no service call. The user is sent back with an error
            // message instead.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本计算年月不允许为空"));
                return new RedirectPage(this, "FrmCostTotal");
            }
            var dataIn = new DataRow();
            dataIn.setValue("ym_", ym);
            // Either outcome writes a message and redirects to the report. The success text only
            // confirms the recalculation was submitted, and the report page is not refreshed with
            // new figures here.
            var svr = FinanceServices.SvrCostTotal.costCalculate.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("系统正在进行重新计算成本，处理完成后发送消息告诉您"));
            }
            return new RedirectPage(this, "FrmCostTotal");
        }

    }

    /**
     * 生成待做凭证
     */
    public IPage createAC() {
        // Reads "ym", the parameter set by the toolbar link that execute shows when neither an
        // accounting voucher nor pending vouchers exist.
        String ym = getRequest().getParameter("ym");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCostTotal")) {
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("年月不允许为空"));
                return new RedirectPage(this, "FrmCostTotal");
            }
            var dataIn = new DataRow();
            dataIn.setValue("ym_", ym);
            // On failure the service's message is buffered. On success a fixed confirmation is
            // buffered. Both paths redirect to the report, where execute then sees wait_to_acc_ or
            // acc_no_ and links to the new vouchers.
            var svr = FinanceServices.SvrCostTotal.createAC.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCostTotal");
            }

            buff.setValue("msg", Lang.as("生成待抛转凭证成功！"));
            return new RedirectPage(this, "FrmCostTotal");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Passes every function code on to the base class's default handling unchanged.
        return super.callDefault(funcCode);
    }
}
