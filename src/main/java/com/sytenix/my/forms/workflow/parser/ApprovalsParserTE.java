/*
 * Sets how a TE approval bill is displayed. initHeadColumns puts read-only header fields on the
 * horizontal form, and initBodyColumns defines the detail grid columns. initToolBar adds nothing.
 * The body method asks the form's client whether it is a phone. Only on a phone does it group the
 * columns into extra grid lines and print the sequence and name cells in bold.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

/**
 * TE 异动单审批解析类，定义表头与明细的显示栏位
 */
@Component
public class ApprovalsParserTE extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal widget) {
        // Overwrites TBDate_ in the current record with the result of getFastDate(...).getDate()
        // before the field is built, so the read-only TBDate_ field shows the converted value; the
        // record itself is changed, not only its display.
        widget.current().setValue("TBDate_", widget.current().getFastDate("TBDate_").getDate());
        new StringField(widget, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(widget, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        // Only "0" has a label in this option list, so any other Type_ value has no entry here.
        new OptionField(widget, Lang.as("类型"), "Type_").put("0", Lang.as("转正")).setReadonly(true);
        new StringField(widget, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(widget, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(widget, Lang.as("制单人员"), "AppUser_").setReadonly(true);
        new StringField(widget, Lang.as("更新人员"), "UpdateUser_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid dataGrid, IForm form) {
        // On a phone the sequence prints bold with a trailing dot, e.g. It_ 3 gives
        // "<strong>3.</strong>"; elsewhere it prints plain "3".
        AbstractField it = new StringField(dataGrid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        it.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", record.getInt("It_"));
            } else
                html.print(Utils.intToStr(record.getInt("It_")));
        });
        new StringField(dataGrid, Lang.as("员工工号"), "PersonCode_", 4);

        StringField staffName = new StringField(dataGrid, Lang.as("员工姓名"), "PersonName", 4);
        staffName.setShortName("");
        // On a phone the name cell also carries the code, e.g. PersonName "Li" and PersonCode_
        // "E01" print bold "Li(E01)". The phone layout below never places the separate PersonCode_
        // column.
        staffName.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", record.getString("PersonName"), record.getString("PersonCode_"));
            } else
                html.print(record.getString("PersonName"));
        });
        // These fields are kept in locals only so the phone layout can place them into lines.
        StringField deptCode = new StringField(dataGrid, Lang.as("部门代码"), "DeptCode_", 4);
        StringField deptName = new StringField(dataGrid, Lang.as("部门名称"), "DeptName", 4);
        DateField finalDate = new DateField(dataGrid, Lang.as("确认时间"), "FinalDate_", 6);
        StringField remark = new StringField(dataGrid, Lang.as("备注"), "Remark_", 7);
        // The phone layout has three lines: sequence with name, then department code and name as a
        // table, then confirmation time and remark as a table; on other clients no lines are added
        // here.
        if (form.getClient().isPhone()) {
            dataGrid.addLine().addItem(it, staffName);
            dataGrid.addLine().addItem(new AbstractField[]{deptCode, deptName})
                    .setTable(true);
            dataGrid.addLine().addItem(new AbstractField[]{finalDate, remark})
                    .setTable(true);
        }
    }

    /**
     * The TE bill adds no toolbar actions, and dataSet is not read.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {

    }
}
