/*
 * Configures the shared year-report page as an accounts-receivable report. It sets the CR type, an
 * amount label suffix, customer search filters, a customer column and the finance search service.
 * `afterAttach` adds a second grid line of monthly receipt columns, `back_num1_` to `back_num12_`
 * plus `total_back_num_`. It then totals these over the result rows and shows the sums in the
 * toolbar. The help and footer hooks are left empty, so the page adds no help lines or buttons.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pur.forms.FrmYearReport;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmARManage", name = "应收年报统计", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王强", name = "赵磊", date = "2024-03-27")
public class FrmCRYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        return TBType.CR;
    }

    @Override
    protected String dataSuffix() {
        return Lang.as("金额");
    }

    @Override
    protected void initSearchForm(VuiForm search, DataRow headIn, SsrFormStyleDefault style, int display) {
        search.addBlock(style.getCodeName(Lang.as("客户简称"), "Code_", DialogConfig.showCusDialog()).readonly(true)).display(display);
        search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showUserDialog()).readonly(true)).display(display);
        search.addBlock(style.getString(Lang.as("地区搜索"), "searchArea").dialog("showAreaDialog").readonly(true)).display(display);
        search.addBlock(style.getString(Lang.as("客户类别"), "CusType_").dialog("showCusTypeDialog").readonly(true)).display(display);
    }

    @Override
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut) {
        // Only the customer column is returned. The type column is still created on the grid and
        // prints a fixed receivable label on every row.
        CusField col = new CusField(grid, Lang.as("客户简称"), "obj_code_", "obj_name_");
        DoubleField typeField = new DoubleField(grid, Lang.as("类型"), "", 4);
        typeField.setAlign("center").createText((sub, html) -> {
            html.print(Lang.as("应收"));
        });
        return List.of(col);
    }

    @Override
    protected void initHelp(UISheetHelp section) {

    }

    @Override
    protected void footerButton(UIFooter footer) {

    }

    @Override
    protected ServiceSign searchSign() {
        return TradeServices.SvrYearReport.searchFinance;
    }

    @Override
    protected void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn, DataSet dataOut) throws DataValidateException {
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        new StringField(line1, "", "blank")
                .createText((sub, html) -> html.print("/"));
        new StringField(line1, "", "blank")
                .createText((sub, html) -> html.print(Lang.as("收款")))
                .setAlign("center");
        // The insert position starts at `num1_` in the column list.
        int index = colList.stream()
                .map(AbstractField::getField)
                .toList().indexOf("num1_");

        // A `LinkedHashMap` keeps insertion order, so the toolbar lists months 1 to 12 and then
        // the total. Every entry starts at zero so the additions below always find a value.
        Map<String, Double> map = new LinkedHashMap<>();
        // `index` moves twice per month, so each receipt column lands after one more existing
        // column. If `num1_` is at 5, `back_num1_` goes to 6. Then `num2_`, now at 7, is followed
        // by `back_num2_` at 8, and so on. With no `num1_`, `indexOf` gives -1 and insertion
        // starts at 0.
        for (int i = 1; i <= 12; i++) {
            index++;
            DoubleField col = new DoubleField(line1, "", String.format("back_num%d_", i), 4);
            colList.add(index++, col.setShortName(i + Lang.as("月收款")));
            map.put(i + Lang.as("月收款"), 0D);
        }
        map.put(Lang.as("总收款"), 0D);
        // After the loop `index` is 24 past `num1_`, so the total receipts column goes one place
        // beyond the column that follows `back_num12_`.
        colList.add(index + 1, new DoubleField(line1, "", "total_back_num_", 4).setShortName(Lang.as("总收款")));

        // The data set is rewound, then walked record by record with `fetch`, adding each month's
        // receipt and the row total to the running sums.
        dataOut.first();
        while (dataOut.fetch()) {
            for (int i = 1; i <= 12; i++) {
                map.put(i + Lang.as("月收款"), map.get(i + Lang.as("月收款")) + dataOut.getDouble(String.format("back_num%d_", i)));
            }
            map.put(Lang.as("总收款"), map.get(Lang.as("总收款")) + dataOut.getDouble("total_back_num_"));
        }

        UIToolbar toolBar = page.getToolBar();
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("收款汇总"));
        map.forEach((k, v) -> {
            new StrongItem(section).setName(k).setValue(v);
        });
    }

    /**
     * Dispatches a request's function id to the matching method through `callDefault`.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
