/*
 * Fills in the hook methods of the shared yearly report for payables. The report type is CP and
 * the data comes from the finance search of the year-report service. The search offers vendor and
 * salesperson pickers, and rows are labelled by vendor with a fixed payable type. After the base
 * grid is built, a second line of monthly payment columns and a total column is added. The
 * payments are summed over all returned rows and shown as a summary in the toolbar.
 */
package com.sytenix.ar.forms;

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

@Webform(module = "FrmAPManage", name = "应付年报统计", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大海", date = "2024-03-27")
public class FrmCPYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        return TBType.CP;
    }

    @Override
    protected String dataSuffix() {
        return Lang.as("金额");
    }

    @Override
    protected void initSearchForm(VuiForm search, DataRow headIn, SsrFormStyleDefault style, int display) {
        search.addBlock(style.getCodeName(
                        Lang.as("厂商简称"), "Code_", DialogConfig.showCusDialog())
                .readonly(true)).display(display);

        search.addBlock(style.getCodeName(
                Lang.as("业务人员"), "SalesCode_", DialogConfig.showUserDialog()
        ).readonly(true)).display(display);
    }

    @Override
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut) {
        var col = new CusField(grid, Lang.as("厂商简称"), "obj_code_", "obj_name_");
        var col2 = new DoubleField(grid, Lang.as("类型"), "", 4);
        col2.setAlign("center").createText((rs, html) -> {
            html.print(Lang.as("应付"));
        });
        return List.of(col);
    }

    /**
     * No help lines are added to the sheet.
     */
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
        // 将付款栏位插入
        AbstractGridLine line = grid.getLine(1);
        new StringField(line, "", "blank");
        new StringField(line, "", "blank").createText((rs, html) -> {
            html.print("/");
        });
        new StringField(line, "", "blank").createText((rs, html) -> {
            html.print(Lang.as("付款"));
        }).setAlign("center");
        // The insert position is anchored on the num1_ column. If num1_ is absent, indexOf gives
        // -1 and the first insert lands at position 0.
        int index = colList.stream().map(item -> item.getField()).toList().indexOf("num1_");
        // 合计
        Map<String, Double> map = new LinkedHashMap<>();
        // index grows by two per month. With num1_ at position k, month 1 is inserted at k+1 and
        // month 2 at k+3, so each payment column follows one existing column. After the loop index
        // is k+24 and the total goes to k+25.
        for (int i = 1; i <= 12; i++) {
            index++;
            var col = new DoubleField(line, "", "back_num" + i + "_", 4);
            colList.add(index++, col.setShortName(i + Lang.as("月付款")));
            map.put(i + Lang.as("月付款"), 0.00);
        }
        map.put(Lang.as("总付款"), 0.00);
        colList.add(index + 1, new DoubleField(line, "", "total_back_num_", 4).setShortName(Lang.as("总付款")));
        // 累计付款
        dataOut.first();
        while (dataOut.fetch()) {
            for (int i = 1; i <= 12; i++) {
                // Keys are rebuilt with the same expression as above, so each lookup hits the
                // entry seeded with 0.00.
                map.put(i + Lang.as("月付款"), map.get(i + Lang.as("月付款"))
                        + dataOut.getDouble("back_num" + i + "_"));
            }
            map.put(Lang.as("总付款"), map.get(Lang.as("总付款")) + dataOut.getDouble("total_back_num_"));
        }
        // 付款汇总
        UIToolbar toolBar = page.getToolBar();
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("付款汇总"));
        // Adds one bold name/value item per map entry to the "payment summary" toolbar line.
        map.forEach((k, v) -> {
            new StrongItem(section).setName(k).setValue(v);
        });
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
