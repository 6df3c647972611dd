/*
 * Lists a fixed set of corp options with their current values and edits one at a time. OPTIONS
 * pairs each option code with its display name. execute turns it into an in-memory data set,
 * reading each value through OptionStore.getCorp with an empty default, and links every row to
 * modify. modify shows the chosen option's name read-only and its value editable, and posts back
 * to itself. Once a submitted form is read, it sends code and value to ApiVineOptions.saveOption
 * and shows the service's error or a success message.
 */
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.csp.api.CspServer;
import site.diteng.csp.api.ApiVineOptions;

/**
 * The corp options page: execute lists the option classes the code reads
 * (site.diteng.common.admin.services.options.corp.*, the simple class name being the option code) with their
 * values kept in s_corp_option (empty: the option's default); modify?code= shows one and saves its value through
 * ApiVineOptions.saveOption.
 */
@Component
@Scope("prototype")
@Permission("acc.base.manage")
public class TFrmVineOptions extends CustomForm {
    /**
     * Each entry is {code, name}. The name is source-language text passed through Lang.as when
     * shown, and the code is what OptionStore and saveOption receive. The order here is the order
     * of rows in the list.
     */
    private static final String[][] OPTIONS = { { "AccGeneralInitYearMonth", "总帐开帐年月" },
            { "AccInitYearMonth", "开帐年月" }, { "StockCostYearMonth", "成本期初年月" }, { "CostCalMethod", "成本计算方法" },
            { "CarryForwardAccSettings", "结转损益科目" }, { "CarryForwardDescSettings", "结转损益摘要" },
            { "EstimatedAccParameter", "暂估科目参数" }, { "EstimatedAPAccParameter", "暂估应付科目" },
            { "MeetAccSettings", "应付科目" }, { "ReceivableAccountSettings", "应收科目" },
            { "EnablePaymentAccount", "启用应付帐款科目" }, { "EnableReceivableAccount", "启用应收帐款科目" },
            { "EnableWorkFlowSign", "启用签核流程" }, { "TranARWorkFlowUser", "收款单签核人员" },
            { "TranFBWorkFlowUser", "资产请购单签核人员" }, { "TranABOverchargeFlowUser", "进货超收签核人员" },
            { "CreditLineApproveUser", "信用额度审核人员" }, { "CusCreditLiit", "客户信用额度控制" },
            { "BEDefaultBankAccount", "零售默认银行帐户" }, { "BMDefaultDeptCode", "转账单默认部门" },
            { "ARDetailSummary", "应收明细汇总" }, { "EnableAccBook", "启用会计帐" }, { "EnableObjBook", "启用对象帐" },
            { "EnableMonthAccNo", "按月生成会计编号" }, { "EnableAPBank", "启用付款银行" },
            { "EnableAPCashOffset", "启用付款冲抵" }, { "EnableElectronicPayment", "启用电子支付" },
            { "EnableVerifyCodePay", "付款启用验证码" }, { "EnablePFControlAP", "付款单须由付款申请单生成" },
            { "EnablePFOffsetAccounts", "付款申请启用冲帐" }, { "PFFinalAutoGenerateAP", "付款申请单生效后自动生成付款单" },
            { "ERFinalAutoGenerateAPCashApply", "费用报销单生效后自动生成付款申请单" },
            { "EnableDetailCreateCRCP", "按明细生成对账单" }, { "EnableBusiCenterMode", "启用业务中心模式" },
            { "EnableMultiUnitQuotePrice", "进货启用多单位报价" }, { "EnableMultiUnitQuotePriceCC", "销售启用多单位报价" },
            { "EnableReportSecurity", "启用报表安全控制" }, { "EnableRestaurantDate", "启用餐饮营业日" },
            { "EnableSyncERP", "同步到ERP" }, { "UpdateTBDateToEffectiveDate", "生效时将单据日期改为生效日期" },
            { "RecognitionIncome", "收入确认方式" }, { "RecognitionExpenditure", "支出确认方式" },
            { "TCAPTaxRateSetup", "运单应付税率" }, { "WareClassDefaultFAAcc", "资产管理默认固定资产科目" },
            { "WareClassDefaultCRAcc", "资产管理默认累计折旧科目" }, { "WareClassDefaultDRAcc", "资产管理默认折旧费用科目" },
            { "WareClassDefaultMRAcc", "资产管理默认减值准备科目" } };

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("系统参数设置"));
        help(jspPage);

        // The grid is built from this in-memory set, not from a query, so exactly the options
        // listed in OPTIONS appear, one row each.
        DataSet dataSet = new DataSet();
        for (String[] item : OPTIONS) {
            dataSet.append();
            dataSet.setValue("Code_", item[0]);
            dataSet.setValue("Name_", Lang.as(item[1]));
            // An option with no stored value shows as empty, which the help line describes as
            // taking the option's default.
            dataSet.setValue("Value_", OptionStore.getCorp(this, item[0], ""));
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        new ItField(grid);
        new StringField(grid, Lang.as("参数名称"), "Name_", 10);
        new StringField(grid, Lang.as("参数代码"), "Code_", 8);
        new StringField(grid, Lang.as("参数值"), "Value_", 6);
        AbstractField opera = new OperaField(grid).setShortName("");
        // The link carries only the option code; modify looks its name up again in OPTIONS.
        opera.createText((record, html) -> html.print("<a href=\"TFrmVineOptions.modify?code=%s\">%s</a>",
                record.getString("Code_"), Lang.as("修改")));
        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("修改系统参数"));
        help(jspPage);
        new UISheetUrl(jspPage.getToolBar(this)).addUrl().setName(Lang.as("系统参数设置")).setSite("TFrmVineOptions");

        String code = getRequest().getParameter("code");
        // A request without code stops with a message and shows no form.
        if (Utils.isEmpty(code)) {
            jspPage.setMessage(Lang.as("参数代码不允许为空！"));
            return jspPage;
        }
        // A code missing from OPTIONS keeps the code itself as its name, so it can still be
        // edited. The loop has no break, but the codes in OPTIONS are distinct, so at most one
        // entry matches.
        String name = code;
        for (String[] item : OPTIONS) {
            if (item[0].equals(code))
                name = Lang.as(item[1]);
        }
        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmVineOptions.modify");
        // The hidden code makes the post return to modify with the same option.
        form.addHidden("code", code);
        // The row is seeded with the stored value before readAll. A first visit therefore shows
        // the current value, and a post replaces it with the typed one.
        form.current().setValue("Name_", name).setValue("Value_", OptionStore.getCorp(this, code, ""));
        new StringField(form, Lang.as("参数名称"), "Name_").setReadonly(true);
        new StringField(form, Lang.as("参数值"), "Value_");
        jspPage.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
        // An empty readAll result is taken as nothing submitted, as on the first visit from the
        // list, and the page then only shows the form.
        if (Utils.isEmpty(form.readAll()))
            return jspPage;

        // Only the code and the typed value go to the service; an empty value is sent as it is.
        DataRow headIn = DataRow.of("Code_", code, "Value_", form.current().getString("Value_"));
        DataSet svr = CspServer.target(ApiVineOptions.class).saveOption(this, headIn);
        // The form stays on the page after saving, now holding the submitted value.
        jspPage.setMessage(svr.isFail() ? svr.message() : Lang.as("保存成功！"));
        return jspPage;
    }

    /**
     * Both execute and modify show this same help line on how values are written.
     */
    private void help(UICustomPage jspPage) {
        UISheetHelp help = new UISheetHelp(jspPage.getToolBar(this));
        help.addLine(Lang.as("开关参数：1 为开启，0 为关闭；年月为 yyyyMM；科目填科目代码，人员填用户代码；空值取参数的默认值"));
    }
}
