/*
 * Builds a report page of work-in-process cost totals for one cost month, shown per department and
 * process. execute fills a search form from defaults, saved config and the request. It passes the
 * form's data row to the finance service's searchTotal call. The returned data set is drawn as
 * stacked blocks on phones or as a grid with column sums on other clients. The call's id and
 * export key go onto the toolbar's Excel link, which exportList serves through the export queue; a
 * failed call ends the page with only the service message.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope gives each lookup of this Spring bean a fresh form instance, so per-request
 * state such as the page and buffer is not shared; opening it needs the acc.product.cost
 * permission.
 */
@Webform(module = "McProduceCost", name = "在制成本汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmStockPartTotal extends CustomForm {

    /**
     * Supplies the template-config icon that the PC grid puts into each of its templates.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The help section hangs off the same toolbar that later also gets the export link.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看每个部门的在制成本的汇总记录"));
        
        // The buffer is keyed on the user code and this form's name and is handed to the search
        // form; try-with-resources closes it when the page is built, also on the early return
        // after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartTotal")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmStockPartTotal").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The default cost month is the previous month in yyyyMM form, e.g. a current month of
            // January gives December of the prior year; it is set before loadConfig and readAll,
            // which run later and can replace it.
            search.dataRow().setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // The month field is required and must be six digits to match the pattern; the helper
            // wraps it with a search button that also takes the maxRecord field.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                style.getDate(Lang.as("成本年月"), "ym_")
                .setKind(DatetimeKindEnum.YearMonth)
                .pattern("\\d{4}\\d{2}")
                .placeholder("yyyyMM")
                .required(true), "maxRecord"));
            // Phones hide the process field by default and use the plain template, while other
            // clients may show it on demand and use the _pc template; the department field is
            // forced visible on both.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "dept_code_", new String[]{DialogConfig.showDepartmentDialog()})).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName(Lang.as("制程名称"), "proc_code_", new String[]{DialogConfig.showBOMProcessDialogDialog()})).display(display);

            // The 500-row cap is set before the saved config and the request are read.
            search.dataRow().setValue("maxRecord", 500);
            search.loadConfig(this);
            // Values read here from the request come last, so they decide what the service
            // receives.
            search.readAll(getRequest(), "submit");

            // The whole search row, with ym_, department, process and maxRecord, is the service
            // input.
            ServiceSign svr = FinanceServices.SvrStockPart.searchTotal.callLocal(this, search.dataRow());

            // On failure the page carries only the message: no result view and no export link are
            // added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            	return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The phone layout shows each record as a card of two-slot rows closed by a one-slot
            // row; it uses a different field set from the PC grid, such as part, order number and
            // unit prices.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("成本年月"), "ym_"));
                // The order-number field links through tb_no_ and uses it_ alongside it.
                block2.slot1(chunkCommonStyle.getTBLinkField(Lang.as("订单单号"), "tb_no_", "it_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("预计生产数量"), "make_num_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("期初金额"), "init_amount_"));
                block4.slot1(chunkStyle.getRowNumber(Lang.as("本期材料金额"), "amount_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("本期工费金额"), "work_amount_"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("本期制费金额"), "make_amount_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber(Lang.as("期末金额"), "end_amount_"));
                block6.slot1(chunkStyle.getRowNumber(Lang.as("本期入库数量"), "in_num_"));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber(Lang.as("本期入库金额"), "in_amount_"));
                block7.slot1(chunkStyle.getRowNumber(Lang.as("累计入库数量"), "total_num_"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                // finish_ is shown as a label picked by its index in this list: 0, 1 and 2 map to
                // not finished, finished and closed.
                block8.slot0(chunkStyle.getRowNumber(Lang.as("结案状态"), "finish_").toList(new String[] { Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案")}));
                block8.slot1(chunkStyle.getRowNumber(Lang.as("期初单价"), "init_inup_"));

                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                block9.slot0(chunkStyle.getRowNumber(Lang.as("入库单价"), "in_inup_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                // The first column is the row sequence with a sum footer, three units wide.
                grid.addBlock(FinanceTools2.getIt().sum().width(3));
                
                grid.addBlock(gridStyle.getString(Lang.as("成本年月"), "ym_", 5).align(AlginEnum.center));
                grid.addBlock(gridStyle.getString(Lang.as("部门名称"), "dept_name_", 12));
                grid.addBlock(gridStyle.getString(Lang.as("制程名称"), "proc_name_", 5).align(AlginEnum.center));

                // Sixteen money columns follow in four groups: opening, transferred in,
                // transferred out and closing. Each group is split into material, labor,
                // manufacturing and other cost, and each column gets a sum footer.
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初材料"), "init_material_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初人工"), "init_labor_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初制费"), "init_make_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期初其他费用"), "init_other_cost_", 8).sum());

                grid.addBlock(FinanceTools2.getNumber(Lang.as("转入材料"), "in_material_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转入人工"), "in_labor_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转入制费"), "in_make_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转入其他费用"), "in_other_cost_", 8).sum());

                grid.addBlock(FinanceTools2.getNumber(Lang.as("转出材料"), "out_material_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转出人工"), "out_labor_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转出制费"), "out_make_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("转出其他费用"), "out_other_cost_", 8).sum());

                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末材料"), "end_material_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末人工"), "end_labor_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末制费"), "end_make_cost_", 8).sum());
                grid.addBlock(FinanceTools2.getNumber(Lang.as("期末其他费用"), "end_other_cost_", 8).sum());

                // Link to the department detail report for the current row
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("操作"), "", () -> {
                    // The lambda reads dataOut as it renders each cell, so the link carries that
                    // row's month, department code and department name; the url parameter names
                    // this form as the caller, and the link opens in a new window.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmStockPartDetail");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("dept_code_", dataOut.getString("dept_code_"));
                    url.putParam("dept_code__name", dataOut.getString("dept_name_"));
                    url.putParam("url", getClass().getSimpleName());
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("明细"));
                }, 6));
                // Every grid template gets the config icon under templateConfigImg before the
                // saved grid config is applied.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // The export link is added for both layouts and carries this call's service id and
            // export key, so the export ties to the same search.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl()
                    .setSite("FrmStockPartTotal.exportList")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, with this method's path as the export source;
     * a WorkingException from the queue goes straight to the caller.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmStockPartTotal", "FrmStockPartTotal.exportList");
    }

    /**
     * No function ids of its own are handled here; every id goes to the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
