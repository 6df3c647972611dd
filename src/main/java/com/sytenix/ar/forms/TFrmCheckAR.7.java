package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import java.text.ParseException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大勇", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

	// 进入本地的应收明细资料档
	public IPage showDetail() throws ParseException {
		UICustomPage jspPage = new UICustomPage(this);

		UIHeader header = jspPage.getHeader();
		header.setPageTitle(Lang.as("应收对账单（经营历程）"));
		UIFooter footer = jspPage.getFooter();
		footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmCheckAR.saveTBDetailRemark')");

		// There are two buffers. "TFrmCheckAR.showDetail" holds this page's own state.
		// "TFrmCheckAR" is the summary page's search state, read here for currency and document
		// type. Both are closed when the method returns.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
				new String[] { this.getUserCode(), "TFrmCheckAR.showDetail" })) {
			try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
					new String[] { this.getUserCode(), "TFrmCheckAR" })) {
				jspPage.addScriptFile("js/modifyDocument-7.js");
				jspPage.addScriptFile("js/TFrmCheckAR.js");
				jspPage.addScriptCode(html -> {
					html.println("trPosition();");
					html.println("clearNearHidden();");
				});

				UIFormHorizontal search = jspPage.createSearch(buff);
				search.setAction("TFrmCheckAR.showDetail");
				String currency = jspPage.getValue(buffSearch, "Currency_");
				String cusCode = jspPage.getValue(buff, "cusCode");
				String ym = jspPage.getValue(buff, "ym");
				String tb = jspPage.getValue(buffSearch, "tb");
				// With no month in this form's buffer, default to the current month. Also write it
				// as YMFrom and YMTo into the shared "TFrmCheckAR" search buffer, so the summary
				// page opens on the same month.
				if ("".equals(ym)) {
					ym = new Datetime().getYearMonth();
					buff.setValue("ym", ym);
					buffSearch.setValue("YMFrom", ym);
					buffSearch.setValue("YMTo", ym);
				}

				String srcUrl = jspPage.getValue(buff, "url");
				// With no caller url in the buffer, the left menu links to the yearly breakdown
				// for this customer. Otherwise it links back to the page that opened this one.
				if (Utils.isEmpty(srcUrl)) {
					UrlRecord menuUrl = new UrlRecord();
					menuUrl.setSite("TFrmCheckAR.showDetailByYear");
					menuUrl.putParam("cusCode", cusCode);
					menuUrl.putParam("januaryAmount", jspPage.getValue(buff, "januaryAmount"));
					header.addLeftMenu(menuUrl.getUrl(), Lang.as("应收账款汇总表月明细"));
				} else {
					header.addLeftMenu(srcUrl, Lang.as("返回上级"));
				}
				// 客户简称
				BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
				var cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

				var fdCusName = new StringField(search, Lang.as("客户简称"), "CusName_");
				fdCusName.setReadonly(true);
				search.current().setValue(fdCusName.getField(), cusName);
				// Keep the short name in the page buffer as well as in the search row.
				buff.setValue(fdCusName.getField(), cusName);

				DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "dateFrom");
				fdDateFrom.setPlaceholder("yyyy-MM-dd");
				fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
				fdDateFrom.setRequired(true);
				// The default start date is the first day of the month in ym. For example, April
				// gives the 1st of April. readAll below replaces this with any submitted value.
				search.current().setValue(fdDateFrom.getField(), new Datetime(ym).toMonthBof().getDate());

				DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "dateTo");
				fdDateTo.setPlaceholder("yyyy-MM-dd");
				fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
				fdDateTo.setRequired(true);
				// The default end date is the last day of the same month, for example the 30th of
				// April.
				search.current().setValue(fdDateTo.getField(), new Datetime(ym).toMonthEof().getDate());

				// 查询按钮
				new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
				search.readAll();
				String dateFrom = fdDateFrom.getString();
				String dateTo = fdDateTo.getString();
				// Only dateFrom is checked. If it is empty, both ends reset to the current month,
				// even when a dateTo was submitted.
				if ("".equals(dateFrom)) {
					dateFrom = new Datetime().toMonthBof().getDate();
					dateTo = new Datetime().toMonthEof().getDate();
				}
				// 获取当月本年本地数据
				DataRow head = new DataRow();
				head.setValue("CusCode_", cusCode);
				head.setValue("TBDate_From", dateFrom);
				head.setValue("TBDate_To", dateTo);
				head.setValue("TB_", tb);
				head.setValue("AdjAmountTag", true);
				head.setValue("PayRemark_", search.current().getString("PayRemark_"));
				head.setValue("Currency_", currency);
				ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callLocal(this, head);
				// On service failure, the page returns with only the header, footer and search
				// form, plus the error message.
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				}
				DataSet dataOut = svr.dataOut();
				// 数据合计表
				dataOut.last();
				double amount1 = dataOut.getDouble("Amount1");
				double amount5 = dataOut.getDouble("Amount5");
				double amount4 = dataOut.getDouble("Amount4");
				double amount2 = dataOut.getDouble("Amount2");
				double amount3 = dataOut.getDouble("Amount3");
				double amount6 = dataOut.getDouble("Amount6");

				dataOut.delete();

				// 回到首行
				dataOut.first();
				if (getClient().isPhone()) {
					VuiChunk chunk = new VuiChunk(jspPage.getContent());
					chunk.dataSet(dataOut);
					var chunkStyle = chunk.defaultStyle();
					var chunkStyle2 = new SsrChunkStyleCommon();

					var block1 = new VuiBlock2101(chunk);
					block1.slot0(chunkStyle.getIt());
					block1.slot1(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));

					var block3 = new VuiBlock1101(chunk);
					block3.slot0(chunkStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> {
						// 跳转页面
						String TB = dataOut.getString("TB_");
						String tbNo = dataOut.getString("TBNo_");
						UrlRecord url = new UrlRecord();
						// The opening-balance row has no document behind it, so its number is
						// shown as plain text. The match is on localized text, so the service must
						// return the same Lang.as string.
						if (!Lang.as("(期初数据)").equals(tbNo)) {
							String url11 = null;
							switch (TBType.of(TB)) {
							case BC:
							case BE:
							case AG:
							case AI:
							case BG:
							case AB:
								// Transfer-type documents open on "TFrmTran" plus the type code.
								// Payment types open on "TFrmPaid" plus the type code.
								url11 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
								break;
							// Type AA documents open on the AB transfer form, not on a form named
							// after AA.
							case AA:
								url11 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
								break;
							case AR:
							case AP:
							case PA:
							case PB:
							case RA:
							case RB:
							case FY:
								url11 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
								break;
							}
							url.setSite(url11);
							return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getString("TBNo_"));
						} else {
							return dataOut.getString("TBNo_");
						}
					}));

					var block2 = new VuiBlock3201(chunk);
					block2.slot0(chunkStyle.getString(Lang.as("单据类型"), "TBName"));
					block2.slot1(chunkStyle2.getCustomString(Lang.as("销售额"), "Amount1",
							() -> "" + dataOut.getDouble("Amount1", -2)));
					block2.slot2(chunkStyle2.getCustomString(Lang.as("退货额"), "Amount5",
							() -> "" + dataOut.getDouble("Amount5", -2)));

					var block4 = new VuiBlock3201(chunk);
					block4.slot0(chunkStyle2.getCustomString(Lang.as("调整额"), "Amount4",
							() -> "" + dataOut.getDouble("Amount4", -2)));
					block4.slot1(chunkStyle2.getCustomString(Lang.as("收款额"), "Amount2",
							() -> "" + dataOut.getDouble("Amount2", -2)));
					block4.slot2(chunkStyle2.getCustomString(Lang.as("应收账款"), "Amount3",
							() -> "" + dataOut.getDouble("Amount3", -2)));

					var block5 = new VuiBlock3201(chunk);
					block5.slot0(chunkStyle.getString(Lang.as("销项税"), "Amount6"));
					block5.slot1(chunkStyle2.getCustomString(Lang.as("更新人员"), "UpdateUserName", () -> {
						UrlRecord url = new UrlRecord();
						url.setSite("UserInfo");
						url.putParam("code", dataOut.getString("UpdateUser_"));
						url.putParam("bgu", "TFrmCheckAR");
						url.putParam("bgn", Lang.as("应收账款汇总表"));
						return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
								dataOut.getString("UpdateUserName"));
					}));
					block5.slot2(chunkStyle2.getCustomString(Lang.as("制单人员"), "AppUserName", () -> {
						UrlRecord url = new UrlRecord();
						url.setSite("UserInfo");
						url.putParam("code", dataOut.getString("AppUser_"));
						url.putParam("bgu", "TFrmCheckAR");
						url.putParam("bgn", Lang.as("应收账款汇总表"));
						return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
								dataOut.getString("AppUserName"));
					}));
				} else {
					DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
					// Use a page size of 1000 so a normal period fits on one page and the toolbar
					// totals match what is listed.
					grid.getPages().setPageSize(1000);

					// 生成字段
					new ItField(grid);
					new DateField(grid, Lang.as("单据日期"), "TBDate_");
					// 单据号码
					StringField col2 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
					// 设置点击跳转
					col2.createUrl((record, url) -> {
						// 跳转页面
						String TB = record.getString("TB_");
						String tbNo = record.getString("TBNo_");
						if (!Lang.as("(期初数据)").equals(tbNo)) {
							String url11 = null;
							switch (TBType.of(TB)) {
							case BC:
							case BE:
							case AG:
							case AI:
							case BG:
							case AB:
								url11 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
								break;
							case AA:
								url11 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
								break;
							case AR:
							case AP:
							case PA:
							case PB:
							case RA:
							case RB:
							case FY:
								url11 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
								break;
							}
							if (getClient().isPhone()) {
								url.setSite(url11);
							} else {
								// On desktop the record number goes to showBillDetailed so the
								// script can find the clicked row.
								url.setSite(
										String.format("javascript:showBillDetailed('%s','%s',2)",
												record.dataSet().recNo(), url11));
							}
						}
					});
					new StringField(grid, Lang.as("单据类型"), "TBName", 6);
					new DoubleField(grid, Lang.as("销售额"), "Amount1", 4);
					new DoubleField(grid, Lang.as("退货额"), "Amount5", 4);
					new DoubleField(grid, Lang.as("调整额"), "Amount4", 4);
					new DoubleField(grid, Lang.as("收款额"), "Amount2", 4);
					new DoubleField(grid, Lang.as("销项税"), "Amount6", 4);
					new DoubleField(grid, Lang.as("应收账款"), "Amount3", 4);
					// 显示单据备注
					AbstractGridLine line1 = grid.getLine(1);
					var col1_ = new StringField(line1, Lang.as("单据备注"), "Remark_", 2);
					// These two fields are editable so the footer's saveTBDetailRemark call can
					// save remark changes.
					col1_.setReadonly(false);
					var col2_ = new StringField(line1, Lang.as("收款备注"), "PayRemark_", 2);
					col2_.setReadonly(false);
					ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
					expender.setShortName("");
					expender.createText((record, html) -> {
						// 期初数据点击不了
						String tbNo = record.getString("TBNo_");
						// No expand link for the opening-balance row.
						if (Lang.as("(期初数据)").equals(tbNo)) {
							html.print("");
						} else {
							String url = String.format("<a href=\"javascript:displaySwitch('%d')\">%s</a>",
									grid.dataSet().recNo(), Lang.as("展开"));
							html.print(url);
						}
					});
					new UserField(grid.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateUserName");
					new UserField(grid.getExpender(), Lang.as("制单人员"), "AppUser_", "AppUserName");

					// 查看备注
					OperaField opera2 = new OperaField(grid);
					opera2.setWidth(3);
					opera2.setField("opera2");
					opera2.setValue(Lang.as("备注"));
					opera2.setName(Lang.as("查看"));
					opera2.setShortName("");
					opera2.createText((record, html) -> {
						// 期初数据点击不了
						String tbNo = record.getString("TBNo_");
						if (Lang.as("(期初数据)").equals(tbNo)) {
							html.print("");
						} else {
							// The "tr<recNo>_1" id targets the remark line of this record for
							// displaySwitchID.
							String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
									record.dataSet().recNo(), Lang.as("备注"));
							html.print(url);
						}
					});
					// A line is shown only when its row has a document remark or a payment remark.
					// Rows without remarks take no extra space.
					grid.setBeforeOutput(line -> {
						line.setVisible(
								!"".equals(line.dataSet().getString("Remark_")) || !"".equals(line.dataSet().getString("PayRemark_")));
					});
					line1.getCell(0).setColSpan(5);
					line1.getCell(1).setColSpan(6);
				}

				UIToolbar toolbar = jspPage.getToolBar(this);
				// 查询说明
				UISheetHelp section1 = new UISheetHelp(toolbar);
				section1.addLine(Lang.as("用于查询客户某段时间范围内的销售单据明细，点击单据编号可查询单据详细信息。"));
				// 数据合计
				UISheetLine section2 = new UISheetLine(toolbar);
				section2.setCaption(Lang.as("数据合计"));
				new StrongItem(section2).setName(Lang.as("销售额")).setValue(amount1);
				new StrongItem(section2).setName(Lang.as("退货额")).setValue(amount5);
				new StrongItem(section2).setName(Lang.as("调整额")).setValue(amount4);
				new StrongItem(section2).setName(Lang.as("收款额")).setValue(amount2);
				new StrongItem(section2).setName(Lang.as("应收账款")).setValue(amount3);
				// The year-to-date sales and receipts come from the dataset head, not from the
				// deleted totals row.
				new StrongItem(section2).setName(Lang.as("本年销售总额")).setValue(dataOut.head().getDouble("AddAmount_"));
				new StrongItem(section2).setName(Lang.as("本年收款总额")).setValue(dataOut.head().getDouble("ActualAmount_"));
				new StrongItem(section2).setName(Lang.as("销项税")).setValue(amount6);
				// 收款单
				UISheetUrl section3 = new UISheetUrl(toolbar);
				UrlRecord url1 = section3.addUrl();
				url1.setName(Lang.as("+收款单"));
				url1.setSite("TFrmCheckAR.appendAR");
				url1.putParam("cusCode", cusCode);

				// 打印应收对账详单
				UISheetUrl section4 = new UISheetUrl(toolbar);
				UrlRecord url3 = section4.addUrl();
				url3.setName(Lang.as("打印应收对账详单"));
				url3.setSite("TFrmCheckAR.printDetailPDF");
				url3.putParam("cusCode", cusCode);
				url3.setTarget("_blank");
				// 导出
				UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
				UrlRecord url4 = section5.addUrl();
				url4.setName(Lang.as("导出到XLS")).setSite("TFrmCheckAR.exportCheckAR");
				// The export link carries this call's service id and export key, so the export is
				// tied to the query that produced this page.
				url4.putParam("service", svr.id());
				url4.putParam("exportKey", svr.getExportKey());

				// A message left by another action is shown once and then cleared from the buffer.
				String msg = jspPage.getValue(buff, "msg");
				if (!"".equals(msg)) {
					jspPage.setMessage(msg);
					buff.setValue("msg", "");
				}
				return jspPage;
			}
		}
	}

}
