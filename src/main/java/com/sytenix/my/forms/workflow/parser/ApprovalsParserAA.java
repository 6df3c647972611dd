/*
 * Supplies the approval display for one kind of bill to AbstractApprovalsParserBills, as a Spring
 * component, through three overrides that share no state. initHeadColumns rewrites TBDate_ in the
 * current header record and adds read-only header fields. initBodyColumns defines the detail grid,
 * with PurNo_ and PurIt_ columns, and groups the columns into lines for phone clients. initToolBar
 * totals Num_ and OriAmount_ over the detail DataSet, and record text printed into hand-built cell
 * markup passes through escapeHtml.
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
public class ApprovalsParserAA extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal form) {
        // Writes the getDate() form of TBDate_ back into the current record, so the read-only
        // TBDate_ field below shows that value. The record itself changes, so any later reader of
        // TBDate_ sees the rewritten value.
        form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
        // Every header field is read-only, so the form only displays the bill. ExRate_ is the one
        // numeric field.
        new StringField(form, Lang.as("订单单号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
        new StringField(form, Lang.as("供应商名称"), "SupName").setReadonly(true);
        new StringField(form, Lang.as("进货部门"), "DeptName").setReadonly(true);
        new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
        new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
        new DoubleField(form, Lang.as("汇率"), "ExRate_").setReadonly(true);
        new StringField(form, Lang.as("集团单号"), "GPNo_").setReadonly(true);
        new StringField(form, Lang.as("原始客户"), "GPCusCode_").setReadonly(true);
        new StringField(form, Lang.as("原始订单"), "GPPo_").setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        // The header short name is blanked and the lambda draws the cell. On a phone, It_ 3 prints
        // as "<strong>3.</strong>" as a row label; elsewhere it prints as plain "3". It_ is read
        // as an int, so it needs no escaping.
        AbstractField col1 = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        col1.createText((record, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", record.getInt("It_"));
            } else {
                html.print(Utils.intToStr(record.getInt("It_")));
            }
        });

        StringField col2 = new StringField(grid, Lang.as("采购单号"), "PurNo_", 4);
        StringField col3 = new StringField(grid, Lang.as("采购单序"), "PurIt_", 4);
        StringField col4 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);
        col4.setShortName("");
        // On a phone this cell carries name, spec and code: Desc_ "Bolt", Spec_ "M6", PartCode_
        // "P1" print "<strong>Bolt M6(P1)</strong>". An empty Spec_ drops the spec and its space,
        // giving "<strong>Bolt(P1)</strong>". Elsewhere only the escaped PartCode_ is printed.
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
        DoubleField col10 = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 4);

        DoubleField col11 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        DoubleField col12 = new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);

        DoubleField col13 = new DoubleField(grid, Lang.as("原币单价"), "OriUP_", 4);
        DoubleField col14 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

        DoubleField col15 = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_", 4);
        DoubleField col16 = new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        DoubleField col17 = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount", 4);

        // Only phone clients get this line layout. The first line, without table styling, pairs
        // the row label with the combined part cell, and each later line pairs two columns. col7
        // and col8 are left out because col4 already prints Desc_ and Spec_ on phones.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{col1, col4});
            grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col11, col9}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col12, col10}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col13, col14}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col15, col16}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col17}).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
        // run() must follow addField, because getDouble below reads the totals it computes. For
        // example, rows with Num_ 2 and 3 and OriAmount_ 10 and 15 give 5 and 25.
        SumRecord sumRecord = new SumRecord(dataSet);
        sumRecord.addField(new String[]{"Num_", "OriAmount_"}).run();

        UISheetLine line2 = new UISheetLine(toolbar);
        line2.setCaption(Lang.as("数据合计"));
        new StrongItem(new UIComponent(line2)).setName(Lang.as("数量合计")).setValue(sumRecord.getDouble("Num_"));
        new StrongItem(new UIComponent(line2)).setName(Lang.as("金额合计")).setValue(sumRecord.getDouble("OriAmount_"));
    }

    /**
     * Replaces the five HTML-significant characters with entities in a single pass, so an '&'
     * already in the text becomes "&amp;" once and inserted entities are never escaped again. Null
     * comes back as null, not as an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // The initial capacity is the input length; the builder grows as entities lengthen the
        // text, e.g. "a<b" (3 chars) becomes "a&lt;b" (6).
        StringBuilder sb = new StringBuilder(text.length());
        // Only five ASCII characters are matched, so every other char, including each half of a
        // surrogate pair, is copied unchanged.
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
