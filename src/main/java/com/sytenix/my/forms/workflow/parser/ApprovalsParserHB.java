/*
 * Renders the read-only approval view of a personnel change bill, in which each detail row
 * compares an employee's old department, post, job type, title, pay grade, grade and level with
 * the new values. initHeadColumns rewrites two dates in the current record and then lists header
 * fields, including two coded option fields. initBodyColumns declares the columns and gives the
 * sequence, name and person-type columns their own renderers. On phones it lays each old value
 * beside its new one. initToolBar adds nothing.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserHB extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // TBDate_ and EnableDate_ are both rewritten through getFastDate(...).getDate() before the
        // read-only text fields are created, so each field shows that date form instead of the raw
        // value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        form.current().setValue("EnableDate_", form.current().getFastDate("EnableDate_").getDate());

        new StringField(form, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        // Type_ is stored as a string code: "0" is an internal transfer, "1" a resignation and "2"
        // a reinstatement.
        OptionField Type_ = new OptionField(form, Lang.as("异动类别"), "Type_");
        Type_.put("0", Lang.as("内部调动"));
        Type_.put("1", Lang.as("离职"));
        Type_.put("2", Lang.as("复职"));
        Type_.setReadonly(true);
        // LeaveType_ codes run from "0" to "3": not leaving, abnormal departure, normal departure,
        // and transfer to a friendly factory.
        OptionField LeaveType_ = new OptionField(form, Lang.as("离职方式"), "LeaveType_");
        LeaveType_.put("0", Lang.as("非离职"));
        LeaveType_.put("1", Lang.as("异常离职"));
        LeaveType_.put("2", Lang.as("正常离职"));
        LeaveType_.put("3", Lang.as("转友厂"));
        LeaveType_.setReadonly(true);

        new StringField(form, Lang.as("友厂代码"), "FriendCorp_").setReadonly(true);
        new StringField(form, Lang.as("生效日期"), "EnableDate_").setReadonly(true);
        new StringField(form, Lang.as("制单人员"), "AppUser_").setReadonly(true);
        new StringField(form, Lang.as("制单时间"), "AppDate_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // The renderer checks the client for each row. On a phone the number prints bold with a
        // trailing dot, so It_ = 3 gives "<strong>3.</strong>"; on a desktop it prints plain "3".
        it.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", ds.getInt("It_"));
            } else {
                html.print(Utils.intToStr(ds.getInt("It_")));
            }
        });

        // No variable is kept for this column because the phone layout shows the code inside the
        // name column instead of giving it a line.
        new StringField(grid, Lang.as("员工工号"), "PersonCode_", 5);

        StringField PersonName_ = new StringField(grid, Lang.as("员工姓名"), "PersonName_", 5);
        PersonName_.setShortName("");
        // On a phone the name carries the code in parentheses, so a row with name X and code 0012
        // prints bold as "X(0012)". Elsewhere only PersonName_ is printed, because the code has
        // its own column.
        PersonName_.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s(%s)</strong>", ds.getString("PersonName_"), ds.getString("PersonCode_"));
            } else {
                html.print(ds.getString("PersonName_"));
            }
        });
        StringField CurDept_ = new StringField(grid, Lang.as("原部门代码"), "CurDept_", 4);
        StringField CDeptName_ = new StringField(grid, Lang.as("原部门名称"), "CDeptName", 4);

        StringField CurSituation_ = new StringField(grid, Lang.as("原职务"), "CurSituation_", 4);
        StringField WorkName_ = new StringField(grid, Lang.as("原工种"), "WorkName_", 4);
        StringField TechName_ = new StringField(grid, Lang.as("原职称"), "TechName_", 4);
        StringField SalaryClass_ = new StringField(grid, Lang.as("原薪资等级"), "SalaryClass_", 4);
        StringField DutyGrade_ = new StringField(grid, Lang.as("原职等"), "DutyGrade_", 4);
        StringField DutyClass_ = new StringField(grid, Lang.as("原职级"), "DutyClass_", 4);
        RadioField CurDirect_ = new RadioField(grid, Lang.as("直接人员否"), "CurDirect_", 4);
        CurDirect_.setAlign("center");
        // The two choices are registered in the order "no", "yes", and NewDirect_ uses the same
        // pair so the old and new values read alike.
        CurDirect_.add("no", "yes");
        OptionField PType_ = new OptionField(grid, Lang.as("人员类别"), "PType_", 4);
        PType_.setAlign("center");
        // PType_ is read as an int. -1 shows temporary and 0 shows probationary. Every other
        // value, such as 1 or 2, falls to the default case and shows regular.
        PType_.createText((ds, html) -> {
            int type = ds.getInt("PType_");
            switch (type) {
                case -1:
                    html.print(Lang.as("临时员工"));
                    break;
                case 0:
                    html.print(Lang.as("试用员工"));
                    break;
                default:
                    html.print(Lang.as("正式员工"));
                    break;
            }
        });
        StringField NewDept_ = new StringField(grid, Lang.as("新部门代码"), "NewDept_", 4);
        StringField NDeptName_ = new StringField(grid, Lang.as("新部门名称"), "NDeptName", 4);
        StringField NewSituation_ = new StringField(grid, Lang.as("新职务"), "NewSituation_", 4);
        StringField NewWorkName_ = new StringField(grid, Lang.as("新工种"), "NewWorkName_", 4);
        StringField NewTechName_ = new StringField(grid, Lang.as("新职称"), "NewTechName_", 4);
        StringField NewSalaryClass_ = new StringField(grid, Lang.as("新薪资等级"), "NewSalaryClass_", 4);
        StringField NewDutyGrade_ = new StringField(grid, Lang.as("新职等"), "NewDutyGrade_", 4);
        StringField NewDutyClass_ = new StringField(grid, Lang.as("新职级"), "NewDutyClass_", 4);
        RadioField NewDirect_ = new RadioField(grid, Lang.as("直接人员否"), "NewDirect_", 4);
        NewDirect_.setAlign("center");
        NewDirect_.add("no", "yes");
        StringField Remark_ = new StringField(grid, Lang.as("备注信息"), "Remark_", 6);

        // Each phone line pairs an old value with its new counterpart in table form, except the
        // first line (sequence with name) and the second (person type with remark). CurDirect_,
        // NewDirect_ and PersonCode_ are placed on no phone line.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, PersonName_);
            grid.addLine().addItem(PType_, Remark_).setTable(true);
            grid.addLine().addItem(CurDept_, NewDept_).setTable(true);
            grid.addLine().addItem(CDeptName_, NDeptName_).setTable(true);
            grid.addLine().addItem(CurSituation_, NewSituation_).setTable(true);
            grid.addLine().addItem(WorkName_, NewWorkName_).setTable(true);
            grid.addLine().addItem(TechName_, NewTechName_).setTable(true);
            grid.addLine().addItem(SalaryClass_, NewSalaryClass_).setTable(true);
            grid.addLine().addItem(DutyGrade_, NewDutyGrade_).setTable(true);
            grid.addLine().addItem(DutyClass_, NewDutyClass_).setTable(true);
        }
    }

    /**
     * Adds nothing to the toolbar, so no totals are shown for this bill.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet ds) {

    }
}
