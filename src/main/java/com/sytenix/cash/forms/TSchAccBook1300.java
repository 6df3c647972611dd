/*
 * Shows a month's bank deposit balances per bank, lets the user drill into one bank's transactions
 * for a date range, and exports or prints those rows. execute builds a month search form, calls
 * getBankAmount, and renders the rows as scroll chunks on phones or a paged grid elsewhere; each
 * ordinary bank row links to detail with bankCode and YM. detail reads those values back, takes
 * the opening balance from getBankAmount and the transactions from getBankDetail, inserts an
 * opening row, recomputes the in/out split and a running balance, then appends a total row. Its
 * toolbar links pass the service id, export key and dates on to detailExport and printDetailPDF.
 * printDetailPDF rebuilds the same ledger from the request data stored under the export key and
 * sends it to a PDF report.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.itextpdf.text.DocumentException;
import com.sytenix.cash.report.TranAccBook1300Report;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "银行存款余额", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-13")
public class TSchAccBook1300 extends CustomForm {
    /**
     * Used only by printDetailPDF, to turn the current user code into the printer name shown in
     * the report head.
     */
    @Autowired
    private UserList userList;
    /**
     * Used by execute to fill the currency choices and the default currency when the
     * multi-currency menu is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("银行存款余额"));
        // The buffer is keyed on the user code and "TSchAccBook1300", the same key detail opens,
        // so values written here and there share one per-user store; try-with-resources closes it
        // before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchAccBook1300")) {
            // Clears dateFm and dateTo in the shared buffer each time the summary page opens.
            buff.setValue("dateFm", "");
            buff.setValue("dateTo", "");

            VuiForm search = new VuiForm(jspPage.getContent());
            // 前端值
            DataRow dataIn = new DataRow();
            // Default month is the current year-month; a submitted value read by readAll below
            // replaces it.
            dataIn.setValue("YM_", new Datetime().getYearMonth());
            search.buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // 后端值
            search.action("TSchAccBook1300");
            // 配置使用的表达式模板
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // templateId is set twice on desktop; the second call wins, so non-phone clients use
            // the "_pc" template.
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 选择月份
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The month box accepts exactly six digits in the yyyyMM form, for example 202310, and
            // picks values through the year-month dialog.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle
                            .getString(Lang.as("起始年月"), "YM_")
                            .pattern("\\d{6}")
                            .placeholder("yyyyMM")
                            .dialog(DialogConfig.showYMDialog()))
            );

            // 只有启用了多币别功能，才显示相关字段
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 读取现有币别参数
                Map<String, String> fdCurrency = new LinkedHashMap<>();
                // loadToMap fills the ordered map with the currency choices, and its return value
                // becomes the default Currency_ in the search row before the request is read.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, fdCurrency));
                // 兼容多币别版本
                search.addBlock(formStyle
                        .getString(Lang.as("币别"), "Currency_")
                        .toMap(fdCurrency)
                );
            }
            // loadConfig runs before readAll so that values submitted with "submit" are applied on
            // top of the configured form.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search row carries YM_ and, with multi-currency, Currency_ to the service; on
            // failure only the message is shown and no grid is built.
            ServiceSign svr = FinanceServices.TAppAccType2.getBankAmount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();


            // Two-decimal display pattern, shared by every formatted number column below.
            String formatStyle = "0.00";

            // The phone layout uses getClient().isPhone(), while the template choice above uses
            // isPhone(); both pick the compact form on phones.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phones load 50 balance rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("银行名称"), "BankCode_").hideTitle(true));
                block1.slot2(blockStyle2.getCustomString("", "opera_", () -> {
                    // The lambda reads dataOut's current record while each row is rendered; the
                    // total row (BankCode_ equal to the translated "合计：") and the "代收账户" row get
                    // plain text with no drill-down link.
                    if (Lang.as("合计：").equals(dataOut.getString("BankCode_")) || "代收账户".equals(dataOut.getString("BankCode_"))) {
                        return Lang.as("查看原始");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchAccBook1300.detail");
                        url.putParam("bankCode", dataOut.getString("BankCode_"));
                        url.putParam("YM", search.dataRow().getString("YM_"));
                        // For example bankCode X and YM 202310 produce a link to
                        // TSchAccBook1300.detail carrying those two parameters, which detail reads
                        // back with jspPage.getValue.
                        return String.format("<a href=\"%s\" >%s</a>", url.getUrl(), Lang.as("查看原始"));
                    }
                }));


                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getNumber(Lang.as("期初金额"), "InitAmount_").formatStyle(formatStyle));
                block2.slot1(blockStyle.getNumber(Lang.as("本期收入"), "InAmount_").formatStyle(formatStyle));
                block2.slot2(blockStyle.getNumber(Lang.as("本期支出"), "OutAmount_").formatStyle(formatStyle));

                // With multi-currency, three more blocks show the end balance, exchange rates,
                // local-currency amounts and exchange difference; block5 splits its two slots 1:2.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    var block3 = new VuiBlock3201(chunk);
                    block3.slot0(blockStyle.getNumber(Lang.as("期末结余"), "EndAmount_").formatStyle(formatStyle));
                    block3.slot1(blockStyle.getNumber(Lang.as("期初汇率"), "InitExRate_").formatStyle(formatStyle));
                    block3.slot2(blockStyle.getNumber(Lang.as("本币期初"), "LocalInitAmount_").formatStyle(formatStyle));

                    var block4 = new VuiBlock3201(chunk);
                    block4.slot0(blockStyle.getNumber(Lang.as("本币调整"), "LocalAdjustAmount_").formatStyle(formatStyle));
                    block4.slot1(blockStyle.getNumber(Lang.as("本币期末"), "LocalEndAmount_").formatStyle(formatStyle));
                    block4.slot2(blockStyle.getNumber(Lang.as("期末汇率"), "EndExRate_").formatStyle(formatStyle));

                    // 第五行
                    var block5 = new VuiBlock2201(chunk);
                    block5.slot0(blockStyle.getNumber(Lang.as("期末币值"), "EndCurrencyValue_").formatStyle(formatStyle));
                    block5.slot1(blockStyle.getNumber(Lang.as("汇差金额"), "ExchangeAmount_").formatStyle(formatStyle));

                    block5.ratio(1, 2);
                } else {
                    // Without multi-currency the end balance stands alone and takes no
                    // formatStyle, so it uses the block's default number format.
                    var block3 = new VuiBlock1201(chunk);
                    block3.slot0(blockStyle.getNumber(Lang.as("期末结余"), "EndAmount_"));
                }

            } else {
                // Desktop rows go into a flip-paged grid whose numeric columns are right-aligned
                // with two decimals; every column has width 4 except the link column, which has 2.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setId("grid");
                grid.setPage(new FlipMutiPage());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("统计年月"), "YM_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("银行名称"), "BankCode_", 4));
                grid.addBlock(gridStyle.getNumber(Lang.as("期初金额"), "InitAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("本期收入"), "InAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("本期支出"), "OutAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber(Lang.as("期末结余"), "EndAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                // Same link rule as the phone layout: the total and "代收账户" rows get plain text,
                // every other row links to detail for its bank and the searched month.
                grid.addBlock(gridStyle2.getCustomString(Lang.as("操作"), "opera_", () -> {
                    if (Lang.as("合计：").equals(dataOut.getString("BankCode_")) || "代收账户".equals(dataOut.getString("BankCode_"))) {
                        return Lang.as("查看原始");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchAccBook1300.detail");
                        url.putParam("bankCode", dataOut.getString("BankCode_"));
                        url.putParam("YM", search.dataRow().getString("YM_"));
                        return String.format("<a href=\"%s\" >%s</a>", url.getUrl(), Lang.as("查看原始"));
                    }
                }, 2));

                // Loads the grid configuration only after all columns are added.
                grid.loadConfig(this);

            }
            // 动态创建按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("银行存款余额"));

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("银行账与总账比较")).setSite("TWebAccDiffBank");
            section1.addUrl().setName(Lang.as("银行余额回算")).setSite("TWebSysDataCheck.calBank");

            // The exchange-difference adjustment link is offered only when the multi-currency menu
            // is ordered.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                section1.addUrl().setName(Lang.as("汇差金额调整")).setSite("FrmBankExchangeAdjust");
            }
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出文件"));
            url.setSite("TSchAccBook1300.export");
            // The export link carries the id and export key of this getBankAmount call on the
            // request to the export entry point.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 外部事件
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer under "msg" is shown once, then cleared so it does not
            // appear on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for this form through ExportExcelQueue, using the export function as
     * its target.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchAccBook1300", "TSchAccBook1300.export");
    }

    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchAccBook1300", Lang.as("银行存款余额"));
        header.setPageTitle(Lang.as("原始交易明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchAccBook1300")) {
            // YM and bankCode come from the link built in execute; with no YM the current month is
            // used.
            String YM = jspPage.getValue(buff, "YM");
            if (Utils.isEmpty(YM)) {
                YM = new Datetime().getYearMonth();
            }
            String bankCode = jspPage.getValue(buff, "bankCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            // 前端值
            DataRow dataIn = new DataRow();
            // The month is widened to its first and last day, for example YM 202310 gives
            // TBDate_From 2023-10-01 and TBDate_To 2023-10-31.
            dataIn.setValue("TBDate_From", new Datetime(YM).toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new Datetime(YM).toMonthEof().getDate());
            dataIn.setValue("BankName", bankCode);

            // The same range and bank are also written to the shared buffer, so the buffered
            // values match the chosen bank and month.
            buff.setValue("TBDate_From", new Datetime(YM).toMonthBof().getDate());
            buff.setValue("TBDate_To", new Datetime(YM).toMonthEof().getDate());
            buff.setValue("BankName", bankCode);
            search.buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // 后端值
            search.action("TSchAccBook1300.detail");
            // 配置使用的表达式模板
            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_detail_search_pc");
            }

            // 选择日期范围
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("交易起止"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd"))
            );
            // The bank name is read-only and forced visible, so this page always stays on the bank
            // passed in, while the date range can still be edited.
            search.addBlock(formStyle.getString(Lang.as("银行名称"), "BankName").readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The dates taken from the form after readAll, possibly edited by the user, drive both
            // service calls below.
            FastDate dateFm = new FastDate(search.dataRow().getString("TBDate_From"));
            FastDate dateTo = new FastDate(search.dataRow().getString("TBDate_To"));
            String TBDateFrom = dateFm.getDate();
            String TBDate_To = dateTo.getDate();

            // 取期初
            ServiceSign svr1 = FinanceServices.TAppAccType2.getBankAmount.callLocal(this,
                    DataRow.of(
                            "YM_", dateFm.getYearMonth(),
                            "BankCode_", bankCode
                    ));
            // The opening balance is asked for the month of the start date; a failure returns the
            // page with only the message.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            // When getBankAmount returns no row, the opening balance falls back to zero.
            double initAmount = svr1.dataOut().eof() ? 0.0f : svr1.dataOut().getDouble("InitAmount_");

            // 取交易明细
            ServiceSign svr2 = FinanceServices.TAppAccType2.getBankDetail.callLocal(this, DataRow.of(
                    "BankCode_", bankCode,
                    "TBDateTo", TBDate_To,
                    "TBDateFm", TBDateFrom
            ));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet dataOut = svr2.dataOut();
            // The appended opening row holds the opening balance in TOriAmount_; sorting by
            // TBDate_ and then TBNo_ descending places it ahead of same-date bills whose numbers
            // sort below the marker text.
            dataOut.append();
            dataOut.setValue("TBDate_", dateFm.getDate());
            dataOut.setValue("TBNo_", Lang.as("（期初数据）"));
            dataOut.setValue("InAmount_", 0);
            dataOut.setValue("OutAmount_", 0);
            dataOut.setValue("TOriAmount_", initAmount);
            dataOut.setSort("TBDate_", "TBNo_ DESC");
            dataOut.first();

            // Before the loop each transaction's TOriAmount_ holds a signed amount; the loop
            // splits it into InAmount_/OutAmount_ and overwrites TOriAmount_ with the running
            // balance. Example: opening 1000, then +500 and -200, gives balances 1500 and 1300,
            // with totals in 500 and out 200.
            double inAmount = 0.0, outAmount = 0.0, toriAmount = 0.0;
            while (dataOut.fetch()) {
                // The opening row resets the running balance to the opening amount and keeps its
                // own values untouched.
                if (Lang.as("（期初数据）").equals(dataOut.getString("TBNo_"))) {
                    toriAmount = initAmount;
                    continue;
                }
                // The signed amount is formatted to at most two decimals and parsed back, falling
                // back to 0 if parsing fails; a zero amount takes the else branch and shows 0 in
                // and 0 out.
                double oriAmount = Utils.strToDoubleDef(Utils.formatFloat("0.##", dataOut.getDouble("TOriAmount_")), 0);
                if (oriAmount > 0) {
                    dataOut.setValue("InAmount_", oriAmount);
                    dataOut.setValue("OutAmount_", 0);
                } else {
                    dataOut.setValue("InAmount_", 0);
                    dataOut.setValue("OutAmount_", -oriAmount);
                }
                inAmount += dataOut.getDouble("InAmount_");
                outAmount += dataOut.getDouble("OutAmount_");
                toriAmount += dataOut.getDouble("InAmount_") - dataOut.getDouble("OutAmount_");
                dataOut.setValue("TOriAmount_", toriAmount);
            }
            // The total row is dated with the end date and holds only the summed in and out
            // amounts, with no balance.
            dataOut.append();
            dataOut.setValue("TBDate_", dateTo.getDate());
            dataOut.setValue("TBNo_", Lang.as("合计："));
            dataOut.setValue("InAmount_", inAmount);
            dataOut.setValue("OutAmount_", outAmount);

            String formatSytle = "0.00";

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // Takes the two-character prefix with Utils.copy(tbNo, 1, 2); only an all-letter
                // prefix becomes a link to that bill type's detail page, so the opening and total
                // rows stay plain text. TBType.of runs for every row, before the letter check.
                block1.slot1(blockStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> {
                    String tbNo = dataOut.getString("TBNo_");
                    String tb = Utils.copy(tbNo, 1, 2);
                    String detailUrl = TBType.of(tb).detailUrl();
                    if (tb.matches("[a-zA-Z]+")) {
                        UrlRecord url = new UrlRecord();
                        if (tb.equals(TBType.AC.name())) {
                            url.setSite(detailUrl);
                            // Bills with the AC prefix link with "-1" appended to the number;
                            // every other letter prefix links with the bare number.
                            url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                        } else {
                            url.setSite(detailUrl);
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                        }
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), tbNo);
                    }
                    return tbNo;
                }));

                var block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle2.getCustomRowString(Lang.as("对象简称"), "ObjName_", () -> {
                    // A non-empty object name is shown as name followed by the code in brackets,
                    // for example Name(C001); an empty name is shown as is.
                    if (!"".equals(dataOut.getString("ObjName_"))) {
                        return String.format("%s(%s)",
                                dataOut.getString("ObjName_"),
                                dataOut.getString("ObjCode_")
                        );
                    }
                    return dataOut.getString("ObjName_");
                }));


                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("交易日期"), "TBDate_"));
                block2.slot1(blockStyle.getRowString(Lang.as("单据类型"), "TB_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("进项"), "InAmount_").formatStyle(formatSytle));
                block3.slot1(blockStyle.getRowNumber(Lang.as("出项"), "OutAmount_").formatStyle(formatSytle));

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("结余"), "TOriAmount_").formatStyle(formatSytle));
                block4.slot1(blockStyle.getRowString(Lang.as("银行名称"), "BankCode_"));
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                // Desktop uses the field-based DataGrid with scroll paging and must be added to
                // the page under "grid" explicitly.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new ScrollMutiPage());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                AbstractField col1 = new StringField(grid, Lang.as("对象简称"), "ObjName_", 6);
                // Prints nothing when ObjName_ is empty, otherwise name(code), as on phones.
                col1.createText((record, html) -> {
                    if (!"".equals(record.getString("ObjName_"))) {
                        html.print("%s(%s)", record.getString("ObjName_"), record.getString("ObjCode_"));
                    }
                });
                new DateField(grid, Lang.as("交易日期"), "TBDate_");
                StringField col3 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                // Same prefix rule as the phone link; when the prefix is not all letters no site
                // is set on the url.
                col3.createUrl((record, url) -> {
                    String tbNo = record.getString("TBNo_");
                    String tb = Utils.copy(tbNo, 1, 2);
                    String detailUrl = TBType.of(tb).detailUrl();
                    if (tb.matches("[a-zA-Z]+")) {
                        if (tb.equals(TBType.AC.name())) {
                            url.setSite(detailUrl);
                            url.putParam("tbNo", record.getString("TBNo_") + "-1");
                        } else {
                            url.setSite(detailUrl);
                            url.putParam("tbNo", record.getString("TBNo_"));
                        }
                    }
                });
                new StringField(grid, Lang.as("单据类型"), "TB_", 4);
                new DoubleField(grid, Lang.as("进项"), "InAmount_", 4).setFormat(formatSytle);
                new DoubleField(grid, Lang.as("出项"), "OutAmount_", 4).setFormat(formatSytle);
                new DoubleField(grid, Lang.as("结余"), "TOriAmount_", 4).setFormat(formatSytle);
                new StringField(grid, Lang.as("银行名称"), "BankCode_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
                jspPage.add("grid", grid);
            }

            // 动态创建按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("原始交易数据"));

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出文件"));
            url.setSite("TSchAccBook1300.detailExport");
            // Besides the service id and export key, the export link carries the start month, bank
            // and end date, which detailExport passes on as head values.
            url.putParam("service", svr2.id());
            url.putParam("exportKey", svr2.getExportKey());
            url.putParam("ym", dateFm.getYearMonth());
            url.putParam("bankCode", bankCode);
            url.putParam("endDate", dateTo.getDate());

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            // The print link opens in a new window; beginYm is the start month in yyyyMM form,
            // while endYm carries the full end date text, which printDetailPDF uses as a date.
            url2.setName(Lang.as("打印明细"))
                    .setSite("TSchAccBook1300.printDetailPDF");
            url2.putParam("service", svr2.id());
            url2.putParam("exportKey", svr2.getExportKey());
            url2.putParam("bankCode", bankCode);
            url2.putParam("beginYm", dateFm.getYearMonth());
            url2.putParam("endYm", dateTo.getDate());
            url2.setTarget("_blank");


            // 外部事件
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;

    }

    /**
     * Reads the month, bank and end date from the request and hands them to the Excel export as
     * head values, targeting the detail function.
     */
    public IPage detailExport() throws WorkingException, ParseException {
        String ym = this.getRequest().getParameter("ym");
        String bankCode = this.getRequest().getParameter("bankCode");
        String endDate = this.getRequest().getParameter("endDate");
        return new ExportExcelQueue(this)
                .headIn("ym", ym)
                .headIn("bankCode", bankCode)
                .headIn("endDate", endDate)
                .export("TSchAccBook1300.detail", "TSchAccBook1300.detail");
    }

    /**
     * Writes a PDF straight to the response instead of returning a page; service failures are also
     * delivered as a PDF holding the message.
     */
    public void printDetailPDF() throws DocumentException, IOException, ParseException, ServiceExecuteException {
        // 打印明细
        String bankCode = this.getRequest().getParameter("bankCode");// 银行编号
        String exportKey = this.getRequest().getParameter("exportKey");
        String beginym = this.getRequest().getParameter("beginYm");// 起始年月
        String endYm = this.getRequest().getParameter("endYm");// 结束日期
        // 取明细
        DataSet dataIn = new DataSet();
        // The export key names the user's buffer entry whose "data" JSON holds the request rows,
        // which are replayed into getBankDetail.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey);) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = FinanceServices.TAppAccType2.getBankDetail.callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }

        // 取期初
        ServiceSign svr1 = FinanceServices.TAppAccType2.getBankAmount.callLocal(this,
                DataRow.of(
                        "YM_", beginym,
                        "BankCode_", bankCode
                ));
        if (svr1.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr1.message());
            return;
        }

        // 加入期初
        double initAmount = svr1.dataOut().getDouble("InitAmount_");
        DataSet dataOut = svr.dataOut();
        dataOut.append();
        // The opening row is dated on the first day of the start month and sorts ahead of
        // same-date bills as in detail.
        dataOut.setValue("TBDate_", new Datetime(beginym).toMonthBof().getDate());
        dataOut.setValue("TBNo_", Lang.as("（期初数据）"));
        dataOut.setValue("InAmount_", 0);
        dataOut.setValue("OutAmount_", 0);
        dataOut.setValue("TOriAmount_", initAmount);
        dataOut.setSort("TBDate_", "TBNo_ DESC");
        dataOut.first();

        double inAmount = 0;
        double outAmount = 0;
        double toriAmount = 0;
        while (dataOut.fetch()) {
            if (Lang.as("（期初数据）").equals(dataOut.getString("TBNo_"))) {
                toriAmount = initAmount;
                continue;
            }
            // Writes the combined name(code) into a separate ObjName field, keeping ObjName_
            // unchanged.
            if (!"".equals(dataOut.getString("ObjName_"))) {
                dataOut.setValue("ObjName", String.format("%s(%s)", dataOut.getString("ObjName_"), dataOut.getString("ObjCode_")));
            }
            // Unlike detail, the signed amount is used without its two-decimal rounding; instead
            // the stored running balance is rounded with Utils.roundTo(…, -2), while the
            // accumulator keeps full precision.
            double oriAmount = dataOut.getDouble("TOriAmount_");
            if (oriAmount > 0) {
                dataOut.setValue("InAmount_", oriAmount);
                dataOut.setValue("OutAmount_", 0);
            } else {
                dataOut.setValue("InAmount_", 0);
                dataOut.setValue("OutAmount_", -oriAmount);
            }
            inAmount += dataOut.getDouble("InAmount_");
            outAmount += dataOut.getDouble("OutAmount_");
            toriAmount += dataOut.getDouble("InAmount_") - dataOut.getDouble("OutAmount_");
            dataOut.setValue("TOriAmount_", Utils.roundTo(toriAmount, -2));
        }

        dataOut.append();
        // The total row takes the end date text passed as endYm.
        dataOut.setValue("TBDate_", endYm);
        dataOut.setValue("TBNo_", Lang.as("合计："));
        dataOut.setValue("InAmount_", inAmount);
        dataOut.setValue("OutAmount_", outAmount);

        // The report head carries the bank, the first day of the start month, the end date, the
        // company name and the printing user's name.
        ReportOptions app = new ReportOptions(this);
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("BankCode_", bankCode);
        dataSet.head().setValue("Date_From", new Datetime(beginym).getDate());
        dataSet.head().setValue("Date_To", endYm);
        dataSet.head().setValue("CorpName_", app.getCorpName());
        dataSet.head().setValue("PrintUser_", userList.getName(getUserCode()));
        // The ledger rows are copied into the report's data set after its head is filled, then
        // rendered by TranAccBook1300Report onto the response.
        dataSet.appendDataSet(dataOut);
        TranAccBook1300Report report = new TranAccBook1300Report(getResponse());
        report.export(dataSet);


    }

    /**
     * Function ids such as detail or export are dispatched through the base class's default
     * handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
