/*
 * Builds the read-only approval view of a purchase request bill: head fields for the current
 * record, a grid of requested parts, and toolbar totals of quantity and original-currency amount.
 * The head method rewrites the record's date before creating its read-only fields. The grid method
 * merges part description, spec and code into one phone cell and lays the rest out in paired
 * lines. The toolbar method sums the same body dataset the grid shows.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserFA extends AbstractApprovalsParserBills {

    public ApprovalsParserFA() {
        super();
    }

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // TBDate_ is replaced with the date from its getFastDate value so that the read-only text
        // field shows that date form rather than the raw stored value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("请购单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("请购日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("供应商名称"), "SupName").setReadonly(true);
        new StringField(form, Lang.as("请购部门"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("请购原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("申购批次"), "MrpNo_").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
        new StringField(form, Lang.as("采购单别"), "PurTB_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On a phone, It_ 5 prints as a bold "5." leading the row; other clients print the plain
        // number.
        it.createText((dataSet, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", dataSet.getInt("It_"));
            } else {
                html.print(Utils.intToStr(dataSet.getInt("It_")));
            }
        });
        StringField col1 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);
        col1.setShortName("");
        // On a phone the part cell combines description, spec and code. Desc_ "Bolt", Spec_ "M6"
        // and code "P01" give "Bolt M6(P01)"; with an empty spec the extra space is dropped,
        // giving "Bolt(P01)". Other clients see only the code.
        col1.createText((dataSet, html) -> {
            if (form.getClient().isPhone()) {
                if (Utils.isEmpty(dataSet.getString("Spec_"))) {
                    html.print("<strong>%s(%s)</strong>", dataSet.getString("Desc_"), dataSet.getString("PartCode_"));
                } else {
                    html.print("<strong>%s %s(%s)</strong>", dataSet.getString("Desc_"), dataSet.getString("Spec_"),
                            dataSet.getString("PartCode_"));
                }
            } else {
                html.print(dataSet.getString("PartCode_"));
            }
        });
        StringField col2 = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        new StringField(grid, Lang.as("品名"), "Desc_", 7);
        new StringField(grid, Lang.as("规格"), "Spec_", 8);
        StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col6 = new DoubleField(grid, Lang.as("请购数量"), "Num_", 4);
        DoubleField col7 = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 3);
        DoubleField col8 = new DoubleField(grid, Lang.as("当前库存"), "StockQty_", 4);
        StringField col9 = new StringField(grid, Lang.as("制令单号"), "MakeNo_", 4);
        StringField col10 = new StringField(grid, Lang.as("制项"), "MakeIt_", 4);
        DateField col11 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_", 4);
        // The price type column is a radio field whose choices are the two labels added next, in
        // that order.
        RadioField col12 = new RadioField(grid, Lang.as("单价类别"), "UPType_", 4);
        col12.add(Lang.as("材料采购"), Lang.as("委外采购"));
        DoubleField col13 = new DoubleField(grid, Lang.as("原币单价"), "OriUP_", 4);
        DoubleField col14 = new DoubleField(grid, Lang.as("原币金额"), "OriAmount", 4);
        // Phone lines pair columns two by two, ending with the conversion rate alone. Desc_ and
        // Spec_ are not placed on any line, since the merged part cell already shows them.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col6, col5).setTable(true);
            grid.addLine().addItem(col2, col8).setTable(true);
            grid.addLine().addItem(col9, col10).setTable(true);
            grid.addLine().addItem(col12, col11).setTable(true);
            grid.addLine().addItem(col13, col14).setTable(true);
            grid.addLine().addItem(col7).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
        // 填写对dataSet的统计
        SumRecord sr = new SumRecord(dataSet);
        // Sums Num_ and OriAmount over the body rows; rows with Num_ 10 and 5 and OriAmount 100
        // and 50 give totals of 15 and 150.
        sr.addField("Num_", "OriAmount").run();
// 创建合计工具行
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        // Each total is a bold item on a captioned toolbar line, read from the SumRecord by the
        // same field names that were summed.
        new StrongItem(new UIComponent(section2)).setName(Lang.as("数量合计")).setValue(sr.getDouble("Num_"));
        new StrongItem(new UIComponent(section2)).setName(Lang.as("原币合计")).setValue(sr.getDouble("OriAmount"));
    }
}
