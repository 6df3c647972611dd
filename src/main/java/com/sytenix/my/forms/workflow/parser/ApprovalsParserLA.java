/*
 * Renders the read-only approval view of a leave request. The header shows the request number,
 * dates and times, cause, substitute, attendance type and total hours. Each detail row shows an
 * employee with department, post, start and end, hours and days. initHeadColumns rewrites three
 * dates in the current record before building fields. initBodyColumns declares columns with
 * phone-specific renderers and lines, and initToolBar adds nothing.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserLA extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // TBDate_, BeginDate_ and EndDate_ are each rewritten through getFastDate(...).getDate()
        // before the fields are built, so the read-only text fields show that date form.
        // BeginTime_ and EndTime_ are shown as stored.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        form.current().setValue("BeginDate_", form.current().getFastDate("BeginDate_").getDate());
        form.current().setValue("EndDate_", form.current().getFastDate("EndDate_").getDate());

        new StringField(form, Lang.as("请假单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("开始日期"), "BeginDate_").setReadonly(true);
        new StringField(form, Lang.as("开始时间"), "BeginTime_").setReadonly(true);
        new StringField(form, Lang.as("结束日期"), "EndDate_").setReadonly(true);
        new StringField(form, Lang.as("结束时间"), "EndTime_").setReadonly(true);
        new StringField(form, Lang.as("备注信息"), "Cause_").setReadonly(true);
        new StringField(form, Lang.as("请假代理"), "Substitute_").setReadonly(true);
        new StringField(form, Lang.as("考勤类别"), "Type_").setReadonly(true);
        new DoubleField(form, Lang.as("合计时数"), "HourNum_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On a phone the number prints bold with a dot, so It_ = 5 gives "<strong>5.</strong>"; on
        // a desktop it prints plain "5".
        it.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", ds.getInt("It_"));
            } else {
                html.print(Utils.intToStr(ds.getInt("It_")));
            }
        });
        new StringField(grid, Lang.as("员工工号"), "PersonCode_", 4);
        // This grid binds the employee name to Name_, not PersonName_, and the renderer reads
        // Name_ and PersonCode_ from the same row.
        StringField PersonName_ = new StringField(grid, Lang.as("员工姓名"), "Name_", 3);
        PersonName_.setShortName("");
        // On a phone the code is appended in parentheses and the whole text is bold, for example
        // X(0012). Elsewhere only the name prints, because PersonCode_ has its own column.
        PersonName_.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", ds.getString("Name_"), ds.getString("PersonCode_"));
            } else {
                html.print(ds.getString("Name_"));
            }
        });
        new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        StringField DeptName_ = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
        StringField Duty_ = new StringField(grid, Lang.as("职务"), "Duty_", 3);
        DateField BeginDate_ = new DateField(grid, Lang.as("开始日期"), "BeginDate_", 6);
        StringField BeginTime_ = new StringField(grid, Lang.as("开始时间"), "BeginTime_", 4);
        DateField EndDate_ = new DateField(grid, Lang.as("终止日期"), "EndDate_", 6);
        StringField EndTime_ = new StringField(grid, Lang.as("终止时间"), "EndTime_", 4);
        DoubleField Num_ = new DoubleField(grid, Lang.as("时数"), "Num_", 4);
        // The day count uses the key "Days", with no trailing underscore, and it must match the
        // dataset field exactly.
        DoubleField Days_ = new DoubleField(grid, Lang.as("天数"), "Days", 4);
        // Phone lines are: sequence with name; then department with post, start date with start
        // time, end date with end time, and hours with days, each as a table. The department code
        // and employee code columns get no phone line.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, PersonName_);
            grid.addLine().addItem(DeptName_, Duty_).setTable(true);
            grid.addLine().addItem(BeginDate_, BeginTime_).setTable(true);
            grid.addLine().addItem(EndDate_, EndTime_).setTable(true);
            grid.addLine().addItem(Num_, Days_).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet ds) {

    }
}
