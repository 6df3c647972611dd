/*
 * Shows one product's standard cost broken down along its bill of materials, and exports that
 * breakdown to Excel. execute sends a bare visit to the TFrmProductCost page. expandBOM reads
 * partCode and ym from the request, calls the local expandBOM finance service and renders the
 * returned rows in a grid with summed cost columns and an export link. export checks the same two
 * parameters and queues an Excel export that points back at expandBOM. Both methods open the same
 * per-user buffer, and export uses its "msg" value to pass validation errors to the page it
 * redirects to.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceItField;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "McProduceCost", name = "产品标准成本", group = MenuGroupEnum.日常操作)
@Permission("make.base.data")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TWebStandardCost extends CustomForm {

    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() {
        // Without partCode and ym there is nothing to expand, so the default entry goes to the
        // maintenance page instead.
        return new RedirectPage(this, "TFrmProductCost");
    }

    public IPage expandBOM() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebStandardCost.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProductCost", Lang.as("标准成本维护"));
        header.setPageTitle(Lang.as("标准成本明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 标题帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("获取产品BOM详细列表"));

        // The buffer key deliberately matches the one in export, so a "msg" written there is read
        // by this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebStandardCost.class.getSimpleName() + ".expandBOM")) {
            String partCode = getRequest().getParameter("partCode");
            String ym = getRequest().getParameter("ym");

            // 判断商品编号和成本年月是否为空
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                // Any pending message in the buffer is cleared here, so it cannot reappear on a
                // later visit.
                buff.setValue("msg", "");
                return jspPage;
            }

            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                buff.setValue("msg", "");
                return jspPage;
            }

            // The service gets the part code and cost month as PartCode_ and YM_. On failure, its
            // message is shown and no grid or export link is built.
            ServiceSign svr = FinanceServices.SvrProductCost.expandBOM.callLocal(this,
                    DataRow.of("PartCode_", partCode, "YM_", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                buff.setValue("msg", "");
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.templateId(this.getClass().getSimpleName() + "execute_grid");

            grid.dataSet(dataOut);
            SsrGridStyleDefault style = grid.defaultStyle();
            SsrGridStyleCommon style2 = new SsrGridStyleCommon();

            grid.addBlock(new FinanceItField().sum().width(3)).display(0);

            grid.addBlock(style2.getCustomString(Lang.as("料品类别"), "bom_level_", () -> {
                // The supplier lambda reads bom_level_ from dataOut's current row. Level 0 shows
                // as "非制成品" and 1 through 9 as a numbered level, so 2 gives "2阶制成品". Any negative
                // value or any value of 10 or more shows "阶次异常".
                int bomLevel = dataOut.getInt("bom_level_");
                if (bomLevel == 0)
                    return Lang.as("非制成品");
                if (bomLevel > 0 && bomLevel < 10)
                    return String.format(Lang.as("%s阶制成品"), bomLevel);
                else
                    return Lang.as("阶次异常");
            }, 4));
            grid.addBlock(style2.getDescSpecField(dataOut, Lang.as("品名规格"), "material_code_"));
            grid.addBlock(style.getString(Lang.as("单位"), "Unit_", 3).align(AlginEnum.center));
            grid.addBlock(style.getString(Lang.as("制程名称"), "proc_name_", 3).align(AlginEnum.center));
            grid.addBlock(style.getNumber(Lang.as("数量"), "num_", 4).align(AlginEnum.right));

            // Each of the five cost columns, including the 小计 total, is summed over all rows of
            // the grid.
            grid.addBlock(FinanceTools2.getNumber(Lang.as("材料成本"), "material_cost_", 6, "").sum());
            grid.addBlock(FinanceTools2.getNumber(Lang.as("人工成本"), "labor_cost_", 6, "").sum());
            grid.addBlock(FinanceTools2.getNumber(Lang.as("制费成本"), "make_cost_", 6, "").sum());
            grid.addBlock(FinanceTools2.getNumber(Lang.as("其他成本"), "other_cost_", 6, "").sum());
            grid.addBlock(FinanceTools2.getNumber(Lang.as("小计"), "total_cost_", 6, "").sum());

            // Every grid template gets the template-config icon before the saved layout is applied
            // by loadConfig.
            grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
            grid.loadConfig(this);

            // 按钮组件
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("TWebStandardCost.export");
            // The link carries this call's service id and export key, plus the original
            // parameters, so export can rebuild the page URL.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            url.putParam("partCode", partCode);
            url.putParam("ym", ym);

            // This is how a message left by a failed export redirect appears. The value is reset
            // to "" afterwards, so it is shown only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The key ends in ".expandBOM" rather than ".export", so messages stored here are read by
        // the expandBOM page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebStandardCost.class.getSimpleName() + ".expandBOM")) {
            String partCode = getRequest().getParameter("partCode");
            String ym = getRequest().getParameter("ym");

            // The expandBOM URL with the same parameters serves both as the redirect target on bad
            // input and as the form id for the export.
            String formId = UrlRecord.builder("TWebStandardCost.expandBOM")
                    .put("partCode", partCode)
                    .put("ym", ym).build().getUrl();

            // 判断商品编号和成本年月是否为空
            if (Utils.isEmpty(partCode)) {
                // Errors are stored in the buffer rather than shown directly, because the response
                // is a redirect and the message must survive it.
                buff.setValue("msg", Lang.as("商品编号不允许为空！"));
                return new RedirectPage(this, formId);
            }

            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本年月不允许为空！"));
                return new RedirectPage(this, formId);
            }

            // The export is handed to ExportExcelQueue with expandBOM as the source page and this
            // method as the export entry.
            return new ExportExcelQueue(this)
                    .export(formId, "TWebStandardCost.expandBOM", "TWebStandardCost.export");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // No custom dispatch exists here; every function code goes through the base class default
        // handling.
        return super.callDefault(funcCode);
    }
}
