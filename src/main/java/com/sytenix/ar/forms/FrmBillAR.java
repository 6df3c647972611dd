/*
 * Registers bills receivable and moves each one through its life cycle. The list page searches
 * bills and lets the user tick some for endorsement. The entry page adds, edits and deletes a
 * bill. From it a bill can be settled, endorsed against supplier payables or turned into an
 * accounting voucher, and bills can also be imported from Excel. Work is passed to the SvrArBill
 * and TAppTranAP services through callLocal. Pages hand results to each other across redirects
 * through per-user MemoryBuffer slots named after the target page: a one-shot "msg" slot on each
 * page, and "tb_number_" in the endorse buffer for a multi-bill selection. The endorsement path is
 * execute → getEndorse → endorse → selectCP, ending in createAP. The other processing path is
 * modify → settleAccounts or createAccBook.
 */
package com.sytenix.ar.forms;

import static cn.cerc.db.core.Lang.as;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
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
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.entity.ArBillEntity;
import site.diteng.common.cash.entity.ArBillEntity.BillTypeEnum;
import site.diteng.common.cash.entity.ArBillEntity.ProcesaModeEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Web form for bill-receivable registration, guarded by the acc.ar.manage permission. Prototype
 * scope gives every lookup from the Spring container its own instance, so the request-bound state
 * read through getRequest stays per request. By implementing IimportExcel the class supplies the
 * before, per-row and after hooks used by the import page that importExcel opens.
 */
