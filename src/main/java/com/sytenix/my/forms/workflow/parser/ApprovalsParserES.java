/*
 * Builds the read-only approval view of a bill whose rows each carry a person, a pay month, an
 * adjusted item, and its prior and new amounts. The head method formats the current record's date
 * and shows six read-only fields. The grid method defines the per-row columns, with a merged cell
 * and line layout for phone clients. No totals are added to the toolbar for this bill.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

/**
 * 薪酬异动申请
 */
@Component
public class ApprovalsParserES extends AbstractApprovalsParserBills {

    public ApprovalsParserES() {
        super();
    }

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Only TBDate_ is rewritten, as the date from its getFastDate value, before the fields
        // that display it are created; the other head values are shown as stored.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("调整单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("调整日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("薪资年月"), "Month_").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // Phone rows start with a bold number and dot, so It_ 2 gives "2."; other clients get the
        // bare number.
        it.createText((dataSet, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", dataSet.getInt("It_"));
            } else {
                html.print(Utils.intToStr(dataSet.getInt("It_")));
            }
        });
        new StringField(grid, Lang.as("员工工号"), "PersonCode_", 4);
        StringField col2 = new StringField(grid, Lang.as("员工姓名"), "PersonName_", 4);
        col2.setShortName("");
        // On a phone the name cell shows PersonName_ with the code in brackets, for example
        // "Wang(E07)", which is why the code column needs no phone line of its own.
        col2.createText((dataSet, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", dataSet.getString("PersonName_"), dataSet.getString("PersonCode_"));
            } else {
                html.print(dataSet.getString("PersonName_"));
            }
        });
        new StringField(grid, Lang.as("部门代码"), "DeptCode_", 4);
        StringField col4 = new StringField(grid, Lang.as("部门名称"), "DeptName", 4);
        StringField col5 = new StringField(grid, Lang.as("薪资年月"), "WorkMonth_", 4);
        StringField col6 = new StringField(grid, Lang.as("调整项目"), "Column_", 4);
        StringField col7 = new StringField(grid, Lang.as("项目名称"), "ColumnName_", 4);
        DoubleField col8 = new DoubleField(grid, Lang.as("上期金额"), "PriorAmount_", 4);
        DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
        StringField col10 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
        // The phone layout pairs columns into lines and gives the remark its own line. DeptCode_
        // is not placed on any line, so phones show only the department name.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col8, col9).setTable(true);
            grid.addLine().addItem(col10);
        }
    }

    /**
     * Left empty, so no totals line is built for this bill's approval page.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
    }
}
