package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

/**
 * Form for the receivable summary and the per-customer reconciliation detail. It is
 * prototype-scoped, so each request gets its own instance and its own injected fields.
 */
@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    /**
     * Used here only to decide whether the remark cell in the second grid line is read-only.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Builds the receivable reconciliation detail page: the header, help text,
     * footer buttons, the search block, and the result grid or mobile chunk with
     * totals and export, print and attachment links.
     */
    public IPage showTBDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对账明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户对账明细"));
        section1.addLine(Lang.as("起始日期为月初才会显示期初余额"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmCheckAR.saveRemarkB')");
        footer.addButton(Lang.as("已对账"),
                "javascript:submitForm('form2', '2', 'TFrmCheckAR.changeBillStatus');");
        footer.addButton(Lang.as("未对账"), "javascript:verifySumber0('TFrmCheckAR.changeBillStatus')");
        // This must match the checkbox name written by the select column, so check-all reaches
        // every row.
        footer.setCheckAllTargetId("checkBoxName");
        footer.getOperation().getCheckAll().setOnclick("allClick(this)");

        // The first pass turns the year-months held in the buffer into full month bounds. For
        // example, "from" becomes the first day of its month and "to" the last day of its month.
        // The block closes the buffer before the same key is opened again below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmCheckAR.showTBDetail")) {
            buff.setValue("TBDate_From", (new FastDate(jspPage.getValue(buff, "ymFrom"))).toMonthBof().toFastDate());
            buff.setValue("TBDate_To", (new FastDate(jspPage.getValue(buff, "ymTo"))).toMonthEof().toFastDate());
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmCheckAR.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "TFrmCheckAR")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/finance/TFrmCheckARAP_showTBDetail.js");
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("clearNearHidden();");
                    // The script gets 1 when the Customer_JiangShan plugin is on and 2 otherwise.
                    // It must agree with the column layout chosen further down.
                    html.println("page_main(%s);",
                            PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ? 1 : 2);
                });

                String currency = jspPage.getValue(buffSearch, "Currency_");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");
                String tb = jspPage.getValue(buffSearch, "tb");

                // An empty year-month defaults to the current one. It is stored in both buffers,
                // under "ymFrom" in this form's buffer and "YMFrom" in the search buffer, so both
                // pages see it.
                if ("".equals(ymFrom)) {
                    ymFrom = new Datetime().getYearMonth();
                    buff.setValue("ymFrom", ymFrom);
                    buffSearch.setValue("YMFrom", ymFrom);
                }

                if ("".equals(ymTo)) {
                    ymTo = new Datetime().getYearMonth();
                    buff.setValue("ymTo", ymTo);
                    buffSearch.setValue("YMTo", ymTo);
                }
                // 查询条件
                DataRow dataRow = new DataRow();
                // The month bounds are built from ymFrom and ymTo after the defaults are applied,
                // so neither date is ever built from an empty value.
                dataRow.setValue("TBDate_From", new Datetime(ymFrom).toMonthBof());
                dataRow.setValue("TBDate_To", new Datetime(ymTo).toMonthEof().toFastDate());
                dataRow.setValue("CusCode_", cusCode);
                dataRow.setValue("BillStatus_", jspPage.getValue(buff, "BillStatus_"));
                // 取客户简称
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

                String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataRow.setValue("CusName_", cusName);
                dataRow.setValue("TB_", tb);
                dataRow.setValue("Currency_", currency);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action(this.getClass().getSimpleName() + ".showTBDetail");
                search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search");
                // The PC template replaces the phone template set just above, so the order of
                // these two calls matters.
                if (!isPhone())
                    search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search_pc");
                search.dataRow(dataRow);
                search.buffer(buff);

                SsrFormStyleDefault formStyleDefault = search.defaultStyle();
                // The tab keys are enum ordinals as strings, with "" meaning all statuses.
                // Reordering the BillStatusEnum constants changes which status each tab selects.
                SsrBlock tabs = search.addBlock(new SsrFormStyleExtends().getTabs("BillStatus_"))
                        .toMap("", Lang.as("全部"))
                        .toMap("" + BillStatusEnum.未对账.ordinal(), BillStatusEnum.未对账.name())
                        .toMap("" + BillStatusEnum.对账中.ordinal(), BillStatusEnum.对账中.name())
                        .toMap("" + BillStatusEnum.已对账.ordinal(), BillStatusEnum.已对账.name());
                search.addBlock(formStyleDefault.getString(Lang.as("客户简称"), "CusName_").readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());
                buff.setValue("CusName_", cusName);

                // True only when a status is given and it is the unreconciled one. Any other
                // value, or none, keeps the date range.
                boolean billStatus = dataRow.hasValue("BillStatus_")
                        && dataRow.getEnum("BillStatus_", BillStatusEnum.class) == BillStatusEnum.未对账;
                // For unreconciled bills the date range is cleared, the date inputs are not added,
                // and the search button is hidden. The query then runs without date bounds.
                if (billStatus) {
                    dataRow.setValue("TBDate_From", "");
                    dataRow.setValue("TBDate_To", "");
                    tabs.option("_isShowSearchButton", "0");
                } else {
                    search.addBlock(formStyleDefault.getDate(Lang.as("起始时间"), "TBDate_From").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                    search.addBlock(formStyleDefault.getDate(Lang.as("截止时间"), "TBDate_To").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                }

                // The config is loaded before readAll, and readAll runs before anything reads
                // dataRow. Submitted values therefore override the defaults set above, and
                // everything below sees the submitted state.
                search.strict(false);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // These dates are read after readAll, so they are what the user submitted. They
                // are used only for the attachment info string.
                String dateFrom = dataRow.getString("TBDate_From");
                String dateTo = dataRow.getString("TBDate_To");
                // 查询对账明细
                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, dataRow);
                // On failure the page shows just the message, with no grid, totals, export or
                // print links.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // When there are rows, one extra trailing row is appended with both amounts set to
                // 0. An empty result gets no extra row. The zeros render as blanks and add nothing
                // to those two totals.
                if (!dataOut.eof()) {
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("DaiAmount_", 0);
                }

                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");

                // A two-decimal format with thousands grouping. For example, 1234.5 gives
                // "1,234.50" and -0.125 gives "-0.12" under the default half-even rounding. Every
                // amount cell below prints an exact 0 as blank instead of "0.00".
                DecimalFormat dl = new DecimalFormat("#,##0.00");

                if (getClient().isPhone()) {

                    VuiChunk chunk = new VuiChunk(aform);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    // 样式
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // 摘要
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));
                    // 单据编号，单据日期
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    // The document link gets "-" plus the line number only when TBNo_ is
                    // non-empty. For example, TBNo_ "A1" with It_ "3" shows as the link followed
                    // by "-3".
                    block2.slot0(chunkStyle2.getCustomString(Lang.as("单据编号"), "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")
                                + (Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : "-" + dataOut.getString("It_"));
                    }));
                    block2.slot2(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    // 本期应收、本期收款、期末余额
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle2.getCustomString(Lang.as("本期应收"), "OriAmount_", () -> {
                        Double amount = dataOut.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0 ? "" : amountFormat;
                    }));
                    block4.slot1(chunkStyle2.getCustomString(Lang.as("本期收款"), "DaiAmount_", () -> {
                        Double amount = dataOut.getDouble("DaiAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0 ? "" : amountFormat;
                    }));
                    block4.slot2(chunkStyle2.getCustomString(Lang.as("期末余额"), "EndAmount_", () -> {
                        Double amount = dataOut.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0 ? "" : amountFormat;
                    }));

                } else {

                    DataGrid grid = jspPage.createGrid(aform, dataOut);
                    AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 3).setAlign("center")
                            .setShortName("");
                    fdSelect.createText((record, html) -> {
                        // The checkbox value joins document number and line number with a
                        // backquote, such as "A1`3". The footer actions submit values in this
                        // form.
                        String input = "<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>";
                        html.print(input, record.getString("TBNo_"), record.getString("It_"));
                    });
                    new ItField(grid);
                    new DateField(grid, Lang.as("单据日期"), "TBDate_");
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                    new StringField(grid, Lang.as("单序"), "It_", 3);

                    StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);

                    DescSpecField col6 = null;
                    StringField col7 = null;

                    // The Customer_JiangShan plugin replaces the plain spec column with internal
                    // name, internal spec and the English description/spec columns.
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 内部品名
                        col7 = new StringField(grid, Lang.as("内部品名"), "DescCusModel", 12);
                        col7.createText((record, html) -> {
                            String desc = record.getString("Desc_");
                            String cusModel = record.getString("cusModel_");
                            // 内部品名链接
                            UrlRecord url2 = new UrlRecord();
                            url2.setSite("PartInfo");
                            url2.putParam("code", record.getString("PartCode_"));
                            url2.setTarget("_blank");
                            url2.setName(desc);

                            // cusModel is escaped before it is wrapped in markup, so only the
                            // wrapper tag reaches the page as HTML. An empty cusModel stays empty
                            // and adds nothing after the link.
                            if (!"".equals(cusModel)) {
                                cusModel = String.format("<font style=\"color: #203346;\">%s</font>",
                                        escapeHtml(cusModel));
                            }
                            // The URL, target and name are each escaped separately because they
                            // land inside attributes and element text.
                            html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", escapeHtml(url2.getUrl()),
                                    escapeHtml(url2.getTarget()), escapeHtml(url2.getName()), cusModel);
                        });
                        // 内部规格
                        new StringField(grid, Lang.as("内部规格"), "Spec_", 7);
                        // 品名规格
                        col6 = new DescSpecField(grid, Lang.as("品名规格"), "EnDescSpec_", "PartCode_");
                        col6.setDescField("EnDesc_");
                        col6.setSpecField("EnSpec_");
                    } else {
                        col6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                        col6.setShortName("");
                    }

                    new StringField(grid, Lang.as("摘要"), "Subject_", 12);
                    StringField col8 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
                    DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_");

                    DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                    DoubleField col11 = new DoubleField(grid, Lang.as("本期应收"), "OriAmount_", 5);
                    col11.createText((record, html) -> {
                        Double amount = record.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField col17 = new DoubleField(grid, Lang.as("本期收款"), "DaiAmount_", 5);
                    col17.createText((record, html) -> {
                        Double amount = record.getDouble("DaiAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });

                    boolean multiQuote = EnableMultiUnitQuotePriceCC.isOn(this);
                    StringField col12 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
                    col12.setAlign("center");
                    StringField col13 = new StringField(grid, Lang.as("包装量"), "Rate1_", 4);
                    StringField col14 = new StringField(grid, Lang.as("件数"), "Num1_", 4);
                    StringField col15 = new StringField(grid, Lang.as("包装单价"), "BoxOriUP_", 4);
                    DoubleField col16 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 4)
                            .setFormat("#,##0.00");
                    // The packing columns are hidden by setting width 0 instead of not being
                    // created. Their variables stay non-null for the customisation list below.
                    if (!multiQuote) {
                        col12.setWidth(0);
                        col13.setWidth(0);
                        col14.setWidth(0);
                        col15.setWidth(0);
                        col16.setWidth(0);
                    }

                    DoubleField col18 = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 5);
                    col18.createText((record, html) -> {
                        Double amount = record.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField col19 = new DoubleField(grid, Lang.as("已开票"), "IVAmount_", 5);
                    col19.createText((record, html) -> {
                        Double amount = record.getDouble("IVAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField col20 = new DoubleField(grid, Lang.as("累计未票"), "NoIVAmount_", 5);
                    col20.createText((record, html) -> {
                        Double amount = record.getDouble("NoIVAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField col21 = new DoubleField(grid, Lang.as("历史未票"), "HistoryIVAmount_", 5);
                    col21.createText((record, html) -> {
                        Double amount = record.getDouble("HistoryIVAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });

                    StringField col22 = new StringField(grid, Lang.as("开票状态"), "IVStatus_", 4);
                    RadioField col23 = new RadioField(grid, Lang.as("对账状态"), "BillStatus_", 4);
                    col23.add(BillStatusEnum.values());

                    StringField col24 = new StringField(grid, Lang.as("凭证编号"), "ToAccNo_", 4);
                    col24.createUrl((record, url2) -> {
                        url2.setSite("TFrmAccBook.modify");
                        // The voucher page is opened with "-1" appended to the voucher number. For
                        // example, voucher V9 opens as "V9-1".
                        url2.putParam("tbNo", String.format("%s-1", record.getString("ToAccNo_")));
                        url2.setTarget("TFrmAccBook.modify");
                    });

                    StringField col25 = new StringField(grid, Lang.as("备注"), "Remark_");
                    TBLinkField col26 = new TBLinkField(grid, Lang.as("订单编号"), "OrdNo_");

                    // The remark link and the second grid line exist only without the
                    // Customer_JiangShan plugin.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 备注
                        OperaField opera = new OperaField(grid);
                        opera.setValue(Lang.as("备注")).setName(Lang.as("查看")).setShortName("");
                        opera.createText((record, html) -> {
                            // The toggled element id is built from the record number, for example
                            // record 4 toggles "tr4_1". It has to match the id of that record's
                            // second line.
                            String url2 = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
                                    record.dataSet().recNo(), Lang.as("备注"));
                            html.print(url2);
                        });
                        // 第二行明细
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(serverConfig.isFplOriginal());
                        // The first cell of the second line is a blank filler. The remark cell
                        // spans all remaining master columns, so it is the master field count
                        // minus 1. With 30 master fields it spans 29.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }

                    // These are the columns the user may reorder or hide through the saved layout.
                    // Columns not listed, such as the amount and balance columns, are not passed
                    // to the manager.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col6);
                    items.add(col8);
                    items.add(col9);
                    items.add(col10);
                    items.add(col12);
                    items.add(col13);
                    items.add(col15);
                    items.add(col16);
                    items.add(col19);
                    items.add(col20);
                    items.add(col21);
                    items.add(col22);
                    items.add(col23);
                    items.add(col24);
                    items.add(col25);
                    items.add(col26);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The third argument is true whenever the grid has rows, which includes the
                    // appended trailing row.
                    gcm.loadFromMongo("TFrmCheckAR.showTBDetail", items, grid.dataSet().size() > 0);

                    // The second line of a record is shown only when its remark is non-empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                // Totals cover every row, including the appended trailing row. NoCRAmount_ is
                // summed even though no grid column shows it.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_", "NoCRAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("借方金额")).setValue(sum.getDouble("OriAmount_"));
                new StrongItem(section2).setName(Lang.as("贷方金额")).setValue(sum.getDouble("DaiAmount_"));
                new StrongItem(section2).setName(Lang.as("开票金额")).setValue(sum.getDouble("IVAmount_"));
                new StrongItem(section2).setName(Lang.as("未对账金额")).setValue(sum.getDouble("NoCRAmount_"));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);

                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("导出到XLS(不含收款)")).setSite("TFrmCheckAR.exportTBDetail");
                // Export and print links carry the service id and export key, so the target action
                // works from this same query result.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                var url1 = section3.addUrl();
                url1.setName(Lang.as("导出到XLS(全部)")).setSite("TFrmCheckAR.exportTBDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                url1.putParam("exportAll", "true");
                // 挂载插件提供的导出项
                Plugins.attachExport(this, section3, svr, "showTBDetail");

                UISheetUrl section4 = new UISheetUrl(toolbar);

                var url5 = section4.addUrl();
                url5.setName(Lang.as("打印明细")).setSite("TFrmCheckAR.printerTRptCRDetail");
                url5.putParam("service", svr.id());
                url5.putParam("exportKey", svr.getExportKey());
                url5.putParam("cusCode", cusCode);
                url5.putParam("class", "TExoortCRDetail");
                url5.putParam("printClassName", "TRptCRDetail");

                var url3 = section4.addUrl();
                url3.setName(Lang.as("打印明细(无管理编号)")).setSite("TFrmCheckAR.printTBDetailPDF");
                url3.putParam("cusCode", cusCode);
                url3.putParam("showManageNo", "false");
                url3.putParam("service", svr.id());
                url3.putParam("exportKey", svr.getExportKey());
                url3.setTarget("_blank");
                // 挂载插件提供的打印项
                Plugins.attachPrint(this, section4, svr, "showTBDetail");

                section4.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmCheckAR.setTBDetailCustomGrid");

                // 打印对账函
                var url7 = section4.addUrl();
                url7.setName(Lang.as("打印对账函")).setSite("TFrmCheckAR.printCRDetailPDF");
                url7.setTarget("_blank");
                // 夹带附档参数
                String fileNo = String.format("CRDetailPDF_%s", cusCode);
                // The dates lose their hyphens, so yyyy-MM-dd becomes yyyyMMdd. If a date is
                // empty, its part of the string is empty, leaving bare underscores.
                String info = String.format("%s_%s_%s", cusName, dateFrom.replace("-", ""), dateTo.replace("-", ""));
                section4.addUrl().setSite("TFrmCheckAR.uploadFile").setName(Lang.as("夹带附档"))
                        .putParam("tbNo", fileNo).putParam("status", "0").putParam("info", info).setTarget("_blank");

                // The message is shown once and then cleared, so a refresh does not show it again.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Returns "" for null. Otherwise it replaces the five HTML-special characters one character at
     * a time, so existing entities are escaped again instead of being left as they are. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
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

}
