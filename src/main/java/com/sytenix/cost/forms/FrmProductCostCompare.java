/*
 * Builds a report page comparing the standard and actual production cost of production orders
 * within a year-month range. A search form is filled with default months, loaded with user
 * settings and then with request values. Its data row is then passed to the local cost-compare
 * search service. The resulting dataset is shown as stacked cards on phones or as a summed grid
 * otherwise. The whole layout is built inside one try-with-resources block, so the user's memory
 * buffer stays open until rendering setup ends.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceItField;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form under the management-report menu and guarded by the cost permission;
 * prototype scope gives each lookup its own instance, so per-request state on the form is not
 * shared.
 */
@Webform(module = "McProduceCost", name = "生产成本比较表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmProductCostCompare extends CustomForm {
    /**
     * Supplies the icon that is attached to every grid template at the end of the desktop branch.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Order matters here: the search form must read the request before the service call, because
     * the service receives the same data row the form fills.
     */
    @Override
    public IPage execute() {
        // 创建视图
        UICustomPage page = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);
        // Help text shown in the toolbar describing what the report lists.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询生产订单的标准成本和实际成本差异值"));
        // 读取用户自定义配置
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusExpenseReport")) {
            // 查询条件窗口
            VuiForm search = new VuiForm(page.getContent());
            // Binds the search form to the per-user buffer opened above; the buffer is closed when
            // the try block exits.
            search.buffer(buff);
            // Both bounds default to the current year-month, so a first visit with no request
            // values searches a one-month range, such as from and to the same month.
            DataRow searchCurrent = new DataRow();
            searchCurrent.setValue("ym_from_", new FastDate().getYearMonth());
            searchCurrent.setValue("ym_end_", new FastDate().getYearMonth());
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));
            // The base template id serves phones; on other clients it is replaced by the _pc
            // variant on the next line.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Both month fields are required and use a year-month picker with yyyyMM as the
            // placeholder.
            search.addBlock(style.getDatetime(Lang.as("起始年月"), "ym_from_")
                    .setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").required(true)).fixed(search);
            search.addBlock(style.getDatetime(Lang.as("截止年月"), "ym_end_")
                    .setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").required(true)).fixed(search);
            search.addBlock(style.getString(Lang.as("订单单号"), "tb_no_"));
            search.addBlock(style.getCodeName(Lang.as("商品搜索"), "part_code_", new String[]{DialogConfig.showProductDialog()}))
                    .display(ViewDisplay.强制显示.ordinal());
            // Read-only, so the department code can only be filled through the department dialog.
            search.addBlock(style.getCodeName(Lang.as("部门查询"), "dept_code_", new String[]{"showDepartmentDialog"})
                    .readonly(true));
            // Saved user configuration is applied first; readAll then copies submitted values over
            // the defaults in searchCurrent.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");


            // searchCurrent now holds the defaults overlaid with request values and is sent as the
            // service's input row.
            ServiceSign svr = FinanceServices.SvrProductCostCompare.search.callLocal(this, searchCurrent);
            // On failure the page returns with the service message and only the search form; no
            // result view is built.
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get card-style chunks; every other client gets the grid below.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                //序号
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString(Lang.as("部门名称"), "dept_name_"));
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                // The order number is rendered per row through a lambda that builds a link from
                // the current row's tb_no_ and tb_it_ fields.
                block21.slot0(chunkCommonStyle.getCustomRowString(Lang.as("订单编号"), "tb_no_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "tb_no_", "tb_it_")));
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkCommonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "descSpec", "part_code_"));
                VuiBlock2101 block41 = new VuiBlock2101(chunk);
                block41.slot0(chunkStyle.getString(Lang.as("单位"), "unit_"));
                block41.slot1(chunkStyle.getNumber(Lang.as("生产数量"), "num_"));
                // The three-slot blocks group standard price, standard amount and actual amount,
                // then the three difference figures.
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(chunkStyle.getNumber(Lang.as("标准单价"), "standard_cost_"));
                block5.slot1(chunkStyle.getNumber(Lang.as("标准成本金额"), "standard_cost_amount_"));
                block5.slot2(chunkStyle.getNumber(Lang.as("实际成本"), "reality_cost_amount_"));
                VuiBlock3201 block6 = new VuiBlock3201(chunk);
                block6.slot0(chunkStyle.getNumber(Lang.as("差异单价"), "difference_price_"));
                block6.slot1(chunkStyle.getNumber(Lang.as("差异金额"), "difference_amount_"));
                block6.slot2(chunkStyle.getNumber(Lang.as("差异率"), "difference_rate_"));
            } else {
                // Desktop grid; the template id is the class name joined directly to execute_grid.
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                //序号
                grid.addBlock(new FinanceItField().sum().width(3)).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("部门名称"), "dept_name_", 4));
                // The lambda reads the dataset's current row at render time, so each cell links
                // using that row's tb_no_ and it_.
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("单据编号"), "tb_no_", () -> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_")), 6));
                grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, Lang.as("品名规格"), "part_code_"));
                grid.addBlock(gridStyle.getString(Lang.as("单位"), "unit_", 4));
                // Only quantity and amount columns call sum(); unit prices and the rate have no
                // sum() call.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("生产数量"), "num_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("标准单价"), "standard_cost_", 6));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("标准成本金额"), "standard_cost_amount_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("实际单价"), "reality_cost_", 6));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("实际成本金额"), "reality_cost_amount_", 6).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("差异单价"), "difference_price_", 6));
                grid.addBlock(FinanceTools2.getNumber(Lang.as("差异金额"), "difference_amount_", 6).sum());
                // 差异率超过 10% 时以红色粗体显示
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("差异率"), "difference_rate_", () -> {
                    // The rate is treated as a percentage value already, so only a percent sign is
                    // appended.
                    double differenceRate = dataOut.getDouble("difference_rate_");
                    String text = "";
                    // Strictly greater than 10: a rate of 12.5 renders as red bold 12.50%, while
                    // exactly 10 renders plainly as 10.00%, and any negative rate such as -15 is
                    // never highlighted.
                    if (differenceRate > 10d) {
                        text = String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", differenceRate));
                    } else {
                        text = Utils.formatFloat("0.00", differenceRate) + "%";
                    }
                    return text;
                }, 6)).option("align", AlginEnum.right.name());
                // Every grid template receives the template-config icon before the user's saved
                // grid configuration is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // Called after all columns are added, so saved user settings are applied to the
                // full column set.
                grid.loadConfig(this);
            }
        }
        return page;
    }

    /**
     * Dispatches named function calls to the base form's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
