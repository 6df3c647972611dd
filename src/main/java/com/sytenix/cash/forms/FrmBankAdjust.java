/*
 * Serves bank income/expense change documents: listing them, opening one for editing, changing its
 * status, and saving, adding or deleting its lines through the SvrBankAdjust finance services.
 * execute searches with criteria kept in a per-user buffer and renders cards on phones or a grid
 * elsewhere, each linking to modify with tbNo. modify reads tbNo through a per-user buffer keyed
 * by the form id plus ".modify", applies any submitted status change, then downloads the document
 * and builds fields, buttons and a line grid that depend on its status. saveData, appendBody and
 * deleteBody read tbNo from that same buffer, so they only work after modify has been opened for a
 * document.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.cash.service.BankChangeExecute;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "银行收支变更单", group = MenuGroupEnum.日常操作)
@Description("银行收支变更单")
@Permission("acc.teller")
@Component
@Scope("prototype")
public class FrmBankAdjust extends CustomForm {

	/**
	 * Hands every function id to callDefault unchanged.
	 */
	@Override
	public String _call(String funcId) throws Exception {
		return callDefault(funcId);
	}

	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIToolbar toolBar = jspPage.getToolBar();
		UISheetHelp help = toolBar.getSheetHelp();
		help.addLine(Lang.as("对收款单付款单进行的收入或者支出的变更"));

		// The buffer keyed by this user and "FrmBankAdjust" keeps the search form values between
		// requests and holds the one-shot msg read at the end.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust")) {
			// 准备条件
			DataRow headIn = new DataRow();
			// Defaults cover the current month from its first to its last day, status "-2" (valid
			// documents in the status list below) and the income change type.
			headIn.setValue("dateFrom", new FastDate().toMonthBof());
			headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
			headIn.setValue("status_", "-2"); // 有效单据
			headIn.setValue("bank_change_", BankChangeExecute.BankChangeEnum.收入);
			// 表单与搜索条件
			VuiForm form = new VuiForm(jspPage.getContent());
			form.action(getId());
			form.buffer(buff);
			form.dataRow(headIn);
			form.strict(false);
			// Optional search fields start hidden on phones and are user-selectable elsewhere; the
			// two template ids keep the phone and PC layouts configured separately.
			int display = ViewDisplay.默认隐藏.ordinal();
			form.templateId(this.getClass().getSimpleName() + "_execute_search");
			if (!isPhone()) {
				display = ViewDisplay.选择显示.ordinal();
				form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
			}

			SsrFormStyleDefault style = form.defaultStyle();
			form.addBlock(style.getSearchTextButton().field("searchText_"));
			form.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
			// The date range is always shown and required, and each date must match yyyy-mm-dd.
			form.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}")
					.required(true)).fixed(form);
			form.addBlock(style.getString(Lang.as("账户名称"), "bank_name_")
					.dialog(DialogConfig.showsaBankNameDialog())).display(display);
			form.addBlock(style.getCodeName(Lang.as("制单人员"), "created_user_", DialogConfig.showUserDialog()))
					.display(display);
			form.addBlock(style.getNumber(Lang.as("变更类别"), "bank_change_")
					.toList(BankChangeExecute.BankChangeEnum.values())).display(display);
			// Status choices are "" for all documents, "-2" for valid ones, then one entry per
			// TBStatusEnum keyed by its ordinal as a string.
			FormStringField fdStatus = style.getString(Lang.as("单据状态"), "status_").toMap("", Lang.as("所有单据"))
					.toMap("-2", Lang.as("有效单据"));
			for (TBStatusEnum status : TBStatusEnum.values()) {
				fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
			}
			form.addBlock(fdStatus).display(display);

			form.loadConfig(this);
			form.readAll(getRequest(), "submit");

			// 返回数据
			ServiceSign svr = FinanceServices.SvrBankAdjust.search.callLocal(this, headIn);
			// On failure the service message is shown and the page returns without any list.
			if (svr.isFail(msg -> jspPage.setMessage(msg))) {
				return jspPage;
			}

			DataSet dataOut = svr.dataOut();
			if (getClient().isPhone()) {
				VuiChunk chunk = new VuiChunk(jspPage.getContent());
				chunk.dataSet(dataOut).strict(false);
				SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
				SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

				VuiBlock2101 block2 = new VuiBlock2101(chunk);
				block2.slot0(blockStyle.getIt());
				// The link lambda reads dataOut's current record, so each card links to modify
				// with its own tb_no_.
				block2.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
					UrlRecord url = new UrlRecord();
					url.setSite(String.format("%s.modify", getId()));
					url.putParam("tbNo", dataOut.getString("tb_no_"));
					return url.getUrl();
				}));

				VuiBlock2101 block1 = new VuiBlock2101(chunk);
				block1.slot0(blockStyle.getRowString(Lang.as("银行名称"), "bank_name_"));
				block1.slot1(blockStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
			} else {
				DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
				new ItField(grid);
				TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "tb_no_", "status_");
				col1.setShortName("");
				col1.createUrl((record, url) -> {
					url.setSite(String.format("%s.modify", getId()));
					url.putParam("tbNo", record.getString("tb_no_"));
				});
				new DateField(grid, Lang.as("变更日期"), "tb_date_");
				new TBLinkField(grid, Lang.as("来源单据"), "src_no_");
				new StringField(grid, Lang.as("银行名称"), "bank_name_", 4);
				new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
				new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
				OperaField opera2 = new OperaField(grid);
				opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注"));
				opera2.setName(Lang.as("备注")).setShortName("");
				// The remark link toggles the element with id tr<recNo>_1, the second grid line of
				// that record; for record 2 this is displaySwitchID('tr2_1').
				opera2.createUrl((record, url) -> url
						.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

				AbstractGridLine line2 = grid.getLine(1);
				new StringField(line2, "", "blank");
				new StringField(line2, Lang.as("备注"), "remark_", 2).setReadonly(true);
				line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

				// Hides the remark line for any record whose remark_ is empty.
				grid.setBeforeOutput(line -> {
					line.setVisible(!"".equals(line.dataSet().getString("remark_")));
				});
			}
			// A message left in the buffer under msg is shown once and then cleared so it does not
			// repeat.
			String msg = jspPage.getValue(buff, "msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
			return jspPage;
		}
	}

	/**
	 * Builds the edit or view page for the document whose tbNo is read through the modify buffer.
	 */
	public IPage modify() throws ServiceExecuteException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu(getId(), getName());
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine(Lang.as("生效后会对收入和支出进行变更"));

		// This buffer key is shared with saveData, appendBody and deleteBody, which take tbNo from
		// it.
		String target = getId() + ".modify";
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
			String tbNo = jspPage.getValue(buff, "tbNo");

			UIFormHorizontal search = jspPage.createSearch(buff);
			search.setCssClass("modify");
			search.setId("search");
			jspPage.addScriptFile("js/modifyDocument-7.js");
			jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
			jspPage.addScriptFile("js/FrmBankAdjust.js");

			// The hidden form posts subject and amount to appendBody; both inputs are required in
			// the browser.
			jspPage.appendContent(html -> {
				html.println("<div id='append' style='display: none;'>");
				// 明细表体添加
				html.println("<form method='post' action='%s.appendBody'>", getId());
				// 摘要
				html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>",
						Lang.as("摘要："));
				// 金额
				html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
				html.println("<div style='margin: 0.5em;'>");
				html.println("<button name='append'>%s</button>", Lang.as("添加"));
				html.println("</div>");
				html.println("</form>");
				html.println("</div>");
			});

			// All four buttons share the name status and differ by value: "save", or the ordinal
			// of 已生效, 已作废 or 未生效. Save and void run script handlers as plain buttons, while
			// effective and revoke go through updateStatus().
			ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");// 保存
			bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", getId()));
			ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
					String.valueOf(TBStatusEnum.已生效.ordinal()));// 生效
			bt1.setOnclick("updateStatus()");
			ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
					String.valueOf(TBStatusEnum.已作废.ordinal()));// 作废
			bt2.setType("button").setOnclick("cancelAlter(this)");
			ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
					String.valueOf(TBStatusEnum.未生效.ordinal()));// 撤销
			bt3.setOnclick("updateStatus()");
			bt3.setCSSClass_phone("revoke");

			// readAll returns the clicked button, if any; its value is parsed as the new status
			// ordinal and sent with tbNo before the download below, so the page shows the status
			// after the change.
			ButtonField submit = search.readAll();
			if (submit != null) {
				int updateStatus = Integer.parseInt(submit.getData());
				ServiceSign svr = FinanceServices.SvrBankAdjust.updateStatus
						.callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
				if (!svr.isFail(msg -> jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg)))) {
					jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
				}
			}

			// elseThrow makes a failed download throw instead of showing a message on the page.
			DataSet dataOut = FinanceServices.SvrBankAdjust.download
					.callLocal(this, DataRow.of("tb_no_", tbNo)).elseThrow();
			DataRow head = dataOut.head();
			// 单据状态
			TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);
			// The status ordinal is passed to page_main so the page script can match the document
			// state.
			jspPage.addScriptCode(html -> {
				html.println("page_main(%s);", status.ordinal());
				html.println("trPosition();");
				html.println("initTran('%s');", TranAutoSave.getSecond(this));
				html.println("showWorkFlowImg();");
			});

			search.current().copyValues(head);
			new StringField(search, Lang.as("变更单号"), "tb_no_").setReadonly(true);
			new StringField(search, Lang.as("来源单号"), "src_no_").setReadonly(true);
			// When type_ is true the source sequence is shown, and for a draft the footer gets the
			// add button.
			if (head.getBoolean("type_")) { // 展示来源单序
				new StringField(search, Lang.as("来源单序"), "src_it_").setReadonly(true);
			}
			new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
			new StringField(search, Lang.as("变更日期"), "tb_date_").setReadonly(true);
			new StringField(search, Lang.as("银行名称"), "bank_name_").setReadonly(true);
			new StringField(search, Lang.as("备注"), "remark_");
			new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
			new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);
			search.current().setValue("Status_", status);
			// A draft (未生效) keeps save, effective and void and drops revoke; other states drop
			// those three, and a voided document also drops revoke, leaving no status buttons.
			if (status == TBStatusEnum.未生效) {
				header.setPageTitle(Lang.as("修改"));
				search.getButtons().remove(bt3);
				if (head.getBoolean("type_")) // 增加 only on a line change
					jspPage.getFooter().addButton(Lang.as("增加"), "javascript:appendFY()");
			} else {
				header.setPageTitle(Lang.as("内容"));
				search.getButtons().remove(bt0);
				search.getButtons().remove(bt1);
				search.getButtons().remove(bt2);
				if (status == TBStatusEnum.已作废) {
					search.getButtons().remove(bt3);
				}
			}

			// 展示数据表格
			UIForm acForm = new UIForm(jspPage.getContent());
			acForm.setId("deleteBody");
			acForm.setAction(getId() + ".deleteBody");
			DataGrid grid = new DataGrid(acForm);
			grid.setDataSet(dataOut).setId("grid");
			// A page size of 10000 keeps all lines of a document on one page.
			grid.getPages().setPageSize(10000);
			new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center");
			StringField col1 = new StringField(grid, Lang.as("摘要"), "subject_", 10);
			// Subject and new value stay editable only while the document is a draft, and only
			// then is the delete column added.
			col1.setReadonly(status != TBStatusEnum.未生效);
			new StringField(grid, Lang.as("变更栏位"), "change_field_name_", 5);
			new StringField(grid, Lang.as("旧值"), "old_value_", 5);
			StringField col2 = new StringField(grid, Lang.as("新值"), "new_value_", 5);
			col2.getEditor().setOnUpdate("onGridEdit()");
			col2.setReadonly(status != TBStatusEnum.未生效);
			OperaField fdDelete = null;
			if (status == TBStatusEnum.未生效) {
				fdDelete = new OperaField(grid);
				fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
				fdDelete.createUrl((record, url) -> {
					// For a line with it_ 3 the link becomes deleteAlter('<form
					// id>.deleteBody',3,'').
					String site = "javascript:deleteAlter('" + getId() + ".deleteBody',%s,'')";
					url.setSite(String.format(site, record.getInt("it_")));
				});
			}
			// Shows the buffered msg once and clears it, as on the list page.
			String msg = jspPage.getValue(buff, "msg");
			if (!Utils.isEmpty(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
		}
		return jspPage;
	}

	/**
	 * Receives the edited document as JSON in the data parameter and answers with a ResultMessage,
	 * setting result true only when the save service succeeds.
	 */
	public IPage saveData() throws IOException {
		JsonPage jsonPage = new JsonPage(this);
		ResultMessage rm = new ResultMessage();
		jsonPage.setData(rm);

		String val = getRequest().getParameter("data");
		DataSet dataSet = new DataSet().setJson(val);

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
			String tbNo = buff.getString("tbNo");
			// Without a tbNo in the modify buffer nothing is loaded or saved.
			if ("".equals(tbNo)) {
				rm.setMessage(Lang.as("单号不能为空"));
				return jsonPage;
			}
			ServiceSign svr1 = FinanceServices.SvrBankAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
			if (svr1.isFail(msg -> rm.setMessage(msg))) {
				return jsonPage;
			}

			DataSet dataOut = svr1.dataOut();
			DataRow head = dataOut.head();
			// Posted head values overwrite the downloaded head; fields not posted keep their
			// stored values.
			head.copyValues(dataSet.head());

			// Only it_, subject_, new_value_ and old_value_ are copied from each posted row onto
			// the stored line with the same it_; other line fields keep their downloaded values.
			String[] defs = new String[] { "it_", "subject_", "new_value_", "old_value_" };
			for (dataSet.first(); dataSet.fetch();) {
				// A posted it_ with no stored line stops the whole save before any service call,
				// so no line is saved.
				if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
					rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
					return jsonPage;
				}
				dataOut.copyRecord(dataSet.current(), defs);
			}
			ServiceSign svr = FinanceServices.SvrBankAdjust.save.callLocal(this, dataOut);
			if (!svr.isFail(msg -> rm.setMessage(msg))) {
				rm.setResult(true);
				rm.setMessage(Lang.as("保存成功！"));
			}
			// reload is set whether the save succeeded or failed, but not on the early returns
			// above.
			rm.setData("reload");
			return jsonPage;
		}
	}

	/**
	 * Adds one line with the posted subject and amount to the buffered document, then redirects
	 * back to modify.
	 */
	public IPage appendBody() throws DataValidateException, WorkingException {
		JspPageDialog jspPage = new JspPageDialog(this);

		String subject = getRequest().getParameter("subject");
		String amount = getRequest().getParameter("amount");

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
			String tbNo = jspPage.getValue(buff, "tbNo");
			// stopRun throws with this message when the buffered tbNo is empty.
			DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));
			ServiceSign svr1 = FinanceServices.SvrBankAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
			if (svr1.isFail()) {
				jspPage.setMessage(svr1.dataOut().message());
				return jspPage;
			}
			// A new data set carries the downloaded head and a single appended row without it_,
			// and is passed to the save service.
			DataSet dataSet = new DataSet();
			dataSet.head().copyValues(svr1.dataOut().head());
			dataSet.append();
			dataSet.setValue("subject_", subject);
			// amount is passed as the raw request string; a missing parameter passes through as
			// whatever getParameter returned.
			dataSet.setValue("amount_", amount);

			ServiceSign svr2 = FinanceServices.SvrBankAdjust.save.callLocal(this, dataSet);
			if (svr2.isFail()) {
				jspPage.setMessage(svr2.dataOut().message());
				return jspPage;
			}
			// On success the browser is sent back to modify for the same tbNo, so the grid is
			// rebuilt with the new line.
			return new RedirectPage(this, String.format(getId() + ".modify?tbNo=%s", tbNo));
		}
	}

	/**
	 * Deletes the line whose it_ is posted as it from the buffered document and answers with a
	 * JSON ResultMessage.
	 */
	public IPage deleteBody() throws IOException, DataValidateException {
		JsonPage jsonPage = new JsonPage(this);
		ResultMessage rm = new ResultMessage();
		jsonPage.setData(rm);

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
			String tbNo = buff.getString("tbNo");
			DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

			String it = getRequest().getParameter("it");
			// it is passed as the raw parameter string together with tbNo.
			ServiceSign svr1 = FinanceServices.SvrBankAdjust.deleteBody
					.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
			if (svr1.isFail()) {
				rm.setMessage(svr1.dataOut().message());
			} else {
				rm.setResult(true);
				rm.setMessage(Lang.as("删除成功！"));
			}
			// reload is set on both success and failure so the page can refresh after either.
			rm.setData("reload");
		}
		return jsonPage;
	}
}
