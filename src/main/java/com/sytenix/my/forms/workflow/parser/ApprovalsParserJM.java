/*
 * Renders the read-only approval view of a bill that closes manufacturing orders. Each row lists
 * the order number and item, part, warehouse, unit, and ordered and finished quantities.
 * initHeadColumns rewrites the bill date and shows header fields, including a type option with the
 * single code "0". initBodyColumns declares the columns with phone-specific renderers and layout.
 * initToolBar sums Num_ across the whole dataset and shows the total in a toolbar section.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserJM extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // TBDate_ is rewritten through getFastDate(...).getDate() before its read-only text field
        // is built, so the field shows that date form.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);

        // Only code "0", shown as close, is mapped for Type_.
        OptionField type = new OptionField(form, Lang.as("采购单别"), "Type_");
        type.put("0", Lang.as("结案"));
        type.setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        it.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", ds.getInt("It_"));
            } else {
                html.print(Utils.intToStr(ds.getInt("It_")));
            }
        });

        StringField MakeNo_ = new StringField(grid, Lang.as("制令单号"), "MakeNo_", 5);
        StringField MakeIt_ = new StringField(grid, Lang.as("制项"), "MakeIt_", 4);

        StringField PartCode_ = new StringField(grid, Lang.as("料品编号"), "PartCode_", 5);
        PartCode_.setShortName("");
        // On a phone the part column becomes the row title. With Spec_ empty it prints
        // "Desc(Code)", otherwise "Desc Spec(Code)", so bolt, M6 and P01 give bold "bolt M6(P01)".
        // On a desktop only the code is printed, because description and spec have their own
        // columns.
        PartCode_.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                if (Utils.isEmpty(ds.getString("Spec_"))) {
                    html.print("<strong>%s(%s)</strong>", ds.getString("Desc_"), ds.getString("PartCode_"));
                } else {
                    html.print("<strong>%s %s(%s)</strong>", ds.getString("Desc_"),
                            ds.getString("Spec_"), ds.getString("PartCode_"));
                }
            } else {
                html.print(ds.getString("PartCode_"));
            }
        });

        StringField WHCode_ = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        // These two columns are not kept in variables, because the phone layout shows their values
        // inside the part column.
        new StringField(grid, Lang.as("品名"), "Desc_", 7);
        new StringField(grid, Lang.as("规格"), "Spec_", 8);

        StringField Unit_ = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField Num_ = new DoubleField(grid, Lang.as("制令数量"), "Num_", 4);
        // The key here is "FinshNum", with no trailing underscore, and it must match the dataset
        // field name exactly.
        DoubleField FinshNum_ = new DoubleField(grid, Lang.as("完工数量"), "FinshNum", 4);

        StringField Remark_ = new StringField(grid, Lang.as("备注"), "Remark_", 7);

        // Phone lines are: sequence with the part title; then order number with item, warehouse
        // with unit, and ordered with finished quantity, each as a table; then remark alone.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, PartCode_);
            grid.addLine().addItem(MakeNo_, MakeIt_).setTable(true);
            grid.addLine().addItem(WHCode_, Unit_).setTable(true);
            grid.addLine().addItem(Num_, FinshNum_).setTable(true);
            grid.addLine().addItem(Remark_);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
        // SumRecord is given the dataset, told to total Num_, and run before getDouble reads the
        // result, so rows with Num_ 10 and 2.5 give 12.5. The total is shown as a bold item under
        // a "data totals" sheet line.
        SumRecord sr = new SumRecord(dataSet);
        sr.addField("Num_").run();
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(new UIComponent(section2)).setName(Lang.as("数量合计")).setValue(sr.getDouble("Num_"));
    }
}
