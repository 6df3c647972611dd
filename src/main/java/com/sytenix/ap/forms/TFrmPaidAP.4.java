package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.sytenix.accounting.config.BankConfig;
import com.sytenix.ar.forms.ARAPSearchCondition;
import com.sytenix.ar.plugins.Plugin_FrmThreeMergeWay_Execute;
import com.sytenix.cash.entity.Apcashb;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.admin.services.options.corp.EnableElectronicPayment;
import site.diteng.common.admin.services.options.corp.EnablePFControlAP;
import site.diteng.common.admin.services.options.corp.EnableVerifyCodePay;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.BankConfigInfoEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
	
	public interface Plugin_TFrmPaidAP_ModifyXiaoxiang extends Plugin {
		public void addButton(IHandle handle, UICustomPage page, DataRow headIn);
        public String getPassword(IHandle handle);
    }

	@Autowired
	public CurrencyRate currencyRate;
	@Autowired
	private OurInfoList ourInfoList;
	@Autowired
	private SqlmqContainer sqlmqContainer;
	@Autowired
	private QueueGroupPage groupPage;

	public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException, CorpNotFindException {
		UICustomPage jspPage = new UICustomPage(this);
		jspPage.addCssFile("css/TFrmPaidAP.css");
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmPaidAP", Lang.as("付款单"));

		boolean isEnableAccBook = EnableAccBook.isOn(this);
		OurInfoEntity ourinfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
		boolean enablePFControlAP = EnablePFControlAP.isOn(this);

		// Per-user buffer for this form. It supplies tbNo when the request lacks it and carries
		// msg across redirects.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
			Optional<Plugin_TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginFactory.getPlugin(this,
					Plugin_TFrmPaidAP_ModifyXiaoxiang.class);
			String tbNo = jspPage.getValue(buff, "tbNo");
			// Without a bill number the page shows only an error.
			if ("".equals(tbNo)) {
				jspPage.setMessage(Lang.as("缓存出错，找不到要修改的付款单单号！"));
				return jspPage;
			}

			String toBill = getRequest().getParameter("toBill");
			// toBill must be a valid ToBillTypeEnum ordinal. A non-numeric or out-of-range value
			// throws instead of being ignored.
			if (!Utils.isEmpty(toBill) && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
				// 扫描ERP通道中此付款单的数据是否处于在队列中
				BillSource bean = SpringBean.get("billSource" + TBType.AP.name(), BillSource.class);
				String project = bean.getProject(this, tbNo, TBType.AP);
				// While the bill's queue group is still being processed, the queue progress page
				// is returned instead of the edit form, so the bill is not edited mid-transfer.
				Optional<SqlmqGroupData> group = sqlmqContainer.inProgress(project);
				if (group.isPresent()) {
					UICustomPage headPage = new UICustomPage(this);
					UIHeader head = headPage.getHeader();
					head.setPageTitle(Lang.as("修改付款单"));
					head.addLeftMenu("TFrmTranAP", Lang.as("付款单"));
					return groupPage.execute(headPage, group.get());
				}
			}

			ServiceSign tranResult = FinanceServices.TAppTranAP.download
					.callLocal(this, DataRow.of("TBNo_", tbNo));
			if (tranResult.isFail()) {
				jspPage.setMessage(tranResult.dataOut().message());
				return jspPage;
			}

			DataSet dataOut = tranResult.dataOut();

			UIFormVertical form = jspPage.createForm();
			form.setOpenTabModel(true);
			form.setCssClass("modify");
			form.setRecord(dataOut.head());
			form.setAction("TFrmPaidAP.modify");
			// 基本信息
			form.addGroup(Lang.as("基本信息"));
			StringField fdtbNo = new StringField(form, Lang.as("付款单号"), "TBNo_");
			fdtbNo.setReadonly(true);
			new StringField(form, "PayType_", "PayType_").setHidden(true);
			new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);
			new StringField(form, Lang.as("单别"), "TB_").setValue(TBType.AP.name()).setHidden(true);
			// PayType_ 0 is the enterprise case, shown as 企业 below. Only then is a supplier code
			// with a dialog shown, and only when payables are not PF-controlled.
			if (dataOut.head().getInt("PayType_") == 0) {
				CodeNameField objCodeField = new CodeNameField(form, Lang.as("付款对象"), "ObjCode_").setNameField("ObjName_");
				objCodeField.setReadonly(enablePFControlAP);
				if (!enablePFControlAP) {
					objCodeField.setDialog(DialogConfig.showSupDialog());
				}
			} else {
				StringField objNameField = new StringField(form, Lang.as("付款对象"), "ObjName_");
				objNameField.setReadonly(true);
			}

			StringField saBankName = new StringField(form, Lang.as("账户名称"), "BankName_");
			saBankName.setReadonly(true);
			saBankName.setDialog("showsaBankNameDialog");
			StringField fdsubject = new StringField(form, Lang.as("付款摘要"), "Subject_");
			fdsubject.setShowStar(true).setPlaceholder(Lang.as("请输入付款摘要"));
			fdsubject.setDialog("showARAPSubjectDialog", new String[] { TBType.AP.name() });
			new DateField(form, Lang.as("付款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
					.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
			new DateField(form, Lang.as("应付日期"), "DueDate_").setDialog(DialogConfig.showDateDialog())
					.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
			DoubleField fdOriAmount = new DoubleField(form, Lang.as("付款金额"), "OriAmount_");
			if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
				new StringField(form, Lang.as("币别"), "Currency_").setReadonly(true);
				new DoubleField(form, Lang.as("汇率"), "ExRate_").setReadonly(true);
				new DoubleField(form, Lang.as("原币金额"), "Amount_").setReadonly(true);
				new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
				// When the currency is not found, the decimal places fall back to 0.
				int point1 = EntityQuery
						.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
						.map(CurrencyHeadEntity::getPoint_).orElse(0);
				form.current().setValue("Point1_", point1);
				new DoubleField(form, Lang.as("母币小数位"), "Point2_").setHidden(true);
				int point2 = EntityQuery
						.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
						.map(CurrencyHeadEntity::getPoint_).orElse(0);
				form.current().setValue("Point2_", point2);
			}
			if (dataOut.head().getInt("PayType_") == 0) {
				StringField supBankField = new StringField(form, Lang.as("供应商银行"),
						"SupAccountBank_");
				if (!enablePFControlAP) {
					supBankField.setDialog("selectSupBank",
							new String[] { dataOut.head().getString("ObjCode_") });
					supBankField.getDialog().setInputId("SupAccountBank_,SupAccountNo_");
				}
				supBankField.setReadonly(true);
			} else {
				StringField staffBankField = new StringField(form, Lang.as("员工银行"),
						"SupAccountBank_");
				staffBankField.setReadonly(true);
			}

			StringField supAccountNoField = new StringField(form, Lang.as("银行帐号"), "SupAccountNo_");
			supAccountNoField.setReadonly(true);
			StringField supPayeeNameField = new StringField(form, Lang.as("户名"), "SupPayeeName_");
			supPayeeNameField.setReadonly(true);
			String bankName = dataOut.head().getString("BankName_");
			// Any failure in finding the bank, its config bean or parsing its JSON leaves phone
			// empty rather than failing the page.
			try {
				EntityOne<BankConfigInfoEntity> bankEntityOne = EntityOne.open(this, BankConfigInfoEntity.class,
						(Consumer<SqlWhere>) head -> head.eq("Name_", bankName));
				BankConfigInfoEntity config = bankEntityOne.get();
				Class<? extends Object> configClass = Application.getBean(config.getConfigClass_(), Object.class)
						.getClass();
				BankConfig bankConfig = (BankConfig) JsonTool.fromJson(config.getConfigContent_(), configClass);
				form.current().setValue("phone", bankConfig.getPhoneNum());
			} catch (Exception e) {
				form.current().setValue("phone", "");
			}
			fdOriAmount.setReadonly(true);
			new CodeNameField(form, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_")
					.setDialog(DialogConfig.showUserDialog());
			new StringField(form, Lang.as("备注"), "Remark_");
			new BooleanField(form, Lang.as("冲抵账款"), "Offset_");
			new BooleanField(form, Lang.as("冲账完成"), "OffsetStatus_");
			// 其他信息
			form.addGroup(Lang.as("其他信息"));
			new StringField(form, Lang.as("付款类型"), "PayType").setReadonly(true).createText((field, html) -> {
				html.print(field.getInt("PayType_") == 0 ? Lang.as("企业") : Lang.as("个人"));
			});
			CodeNameField fdAccCode = new CodeNameField(form, Lang.as("现金流量"), "CashCode_");
			fdAccCode.setNameField("CashName_");
			fdAccCode.setDialog("showCashFlowDialog");
			fdAccCode.setReadonly(true); // 现金流量不能修改
			if (isEnableAccBook) {
				new CodeNameField(form, Lang.as("会计科目"), "AccCode_").setNameField("AccName_")
						.setDialog("showAccountEditDialog");
			}
			new StringField(form, Lang.as("管理编号"), "ManageNo_");
			new StringField(form, Lang.as("对账单号"), "BillNo_").setReadonly(true);
			new UserField(form, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
			new StringField(form, Lang.as("更新时间"), "UpdateDate_").setReadonly(true);
			new UserField(form, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
			new StringField(form, Lang.as("建档时间"), "AppDate_").setReadonly(true);

			// Each status offers only its own transitions. Effective bills can be revoked or
			// changed, bills out for sign-off can be revoked, and draft bills can be saved, made
			// effective or voided.
			TBStatusEnum statusEnum = (TBStatusEnum) dataOut.head().getEnum("Status_", TBStatusEnum.class);
			if (statusEnum == TBStatusEnum.已生效) {
				form.getButton(Lang.as("撤销"), "status").setValue(String.valueOf(TBStatusEnum.未生效.ordinal()))
						.setOnclick("updateStatus()").setCssClass("revoke");
				form.getButton(Lang.as("变更"), "status").setValue("change");
			} else if (statusEnum == TBStatusEnum.已送签) {
				form.getButton(Lang.as("撤销"), "status").setValue(String.valueOf(TBStatusEnum.已送签.ordinal()))
						.setOnclick("updateStatus()").setCssClass("revoke");
			} else if (statusEnum == TBStatusEnum.未生效) {
				// 开启保存按钮
				form.getButton(Lang.as("保存"), "status").setValue("save")
						.setOnclick("saveTran('TFrmPaidAP.saveData',this)")
						.setCssProperty("type", "button");
				form.getButton(Lang.as("生效"), "status")
						.setValue(String.valueOf(TBStatusEnum.已生效.ordinal()))
						.setOnclick("updateStatus()");
				// 作废按钮
				form.getButton(Lang.as("作废"), "status")
						.setValue(String.valueOf(TBStatusEnum.已作废.ordinal()))
						.setType("button")
						.setOnclick("cancelAlter(this)");
			}
			// 处理状态变更的提交
			String submit = getRequest().getParameter("status");
			TBStatusEnum updateStatus = TBStatusEnum.未生效;
			if (!Utils.isEmpty(submit)) {
				if ("change".equals(submit)) {
					return new RedirectPage(this, "TFrmPaidAP.changeAPHead").put("TBNo_", tbNo);
				} else {
					// The submitted value is a TBStatusEnum ordinal, written into the buttons
					// above with ordinal(). Reordering the enum changes what each button does. A
					// value that is neither "change" nor a valid ordinal throws here.
					updateStatus = TBStatusEnum.values()[Integer.parseInt(submit)];
					// 撤销签核
					if (updateStatus == TBStatusEnum.已送签) {
						// 服务入参
						DataRow headIn = new DataRow().setValue("TBNo_", tbNo);
						ServiceSign flowResult = FinanceServices.TAppTranAP.updateFlowH_B.callLocal(this, headIn);
						if (flowResult.isFail()) {
							updateStatus = (TBStatusEnum) dataOut.head().getEnum("Status_", TBStatusEnum.class);
							buff.setValue("msg", String.format(Lang.as("单据签核失败，原因：%s"), flowResult.dataOut().message()));
							// Every status action ends in a redirect back to modify. The result
							// message travels through buff and is shown once by the msg handling
							// at the end of this method.
							return new RedirectPage(this, "TFrmPaidAP.modify");
						} else {
							buff.setValue("msg", Lang.as("单据撤销成功！"));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						}
					} else {
						// 服务入参
						DataRow headIn = new DataRow().setValue("Status_", updateStatus).setValue("TBNo_", tbNo);
						ServiceSign callLocal = FinanceServices.TAppTranAP.update_status.callLocal(this, headIn);
						String name = Lang.as("作废");
						if (updateStatus == TBStatusEnum.未生效) {
							name = Lang.as("撤销");
						} else if (updateStatus == TBStatusEnum.已生效) {
							name = Lang.as("生效");
						}
						if (callLocal.isFail()) {
							updateStatus = (TBStatusEnum) dataOut.head().getEnum("Status_", TBStatusEnum.class);
							buff.setValue("msg",
									String.format(Lang.as("单据%s失败，原因：%s"), name, callLocal.dataOut().message()));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						} else {
							// WorkFlow_ in the result means the change went to sign-off instead of
							// being applied directly, so the message says it was sent for signing.
							if (callLocal.dataOut().head().hasValue("WorkFlow_")) {
								jspPage.addScriptCode(html -> {
									html.println("$('button').val('%s');", TBStatusEnum.已送签.ordinal());
								});
								buff.setValue("msg", Lang.as("单据送签成功！"));
								return new RedirectPage(this, "TFrmPaidAP.modify");
							}
							buff.setValue("msg", String.format(Lang.as("单据%s成功！"), name));
							return new RedirectPage(this, "TFrmPaidAP.modify");
						}
					}
				}
			}

			// Only reached when no status was submitted. The rest of the page is built from this
			// second download, and the form record is switched to it.
			ServiceSign reloadResult = FinanceServices.TAppTranAP.download.callLocal(this,
					DataRow.of("TBNo_", tbNo));
			if (reloadResult.isFail()) {
				jspPage.setMessage(reloadResult.dataOut().message());
				return jspPage;
			}
			dataOut = reloadResult.dataOut();

			form.setRecord(dataOut.head());
			TBStatusEnum status = (TBStatusEnum) dataOut.head().getEnum("Status_", TBStatusEnum.class);

			jspPage.addScriptFile("js/modifyDocument-7.js");
			jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
			jspPage.addScriptCode(html -> {
				html.println("initTabModel();");
				html.println("page_main(%s);", form.current().getInt("Status_"));
				html.println("clearNearHidden();");
				html.println("trPosition();");
				html.println("initTran('%s');", TranAutoSave.getSecond(this));
			});

			jspPage.appendContent(html -> {
				html.println("<div id='payAP' style='display: none;'>");
				html.println("<p style='padding: 0 1rem 1rem 1rem;'>%s</p>",
						Lang.as("注：此处请输入密码, 点击确认之后将进行付款"));
				html.println("<form method='post' action='TFrmPaidAP.payAP' class='sendVerifyCodeForm'>");
				html.println("<div><label>%s</label><input type='text' id='bankName' name='bankName' value='%s'></div>",
						Lang.as("银行："), escapeHtml(form.current().getString("BankName_")));
				html.println(
						"<div><label>%s</label><input autocomplete='off' name='password' id='password' type='password'></div>",
						Lang.as("密码："));

				if (EnableVerifyCodePay.isOn(this)) {
					// The hidden field always carries the full phone. Only the visible phone_view
					// input changes depending on the length.
					html.print("<input type='hidden' name='phone' value='%s' />",
							escapeHtml(form.current().getString("phone")));
					// Only an 11-character phone is passed through Utils.confused(…, 3, 4) for
					// display. Any other length, including the empty string left by a failed bank
					// lookup, is shown as it is.
					if (form.current().getString("phone").length() != 11) {
						html.println(
								"<div class='phoneDiv'><label>%s</label><input name='phone_view' id='phone' type='text' value='%s' ></div>",
								Lang.as("手机号："), escapeHtml(form.current().getString("phone")));
					} else {
						html.println(
								"<div class='phoneDiv'><label>%s</label><input name='phone_view' id='phone' type='text' value='%s' ></div>",
								Lang.as("手机号："), escapeHtml(Utils.confused(form.current().getString("phone"), 3, 4)));
					}

					String phoneArg = form.current().getString("phone");
					// Backslashes and single quotes are escaped first so the phone fits inside the
					// single-quoted JavaScript argument. The result is then HTML-escaped for the
					// double-quoted onclick attribute. Doing it in the other order would let the
					// HTML escaping be undone when the attribute is decoded.
					phoneArg = phoneArg == null ? "" : phoneArg.replace("\\", "\\\\").replace("'", "\\'");
					html.println(
							"<div class='sendVerifyCodeDiv'><label>%s</label><input name='code' id='code' type='text' ><button type='button' onclick=\"getSendVerifyCode('%s')\">%s</button></div>",
							Lang.as("验证码："), escapeHtml(phoneArg), Lang.as("获取验证码"));
				}

				html.println("<div style='margin: 0.5em;'><button name='payAP'>%s</button></div>",
						Lang.as("确认"));
				html.println("</form>");
				html.println("</div>");
			});

			jspPage.appendContent(html -> {
				// 提交签核表单
				html.println("<div id='checkRemarkHtml' style='display: none;'>");
				html.println("<div style='margin-top: 2em;'>");
				html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
				html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
				html.println("</div>");

				html.println("<div style='margin: 1.5em;'>");
				html.println("<p style='color:red;' id='checkMsg'></p>");
				html.println("<button onclick='submitCheck(\"TFrmPaidAP.check\")'>%s</button>", Lang.as("确认"));
				html.println("</div>");
				html.println("</div>");
			});

			// A pending workflow alert replaces the normal page.
			UICustomPage alertPage = DitengCommon.workFlowAltert(jspPage, buff);
			if (alertPage != null) {
				return alertPage;
			}

			// 附加文件列表显示
			MyOss myOss = new MyOss(this);
			DataSet partFile = myOss.getFileLinkList(tbNo, true);

			boolean hasPartFile = !partFile.eof();
			UIForm acform;
			// When attachments exist, the grid is wrapped in a group box styled as tbList.
			if (hasPartFile) {
				// 显示正文
				UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
				box2.setCssClass("tbList");
				acform = new UIForm(box2);
			} else {
				acform = new UIForm(jspPage.getContent());
			}

			acform.setId("deleteBody");
			acform.setAction("TFrmPaidAP.deleteBody");
			if (status == TBStatusEnum.已送签) {
				acform.addHidden("isAgree", "");
				acform.addHidden("flowRemark", "");
				acform.addHidden("flowIt", "");
				acform.addHidden("flowTBNo", "");
			}

			DataGrid grid = new DataGrid(acform);
			grid.setDataSet(dataOut);
			grid.setId("grid");
			// A page size of 10,000 keeps all detail rows on one page.
			grid.getPages().setPageSize(10_000);// 不分页

			// The delete column has no owner until it is added to the grid in the branch below.
			// Its URL is replaced there by the conditional one, and elsewhere it is used only on
			// the phone layout.
			OperaField fdDelete = new OperaField(null);
			fdDelete.setWidth(3);
			fdDelete.setField("fdDelete");
			fdDelete.setValue(Lang.as("删除"));
			fdDelete.setShortName("");
			fdDelete.createUrl((field, url) -> {
				url.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s)", field.getInt("It_")));
			});
			// Amount edits and the phone delete link are off when payables are controlled by the
			// PF option or when the bill is not 未生效.
			boolean readonly = enablePFControlAP || status != TBStatusEnum.未生效;
			// 明细列表字段
			StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
			it.setAlign("center");
			it.setShortName("");
			StringField subjectField = new StringField(grid, Lang.as("付款摘要"), "Subject_", 8);
			subjectField.setReadonly(status != TBStatusEnum.未生效);
			DoubleField amountField = new DoubleField(grid, Lang.as("付款金额"), "Amount_", 5);
			amountField.getEditor().setOnUpdate("onGridEdit()");
			amountField.setReadonly(readonly);
			if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
				StringField fdDANo = new StringField(grid, Lang.as("采购单号"), "DANo_", 5);
				fdDANo.setReadonly(true);
			}
			TBLinkField srcNoField = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
			DoubleField billAmountField = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_", 5);
			StringField accCode = new StringField(grid, Lang.as("科目代码"), "AccCode_", 0);
			accCode.setReadonly(status != TBStatusEnum.未生效);
			accCode.setShortName("");
			StringField accName = new StringField(grid, Lang.as("科目名称"), "AccName_", 6);
			accName.setReadonly(status != TBStatusEnum.未生效);
			StringField objCode = new StringField(grid, Lang.as("辅助代码"), "ObjCode_", 0);
			objCode.setReadonly(status != TBStatusEnum.未生效);
			objCode.setShortName("");
			StringField objName = new StringField(grid, Lang.as("辅助核算"), "ObjName_", 6);
			String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
			accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
			StringField drCr = new StringField(grid, Lang.as("方向"), "DrCr_", 4);
			drCr.createText((ds, html) -> {
				if (status != TBStatusEnum.未生效) {
					html.print("%s", escapeHtml(ds.getString("DrCr_")));
				} else {
					html.print("<input");
					// recNo makes each row's DrCr_ input id unique within the grid.
					html.print(" id='DrCr_%s'", ds.dataSet().recNo());
					html.print(" value='%s' data_code_='%s'", escapeHtml(ds.getString("DrCr_")),
							escapeHtml(ds.getString("AccCode_")));
					html.print(" style='border: 1px solid #dcdcdc;'");
					html.print(" type='text' name='DrCr_' autocomplete='off'");
					html.print(">");
				}
			});
			objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
			objName.setReadonly(status != TBStatusEnum.未生效);
			// 对账相关字段
			StringField cpNoField = new StringField(grid, Lang.as("对账单号"), "CPNo", 6);
			cpNoField.createText((ds, html) -> {
				if (!ds.hasValue("CPNo_")) {
					return;
				}
				html.println("<a href=\"FrmTranCPBill.modify?tbNo=%s\" target\"_blank\">%s-%s</a>",
						escapeHtml(ds.getString("CPNo_")), escapeHtml(ds.getString("CPNo_")),
						escapeHtml(ds.getString("CPIt_")));
			});
			StringField bankAccountField = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
			StringField bankNoField = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
			StringField bankNameField = new StringField(grid, Lang.as("银行名称"), "BankName_", 9);
			RadioField tradeStatusField = new RadioField(grid, Lang.as("交易状态"), "TradeStatus_", 5)
					.add(Apcashb.TradeStatus.values());
			StringField tradeInfoField = new StringField(grid, Lang.as("交易结果"), "TradeInfo_", 6);
			// 管理编号
			if (Application.containsBean(ARAPSearchCondition.class)) {
				ARAPSearchCondition conn = Application.getBean(ARAPSearchCondition.class);
				if (conn != null) {
					new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
				}
			}
			if (status == TBStatusEnum.未生效 && dataOut.head().getInt("PayType_") == 0 && !enablePFControlAP) {
				// Counts the detail rows with a non-zero Amount_. The delete rule below uses it so
				// that the last row carrying an amount cannot be removed by amount alone.
				long count = dataOut.records().stream().filter(rs -> rs.getDouble("Amount_") != 0).count();
				// 状态为未生效时可删除该明细
				if (status == TBStatusEnum.未生效) {
					fdDelete.createUrl((ds, url) -> {
						// && binds tighter than ||, so a row is deletable when BillAmount_ is
						// non-zero, or when Amount_ is non-zero and more than one row has a
						// non-zero Amount_; in both cases BillNumber_ must be empty. For example,
						// with amounts 100 and 0 and no BillAmount_, count is 1 and the 100 row
						// gets no delete link. Rows that fail the test get no URL.
						if ((ds.getDouble("BillAmount_") != 0 || ds.getDouble("Amount_") != 0 && count > 1)
								&& !ds.hasValue("BillNumber_"))
							url.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s,'',deleteCall)",
									ds.getInt("It_")));
					});
					grid.addComponent(fdDelete);
				}
				grid.addComponent(fdDelete);
			}
			new StringField(grid, Lang.as("对账单号"), "CPNo_");
			new StringField(grid, Lang.as("对账单序"), "CPIt_");
			OperaField fdOpera = null;
			if (status == TBStatusEnum.已生效) {
				// 生效后才可以操作生成明细
				fdOpera = new OperaField(grid);
				fdOpera.setWidth(3);
				fdOpera.setShortName("");
				// Rows copied from a source bill get no change-detail link.
				fdOpera.createUrl((ds, url) -> {
					if (!Utils.isEmpty(ds.getString("SrcNo_"))) {
						return;
					}
					url.setSite("TFrmPaidAP.changeAPDetail");
					url.putParam("TBNo_", ds.getString("TBNo_"));
					url.putParam("It_", ds.getString("It_"));
				});
			}

			if (getClient().isPhone()) {
				// 手机版列表调整
				if (readonly) {
					grid.addLine().addItem(it, subjectField);
				} else {
					grid.addLine().addItem(it, subjectField, fdDelete);
				}
				grid.addLine().addItem(amountField, cpNoField).setTable(true);
				grid.addLine().addItem(srcNoField, billAmountField).setTable(true);
				grid.addLine().addItem(bankAccountField, bankNoField).setTable(true);
				grid.addLine().addItem(bankNameField, tradeStatusField).setTable(true);
				grid.addLine().addItem(tradeInfoField).setTable(true);
			}
			UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmPaidAP.upload",
					new UrlRecord().setSite("TFrmPaidAP.uploadFile").putParam("tbNo", tbNo)
							.putParam("status", String.valueOf(status.ordinal())).getUrl());
			filesList.setFormId("TFrmPaidAP");
			filesList.addHidden("tbNo", tbNo);
			filesList.addHidden("status", String.valueOf(status.ordinal()));
			filesList.setDataSet(partFile);
			filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status",
					String.valueOf(status.ordinal()));

			// 底部对象分配
			UIFooter footer = jspPage.getFooter();
			// 工具条
			UIToolbar toolbar = jspPage.getToolBar();

			PageHelp.get(toolbar, "TFrmPaidAP.modify");

			// 数据合计
			if (dataOut.size() > 0) {
				UISheetLine section3 = new UISheetLine(toolbar);
				section3.setCaption(Lang.as("数据合计"));
				// 取得总金额
				String supCode = dataOut.head().getString("ObjCode_");
				double totalAmount = dataOut.head().getDouble("OriAmount_");
				new StrongItem(section3).setName(Lang.as("总金额")).setValue(totalAmount).setId("totalAmount");
				// 应付账款合计
				ServiceSign supApResult = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this,
						DataRow.of("SupCode_", supCode));
				if (supApResult.isFail()) {
					jspPage.setMessage(supApResult.message());
					return jspPage;
				}

				// The service's APAmount_ is shown with its sign flipped, so -500 is displayed as
				// 500. A non-empty Redis value under corpNo-supCode-tbNo replaces it and must
				// parse as a double.
				double apAmount = -supApResult.dataOut().head().getDouble("APAmount_");
				String redisAmount = Redis.getValue(String.join("-", getCorpNo(), supCode, tbNo));
				if (!Utils.isEmpty(redisAmount)) {
					apAmount = Double.parseDouble(redisAmount);
				}
				UIComponent line5 = new UIComponent(section3);
				new StrongItem(line5).setName(Lang.as("应付账款")).setValue(apAmount).setId("apAmount");
			}

			TBStatusEnum status2 = (TBStatusEnum) dataOut.head().getEnum("Status_", TBStatusEnum.class);
			String supCode = dataOut.head().getString("ObjCode_");
			UISheetUrl section = new UISheetUrl(toolbar);
			// Purchase orders can only be imported into draft bills.
			if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status2 == TBStatusEnum.未生效) {
				section.addUrl().setName(Lang.as("导入采购订单")).setSite("TFrmPaidAP.selectDA").putParam("supCode", supCode)
						.putParam("tbNo", tbNo);
			}
			if (status2 == TBStatusEnum.已生效) {
				section.addUrl().setSite("TFrmPaidAP.updateStatus3").setName(Lang.as("直接作废"))
						.putParam("tbNo", tbNo);
				PassportRecord ps = new PassportRecord(this, "acc.data.input");
				if (ps.isExecute()) {
					String accNo = dataOut.head().getString("ToAccNo_");
					// Without a posted voucher, the source-records link for the bill date is
					// offered instead.
					if (Utils.isEmpty(accNo)) {
						FastDate tbDate = dataOut.head().getFastDate("TBDate_");
						UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.AP.name(), tbNo, tbDate, tbDate);
						section.addUrl(url);
					} else {
						UrlRecord url = section.addUrl();
						url.setName(Lang.as("查看会计凭证"));
						url.setSite("TFrmAccBook.modify");
						// The voucher key is the accounting number plus "-1", so AB123 opens
						// AB123-1.
						url.putParam("tbNo", String.format("%s-1", accNo));
						url.setTarget("TFrmAccBook.modify");
					}
				}
			}
			if (status2 == TBStatusEnum.已送签) {
				if (dataOut.head().getBoolean("ExistWorkFlow_")) {
					section.addUrl().setName(Lang.as("查看签核记录"))
							.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
				}
			}
			if (status2 != TBStatusEnum.已作废) {
				// 夹带附档
				section.addUrl().setName(Lang.as("夹带附档")).setSite("TFrmPaidAP.uploadFile").putParam("tbNo", tbNo)
						.putParam("status", String.valueOf(status2.ordinal())).setTarget("_blank");
			}

			UISheetLine sheetLine = new UISheetLine(toolbar);
			sheetLine.setCaption(Lang.as("运费余额"));
			List<Plugin_FrmThreeMergeWay_Execute> threePlugins = PluginFactory.getPlugins(this,
					Plugin_FrmThreeMergeWay_Execute.class);
			threePlugins.forEach(p -> {
				p.execute_attachMenu(this, section, reloadResult.dataOut().head().getString("ObjCode_"), sheetLine);
			});

			// 打印
			if (dataOut.size() > 0) {
				UISheetUrl section3 = new UISheetUrl(toolbar);
				section3.setCaption(Lang.as("打印报表"));

				UrlRecord url = section3.addUrl();
				url.setName(Lang.as("财务支出报表"));
				url.setSite("TFrmPaidAP.sendPrint");
				url.putParam("service", tranResult.id());
				// Printing uses the first download's service id and export key.
				url.putParam("key", tranResult.getExportKey());
				url.putParam("tbNo", tbNo);
				url.putParam("status", dataOut.head().getString("Status_"));
				url.putParam("class", "TExportPaidAP");
				url.putParam("printClassName", "TRptPaidAP");
			}

			PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
			// 操作按钮
			String flowIt = getRequest().getParameter("flowIt");
			if (status == TBStatusEnum.未生效 && !enablePFControlAP) {
				// 未生效，显示操作菜单
				footer.addButton(Lang.as("增加"), "javascript:appendAP('%s')".formatted(fdsubject.getField()));
				// 启用冲账接口
				if (dataOut.head().getBoolean("Offset_") && dataOut.head().getInt("PayType_") == 0) {
					UrlRecord url = new UrlRecord();
					url.setSite("TFrmPaidAP.selectCP").putParam("supCode", dataOut.head().getString("SupCode_"))
							.putParam("tbNo", tbNo);
					footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
				}
			} else if (status == TBStatusEnum.已生效 && ps.isFinish()) {
				// 电子支付
				if (ourinfo.getOriginal_() == Original.FPL) {
					DataRow headIn = new DataRow().setValue("Name_", bankName);
					ServiceSign bankInfoResult = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
					if (bankInfoResult.isFail()) {
						jspPage.setMessage(bankInfoResult.message());
						return jspPage;
					}
					DataSet dataOut1 = bankInfoResult.dataOut();
					// A password is required only when Automatic_ is "1" and DealType_ is
					// non-zero.
					boolean needPwd = "1".equals(dataOut1.getString("Automatic_"))
							&& dataOut1.getInt("DealType_") != 0;
					if (EnableElectronicPayment.isOn(this))
						footer.addButton(Lang.as("付款"), String.format("javascript:payAP(%s)", needPwd));
					// 有来源单号的明细均为TC单时，显示支付宝付款按钮
	        		boolean match = dataOut.records().stream().filter(x -> x.hasValue("SrcNo_")).allMatch(x -> x.getString("SrcNo_").startsWith(TBType.TC.name()));
	        		if(match && EnableElectronicPayment.isOn(this)) {
	            		String url = UrlRecord.builder("FrmFplAlipayPage").put("tbNo", tbNo).build().getUrl();
	            		footer.addButton(Lang.as("支付宝付款"), url);
	            	} 
				}
			} else if (status == TBStatusEnum.已送签) {
				jspPage.addCssFile("css/FrmMyWorkFlow.css");
				jspPage.addScriptFile("js/jSignature/jSignature.min.js");
				WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmPaidAP.check");
			}
			// 判断当前操作人是否有此单据的增加权限
			if (status == TBStatusEnum.已生效 && ps.isAppend() && !enablePFControlAP){
				footer.addButton(Lang.as("增加单据"),"TFrmPaidAP.append");
			}
			if (pluginsOne.isPresent()) {
				pluginsOne.get().addButton(this, jspPage,
						DataRow.of("tbNo", tbNo, "supCode", supCode, "status", status));
			}
			// The message is shown once and then cleared from the buffer so it does not reappear
			// on the next load.
			String msg = jspPage.getValue(buff, "msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
			return jspPage;
		}
	}

	/**
	 * Returns "" for null. & is replaced first so the entities added afterwards are not escaped
	 * again. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
