/*
 * Builds the stock cost detail report page. It fills a DataRow with search criteria from the
 * request: cost year-month, document number, brand, class, warehouse and document type. It sends
 * that row to the stock-cost detail search service and shows the result as stacked cards on phones
 * or as a grid with totals elsewhere. The search form is bound to a MemoryBuffer keyed by
 * BufferType.getUserForm, the user code and the class name, and a "msg" value kept there is shown
 * once and then cleared. The warehouse choices come from a second service call made while the form
 * is built. An Excel link carries the search service's id and export key, and exportList then
 * queues the export.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.AlignEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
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
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.common.trade.other.CostTools;

/**
 * Prototype scope makes the Spring container create a new instance each time this form is
 * requested from it, so the injected fields and request state are not shared between uses.
 */
@Webform(module = "McProduceCost", name = "存货成本明细表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-10")
public class FrmStockCostDetail extends CustomForm {
    /**
     * Used only on the non-phone path, where every grid template gets its icon under
     * "templateConfigImg".
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Runs in a fixed order: page chrome and help text, then the search form, then the service
     * call, then the device-specific view, and last the one-time buffered message; a failed
     * service call stops after the message is set.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The back link is added only when the caller passed a non-empty "url" parameter.
        String srcUrl = getRequest().getParameter("url");
        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, Lang.as("返回上级页面"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看存货成本明细记录"));
        section1.addLine(Lang.as("成本计算按照设置的存货成本年月进行计算"));

        // Try-with-resources closes the buffer on every exit from the block, including the early
        // return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmStockCostDetail.class.getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            // 定义查询条件
            DataRow current = new DataRow();
            // The default cost period is one month before today, so in January it rolls back to
            // December of the prior year.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Default value 500 sent with the search; the product search button block is built
            // with this field name.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmStockCostDetail.class.getSimpleName());
            search.dataRow(current);
            // Optional filters start hidden on phones and become selectable on other clients,
            // which also get a separate "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmStockCostDetail.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmStockCostDetail.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // 商品搜索
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("商品搜索"), "part_code_"), "maxRecord"));
            // 成本年月
            search.addBlock(style.getString(Lang.as("成本年月"), "ym_")
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM")
                    .dialog(new String[]{DialogConfig.showYMDialog()}).required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // 收发单号
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            // 品牌
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true))
                    .display(display);
            // 类别
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(new String[]{DialogConfig.showProductClassDialog()}).readonly(true))
                    .display(display);

            // 仓别列表
            Map<String, String> cwCodeMap = new LinkedHashMap<>();
            // The first list entry has an empty code and the label for all warehouses;
            // LinkedHashMap keeps the service's order after it, and a repeated code overwrites the
            // name while keeping its first position.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                cwCodeMap.put(list.getCode(), list.getName());
            }

            search.addBlock(style.getString(Lang.as("仓别查询"), "cw_code_").toMap(cwCodeMap))
                    .display(display);
            search.addBlock(style.getString(Lang.as("单据类别"), "tb_")
                    .toMap(CostTools.tbMap()))
                    .display(display);

            // Config is loaded and strict mode turned off before readAll copies request values
            // into current, which is then passed as it stands to the service.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrStockCost.searchDetail.callLocal(this, current);
            // On failure the page shows only the service message, with no export link and no
            // result view.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 导出Excel
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link passes the search service id and its export key, so exportList can
            // rebuild the same result set.
            section.addUrl()
                    .setSite("FrmStockCostDetail.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // The phone view lays out each record as a chunk of labelled rows instead of grid
            // columns.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkCommonStyle.getTBLinkField(Lang.as("单据编号："), "tb_no_", "it_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("成本年月"), "ym_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkCommonStyle.getCustomRowString(Lang.as("类别"), "class", () -> {
                    // Evaluated per record as the dataset cursor moves. The class parts are joined
                    // with hyphens down to the deepest non-empty level: Class1_ "A", Class2_ "B"
                    // and an empty Class3_ give "A-B". A set Class3_ always prints all three
                    // parts, even when Class2_ is empty ("A--C").
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));

                var block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber(Lang.as("入库数量"), "inNum_"));
                block6.slot1(chunkStyle.getRowNumber(Lang.as("出库数量"), "outNum_"));

                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("成本单价"), "cost_inup_"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("入库成本金额"), "inAmount_"));

                var block8 = new VuiBlock1101(chunk);
                block8.slot0(chunkStyle.getRowNumber(Lang.as("出库成本金额"), "outAmount_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(FinanceTools2.getIt().sum());
                grid.addBlock(style2.getString(Lang.as("成本年月"), "ym_", 3).align(AlginEnum.center));
                // The document number cell is a link built from both the number and "it_".
                grid.addBlock(style3.getCustomString(Lang.as("单据编号"), "tb_no_", () -> {
                    return FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_"));
                }, 6));//关联单据编号
                grid.addBlock(style2.getString(Lang.as("品牌"), "Brand_", 5));
                grid.addBlock(style3.getCustomString(Lang.as("类别"), "partClass", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }, 5, AlignEnum.Left.name()));//类别
                grid.addBlock(style3.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));//品名规格
                grid.addBlock(style2.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(style2.getNumber(Lang.as("成本单价"), "cost_inup_", 5)
                        .align(AlginEnum.right));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("入库数量"), "inNum_", 5).sum());
                // The inbound and outbound amount footers take their totals from the dataset head
                // ("inAmountTotal", "outAmountTotal"), while the quantity columns sum their own
                // rows.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("入库成本金额"), "inAmount_", 5)
                        .sum(dataOut.head().getDouble("inAmountTotal")));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("出库数量"), "outNum_", 5).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("出库成本金额"), "outAmount_", 5)
                        .sum(dataOut.head().getDouble("outAmountTotal")));

                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // 手机端，汇总数据
            if (isPhone()) {
                // Phone totals split the records by sign: a record with inNum_ above zero counts
                // as inbound, any other as outbound. Both amounts come from cost_amount_, not from
                // inAmount_ or outAmount_. For example, inNum_ 0, outNum_ 5 and cost_amount_ 50
                // add 5 to sumOutNum and 50 to sumOutAmount.
                double sumInNum = 0, sumOutNum = 0, sumInAmount = 0, sumOutAmount = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    if (dataOut.getDouble("inNum_") > 0) {
                        sumInNum += dataOut.getDouble("inNum_");
                        sumInAmount += dataOut.getDouble("cost_amount_");
                    } else {
                        sumOutNum += dataOut.getDouble("outNum_");
                        sumOutAmount += dataOut.getDouble("cost_amount_");
                    }
                }

                // The four totals are shown as a "数据合计" line section in the toolbar, not inside
                // the card list.
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));

                new StrongItem(new UIComponent(section2)).setName(Lang.as("入库数量")).setValue(sumInNum);
                new StrongItem(new UIComponent(section2)).setName(Lang.as("出库数量")).setValue(sumOutNum);
                new StrongItem(new UIComponent(section2)).setName(Lang.as("入库金额")).setValue(sumInAmount);
                new StrongItem(new UIComponent(section2)).setName(Lang.as("出库金额")).setValue(sumOutAmount);
            }

            // A message left in the buffer is shown once and then blanked, so it does not appear
            // again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name. The service id and export key come from the
     * link parameters added in execute.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmStockCostDetail.class.getSimpleName(),
                "FrmStockCostDetail.exportList");
    }

    // 获取所有仓别查询
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        // Builds the warehouse choice list for the search form. The "all warehouses" entry goes
        // first, and each record from the warehouse-list service follows in service order.
        List<CWCode_Recoder> items = new ArrayList<>();

        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);

        // 仓别查询
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        // A failed lookup throws WorkingException, which leaves execute before the search runs.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // The warehouse code fills both the code and the display name of each entry.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // An entry is marked selected only when the service returns an empty code, and then
            // always as selected, since the entry's code is that same empty string.
            if ("".equals(ds.getString("CWCode_")))
                item.setSelected("".equals(item.getCode()));

            items.add(item);
        }
        return items;
    }

    /**
     * Passes the function id straight to the inherited default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
