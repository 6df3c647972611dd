/*
 * Builds the approval view of a bill in three parts: read-only header fields, a detail grid and a
 * toolbar total. The superclass supplies the form, grid, client and dataset, and the three
 * overrides share no state of their own. Only a phone client gets an explicit grid layout. The
 * toolbar sums OriAmount_ across the dataset and shows that total.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserCB extends AbstractApprovalsParserBills {

	@Override
	public void initHeadColumns(UIFormHorizontal form) {
		// Rewrites TBDate_ in the current header record with the date form of its own value, so
		// the read-only TBDate_ field built below shows that value.
		form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
		new StringField(form, Lang.as("差异单号"), "TBNo_").setReadonly(true);
		new StringField(form, Lang.as("单号日期"), "TBDate_").setReadonly(true);
		new StringField(form, Lang.as("供应商名称"), "SupName").setReadonly(true);
		new StringField(form, Lang.as("支付对象"), "ObjectName").setReadonly(true);
		new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
		new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
		new StringField(form, Lang.as("兑票日期"), "CashDate_").setReadonly(true);
		new StringField(form, Lang.as("开票日期"), "AccDate_").setReadonly(true);
		new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
		new DoubleField(form, Lang.as("汇率"), "ExRate_").setReadonly(true);
	}

	@Override
	public void initBodyColumns(DataGrid grid, IForm form) {
		// Unlike the other columns, the sequence column gets centred alignment and an empty short
		// name.
		AbstractField It_ = new StringField(grid, Lang.as("序"), "It_",2).setAlign("center").setShortName("");
		StringField Remark_ = new StringField(grid, Lang.as("摘要描述"), "Remark_",10);
		DoubleField Num_ = new DoubleField(grid, Lang.as("数量"), "Num_",3);
		DoubleField OriUP_ = new DoubleField(grid, Lang.as("未税单价"), "OriUP_",7);
		DoubleField OriAmount_ = new DoubleField(grid, Lang.as("未税金额"), "OriAmount_",8);
		DoubleField TaxUP_ = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_",3);
		DoubleField Tax_ = new DoubleField(grid, Lang.as("税金"), "Tax_",4);
		DoubleField TaxAmount = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount",4);
		DoubleField SupTaxRate_ = new DoubleField(grid, Lang.as("代开税率"), "SupTaxRate_",4);
		DoubleField SupTax_ = new DoubleField(grid, Lang.as("代开税金"), "SupTax_",4);
		StringField CPNo_ = new StringField(grid, Lang.as("结帐单号"), "CPNo_",4);

		// On a phone each line pairs fields as a table, for example Remark_ beside Num_ and
		// TaxAmount beside CPNo_. Other clients get no added lines, so the grid keeps the columns
		// as constructed above.
		if (form.getClient().isPhone()) {
			grid.addLine().addItem(It_).setTable(true);
			grid.addLine().addItem(Remark_, Num_).setTable(true);
			grid.addLine().addItem(OriUP_, OriAmount_).setTable(true);
			grid.addLine().addItem(TaxUP_, Tax_).setTable(true);
			grid.addLine().addItem(SupTaxRate_, SupTax_).setTable(true);
			grid.addLine().addItem(TaxAmount,CPNo_).setTable(true);
		}
	}

	@Override
	public void initToolBar(UIToolbar toolbar, DataSet dataSet) {

		// run() must come after addField and before getDouble below, because it computes the
		// OriAmount_ total over the records of the dataset.
		SumRecord sr = new SumRecord(dataSet);
		sr.addField("OriAmount_").run();

		UISheetLine section2 = new UISheetLine(toolbar);
		section2.setCaption(Lang.as("数据合计"));
		// Only OriAmount_ is totalled and shown as one emphasised item under the caption line;
		// Tax_ and TaxAmount get no total.
		new cn.cerc.ui.other.StrongItem(new cn.cerc.ui.core.UIComponent(section2))
				.setName(Lang.as("原币合计")).setValue(sr.getDouble("OriAmount_"));

	}

}
