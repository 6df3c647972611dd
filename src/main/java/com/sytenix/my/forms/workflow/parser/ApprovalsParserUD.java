/*
 * Builds the read-only approval view of a change bill whose head carries a purchase number and
 * supplier, by overriding three hooks of AbstractApprovalsParserBills as a Spring bean.
 * initHeadColumns adjusts one head value and then adds fixed read-only text fields.
 * initBodyColumns declares every detail column and, only for phone clients, regroups them into
 * stacked lines. The render lambdas check the client type per row, so one set of columns serves
 * both layouts.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserUD extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Rewrites TBDate_ in the current head record with its date-only value so the read-only
        // string field below shows no time part; this changes the record itself, not only what is
        // displayed.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("异动单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("采购单号"), "PurNO_").setReadonly(true);
        new StringField(form, Lang.as("供应商名称"), "SupName").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "MangerNo_").setReadonly(true);
        new StringField(form, Lang.as("集团编号"), "GPNo_").setReadonly(true);
    }

    /**
     * Only phone clients get addLine groupings; for any other client no lines are added and the
     * columns stay as declared in this order.
     */
    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField seqField = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On a phone an It_ of 3 prints as bold "3." to head each row card, elsewhere as plain
        // "3".
        seqField.createText((dataRow, html) -> {
            if (form.getClient().isPhone()){
                html.print("<strong>%s.</strong>", dataRow.getInt("It_"));
            } else {
                html.print(Utils.intToStr(dataRow.getInt("It_")));
            }
        });

        StringField purNoField = new StringField(grid, Lang.as("采购单号"), "PurNo_", 6);
        StringField purItField = new StringField(grid, Lang.as("采序"), "PurIt_", 5);
        // Offers two labels for Type_, the original record and the changed one, so each detail row
        // can be read as a before or after pair.
        RadioField typeField = new RadioField(grid, Lang.as("类型"), "Type_", 5);
        typeField.add(Lang.as("原记录"), Lang.as("更改"));

        StringField partCodeField = new StringField(grid, Lang.as("料品编号"), "PartCode_", 5);
        partCodeField.setShortName("");
        // On a phone, Desc_ "Bolt", Spec_ "M6" and PartCode_ "P01" print as bold "Bolt M6(P01)";
        // with an empty spec it is "Bolt(P01)". Other clients get only the code.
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

        StringField whCodeField = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        // Name and spec get no variable because no phone line includes them; phone users see both
        // inside the part-code caption instead.
        new StringField(grid, Lang.as("品名"), "Desc_", 7);
        new StringField(grid, Lang.as("规格"), "Spec_", 8);
        StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField rateField = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 4);
        DoubleField numField = new DoubleField(grid, Lang.as("采购数量"), "Num_", 4);
        DoubleField spareNumField = new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);
        DateField acceptDateField = new DateField(grid, Lang.as("合同交期"), "AcceptDate_", 6);
        DateField receiveDateField = new DateField(grid, Lang.as("预计交期"), "ReceiveDate_", 6);
        DoubleField oriUpField = new DoubleField(grid, Lang.as("未税单价"), "OriUP_", 4);
        DoubleField taxUpField = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_", 4);
        DoubleField taxField = new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        DoubleField taxAmountField = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount", 4);

        if (form.getClient().isPhone()) {
            // The first line is the row heading of sequence and caption and is not set as a table;
            // each later line pairs two fields in table form.
            grid.addLine().addItem(seqField, partCodeField);
            grid.addLine().addItem(typeField, unitField).setTable(true);
            grid.addLine().addItem(purNoField, purItField).setTable(true);
            grid.addLine().addItem(whCodeField, rateField).setTable(true);
            grid.addLine().addItem(numField, spareNumField).setTable(true);
            grid.addLine().addItem(acceptDateField, receiveDateField).setTable(true);
            grid.addLine().addItem(oriUpField, taxUpField).setTable(true);
            grid.addLine().addItem(taxField, taxAmountField).setTable(true);
        }
    }

    /**
     * Adds nothing, leaving the toolbar as passed in for this bill type.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet master) {

    }
}
