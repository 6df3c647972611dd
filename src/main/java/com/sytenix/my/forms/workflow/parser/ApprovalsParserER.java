/*
 * Builds the read-only approval view for one kind of bill: head fields on a horizontal form, a
 * grid of detail rows, and a toolbar line of totals. The head method reads and rewrites only the
 * form's current record. The grid method defines how each body row renders. The toolbar method
 * sums two numeric columns over the body dataset it is given. Phone clients get merged cells and
 * an explicit line layout, while other clients use the grid's default layout.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserER extends AbstractApprovalsParserBills {

    public ApprovalsParserER() {
        super();
    }

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Each of the three date fields in the current record is replaced with the date taken from
        // its getFastDate value, so the read-only text fields below display that date form instead
        // of the raw stored value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        form.current().setValue("BeginDate_", form.current().getFastDate("BeginDate_").getDate());
        form.current().setValue("EndDate_", form.current().getFastDate("EndDate_").getDate());
        // Every head field is read-only, so the form only displays the bill for approval and
        // offers nothing to edit.
        new StringField(form, Lang.as("申请单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("申请时间"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("开始时间"), "BeginDate_").setReadonly(true);
        new StringField(form, Lang.as("终止时间"), "EndDate_").setReadonly(true);
        new StringField(form, Lang.as("返乡情况"), "Name_").setReadonly(true);
        new DoubleField(form, Lang.as("家属人数"), "FamilyNum_").setReadonly(true);
        new DoubleField(form, Lang.as("机票张数"), "AirNum_").setReadonly(true);
        new DoubleField(form, Lang.as("车票张数"), "CarNum_").setReadonly(true);
        new StringField(form, Lang.as("请假代理"), "SubstituteName").setReadonly(true);
        new BooleanField(form, Lang.as("员工返乡"), "Type0_").setReadonly(true);
        new BooleanField(form, Lang.as("家属返乡"), "Type1_").setReadonly(true);
        new BooleanField(form, Lang.as("家属探亲"), "Type2_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // Sequence cell: on a phone, It_ 3 prints as a bold "3." that leads the row; on other
        // clients it prints as the plain number 3.
        it.createText((dataSet, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", dataSet.getInt("It_"));
            } else {
                html.print(Utils.intToStr(dataSet.getInt("It_")));
            }
        });
        // The staff code column gets no phone line of its own, because on a phone the code is
        // shown inside the name cell instead.
        new StringField(grid, Lang.as("员工工号"), "PersonCode_", 4);
        StringField col2 = new StringField(grid, Lang.as("员工姓名"), "Name", 4);
        col2.setShortName("");
        // On a phone the name cell carries both values in bold, so Name "Li" with code "E01"
        // renders as "Li(E01)"; other clients see the name only.
        col2.createText((dataSet, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", dataSet.getString("Name"), dataSet.getString("PersonCode_"));
            } else {
                html.print(dataSet.getString("Name"));
            }
        });
        StringField col3 = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        StringField col4 = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
        StringField col5 = new StringField(grid, Lang.as("考勤类别"), "AttType_", 4);
        StringField col6 = new StringField(grid, Lang.as("假别"), "TypeName", 4);
        DateField col7 = new DateField(grid, Lang.as("开始日期"), "BeginDate_", 6);
        StringField col8 = new StringField(grid, Lang.as("开始时间"), "BeginTime_", 4);
        DateField col9 = new DateField(grid, Lang.as("结束日期"), "EndDate_", 6);
        StringField col10 = new StringField(grid, Lang.as("结束时间"), "EndTime_", 4);
        DoubleField col11 = new DoubleField(grid, Lang.as("结余时数"), "LeaveHour_", 6);
        DoubleField col12 = new DoubleField(grid, Lang.as("时数"), "Num_", 3);
        DoubleField col13 = new DoubleField(grid, Lang.as("天数"), "Days", 3);
        StringField col14 = new StringField(grid, Lang.as("备注"), "Remark_", 7);
        // Only phone clients get explicit lines, each pairing two columns under a first line of
        // sequence and merged name. Columns left out here, such as the staff code, are not placed
        // on any phone line.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col7, col8).setTable(true);
            grid.addLine().addItem(col9, col10).setTable(true);
            grid.addLine().addItem(col12, col13).setTable(true);
            grid.addLine().addItem(col11, col14).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
        // 填写对dataSet的统计
        SumRecord sr = new SumRecord(dataSet);
        // Sums Num_ and Days over the rows of the body dataset; rows with Num_ 8 and 4 and Days 1
        // and 0.5 give totals of 12 hours and 1.5 days.
        sr.addField("Num_", "Days").run();
// 创建合计工具行
        UISheetLine section2 = new UISheetLine(toolbar);
        // The totals sit on their own captioned sheet line in the toolbar, one bold item per
        // summed field, read back from the SumRecord by the same names passed to addField.
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(new UIComponent(section2)).setName(Lang.as("合计时数")).setValue(sr.getDouble("Num_"));
        new StrongItem(new UIComponent(section2)).setName(Lang.as("合计天数")).setValue(sr.getDouble("Days"));
    }
}
