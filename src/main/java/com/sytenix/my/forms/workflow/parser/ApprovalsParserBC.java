/*
 * Supplies the approval display for a bill whose lines carry OrdNo_ and OrdIt_ to
 * AbstractApprovalsParserBills, as a Spring component. initHeadColumns rewrites TBDate_ on the
 * current header record and adds read-only fields, including ManageNo_. initBodyColumns adds
 * quantity, inspection, discount and amount columns and gives phone clients a line layout.
 * initToolBar totals only Num_, and part text in custom markup is escaped first.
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
public class ApprovalsParserBC extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Stores the getDate() form of TBDate_ in the current record so the read-only field shows
        // it. The change stays on the record for any later reader.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        // Every header field is read-only; ExRate_ is the only numeric one.
        new StringField(form, Lang.as("订单单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("客户名称"), "CusName").setReadonly(true);
        new StringField(form, Lang.as("业务人员"), "SellsName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
        new DoubleField(form, Lang.as("汇率"), "ExRate_").setReadonly(true);
        new StringField(form, Lang.as("原始客户"), "GPCusCode_").setReadonly(true);
        new StringField(form, Lang.as("原始订单"), "GPPo_").setReadonly(true);
        new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        AbstractField col1 = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // On a phone, It_ 12 prints as "<strong>12.</strong>" to label the row; elsewhere as "12".
        // As an int it needs no escaping.
        col1.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", record.getInt("It_"));
            } else {
                html.print(Utils.intToStr(record.getInt("It_")));
            }
        });

        StringField col2 = new StringField(grid, Lang.as("订单单号"), "OrdNo_", 4);
        StringField col3 = new StringField(grid, Lang.as("订单单序"), "OrdIt_", 4);
        StringField col4 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);
        col4.setShortName("");
        // The phone branch joins Desc_, Spec_ and PartCode_ into one bold cell, escaping each.
        // Desc_ "Gear", Spec_ "Z20", PartCode_ "G1" give "<strong>Gear Z20(G1)</strong>". An empty
        // Spec_ gives "<strong>Gear(G1)</strong>". Other clients see only the escaped PartCode_.
        col4.createText((record, html) -> {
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

        StringField col5 = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        StringField col6 = new StringField(grid, Lang.as("库名"), "WHName", 5);

        StringField col7 = new StringField(grid, Lang.as("品名"), "Desc_", 7);
        StringField col8 = new StringField(grid, Lang.as("规格"), "Spec_", 8);
        StringField col9 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

        // Variable numbers do not follow creation order. col17 through col20 were created among
        // the lower numbers, and the phone layout below refers to them by name.
        DoubleField col17 = new DoubleField(grid, Lang.as("申请数量"), "RequirNum_", 4);
        DoubleField col10 = new DoubleField(grid, Lang.as("出货数量"), "Num_", 4);

        DoubleField col11 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
        DoubleField col12 = new DoubleField(grid, Lang.as("送检数量"), "QCSendNum_", 4);
        DoubleField col15 = new DoubleField(grid, Lang.as("合格数量"), "QCPassNum_", 4);

        DoubleField col14 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);

        DoubleField col13 = new DoubleField(grid, Lang.as("原币单价"), "OriUP_", 4);
        DoubleField col16 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

        DoubleField col18 = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_", 4);
        DoubleField col19 = new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        DoubleField col20 = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount", 4);

        // Phone clients get one unstyled first line with the row label and part cell. Eight table
        // lines follow, each pairing two columns by variable name, e.g. RequirNum_ with Num_ and
        // QCSendNum_ with QCPassNum_. col7 and col8 are left out because col4 already prints Desc_
        // and Spec_.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{col1, col4});
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col17, col10}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col12, col15}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col11, col9}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col13, col16}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col18, col19}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col20, col14}).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
        SumRecord sumRecord = new SumRecord(dataSet);
        // Only Num_ is summed here, so the toolbar has a single total. run() must come before
        // getDouble; rows with Num_ 5, 0 and 2.5 give 7.5.
        sumRecord.addField("Num_").run();

        UISheetLine line2 = new UISheetLine(toolbar);
        line2.setCaption(Lang.as("数据合计"));
        new StrongItem(new UIComponent(line2)).setName(Lang.as("数量合计")).setValue(sumRecord.getDouble("Num_"));
    }

    /**
     * Turns the five HTML-significant characters into entities in one pass, so an existing '&'
     * becomes "&amp;" once. Null is passed back unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // The initial size is the input length; entities grow it, e.g. "a'b" becomes "a&#39;b".
        StringBuilder sb = new StringBuilder(text.length());
        // Only the five listed ASCII characters are replaced. Every other char, including
        // surrogate halves, is copied as it is.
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
