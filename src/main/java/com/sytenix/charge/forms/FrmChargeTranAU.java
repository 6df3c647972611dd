/*
 * Maintains goods stock-in documents (numbers starting AU), whose lines can be imported from
 * purchase requisitions (FC), by sending every read and write to the SvrChargeTranAU and
 * SvrChargeTranFC services. execute lists documents; appendStep1 sends the user to supplier
 * selection, append creates a document for the chosen supplier and redirects to modify, which
 * renders the header, the lines and the status buttons. impFromFC lists requisition lines with
 * checkboxes, and copyFCToAU, saveData and deleteBody each download the document, change it in
 * memory and send it back through the modify service. These steps share per-user MemoryBuffer
 * entries: the one named FrmChargeTranAU.modify holds the document number under tbNo, and the key
 * msg carries a one-off message to the next page that renders it.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.charge.report.TranAUReport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Description("通过导入请购单,对请购物品进行再次确认后入库")
@Webform(module = "FrmChargeManage", name = "物品入库单", group = MenuGroupEnum.日常操作)
@Permission("acc.tran.charge.au")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-16")
public class FrmChargeTranAU extends CustomForm {

	/**
	 * Queue container that modify asks whether a transfer of this document is still being
	 * processed.
	 */
	@Autowired
	private SqlmqContainer sqlmqContainer;
	/**
	 * Renders the progress of a queue group in place of the editor while a transfer of the
	 * document is in progress.
	 */
	@Autowired
	private QueueGroupPage groupPage;

	/**
	 * Builds the search criteria, runs the search and detail services, and renders the result as
	 * cards on phones or as a grid elsewhere. If either service call fails, its message is shown
	 * and nothing else is rendered.
	 */
	@Override
	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);

		UIToolbar right = jspPage.getToolBar();
		UISheetHelp section = new UISheetHelp(right);
		section.addLine(Lang.as("物品入库单维护"));

		UIFooter bottom = jspPage.getFooter();
		bottom.addButton(Lang.as("增加"), "FrmChargeTranAU.appendStep1");

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU")) {
			jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
			// Default criteria run from the first day of the current month to today, with numbers
			// matching AU*. The empty PayType_ matches the 全部 option defined below.
			DataRow current = new DataRow();
			current.setValue("TBDate_From", new FastDate().toMonthBof());
			current.setValue("TBDate_To", new FastDate());
			current.setValue("TBNo_", "AU*");
			current.setValue("PayType_", "");
			current.setValue("Status_", "-2");

			VuiForm search = new VuiForm(jspPage.getContent());
			search.action("FrmChargeTranAU");
			search.dataRow(current);
			search.buffer(buff); // 缓存入口
			// Optional criteria start hidden. Off phones they become selectable, and the template
			// id gets a _pc suffix, so phone and desktop layouts are configured separately.
			int display = ViewDisplay.默认隐藏.ordinal();
			search.templateId(this.getClass().getSimpleName() + "_execute_search");
			if (!isPhone()) {
				display = ViewDisplay.选择显示.ordinal();
				search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
			}
			search.strict(false);
			SsrFormStyleDefault style = search.defaultStyle();
			search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
			search.addBlock(style.getString(Lang.as("入库单号"), "TBNo_")).display(display);
			search.addBlock(style.getDateRange(Lang.as("入库日期"), "TBDate_From", "TBDate_To")
					.pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
					.required(true)).fixed(search);
			search.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_",
					new String[] {"showDepartmentDialog"})).display(display);
			search.addBlock(style.getCodeName(Lang.as("进库人"), "HCode_",
					new String[] {"showWorker"})).display(display);
			search.addBlock(style.getString(Lang.as("付款类别"), "PayType_").toMap("", Lang.as("全部"))
					.toMap("0", Lang.as("个人")).toMap("1", Lang.as("企业"))).display(display);
			search.addBlock(StatusField.get("Status_"));
			search.loadConfig(this);
			// The row later passed to both services is the form's row after this read. It carries
			// the defaults above together with whatever the request supplies.
			search.readAll(getRequest(), "submit");

			ServiceSign svr = FinanceServices.SvrChargeTranAU.search.callLocal(this, search.dataRow());
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}
			ServiceSign svr2 = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this, search.dataRow());
			if (svr2.isFail()) {
				jspPage.setMessage(svr2.dataOut().message());
				return jspPage;
			}
			
			DataSet dataOut = svr.dataOut();
			
			// Phones get one card per document made of stacked blocks. Other clients get the
			// column grid in the else branch.
			if(this.getClient().isPhone()) {
				VuiChunk chunk = new VuiChunk(jspPage.getContent());
				chunk.dataSet(dataOut);
				
				SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
				SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
				
				VuiBlock2101 block11 = new VuiBlock2101(chunk);
				block11.slot0(blockStyle.getIt());
				block11.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_",
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("FrmChargeTranAU.modify");
							url.putParam("tbNo",dataOut.getString("TBNo_"));
							return url.getUrl();
						}
						));
				
				VuiBlock3201 block3 = new VuiBlock3201(chunk);
				block3.slot0(blockStyle.getString(Lang.as("进库时间"), "TBDate_"));
				block3.slot1(chunkStyle.getCustomString(Lang.as("金额"), "TOriAmount_",
						() -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
				block3.slot2(blockStyle.getString(Lang.as("供应商简称"), "SupName_")
						.url(() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("SupInfo");
							url.putParam("code", dataOut.getString("SupCode_"));
							return url.getUrl();
						}));
				
				VuiBlock2201 block4 = new VuiBlock2201(chunk);
				block4.slot0(blockStyle.getString(Lang.as("部门"), "DeptName_"));
				block4.slot1(blockStyle.getString(Lang.as("进库人"), "HrName_"));
				block4.ratio(1, 2);
				
				VuiBlock1101 block5 = new VuiBlock1101(chunk);
				block5.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
			} else {
				VuiGrid grid = new VuiGrid(jspPage.getContent());
				grid.templateId(this.getClass().getSimpleName() + "execute_grid");
				grid.dataSet(dataOut);
				SsrGridStyleDefault gridStyle = grid.defaultStyle();
				SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();
				
				grid.addBlock(gridStyle.getIt());
				// Unlike the phone card, this link supplier returns the UrlRecord itself rather
				// than its URL string.
				grid.addBlock(commonGridStyle.getTBNoQueque(dataOut, Lang.as("入库单号"), "TBNo_", "Status_", 6, 
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("FrmChargeTranAU.modify");
							url.putParam("tbNo",dataOut.getString("TBNo_"));
							return url;
						}));
				grid.addBlock(gridStyle.getDate(Lang.as("进库时间"), "TBDate_"));
				grid.addBlock(gridStyle.getString(Lang.as("厂家简称"), "SupName_", 4)
						.url(() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("SupInfo");
							url.putParam("code", dataOut.getString("SupCode_"));
							return url.getUrl();
						}));
				grid.addBlock(commonGridStyle.getCustomString(Lang.as("付款类别"), "PayType_", 
						() -> dataOut.getInt("PayType_") == 0 ? 
								Lang.as("个人") : Lang.as("企业"), 4));
				grid.addBlock(gridStyle.getString(Lang.as("部门"), "DeptName_", 4));
				grid.addBlock(gridStyle.getDouble(Lang.as("金额"), "TOriAmount_"));
				grid.addBlock(gridStyle.getString(Lang.as("进库人"), "HrName_", 4));
				grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 10));
				grid.loadConfig(this);
			}

			// Shows a message left in this buffer by append, for example a failed creation, then
			// blanks it so it is not shown on the next visit.
			String msg = jspPage.getValue(buff, "msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
		}
		return jspPage;
	}

	/**
	 * Prepares the shared supplier picker through its own buffer: where it should send the choice,
	 * which page to go back to, and its title. It then redirects to that picker.
	 */
	public IPage appendStep1() {
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "SelectSupInfo")) {
			buff.setValue("selectTarget", "FrmChargeTranAU.append");
			buff.setValue("proirPage", "FrmChargeTranAU");
			buff.setValue("selectTitle",
					Lang.as("第1步：选择供应商"));
		}

		return new RedirectPage(this, "SelectSupInfo");
	}

	/**
	 * Creates a document for the supplier code given in the request parameter code and opens it in
	 * modify. On failure, the service message goes into the FrmChargeTranAU buffer and the user
	 * goes back to the list, where execute shows it.
	 */
	public IPage append() {
		String tbNo = "";
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU")) {
			String supCode = getRequest().getParameter("code");
			ServiceSign svr = FinanceServices.SvrChargeTranAU.append.callLocal(this,
					DataRow.of("SupCode_", supCode));
			if (svr.isFail()) {
				buff.setValue("msg", svr.dataOut().message());
				return new RedirectPage(this, "FrmChargeTranAU");
			}
			// tbNo is declared outside the try block so the buffer is closed before the redirect
			// is built.
			tbNo = svr.dataOut().head().getString("TBNo_");
		}
		return new RedirectPage(this, String.format("FrmChargeTranAU.modify?tbNo=%s", tbNo));
	}

	/**
	 * Renders one document for editing or viewing. It first applies any status change submitted
	 * from this page, then downloads the document afresh and builds the header form, the line
	 * grid, totals and actions according to the resulting status: 0 can be edited, other values
	 * are view-only.
	 */
	public IPage modify() throws WorkingException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("FrmChargeTranAU", Lang.as("物品入库单"));

		UIToolbar right = jspPage.getToolBar();

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU.modify")) {
			// 单号
			String tbNo = jspPage.getValue(buff, "tbNo");
			// Without a document number nothing can be downloaded, so the page shows only a
			// message.
			if ("".equals(tbNo)) {
				jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
				return jspPage;
			}

			// 单据抛转中时显示队列处理进度
			String toBill = getRequest().getParameter("toBill");
			// toBill is taken as an index into ToBillTypeEnum.values(). Only a value naming 抛转中
			// triggers the queue check; otherwise the normal editor is built.
			if (!Utils.isEmpty(toBill) && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
				// 查询抛转消息信息
				BillSource bean = SpringBean.get("billSource" + TBType.AU.name(), BillSource.class);
				String project = bean.getProject(this, tbNo, TBType.AU);

				Optional<SqlmqGroupData> group = sqlmqContainer.inProgress(project);
				// While a queue group for the project is still in progress, a separate page
				// showing its progress is returned instead of the editor. Once the group is no
				// longer in progress, the editor is built as usual.
				if (group.isPresent()) {
					UICustomPage page = new UICustomPage(this);
					UIHeader head = page.getHeader();
					head.setPageTitle(Lang.as("修改物品入库单"));
					head.addLeftMenu("FrmChargeTranAU", Lang.as("物品入库单"));
					return groupPage.execute(page, group.get());
				}
			}

			UIFormSearch search = jspPage.createSearch();
			search.setSearchTitle(Lang.as("查询"));
			search.setCssClass("modify");
			search.setId("search");
			jspPage.setSearchWaitingId(search.getId());

			DataSet dataOut;
			{
				// This first download is used only to decide, through eof(), whether the supplier
				// field gets a picker dialog. The form is filled from the second download further
				// down.
				ServiceSign svr = FinanceServices.SvrChargeTranAU.download.callLocal(this,
						DataRow.of("TBNo_", tbNo));

				if (svr.isFail()) {
					jspPage.setMessage(svr.dataOut().message());
					return jspPage;
				}
				dataOut = svr.dataOut();
			}

			// 状态字段
			new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);

			StringField fdTBNo = new StringField(search, Lang.as("单据单号"), "TBNo_");
			fdTBNo.setReadonly(true);

			DateField fdTBDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
			fdTBDate.setDialog(DialogConfig.showDateDialog());
			fdTBDate.setPlaceholder("yyyy-MM-dd");
			fdTBDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
			fdTBDate.setRequired(true);

			CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("入库部门"), "DeptCode_");
			fdDeptCode.setNameField("DeptName_");
			fdDeptCode.setReadonly(true);

			OptionField fdPayType = new OptionField(search, Lang.as("付款类别"), "PayType_");
			fdPayType.put("0", Lang.as("个人"));
			fdPayType.put("1", Lang.as("企业"));

			CodeNameField fdObjCode = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
			fdObjCode.setNameField("SupName_");
			// eof() is true when the downloaded document has no lines. Only then does the supplier
			// field get a dialog, so the supplier can still be chosen.
			if (dataOut.eof()) {
				fdObjCode.setPlaceholder(Lang.as("请点击获取供应商"));
				fdObjCode.setDialog(DialogConfig.showSupDialog());
			}
			CodeNameField fdHCode = new CodeNameField(search, Lang.as("进库人"), "HCode_");
			fdHCode.setNameField("HrName_");
			fdHCode.setDialog("showWorker");
			fdHCode.setPlaceholder(Lang.as("请点击选择获取员工"));

			DoubleField fdOriAmount = new DoubleField(search, Lang.as("总金额"), "TOriAmount_");
			fdOriAmount.setReadonly(true);

			StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");

			StringField fdBillNo = new StringField(search, Lang.as("对账单号"), "BillNo_");
			fdBillNo.setReadonly(true);

			UserField fdUpdateUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
			fdUpdateUser.setReadonly(true);

			UserField fdAppUser = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
			fdAppUser.setReadonly(true);

			// Every button posts under the name status. Save and void are type button and run page
			// script, so the values expected to reach readAll are those of 生效 (1) and 撤销 (0),
			// which Integer.valueOf can parse.
			var bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
			bt0.setType("button").setOnclick("saveTran('FrmChargeTranAU.saveData',this)");
			var bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
			bt1.setOnclick("updateStatus()");
			var bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
			bt2.setType("button").setOnclick("cancelAlter(this)");
			var bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
			bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");
			ButtonField submit = search.readAll();
			if (submit != null) {
				// The button's data is the target status. Pressing 生效 sends Status_ = 1 with the
				// document number to update_status.
				int updateStatus = Integer.valueOf(submit.getData());
				DataRow headIn = new DataRow();
				headIn.setValue("Status_", updateStatus);
				headIn.setValue("TBNo_", tbNo);
				ServiceSign svr2 = FinanceServices.SvrChargeTranAU.update_status.callLocal(this, headIn);
				if (svr2.isFail()) {
					jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"),
							submit.getName(), svr2.dataOut().message()));
				} else {
					jspPage.setMessage(String.format(Lang.as("单据%s成功！"),
							submit.getName()));
					dataOut.head().setValue("Status_", updateStatus);
				}
			}
			{
				// Downloads the document again so the form, grid and status checks below reflect
				// any status change just made by the service.
				DataRow headIn = new DataRow();
				headIn.setValue("TBNo_", tbNo);
				ServiceSign svr2 = FinanceServices.SvrChargeTranAU.download.callLocal(this, headIn);
				if (svr2.isFail()) {
					jspPage.setMessage(svr2.dataOut().message());
					return jspPage;
				}
				dataOut = svr2.dataOut();
			}
			search.setRecord(dataOut.head());
			int status = dataOut.head().getInt("Status_");

			jspPage.addScriptFile("js/modifyDocument-7.js");
			jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
			jspPage.addScriptCode(
					html -> {
						// The page script receives the current status and the auto-save interval
						// read from TranAutoSave for this user.
						html.println("page_main(%s);", status);
						html.println("trPosition();");
						html.println("initTran('%s');", TranAutoSave.getSecond(this));
					}
			);

			// Status 0 gets the edit title and loses 撤销. Any other status loses save, activate and
			// void, and -1 also loses 撤销. A document with status 1 therefore keeps only 撤销.
			if (status == 0) {
				header.setPageTitle(Lang.as("修改物品入库单"));
				search.getButtons().remove(bt3);
			} else {
				header.setPageTitle(Lang.as("查看物品入库单"));
				search.getButtons().remove(bt0);
				search.getButtons().remove(bt1);
				search.getButtons().remove(bt2);
				if (status == -1) {
					search.getButtons().remove(bt3);
				}
			}
			// The grid sits inside a form that posts to deleteBody, the endpoint that removes
			// lines.
			UIForm acform = new UIForm(jspPage.getContent());
			acform.setId("deleteBody");
			acform.setAction("FrmChargeTranAU.deleteBody");

			// grid
			DataGrid grid = new DataGrid(acform);
			grid.setDataSet(dataOut);
			grid.setId("grid");
			// A page size of 10000 keeps documents of up to 10000 lines on a single page.
			grid.getPages().setPageSize(10000);
			new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");
			StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
			it.setAlign("center").setShortName("");
			StringField col1 = new StringField(grid, Lang.as("名称"), "WareName_", 6);
			col1.setShortName("").setReadonly(true);

			StringField col2 = new StringField(grid, Lang.as("规格"), "WareSpec_", 6);
			// Specification, quantity, warehouse, price and line remarks can be edited only while
			// the status is 0. Name, unit and amount are always read-only.
			col2.setReadonly(status != 0);

			DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
			col4.setReadonly(status != 0);

			StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
			col3.setAlign("center");
			col3.setReadonly(true);
			StringField col7 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
			col7.setOnclick("selectPartCWCode(this)");
			col7.setReadonly(status != 0);
			DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "Price_");
			col5.setReadonly(status != 0);
			col5.getEditor().setOnUpdate("onGridEdit()");

			DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
			col6.setReadonly(true);
			// 删除

			OperaField fdDelete = null;
			// The delete column exists only for status 0. fdDelete stays null otherwise, and the
			// phone layout below uses it only in that same case.
			if (status == 0) {
				fdDelete = new OperaField(grid);
				fdDelete.setField("fdDelete").setValue(Lang.as("刪除")).setShortName("");
				fdDelete.createUrl((record, url1) -> {
					url1.setSite(String.format("javascript:deleteAlter('FrmChargeTranAU.deleteBody',%s,'',deleteCall)",
							record.getInt("It_")));
				});
			}
			OperaField opera2 = new OperaField(grid);
			opera2.setField("opera2");
			opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
			opera2.setShortName("");
			// The remark link toggles the element with id tr, then the record number, then _1. The
			// third record toggles tr3_1.
			opera2.createUrl((ds, url1) -> url1.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));
			// detial_line
			AbstractGridLine line1 = grid.getLine(1);
			new StringField(line1, "", "blank");
			StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
			col12.setReadonly(status != 0);
			// The remark cell spans every master column except the one taken by the blank cell. If
			// the master line holds 11 fields, the remark spans 10.
			line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
			// Phones stack each record as a title line followed by table lines of paired fields.
			// Desktops keep the column layout and hide a line when the record's Remark_ is empty.
			if (this.getClient().isPhone()) {
				if (status == 0) {
					grid.addLine().addItem(it, col1, fdDelete);
				}else {
					grid.addLine().addItem(it, col1);
				}
				grid.addLine().addItem(col2, col3).setTable(true);
				grid.addLine().addItem(col4, col5).setTable(true);
				grid.addLine().addItem(col6, col7).setTable(true);
				grid.addLine().addItem(col12).setTable(true);
			} else {
				grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
			}

			UIFooter bottom = jspPage.getFooter();
			
			// 便笺
			UISheetHelp section1 = new UISheetHelp(right);
			section1.addLine(Lang.as("维修物品入库单的內容"));

			// Quantity and amount totals are built only when the document has lines. SumRecord
			// adds Num_ and OriAmount_ across all records, so lines of 2 × 10 and 3 × 5 give
			// totals of 5 and 25.
			if (dataOut.size() > 0) {
				// 合计
				UISheetLine section2 = new UISheetLine(right);
				section2.setCaption(Lang.as("合计"));

				SumRecord sum = new SumRecord(dataOut);
				sum.addField("Num_", "OriAmount_");
				sum.run();

				new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_"))
						.setId("totalNum");
				new StrongItem(section2).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_"))
						.setId("totalAmount");
			}
			// Importing from requisitions is offered only for status 0. The button passes the
			// document number as TBNo, which impFromFC reads.
			if (status == 0) {
				bottom.addButton(Lang.as("导入请购单"),
						"FrmChargeTranAU.impFromFC?TBNo=" + dataOut.head().getString("TBNo_"));
			}
			// The print link appears only for status 1 and opens printPDF in a new window.
			if (status == 1) {
				// 相关动作
				UISheetUrl section3 = new UISheetUrl(right);
				section3.setCaption(Lang.as("相关操作"));

				UrlRecord url = section3.addUrl();
				url.setName(Lang.as("打印入库单"));
				url.setSite("FrmChargeTranAU.printPDF");
				url.putParam("tbNo", tbNo);
				url.setTarget("_blank");
			}
			// Shows, once, a message left by impFromFC or copyFCToAU in this buffer, then blanks
			// it.
			String msg = jspPage.getValue(buff, "msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
			ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
			// A document in status 0 is written to ShoppingImpl with its line count. Any other
			// status removes it there.
			if (status == 0) {
				shop.write(TBType.AU, tbNo, dataOut.size());
			} else {
				shop.delete(TBType.AU, tbNo);
			}
		}
		return jspPage;
	}

	/**
	 * Lists requisition lines that can be imported into the document numbered by TBNo. The
	 * requisition search is narrowed to the stock-in document's payment type and supplier, so only
	 * matching lines appear with checkboxes.
	 */
	public IPage impFromFC() throws WorkingException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("FrmChargeTranAU", Lang.as("物品入库单"));
		header.addLeftMenu("FrmChargeTranAU.modify", Lang.as("修改入库单"));
		header.setPageTitle(Lang.as("从请购单导入"));

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU.modify")) {
			jspPage.addScriptCode(html -> {
				html.println("trCheck();");
				html.println("trPosition();");
			});

			UIFormHorizontal search = jspPage.createSearch(buff);
			search.setSearchTitle(Lang.as("查询"));
			search.setAction("FrmChargeTranAU.impFromFC");
			// 查询CWAU
			ServiceSign svr = FinanceServices.SvrChargeTranAU.search.callLocal(this,
					DataRow.of("TBNo_", jspPage.getValue(buff, "TBNo")));
			if (svr.isFail()) {
				jspPage.setMessage(svr.dataOut().message());
				return jspPage;
			}

			// A supplier is required because the requisition search filters on it. Without one,
			// the message is left in the modify buffer and the user goes back to modify, which
			// shows it.
			if (Utils.isEmpty(svr.dataOut().getString("SupName_"))) {
				buff.setValue("msg", Lang.as("供应商简称不允许为空"));
				return new RedirectPage(this, "FrmChargeTranAU.modify");
			}

			DataSet dataHead = svr.dataOut();

			AbstractField fdPayType = new StringField(search, Lang.as("付款类别"), "PayType");
			fdPayType.setReadonly(true);
			fdPayType.setValue(dataHead.getInt("PayType_") == 0 ? Lang.as("个人") : Lang.as("企业"));

			StringField supName = new StringField(search, Lang.as("供应商简称"), "SupName_");
			supName.setReadonly(true);
			supName.setValue(dataHead.getString("SupName_"));

			StringField deptName = new StringField(search, Lang.as("入库部门"), "DeptName_");
			deptName.setReadonly(true);
			deptName.setValue(dataHead.getString("DeptName_"));

			DateField fdDateFrom = new DateField(search, Lang.as("请购起始"), "TBDate_From");
			fdDateFrom.setPlaceholder("yyyy-MM-dd");
			fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
			fdDateFrom.setRequired(true);
			// These values are set before readAll, so they act as defaults: the whole current
			// month, numbers matching FC*, and at most 500 rows.
			search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());

			DateField fdDateTo = new DateField(search, Lang.as("请购截止"), "TBDate_To");
			fdDateTo.setPlaceholder("yyyy-MM-dd");
			fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
			fdDateTo.setRequired(true);
			search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());

			StringField fdTBNo_DA = new StringField(search, Lang.as("请购单号"), "TBNo_");
			search.current().setValue(fdTBNo_DA.getField(), "FC*");

			StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
			fdSearchText.setPlaceholder(Lang.as("物品名称、代码、规格"));
			fdSearchText.setAutofocus(true);

			CodeNameField fdHCode = new CodeNameField(search, Lang.as("请购人员"), "HCode_");
			fdHCode.setNameField("HrName_");
			fdHCode.setDialog("showWorker");
			fdHCode.setPlaceholder(Lang.as("请点击选择获取员工"));

			StringField fdCWCode = new StringField(search, Lang.as("仓别"), "CWCode_");
			fdCWCode.setDialog(DialogConfig.showPartStockDialog());
			fdCWCode.setPlaceholder(Lang.as("请点击选择仓别"));

			StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
			search.current().setValue(fdMaxRecord.getField(), 500);

			new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
			search.readAll();

			UIFooter footer = jspPage.getFooter();
			footer.setCheckAllTargetId("chkPartCode");
			footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));

			footer.addButton(Lang.as("加入单据明细"),
					String.format(
							"javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranAU.modify')[0])",
							TBType.FC.name(), TBType.AU.name()));
			UIToolbar right = jspPage.getToolBar();
			UISheetHelp section = new UISheetHelp(right);
			section.addLine(Lang.as("从请购单导入"));
			DataRow head = new DataRow();
			// The requisition query takes every criterion from the form, plus the target document
			// type AU and the payment type and supplier of this stock-in document.
			head.copyValues(search.current());
			head.setValue("TB_", TBType.AU.name());
			head.setValue("PayType_", dataHead.getInt("PayType_"));
			head.setValue("SupCode_", dataHead.getString("SupCode_"));

			var svr2 = FinanceServices.SvrChargeTranFC.searchFC.callLocal(this, head);
			if (svr2.isFail()) {
				jspPage.setMessage(svr2.dataOut().message());
				return jspPage;
			}
			DataSet dataOut = svr2.dataOut();
			DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
			ItField it = new ItField(grid);
			AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
			select.setValue("selectField");
			select.createText(
					(ds, html) -> html.print(
							String.format("<input type='checkbox' name='chkPartCode' value='%s`%s'/>",
									ds.getString("TBNo_"), ds.getInt("It_"))));
			StringField col1 = new StringField(grid, Lang.as("请购单号"), "TBNo_", 6);
			StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
			col2.setAlign("center");
			StringField col3 = new StringField(grid, Lang.as("名称"), "Code_", 8);
			col3.setShortName("").createText((record, html) -> {
				html.println(record.getString("WareName_")
						+ "," + record.getString("WareSpec_"));
			});

			DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "Price_", 4);

			DoubleField col14 = new DoubleField(grid, Lang.as("数量"), "Num_");
			col14.setReadonly(true);
			StringField col12 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);

			StringField col15 = new StringField(grid, Lang.as("付款类别"), "PayType_");
			col15.setHidden(true);

			StringField col13 = new StringField(grid, Lang.as("供应商"), "SupName_", 4);
			// detial_line
			AbstractGridLine line1 = grid.getLine(1);
			new StringField(line1, "", "blank");
			StringField col11 = new StringField(line1, Lang.as("备注"), "Remark_", 12);

			// less the blank cell and the hidden payment type column
			line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 2);
			// Phones show each requisition line as a title line with the checkbox, followed by
			// table lines. Desktops hide a remark line when Remark_ is empty.
			if (this.getClient().isPhone()) {
				grid.addLine().addItem(it, select, col3);
				grid.addLine().addItem(col1, col2).setTable(true);
				grid.addLine().addItem(col10, col14).setTable(true);
				grid.addLine().addItem(col12, col13).setTable(true);
				grid.addLine().addItem(col11);
			} else {
				grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
			}
		}
		return jspPage;
	}

	/**
	 * Appends the selected requisition lines to the current document and saves it through the
	 * modify service. Every outcome is written straight to the response as JSON with a msg key,
	 * blank only on success, and the method returns null. Success also carries the new line count
	 * and a rebuilt menu bar.
	 */
	public IPage copyFCToAU() throws IOException, WorkingException {
		JspPageDialog jspPage = new JspPageDialog(this);
		Map<String, Object> map = new HashMap<>();
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU.modify")) {
			String tbNo = buff.getString("tbNo");
			// ds为当前操作对象
			ServiceSign svr1 = FinanceServices.SvrChargeTranAU.download.callLocal(this,
					DataRow.of("TBNo_", tbNo));
			if (svr1.isFail()) {
				map.put("msg", svr1.dataOut().message());
				getResponse().getWriter().print(JsonTool.toJson(map));
				return null;
			}
			DataSet ds = svr1.dataOut();
			// products holds the checked values, each a requisition number and line number joined
			// by a backtick.
			String[] products = getRequest().getParameterValues("products");
			if (products == null) {
				map.put("msg", Lang.as("提交的数据为空！"));
				getResponse().getWriter().print(JsonTool.toJson(map));
				return null;
			}

			for (String item : products) {
				String tbNoFC = item.split("`")[0];
				String tbNoFC_it = item.split("`")[1];
				DataRow head = new DataRow();
				head.setValue("TBNo_", tbNoFC);
				head.setValue("It_", tbNoFC_it);
				head.setValue("Import", true);

				// Import set to true asks the requisition search for the single line named by
				// TBNo_ and It_.
				var svr = FinanceServices.SvrChargeTranFC.searchFC.callLocal(this, head);
				if (svr.isFail()) {
					map.put("msg", svr.dataOut().message());
					getResponse().getWriter().print(JsonTool.toJson(map));
					return null;
				}
				DataSet data = svr.dataOut();
				String[] sourceFields = new String[] { "WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_",
						"Remark_", "CWCode_" };
				String[] targetFields = new String[] { "WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_",
						"Remark_", "CWCode_" };
				// 保证导入的物品非已添加物品
				String wareCode = data.getString("WareCode_");
				// A ware code already on the document, or added earlier in this loop, stops the
				// whole import. Because the modify service is called only after the loop, nothing
				// from this request is saved.
				if (ds.locate("WareCode_", wareCode)) {
					map.put("msg", String.format(Lang.as("物品【 %s,%s】%s 已存在！"), data.getString("WareName_"),
							data.getString("WareSpec_"),
							wareCode));
					getResponse().getWriter().print(JsonTool.toJson(map));
					return null;
				}
				ds.append();
				ds.copyRecord(data.current(), sourceFields, targetFields);
				ds.setValue("TBNo_", tbNo);
				// The new line's It_ is its record number after append. A document with 4 lines
				// gives the imported line It_ 5.
				ds.setValue("It_", ds.recNo());
				ds.setValue("Num_", data.getDouble("Num_"));
				ds.setValue("OriAmount_", data.getDouble("OriAmount_"));
				ds.setValue("Final_", false);
				// FCNo_ and FCIt_ record which requisition line the stock-in line came from.
				ds.setValue("FCNo_", tbNoFC);
				ds.setValue("FCIt_", tbNoFC_it);
				ds.setValue("SupName_", data.getString("SupName_"));
				ds.head().setValue("HCode_", svr1.dataOut().head().getString("HCode_"));
			}
			// Copies the header and every line, existing and imported, into the dataset sent to
			// the modify service.
			DataSet dataIn = new DataSet();
			dataIn.head().copyValues(ds.head());
			while (ds.fetch()) {
				dataIn.append();
				dataIn.copyRecord(ds.current());
			}

			ServiceSign svr2 = FinanceServices.SvrChargeTranAU.modify.callLocal(this, dataIn);
			if (svr2.isFail()) {
				map.put("msg", svr2.dataOut().message());
				getResponse().getWriter().print(JsonTool.toJson(map));
				return null;
			}

			ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
			shop.write(TBType.AU, tbNo, ds.size());

			map.put("msg", "");
			map.put("num", ds.size());

			IMenuBar menuBar = Application.getBean(IMenuBar.class);
			map.put("menu", menuBar.buildMenusBar(this));
			// The success message goes into the modify buffer, so it is shown when modify is next
			// rendered.
			buff.setValue("msg", Lang.as("导入成功"));
			getResponse().getWriter().print(JsonTool.toJson(map));
		}
		return null;
	}

	/**
	 * Streams the document as a report built from the detail service, using the request's type
	 * parameter. If the service fails, a PDF containing the failure message is sent instead.
	 */
	public void printPDF() throws IOException, DocumentException {
		String tbNo = getRequest().getParameter("tbNo");
		String type = getRequest().getParameter("type");
		ServiceSign svr = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this,
				DataRow.of("TBNo_", tbNo));
		if (!svr.isFail()) {
			TranAUReport export = new TranAUReport(getResponse(), type);
			export.export(svr.dataOut());
		} else {
			ExportPdf export = new ExportPdf(this, getResponse());
			export.export(svr.dataOut().message());
		}
	}

	/**
	 * Saves edits posted by the page script as a JSON dataset in the data parameter. The posted
	 * header overwrites the downloaded one, and each posted line updates the stored line with the
	 * same It_. On success it returns a JSON result with data set to reload; failures found before
	 * the save is attempted are printed to the response, and null is returned.
	 */
	public Object saveData() throws IOException {
		ResultMessage rm = new ResultMessage();
		String val = getRequest().getParameter("data");
		DataSet dataSet = new DataSet();
		dataSet.setJson(val);

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU.modify")) {
			String tbNo = buff.getString("tbNo");
			if ("".equals(tbNo)) {
				rm.setMessage(Lang.as("单号不能为空"));
				getResponse().getWriter().print(rm);
				return null;
			}

			ServiceSign svr1 = FinanceServices.SvrChargeTranAU.download.callLocal(this,
					DataRow.of("TBNo_", tbNo));
			if (svr1.isFail()) {
				rm.setMessage(svr1.dataOut().message());
				getResponse().getWriter().print(rm);
				return null;
			}
			DataSet dataOut = svr1.dataOut();
			dataOut.head().copyValues(dataSet.head());

			// 拷贝数据
			FieldDefs defs = new FieldDefs();
			defs.add("Price_");
			defs.add("WareSpec_");
			defs.add("Remark_");
			defs.add("Num_");
			defs.add("CWCode_");// 仓别添加
			dataSet.first();
			while (dataSet.fetch()) {
				// A submitted It_ missing from the stored document aborts the save before anything
				// is sent to the service.
				if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
					rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"),
							dataSet.getInt("It_")));
					getResponse().getWriter().print(rm);
					return null;
				}
				dataOut.copyRecord(dataSet.current(), defs);
				// The amount is recomputed from the merged values rather than taken from the page.
				// Quantity 3 at price 12.5 gives 37.5.
				dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
			}

			DataSet dataIn = new DataSet();
			dataIn.head().copyValues(dataOut.head());
			// The header and every line, edited or not, are sent, so the service receives the
			// whole document.
			dataIn.appendDataSet(dataOut);
			ServiceSign svr = FinanceServices.SvrChargeTranAU.modify.callLocal(this, dataIn);

			if (!svr.isFail()) {
				rm.setResult(true);
				rm.setMessage(Lang.as("保存成功！"));
				rm.setData("reload");
			} else {
				rm.setMessage(svr.dataOut().message());
			}

			return new JsonPage(this).setData(rm);
		}
	}

	/**
	 * Removes the lines whose It_ values arrive as it parameters, then sends the remaining
	 * document to the modify service. Values that match no line are skipped. With no it parameter
	 * the document is sent back unchanged. The result is printed as a ResultMessage whose flag
	 * follows the outcome of the modify call.
	 */
	public IPage deleteBody() throws IOException {
		JspPageDialog jspPage = new JspPageDialog(this);
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				getUserCode(), "FrmChargeTranAU.modify")) {
			String tbNo = jspPage.getValue(buff, "tbNo");
			ResultMessage rm = new ResultMessage();
			ServiceSign svr1 = FinanceServices.SvrChargeTranAU.download.callLocal(this,
					DataRow.of("TBNo_", tbNo));
			if (svr1.isFail()) {
				rm.setMessage(svr1.dataOut().message());
				rm.setResult(false);
				getResponse().getWriter().print(rm);
				return null;
			}
			DataSet dsAU = svr1.dataOut();

			String[] its = getRequest().getParameterValues("it");
			if (its != null) {
				for (String it : its) {
					if (dsAU.locate("It_", it)) {
						dsAU.delete();
					}
				}
			}
			DataSet dataIn = new DataSet();
			dataIn.head().copyValues(dsAU.head());
			dataIn.appendDataSet(dsAU);
			ServiceSign svr2 = FinanceServices.SvrChargeTranAU.modify
					.callLocal(this, dataIn);

			if (svr2.isFail()) {
				rm.setMessage(svr2.dataOut().message());
			} else {
				rm.setMessage(Lang.as("删除成功!"));
			}
			rm.setResult(svr2.isOk());
			getResponse().getWriter().print(rm);
		}
		return null;
	}

	/**
	 * Routes every function id to the default dispatch of the base class.
	 */
	@Override
	public String _call(String funcId) throws Exception {
		return super.callDefault(funcId);
	}
}
