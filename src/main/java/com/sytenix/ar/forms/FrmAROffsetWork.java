/*
 * Runs a web form for receipt vouchers that are in effect but not fully offset. The form lists
 * them with search filters and totals, opens one voucher, imports reconciliation lines against it,
 * deletes lines and marks offsetting finished. Pages share state through per-user MemoryBuffers.
 * The buffer keyed "FrmAROffsetWork.detail" carries tbNo, cusCode, totalAmount, noBillAmount,
 * Amount_ and msg between detail, selectCR, importCR, deleteBody and workFinish. The buffer keyed
 * "FrmAROffsetWork" carries one-shot messages back to the list. The later steps read tbNo from the
 * detail buffer, so they act on whatever voucher number that buffer holds, normally the one last
 * opened in detail.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataException;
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
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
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
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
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
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

/**
 * A prototype-scoped Spring component, so the container creates a new instance for each lookup.
 * Its public methods are reached by URLs such as FrmAROffsetWork.detail or
 * FrmAROffsetWork.selectCR, which other methods here build as link targets.
 */
@Webform(module = "FrmARManage", name = "收款单冲账作业", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-03")
public class FrmAROffsetWork extends CustomForm {

    /**
     * Supplies the default currency code that detail uses to look up the base-currency decimal
     * places stored in Point2_.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page: a search form, one call to the Search service, a per-row computation
     * of the offset amount, either a card list on phone or a grid on PC, and a summary of totals
     * in the toolbar.
     */
    @Override
    public IPage execute() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("收款单冲账作业"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询已生效未冲账完成并且勾选冲抵账款的收款单，点击收款单号进入详情，进行冲账作业并标识冲账完成"));

        // User buffer keyed "FrmAROffsetWork"; importCR and workFinish write msg into this same
        // key, and the end of this method shows that message once and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Default search values (today for both ends of the date range) that form values read
            // later may replace.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmAROffsetWork");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);

            // On phone the optional filters are hidden by default and the template id is
            // "FrmAROffsetWork_execute_search"; otherwise they use 选择显示 and the id ends in
            // "_execute_search_pc", so phone and PC keep separate layouts.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("单据编号"), "tbNo").autofocus(true)).display(display);
            // The date range is required and must match four digits, dash, two digits, dash, two
            // digits; no other date format is accepted by the pattern.
            form.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                            .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("客户简称"), "objCode", DialogConfig.showCusDialog(), "true")).display(display);
            form.addBlock(style.getCodeName(Lang.as("主责业务"), "salesCode", DialogConfig.showsalesmanDialog())).display(display);
            form.addBlock(style.getCodeName(Lang.as("制单人员"), "appUser", DialogConfig.showUserDialog())).display(display);
            form.addBlock(style.getCodeName(Lang.as("账户名称"), "bankName", "showsaBankNameDialog")).display(display);
            FormStringField isBEField = style.getString(Lang.as("销售类别"), "isBE");
            // The empty key means all categories and sends no IsBE_ filter; "false" and "true" are
            // passed to the service as text under IsBE_.
            isBEField.toMap("", Lang.as("所有类别")).toMap("false", Lang.as("批发"))
               .toMap("true", Lang.as("零售"));
            form.addBlock(isBEField).display(display);
            form.addBlock(style.getString(Lang.as("金额范围"), "OriAmount").placeholder(Lang.as("起始金额 ~ 截止金额"))).display(display);

            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // From here on every filter comes from the record the form filled from the request,
            // not from the defaults set above.
            DataRow searchCurrent = form.dataRow();
            String objCode = searchCurrent.getString("objCode");//客户简称
            String bankName = searchCurrent.getString("bankName");//账户名称
            String appUser = searchCurrent.getString("appUser");//制单人员
            String salesCode = searchCurrent.getString("salesCode");//主责业务
            String remark = searchCurrent.getString("remark");//备注
            String isBE = searchCurrent.getString("isBE");

            // The service is always asked for vouchers in 已生效 status with OffsetStatus_ false;
            // dates, voucher number and search text are forwarded even when empty, and
            // isOffsetWork marks this caller.
            DataRow headIn = DataRow.of("Status_", TBStatusEnum.已生效,
                    "OffsetStatus_", false,
                    "TBDate_From", searchCurrent.getFastDate("TBDate_From"),
                    "TBDate_To", searchCurrent.getFastDate("TBDate_To"),
                    "TBNo_", searchCurrent.getString("tbNo"),
                    "SearchText_", searchCurrent.getString("SearchText_"));
            headIn.setValue("isOffsetWork", true);
            // Parses "from ~ to": "100 ~ 500" splits into "100 " and " 500", trimmed to "100" and
            // "500". Text with no "~", or "100~" (String.split drops the trailing empty part),
            // leaves one element, so no amount bounds are sent. "~500" sends an empty From and
            // "500" as To.
            String[] amount = searchCurrent.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // Leaving the category at its empty "all" entry adds no IsBE_ key.
            if (!"".equals(isBE))
                headIn.setValue("IsBE_", isBE);
            // Each remaining filter is added only when it is non-null and non-empty, so a blank
            // field never narrows the search.
            if (appUser != null && !"".equals(appUser))
                headIn.setValue("AppUser_", appUser);
            if (bankName != null && !"".equals(bankName))
                headIn.setValue("BankName_", bankName);
            if (objCode != null && !"".equals(objCode))
                headIn.setValue("ObjCode_", objCode);
            if (salesCode != null && !"".equals(salesCode))
                headIn.setValue("SalesCode_", salesCode);
            if (remark != null && !"".equals(remark))
                headIn.setValue("Remark_", remark);

            // On failure the service message is shown and the page returns early, with no list and
            // no totals section.
            var svr = FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Totals collected in the same pass that fills BillAmount_; the remaining total sums
            // raw RemainAmount_ values, while the billed total sums the rounded per-row figures.
            double totalBillAmount = 0;
            double totalRemainAmount = 0;
            DataSet dataOut = svr.dataOut();
            // Rewinds the cursor so the loop visits the result records from the start.
            dataOut.first();
            while (dataOut.fetch()) {
                double remainAmount = dataOut.getDouble("RemainAmount_");
                // Offset amount per row is OriAmount_ minus RemainAmount_, passed through
                // Utils.roundTo with -2; for example 1000 and 250.5 give 749.5, stored in
                // BillAmount_ for display and summed into totalBillAmount.
                double billAmount = Utils.roundTo(dataOut.getDouble("OriAmount_") - remainAmount, -2);
                dataOut.setValue("BillAmount_", billAmount);
                totalBillAmount += billAmount;
                totalRemainAmount += remainAmount;
            }
            // Phone shows scrolling cards, 50 records per load; the else branch builds a grid with
            // customizable columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                // 加入滚动加载数据
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var chunkStyle = chunk.defaultStyle();
                var line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getRowString(Lang.as("单号"), "TBNo_")
                   .hideTitle(true).url(() -> String.format("FrmAROffsetWork.detail?tbNo=%s", dataOut.getString("TBNo_"))));

                var line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("收款日期"), "TBDate_"));
                line2.slot1(chunkStyle.getString(Lang.as("客户简称"), "ObjName_").url(() -> String.format("CusInfo?code=%s", dataOut.getString("ObjCode_"))));
                line2.slot2(chunkStyle.getString(Lang.as("会员简称"), "CardName_").url(() -> String.format("VipInfo?code=%s", dataOut.getString("CardNo_"))));

                var line3 = new VuiBlock3201(chunk);
                line3.slot0(chunkStyle.getString(Lang.as("主责业务"), "CusSalesName").url(() -> String.format("UserInfo?code=%s", dataOut.getString("CusSalesCode"))));
                line3.slot1(chunkStyle.getString(Lang.as("经手人"), "SalesName").url(() -> String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"))));
                line3.slot2(chunkStyle.getString(Lang.as("账户名称"), "BankName_"));

                var line4 = new VuiBlock3201(chunk);
                line4.slot0(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
                line4.slot1(chunkStyle.getString(Lang.as("印数"), "PrintTimes_"));
                line4.slot2(chunkStyle.getNumber(Lang.as("已冲金额"), "BillAmount_"));

                var line5 = new VuiBlock2201(chunk);
                line5.slot0(chunkStyle.getNumber(Lang.as("可冲金额"), "RemainAmount_"));
                line5.slot1(chunkStyle.getBoolean(Lang.as("冲账"), "Offset_"));
                line5.ratio(1, 2);
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, Lang.as("收款单号"), "TBNo_");
                col1.setShortName("");
                // The voucher number links to detail with tbNo, which detail reads through its
                // buffer.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmAROffsetWork.detail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("收款日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                new VipField(grid, Lang.as("会员简称"), "CardNo_", "CardName_");
                UserField col5 = new UserField(grid, Lang.as("主责业务"), "CusSalesCode", "CusSalesName");
                UserField col6 = new UserField(grid, Lang.as("经手人"), "SalesCode_", "SalesName");
                new StringField(grid, Lang.as("账户名称"), "BankName_", 6);
                DoubleField col14 = new DoubleField(grid, Lang.as("原币金额"), "Amount_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("已冲金额"), "BillAmount_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("可冲金额"), "RemainAmount_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 3);
                BooleanField col17 = new BooleanField(grid, Lang.as("冲账"), "Offset_", 3);
                StringField col11 = new StringField(grid, Lang.as("销售区域"), "SalesArea_", 6);
                DateTimeField col12 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
                StringField col13 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                // The 备注 link toggles the hidden second row of its record: for the record at recNo
                // 3 it becomes javascript:displaySwitchID('tr3_1').
                var opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((record, url) ->
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()))
                );

                // Second grid line holds a blank cell and the read-only remark; the remark cell
                // spans as many columns as the master line has fields.
                StringField blank = new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Rows with an empty Remark_ never show the second line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // These columns are the ones handed to GridColumnsManager, which applies the
                // user's saved column settings stored under the form's simple name; setCustomGrid
                // edits those settings.
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col14);

                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(FrmAROffsetWork.class.getSimpleName(), items, true);

            }
            /* 数据合计 */
            double totalAmount = 0;
            // Second pass over the same results sums OriAmount_ into the overall amount shown next
            // to the billed and remaining totals from the first pass.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(totalAmount);
            new StrongItem(section2).setName(Lang.as("已冲金额")).setValue(totalBillAmount);
            new StrongItem(section2).setName(Lang.as("可冲金额")).setValue(totalRemainAmount);

            // pc端使用的功能
            if (!getClient().isPhone()) {
                // 表格自定义按钮
                var section3 = new UISheetUrl(toolbar);
                // Column customisation is offered only on PC, matching the grid that exists only
                // in the PC branch.
                var js3 = section3.addUrl();
                js3.setName(Lang.as("表格自定义"));
                js3.setSite("FrmAROffsetWork.setCustomGrid");
            }

            // One-shot message: shown once and then cleared in the buffer, so a refresh does not
            // repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Opens the column settings editor; the owner page key is the same simple class name execute
     * passes to loadFromMongo, which ties saved settings to the list grid.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", Lang.as("资金管理"));
        page.addMenuPath(FrmAROffsetWork.class.getSimpleName(), Lang.as("收款单冲账作业"));
        page.setOwnerPage(FrmAROffsetWork.class.getSimpleName());
        page.setAction(FrmAROffsetWork.class.getSimpleName() + ".setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Shows one voucher, chosen by tbNo: header fields, its lines, customer receivable, received,
     * offset and remaining totals. It also stores totalAmount and noBillAmount in the detail
     * buffer for selectCR and adds footer buttons for import and finishing.
     */
    public IPage detail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/arap/ar/FrmAROffsetWork_detail.js");
        jspPage.addScriptCode(html -> html.println("trPosition();"));
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAROffsetWork", Lang.as("收款单冲账作业"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // The %s in the help text is filled with a line break.
        section1.addLine(Lang.as("点击导入冲账明细进行冲账。%s完成作业后请点击冲帐完成。"), "</br>");

        UIFooter footer = jspPage.getFooter();
        // Decides whether the 会计科目 field is added to the header form below.
        boolean isEnableAccBook = EnableAccBook.isOn(this);

        // Detail buffer shared with selectCR, importCR, deleteBody and workFinish; tbNo read here
        // is what those methods later act on.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download only sets the message; rendering still goes on with whatever
            // dataOut holds.
            if (svr.isFail())
                jspPage.setMessage(svr.dataOut().message());
            DataSet dataOut = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("收款单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new CodeNameField(search, Lang.as("客户简称"), "ObjCode_").setNameField("ObjName_");
            new VipField(search, Lang.as("会员简称"), "CardNo_", "CardName_").setReadonly(true);
            new StringField(search, Lang.as("收款摘要"), "Subject_").setReadonly(true);
            new StringField(search, Lang.as("收款日期"), "TBDate_").setReadonly(true);
            new StringField(search, Lang.as("应收日期"), "DueDate_").setReadonly(true);
            new DoubleField(search, Lang.as("总金额"), "OriAmount_").setReadonly(true);

            // Currency fields appear only when the FrmCurrencyRate menu is ordered. The decimal
            // places of the voucher currency and of the default currency go into hidden fields,
            // and 0 is used when a currency record is not found.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                int currentPoint = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                    .map(CurrencyHeadEntity::getPoint_)
                    .orElse(0);
                search.current().setValue("Point1_", currentPoint);

                new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                int defaultCurrencyPoint = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                    .map(CurrencyHeadEntity::getPoint_)
                    .orElse(0);
                search.current().setValue("Point2_", defaultCurrencyPoint);
            }

            new StringField(search, Lang.as("账户名称"), "BankName_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
            if (isEnableAccBook)
                new CodeNameField(search, Lang.as("会计科目"), "AccCode_").setNameField("AccName_");
            new OptionField(search, Lang.as("销售类别"), "IsBE_").put("false", Lang.as("批发")).put("true", Lang.as("零售")).setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
            new CodeNameField(search, Lang.as("经手人"), "SalesCode_").setNameField("SellsName_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            new UISpan(search.getBottom()).setCssClass("revoke");
            // The form reads its values first, then the voucher header record is bound, so the
            // displayed header comes from the downloaded voucher.
            search.readAll();
            search.setRecord(dataOut.head());

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all voucher lines on one page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField col1 = new StringField(grid, Lang.as("收款摘要"), "Subject_", 15);
            col1.setReadonly(true);
            DoubleField col2 = new DoubleField(grid, Lang.as("收款金额"), "Amount_", 5);
            // Amount column is read-only but keeps the onGridEdit() hook on its editor.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(true);
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill"))
                new StringField(grid, Lang.as("订单编号"), "ODNo_", 5);
            StringField col4 = new StringField(grid, Lang.as("冲账单号"), "SrcNo_", 8);
            DoubleField col5 = new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_", 5);
            TBLinkField col9 = new TBLinkField(grid, Lang.as("对账单号"), "CRNo_", "CRIt_");
            StringField col6 = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
            StringField col7 = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
            StringField col8 = new StringField(grid, Lang.as("银行名称"), "BankName_", 10);
            OperaField fdDelete = null;
            fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
            // Only lines whose Amount_ is exactly 0 get a delete link. The link calls deleteAlter
            // with the deleteBody action and It_; deleteBody reads the line number from the
            // request parameter it.
            fdDelete.createUrl((record, urlOpera) -> {
                if (record.getDouble("Amount_") == 0) {
                    urlOpera.setSite(String.format("javascript:deleteAlter('FrmAROffsetWork.deleteBody',%s, '', totalCallBack)", record.getInt("It_")));
                }
            });
            StringField col10 = new StringField(grid, Lang.as("结账单号"), "CRNo_");
            StringField col11 = new StringField(grid, Lang.as("结账单序"), "CRIt_");
            // On phone the grid is laid out as explicit lines; on PC the columns stay in the
            // single default line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true);
                grid.addLine().addItem(col7,col9).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            String cusCode = dataOut.head().getString("ObjCode_");
            // Fetches the customer's receivable balance; a failure stops the page before the
            // totals and footer buttons are added.
            ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount
                    .callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // The service value is shown with its sign flipped: an ARAmount_ of 5000 displays as
            // -5000.
            double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
            UIComponent line5 = new UIComponent(section2);
            new StrongItem(line5).setName(Lang.as("应收账款")).setValue(arAmount).setId("arAmount");
            double totalAmount = dataOut.head().getDouble("OriAmount_");
            new StrongItem(section2).setName(Lang.as("本单收款")).setValue(totalAmount).setId("totalAmount");

            // Sums BillAmount_ over every line. Remaining is total minus that sum: 1000 received
            // with 600.25 offset leaves 399.75.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BillAmount_");
            sum.run();
            double billAmount = Utils.roundTo(sum.getDouble("BillAmount_"), -2);
            new StrongItem(section2).setName(Lang.as("已冲金额")).setValue(billAmount).setId("billAmount");
            double avaiAmount = Utils.roundTo(totalAmount - billAmount, -2);
            new StrongItem(section2).setName(Lang.as("可冲金额")).setValue(avaiAmount).setId("noBillAmount");

            UISheetUrl section = new UISheetUrl(toolbar);
            UIUrl js = section.addUrl();
            js.setName(Lang.as("收款单"));
            js.setSite("TFrmPaidAR.modify").putParam("tbNo", tbNo).setTarget("_blank");

            // Stored for selectCR, which shows totalAmount as the received amount and noBillAmount
            // as the amount still open.
            buff.setValue("totalAmount", totalAmount);
            buff.setValue("noBillAmount", avaiAmount);

            // The import button carries cusCode and tbNo from the header record so that selectCR
            // reads them through the detail buffer.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmAROffsetWork.selectCR")
                    .putParam("cusCode", dataOut.head().getString("ObjCode_"))
                    .putParam("tbNo", dataOut.head().getString("TBNo_"));
            footer.addButton(Lang.as("导入冲账明细"), url.getUrl());
            // Finishing goes through the showWorkFinish script, which targets workFinish.
            footer.addButton(Lang.as("冲账完成"), "javascript: showWorkFinish('FrmAROffsetWork.workFinish')");

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Lists reconciliation lines of the voucher's customer for selection. Each row gets a checkbox
     * that packs TBNo_, It_ and Amount_. The chosen rows are posted to importCR with a footer
     * import button.
     */
    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择应收对账明细"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择应收对账明细"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // Uses the detail buffer, so tbNo, cusCode, totalAmount and noBillAmount come from the
        // voucher that detail last showed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
            jspPage.addScriptFile("js/FrmPaidAP.js");
            jspPage.addScriptCode(script -> {
                script.println("trCheck();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAROffsetWork.selectCR");
            new StringField(search, Lang.as("客户代码"), "CusCode_").setHidden(true);
            // Values are written both to the current record and to the search buffer so they
            // survive each query resubmit.
            search.current().setValue("CusCode_", cusCode);
            search.getBuffer().setValue("CusCode_", cusCode);
            // Looks up the customer short name for cusCode from a batch cache of customer records.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            new StringField(search, Lang.as("收款客户"), "CusName_").setReadonly(true);
            search.current().setValue("CusName_", cusName);
            search.getBuffer().setValue("CusName_", cusName);
            new StringField(search, Lang.as("收款金额"), "totalAmount").setReadonly(true);
            search.current().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            search.getBuffer().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            new StringField(search, Lang.as("可冲金额"), "Amount_").setReadonly(true);
            search.current().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));
            search.getBuffer().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));
            // Form id form2 is the one appendAR('form2') submits to importCR; the hidden tbNo
            // travels with it.
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmAROffsetWork.importCR");
            form1.setId("form2");
            form1.addHidden("tbNo", tbNo);
            // The date range starts at new FastDate().toMonthBof() and ends today, unless readAll
            // brings other values.
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, Lang.as("对账单号"), "TBNo_");
            new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            ButtonField btn = new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // The whole search record goes to the service, including customer code, dates,
            // document numbers and the display-only fields.
            ServiceSign svr = FinanceServices.TAppTranAR.selectCR
                    .callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Total of the rows the service marked as already checked, shown in the footer when
            // the page opens.
            double checkAmout = dataOut.records().stream()
                    .filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_"))
                    .sum();

            DataGrid grid = jspPage.createGrid(form1, dataOut);
            var it = new ItField(grid);
            var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value is TBNo_, It_ and Amount_ joined by backticks, for example
            // X`3`250.5; importCR splits on the backtick and expects all three parts. Every box
            // shares the name checkBoxName, which is both the request parameter and the check-all
            // target.
            select.createText((row, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        row.getString("TBNo_"), row.getString("It_"), row.getString("Amount_"));
                if (row.getBoolean("Check_"))
                    html.print("checked=checked");
                html.print("/>");
            });

            TBLinkField col1 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col1.setShortName("");
            DateField col6 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            DateField col2 = new DateField(grid, Lang.as("预估收款日"), "DueDate_");
            StringField col5 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
            TBLinkField col3 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
            DoubleField col4 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
            // Amounts are rendered inside an i element with role amount, formatted with the #.##
            // pattern.
            col4.createText((record, html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
            });
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // Phone layout stacks the selector, dates, source document and amount on separate
            // lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7);
            }

            // Shows a message left in the detail buffer once, such as the over-amount warning from
            // importCR, then clears it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            footer.addButton(Lang.as("智能选择"), "javascript: showSummary()");
            footer.addButton(Lang.as("导入"), "javascript:appendAR('form2')");
            if (getClient().isPhone())
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            // The summary element starts with the pre-checked total computed above.
            new UISpan(footer).setText("%s<i id='summary'>%s</i>",
                    Lang.as("总金额："),
                    Utils.formatFloat("#.##", checkAmout));
        }
        return jspPage;
    }

    //导入新增
    public IPage importCR() {
        try (MemoryBuffer buffForm = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), FrmAROffsetWork.class.getSimpleName());
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "FrmAROffsetWork.detail")) {
            // Each posted item must contain three backtick-separated parts; an unparsable amount
            // counts as 0 through strToDoubleDef. Items X`1`300 and Y`2`250.5 give a total of
            // 550.5.
            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            if (items != null && items.length > 0) {
                double total = 0;
                for (String item : items) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    total = total + Utils.strToDoubleDef(item.split("`")[2], 0);
                }
                // The rounded total may equal the buffered Amount_ but not exceed it: 550.5
                // against 500 sets the warning and returns to selectCR without importing.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", Lang.as("冲账金额不允许大于收款金额"));
                    return new RedirectPage(this, "FrmAROffsetWork.selectCR");
                }
            }
            String tbNo = buff.getString("tbNo");
            // With no voucher number in the buffer, the message goes to the list page buffer and
            // the user is sent back to the list.
            if (Utils.isEmpty(tbNo)) {
                buffForm.setValue("msg", Lang.as("单号为空，请重新操作！"));
                return new RedirectPage(this, "FrmAROffsetWork");
            }

            // dataCR is empty when nothing was checked, so the service is skipped and detail
            // reopens without a message; otherwise ARNo_ on the head names the target voucher.
            if (!dataCR.eof()) {
                dataCR.head().setValue("ARNo_", tbNo);
                var svr = FinanceServices.TAppTranAR.offSetImportCR
                        .callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAROffsetWork.detail?tbNo=" + tbNo);
                }
                // On success the buffered formData is cleared and a success message is left for
                // detail.
                buff.setValue("formData", "");
                buff.setValue("msg", Lang.as("导入成功！"));
            }
            return new RedirectPage(this, "FrmAROffsetWork.detail?tbNo=" + tbNo);
        }

    }

    //删除
    public IPage deleteBody() throws DataValidateException, IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // Stops with DataValidateException when no voucher number is in the detail buffer,
            // before any service call.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到收款单号！"), "".equals(tbNo));
            var svr = FinanceServices.TAppTranAR.offSetDelete.callLocal(this, DataRow.of("ARNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }
        // The result flag is set only on success, so the calling script can tell the two outcomes
        // apart along with the message.
        getResponse().getWriter().print(rm);
        return null;
    }

    //冲账完成
    public IPage workFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            String tbNo = buff2.getString("tbNo");
            var svr = FinanceServices.TAppTranAR.workFinish
                    .callLocal(this, DataRow.of("ARNo_", tbNo));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAROffsetWork.detail");
            }
            buff.setValue("msg", Lang.as("冲账完成！"));

            return new RedirectPage(this, "FrmAROffsetWork");
        }
    }

    /**
     * Routes every function code to callDefault in the parent form without extra handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
