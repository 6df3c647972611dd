/*
 * Builds the approval view of a bill with customer price details in three parts: read-only header
 * fields, a detail grid and a toolbar. The superclass supplies the form, grid, client and dataset.
 * Two grid columns render their own text, which changes with the client type. Only a phone client
 * gets an explicit grid layout, and the toolbar adds nothing.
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
public class ApprovalsParserCC extends AbstractApprovalsParserBills {

	@Override
	public void initHeadColumns(UIFormHorizontal form) {

		// Rewrites TBDate_ in the current header record with the date form of its own value before
		// the read-only TBDate_ field is built to show it.
		form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());

		new StringField(form, Lang.as("订单单号"), "TBNo_").setReadonly(true);
		new StringField(form, Lang.as("异动日期"), "TBDate_").setReadonly(true);
		new StringField(form, Lang.as("客户名称"), "CusName").setReadonly(true);
		new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
		new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
		new StringField(form, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
		new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
		new DoubleField(form, Lang.as("汇率"), "ExRate_").setReadonly(true);

	}

	@Override
	public void initBodyColumns(DataGrid grid, IForm form) {
		AbstractField It_ = new StringField(grid, Lang.as("序"), "It_",2).setAlign("center").setShortName("");
		// On a phone, It_ 3 prints as "<strong>3.</strong>"; elsewhere it prints as plain "3".
		It_.createText((ds, items) -> {
			if (form.getClient().isPhone())
				items.print("<strong>%s.</strong>", ds.getInt("It_"));
			else
				items.print(Utils.intToStr(ds.getInt("It_")));
		});
		StringField CusModle_ = new StringField(grid, Lang.as("客户料号"), "CusModle_",4);
		StringField PartCode_ = new StringField(grid, Lang.as("料品编号"), "PartCode_",4);
		PartCode_.setShortName("");
		// On a phone this cell carries Desc_ and PartCode_, with Spec_ inserted between them when
		// it is non-empty. For example, Desc_ "Bolt", an empty Spec_ and PartCode_ "P01" give
		// "<strong>Bolt(P01)</strong>". Other clients show only PartCode_.
		PartCode_.createText(((ds, items) -> {
			if (form.getClient().isPhone()) {
				if (Utils.isEmpty(ds.getString("Spec_")))
					items.print("<strong>%s(%s)</strong>", ds.getString("Desc_"), ds.getString("PartCode_"));
				else
					items.print("<strong>%s %s(%s)</strong>", ds.getString("Desc_"), ds.getString("Spec_"),
							ds.getString("PartCode_"));
			} else
				items.print(ds.getString("PartCode_"));
		}));
		// Desc_ and Spec_ are not kept in variables and join no phone line, so on a phone their
		// values reach the user only through the PartCode_ text.
		new StringField(grid, Lang.as("品名"), "Desc_",7);
		new StringField(grid, Lang.as("规格"), "Spec_",8);
		StringField Unit_ = new StringField(grid, Lang.as("单位"), "Unit_",3);
		DoubleField Rate1_ = new DoubleField(grid, Lang.as("换算率"), "Rate1_",4);
		// The four captions are the options Type_ displays.
		RadioField Type_ = new RadioField(grid, Lang.as("类别"), "Type_",4);
		Type_.add(Lang.as("正常"), Lang.as("零售"), Lang.as("批发"), Lang.as("自营"));
		DoubleField OriUP_ = new DoubleField(grid, Lang.as("未税单价"), "OriUP_",4);
		// TaxUP_ and NewOriUP_ are the only grid columns created without a width argument.
		DoubleField TaxUP_ = new DoubleField(grid, Lang.as("含税价"), "TaxUP_");
		DoubleField NewOriUP_ = new DoubleField(grid, Lang.as("最新未税单价"), "NewOriUP_");
		DoubleField NewTaxUP_ = new DoubleField(grid, Lang.as("最新含税价"), "NewTaxUP_",4);
		DoubleField Discount_ = new DoubleField(grid, Lang.as("折数"), "Discount_",4);
		DoubleField LotMinNum_ = new DoubleField(grid, Lang.as("最小批量"), "LotMinNum_",4);
		DoubleField LotMaxNum_ = new DoubleField(grid, Lang.as("最大批量"), "LotMaxNum_",4);
		DateField EnabledTimeFm_ = new DateField(grid, Lang.as("有效时间从"), "EnabledTimeFm_",4);
		DateField EnabledTimeTo_ = new DateField(grid, Lang.as("有效时间到"), "EnabledTimeTo_",4);

		// The first phone line is the only one not set as a table, so the numbered heading with
		// the item text stands above the paired rows of details.
		if (form.getClient().isPhone()) {
			grid.addLine().addItem(It_, PartCode_);
			grid.addLine().addItem(Type_, CusModle_).setTable(true);
			grid.addLine().addItem(Unit_, Rate1_).setTable(true);
			grid.addLine().addItem(OriUP_,TaxUP_).setTable(true);
			grid.addLine().addItem(NewOriUP_,NewTaxUP_).setTable(true);
			grid.addLine().addItem(LotMinNum_,LotMaxNum_).setTable(true);
			grid.addLine().addItem(EnabledTimeFm_,EnabledTimeTo_).setTable(true);
			grid.addLine().addItem(Discount_).setTable(true);
		}
	}

	/**
	 * Left empty, so this bill type shows no totals section.
	 */
	@Override
	public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
	}
}
