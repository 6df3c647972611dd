/*
 * Supplies the approval display for a bill headed by CusName, SellsName and InvCusName to
 * AbstractApprovalsParserBills, as a Spring component, through three independent overrides. The
 * header form, the detail grid and the toolbar totals are each built from what the method
 * receives. Unlike the other parsers, its grid has no source-document number columns. Part text
 * printed in custom markup is escaped with escapeHtml.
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserAK extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Replaces TBDate_ in the current record with its getDate() form before the read-only
        // TBDate_ field is created. Later code reading this record sees the rewritten value, not
        // the original.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        new StringField(form, Lang.as("订单单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("客户名称"), "CusName").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("业务人员"), "SellsName").setReadonly(true);
        new StringField(form, Lang.as("发票客户"), "InvCusName").setReadonly(true);
        new StringField(form, Lang.as("集团单号"), "GPNo_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        // Phone clients see It_ 7 as "<strong>7.</strong>", a label sitting next to the part cell;
        // other clients see "7". It_ is an int, so it is not escaped.
        AbstractField col1 = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        col1.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", record.getInt("It_"));
            } else {
                html.print(Utils.intToStr(record.getInt("It_")));
            }
        });

        AbstractField col2 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4).setShortName("");
        // Builds the phone cell from three escaped record strings. Desc_ "Cap", Spec_ "" and
        // PartCode_ "C9" give "<strong>Cap(C9)</strong>", because Utils.isEmpty on Spec_ picks the
        // two-argument format. With Spec_ "10uF" it gives "<strong>Cap 10uF(C9)</strong>".
        // Non-phone clients get only the escaped PartCode_.
        col2.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                if (Utils.isEmpty(record.getString("Spec_"))) {
                    html.print("<strong>%s(%s)</strong>", escapeHtml(record.getString("Desc_")), escapeHtml(record.getString("PartCode_")));
                } else {
                    html.print("<strong>%s %s(%s)</strong>", escapeHtml(record.getString("Desc_")), escapeHtml(record.getString("Spec_")), escapeHtml(record.getString("PartCode_")));
                }
            } else {
                html.print(escapeHtml(record.getString("PartCode_")));
            }
        });
        StringField col3 = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        StringField col4 = new StringField(grid, Lang.as("库名"), "WHName", 5);

        StringField col5 = new StringField(grid, Lang.as("品名"), "Desc_", 7);
        StringField col6 = new StringField(grid, Lang.as("规格"), "Spec_", 8);

        DoubleField col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        DoubleField col8 = new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);

        StringField col9 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col10 = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 4);

        DoubleField col11 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        DoubleField col12 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

        DoubleField col13 = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_", 4);
        DoubleField col14 = new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        DoubleField col15 = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount", 4);

        // The phone layout pairs col1 with col2 on an unstyled first line, then lists the other
        // columns two per table line. col5 and col6 appear in no line, since col2's phone cell
        // already prints Desc_ and Spec_.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{col1, col2});
            grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col9, col10}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col11, col12}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col13, col14}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col15}).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
        // Sums Num_ and OriAmount_ over all rows of the detail DataSet. run() has to precede the
        // getDouble reads. With rows of Num_ 4 and 6, the quantity total shown is 10.
        SumRecord sumRecord = new SumRecord(dataSet);
        sumRecord.addField(new String[]{"Num_", "OriAmount_"}).run();

        UISheetLine line2 = new UISheetLine(toolbar);
        line2.setCaption(Lang.as("数据合计"));
        new StrongItem(new UIComponent(line2)).setName(Lang.as("数量合计")).setValue(sumRecord.getDouble("Num_"));
        new StrongItem(new UIComponent(line2)).setName(Lang.as("金额合计")).setValue(sumRecord.getDouble("OriAmount_"));
    }

    /**
     * Encodes the five HTML-significant characters in one pass, so a literal '&' turns into
     * "&amp;" exactly once. A null input is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // Starts at the input length and grows as needed; "x>y" becomes "x&gt;y".
        StringBuilder sb = new StringBuilder(text.length());
        // Chars outside the five matched ASCII symbols, including surrogate halves, are appended
        // unchanged. Multi-unit characters therefore come out intact.
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
