/*
 * Builds the read-only approval view of an order-type bill. initHeadColumns rewrites only the bill
 * date in the current record, then binds read-only head fields such as customer, department,
 * reason and sales names. initBodyColumns defines the item columns with quantity, price, tax and
 * delivery-date fields, and on phones it folds description and specification into the part-code
 * text. initToolBar runs a SumRecord over the given DataSet and shows the results for quantity,
 * amount and tax-inclusive amount as labelled items in the toolbar.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DateField;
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
public class ApprovalsParserOD extends AbstractApprovalsParserBills {

    @Override
    public void initHeadColumns(UIFormHorizontal content) {
        // Unlike the attendance bills, only TBDate_ is rewritten here, in place in the current
        // record, through getFastDate(...).getDate().
        content.current().setValue("TBDate_", content.current().getFastDate("TBDate_").getDate());

        var col1 = new StringField(content, Lang.as("订单单号"), "TBNo_");

        col1.setReadonly(true);

        var col2 = new StringField(content, Lang.as("异动日期"), "TBDate_");
        col2.setReadonly(true);

        var col3 = new StringField(content, Lang.as("客户名称"), "CusName");
        col3.setReadonly(true);

        var col4 = new StringField(content, Lang.as("部门名称"), "DeptName");
        col4.setReadonly(true);

        var col5 = new StringField(content, Lang.as("异动原因"), "ReasonName");
        col5.setReadonly(true);

        var col6 = new StringField(content, Lang.as("业务人员"), "SellsName");
        col6.setReadonly(true);

        var col7 = new StringField(content, Lang.as("客户单号"), "SellOrdNo_");
        col7.setReadonly(true);

        var col7s = new StringField(content, Lang.as("集团单号"), "GPNo_");
        col7s.setReadonly(true);

        var col8 = new StringField(content, Lang.as("原始客户"), "GPCusCode_");
        col8.setReadonly(true);

        var col9 = new StringField(content, Lang.as("原始订单"), "GPPo_");
        col9.setReadonly(true);
    }

    @Override
    public void initBodyColumns(DataGrid grid, IForm form) {
        var it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
        // Phones get the bold "n." sequence form; other clients get the plain number from
        // Utils.intToStr.
        it.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                html.print("<strong>%s.</strong>", ds.getInt("It_"));
            } else {
                html.print(Utils.intToStr(ds.getInt("It_")));
            }
        });
        var col0 = new StringField(grid, Lang.as("客户料号"), "CusModle_", 4);
        var col1 = new StringField(grid, Lang.as("料品编号"), "PartCode_", 4);
        col1.setShortName("");
        col1.createText((ds, html) -> {
            if (form.getClient().isPhone()) {
                // On phones the text depends on Spec_: an empty Spec_ gives "Bolt(P01)", while
                // Spec_ "M6" gives "Bolt M6(P01)", built from Desc_, Spec_ and PartCode_; desktop
                // shows only PartCode_.
                if (Utils.isEmpty(ds.getString("Spec_"))) {
                    html.print("<strong>%s(%s)</strong>", ds.getString("Desc_"), ds.getString("PartCode_"));
                } else {
                    html.print("<strong>%s %s(%s)</strong>", ds.getString("Desc_"), ds.getString("Spec_"),
                            ds.getString("PartCode_"));
                }
            } else {
                html.print(ds.getString("PartCode_"));
            }
        });
        var col2 = new StringField(grid, Lang.as("库别"), "WHCode_", 3);
        // Desc_ and Spec_ have their own columns but appear in no phone line; phones see them only
        // through the part-code text.
        new StringField(grid, Lang.as("品名"), "Desc_", 7);
        new StringField(grid, Lang.as("规格"), "Spec_", 8);
        var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        var col6 = new DoubleField(grid, Lang.as("换算率"), "Rate1_", 4);
        var col7 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        var col7s = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
        var col7s2 = new DoubleField(grid, Lang.as("付款数量"), "PayNum", 4);
        // These two date columns use the constructor without a width argument, unlike the other
        // columns.
        var col8 = new DateField(grid, Lang.as("外部交期"), "OutDate_");
        var col9 = new DateField(grid, Lang.as("内部交期"), "StartDate_");
        var col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        var col11 = new DoubleField(grid, Lang.as("佣金单价"), "COriUP_", 4);
        var col12 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
        var col13 = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_", 4);
        var col14 = new DoubleField(grid, Lang.as("税金"), "Tax_", 4);
        var col15 = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount", 4);

        // Phone lines pair warehouse with customer part number, quantity with unit, spare with
        // paid quantity, unit price with amount, tax-inclusive price with tax, and commission
        // price with tax-inclusive amount, then the two delivery dates, and finally the conversion
        // rate alone.
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col0).setTable(true);
            grid.addLine().addItem(col7, col5).setTable(true);
            grid.addLine().addItem(col7s, col7s2).setTable(true);
            grid.addLine().addItem(col10, col12).setTable(true);
            grid.addLine().addItem(col13, col14).setTable(true);
            grid.addLine().addItem(col11, col15).setTable(true);
            grid.addLine().addItem(col8, col9).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
        }
    }

    @Override
    public void initToolBar(UIToolbar toolBar, DataSet dataSet) {
        var sr = new SumRecord(dataSet);
        // addField registers the three fields before run(), and the getDouble reads below come
        // after run(), so each item shows the value computed for its field.
        sr.addField("Num_", "OriAmount_", "TaxAmount").run();

        var section = new UISheetLine(toolBar);
        section.setCaption(Lang.as("数据合计"));
        // Each StrongItem wraps a new UIComponent inside the section, giving one labelled value
        // per field read from the SumRecord.
        new StrongItem(new UIComponent(section)).setName(Lang.as("数量合计")).setValue(sr.getDouble("Num_"));
        new StrongItem(new UIComponent(section)).setName(Lang.as("原币合计")).setValue(sr.getDouble("OriAmount_"));
        new StrongItem(new UIComponent(section)).setName(Lang.as("含税合计")).setValue(sr.getDouble("TaxAmount"));

    }
}
