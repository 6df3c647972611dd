/*
 * Builds the read-only approval view of a bill labelled as a shift change, through the same three
 * AbstractApprovalsParserBills hooks. The head hook rewrites three dates in the current record and
 * binds read-only fields. The body hook renders sequence and name differently on phones and adds a
 * paired line layout only there, and the toolbar hook adds nothing.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserLD extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {

        // The dates are rewritten in the current record itself through getFastDate(...).getDate()
        // before the read-only text fields display them.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        form.current().setValue("BeginDate_", form.current().getFastDate("BeginDate_").getDate());
        form.current().setValue("EndDate_", form.current().getFastDate("EndDate_").getDate());

        var col1 = new StringField(form, Lang.as("调班单号"), "TBNo_");

        col1.setReadonly(true);

        var col2 = new StringField(form, Lang.as("异动日期"), "TBDate_");
        col2.setReadonly(true);

        var col3 = new StringField(form, Lang.as("开始时间"), "BeginDate_");
        col3.setReadonly(true);

        var col4 = new StringField(form, Lang.as("终止时间"), "EndDate_");
        col4.setReadonly(true);

        var col5 = new StringField(form, Lang.as("制单人员"), "AppUser_");
        col5.setReadonly(true);

        var col6s = new StringField(form, Lang.as("考勤班次"), "TypeName");
        col6s.setReadonly(true);

        var col6 = new StringField(form, Lang.as("备注信息"), "Cause_");
        col6.setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        var it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // Phone clients see the sequence bold with a dot, so It_ 2 becomes "2."; other clients see
        // the plain number.
        it.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", ds.getInt("It_"));
            } else {
                html.print(Utils.intToStr(ds.getInt("It_")));
            }
        });

        // Not placed in any phone line; on phones the name column prints this code in parentheses
        // after the name.
        new StringField(grid, Lang.as("员工工号"), "PersonCode_", 4);
        var col1 = new StringField(grid, Lang.as("员工姓名"), "Name_", 4);
        col1.setShortName("");
        col1.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", ds.getString("Name_"), ds.getString("PersonCode_"));
            } else {
                html.print(ds.getString("Name_"));
            }
        });

        new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        // col3 through col8 are kept in variables only so that the phone layout below can arrange
        // them.
        var col3 = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
        var col4 = new StringField(grid, Lang.as("职务"), "Duty_", 3);
        var col5 = new DateField(grid, Lang.as("开始日期"), "BeginDate_", 6);
        var col6 = new DateField(grid, Lang.as("终止日期"), "EndDate_", 6);
        var col7 = new StringField(grid, Lang.as("班次代码"), "WorkNo_", 4);
        var col8 = new StringField(grid, Lang.as("班次名称"), "WorkName", 4);

        // Phone lines pair sequence with name, department name with duty, the two dates, and shift
        // code with shift name; every pair after the first uses setTable(true).
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col7, col8).setTable(true);
        }
    }

    /**
     * Adds no toolbar content for this bill.
     */
    @Override
    public void initToolBar(UIToolbar toolBar, DataSet dataSet) {

    }
}
