package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈浩", name = "周强", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "FrmTranCRBill.appendStep1");
        footer.addButton(Lang.as("导入对账单"), "FrmTranCRBill.importExcel");

        // 帮助菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("应收对账单维护"));

        // 连接菜单
        UISheetUrl linkSection = new UISheetUrl(toolbar);
        linkSection.addUrl().setSite("FrmTranCRBill.showCRDetail").setName(Lang.as("应收对账明细"))
                .putParam("childCorpNo", "");
        linkSection.addUrl().setSite("FrmTranCRInvoice").setName(Lang.as("销项发票管理"));
        linkSection.addUrl().setSite("FrmARSourceToCR").setName(Lang.as("应收对账作业"));
        linkSection.addUrl().setSite("FrmTranCRBill.importExcel").setName(Lang.as("导入应收对账单"));
        linkSection.addUrl().setSite("FrmCrBillType").setName(Lang.as("应收类型维护"));

        // This buffer is keyed by user and "FrmTranCRBill", the same key appendHead uses, so
        // messages written there are read and shown at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {

            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", new FastDate());
            headIn.setValue("TBDate_To", new FastDate());
            // The default status filter "-2" never equals the 已生效 ordinal, so the checkbox column
            // and the invoicing button stay off until a 已生效 status is submitted.
            headIn.setValue("Status_", "-2");
            // header
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCRBill");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // form
            int display;
            // On phones the optional search fields are hidden by default and a separate template
            // id is used.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("对账单号"), "TBNo_").autofocus(true)).display(display);
            form.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            form.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            form.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap(TBStatusEnum.statusMap)).display(display);
            // This search extension is optional, so it is added only when such a bean is
            // registered and resolves to non-null.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(form);
                }
            }

            form.loadConfig(this);
            // This reads the submitted values into the form row before it is passed to the search
            // service.
            form.readAll(getRequest(), "submit");

            // 执行数据查询
            ServiceSign svr = FinanceServices.SvrTranCRBill.search.callLocal(this, form.dataRow());
            // On failure only the message is shown, with no grid and no totals, and any buffered
            // message is left for the next visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm crForm = new UIForm(jspPage.getContent());
            crForm.setId("crBill");
            if (getClient().isPhone()) {
                // The text hooks are installed only when the result has rows.
                if (!dataOut.eof()) {
                    dataOut.fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                    dataOut.fields().get("CreateType_").onGetText(data -> data.getEnum(CreateBillEnum.class).name());
                }
                // 移动版本
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // The phone list scrolls in pages of 50 rows.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 phoneLine1 = new VuiBlock2101(chunk);
                phoneLine1.slot0(chunkStyle.getIt());
                // The link text is the status text followed by the bill number, and it opens
                // FrmTranCRBill.modify for that bill.
                phoneLine1.slot1(styleCommon.getCustomHideTitle(Lang.as("单号"), "TBNo_", () -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("FrmTranCRBill.modify");
                    urlRecord.putParam("tbNo", dataOut.getString("TBNo_"));
                    return new UIUrl(null)
                            .setText(dataOut.current().getText("Status_") + dataOut.getString("TBNo_"))
                            .setHref(urlRecord.getUrl()).toString();
                }));

                VuiBlock3201 phoneLine2 = new VuiBlock3201(chunk);
                phoneLine2.slot0(chunkStyle.getString(Lang.as("对账日期"), "TBDate_"));
                phoneLine2.slot1(chunkStyle.getString(Lang.as("预估收款日"), "DueDate_"));
                phoneLine2.slot2(chunkStyle.getString(Lang.as("主责业务"), "SalesName_")
                        .url(() -> String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"))));

                VuiBlock3201 phoneLine3 = new VuiBlock3201(chunk);
                phoneLine3.slot0(chunkStyle.getString(Lang.as("币别"), "Currency_"));
                phoneLine3.slot1(chunkStyle.getNumber(Lang.as("本期应收"), "Amount_"));
                phoneLine3.slot2(chunkStyle.getString(Lang.as("发票编号"), "InvoiceNo_"));

                VuiBlock2201 phoneLine4 = new VuiBlock2201(chunk);
                phoneLine4.slot0(chunkStyle.getString(Lang.as("生成方式"), "CreateType_"));
                phoneLine4.slot1(chunkStyle.getNumber(Lang.as("冲账金额"), "BillAmount_"));
                phoneLine4.ratio(1, 2);

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString("客户简称", "CusName_")
                        .url(() -> String.format("CusInfo?code=%s", dataOut.getString("CusCode_"))));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(crForm, dataOut);
                // Selecting bills for invoicing needs both the 已生效 status filter, compared as its
                // ordinal in string form, and isFplOriginal() on the server config.
                boolean crBill = String.valueOf(TBStatusEnum.已生效.ordinal()).equals(headIn.getString("Status_"))
                        && serverConfig.isFplOriginal();
                if (crBill) {
                    // The checkbox posts the bill number as "tbNos" inside the form with id
                    // "crBill", which the 申请开票 button below submits.
                    AbstractField selectCol = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    selectCol.createText((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", ds.getString("TBNo_"));
                    });
                }
                // 行号
                new ItField(grid);
                // 单号
                TBNoFieldNew tbNoField = new TBNoFieldNew(grid, Lang.as("对账单号"), "TBNo_", "Status_");
                tbNoField.setShortName("").createUrl((record, recordUrl) -> {
                    recordUrl.setSite("FrmTranCRBill.modify");
                    recordUrl.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("对账日期"), "TBDate_");
                new StringField(grid, Lang.as("发票编号"), "InvoiceNo_", 6);
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("本期应收"), "Amount_");
                new DoubleField(grid, Lang.as("冲账金额"), "BillAmount_");
                new StringField(grid, Lang.as("币别"), "Currency_", 4);
                new DateField(grid, Lang.as("预估收款日"), "DueDate_");

                RadioField createTypeField = new RadioField(grid, Lang.as("生成方式"), "CreateType_", 4);
                createTypeField.add(CreateBillEnum.values()).setAlign("center");

                if (crBill) {
                    // The customer code comes from the search row, so it is the customer filter
                    // the search ran with, possibly empty.
                    String url = "FrmTranCRBill.applyForInvoicing?CusCode_=" + headIn.getString("CusCode_");
                    footer.addButton(Lang.as("申请开票"), "javascript:submitForm('crBill','','" + url + "')");
                }

                AbstractGridLine firstLine = grid.getLine(1);
                new StringField(firstLine, "", "blank");
                new StringField(firstLine, Lang.as("备注"), "Remark_");
                AbstractGridLine secondLine = grid.getLine(2);
                new StringField(secondLine, "", "blank");
                new StringField(secondLine, Lang.as("签核进度"), "CheckRecord", 2)
                        .setReadonly(true);
                // Each extra line is shown only for rows with a non-empty remark or approval
                // record. The line is told apart by whether its field list mentions "Remark_".
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("CheckRecord")));
                    }
                });
                // The remark line has a blank first cell, so its second cell spans one column
                // fewer than the master line to fill the same width.
                firstLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                secondLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UISheetLine totalSection = new UISheetLine(toolbar);
            totalSection.setCaption(Lang.as("数据合计"));
            // Totals are summed over every record in the result, not only the rows on the current
            // phone page.
            double amount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("BillAmount_")).sum();
            new StrongItem(totalSection).setName(Lang.as("本期应收")).setValue(amount);
            new StrongItem(totalSection).setName(Lang.as("冲账金额")).setValue(billAmount);
            // The outstanding amount is rounded after subtracting, e.g. 1200.50 - 300.25 = 900.25.
            new StrongItem(totalSection).setName(Lang.as("待冲金额")).setValue(Utils.roundTo(amount - billAmount, -2));

            // This is a one-time message, e.g. from appendHead. It is shown once and cleared so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * This sets up the customer picker through its own buffer. It makes FrmTranCRBill.appendHead
     * the selection target and this page the previous page, then redirects to it.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "-2");
            buff.setValue("isEntrust", true);
            buff.setValue("selectTarget", "FrmTranCRBill.appendHead");
            buff.setValue("proirPage", "FrmTranCRBill");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * This is called back by the customer picker with the chosen code. Any failure is stored as a
     * message and sends the user back to the list. On success it opens the new bill for editing.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            String cusCode = getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, "FrmTranCRBill");
            }
            // 调用服务
            ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new bill number comes from the service's result head.
            return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
        }
    }

}
