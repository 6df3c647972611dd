/*
 * Builds the read-only approval view for a bill whose detail rows carry an employee, department,
 * reward or penalty code, score, amount per point and two dates. initHeadColumns first rewrites
 * the bill date in the current record and then lists read-only header fields. initBodyColumns
 * declares the grid columns, and for phone clients only it groups them into paired lines.
 * initToolBar adds nothing. Every column binds by its dataset key, so keys such as DeptName and
 * JCName must match the record's field names exactly, with or without a trailing underscore.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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
public class ApprovalsParserHA extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Replaces TBDate_ in the current record with getFastDate(...).getDate() before the field
        // is built, so the read-only text field below shows that date form instead of the raw
        // stored value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("制单人员"), "AppUser_").setReadonly(true);
        new StringField(form, Lang.as("更新人员"), "UpdateUser_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        // Sequence column with an empty short name. In each field constructor the last argument
        // (2, 4, 3 and so on) is the column width.
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        AbstractField PersonCode_ = new StringField(grid, Lang.as("员工工号"), "PersonCode_", 4);
        StringField PersonName_ = new StringField(grid, Lang.as("员工姓名"), "PersonName_", 3);
        StringField DeptCode_ = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        StringField DeptName_ = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
        StringField Duty_ = new StringField(grid, Lang.as("职务"), "Duty_", 3);
        StringField JCCode_ = new StringField(grid, Lang.as("奖惩代码"), "JCCode_", 4);
        StringField JCName_ = new StringField(grid, Lang.as("奖惩名称"), "JCName", 4);
        DoubleField Score_ = new DoubleField(grid, Lang.as("分数"), "Score_", 4);
        DoubleField DefNum_ = new DoubleField(grid, Lang.as("每分金额"), "DefNum_", 4);
        DateField ExDate_ = new DateField(grid, Lang.as("奖惩发生日期"), "ExDate_", 6);
        DateField FinalDate_ = new DateField(grid, Lang.as("奖惩确认日期"), "FinalDate_", 6);
        StringField Remark_ = new StringField(grid, Lang.as("事由"), "Remark_", 8);

        // Only phone clients get explicit lines, and each line pairs two related columns into a
        // small table, such as score with amount per point, or occurrence date with confirmation
        // date. Other clients get no addLine calls here.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it).setTable(true);
            grid.addLine().addItem(PersonCode_, PersonName_).setTable(true);
            grid.addLine().addItem(DeptCode_, DeptName_).setTable(true);
            grid.addLine().addItem(JCCode_, JCName_).setTable(true);
            grid.addLine().addItem(Score_, DefNum_).setTable(true);
            grid.addLine().addItem(ExDate_, FinalDate_).setTable(true);
            grid.addLine().addItem(Duty_, Remark_).setTable(true);
        }
    }

    /**
     * Adds nothing to the toolbar, so no totals section is built for this bill.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {

    }
}
