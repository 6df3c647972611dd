/*
 * Builds the read-only approval view of a change bill tied to a purchase request, by overriding
 * three hooks of AbstractApprovalsParserBills as a Spring bean. The head first rewrites the bill
 * date to date-only text, then lists read-only fields for request number, supplier, department,
 * reason, batch and management number. The detail grid declares every column, turns the numeric
 * change type into a label, and, only for phone clients, stacks the columns into lines. All
 * per-row text is chosen inside render lambdas that check the client type as each row is drawn.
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
public class ApprovalsParserUR extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Overwrites TBDate_ in the current head record with its date part, so the string field
        // below shows no time; the record value itself changes.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("变更单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("请购单号"), "ReqNo_").setReadonly(true);
        new StringField(form, Lang.as("供应商名称"), "SupName").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("申购批次"), "MrpNo_").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
    }

    /**
     * Phone clients get the grouped lines at the end; for other clients no lines are added and the
     * columns stay in declaration order.
     */
    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField seqField = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On a phone It_ 2 prints as bold "2.", otherwise as plain "2".
        seqField.createText((dataRow, html) -> {
            if (form.getClient().isPhone()){
                html.print("<strong>%s.</strong>", dataRow.getInt("It_"));
            } else {
                html.print(Utils.intToStr(dataRow.getInt("It_")));
            }
        });

        StringField reqNoField = new StringField(grid, Lang.as("请购单号"), "ReqNo_", 6);
        StringField reqItField = new StringField(grid, Lang.as("请序"), "ReqIt_", 5);
        StringField typeField = new StringField(grid, Lang.as("变更类别"), "Type_", 4);
        typeField.setShortName("");
        // Maps Type_ to a label. 0 gives the original-record label and any other value, such as 1
        // or -1, gives the changed label. On a phone the label is bold with a leading space so it
        // sits apart from the caption on the same heading line.
        typeField.createText((dataRow, html) -> {
            String typeName = "";
            if (dataRow.getInt("Type_") == 0){
                typeName = Lang.as("原记录");
            } else {
                typeName = Lang.as("更改");
            }
            if (form.getClient().isPhone()) {
                html.print("<strong> %s</strong>", typeName);
            } else {
                html.print(typeName);
            }
        });
        StringField partCodeField = new StringField(grid, Lang.as("料品编号"), "PartCode_", 5);
        partCodeField.setShortName("");
        // On a phone, Desc_ "Pipe", Spec_ "DN20" and PartCode_ "T7" print as bold "Pipe DN20(T7)",
        // or "Pipe(T7)" with an empty spec; other clients see only "T7".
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
        // Name and spec are left out of every phone line because the part-code caption already
        // shows them.
        new StringField(grid, Lang.as("品名"), "Desc_", 7);
        new StringField(grid, Lang.as("规格"), "Spec_", 8);
        StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField rateField = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 4);
        DoubleField numField = new DoubleField(grid, Lang.as("请购数量"), "Num_", 4);
        DateField receiveDateField = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_", 6);
        DoubleField oriUpField = new DoubleField(grid, Lang.as("原币单价"), "OriUP_", 4);
        DoubleField oriAmountField = new DoubleField(grid, Lang.as("原币金额"), "OriAmount_", 4);
        StringField purTbField = new StringField(grid, Lang.as("采购单别"), "PurTB_", 4);
        StringField remarkField = new StringField(grid, Lang.as("备注"), "Renark_", 6);
        if (form.getClient().isPhone()) {
            // The heading line carries three items (sequence, caption and change type) and is not
            // in table form; each later line shows its fields as a table.
            grid.addLine().addItem(seqField, partCodeField, typeField);
            grid.addLine().addItem(reqNoField, reqItField).setTable(true);
            grid.addLine().addItem(whCodeField, rateField).setTable(true);
            grid.addLine().addItem(numField, unitField).setTable(true);
            grid.addLine().addItem(purTbField, receiveDateField).setTable(true);
            grid.addLine().addItem(oriUpField, oriAmountField).setTable(true);
            // The remark stands alone on the last phone line.
            grid.addLine().addItem(remarkField).setTable(true);
        }
    }

    /**
     * Adds no toolbar actions for this bill type; the toolbar is left as passed in.
     */
    @Override
    public void initToolBar(UIToolbar toolbar, DataSet master) {

    }

}
