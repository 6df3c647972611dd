/*
 * Sets how a TF approval bill for employee record changes is displayed. The header shows read-only
 * fields, initToolBar adds nothing, and the detail grid has basic columns plus many fields created
 * on the grid's expender. initBodyColumns first creates every field. Only when the form's client
 * is a phone does it arrange them into lines: a first line with sequence, name, row type and the
 * "更多" toggle, eight always-visible table lines, then fifteen lines bound to that toggle. Each
 * detail row is labelled by Type_ as the original record or as a change.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

/*
    TF 员工资料异动审批解析
    定义表头与明细（含展开部分）的显示栏位
 */
@Component
public class ApprovalsParserTF extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal widget) {
        // Overwrites TBDate_ in the current record with getFastDate(...).getDate() so the
        // read-only date field shows the converted value; this edits the record, not just the
        // display.
        widget.current().setValue("TBDate_", widget.current().getFastDate("TBDate_").getDate());
        new StringField(widget, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(widget, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(widget, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(widget, Lang.as("制单人员"), "AppUser_").setReadonly(true);
        new StringField(widget, Lang.as("更新人员"), "UpdateUser_").setReadonly(true);
        new StringField(widget, Lang.as("备注信息"), "Remark_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid dataGrid, IForm form) {
        // On a phone the sequence prints bold with a dot, e.g. It_ 7 gives "<strong>7.</strong>";
        // other clients get plain "7".
        AbstractField it = new StringField(dataGrid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        it.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", record.getInt("It_"));
            } else
                html.print(Utils.intToStr(record.getInt("It_")));
        });
        new StringField(dataGrid, Lang.as("员工工号"), "PersonCode_", 4);

        // On a phone the name cell carries the code as well, e.g. Name_ "Wang" and PersonCode_
        // "A12" print bold "Wang(A12)". The PersonCode_ column above is not placed in any phone
        // line.
        StringField name = new StringField(dataGrid, Lang.as("员工姓名"), "Name_", 4);
        name.setShortName("");
        name.createText((record, html) -> {
            if (form.getClient().isPhone())
                html.print("<strong>%s(%s)</strong>", record.getString("Name_"), record.getString("PersonCode_"));
            else
                html.print(record.getString("Name_"));
        });

        StringField type = new StringField(dataGrid, Lang.as("类别"), "Type_", 4);
        type.setShortName("");
        // Type_ 0 is labelled 原记录 (original record); every other value, such as 1 or -1, is
        // labelled 更改 (change). A phone shows the label bold with a leading space.
        type.createText((record, html) -> {
            String stage = "";
            if (record.getInt("Type_") == 0)
                stage = Lang.as("原记录");
            else
                stage = Lang.as("更改");
            if (form.getClient().isPhone())
                html.print("<strong> %s</strong>", stage);
            else
                html.print(stage);
        });
        // The remaining basic columns are held in locals only so the phone layout can pair them
        // into table lines.
        StringField deptName = new StringField(dataGrid, Lang.as("部门名称"), "DeptName", 4);
        DateField inDate = new DateField(dataGrid, Lang.as("入职日期"), "InDate_", 6);
        StringField sex = new StringField(dataGrid, Lang.as("性别"), "Sex_", 3);
        StringField marry = new StringField(dataGrid, Lang.as("婚姻状况"), "Marry_", 4);
        StringField national = new StringField(dataGrid, Lang.as("民族"), "National_", 3);
        StringField idCode = new StringField(dataGrid, Lang.as("身份证号"), "IDCode_", 9);
        StringField eduLevel = new StringField(dataGrid, Lang.as("学历"), "EduLevel_", 4);
        DateField birthDate = new DateField(dataGrid, Lang.as("出生日期"), "BirthDate_", 6);
        StringField duty = new StringField(dataGrid, Lang.as("职务"), "Duty_", 4);
        StringField workName = new StringField(dataGrid, Lang.as("工种"), "WorkName_", 4);
        StringField techName = new StringField(dataGrid, Lang.as("职称"), "TechName_", 4);
        StringField dutyClass = new StringField(dataGrid, Lang.as("职级"), "DutyClass_", 4);
        StringField dutyGrade = new StringField(dataGrid, Lang.as("职等"), "DutyGrade_", 4);
        StringField salaryClass = new StringField(dataGrid, Lang.as("薪资级别"), "SalaryClass_", 4);
        StringField province = new StringField(dataGrid, Lang.as("省份"), "Province_", 4);
        StringField city = new StringField(dataGrid, Lang.as("市名"), "City_", 4);
        // 展开更多
        ExpendField action = new ExpendField(dataGrid, Lang.as("更多"), "", 3);
        // This ExpendField has no field code. The same instance is passed to setExpender for every
        // expandable line, so it acts as the toggle that opens them.
        action.setShortName("");
        // Fields built on dataGrid.getExpender() rather than dataGrid belong to the expandable
        // section. Status_ is rendered by a switch, not by option entries: -1 prints temporary, 0
        // prints trial, and any other value, e.g. 1 or 5, prints formal employee.
        OptionField staffType = new OptionField(dataGrid.getExpender(), Lang.as("人员类别"), "Status_", 4);
        staffType.setAlign("center");
        staffType.createText((record, html) -> {
            int status = record.getInt("Status_");
            switch (status) {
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
        // Unlike its neighbours, this date field is created without the numeric fourth argument.
        DateField compactDate = new DateField(dataGrid.getExpender(), Lang.as("转正日期"), "CompactF_");
        StringField workClass = new StringField(dataGrid.getExpender(), Lang.as("考勤班次"), "WorkClass_", 4);
        StringField perAddress = new StringField(dataGrid.getExpender(), Lang.as("户籍地址"), "PerAddress_", 8);
        StringField perPhone = new StringField(dataGrid.getExpender(), Lang.as("户籍电话"), "PerPhone_", 5);
        StringField address = new StringField(dataGrid.getExpender(), Lang.as("通讯地址"), "Address_", 8);
        StringField addPhone = new StringField(dataGrid.getExpender(), Lang.as("通讯电话"), "AddPhone_", 5);
        DateField leaveDate = new DateField(dataGrid.getExpender(), Lang.as("离职日期"), "LeaveDate_", 6);
        StringField leaveReason = new StringField(dataGrid.getExpender(), Lang.as("离职原因"), "LeaveReason_", 7);
        StringField religion = new StringField(dataGrid.getExpender(), Lang.as("宗教信仰"), "Religion_", 4);

        // Options are given as "no", "yes" in that order; the same two-item list is reused for the
        // other yes/no flags below.
        RadioField IsDirect_ = new RadioField(dataGrid.getExpender(), Lang.as("直(间)接"), "Direct_", 4);
        IsDirect_.setAlign("center");
        IsDirect_.add(new String[]{"no", "yes"});
        RadioField IsWorkCard = new RadioField(dataGrid.getExpender(), Lang.as("参与考勤打卡"), "IsCard_", 4);
        IsWorkCard.setAlign("center");
        IsWorkCard.add(new String[]{"no", "yes"});
        // Salary type options, in order: daily, monthly, weekly, biweekly.
        RadioField salarytype = new RadioField(dataGrid.getExpender(), Lang.as("薪资类别"), "SalaryTB_", 4);
        salarytype.setAlign("center");
        salarytype.add(new String[]{Lang.as("日薪"), Lang.as("月薪"), Lang.as("周薪"), Lang.as("双周薪")});
        StringField lineClass = new StringField(dataGrid.getExpender(), Lang.as("线别代码"), "Class_", 4);
        RadioField isSystem = new RadioField(dataGrid.getExpender(), Lang.as("由系统进行计薪"), "CalSalary_", 4);
        isSystem.setAlign("center");
        isSystem.add(new String[]{"no", "yes"});
        // Overtime basis options are by clock card, by overtime form, or the smaller of the two.
        // Unlike the yes/no radios, this field is not centred.
        RadioField addWorkType = new RadioField(dataGrid.getExpender(), Lang.as("加班依据"), "OverType_", 4);
        addWorkType.add(new String[]{Lang.as("依打卡"), Lang.as("依加班"), Lang.as("二者取小")});

        // These grades, counts and rates use DoubleField, so they render as numbers rather than
        // text.
        DoubleField healthInsuranceClass = new DoubleField(dataGrid.getExpender(), Lang.as("健保等级"), "HealthInsuranceClass_", 4);
        DoubleField laborClass = new DoubleField(dataGrid.getExpender(), Lang.as("劳保等级"), "LaborClass_", 4);
        DoubleField laborReturnClass = new DoubleField(dataGrid.getExpender(), Lang.as("劳退等级"), "LaborReturnClass_", 4);
        DoubleField maintenanceNum = new DoubleField(dataGrid.getExpender(), Lang.as("所得抚养人数"), "MaintenanceNum_", 4);
        DoubleField corpTBRate = new DoubleField(dataGrid.getExpender(), Lang.as("公司提拔率"), "CorpTBRate_", 4);
        DoubleField personTBRate = new DoubleField(dataGrid.getExpender(), Lang.as("个人提拔率"), "PersonTBRate_", 4);
        StringField political = new StringField(dataGrid.getExpender(), Lang.as("政治面貌"), "Political_", 4);
        DateField seniorityDate = new DateField(dataGrid.getExpender(), Lang.as("年资日期"), "SeniorityDate_", 6);

        // Three choices: not living on site, living on site, or living on site for free. This
        // field is not centred either.
        RadioField needRent = new RadioField(dataGrid.getExpender(), Lang.as("需要住厂"), "NeedRent_", 4);
        needRent.add(new String[] {Lang.as("不住厂"), Lang.as("需住厂"), Lang.as("住厂且免费")});
        RadioField isordercontract = new RadioField(dataGrid.getExpender(), Lang.as("需签合同"), "FixedContract_", 4);
        isordercontract.setAlign("center");
        isordercontract.add(new String[]{"no", "yes"});
        RadioField isfreemeals = new RadioField(dataGrid.getExpender(), Lang.as("免伙食费"), "FreeMeals_", 4);
        isfreemeals.setAlign("center");
        isfreemeals.add(new String[]{"no", "yes"});

        // The field code is lowercase "email_", unlike the other codes, and must match the dataset
        // column exactly as written.
        StringField email = new StringField(dataGrid.getExpender(), Lang.as("电子邮件"), "email_", 7);
        StringField bankName = new StringField(dataGrid.getExpender(), Lang.as("银行名称"), "BankName_", 6);
        StringField bankAccount = new StringField(dataGrid.getExpender(), Lang.as("银行帐号"), "BankAccount_", 8);

        // Layout happens only on a phone; on other clients no lines are added. Each field must
        // already exist, so this block has to stay after every constructor above.
        if (form.getClient().isPhone()) {
            // The toggle sits on the first, always-visible line, so the expandable lines can be
            // opened from the row summary.
            dataGrid.addLine().addItem(it, name, type, action);
            // This and the next seven lines are always shown. They pair basic fields two per line
            // as small tables.
            dataGrid.addLine().addItem(deptName, inDate).setTable(true);
            dataGrid.addLine().addItem(sex, marry)
                    .setTable(true);
            dataGrid.addLine().addItem(national, idCode)
                    .setTable(true);
            dataGrid.addLine().addItem(eduLevel, birthDate)
                    .setTable(true);
            dataGrid.addLine().addItem(duty, workName)
                    .setTable(true);
            dataGrid.addLine().addItem(techName, salaryClass)
                    .setTable(true);
            dataGrid.addLine().addItem(province, city)
                    .setTable(true);
            dataGrid.addLine().addItem(dutyClass, dutyGrade)
                    .setTable(true);
            // 上述为基础面板 ， 下述为弹出
            dataGrid.addLine().addItem(workClass, compactDate)
                    .setTable(true).setExpender(action);
            // Each line from here passes action to setExpender, so it stays hidden until the
            // toggle is opened. A new expandable line needs the same call and fields created on
            // getExpender().
            dataGrid.addLine().addItem(perAddress, perPhone)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(address, addPhone)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(leaveDate, leaveReason)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(IsDirect_, IsWorkCard)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(religion, salarytype)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(isSystem, lineClass)
                    .setTable(true).setExpender(action);
            // Grades and rates are grouped in pairs across this and the next two lines.
            dataGrid.addLine().addItem(healthInsuranceClass, laborClass)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(laborReturnClass, maintenanceNum)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(corpTBRate, personTBRate)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(addWorkType, political)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(seniorityDate, needRent)
                    .setTable(true).setExpender(action);
            dataGrid.addLine().addItem(isordercontract, isfreemeals)
                    .setTable(true).setExpender(action);
            // Bank name and account share one expandable line, so both appear together when
            // expanded.
            dataGrid.addLine().addItem(bankName, bankAccount)
                    .setTable(true).setExpender(action);
            // Email is the last expandable line and is paired with the staff type.
            dataGrid.addLine().addItem(staffType, email).setTable(true).setExpender(action);
        }
    }

    /**
     * The TF bill adds no toolbar actions, and dataSet is not read.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {

    }
}
