/*
 * Web form for offsetting supplier payment documents against payable reconciliation lines, with
 * every step delegated to finance and CRM services. The default action lists effective payments
 * that are not yet fully offset, and detail shows one payment with its offset lines and running
 * totals. From detail the user moves to selectCP to pick reconciliation lines, importCP posts the
 * picks, deleteBody removes a line and workFinish marks the payment done. The actions share state
 * through two per-user MemoryBuffers, keyed "FrmAPOffsetWork" for the list and
 * "FrmAPOffsetWork.detail" for one payment, so detail must run first to store tbNo, totalAmount
 * and noBillAmount for the later steps. A "msg" entry in either buffer carries a notice across a
 * redirect; the next page shows it once and then clears it.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableAccBook;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope gives every lookup of this Spring bean a new instance, so the per-request page
 * state in the methods below is not shared between requests.
 */
@Webform(module = "FrmAPManage", name = "付款单冲账作业", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-03")
public class FrmAPOffsetWork extends CustomForm {

    /**
     * Injected rate helper; detail only uses it to find the company's default currency, whose
     * decimal places are put into the hidden Point2_ field.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page: reads the search form, calls the AP search service, derives each row's
     * offset amount, renders a card list on phones or a grid on PCs, and shows the sums in the
     * toolbar.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(Lang.as("付款单冲账作业"));

            // 页头工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help text is the only description of the workflow the user sees on this page.
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("查询已生效未冲账完成并且勾选冲抵账款的收款单，点击付款单号进入详情，进行冲账作业并标识冲账完成"));

            // This buffer is keyed to the list form per user, so the search values and any "msg"
            // left by importCP or workFinish survive the redirect back here.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork")) {
                // 脚本
                jspPage.addScriptCode(html -> {
                    // These page script calls are emitted as raw text, so each one must exist in
                    // the scripts the page loads.
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                // 搜索条件
                DataRow dataRow = new DataRow();
                // Defaults apply only until the request or the buffer supplies values, so a first
                // visit searches today's payments.
                dataRow.setValue("TBDate_From", new FastDate());
                dataRow.setValue("TBDate_To", new FastDate());
                // Status_ is preset in the form row but is not copied into headIn; the service
                // request always asks for effective documents instead.
                dataRow.setValue("Status_", "-2");

                VuiForm form = new VuiForm(jspPage.getContent());
                form.action("FrmAPOffsetWork");
                form.buffer(buff);
                form.dataRow(dataRow);
                form.strict(false);
                // Phones hide the optional search blocks by default, while PCs let the user choose
                // which to show; each layout gets its own template id, so their saved settings
                // stay separate.
                int display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    form.templateId(getClass().getSimpleName() + "_execute_search_pc");
                }

                SsrFormStyleDefault style = form.defaultStyle();
                form.addBlock(style.getSearchTextButton().field("SearchText_"));
                // Only the date range is fixed and required; every other block can be hidden
                // through the display mode chosen above.
                form.addBlock(style.getString(Lang.as("单据编号"), "tbNo").autofocus(true)).display(display);
                form.addBlock(
                        style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                                .required(true))
                        .fixed(form);
                form.addBlock(style.getCodeName(Lang.as("供应商简称"), "objCode", DialogConfig.showSupDialog()))
                        .display(display);
                form.addBlock(
                        style.getCodeName(Lang.as("主责业务"), "salesCode", DialogConfig.showsalesmanDialog()))
                        .display(display);
                form.addBlock(
                        style.getCodeName(Lang.as("制单人员"), "appUser", DialogConfig.showUserDialog()))
                        .display(display);
                form.addBlock(style.getString(Lang.as("账户名称"), "bankName").dialog("showsaBankNameDialog")
                        .readonly(true))
                        .display(display);
                form.addBlock(style.getString(Lang.as("金额范围"), "OriAmount")
                        .placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);

                // The saved form config must be loaded before readAll so that request values are
                // read into the configured blocks.
                form.loadConfig(this);
                form.readAll(getRequest(), "submit");

                // 搜索条件
                DataRow searchCurrent = form.dataRow();
                String objCode = searchCurrent.getString("objCode");
                String bankName = searchCurrent.getString("bankName");
                String appUser = searchCurrent.getString("appUser");
                String salesCode = searchCurrent.getString("salesCode");
                String remark = searchCurrent.getString("remark");
                String isBE = searchCurrent.getString("isBE");
                String searchText = searchCurrent.getString("SearchText_");
                // The service request always asks for effective, not fully offset documents in the
                // chosen date range; the optional filters below are added only when they hold
                // text.
                DataRow headIn = DataRow.of("Status_", TBStatusEnum.已生效, "OffsetStatus_", false, "TBDate_From",
                        searchCurrent.getFastDate("TBDate_From"), "TBDate_To", searchCurrent.getFastDate("TBDate_To"),
                        "TBNo_", searchCurrent.getString("tbNo"));
                headIn.setValue("isOffsetWork", true);// 用于表示可搜索未完全冲账的付款单
                // 金额范围
                String[] amount = searchCurrent.getString("OriAmount").trim().split("~");
                // The range is typed as "start ~ end": " 100 ~ 500 " is trimmed, split into "100 "
                // and " 500", then each part is trimmed again. A single value with no tilde gives
                // one element, so no amount filter is sent.
                if (amount != null && amount.length > 1) {
                    headIn.setValue("OriAmount_From", amount[0].trim());
                    headIn.setValue("OriAmount_To", amount[1].trim());
                }
                // Unlike the fields below, isBE is tested only against the empty string, so any
                // other value, including one the form does not supply, is passed on as IsBE_.
                if (!"".equals(isBE)) {
                    headIn.setValue("IsBE_", isBE);
                }
                if (appUser != null && !"".equals(appUser)) {
                    headIn.setValue("AppUser_", appUser);
                }
                if (bankName != null && !"".equals(bankName)) {
                    headIn.setValue("BankName_", bankName);
                }
                if (objCode != null && !"".equals(objCode)) {
                    headIn.setValue("ObjCode_", objCode);
                }
                if (salesCode != null && !"".equals(salesCode)) {
                    headIn.setValue("SalesCode_", salesCode);
                }
                if (remark != null && !"".equals(remark)) {
                    headIn.setValue("Remark_", remark);
                }
                // 全文检索
                if (searchText != null && !"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }

                // On failure the page is returned with only the header, toolbar help and search
                // form, and no list or totals.
                ServiceSign svr = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 金额合计
                double totalBillAmount = 0;
                double totalRemainAmount = 0;
                DataSet dataOut = svr.dataOut();
                // The cursor is rewound before the walk; the same dataset is walked again later
                // for the total amount.
                dataOut.first();
                while (dataOut.fetch()) {
                    double remainAmount = dataOut.getDouble("RemainAmount_");
                    // The offset part of a payment is its amount minus what can still be offset,
                    // rounded with Utils.roundTo(…, -2); for example 1000 minus 350.004 gives
                    // 649.996, shown as 650.00. The result is written back as BillAmount_ so both
                    // layouts can show it.
                    double billAmount = Utils.roundTo(dataOut.getDouble("OriAmount_") - remainAmount, -2);
                    dataOut.setValue("BillAmount_", billAmount);
                    // The running sums add the rounded offset amount but the unrounded remainder,
                    // so the two totals may not add up exactly to the total amount.
                    totalBillAmount = totalBillAmount + billAmount;
                    totalRemainAmount = totalRemainAmount + remainAmount;
                }

                // Phones get stacked blocks bound to the same dataset; each URL lambda reads the
                // row the chunk is rendering at that moment.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                    // 头部
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    // The payment number opens this form's detail action, which reads tbNo from
                    // the request and keeps it in the detail buffer.
                    block2.slot1(chunkStyle.getRowString(Lang.as("付款单号"), "TBNo_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmAPOffsetWork.detail");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));

                    // 供应商信息
                    new VuiBlock1101(chunk)
                            .slot0(chunkStyle.getRowString(Lang.as("供应商简称"), "ObjName_").url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("CusInfo");
                                url.putParam("code", dataOut.getString("ObjCode_"));
                                url.setTarget("_blank");
                                return url.getUrl();
                            }));

                    // 付款日期、账户名称、冲账
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getString(Lang.as("付款日期"), "TBDate_"));
                    block21.slot1(chunkStyle.getString(Lang.as("账户名称"), "BankName_"));
                    block21.slot2(chunkStyle.getBoolean(Lang.as("冲账"), "Offset_"));

                    // 已冲金额、可冲金额、金额
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getString(Lang.as("已冲金额"), "BillAmount_"));
                    block3.slot1(chunkStyle.getString(Lang.as("可冲金额"), "RemainAmount_"));
                    block3.slot2(chunkStyle.getString(Lang.as("金额"), "OriAmount_"));

                    // 备注
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                } else {
                    // PC layout: one grid row per payment plus a hidden second line that carries
                    // the remark.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    TBLinkField col = new TBLinkField(grid, Lang.as("付款单号"), "TBNo_");
                    col.setShortName("");
                    col.createUrl((dataRecord, linkRecord) -> {
                        linkRecord.setSite("FrmAPOffsetWork.detail");
                        linkRecord.putParam("tbNo", dataRecord.getString("TBNo_"));
                    });
                    new DateField(grid, Lang.as("付款日期"), "TBDate_");
                    new CusField(grid, Lang.as("供应商简称"), "ObjCode_", "ObjName_");
                    // The sales, handler and original currency columns are kept in variables
                    // because they are handed to the column manager below.
                    UserField col5 = new UserField(grid, Lang.as("主责业务"), "CusSalesCode", "CusSalesName");
                    UserField col6 = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                    new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                    DoubleField col14 = new DoubleField(grid, Lang.as("原币金额"), "Amount_", 4);
                    new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                    new DoubleField(grid, Lang.as("已冲金额"), "BillAmount_", 4);
                    new DoubleField(grid, Lang.as("可冲金额"), "RemainAmount_", 4);
                    new BooleanField(grid, Lang.as("冲账"), "Offset_", 3);

                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue(Lang.as("备注"));
                    opera2.setName(Lang.as("备注"));
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        // The link toggles the row id built from the record number, for example
                        // tr3_1 for the third record, which targets that row's remark line.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    // The blank first cell lines the remark up under the data columns; the remark
                    // cell then spans as many columns as the master line has fields.
                    new StringField(grid.getLine(1), "", "blank");
                    new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
                    grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                    // Remark lines are rendered only when the remark is not empty, so the toggle
                    // link has nothing to show for rows without one.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    // These three columns go to GridColumnsManager, which loads the user's saved
                    // column setup for the FrmAPOffsetWork key; setCustomGrid is where that setup
                    // is edited.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col5);
                    items.add(col6);
                    items.add(col14);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmAPOffsetWork", items, true);
                }
                // 总金额
                double totalAmount = 0;
                // Second pass over the same rows; svr.dataOut() is read inside the loop, so the
                // sum depends on it walking with the dataOut cursor.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalAmount += svr.dataOut().getDouble("OriAmount_");
                }
                // 下方数据合计
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                new StrongItem(section).setName(Lang.as("总金额")).setValue(totalAmount);
                new StrongItem(section).setName(Lang.as("已冲金额")).setValue(totalBillAmount);
                new StrongItem(section).setName(Lang.as("可冲金额")).setValue(totalRemainAmount);
                // Column customisation only exists for the PC grid, so phones get no link.
                if (!getClient().isPhone()) {
                    UISheetUrl sheet = new UISheetUrl(toolbar);
                    UIUrl ui = sheet.addUrl();
                    ui.setName(Lang.as("表格自定义"));
                    ui.setSite("FrmAPOffsetWork.setCustomGrid");
                }
                // 消息处理
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } // MemoryBuffer buff end
        } // page end
        return jspPage;
    }

    /**
     * Opens the shared grid setup page for this form; the owner page name must match the key that
     * execute passes to GridColumnsManager, or the saved columns will not be picked up.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("FrmAPManage", Lang.as("应付管理"));
        page.addMenuPath(FrmAPOffsetWork.class.getSimpleName(), Lang.as("付款单冲账作业"));
        page.setOwnerPage(FrmAPOffsetWork.class.getSimpleName());
        page.setAction(FrmAPOffsetWork.class.getSimpleName() + ".setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Shows one payment document, its offset lines and totals, and stores in the detail buffer the
     * amounts that selectCP and importCP read later.
     */
    public IPage detail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 导入js文件
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // The page-specific script supplies the deleteAlter, totalCallBack and showWorkFinish
        // functions that the links and buttons below call.
        jspPage.addScriptFile("js/arap/ap/FrmAPOffsetWork_detail.js");
        jspPage.addScriptCode(html -> html.println("trPosition();"));

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAPOffsetWork", Lang.as("付款单冲账作业"));
        // 页头工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("点击导入冲账明细进行冲账。%s完成作业后请点击冲帐完成。"), "</br>");
        UIFooter footer = jspPage.getFooter();

        // 业务账套是否启用
        boolean isEnableAccBook = EnableAccBook.isOn(this);

        // The detail buffer is shared with selectCP, importCP, deleteBody and workFinish; it is
        // where tbNo and the amounts for the next steps are kept.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            // 准备数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // tbNo comes from the request or, when that is absent, from the buffer, so a redirect
            // to detail without parameters still loads the last payment.
            ServiceSign svr = FinanceServices.TAppTranAP.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // A failed download only sets the message; the page is still built from whatever
            // dataset the service returned.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                // 付款单资料
                new StringField(search, Lang.as("付款单号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new CodeNameField(search, Lang.as("供应商户简称"), "ObjCode_").setNameField("ObjName_");
                new StringField(search, Lang.as("付款摘要"), "Subject_").setReadonly(true);
                new StringField(search, Lang.as("付款日期"), "TBDate_").setReadonly(true);
                new StringField(search, Lang.as("应付日期"), "DueDate_").setReadonly(true);
                new DoubleField(search, Lang.as("总金额"), "OriAmount_").setReadonly(true);
                // 是否启用外币
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                }
                new StringField(search, Lang.as("账户名称"), "BankName_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
                if (isEnableAccBook) {
                    new CodeNameField(search, Lang.as("会计科目"), "AccCode_").setNameField("AccName_");
                }
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new CodeNameField(search, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
                UISpan span = new UISpan(search.getBottom());
                span.setCssClass("revoke");
                // readAll runs before setRecord, so the downloaded head values replace anything
                // read from the request or buffer.
                search.readAll();
                search.setRecord(dataOut.head());
            }

            // 数据列表
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            DataGrid grid = new DataGrid(acForm);
            {
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The large page size keeps all offset lines on one page, so the grid and the
                // totals cover the same rows.
                grid.getPages().setPageSize(10000);

                // 序
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // 付款摘要
                StringField col1 = new StringField(grid, Lang.as("付款摘要"), "Subject_", 15);
                col1.setReadonly(true);

                // 付款金额
                DoubleField col2 = new DoubleField(grid, Lang.as("付款金额"), "Amount_", 5);
                // The column is read-only, but the editor still carries the onGridEdit hook the
                // page script listens for.
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(true);

                // 订单编号
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    new StringField(grid, Lang.as("订单编号"), "ODNo_", 5);
                }

                // 冲账单号
                StringField col4 = new StringField(grid, Lang.as("冲账单号"), "SrcNo_", 8);
                // 冲账金额
                DoubleField col5 = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_", 5);

                TBLinkField col9 = new TBLinkField(grid, Lang.as("对账单号"), "CPNo_", "CPIt_");

                // 户名
                StringField col6 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
                // 银行账号
                StringField col7 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
                // 银行名称
                StringField col8 = new StringField(grid, Lang.as("银行名称"), "BankName_", 10);

                // 删除
                OperaField fdDelete = null;
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((dataRecord, linkRecord) -> {
                    // Only rows with a zero payment amount, which are the imported offset lines,
                    // get a delete link; the payment's own lines keep the label without a target.
                    if (dataRecord.getDouble("Amount_") == 0) {
                        // The row's line number is passed to deleteBody as the it parameter, and
                        // totalCallBack runs after the server replies.
                        linkRecord.setSite(String.format("javascript:deleteAlter('FrmAPOffsetWork.deleteBody',%s, '', totalCallBack)",
                                dataRecord.getInt("It_")));
                    }
                });

                // 结账单号、结账单序
                new StringField(grid, Lang.as("结账单号"), "CPNo_");
                new StringField(grid, Lang.as("结账单序"), "CPIt_");

                // 手机版
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col8).setTable(true);
                    grid.addLine().addItem(col7, col9).setTable(true);
                }
            }

            // 页尾数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 供应商编号
            String cusCode = dataOut.head().getString("ObjCode_");
            // The supplier code of the payment is passed as the customer code of the CRM balance
            // service.
            ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                // A failed balance lookup ends the page early, before the totals, links and footer
                // buttons are added.
                return jspPage;
            }
            // 取应付余额
            double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
            UIComponent line5 = new UIComponent(section2);
            new StrongItem(line5).setName(Lang.as("应付账款")).setValue(arAmount).setId("arAmount");
            // 总金额
            double totalAmount = dataOut.head().getDouble("OriAmount_");
            new StrongItem(section2).setName(Lang.as("本单付款")).setValue(totalAmount).setId("totalAmount");
            // 已冲金额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BillAmount_");
            sum.run();
            // The offset total is the sum of BillAmount_ over all lines; with a payment of 1000
            // and offsets of 649.99 the amount still available is 350.01.
            double billAmount = Utils.roundTo(sum.getDouble("BillAmount_"), -2);
            new StrongItem(section2).setName(Lang.as("已冲金额")).setValue(billAmount).setId("billAmount");
            // 可冲金额
            double avaiAmount = Utils.roundTo(totalAmount - billAmount, -2);
            new StrongItem(section2).setName(Lang.as("可冲金额")).setValue(avaiAmount).setId("noBillAmount");

            UISheetUrl urls = new UISheetUrl(toolbar);
            // 付款单的跳转
            UIUrl ui = urls.addUrl();
            ui.setName(Lang.as("付款单")).setSite("TFrmPaidAP.modify").putParam("tbNo", tbNo).setTarget("_blank");

            // selectCP shows these two values in its read-only header, and importCP checks the
            // chosen total against the available amount.
            buff.setValue("totalAmount", totalAmount);
            buff.setValue("noBillAmount", avaiAmount);

            UrlRecord url = new UrlRecord();
            // 导入冲账明细
            url.setSite("FrmAPOffsetWork.selectCP").putParam("supCode", dataOut.head().getString("ObjCode_")).putParam("tbNo",
                    dataOut.head().getString("TBNo_"));
            footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
            // 冲账完成
            footer.addButton(Lang.as("冲账完成"), "javascript: showWorkFinish('FrmAPOffsetWork.workFinish')");
            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists payable reconciliation lines the user may pick for the current payment, with a
     * pre-checked total, and posts the checked ones to importCP.
     */
    public IPage selectCP() {
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        {
            header.setPageTitle(Lang.as("选择应付对账明细"));
        }
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应付对账明细"));
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all control toggles every checkbox named checkBoxName rendered in the
        // grid below.
        footer.setCheckAllTargetId("checkBoxName");

        // The same detail buffer key as detail, so tbNo, supCode, totalAmount and noBillAmount
        // saved there are available here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            // 自定义js文件
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_append.js");
            jspPage.addScriptFile("js/FrmPaidAP.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // 获取上一页参数
            String tbNo = jspPage.getValue(buff, "tbNo");
            String supCode = jspPage.getValue(buff, "supCode");
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAPOffsetWork.selectCP");
            // 供应商代码
            StringField fd = new StringField(search, Lang.as("供应商代码"), "SupCode_");
            fd.setHidden(true);
            search.current().setValue("SupCode_", supCode);
            // Each value is written both to the current row and to the search buffer, so it
            // survives the search post back to this action.
            search.getBuffer().setValue("SupCode_", supCode);

            // 获取供应商名称
            BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The supplier's short name is read from a batch cache of supplier entities by the
            // code passed from detail.
            String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            // 客户名称
            fd = new StringField(search, Lang.as("付款客户"), "SupName_");
            fd.setReadonly(true);
            search.current().setValue("SupName_", supName);
            search.getBuffer().setValue("SupName_", supName);
            // 总金额
            fd = new StringField(search, Lang.as("付款金额"), "totalAmount");
            fd.setReadonly(true);
            search.current().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            search.getBuffer().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            // 可冲金额
            fd = new StringField(search, Lang.as("可冲金额"), "Amount_");
            fd.setReadonly(true);
            // The available amount from detail is stored as Amount_, which is the key importCP
            // compares the selected total against.
            search.current().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));
            search.getBuffer().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));

            // 待选区
            UIForm form1 = new UIForm(jspPage.getContent());
            // The checked boxes are posted to importCP; the form id matches the one the import
            // button submits.
            form1.setAction("FrmAPOffsetWork.importCP"); // 导入选择
            form1.setId("form2");
            form1.addHidden("tbNo", tbNo);

            // 起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The candidate search defaults to the current month: from its first day up to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 对账单号
            fd = new StringField(search, Lang.as("对账单号"), "TBNo_");

            // 冲账单号
            fd = new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            // 查询条件
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The flag is set after readAll, so every query to the selection service carries it
            // whatever the request held.
            search.current().setValue("isAPOffset", true);
            ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 选中金额
            DataSet dataOut = svr.dataOut();
            // The footer total starts from the lines the service already marks as checked, summing
            // their Amount_.
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_"))
                    .sum();

            DataGrid grid = jspPage.createGrid(form1, dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((row, html) -> {
                // Each checkbox value packs number, line and amount with backticks, for example
                // CP01`3`150.5, which importCP splits back into its three parts.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        row.getString("TBNo_"), row.getString("It_"), row.getString("Amount_"));
                if (row.getBoolean("Check_")) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });

            TBLinkField col1 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col1.setShortName("");
            DateField col6 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            DateField col2 = new DateField(grid, Lang.as("预估付款日"), "DueDate_");
            StringField col5 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
            TBLinkField col3 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
            DoubleField col4 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
            col4.createText((row, html) -> {
                // The amount is wrapped in an element with role amount, and the footer summary
                // element below starts with the pre-checked total.
                html.println("<i role='amount'>%s</i>",
                        Utils.formatFloat("#.##", row.getDouble("Amount_")));
            });
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // 手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7);
            }

            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Both footer buttons call page script; the import button submits form2, which carries
            // the checked boxes.
            footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
            footer.addButton(Lang.as("导入"), "javascript:appendAP('form2')");
            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                    Utils.formatFloat("#.##", checkAmout));
        } // buff end
        return jspPage;
    }

    // 导入勾选的对账明细
    public IPage importCP() {
        // The list buffer receives the message when no payment is in scope; the detail buffer
        // provides tbNo and the available amount and receives the other messages.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork");
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail");) {
            // 选中值
            String[] items = getRequest().getParameterValues("checkBoxName");

            DataSet dataCP = new DataSet();
            // With nothing checked, dataCP stays empty, the service call is skipped and the user
            // goes straight back to detail.
            if (items != null && items.length > 0) {
                double total = 0;
                for (String item : items) {
                    dataCP.append();
                    dataCP.setValue("TBNo_", item.split("`")[0]);
                    dataCP.setValue("It_", item.split("`")[1]);
                    // The amount part is parsed with a default of 0, so an unreadable amount adds
                    // nothing to the total.
                    total += Utils.strToDoubleDef(item.split("`")[2], 0); // 冲账金额
                }
                // 判断冲账金额不得大于付款金额
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", Lang.as("冲账金额不允许大于付款金额"));
                    return new RedirectPage(this, "FrmAPOffsetWork.selectCP");
                }
            }

            // Without a payment number in the detail buffer, the user is sent back to the list
            // with a notice.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff1.setValue("msg", Lang.as("单号为空，请重新操作！"));
                return new RedirectPage(this, "FrmAPOffsetWork");
            }

            // 导入内容不为空
            if (!dataCP.eof()) {
                // The payment number is put on the dataset head so the service knows which payment
                // the rows belong to.
                dataCP.head().setValue("APNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAP.offSetImportCP.callLocal(this, dataCP);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAPOffsetWork.detail?tbNo=" + tbNo);
                }
                // 消息内容
                buff.setValue("formData", "");
                buff.setValue("msg", Lang.as("导入成功！"));
            }
            return new RedirectPage(this, "FrmAPOffsetWork.detail?tbNo=" + tbNo);
        } // buff end
    }

    // 删除冲账明细
    public IPage deleteBody() throws DataValidateException, IOException {
        // Called from page script for one line; it answers with a result message instead of a
        // page.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The line number comes from the it parameter that the detail page's delete link
            // builds from the row's It_.
            String it = getRequest().getParameter("it");
            // 验证
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));

            // Success or failure is reported through the result message, and only success sets its
            // result flag to true.
            ServiceSign svr = FinanceServices.TAppTranAP.offSetDelete.callLocal(this, DataRow.of("APNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }

        // The reply is written straight to the response, so no page is returned.
        getResponse().getWriter().print(rm);
        return null;
    }

    // 标识冲账完成
    public IPage workFinish() {
        // The list buffer gets the success notice, since the user returns to the list; the detail
        // buffer gets the failure notice.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail");) {
            String tbNo = buff2.getString("tbNo");

            // The service marks the payment whose number is in the detail buffer; after success it
            // no longer meets the list's search for incomplete offsets.
            ServiceSign svr = FinanceServices.TAppTranAP.workFinish.callLocal(this, DataRow.of("APNo_", tbNo));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAPOffsetWork.detail");
            }

            buff.setValue("msg", Lang.as("冲账完成！"));
            return new RedirectPage(this, "FrmAPOffsetWork");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code goes through the base class's default dispatch.
        return super.callDefault(funcCode);
    }

}
