/*
 * Builds the read-only approval view of a change bill whose head carries a customer, salesperson
 * and order number, by overriding three hooks of AbstractApprovalsParserBills as a Spring bean.
 * The head rewrites its date to date-only text, then lists read-only fields. The detail grid
 * declares all columns, including customer part number, amounts and internal and external delivery
 * dates. Only for phone clients does it regroup them into stacked lines whose first line is a bold
 * caption built from name, spec and code.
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
public class ApprovalsParserUO extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Replaces TBDate_ in the current head record with its date-only value, so the read-only
        // text field shows no time; later readers of this record also see the shortened value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("客户名称"), "CusName").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("业务人员"), "SellsName").setReadonly(true);
        new StringField(form, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
        new StringField(form, Lang.as("集团单号"), "GPNo_").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
    }

    /**
     * Lambdas capture form so the phone check runs per row at render time; only phone clients
     * reach the addLine block, and other clients keep the columns in declaration order.
     */
    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField seqField = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On a phone It_ 5 prints as bold "5." to head the row card, elsewhere as plain "5".
        seqField.createText((dataRow, html) -> {
            if (form.getClient().isPhone()){
                html.print("<strong>%s.</strong>", dataRow.getInt("It_"));
            } else {
                html.print(Utils.intToStr(dataRow.getInt("It_")));
            }
        });
        StringField ordNoField = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 6);
        StringField ordItField = new StringField(grid, Lang.as("订序"), "OrdIt_", 3);

        StringField partCodeField = new StringField(grid, Lang.as("料品编号"), "PartCode_", 6);
        partCodeField.setShortName("");
        // On a phone, Desc_ "Cap", Spec_ "10uF" and PartCode_ "C9" print as bold "Cap 10uF(C9)",
        // or "Cap(C9)" when the spec is empty; other clients see just "C9".
        partCodeField.createText((dataRow, html) -> {
            if (form.getClient().isPhone()) {
                if (Utils.isEmpty(dataRow.getString("Spec_"))) {
                    html.print("<strong>%s(%s)</strong>", dataRow.getString("Desc_"), dataRow.getString("PartCode_"));
                } else {
                    html.print("<strong>%s %s(%s)</strong>", dataRow.getString("Desc_"), dataRow.getString("Spec_"), dataRow.getString("PartCode_"));
                }
            } else {
                html.print(dataRow.getString("PartCode_"));
            }
        });

        StringField cusModleField = new StringField(grid, Lang.as("客户料号"), "CusModle_", 5);
        StringField whCodeField = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        // Name and spec are not placed in any phone line, since the part-code caption already
        // shows them there.
        new StringField(grid, Lang.as("品名"), "Desc_", 7);
        new StringField(grid, Lang.as("规格"), "Spec_", 8);
        StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField rateField = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 4);
        DoubleField numField = new DoubleField(grid, Lang.as("订单数量"), "Num_", 4);
        DoubleField spareNumField = new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);
        DoubleField oriUpField = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        DoubleField oriAmountField = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
        DoubleField taxUpField = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_", 4);
        DoubleField taxField = new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        DoubleField taxAmountField = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount", 4);
        // These two date columns are created without the width argument the other columns pass.
        DateField startDateField = new DateField(grid, Lang.as("内部交期"), "StartDate_");
        DateField outDateField = new DateField(grid, Lang.as("外部交期"), "OutDate_");
        if (form.getClient().isPhone()) {
            // The heading line holds sequence and caption without table form; each later line
            // shows its fields as a small table.
            grid.addLine().addItem(seqField, partCodeField);
            grid.addLine().addItem(ordNoField, ordItField).setTable(true);
            grid.addLine().addItem(whCodeField, cusModleField).setTable(true);
            grid.addLine().addItem(unitField, rateField).setTable(true);
            grid.addLine().addItem(startDateField, outDateField).setTable(true);
            grid.addLine().addItem(numField, spareNumField).setTable(true);
            grid.addLine().addItem(oriUpField, oriAmountField).setTable(true);
            grid.addLine().addItem(taxUpField, taxField).setTable(true);
            // The field count is odd, so the tax amount ends up alone on the last line.
            grid.addLine().addItem(taxAmountField).setTable(true);
        }
    }

    /**
     * Adds no buttons; the toolbar is left as passed in.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet master) {

    }

}
