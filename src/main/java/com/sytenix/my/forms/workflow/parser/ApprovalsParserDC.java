/*
 * Builds the approval view of a purchase bill in three parts: read-only header fields, a detail
 * grid and a toolbar total. The superclass supplies the form, grid, client and dataset. Two grid
 * columns render their own text according to the client type, and only a phone client gets an
 * explicit grid layout. The toolbar sums OriAmount_ over the dataset and shows that total.
 */
package com.sytenix.my.forms.workflow.parser;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;

@Component
public class ApprovalsParserDC extends AbstractApprovalsParserBills {

	@Override
	public void initHeadColumns(UIFormHorizontal form) {
		// Rewrites TBDate_ in the current header record with the date form of its own value, so
		// the read-only TBDate_ field below displays it.
		form.current().setValue("TBDate_", form.current().getFastDate("TBDate_").getDate());
		new StringField(form, Lang.as("采购单号"), "TBNo_").setReadonly(true);
		new StringField(form, Lang.as("采购日期"), "TBDate_").setReadonly(true);
		new StringField(form, Lang.as("供应商名称"), "SupName").setReadonly(true);
		new StringField(form, Lang.as("部门名称"), "DeptName").setReadonly(true);
		new StringField(form, Lang.as("异动原因"), "ReasonName").setReadonly(true);
		new StringField(form, Lang.as("集团编号"), "GPNo_").setReadonly(true);
		new StringField(form, Lang.as("原始客户"), "GPCusCode_").setReadonly(true);
		new StringField(form, Lang.as("原始订单"), "GPPo_").setReadonly(true);
		new StringField(form, Lang.as("管理编号"), "MangerNo_").setReadonly(true);
	}

	@Override
	public void initBodyColumns(DataGrid grid, IForm form) {
		AbstractField It_ = new StringField(grid, Lang.as("序"), "It_",2).setAlign("center").setShortName("");
		// On a phone the sequence number is bold with a trailing dot, so It_ 5 gives
		// "<strong>5.</strong>"; other clients get plain "5".
		It_.createText((ds, items) -> {
			if (form.getClient().isPhone())
				items.print("<strong>%s.</strong>", ds.getInt("It_"));
			else
				items.print(Utils.intToStr(ds.getInt("It_")));
		});
		StringField PartCode_ = new StringField(grid, Lang.as("料品编号"), "PartCode_",4);
		PartCode_.setShortName("");
		// On a phone this cell combines Desc_, then Spec_ if it is non-empty, then PartCode_ in
		// parentheses. For example, Desc_ "Pipe", Spec_ "20mm" and PartCode_ "A1" give
		// "<strong>Pipe 20mm(A1)</strong>". Other clients see only PartCode_.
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
		StringField WHCode_ = new StringField(grid, Lang.as("库别"), "WHCode_",3);
		// Desc_ and Spec_ are not stored in variables and join no phone line; on a phone their
		// values appear only inside the PartCode_ text.
		new StringField(grid, Lang.as("品名"), "Desc_",7);
		new StringField(grid, Lang.as("规格"), "Spec_",8);
		StringField Unit_ = new StringField(grid, Lang.as("单位"), "Unit_",3);
		DoubleField Rate1_ = new DoubleField(grid, Lang.as("换算率"), "Rate1_",4);
		DoubleField Num_ = new DoubleField(grid, Lang.as("采购数量"), "Num_",4);
		DoubleField SpareNum_ = new DoubleField(grid, Lang.as("备品数量"), "SpareNum_",4);
		DoubleField PayNum = new DoubleField(grid, Lang.as("付款数量"), "PayNum",4);
		DoubleField OriUP_ = new DoubleField(grid, Lang.as("原币单价"), "OriUP_",4);
		DoubleField OriAmount_ = new DoubleField(grid, Lang.as("金额"), "OriAmount_",4);
		DoubleField TaxUP_ = new DoubleField(grid, Lang.as("含税单价"), "TaxUP_",4);
		DoubleField Tax_ = new DoubleField(grid, Lang.as("税金"), "Tax_",4);
		DoubleField TaxAmount = new DoubleField(grid, Lang.as("含税金额"), "TaxAmount",4);
		DateField AcceptDate_ = new DateField(grid, Lang.as("合同交期"), "AcceptDate_",6);
		DateField ReceiveDate_ = new DateField(grid, Lang.as("预计交期"), "ReceiveDate_",6);
		DoubleField QCPassNum_ = new DoubleField(grid, Lang.as("合格数量"), "QCPassNum_",4);
		DoubleField ReturnNum_ = new DoubleField(grid, Lang.as("退回数量"), "ReturnNum_",4);

		// On a phone the first line is not a table, so It_ and PartCode_ form the heading. Each
		// following line pairs two fields, and Rate1_ sits alone on the last one. Other clients
		// get no added lines and keep the columns as constructed.
		if (form.getClient().isPhone()) {
			grid.addLine().addItem(It_, PartCode_);
			grid.addLine().addItem(WHCode_, Unit_).setTable(true);
			grid.addLine().addItem(Num_, SpareNum_).setTable(true);
			grid.addLine().addItem(OriUP_,OriAmount_).setTable(true);
			grid.addLine().addItem(TaxUP_,Tax_).setTable(true);
			grid.addLine().addItem(PayNum, TaxAmount).setTable(true);
			grid.addLine().addItem(AcceptDate_, ReceiveDate_).setTable(true);
			grid.addLine().addItem(QCPassNum_, ReturnNum_).setTable(true);
			grid.addLine().addItem(Rate1_).setTable(true);
		}
	}

	@Override
	public void initToolBar(UIToolbar toolbar, DataSet dataSet) {
		// The total of OriAmount_ over the records of the dataset exists only after run(), so that
		// call must come before getDouble below.
		SumRecord sr = new SumRecord(dataSet);
		sr.addField("OriAmount_").run();

		UISheetLine section2 = new UISheetLine(toolbar);
		section2.setCaption(Lang.as("数据合计"));

		// Shows the one computed total as an emphasised item under the caption line. Quantity and
		// tax columns such as Num_ or TaxAmount are not summed.
		new cn.cerc.ui.other.StrongItem(new cn.cerc.ui.core.UIComponent(section2))
				.setName(Lang.as("原币合计")).setValue(sr.getDouble("OriAmount_"));
	}

}
