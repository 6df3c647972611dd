/*
 * Serves the pages and actions for receivable payment-request documents. Each public method is
 * reached as "FrmARCashApply" or "FrmARCashApply.<method>" and returns either a rendered page, a
 * JSON result or a redirect. New documents run through append, appendSave, selectCR and createAR,
 * which pass the unsaved header between requests as JSON in the per-user "FrmARCashApply.append"
 * buffer. modify shows one document, and appendBody, deleteBody, saveData and sourceToAR read that
 * document's number from the "FrmARCashApply.modify" buffer, so they only work once a page has
 * stored it there. Across these buffers, an action stores a "msg" value that the next page shows
 * once and then clears.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.accounting.entity.ARCashApplyBEntity;
import com.sytenix.ar.entity.PaidProjectEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmARManage", name = "请款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-01")
public class FrmARCashApply extends CustomForm {

    /**
     * Injected by Spring; it supplies the default currency when appendSave receives none and the
     * decimal places of the base currency in modify.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page: a search form with default conditions, the search service call, a card
     * layout on phones or a grid on PC, and then the toolbar, the total and the footer actions.
     */
    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);
        // These calls run as page start-up code and refer to functions that the page's script
        // files must define.
        jspPage.addScriptCode((html) -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
        });
        jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");

        // The per-user "FrmARCashApply" buffer holds this form's search state and the "msg" that
        // batchActionOrCancel and createRF leave before they redirect back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply")) {

            // 第一步，创建查询资料
            DataRow current = new DataRow();
            // Both dates default to today, so a first visit lists only today's documents unless
            // readAll below fills the row with other values.
            current.setValue("dateFrom", new FastDate());
            current.setValue("dateTo", new FastDate());
            // The status filter defaults to the string "-2", passed on as-is in the search row.
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmARCashApply");
            search.buffer(buff);
            search.dataRow(current);
            // 条件设置 start==========
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true)); // 关键字
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_")).display(display);
            // The date range is the one required, fixed condition, and both ends must match the
            // four-two-two digit pattern.
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "dateFrom", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(search);
            search.addBlock(
                    style.getCodeName(Lang.as("客户简称"), "ObjCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(
                    style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog()))
                    .display(display);
            search.addBlock(
                    style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getString(Lang.as("账户名称"), "BankName_").dialog("showsaBankNameDialog"))
                    .display(display);
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap))
                    .display(display);
            // The empty key means no filter, "false" means wholesale and "true" means retail,
            // which matches how appendSave turns salesMode into IsBE_.
            FormStringField isBE = style.getString(Lang.as("销售类别"), "IsBE_");
            isBE.toMap("", Lang.as("所有类别"));
            isBE.toMap("false", Lang.as("批发"));
            isBE.toMap("true", Lang.as("零售"));
            search.addBlock(isBE).display(display);// 销售类别
            // The amount range is entered as one free text such as "100 ~ 500" and goes to the
            // search service unparsed.
            search.addBlock(style.getString(Lang.as("金额范围"), "Amount_")
                    .placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);
            // 条件设置 end==========
            search.loadConfig(this);
            // After this call search.dataRow() holds the merged defaults, buffered values and
            // submitted values that are sent to the service.
            search.readAll(this.getRequest(), "submit");

            // When the search fails, the page returns with only the message and skips the list,
            // toolbar and footer.
            ServiceSign callLocal = FinanceServices.SvrARCashApply.search.callLocal(this, search.dataRow());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            // 数据列表
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // The phone layout draws each record as four two-slot blocks instead of a grid.
            if (this.getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // block1
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL lambdas read dataOut's current record while each row is drawn, so every
                // link carries the TBNo_ of its own row.
                block1.slot1(chunkStyle.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmARCashApply.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // block2
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getCustomRowString(Lang.as("日期"), "TBDate_",
                        () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                // Links open the customer, member and user info pages keyed by ObjCode_, CardNo_,
                // CusSalesCode or SalesCode_, while the visible text is the matching name column.
                block2.slot1(blockStyle.getRowString(Lang.as("客户简称"), "ObjName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("ObjCode_"));
                    return url.getUrl();
                }));
                // block3
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("会员简称"), "CardName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("VipInfo");
                    url.putParam("code", dataOut.getString("CardNo_"));
                    return url.getUrl();
                }));
                block3.slot1(blockStyle.getRowString(Lang.as("主责业务"), "CusSalesName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("CusSalesCode"));
                    return url.getUrl();
                }));
                // block4
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowString(Lang.as("经手人"), "SalesName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                // The amount is printed with String.valueOf, so a value of 1200.5 appears as
                // "1200.5" with no thousands grouping.
                block4.slot1(chunkStyle.getCustomRowString(Lang.as("金额"), "OriAmount_",
                        () -> String.valueOf(dataOut.getDouble("OriAmount_"))));
            } else {
                // PC版
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // Each row's checkbox posts its TBNo_ under "checkBoxName"; the batch button in
                // the footer submits form2, and batchActionOrCancel reads these values with
                // getParameterValues.
                StringField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                select.setAlign("center").setShortName("").createText((ds, html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            ds.getString("TBNo_"));
                });
                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("单号"), "TBNo_", "Status_");
                col1.setShortName("");
                // The number column links to the modify page, passing the document number as tbNo.
                col1.createUrl((ds, url) -> {
                    url.setSite("FrmARCashApply.modify");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                new VipField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
                UserField col5 = new UserField(grid, Lang.as("主责业务"), "CusSalesCode", "CusSalesName");
                UserField col6 = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                // Amount_ is shown under the original-currency label and OriAmount_ under the
                // plain amount label; the toolbar total below sums OriAmount_.
                DoubleField col14 = new DoubleField(grid, Lang.as("原币金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                StringField col11 = new StringField(grid, Lang.as("销售区域"), "SalesArea_", 6);
                DateTimeField col12 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // The remark operation column does not navigate; for the third record (recNo 3)
                // its link calls displaySwitchID('tr3_1'), which names the remark line added
                // below.
                OperaField opera2 = new OperaField(grid); // 备注
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((ds, url) -> url.setSite(String
                        .format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The remark line is drawn only for records whose Remark_ is not empty, so rows
                // without remarks take a single line.
                grid.setBeforeOutput((ds) -> {
                    ds.setVisible(!Utils.isEmpty(ds.dataSet().getString("Remark_")));
                });
                // 显示自定义字段
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(col11);
                items.add(col12);
                items.add(col14);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmARCashApply", items, true);
            }
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine(Lang.as("用于登记向客户请款的金额、原由等"));

            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName(Lang.as("收款单")).setSite("TFrmPaidAR");
            urlSheet.addUrl().setName(Lang.as("应收对账明细")).setSite("FrmARCashApply.detailCR");
            urlSheet.addUrl().setName(Lang.as("未收款请款明细")).setSite("FrmARCashApply.detailRF");
            // The grid customisation link appears only on PC because the phone layout has no grid.
            if (!this.getClient().isPhone()) {
                urlSheet.addUrl().setName(Lang.as("表格自定义")).setSite("FrmARCashApply.setCustomGrid");
            }
            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // The total adds OriAmount_ over every returned record, not only the visible page;
            // records of 100 and 250.5 give 350.5.
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("OriAmount_")).sum();
            new StrongItem(sumSheet).setName(Lang.as("总金额")).setValue(totalAmount);

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmARCashApply.append");
            // The batch button submits form2 with '1' to batchActionOrCancel, which compares the
            // posted status with the ordinal of 已生效 to choose its success message.
            footer.addButton(Lang.as("批量生效"), "javascript:batchUpdateStatusAll('form2','1','FrmARCashApply.batchActionOrCancel')");
            // 提示讯息
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the new-document form whose "next" step posts to appendSave; an optional code
     * parameter fills in the customer, currency, exchange rate and receivable balance in advance.
     */
    public IPage append() throws CusNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle(Lang.as("请款单建立"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine(Lang.as("账户名称、客户名称、请款摘要不允许为空！"));
        // The help text describes appendSave: a non-empty amount sends the user to selectCR to
        // choose receivable lines instead of saving right away.
        section0.addLine(Lang.as("若输入请款金额，则点击下一步时将跳转应收明细页面选择明细，具体金额则以选择的明细合计！"));
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("摘要管理")).setSite("TWebPaidProject.select").putParam("type", TBType.AR.name())
                .setTarget("_blank");

        // The "FrmARCashApply.append" buffer is shared with appendSave, selectCR and createAR; it
        // carries msg, tbNo and the parked header in formData.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.append")) {
            jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");
            jspPage.addScriptFunction((html) -> {
                html.println("var keyBoard = new KeyBoard('oriAmount');");
            });
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
            });
            // 接收URL传来的客户代码
            String code = this.getRequest().getParameter("code");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("FrmARCashApply.appendSave");
            // The next button runs the page script's verifyFiled on the form with id "append",
            // whose action is appendSave.
            footer.addButton(Lang.as("下一步"),
                    String.format("javascript:verifyFiled('%s','save')", search.getId()));
            // init is the same row as search.current(), so values set through either one appear in
            // the rendered form.
            DataRow init = search.current(); // 当期的数据缓存区
            // 客户类型
            StringField fdSalesMode = new StringField(search, Lang.as("客户类型"), "salesMode");
            fdSalesMode.setReadonly(true);
            // 客户名称
            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户名称"), "objCode");
            fdCusCode.setNameField("objName").setDialog("clickShowCusDialog");
            fdCusCode.setShowStar(true).setPlaceholder(Lang.as("请选择客戶"));
            // The customer can only be chosen through the dialog, and the field is marked required
            // for the client-side check.
            fdCusCode.setRequired(true).setReadonly(true);
            // 会员名称
            CodeNameField fdCardNo = new CodeNameField(search, Lang.as("会员简称"), "cardNo");
            fdCardNo.setNameField("cardName").setDialog("showVipCardDialog");
            fdCardNo.setReadonly(true).setShowStar(true);
            // 款项名称
            StringField fdsubject = new StringField(search, Lang.as("请款摘要"), "subject");
            fdsubject.setShowStar(true).setPlaceholder(Lang.as("请输入请款摘要"));
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AR.name());
            // 获取默认摘要
            EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class, wh -> {
                wh.eq("EnableAR_", true).eq("IsDefault_", true);
            });
            if (open.isPresent()) {
                search.current().setValue("subject", open.get().getName_());
            }
            // 显示应收账款
            new DoubleField(search, Lang.as("应收账款"), "ARAmount_").setReadonly(true);
            // The receivable balance shows 0 unless a customer code arrives and the balance
            // service succeeds.
            search.current().setValue("ARAmount_", 0);
            // 请款金额
            AbstractField fdOriAmount = new StringField(search, Lang.as("请款金额"), "oriAmount").setAutofocus(true);
            fdOriAmount.setOninput("payAmountModify(this)");

            // 请款日期
            DateField fdTbDate = new DateField(search, Lang.as("请款日期"), "tbDate");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdTbDate.getField(), new FastDate());
            // 到期日期
            DateField fdDueDate = new DateField(search, Lang.as("应收日期"), "dueDate");
            fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdDueDate.getField(), new FastDate().toString());
            // 显示多币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField fdCurrency = new StringField(search, Lang.as("币别"), "Currency_");
                fdCurrency.setReadonly(true);
                DoubleField fdExRate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                fdExRate.setReadonly(true);
                search.current().setValue(fdExRate.getField(), 0);
            }
            // 经手人员
            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("经手人"), "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            // The handler defaults to the logged-in user, and appendSave falls back to the same
            // user when the field arrives empty.
            init.setValue(fdSalesCode.getField(), this.getUserCode());
            init.setValue(fdSalesCode.getNameField(), this.getSession().getUserName());
            fdSalesCode.setReadonly(true);
            // 备注
            new StringField(search,  Lang.as("备注"), "remark");
            // 是否显示会计科目
            boolean isEnableAccBook = EnableAccBook.isOn(this);
            if (isEnableAccBook) {
                CodeNameField fdAccCode = new CodeNameField(search, Lang.as("会计科目"), "accCode");
                fdAccCode.setNameField("accountName");
                fdAccCode.setDialog("showAccountEditDialog");
                fdAccCode.setReadonly(true);
            }
            // 返回的客户
            if (!Utils.isEmpty(code)) {
                DataSet cusDs = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", code)).elseThrow();
                search.current().setValue("objCode", code);
                search.current().setValue("objName", cusDs.getString("ShortName_"));
                search.current().setValue("salesMode", cusDs.getInt("SalesMode_"));
                search.current().setValue("Currency_", cusDs.getString("Currency_"));
                fdCardNo.setDialog(DialogConfig.showVipCardDialog(), code);

                // The exchange rate is the latest rate of the customer's currency, or 1.0 when no
                // currency header matches.
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, cusDs.getString("Currency_"));
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                // 获取客户等欠款金额
                ServiceSign svrAR = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", code));
                if (svrAR.isOk()) {
                    // The balance service returns the balance with the opposite sign, so it is
                    // negated: -1500 becomes 1500, and "0.##" prints it as "1500".
                    double arAMount = -svrAR.dataOut().head().getDouble("ARAmount_");
                    search.current().setValue("ARAmount_", Utils.formatFloat("0.##", arAMount));
                    // The request amount is prefilled with the same balance, so unless the user
                    // clears it, appendSave moves on to selectCR.
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", arAMount));
                }
            }
            // 提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Returns JSON for a chosen customer: the receivable balance, the exchange rate when a
     * currency is given, and the customer name for some corporations; result is true only when the
     * balance service succeeds.
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);
        String cusCode = this.getRequest().getParameter("cusCode");
        String currency = this.getRequest().getParameter("currency");
        // 客户名称不能为空的判断
        if (Utils.isEmpty(cusCode))
            return jspPage.setResultMessage(false, Lang.as("客户代码不允许为空！"));
        // 推送选中的客户名称
        CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        // For the three listed corporation numbers only, a missing customer ends the request with
        // an error and the name is sent back; other corporations skip both steps.
        boolean isCustom = "164003".equals(getCorpNo()) || "214009".equals(getCorpNo()) || "214015".equals(getCorpNo());
        if (isCustom) {
            if (entity == null)
                return jspPage.setResultMessage(false, Lang.as("客户代码不存在！"));
            jspPage.put("cusName", entity.getName_());
        }
        // The rate lookup needs both a currency parameter and the FrmCurrencyRate menu; an unknown
        // currency gives 1.0.
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_",
                    ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }
        ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                DataRow.of("CusCode_", cusCode));
        if (svr.isFail())
            return jspPage.setResultMessage(false, svr.message());
        // The balance is negated the same way as in append.
        jspPage.put("ARAmount_", -svr.dataOut().head().getDouble("ARAmount_"));
        return jspPage.put("result", true);
    }

    /**
     * Validates the posted dates, builds a header-only dataset from the form, and then either
     * parks it for line selection or saves it directly.
     */
    public IPage appendSave() throws CusNotFindException, WorkingException, DataValidateException {
        String objCode = this.getRequest().getParameter("objCode");
        String objName = this.getRequest().getParameter("objName");
        String cardNo = this.getRequest().getParameter("cardNo");
        String tbDate = this.getRequest().getParameter("tbDate");
        String dueDate = this.getRequest().getParameter("dueDate");
        String oriAmount = this.getRequest().getParameter("oriAmount");
        String subject = this.getRequest().getParameter("subject");
        String salesCode = this.getRequest().getParameter("salesCode");
        String remark = this.getRequest().getParameter("remark");
        String salesMode = this.getRequest().getParameter("salesMode");
        String currency = this.getRequest().getParameter("Currency_");
        String exRate = this.getRequest().getParameter("ExRate_");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.append")) {
            // A missing date becomes today; only the digit pattern is checked, not whether the day
            // exists.
            if (tbDate == null || "".equals(tbDate))
                tbDate = new FastDate().toString();
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                // On a bad date the message goes into the append buffer and the redirect shows it
                // on the append page.
                buff.setValue("msg", String.format(Lang.as("您的单据日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), tbDate));
                return new RedirectPage(this, "FrmARCashApply.append");
            }
            if (dueDate == null || "".equals(dueDate))
                dueDate = new FastDate().toString();
            if (!dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format(Lang.as("您的应收日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), dueDate));
                return new RedirectPage(this, "FrmARCashApply.append");
            }
            DataSet ds = new DataSet();
            // 创建数据集
            DataRow headIn = ds.head();
            // IsBE_ is false only when salesMode is exactly "0"; a missing salesMode counts as
            // retail.
            headIn.setValue("IsBE_", !"0".equals(salesMode));
            // Blank parameters leave the header field unset instead of storing an empty string.
            if (objCode != null && !"".equals(objCode))
                headIn.setValue("ObjCode_", objCode);
            if (objName != null && !"".equals(objName))
                headIn.setValue("ObjName_", objName);
            if (cardNo != null && !"".equals(cardNo))
                headIn.setValue("CardNo_", cardNo);
            if (tbDate != null && !"".equals(tbDate))
                headIn.setValue("TBDate_", tbDate);
            if (dueDate != null && !"".equals(dueDate))
                headIn.setValue("DueDate_", dueDate);
            if (salesCode != null && !"".equals(salesCode))
                headIn.setValue("SalesCode_", salesCode);
            else
                headIn.setValue("SalesCode_", this.getUserCode());
            if (remark != null && !"".equals(remark))
                headIn.setValue("Remark_", remark);
            if (subject != null && !"".equals(subject))
                headIn.setValue("Subject_", subject);
            // 多币别
            if (currency != null && !"".equals(currency))
                headIn.setValue("Currency_", currency);
            else
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            if (exRate != null && !"".equals(exRate)) {
                headIn.setValue("ExRate_", exRate);
            } else {
                headIn.setValue("ExRate_", 1);
            }
            headIn.setValue("Final_", 0);
            // A non-empty amount sends the header on to line selection instead of saving it now.
            if (oriAmount != null && !"".equals(oriAmount)) {
                if (!"".equals(oriAmount)) {
                    // 将数据存到缓存
                    buff.setValue("tbNo", "");
                    headIn.setValue("OriAmount_", oriAmount);
                    // The header, including the amount string as entered, is parked as JSON in
                    // formData for selectCR and createAR to read back.
                    buff.setValue("formData", ds.json());
                    return new RedirectPage(this, "FrmARCashApply.selectCR");
                }
            }
            // 保存数据
            ServiceSign svr = FinanceServices.SvrARCashApply.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmARCashApply.append");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmARCashApply.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Lists reconciliation lines for one customer so they can be checked and posted to createAR;
     * the customer and amount come either from the parked header or from an existing document.
     */
    public IPage selectCR() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 第一步，创建查询资料
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择应收对账明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应收对账明细"));
        jspPage.addScriptFile("js/FrmPaidAP.js");

        // 页脚
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.append")) {

            jspPage.addScriptCode((html) -> html.println("trCheck();"));
            jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");

            // tbNo is empty when coming from appendSave, which clears it, and is set when modify's
            // import button passes tbNo in the URL.
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmARCashApply.selectCR");
            // The parked header from appendSave supplies the customer code, name and amount shown
            // in the form.
            DataSet data = new DataSet().setJson(buff.getString("formData"));
            // 当前客户代码
            new StringField(search, Lang.as("客户代码"), "CusCode_").setHidden(true);
            // CusCode_ in search.current() is part of the row sent to selectCR below, so the
            // listed lines are limited to this customer.
            search.current().setValue("CusCode_", data.head().getString("ObjCode_"));
            search.getBuffer().setValue("CusCode_", data.head().getString("ObjCode_"));
            // 客户名称
            new StringField(search, Lang.as("客户"), "objName").setReadonly(true);
            search.current().setValue("objName", data.head().getString("ObjName_"));
            search.getBuffer().setValue("objName", data.head().getString("ObjName_"));
            // 涉及金额
            new StringField(search, Lang.as("金额"), "Amount_").setReadonly(true);
            search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
            search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));
            // For an existing document the downloaded header replaces the parked values,
            // getHeadOutElseThrow stops the page on failure, and the button reads "save" instead
            // of "next".
            if (!Utils.isEmpty(tbNo)) {
                header.addLeftMenu("FrmARCashApply", Lang.as("请款单"));
                header.addLeftMenu("FrmARCashApply.modify", Lang.as("修改"));
                DataRow row = FinanceServices.SvrARCashApply.download
                        .callLocal(this, DataRow.of("TBNo_", tbNo)).getHeadOutElseThrow();
                search.current().setValue("CusCode_", row.getString("ObjCode_"));
                search.getBuffer().setValue("CusCode_", row.getString("ObjCode_"));
                search.current().setValue("objName", row.getString("ObjName_"));
                search.getBuffer().setValue("objName", row.getString("ObjName_"));
                search.current().setValue("Amount_", row.getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", row.getDouble("OriAmount_"));
                footer.addButton(Lang.as("保存"), "javascript:appendAR('form2')");
            } else {
                footer.addButton(Lang.as("下一步"), "javascript:appendAR('form2')");
            }

            // 截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // 设置当前时间
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, Lang.as("对账单号"), "TBNo_");
            new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            // isARApply is set after readAll, so submitted values cannot clear it before the
            // service call.
            search.current().setValue("isARApply", true);

            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 计算合计
            double checkAmout = dataOut.records().stream().filter((ds) -> ds.getBoolean("Check_")).mapToDouble((ds) -> ds.getDouble("Amount_")).sum();
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmARCashApply.createAR");
            form.setId("form2");
            // The hidden tbNo tells createAR whether to add lines to an existing document or
            // create a new one.
            form.addHidden("tbNo", tbNo);

            DataGrid grid = jspPage.createGrid(form, dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            select.setAlign("center").setShortName("").createText((ds, html) -> {
                // The checkbox value joins TBNo_, It_ and Amount_ with backticks, for example
                // "CR1`3`120.5", which createAR splits back at positions 0, 1 and 2.
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        ds.getString("TBNo_"), ds.getString("It_"), ds.getString("Amount_"));
                if (ds.getBoolean("Check_")) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });
            TBLinkField col1 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("预估收款日"), "DueDate_"); // 显示预估收款日
            StringField col5 = new StringField(grid, Lang.as("摘要"), "Subject_", 10); // 显示摘要
            TBLinkField col3 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_"); // 显示冲账单号
            DoubleField col4 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
            col4.createText((DataRow ds, HtmlWriter html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", ds.getDouble("Amount_")));
            }); // 显示金额
            // With 500 rows per page, up to 500 lines can be checked and submitted together.
            grid.getPages().setPageSize(500);
            // The phone layout stacks each record as number with checkbox, due date, offset number
            // with amount, and then subject.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("%s<i id='summary'>%s</i>",
                    Lang.as("总金额："), Utils.formatFloat("#.##", checkAmout));

            // 提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Turns the checked lines from selectCR into a document: it creates the document first when
     * tbNo is empty, then imports the lines and opens the result in modify.
     */
    public IPage createAR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.append")) {
            String formData = buff.getString("formData"); // 单头代码数据
            DataSet data = new DataSet().setJson(formData);
            // 单身代码数据
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            if (items != null && items.length > 0) {
                for (var item : items) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]); // 单号
                    dataCR.setValue("It_", item.split("`")[1]); // 项次
                    dataCR.setValue("Amount_", item.split("`")[2]); // 金额
                }
            }
            // 单号判断
            String tbNo = this.getRequest().getParameter("tbNo");
            // With no existing document, the parked header is copied into a new dataset and saved
            // to obtain a number.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = new DataSet();
                dataSet.head().copyValues(data.head());
                // 没有选择对账单号
                if (dataCR.eof()) {
                    dataSet.append().setValue("Subject_", dataSet.head().getString("Subject_"));
                    dataSet.setValue("Amount_", data.head().getDouble("OriAmount_"));
                }
                ServiceSign svr = FinanceServices.SvrARCashApply.save.callLocal(this, dataSet);
                if (svr.isFail()) {
                    // On failure the message goes into the append buffer and selectCR shows it
                    // again with formData still in place.
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmARCashApply.selectCR");
                }
                tbNo = svr.dataOut().head().getString("TBNo_");
            }
            // 选择了对账单号
            if (!dataCR.eof()) {
                dataCR.head().setValue("TBNo_", tbNo);
                ServiceSign svr = FinanceServices.SvrARCashApply.importCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmARCashApply.selectCR");
                }
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "FrmARCashApply.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one document with status buttons, header fields and an editable line grid; actions
     * that change the document go through saveData, appendBody, deleteBody and sourceToAR.
     */
    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        // 第一步，创建查询资料
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请款单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmARCashApply.modify")) {
            // The document number is read with the modify buffer, where the later actions on this
            // page look it up.
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // The save button is a plain button whose click posts through the page script to
            // saveData instead of submitting the form.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmARCashApply.saveData',this)");
            // The status buttons share the name "status" and carry a TBStatusEnum ordinal as data,
            // so the pressed one can be mapped back to its enum.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                    String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the pressed button; its data is parsed as an ordinal and used as an
            // index into TBStatusEnum.values(), so pressing 作废 sends 已作废 to updateStatus.
            ButtonField submit = search.readAll(); // 监听按钮事件
            if (submit != null) {
                TBStatusEnum updateStatus = TBStatusEnum.values()[Integer.parseInt(submit.getData())];
                ServiceSign svr = FinanceServices.SvrARCashApply.updateStatus
                        .callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (svr.isFail())
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.dataOut().message()));
                else
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
            }
            // The download comes after any status change, so the page shows the new status;
            // elseThrow stops the page when the download fails.
            DataSet dataOut = FinanceServices.SvrARCashApply.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo)).elseThrow();

            new StringField(search, Lang.as("单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单别"), "TB_").setValue(TBType.RF.name()).setHidden(true);
            CodeNameField fdCus = new CodeNameField(search, Lang.as("客户简称"), "ObjCode_").setNameField("ObjName_");
            VipField fdVip = new VipField(search, Lang.as("会员简称"), "CardNo_", "CardName_");
            fdCus.setDialog(DialogConfig.showCusDialog(), "true");
            fdVip.setReadonly(true);
            new StringField(search, Lang.as("摘要"), "Subject_");
            new DateField(search, Lang.as("日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DateField(search, Lang.as("应收日期"), "DueDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            DoubleField fdOriAmount = new DoubleField(search, Lang.as("总金额"), "OriAmount_");
            fdOriAmount.setReadonly(true);
            // 显示多币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);

                // Decimal places of the document currency and of the base currency go into hidden
                // fields, with 0 when no currency header matches.
                int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point1_", point1);
                int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point2_", point2);
            }
            new StringField(search, Lang.as("备注"), "Remark_");
            new OptionField(search, Lang.as("销售类别"), "IsBE_").put("false", Lang.as("批发")).put("true", Lang.as("零售"))
                    .setReadonly(true);
            new CodeNameField(search, Lang.as("经手人"), "SalesCode_")
                    .setNameField("SellsName_")
                    .setDialog(DialogConfig.showUserDialog());
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            // A draft (未生效) keeps save, effective and void and loses revoke; any other status
            // keeps only revoke, and a voided document loses that too.
            TBStatusEnum status = dataOut.head().<TBStatusEnum>getEnum("Status_", TBStatusEnum.class);
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }
            // 生成收款单选择收款账户作用
            String bankName = "";
            ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
            if (svr.isOk())
                bankName = svr.dataOut().head().getString("Name_");
            // name is a copy that is never reassigned, so the lambda below can capture it;
            // bankName itself is reassigned and cannot be captured.
            String name = bankName;
            jspPage.addScriptFile("js/layer/layer.js"); // 调用layer弹出层
            jspPage.addScriptFile("js/arap/FrmApplyToARAP.js"); // 引入JS方法
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
            // Besides page start-up, the script assigns an HTML string to an html variable for the
            // bank dialog, whose confirm button submits to sourceToAR.
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("page_main_RF('%s');", status.ordinal());
                String remark = "<p style='padding: 0 1rem 1rem 1rem;'>"
                        + Lang.as("注：此处选择银行, 点击确认之后将生成收款单") + "</p>";
                AbstractField input = new StringField(null, Lang.as("账户名称"), "bankName")
                        .setPlaceholder(Lang.as("请点击选择银行")).setReadonly(true)
                        .setValue(name).setDialog("showsaBankNameDialog");
                String finish = "<div style='margin: 0.5em;'><p style='color:red;' id='checkMsg'></p><button onclick=\"submitFinish('FrmARCashApply.sourceToAR');\">"
                        + Lang.as("确认") + "</button></div>";
                html.println("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish);
            });
            // A hidden form posts a subject and an amount to appendBody to add one line.
            jspPage.appendContent((html) -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmARCashApply.appendBody'>");
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>",
                        Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>",
                        Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // 请款单数据
            // 单身处理
            search.current().copyValues(dataOut.head());
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmARCashApply.deleteBody");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line on one page, so all of them are posted when
            // saving.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            StringField col1 = new StringField(grid, Lang.as("摘要"), "Subject_", 12);
            // Subject and amount can be edited only while the document is a draft.
            col1.setReadonly(status != TBStatusEnum.未生效);
            DoubleField col2 = new DoubleField(grid, Lang.as("金额"), "Amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);
            TBLinkField col3 = new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
            TBLinkField col4 = new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
            TBLinkField col5 = new TBLinkField(grid, Lang.as("收款单号"), "ARNo_");
            col5.setAlign("center");
            RadioField col6 = new RadioField(grid, Lang.as("收款状态"), "ARStatus_", 4);
            col6.setAlign("center");
            col6.add(ARCashApplyBEntity.ARApplyStatusEnum.values());
            // 财务收款用银行
            StringField col7 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
            StringField col8 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
            StringField col9 = new StringField(grid, Lang.as("银行名称"), "BankName_", 5);
            // 应收日期
            DateField col10 = new DateField(grid, Lang.as("应收日期"), "DueDate_", 4);

            // The delete link exists only for drafts; it passes the line's It_ to deleteAlter,
            // which targets deleteBody.
            OperaField fdDelete = null;
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((ds, url) -> url.setSite(String.format(
                        "javascript:deleteAlter('FrmARCashApply.deleteBody',%s,'',deleteCall)",
                        ds.getInt("It_"))));
            }
            // On phones the subject and amount become text inputs whose data-amount_ attribute
            // holds the line number as JSON, for example {"It_":"2"}, for onGridEdit_phone.
            if (this.getClient().isPhone()) {
                col1.createText((ds, html) -> {
                    String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", ds.getString("It_"));
                    // The subject goes through escapeAttr because it sits inside a single-quoted
                    // attribute; an apostrophe becomes &#39; and cannot end the value early.
                    html.println(input, escapeAttr(ds.getString("Subject_")), JsonTool.toJson(map));
                });
                col2.createText((ds, html) -> {
                    String input = "<input type='text' role='Amount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", ds.getString("It_"));
                    html.println(input, ds.getDouble("Amount_"), JsonTool.toJson(map));
                });
                // fdDelete is null unless the document is a draft, so it is added to the line only
                // in that case.
                if (status == TBStatusEnum.未生效) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            } else {
                // On PC the three bank columns are handed to the column manager under
                // "FrmARCashApply.modify", the owner page that setModifyCustomGrid edits.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmARCashApply.modify", items, true);
            }
            // PC端自定义表格
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            if (!this.getClient().isPhone()) {
                urlSheet.addUrl().setName(Lang.as("表格自定义")).setSite("FrmARCashApply.setModifyCustomGrid");
            }
            // 计算总金额
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // The total shown is the header's OriAmount_ as downloaded, not a sum of the lines.
            double totalAmount = dataOut.head().getDouble("OriAmount_");
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalAmount).setId("totalAmount");
            // 应收账款金额
            String cusCode = dataOut.head().getString("ObjCode_");
            // The customer's receivable balance is negated as in append, and getHeadOutElseThrow
            // stops the page if the service fails.
            double arAmount = -CrmServices.TAppCusInfo.GetCusARAmount
                    .callLocal(this,
                            DataRow.of("CusCode_", cusCode))
                    .getHeadOutElseThrow().getDouble("ARAmount_");
            new StrongItem(section2).setName(Lang.as("应收账款")).setValue(arAmount).setId("arAmount");
            // 页脚
            UIFooter footer = jspPage.getFooter();
            // Drafts can add a line or import reconciliation lines through selectCR, which
            // receives the customer and the document number.
            if (status == TBStatusEnum.未生效) {
                footer.addButton(Lang.as("增加"), "javascript:appendRF()");
                UrlRecord url = new UrlRecord();
                url.setSite("FrmARCashApply.selectCR")
                        .putParam("cusCode", dataOut.head().getString("ObjCode_"))
                        .putParam("tbNo", dataOut.head().getString("TBNo_"));
                footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
            }
            // Only effective documents offer the receipt button, which opens the bank dialog built
            // above.
            if (status == TBStatusEnum.已生效) {
                footer.addButton(Lang.as("生成收款单"), "javascript:selectBank()"); // sourceToAR
            }
            // 提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds one line to the document in the modify buffer and saves the whole downloaded dataset,
     * then returns to modify with a success or failure message.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmARCashApply.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws with the given message when the buffered number is empty.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到请款单号！"), "".equals(tbNo));
            ServiceSign svr = FinanceServices.SvrARCashApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmARCashApply.modify?tbNo=%s", tbNo));
            }
            // The new line is appended after the existing lines, so save receives every current
            // line plus the new one.
            DataSet dataOut = svr.dataOut().append();
            dataOut.setValue("Subject_", this.getRequest().getParameter("subject"));
            // A missing or non-numeric amount is saved as 0.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(this.getRequest().getParameter("amount"), 0));
            svr = FinanceServices.SvrARCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("新增成功！"));
            }
            return new RedirectPage(this, String.format("FrmARCashApply.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Deletes one line through the service and answers with JSON; result stays false unless the
     * service succeeds.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmARCashApply.modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到请款单号！"), "".equals(tbNo));
            // 单身删除行资料
            String it = this.getRequest().getParameter("it");
            // 获取数据
            ServiceSign svr1 = FinanceServices.SvrARCashApply.deleteBody.callLocal(this, DataRow.of("It_", it, "TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            return jsonPage;
        }
    }

    /**
     * Merges the JSON posted from the modify page into the downloaded document and saves it,
     * answering with a JSON result.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmARCashApply.modify")) {
            String tbNo = buff.getString("tbNo");
            // Without a buffered document number nothing is downloaded or saved, and the JSON
            // result stays false.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }
            // 获取数据
            ServiceSign svr1 = FinanceServices.SvrARCashApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                return jsonPage;
            }
            // 将dataSet单头复制到dataOut单头上
            DataSet dataOut = svr1.dataOut();
            // Posted header values overwrite the downloaded header, and Offset_ and CashCode_ are
            // then set explicitly from the posted head.
            dataOut.head().copyValues(dataSet.head());
            dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
            dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));

            // 复制dataSet单身到dataOut单身上
            String[] defs = { "It_", "Subject_", "Amount_", "BankAccount_", "BankNo_", "BankName_", "CRNo_", "CRIt_",
                    "SrcNo_" };
            // 将单身数据复制到新的表上
            for (dataSet.first(); dataSet.fetch();) {
                // 如果dataOut单身中有此笔数据，则返回true
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.append().setValue("ARStatus_", ARCashApplyBEntity.ARApplyStatusEnum.待收款).setValue("Final_", false);
                    dataOut.setValue("CorpNo_", this.getCorpNo());
                }
                // A posted CRNo_ such as "CR100-2" is split at "-" into CRNo_ "CR100" and CRIt_
                // "2" before copying.
                if (dataSet.current().bind("CRNo_").hasValue()) {
                    String[] split = dataSet.current().bind("CRNo_").getString().split("-");
                    // 对账单号
                    dataSet.current().setValue(dataSet.current().bind("CRNo_").key(), split[0]);
                    // 对账项次
                    dataSet.current().setValue("CRIt_", split[1]);
                }
                // Only the fields listed in defs are copied, so columns such as ARStatus_ and
                // ARNo_ keep their downloaded values; lines missing from the post are not removed
                // here.
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrARCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            return jsonPage;
        }
    }

    // 表格自定义
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath("FrmARCashApply", Lang.as("请款单"));
        page.setOwnerPage("FrmARCashApply");
        page.setAction("FrmARCashApply.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Opens the column settings page for the line grid of modify.
     */
    public IPage setModifyCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmARCashApply", Lang.as("请款单"));
        page.addMenuPath("FrmARCashApply.modify", Lang.as("修改"));
        page.setOwnerPage("FrmARCashApply.modify");
        page.setAction("FrmARCashApply.setModifyCustomGrid");
        page.call();
        return page;
    }

    // 生成收款单
    public IPage sourceToAR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.modify");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.modify");) {
            String tbNo = buff.getString("tbNo");
            // Without a document number or a bank the user is sent back to modify with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，请重新进入单据！"));
                return new RedirectPage(this, "FrmARCashApply.modify");
            }
            String bankName = this.getRequest().getParameter("bankName");
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", Lang.as("请选择银行！"));
                return new RedirectPage(this, "FrmARCashApply.modify");
            }
            ServiceSign svr = FinanceServices.SvrARCashApply.sourceRFToAR
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "BankName_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmARCashApply.modify");
            }
            String arNo = svr.dataOut().head().getString("TBNo_");
            // The message goes into the receipt page's own buffer so that page shows it after the
            // redirect.
            buff2.setValue("msg", String.format(Lang.as("生成收款单：[%s]"), arNo));
            return new RedirectPage(this, "TFrmPaidAR.modify").put("tbNo", arNo);
        }
    }

    // 查看应收对账明细，并可据此生成请款单
    public IPage detailCR() {

        UICustomPage jspPage = new UICustomPage(this);
        // 第一步，创建查询资料
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应收对账明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查看应收对账明细"));

        // 页脚
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("生成请款单"), "javascript:selectAbstract()");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.detailCR")) {

            jspPage.addScriptCode((html) -> html.println("trCheck();"));
            jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // 弹出层摘要生成
            jspPage.appendContent((html) -> {
                html.println("<div id='selectAbstract' style='display: none;'>");
                html.println("<div>");
                html.println("%s<input id='newSubject' name='newSubject'", Lang.as("摘　　要："));
                html.println("readonly='readonly' placeholder='%s'/>", Lang.as("点击选择摘要"));
                html.println("<span>");
                html.println("<a href=\"javascript:showARAPSubjectDialog('newSubject','AR')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<button onclick='CRSubmit()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
            });
            // 用于查询的单头资料
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmARCashApply.detailCR");

            // 客户名称查询
            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户查询"), "CusCode_");
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            // 截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, Lang.as("对账单号"), "TBNo_");
            new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search"); // 查询按钮

            search.readAll();

            // 数据显示列表
            String submit = this.getRequest().getParameter("submit");
            // 分页参数
            String pageno = this.getRequest().getParameter("pageno");
            // The service runs only after a search submit or a page change, so the first visit
            // shows the form without a list.
            if (submit != null || pageno != null) {
                search.current().setValue("isCRDetail", true);
                // 查询到需要的数据
                ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 数据列表
                UIForm form = new UIForm(jspPage.getContent());
                form.setAction("FrmARCashApply.createARList");
                form.setId("form2");
                // createARList reads this hidden subject and sends it as the head Subject_ of its
                // request.
                form.addHidden("subject", "");
                DataGrid grid = jspPage.createGrid(form, dataOut);
                grid.getPages().setPageSize(500);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                select.setAlign("center").setShortName("").createText((ds, html) -> {
                    // The checkbox value joins CusCode_, TBNo_ and It_ with backticks, in the
                    // order createARList splits them.
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                            ds.getString("CusCode_"), ds.getString("TBNo_"), ds.getString("It_"));
                }); // 选择
                ItField it = new ItField(grid); // 项次
                TBLinkField col1 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                col1.setShortName("");
                CusField col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                DateField col3 = new DateField(grid, Lang.as("预估收款日"), "DueDate_"); // 显示预估收款日
                StringField col4 = new StringField(grid, Lang.as("摘要"), "Subject_", 10); // 显示摘要
                TBLinkField col5 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_"); // 显示冲账单号
                DoubleField col6 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
                col6.createText((DataRow ds, HtmlWriter html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", ds.getDouble("Amount_")));
                }); // 显示金额

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6);
                }
                // 计算总金额
                double checkAmout = dataOut.records().stream()
                        .mapToDouble((ds) -> ds.getDouble("Amount_")).sum();
                UISheetLine section2 = new UISheetLine(toolBar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(new UIComponent(section2)).setName(Lang.as("总金额")).setValue(checkAmout);
            }

            // 提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sends the checked reconciliation lines to the service, which may create several documents,
     * and returns to detailCR with either the error or links to each new document.
     */
    public IPage createARList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.detailCR")) {
            // 目标数据集
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // Without a checked line the service is not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要生成请款单的明细！"));
                return new RedirectPage(this, "FrmARCashApply.detailCR");
            }
            // 对应选择的对账单号
            DataSet dataCR = new DataSet();
            DataRow headIn = dataCR.head();
            headIn.setValue("Subject_", this.getRequest().getParameter("subject"));

            for (var item : items) {
                String[] arr = item.split("`");
                dataCR.append();
                dataCR.setValue("CusCode_", arr[0]);
                dataCR.setValue("TBNo_", arr[1]);
                dataCR.setValue("It_", arr[2]);
            }
            ServiceSign svr = FinanceServices.SvrARCashApply.createARList.callLocal(this, dataCR);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                StringBuffer msg = new StringBuffer(Lang.as("生成请款单成功，请款单号为："));
                DataSet dataOut = svr.dataOut();
                // Each returned row adds one link to its document, so two new documents produce
                // two links in the message.
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"FrmARCashApply.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                            tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "FrmARCashApply.detailCR");
        }
    }

    // 查看未收款请款明细
    public IPage detailRF() {
        UICustomPage jspPage = new UICustomPage(this);
        // 第一步，创建查询资料
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("未收款请款明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查看已经生效但未收款的请款单明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARCashApply.detailRF")) {

            // 用于查询的单头资料
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmARCashApply.detailRF");

            // 客户名称查询
            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户查询"), "CusCode_");
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            // 截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, Lang.as("对账单号"), "TBNo_");
            new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            new StringField(search, Lang.as("请款单号"), "RFNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search"); // 查询按钮

            search.readAll();

            // 查询到需要的数据
            ServiceSign svr = FinanceServices.TAppTranAR.searchRF.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(500);
            ItField it = new ItField(grid); // 项次
            TBLinkField col1 = new TBLinkField(grid, Lang.as("请款单号"), "RFNo_", "RFIt_");
            col1.setShortName("");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col2.setShortName("");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            DateField col4 = new DateField(grid, Lang.as("预估收款日"), "DueDate_"); // 显示预估收款日
            StringField col5 = new StringField(grid, Lang.as("摘要"), "Subject_", 10); // 显示摘要
            TBLinkField col6 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_"); // 显示冲账单号
            DoubleField col7 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
            col7.createText((DataRow ds, HtmlWriter html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", ds.getDouble("Amount_")));
            }); // 显示金额

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
            // 计算总金额
            double checkAmout = dataOut.records().stream()
                    .mapToDouble((ds) -> ds.getDouble("Amount_")).sum();
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(new UIComponent(section2)).setName(Lang.as("总金额")).setValue(checkAmout);
        }
        return jspPage;
    }

    /**
     * Changes the status of every document checked on the list page in one service call and
     * returns to the list with a message.
     */
    public IPage batchActionOrCancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmARCashApply.class.getSimpleName())) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String status = this.getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
            }

            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                dataSet.append();
                dataSet.setValue("TBNo_", items[i]);
            }
            // The posted opera value goes in the head as "status"; each record holds only a
            // document number.
            dataSet.head().setValue("status", status);
            String msg = "";
            // The success text reads as effective only when the status equals the ordinal of 已生效,
            // and as revoked otherwise; a failure replaces it with the service message.
            if (String.valueOf(TBStatusEnum.已生效.ordinal()).equals(status)) {
                msg = Lang.as("生效成功");
            } else {
                msg = Lang.as("撤销成功");
            }
            ServiceSign svr = FinanceServices.SvrARCashApply.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
    }

    /**
     * Passes the function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for an HTML attribute value; null becomes "". E.g. a'b<c becomes a&#39;b&lt;c.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return "";
        // The builder starts at the input's length and grows as escapes lengthen the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Creates a document for the customer code in the request and opens it in modify; an empty
     * code or a failed call returns to the list with a message.
     */
    public IPage createRF() {
        final var cusCode = this.getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmARCashApply.class.getSimpleName())) {
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
            }
            // 建立一笔请款单
            final var svr = FinanceServices.SvrARCashApply.createRF
                    .callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
            }
            final var tbNo = svr.dataOut().head().getString("TBNo_");
            // UrlRecord builds the modify URL with tbNo as its query parameter.
            return new RedirectPage(this, UrlRecord.builder("FrmARCashApply.modify").put("tbNo", tbNo).build().getUrl());
        }
    }
}
