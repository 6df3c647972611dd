/*
 * Builds the read-only approval view of a bill whose labels describe a leave cancellation, by
 * overriding three hooks of AbstractApprovalsParserBills. initHeadColumns rewrites three date
 * values in the form's current record, then binds read-only fields to the head values.
 * initBodyColumns defines the detail grid columns and adds a grouped line layout only for phone
 * clients. Its render lambdas check the client type each time a cell is printed, so one column
 * definition serves both phone and desktop, and initToolBar adds nothing.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserLB extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {

        // Each date is rewritten in place with getFastDate(...).getDate(), so the record itself
        // changes, not just the display, and the StringField bound below shows that value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        form.current().setValue("BeginDate_", form.current().getFastDate("BeginDate_").getDate());
        form.current().setValue("EndDate_", form.current().getFastDate("EndDate_").getDate());

        // Every head field is set read-only, so the approval view displays the values but accepts
        // no input.
        var col1 = new StringField(form, Lang.as("销假单号"), "TBNo_");
        col1.setReadonly(true);

        var col2 = new StringField(form, Lang.as("异动日期"), "TBDate_");
        col2.setReadonly(true);

        var col3 = new StringField(form, Lang.as("开始日期"), "BeginDate_");
        col3.setReadonly(true);

        var col4 = new StringField(form, Lang.as("开始时间"), "BeginTime_");
        col4.setReadonly(true);

        var col5 = new StringField(form, Lang.as("结束日期"), "EndDate_");
        col5.setReadonly(true);

        var col6 = new StringField(form, Lang.as("结束时间"), "EndTime_");
        col6.setReadonly(true);

        var col8s = new StringField(form, Lang.as("备注信息"), "Cause_");
        col8s.setReadonly(true);

        var col7 = new StringField(form, Lang.as("考勤类别"), "Type_");
        col7.setReadonly(true);

        var col8 = new DoubleField(form, Lang.as("合计时数"), "HourNum_");
        col8.setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        var it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On phones the sequence prints bold with a trailing dot, so It_ 3 shows as "3.";
        // elsewhere Utils.intToStr gives a plain "3".
        it.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", ds.getInt("It_"));
            } else {
                html.print(Utils.intToStr(ds.getInt("It_")));
            }
        });
        // PersonCode_ and DeptCode_ are never placed in a phone line; on phones the code is folded
        // into the name text instead.
        new StringField(grid, Lang.as("员工工号"), "PersonCode_", 4);
        var col1 = new StringField(grid, Lang.as("员工姓名"), "Name_", 4);
        col1.setShortName("");
        // Phone output joins name and code, so Name_ "Li" with PersonCode_ "A01" prints as a bold
        // "Li(A01)".
        col1.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", ds.getString("Name_"), ds.getString("PersonCode_"));
            } else {
                html.print(ds.getString("Name_"));
            }
        });
        new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        var col3 = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
        var col4 = new StringField(grid, Lang.as("职务"), "Duty_", 3);
        var col5 = new StringField(grid, Lang.as("请假单号"), "LANo_", 4);
        var col6 = new StringField(grid, Lang.as("假单序号"), "LAIt_", 4);
        var col7 = new DateField(grid, Lang.as("开始日期"), "BeginDate_", 6);
        var col8 = new StringField(grid, Lang.as("开始时间"), "BeginTime_", 4);
        var col9 = new DateField(grid, Lang.as("终止日期"), "EndDate_", 6);
        var col10 = new StringField(grid, Lang.as("终止时间"), "EndTime_", 4);
        var col11 = new DoubleField(grid, Lang.as("时数"), "Num_", 4);
        var col11s = new DoubleField(grid, Lang.as("天数"), "Days", 4);

        // Only phone clients get explicit lines: the first pairs sequence with name, and each
        // later pair is rendered with setTable(true).
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col7, col8).setTable(true);
            grid.addLine().addItem(col9, col10).setTable(true);
            grid.addLine().addItem(col11, col11s).setTable(true);
        }
    }

    /**
     * Adds no toolbar content for this bill.
     */
    @Override
    public void initToolBar(UIToolbar toolBar, DataSet dataSet) {

    }
}