@Webform(module = "FrmCashManage", name = "应收票据登记", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-01")
public class FrmBillAR extends CustomForm implements IimportExcel {

    /**
     * Builds the bill list. It reads the search filters into a DataRow, runs SvrArBill.search, and
     * adds a toolbar with endorse and import links and data totals. The rows are rendered as
     * chunks on a phone or as a grid on a PC. Any message left for this page is shown once at the
     * end.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage pages = new UICustomPage(this);
        // Per-user buffer for the list page. delete, getEndorse and selectCP write "msg" here
        // before redirecting back to this page; the end of this method reads the slot and clears
        // it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBillAR")) {
            pages.addScriptFile("js/report/TFrmMakePlan-4.js");
            // Adds a call to trCheck() to the page's script code, next to the plan script file
            // loaded just above.
            pages.addScriptCode(html -> {
                html.println("trCheck();");
            });
            // 读取查询表单及数据
            final DataRow dataRow = new DataRow();
            // Both bounds of the receive-date range default to today. readAll below may replace
            // them with submitted or buffered values before the search runs.
            dataRow.setValue("date_from_", new FastDate());
            dataRow.setValue("date_to_", new FastDate());
            VuiForm form = new VuiForm(pages.getContent());
            form.action(FrmBillAR.class.getSimpleName());
            form.buffer(buff);
            form.dataRow(dataRow);
            // A phone uses the default-hidden display mode and the plain template id. A PC
            // switches to the selectable display mode and a "_pc" template id, so each device kind
            // keeps its own form layout.
            var displayNo =  ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()){
                displayNo =  ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(as("票据编号"), "tb_number_")).display(displayNo);

            var billTypeMap = style.getString(as("票据类型"), "bill_type_");
            // Options are keyed by the enum ordinal as a string: the first BillTypeEnum constant
            // maps "0" to its name, the second "1", and so on. The filter therefore sends
            // ordinals, not names, to the search service.
            for (var bill : BillTypeEnum.values()) {
                billTypeMap.toMap("" + bill.ordinal(), bill.name());
            }
            form.addBlock(billTypeMap).display(displayNo);
            form.addBlock(style.getCodeName(as("出票人"), "drawer_",DialogConfig.showCusDialog(), "true")).display(displayNo);
            // The date range is required, and its pattern only accepts four-digit year, two-digit
            // month and two-digit day separated by dashes.
            form.addBlock(style.getDateRange(as("收到日期"), "date_from_","date_to_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            var processModeMap = style.getString(as("处理状态"), "process_mode_");
            for (var procese : ProcesaModeEnum.values()){
                processModeMap.toMap(""+ procese.ordinal(), procese.name());
            }
            form.addBlock(processModeMap).display(0);
            form.loadConfig(this);
            form.strict(false);
            // Fills dataRow from the request (and from whatever the form buffer holds) when the
            // form is submitted. This must happen before the service call, because dataRow is the
            // call's only input.
            form.readAll(this.getRequest(), "submit");

            // On failure the service message is shown and the page returns at once, with no
            // toolbar, grid or totals.
            ServiceSign svr = FinanceServices.SvrArBill.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                pages.setMessage(svr.dataOut().message());
                return pages;
            }

            // form3 wraps the rows so the checkboxes named checkBoxName are posted together. The
            // toolbar's endorse link passes form3 and FrmBillAR.getEndorse to submitForm, and
            // getEndorse then reads those checkboxes.
            UIForm acform = new UIForm(pages.getContent());
            acform.setAction("FrmBillAR.endorse");
            acform.setId("form3");
            DataSet dataOut = svr.dataOut();

            // 定义工具栏
            UIToolbar toolbar = pages.getToolBar(this);
            // The process-mode filter is an ordinal used directly as an index into values(), so it
            // has to lie between 0 and values().length - 1. Bulk endorsement is offered only while
            // the list is filtered to 未处理 (unprocessed) bills.
            if (ProcesaModeEnum.未处理 == ProcesaModeEnum.values()[dataRow.getInt("process_mode_")]) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName(as("票据背书")).setSite("javascript:submitForm('form3', '1', 'FrmBillAR.getEndorse')");
            }
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(as("票据导入")).setSite("FrmBillAR.importExcel");
            pages.addScriptCode(html -> html.println("setTotal('amount_')"));
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(as("数据合计"));
            // Both totals are read from the head of the search result rather than summed here. The
            // selected-amount item starts at 0 and gets the id totalNum so client script can find
            // it.
            StrongItem item1 = new StrongItem(section2).setName(as("背书金额")).setValue(dataOut.head().getDouble("endorser_amount_"));
            StrongItem item2 = new StrongItem(section2).setName(as("金额")).setValue(dataOut.head().getDouble("amount_"));
            StrongItem total = new StrongItem(section2).setName(as("选中金额")).setValue(0);
            total.setId("totalNum");

            // 放置表格
            UIFooter footer = pages.getFooter();
            footer.addButton(as("新增票据"), "FrmBillAR.modify");

            // The phone and PC layouts show the same bill fields. Both use checkBoxName with the
            // bill number as the checkbox value, so getEndorse works the same from either device.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The checkbox value is the row's tb_number_. Every ticked value ends up in
                // getEndorse's joined list.
                block1.slot0(blockStyle.getCheckboxIt("checkBoxName", () -> {
                    return dataOut.getString("tb_number_");
                }));
                block1.slot1(blockStyle.getRowNumber(Lang.as("状态"), "process_mode_").toList(ProcesaModeEnum.values()));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // Each bill number links to the entry page for that bill, the same target as the
                // PC grid's bill-number column.
                block2.slot0(blockStyle.getString(Lang.as("票据编号"), "tb_number_").url(() -> {
                    final UrlRecord url = new UrlRecord();
                    url.setSite("FrmBillAR.modify");
                    url.putParam("tb_number_", dataOut.getString("tb_number_"));
                    return url.getUrl();
                }));
                block2.slot1(blockStyle.getNumber(Lang.as("票据类型"), "bill_type_").toList(BillTypeEnum.values()));
                block2.slot2(blockStyle.getString(Lang.as("收到日期"), "receive_date_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("出票日期"), "begin_date_"));
                block3.slot1(blockStyle.getString(Lang.as("结算方式"), "settle_"));
                // Endorser and drawer names link to the customer page through their codes
                // (endorser_, drawer_). The displayed name comes from a separate *_name_ column.
                block3.slot2(blockStyle.getString(Lang.as("背书人"), "endorser_name_").url(() -> {
                    final UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("endorser_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                // Amount-type cells go through getCustomString, which turns the dataset value into
                // a string, instead of the plain string block used for text columns.
                block4.slot0(chunkStyle.getCustomString(Lang.as("背书金额"), "endorser_amount_", () -> {
                    return String.valueOf(dataOut.getDouble("endorser_amount_",-2));
                }));
                block4.slot1(chunkStyle.getCustomString(Lang.as("金额"), "amount_", () -> {
                    return String.valueOf(dataOut.getDouble("amount_", -2));
                }));
                block4.slot2(chunkStyle.getCustomString(Lang.as("汇率"), "exchange_rate_", () -> {
                    return String.valueOf(dataOut.getDouble("exchange_rate_", -2));
                }));

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(blockStyle.getString(Lang.as("出票人"), "drawer_name_").url(() -> {
                    final UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("drawer_"));
                    return url.getUrl();
                }));
                block5.slot1(blockStyle.getString(Lang.as("承兑银行"), "drawee_"));
                block5.slot2(blockStyle.getString(Lang.as("到期日期"), "expire_date_"));

                VuiBlock3201 block6 = new VuiBlock3201(chunk);
                block6.slot0(blockStyle.getString(Lang.as("处理日期"), "process_date_"));
                block6.slot1(blockStyle.getString(Lang.as("被背书人"), "endorsee_name_").url(() -> {
                    final UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("endorsee_"));
                    return url.getUrl();
                }));
                block6.slot2(chunkStyle.getCustomString(Lang.as("利息"), "interest_", () -> {
                    return String.valueOf(dataOut.getDouble("interest_", -2));
                }));

                VuiBlock3201 block7 = new VuiBlock3201(chunk);
                block7.slot0(chunkStyle.getCustomString(Lang.as("费用"), "cost_", () -> {
                    return String.valueOf(dataOut.getDouble("cost_", -2));
                }));
                block7.slot1(chunkStyle.getCustomString(Lang.as("处理金额"), "process_amount_", () -> {
                    return String.valueOf(dataOut.getDouble("process_amount_", -2));
                }));
                // The voucher link appends "-1" to acc_no_: a stored number "V100" opens
                // TFrmAccBook.modify with tbNo "V100-1". The grid column and modify's view-voucher
                // link use the same suffix.
                block7.slot2(blockStyle.getString(Lang.as("凭证单号"), "acc_no_").url(() -> {
                    final UrlRecord url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("acc_no_") + "-1");
                    url.setTarget("TFrmAccBook");
                    return url.getUrl();
                }));

                VuiBlock1101 block8 = new VuiBlock1101(chunk);
                block8.slot0(blockStyle.getRowString(Lang.as("备注"), "remark_"));

                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                block9.slot0(blockStyle.getRowString(Lang.as("票据摘要"), "subject_"));
            } else {
                // PC layout. Fields attach to the grid in constructor order, which sets the column
                // order.
                DataGrid grid = pages.createGrid(acform, dataOut);

                // 选择框
                AbstractField chek = new StringField(grid, Lang.as("选择"), "checkbox", 4);
                chek.setAlign("center");
                chek.setShortName("");
                // escapeHtml encodes quotes and angle brackets in the bill number, so a number
                // containing them cannot break out of the value attribute.
                chek.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            StringEscapeUtils.escapeHtml(record.getString("tb_number_")));
                });

                ItField it = new ItField(grid);

                RadioField col1 = new RadioField(grid, as("状态"), "process_mode_", 6);
                col1.add(ProcesaModeEnum.values());
                StringField col2 = new StringField(grid, as("票据编号"), "tb_number_", 12);
                col2.createUrl((ds, url) -> {
                    url.setSite("FrmBillAR.modify");
                    url.putParam("tb_number_", ds.getString("tb_number_"));
                });
                RadioField col3 = new RadioField(grid, as("票据类型"), "bill_type_", 8);
                col3.add(BillTypeEnum.values());
                new StringField(grid, as("票据摘要"), "subject_", 10);
                new DateField(grid, as("收到日期"), "receive_date_", 8);

                new DateField(grid, as("出票日期"), "begin_date_", 8);
                new StringField(grid, as("结算方式"), "settle_", 14);
                // Customer columns show the name column while keeping the code. Endorsee, by
                // contrast, is a SupField, because the endorsee is a supplier code: selectCP sends
                // it to the payables service as SupCode_.
                CusField col8 = new CusField(grid, as("背书人"), "endorser_", "endorser_name_");
                col8.setWidth(14);
                new DoubleField(grid, as("背书金额"), "endorser_amount_", 6);

                new DoubleField(grid, as("金额"), "amount_", 4);
                new DoubleField(grid, as("汇率"), "exchange_rate_", 4);
                CusField col12 = new CusField(grid, as("出票人"), "drawer_", "drawer_name_");
                col12.setWidth(14);
                new StringField(grid, as("承兑银行"), "drawee_", 10);
                new DateField(grid, as("到期日期"), "expire_date_", 8);
                new StringField(grid, as("备注"), "remark_", 10);

                new DateField(grid, as("处理日期"), "process_date_", 8);
                SupField col17 = new SupField(grid, as("被背书人"), "endorsee_", "endorsee_name_");
                col17.setWidth(14);
                new DoubleField(grid, as("利息"), "interest_", 4);
                new DoubleField(grid, as("费用"), "cost_", 4);
                new DoubleField(grid, as("处理金额"), "process_amount_", 6);
                // The voucher number links in a TFrmAccBook target, with the same "-1" suffix as
                // the phone layout.
                StringField col21 = new StringField(grid, as("凭证单号"), "acc_no_", 10);
                col21.createUrl((ds, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                    url.setTarget("TFrmAccBook");
                });
            }

            // One-shot message handoff. A non-empty "msg" is shown and then overwritten with "" so
            // a reload does not show it again.
            String msg = pages.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pages.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return pages;
    }

    /**
     * Entry page for one bill, used both to create a bill and to view or edit an existing one. A
     * submit comes in with the opera parameter: "modify" calls SvrArBill.modify, "true" calls
     * append, and success redirects back here by bill number. When the bill exists, stored values
     * override request values, and a processed bill becomes read-only with links that depend on
     * its process mode.
     */
    public IPage modify() throws Exception {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        header.setPageTitle(Lang.as("票据录入"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBillAR.modify")){
        UIFormVertical form = pages.createForm();
        form.setId("form1");
        // opera is the second argument the footer buttons pass to submitForm: 'modify' for 保存
        // (save) and 'true' for 增加 (add). It is null on a plain page load.
        String submit = getRequest().getParameter("opera");
        String tbNumber = getRequest().getParameter("tb_number_");
        String billType = getRequest().getParameter("bill_type_");
        String receiveDate = getRequest().getParameter("receive_date_");
        String drawer = getRequest().getParameter("drawer_");
        String beginDate = getRequest().getParameter("begin_date_");
        String expireDate = getRequest().getParameter("expire_date_");
        String settle = getRequest().getParameter("settle_");
        String exchangeRate = getRequest().getParameter("exchange_rate_");
        String amount = getRequest().getParameter("amount_");
        String remark = getRequest().getParameter("remark_");
        String subject = getRequest().getParameter("subject_");
        String drawee = getRequest().getParameter("drawee_");
        String endorser = getRequest().getParameter("endorser_");
        String endorserAmount = getRequest().getParameter("endorser_amount_");
        // The drawer and endorser codes go into the form row before the CodeNameFields are built,
        // so each field holds the code while its name is set separately.
        form.current().setValue("drawer_", drawer);
        form.current().setValue("endorser_", endorser);
        if (submit != null) {
            DataRow dataRow = DataRow.of("tb_number_", tbNumber, "bill_type_", billType, "receive_date_",
                    receiveDate, "drawer_", drawer, "begin_date_", beginDate, "expire_date_", expireDate,
                    "settle_", settle, "exchange_rate_", exchangeRate, "amount_", amount, "remark_", remark,
                    "subject_", subject, "drawee_", drawee, "endorser_", endorser, "endorser_amount_",
                    endorserAmount);
            // When opera is neither "modify" nor "true", svr stays null and the flow goes to the
            // success branch and its redirect.
            ServiceSign svr = null;
            if ("modify".equals(submit)) {
                svr = FinanceServices.SvrArBill.modify.callLocal(this, dataRow);
            } else if ("true".equals(submit)) {
                svr = FinanceServices.SvrArBill.append.callLocal(this, dataRow);
            }
            if (svr != null && svr.isFail()) {
                pages.setMessage(as("保存信息失败，原因为：") + svr.message());
            } else {
                pages.setMessage(as("保存成功！"));
                // The redirect reloads the page by the submitted bill number, so the form that
                // follows is filled from the stored record rather than from the posted parameters.
                return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
            }
        }

        form.addGroup(as("应收票据登记"));
        StringField ui1 = new StringField(form, as("票据编号"), "tb_number_");
        OptionField ui2 = new OptionField(form, as("票据类型"), "bill_type_");
        ui2.copyValues(BillTypeEnum.values());
        DateField ui3 = new DateField(form, as("收到日期"), "receive_date_");
        CodeNameField ui4 = new CodeNameField(form, as("出票人"), "drawer_").setNameField("drawer_name_");
        ui4.setDialog(DialogConfig.showCusDialog());

        DateField ui5 = new DateField(form, as("出票日期"), "begin_date_");
        DateField ui6 = new DateField(form, as("到期日期"), "expire_date_");
        StringField ui7 = new StringField(form, as("结算方式"), "settle_");
        ui7.setDialog(DialogConfig.showSettleDialog());
        StringField ui12 = new StringField(form, as("付款人银行"), "drawee_");
        StringField ui8 = new StringField(form, as("汇率"), "exchange_rate_");
        StringField ui9 = new StringField(form, as("金额"), "amount_");
        CodeNameField ui13 = new CodeNameField(form, as("背书人"), "endorser_").setNameField("endorser_name_");
        ui13.setDialog(DialogConfig.showCusDialog());
        StringField ui14 = new StringField(form, as("背书金额"), "endorser_amount_");
        TextAreaField ui10 = new TextAreaField(form, as("备注"), "remark_");
        TextAreaField ui11 = new TextAreaField(form, as("票据摘要"), "subject_");
        // Customer code-to-name cache. getOrDefault with CusInfoEntity::getName_ turns the drawer
        // and endorser codes into display names without a query per field.
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        ui1.setValue(tbNumber);
        form.current().setValue("bill_type_", billType);
        ui3.setValue(receiveDate);
        // A new entry with no receive date gets today's date. An empty exchange rate below gets
        // "1.0000".
        if (Utils.isEmpty(receiveDate)) {
            ui3.setValue(new FastDate().toString());
        }
        ui4.setValue(cusBatch.getOrDefault(CusInfoEntity::getName_, drawer));
        form.current().setValue("drawer_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, drawer));
        ui5.setValue(beginDate);
        ui6.setValue(expireDate);
        ui7.setValue(settle);
        ui8.setValue(exchangeRate);
        if (Utils.isEmpty(exchangeRate)) {
            ui8.setValue("1.0000");
        }
        ui9.setValue(amount);
        ui10.setValue(remark);
        ui11.setValue(subject);
        ui12.setValue(drawee);
        ui13.setValue(cusBatch.getOrDefault(CusInfoEntity::getName_, endorser));
        form.current().setValue("endorser_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, endorser));
        ui14.setValue(endorserAmount);

        // 允许修改时，放置保存按钮
        UIFooter footer = pages.getFooter();
        String accCode = "";
        // Only a request that names a bill loads it. Without tb_number_ the page stays a blank
        // entry form with just the 增加 (add) button.
        if (!Utils.isEmpty(getRequest().getParameter("tb_number_"))){
            EntityOne<ArBillEntity> arBillOne = EntityOne.open(this, ArBillEntity.class, getRequest().getParameter("tb_number_"));
            // Any mode other than unprocessed adds a read-only 处理结果 (processing result) group. The
            // endorsee name comes from the supplier cache, because the endorsee is a supplier
            // code.
            if (!arBillOne.isEmpty() && arBillOne.get().getProcess_mode_() != ProcesaModeEnum.未处理){
                BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
                ArBillEntity arBill = arBillOne.get();
                form.addGroup(as("处理结果"));
                new StringField(form, as("处理方式"), "process_mode_").setValue(arBill.getProcess_mode_().name()).setReadonly(true);
                new StringField(form, as("处理日期"), "process_date").setValue(arBill.getProcess_date_().toString()).setReadonly(true);
                new StringField(form, as("被背书人"), "endorsee_name_").setValue(supBatch.getOrDefault(SupInfoEntity::getName_, arBill.getEndorsee_())).setReadonly(true);
                new StringField(form, as("利息"), "interest_").setValue(String.valueOf(arBill.getInterest_())).setReadonly(true);
                new StringField(form, as("费用"), "cost_").setValue(String.valueOf(arBill.getCost_())).setReadonly(true);
                new StringField(form, as("处理金额"), "process_amount_").setValue(String.valueOf(arBill.getProcess_amount_())).setReadonly(true);
                new StringField(form, as("经手人"), "brokerage_").setValue(String.valueOf(arBill.getBrokerage_())).setReadonly(true);
            }
            // A stored bill overrides every value taken from the request above, so an edit page
            // always opens with the persisted data.
            if (!arBillOne.isEmpty()) {
                ArBillEntity item = arBillOne.get();
                ui1.setValue(item.getTb_number_());
                ui1.setReadonly(true);
                // The form row holds the bill type's ordinal, which matches how the option field
                // and the list filter key their values.
                form.current().setValue("bill_type_", item.getBill_type_().ordinal());
                // substring(0, 10) keeps only the leading yyyy-MM-dd part of the date string. The
                // date string therefore needs at least ten characters, or substring throws.
                ui3.setValue(item.getReceive_date_().toString().substring(0, 10));
                form.current().setValue("drawer_", item.getDrawer_());
                ui4.setValue(cusBatch.getOrDefault(CusInfoEntity::getName_, item.getDrawer_()));
                form.current().setValue("drawer_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, item.getDrawer_()));
                ui5.setValue(item.getBegin_date_().toString().substring(0, 10));
                ui6.setValue(item.getExpire_date_().toString().substring(0, 10));
                ui7.setValue(item.getSettle_());
                ui8.setValue("" + item.getExchange_rate_());
                ui9.setValue("" + item.getAmount_());
                ui10.setValue(item.getRemark_());
                ui11.setValue(item.getSubject_());
                ui12.setValue(item.getDrawee_());
                form.current().setValue("endorser_", item.getEndorser_());
                ui13.setValue(cusBatch.getOrDefault(CusInfoEntity::getName_, item.getEndorser_()));
                form.current().setValue("endorser_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, item.getEndorser_()));
                ui14.setValue("" + item.getEndorser_amount_());
                // An unprocessed bill (or one with no mode) gets save and delete buttons. A
                // processed bill instead records its voucher number in accCode, which decides the
                // toolbar links below.
                if (item.getProcess_mode_() != null && item.getProcess_mode_() != ProcesaModeEnum.未处理) {
                    accCode = item.getAcc_no_();
                } else {
                    footer.addButton(as("保存"), "javascript:submitForm('form1','modify')");
                    footer.addButton(as("删除"), "FrmBillAR.delete?tb_number_=" + tbNumber);
                }
                UIToolbar toolbar = pages.getToolBar(this);
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // An unprocessed bill offers settle and single-bill endorse links, passing
                // tb_number_ as a URL parameter, not through the buffer. Both entries with an
                // empty name act as separators, as the inline note says.
                if (item.getProcess_mode_() == ProcesaModeEnum.未处理){
                    UIUrl url1 = new UIUrl();
                    url1.setSite("FrmBillAR.settleAccounts");
                    url1.putParam("tb_number_", tbNumber);
                    section1.addUrl().setName(as("票据结算")).setSite(url1.getHref());
                    UIUrl endorseUrl = new UIUrl();
                    endorseUrl.setSite("FrmBillAR.endorse");
                    endorseUrl.putParam("tb_number_", tbNumber);
                    section1.addUrl().setName("");//层次分隔
                    section1.addUrl().setName(as("票据背书")).setSite(endorseUrl.getHref());
                    section1.addUrl().setName("");
                    UIUrl addUrl = new UIUrl();
                    addUrl.setSite("FrmBillAR.modify");
                    section1.addUrl().setName(as("新增票据")).setSite(addUrl.getHref());
                } else {
                    UIUrl url1 = new UIUrl();
                    // A processed bill without a voucher offers voucher generation if it was
                    // settled. If it was endorsed, the link instead opens the source AP record for
                    // ap_no_, with the processing date as both the start and end of the range. A
                    // bill that has a voucher gets a link to view it.
                    if (Utils.isEmpty(accCode)){
                        if(item.getProcess_mode_() == ProcesaModeEnum.结算){
                            String site1 = "FrmBillAR.createAccBook";
                            url1.setSite(site1);
                            url1.putParam("tb_number_", tbNumber);
                            url1.setTarget("FrmBillAR");
                            section1.addUrl().setName(as("生成会计凭证"))
                                    .setSite(url1.getHref())
                                    .setTarget(site1);
                        } else if (item.getProcess_mode_() == ProcesaModeEnum.背书) {
                            FastDate tbDate = item.getProcess_date_().toFastDate();
                            UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.AP.name(), item.getAp_no_(), tbDate, tbDate);
                            section1.addUrl(url3);
                        }
                    } else {
                        url1.setSite("TFrmAccBook.modify");
                        url1.putParam("tbNo", accCode + "-1");
                        section1.addUrl().setName(as("查看会计凭证"))
                                .setSite(url1.getHref())
                                .setTarget("TFrmAccBook.modify");
                    }
                    //已处理的票据只读
                    ui1.setReadonly(true);
                    ui2.setReadonly(true);
                    ui3.setReadonly(true);
                    ui4.setReadonly(true);
                    ui5.setReadonly(true);
                    ui6.setReadonly(true);
                    ui7.setReadonly(true);
                    ui8.setReadonly(true);
                    ui9.setReadonly(true);
                    ui10.setReadonly(true);
                    ui11.setReadonly(true);
                    ui12.setReadonly(true);
                    ui13.setReadonly(true);
                    ui14.setReadonly(true);
                }
            } else {
                // The bill number was given but no record matched, so the page acts as a new entry
                // and 增加 submits opera=true to append.
                footer.addButton(as("增加"), "javascript:submitForm('form1','true')");
            }
        } else {
            footer.addButton(as("增加"), "javascript:submitForm('form1','true')");
        }

        // Shows once, then clears, the message left in the modify buffer by delete,
        // settleAccounts, createAccBook or selectCP.
        String msg = pages.getValue(buff, "msg");
        if (!"".equals(msg)) {
            pages.setMessage(msg);
            buff.setValue("msg", "");
        }
        }
        return pages;
    }

    /**
     * Deletes the bill named by tb_number_. On failure the message goes into the modify buffer and
     * the user is sent back to that bill. On success the message goes into the list buffer and the
     * user lands on the list. Both buffers are opened because the target page is only known after
     * the service call.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBillAR.modify");) {
            String tbNumber = getRequest().getParameter("tb_number_");
            ServiceSign svr = FinanceServices.SvrArBill.delete.callLocal(this, DataRow.of("tb_number_", tbNumber));
            if (svr.isFail()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
            }
            buff.setValue("msg", as("删除成功！"));
            return new RedirectPage(this, "FrmBillAR");
        }
    }

    /**
     * Settlement page. On a plain load it shows a form prefilled from the stored bill, with the
     * three account codes resolved to names. When opera is present it sends the submitted
     * settlement values to SvrArBill.settleAccounts and, on success, redirects to the bill's entry
     * page with a message.
     */
    public IPage settleAccounts() throws DataValidateException, DataQueryException {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        String tbNumber = getRequest().getParameter("tb_number_");
        header.addLeftMenu("FrmBillAR.modify?tb_number_=" + tbNumber, as("票据录入"));
        header.setPageTitle(as("结算"));
        UIToolbar toolbar = pages.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(as(
                "即票据兑现，从承诺单位或承兑银行处收取相应款项。带息。在进行结算单据时所发生的相关费用，可以直接在结算界面输入，票据结算后不能进行其他处理"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.settleAccounts");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.modify");) {
            UIFormVertical search = new UIFormVertical(pages.getContent());
            search.setAction("FrmBillAR.settleAccounts?tb_number_=" + tbNumber);
            search.setId("form1");
            EntityOne<ArBillEntity> arBillOne = EntityOne.open(this, ArBillEntity.class, tbNumber);
            // A bill number that matches nothing sends the user to a blank entry page. The note is
            // left in the modify buffer so that page shows it.
            if (arBillOne.isEmpty()) {
                buff1.setValue("msg", as("票据还未添加！"));
                return new RedirectPage(this, "FrmBillAR.modify");
            }
            // Works on a new DataRow filled from the entity's current record. The *_name_ columns
            // added next therefore exist only in this form row.
            DataRow current = new DataRow();
            current.copyValues(arBillOne.dataSet().current());
            // Each account name is looked up only when its code is present. Bills not yet settled
            // can have empty codes, and for those no lookup is made.
            if (current.hasValue("settle_code_")) {
                current.setValue("settle_name_", FinanceTools.GetAccName(this, current.getString("settle_code_")));
            }
            if (current.hasValue("interest_code_")) {
                current.setValue("interest_name_", FinanceTools.GetAccName(this, current.getString("interest_code_")));
            }
            if (current.hasValue("cost_code_")) {
                current.setValue("cost_name_", FinanceTools.GetAccName(this, current.getString("cost_code_")));
            }
            search.setRecord(current);
            StringField tbFiled = new StringField(search, as("票据编号"), "tb_number_");
            tbFiled.setHidden(true);
            DateField fdDateFrom = new DateField(search, as("结算日期"), "receive_date_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);

            new DoubleField(search, as("结算金额"), "amount_");
            new DoubleField(search, as("利息"), "interest_");
            new DoubleField(search, as("费用"), "cost_");
            DoubleField rateField = new DoubleField(search, as("汇率"), "exchange_rate_");
            rateField.setReadonly(true);
            StringField currencyField = new StringField(search, as("币别"), "currency_");
            currencyField.setReadonly(true);
            new CodeNameField(search, as("结算科目"), "settle_code_").setNameField("settle_name_")
                    .setDialog("showAccountEditDialog");
            new CodeNameField(search, as("利息科目"), "interest_code_").setNameField("interest_name_")
                    .setDialog("showAccountEditDialog");
            new CodeNameField(search, as("费用科目"), "cost_code_").setNameField("cost_name_")
                    .setDialog("showAccountEditDialog");
            search.readAll();
            // 底部放置按钮
            UIFooter footer = pages.getFooter();
            ArBillEntity item = arBillOne.get();
            // The 结算 (settle) button appears only while the bill is unprocessed or has no mode, so
            // a settled or endorsed bill shows the form without a submit action.
            if (item.getProcess_mode_() == null || item.getProcess_mode_() == ProcesaModeEnum.未处理) {
                footer.addButton(as("结算"), "javascript:submitForm('form1','settle')");
            }
            // Without opera the page only displays. With opera the service is called without the
            // process mode being checked here again.
            String submit = getRequest().getParameter("opera");
            if (submit == null) {
                return pages;
            }
            String receiveDate = getRequest().getParameter("receive_date_");
            String amount = getRequest().getParameter("amount_");
            String interest = getRequest().getParameter("interest_");
            String cost = getRequest().getParameter("cost_");
            String exchangeRate = getRequest().getParameter("exchange_rate_");
            String currency = getRequest().getParameter("currency_");
            String settleCode = getRequest().getParameter("settle_code_");
            String interestCode = getRequest().getParameter("interest_code_");
            String costCode = getRequest().getParameter("cost_code_");

            // Every settlement value is taken from the request as a string. Exchange rate and
            // currency are read-only on the form, but they are still posted and passed on.
            DataRow dataRow = DataRow.of("tb_number_", tbNumber, "receive_date_", receiveDate, "amount_", amount,
                    "interest_", interest, "cost_", cost, "currency_", currency, "settle_code_", settleCode,
                    "interest_code_", interestCode, "cost_code_", costCode, "exchange_rate_", exchangeRate);
            // A failure keeps the user on this page with the reason. On success the message
            // travels through the modify buffer to the redirected entry page.
            ServiceSign svr = FinanceServices.SvrArBill.settleAccounts.callLocal(this, dataRow);
            if (svr != null && svr.isFail()) {
                pages.setMessage(as("结算失败，原因为：") + svr.message());
                return pages;
            }
            buff1.setValue("msg", as("结算成功！"));
            return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
        }
    }

    /**
     * Asks SvrArBill.createAccBook to create the voucher for a settled bill and opens the voucher.
     * The tbNo is built from the result head as TBNo_ + "-" + AIt_: TBNo_ "V200" with AIt_ "1"
     * gives "V200-1". On failure the message goes to the modify buffer and the user goes back to
     * the bill.
     */
    public IPage createAccBook() throws WorkingException {
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBillAR.modify")){
        String tbNumber = getRequest().getParameter("tb_number_");
        ServiceSign svr = FinanceServices.SvrArBill.createAccBook.callLocal(this, DataRow.of("tb_number_", tbNumber));
        if (svr.isFail()) {
            buff.setValue("msg", svr.message());
            return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
        }
        DataRow head = svr.dataOut().head();
        UIUrl url1 = new UIUrl();
        url1.setSite("TFrmAccBook.modify");
        url1.putParam("tbNo", head.getString("TBNo_") + "-" + head.getString("AIt_"));
        return new RedirectPage(this, url1.getHref());
        }
    }

    /**
     * Collects the bills ticked on the list page (checkBoxName values are bill numbers) and
     * forwards them to endorse. With nothing ticked, getParameterValues returns null, and the user
     * is sent back to the list with a prompt.
     */
    public IPage getEndorse(){
        String[] check = getRequest().getParameterValues("checkBoxName");
        UIUrl url = new UIUrl();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.endorse")) {
            if (check == null){
                buff.setValue("msg", as("请勾选需要背书的票据！"));
                return new RedirectPage(this, "FrmBillAR");
            }
            // The selection is stored as one string joined by ";": ticking A1 and A2 stores
            // "A1;A2", which endorse and selectCP split on ";" again.
            buff1.setValue("tb_number_", StringUtils.join(check, ";"));
            url.setSite("FrmBillAR.endorse");
            // execute=FrmBillAR marks that the flow began on the list. endorse then omits the back
            // link to a single bill, and a failed save in selectCP returns to the list instead of
            // to the endorse page.
            url.putParam("execute", "FrmBillAR");
        }
        return new RedirectPage(this, url.getHref());
    }

    /**
     * Endorsement form for one or more bills. The bill numbers come from the request, or else from
     * the endorse buffer filled by getEndorse. The total endorsement amount is computed from the
     * stored bills, and the endorsee and date are collected and posted to selectCP.
     */
    public IPage endorse() {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.endorse")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.modify")) {
                String buffTbNumber = getRequest().getParameter("tb_number_");
                // When the request carries no tb_number_, the value left in the endorse buffer by
                // getEndorse is used, so a multi-bill selection made on the list page applies.
                if (Utils.isEmpty(buffTbNumber) && !Utils.isEmpty(buff.getString("tb_number_"))) {
                    buffTbNumber = buff.getString("tb_number_");
                }
                // Copied into a variable that is never reassigned, because the query lambda below
                // can only capture effectively final locals.
                String tbNumber = buffTbNumber;
                String execute = getRequest().getParameter("execute");
                if (Utils.isEmpty(execute)) {
                    header.addLeftMenu("FrmBillAR.modify?tb_number_=" + tbNumber, as("票据录入"));
                }
                header.setPageTitle(as("背书"));
                UIToolbar toolbar = pages.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(as(
                        "将收到的票据冲抵应付款或其他款项。转预付账款：供应商无应付账款或背书金额大于应付账款。冲应付账款：供应商有应付账款背书方式为“其他”时：对应科目应选择非应收系统受控科目"));

                UIFormVertical form = pages.createForm();
                form.setAction("FrmBillAR.selectCP");
                form.setId("form1");
                // With numbers given, an IN filter over the ";"-split list loads every selected
                // bill. With none, an equality test against "" is used instead of leaving the
                // query unfiltered.
                EntityMany<ArBillEntity> arBillOne = EntityMany.open(this, ArBillEntity.class, dsWhere -> {
                    if (!Utils.isEmpty(tbNumber)){
                        dsWhere.in("tb_number_", Arrays.asList(tbNumber.split(";")));
                    } else {
                        dsWhere.eq("tb_number_", "");
                    }
                });
                if (arBillOne.isEmpty()) {
                    buff1.setValue("msg", as("票据还未添加！"));
                    return new RedirectPage(this, "FrmBillAR.modify");
                }
                DataSet dataSet = arBillOne.dataSet();
                // Each bill contributes its endorser amount, or its face amount when the endorser
                // amount is 0. Bill A with amount 1000 and endorser amount 0, plus bill B with
                // amount 500 and endorser amount 300, gives 1300.
                double amount = 0.0;
                while (dataSet.fetch()){
                    if (dataSet.getDouble("endorser_amount_") == 0){
                        amount += dataSet.getDouble("amount_");
                    } else {
                        amount += dataSet.getDouble("endorser_amount_");
                    }
                }
                // Hidden execute and tb_number_ fields carry the origin flag and the bill-number
                // list on to selectCP.
                StringField execute1 = new StringField(form, "", "execute");
                execute1.setHidden(true);
                form.current().setValue("execute", execute);

                StringField tbFiled = new StringField(form, as("票据编号"), "tb_number_");
                tbFiled.setHidden(true);
                form.current().setValue("tb_number_", tbNumber);

                DateField fdDateFrom = new DateField(form, as("背书日期"), "endorser_date_");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The endorsement date defaults to today and the amount to the computed total. The
                // amount field is read-only, so the user cannot change it on this form.
                form.current().setValue("endorser_date_", new FastDate());
                DoubleField field1 = new DoubleField(form, as("背书金额"), "endorser_amount_");
                field1.setReadonly(true);
                form.current().setValue("endorser_amount_", amount);
                // The endorsee is required and read-only, so it is filled through the supplier
                // dialog rather than typed. selectCP still rejects an empty value.
                CodeNameField fdCode = new CodeNameField(form, as("被背书人"), "endorsee_");
                fdCode.setNameField("endorsee_name_").setDialog(DialogConfig.showSupDialog());
                fdCode.setShowStar(true);
                fdCode.setRequired(true).setReadonly(true);
                StringField tbFiled1 = new StringField(form, as("摘要"), "subject_");
                form.readAll();
                UIFooter footer = pages.getFooter();
                // The button posts form1 with opera 'settle' to selectCP. selectCP only saves when
                // opera is "endorse", so this first submit just lists the payables to choose from.
                footer.addButton(as("背书"),
                        "javascript:submitForm('" + form.getId() + "','settle')");
                // Shows and clears messages that selectCP left in the endorse buffer before
                // redirecting here.
                String msg = pages.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    pages.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return pages;
    }

    /**
     * Second endorsement step. It checks the endorsee, lists the selected bills, and loads that
     * supplier's payable lines through TAppTranAP.selectCP for the user to tick. When opera is
     * "endorse", it sends the ticked lines plus the endorsement parameters to SvrArBill.createAP
     * and routes the result message to the right page.
     */
    public IPage selectCP() {
        UICustomPage pages = new UICustomPage(this);
        pages.addCssFile("css/TWebStandardCost.css");
        UIHeader header = pages.getHeader();
        header.addLeftMenu("FrmBillAR.endorse?tb_number_=" + getRequest().getParameter("tb_number_"), as("背书"));
        header.setPageTitle(as("冲销应付账款"));
        pages.addScriptFile("js/FrmPaidAP.js");

        UIToolbar toolBar = pages.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(as("选择应付对账明细"));
        section.addLine(as("查询条件中可以按收款户名、备注查询"));

        UIFooter footer = pages.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(as("智能选择"), "javascript: showSummary()");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.endorse")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR.modify");
                 MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBillAR")) {
                String tbNumber = getRequest().getParameter("tb_number_");
                String endorsee = getRequest().getParameter("endorsee_");
                String endorserDate = getRequest().getParameter("endorser_date_");
                String endorserAmount = getRequest().getParameter("endorser_amount_");
                String execute = getRequest().getParameter("execute");
                String subject = getRequest().getParameter("subject_");
                // An empty endorsee goes back to the endorse page for the same bills, with the
                // message in the endorse buffer.
                if (Utils.isEmpty(endorsee)) {
                    buff.setValue("msg", as("被背书人不允许为空！"));
                    return new RedirectPage(this, "FrmBillAR.endorse?tb_number_=" + tbNumber);
                }
                EntityMany<ArBillEntity> arBillOne = EntityMany.open(this, ArBillEntity.class, dsWhere -> {
                    if (!Utils.isEmpty(tbNumber)){
                        dsWhere.in("tb_number_", Arrays.asList(tbNumber.split(";")));
                    } else {
                        dsWhere.eq("tb_number_", "");
                    }
                });
                if (arBillOne.isEmpty()) {
                    buff.setValue("msg", as("票据单号不存在！"));
                    return new RedirectPage(this, "FrmBillAR.endorse?tb_number_=" + tbNumber);
                }
                DataSet data = arBillOne.dataSet();
                // The entity dataset is unlocked so display-only values can be written into it:
                // names, the endorsee, the date, and the bill type as a name instead of an
                // ordinal. These values only feed the bill grid below.
                data.setReadonly(false);
                BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
                while (data.fetch()) {
                    data.setValue("drawer_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, data.getString("drawer_")));
                    data.setValue("endorser_name_", cusBatch.getOrDefault(CusInfoEntity::getName_, data.getString("endorser_")));
                    data.setValue("endorsee_", endorsee);
                    // Turns the stored ordinal into the enum constant's name, for example 0 into
                    // the first BillTypeEnum name. The ordinal must therefore be within the enum's
                    // range.
                    data.setValue("bill_type_", BillTypeEnum.values()[data.getInt("bill_type_")].name());
                    data.setValue("endorser_date_", endorserDate);
                }

                //风格控制
                pages.addScriptCode(htmlWriter -> {
                    htmlWriter.println("trCheck();");
                });

                // Hidden search form that keeps the endorsement parameters. On save its current
                // row is copied into the head of the dataset sent to createAP, so these values
                // reach the service through this row.
                UIFormHorizontal search = pages.createSearch(buff);
                search.setAction("FrmBillAR.selectCP");
                DataRow current = search.current();
                current.setValue("endorsee_", endorsee);
                current.setValue("endorser_date_", endorserDate);
                current.setValue("tb_number_", tbNumber);
                current.setValue("endorser_amount_", endorserAmount);
                current.setValue("subject_", subject);
                current.setValue("execute", execute);
                StringField dateFiled = new StringField(search, as("被背书人"), "endorsee_");
                dateFiled.setHidden(true);
                StringField dateFiled2 = new StringField(search, as("背书日期"), "endorser_date_");
                dateFiled2.setHidden(true);
                StringField dateFiled3 = new StringField(search, as("票据编号"), "tb_number_");
                dateFiled3.setHidden(true);
                StringField dateFiled4 = new StringField(search, as("背书金额"), "endorser_amount_");
                dateFiled4.setHidden(true);
                StringField dateFiled5 = new StringField(search, as("摘要"), "subject_");
                dateFiled5.setHidden(true);
                StringField dateFiled6 = new StringField(search, "", "execute");
                dateFiled6.setHidden(true);

                //显示票据列表
                UIGroupBox box = new UIGroupBox(pages.getContent());
                box.setCssClass("boml1List");
                DataGrid grid2 = pages.createGrid(box, data);
                // The large page size keeps up to 1000 bills on one grid page. The payables grid
                // below does the same with 500, so all rows and their checkboxes render at once.
                grid2.getPages().setPageSize(1000);
                StringField field2 = new StringField(grid2, as("票据类型"), "bill_type_", 8);
                StringField field3 = new StringField(grid2, as("票据编号"), "tb_number_", 8);
                StringField field4 = new StringField(grid2, as("收到日期"), "receive_date_", 8);
                StringField field5 = new StringField(grid2, as("出票人"), "drawer_name_", 8);
                StringField field6 = new StringField(grid2, as("背书人"), "endorser_name_", 8);
                StringField field7 = new StringField(grid2, as("出票日期"), "begin_date_", 8);
                StringField field8 = new StringField(grid2, as("到期日期"), "expire_date_", 8);
                DoubleField field9 = new DoubleField(grid2, as("背书金额"), "endorser_amount_", 8);
                DoubleField field10 = new DoubleField(grid2, as("票面金额"), "amount_", 8);
                DoubleField field11 = new DoubleField(grid2, as("利息"), "interest_", 8);
                DoubleField field12 = new DoubleField(grid2, as("费用"), "cost_", 8);
                // Payable lines are fetched for the endorsee as supplier code, as of the
                // endorsement date. A failure shows the service message and ends the page before
                // the payables grid is built.
                ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this,
                        DataRow.of("SupCode_", endorsee, "endorser_date_", endorserDate));
                if (svr.isFail()) {
                    pages.setMessage(svr.dataOut().message());
                    return pages;
                }
                DataSet dataOut = svr.dataOut();
                // Sums Amount_ over the rows the service pre-marks with Check_, for the footer's
                // 总金额 (total amount) display. Two pre-checked rows of 200 and 150 give 350.
                double checkAmout = dataOut.records().stream()
                        .filter(row -> row.getBoolean("Check_"))
                        .mapToDouble(row -> row.getDouble("Amount_"))
                        .sum();
                UIForm form1 = new UIForm(pages.getContent());
                form1.setAction("FrmBillAR.selectCP");
                form1.setId("form2");
                // form2 repeats every endorsement parameter as a hidden field. Posting it returns
                // to this method with the same inputs, so the endorsee check passes again and the
                // same payables are reloaded.
                form1.addHidden("tb_number_", tbNumber);
                form1.addHidden("endorsee_", endorsee);
                form1.addHidden("endorser_date_", endorserDate);
                form1.addHidden("endorser_amount_", endorserAmount);
                form1.addHidden("subject_", subject);
                form1.addHidden("execute", execute);
                DataGrid grid = pages.createGrid(form1, dataOut);
                grid.getPages().setPageSize(500);

                ItField it = new ItField(grid);

                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2)
                        .setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value packs TBNo_, It_ and Amount_ separated by backticks, for
                    // example "P01`2`150.5". The save branch below splits on "`" and reads those
                    // three parts by position.
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                            record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                    // 默认选中
                    if (record.getBoolean("Check_")) {
                        html.print("checked=checked");
                    }
                    html.print("/>");
                });

                TBLinkField col1 = new TBLinkField(grid, as("应付单号"), "TBNo_", "It_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, as("预估付款日"), "DueDate_");
                StringField col5 = new StringField(grid, as("摘要"), "Subject_", 10);
                TBLinkField col3 = new TBLinkField(grid, as("冲账单号"), "SrcNo_");
                DoubleField col4 = new DoubleField(grid, as("冲账金额"), "Amount_");
                col4.createText(((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                }));

                StringField col6 = new StringField(grid, as("收款户名"), "BankAccount_", 4);

                // The management-number column is added only when an ARAPSearchCondition bean is
                // registered and not null.
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
                }
                StringField col7 = new StringField(grid, as("备注"), "Remark_", 8);

                // On a phone the same fields are regrouped into stacked lines instead of one wide
                // row.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{it, select, col1});
                    grid.addLine().addItem(new AbstractField[]{col2, col6}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col5});

                    grid.addLine().addItem(new AbstractField[]{col7});
                }
                footer.addButton(as("背书保存"),
                        "javascript:submitForm('" + form1.getId() + "','endorse')");

                // Only opera "endorse", sent by the 背书保存 (save endorsement) button, saves
                // anything; every other submit only redisplays.
                String submit = getRequest().getParameter("opera");
                if (submit != null && "endorse".equals(submit)) {
                    String[] items = getRequest().getParameterValues("checkBoxName");
                    DataSet dataSet = new DataSet();
                    // Starts from the payAmount request parameter. A missing or non-numeric value
                    // gives 0.
                    double payAmount = Utils.strToDoubleDef(getRequest().getParameter("payAmount"), 0);
                    if (items != null && items.length > 0) {
                        double total = 0d;
                        // Each ticked item becomes one dataset row holding TBNo_ and It_, while
                        // its amount is added to total. "P01`1`100" and "P01`2`50" make two rows
                        // and a total of 150.
                        for (var item : items) {
                            dataSet.append();
                            dataSet.setValue("TBNo_", item.split("`")[0]);
                            dataSet.setValue("It_", item.split("`")[1]);
                            total += Utils.strToDoubleDef(item.split("`")[2], 0);
                        }

                        // 判断是否启用手工背书金额
                        if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                            payAmount = total;
                        }
                    }

                    // 提交更改是否使用手工金额
                    if (!dataSet.eof() && payAmount > buff.getDouble("Amount_")) {
                        dataSet.head().setValue("ChangeAmount", true);
                        dataSet.head().setValue("PayAmount_", payAmount);
                    }
                    DataRow current1 = search.current();
                    // Copies the hidden search values (endorsee, date, bill numbers, amount,
                    // subject, execute) into the dataset head, so createAP gets the header values
                    // and the chosen payable lines in one DataSet.
                    dataSet.head().copyValues(current1);
                    ServiceSign svr2 = FinanceServices.SvrArBill.createAP.callLocal(this, dataSet);
                    // A failure goes back along the path the user came by. With no execute flag it
                    // returns to the endorse page with the message in the endorse buffer. From the
                    // list it returns to the list with the message in the list buffer.
                    if (svr2 != null && svr2.isFail()) {
                        if (Utils.isEmpty(execute)){
                            buff.setValue("msg", as("背书保存失败，原因为：") + svr2.message());
                            UIUrl url = new UIUrl();
                            url.setSite("FrmBillAR.endorse");
                            url.putParam("tb_number_", tbNumber);
                            url.putParam("execute", execute);
                            return new RedirectPage(this, url.getHref());
                        } else {
                            buff2.setValue("msg", as("背书保存失败，原因为：") + svr2.message());
                            return new RedirectPage(this, "FrmBillAR");
                        }

                    }
                    // Success lands on the entry page of the bill number that the service returns
                    // in its result head, with the message in the modify buffer.
                    buff1.setValue("msg", as("背书成功！"));
                    return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + svr2.dataOut().head().getString("tb_number_"));
                }

                // Shows and clears the endorse buffer's message here as well, since that slot is
                // shared with endorse(). Whichever of the two pages renders first consumes it.
                String msg = pages.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    pages.setMessage(msg);
                    buff.setValue("msg", "");
                }
                if (this.getClient().isPhone()) {
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                // 新增合计栏
                new UISpan(footer).setText("%s<i id='summary'>%s</i>", Lang.as("总金额："),
                        Utils.formatFloat("#.##", checkAmout));
            }
        }
        return pages;
    }

    /**
     * Opens the generic Excel import page for this menu and the importExcel function. Each added
     * column pairs a row key with its caption, and each imported row reaches importExecute with
     * these keys.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");

        //条件:key:变量key value:变量描述
        page.addColumn("tb_number_", Lang.as("票据编号"));
        page.addColumn("bill_type_", Lang.as("票据类型"));
        page.addColumn("receive_date_", Lang.as("收到日期"));
        page.addColumn("drawer_name_", Lang.as("出票人"));
        page.addColumn("begin_date_", Lang.as("出票日期"));
        page.addColumn("expire_date_", Lang.as("到期日期"));
        page.addColumn("settle_", Lang.as("结算方式"));
        page.addColumn("exchange_rate_", Lang.as("汇率"));
        page.addColumn("amount_", Lang.as("金额"));
        page.addColumn("drawee_", Lang.as("付款人银行"));
        page.addColumn("endorser_name_", Lang.as("背书人"));
        page.addColumn("endorser_amount_", Lang.as("背书人金额"));
        page.addColumn("remark_", Lang.as("备注"));
        page.addColumn("subject_", Lang.as("票据摘要"));

        return page.show();
    }

    /**
     * No preparation is needed before an import, so this hook does nothing.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {}

    /**
     * Imports one row through SvrArBill.exportAppend. A service failure is thrown as
     * WorkingException and caught with every other exception, so every outcome becomes an
     * ImportResult. Success reports the new UID_. The finally block writes corp_no_ into the row
     * only after the service call, whatever the result.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow row) {
        try {
            ServiceSign svr = FinanceServices.SvrArBill.exportAppend.callLocal(handle, row);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            return ImportResult.succeed(svr.dataOut().getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        } finally {
            row.setValue("corp_no_", handle.getCorpNo());
        }
    }

    /**
     * Nothing runs after the whole file is imported.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity uploadFile, ResultMessage results) throws Exception {}

    /**
     * Passes the function id straight to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
