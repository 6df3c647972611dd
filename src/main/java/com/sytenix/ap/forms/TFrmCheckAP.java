/*
 * Serves the accounts-payable summary and its drill-down pages. execute asks a finance service for
 * per-supplier and per-category balances over a year-month range, then shows them as phone cards
 * or a desktop grid whose amounts link to a monthly view (showDetailByYear), a transaction list
 * (showDetail) and a reconciliation list (showTBDetail). The pages pass state through per-user
 * MemoryBuffer entries named after form methods, so later pages and print handlers read the
 * currency, supplier and range an earlier page stored. Export methods queue Excel jobs from a
 * service id and export key, and PDF methods write reports to the response.
 */
package com.sytenix.ap.forms;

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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.OptionColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ap.reports.TranCheckAPCPDetailReport;
import com.sytenix.ap.reports.TranCheckAPReport;
import com.sytenix.ap.reports.TranCheckAPReportDetail;
import com.sytenix.ap.reports.TranCheckAPTBDetailReport;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the class as a web form under the payable-management module, gated by the
 * acc.ap.manage permission. The prototype scope makes Spring build a new instance, with its own
 * injected fields, each time the bean is requested, so per-request state in these handlers is not
 * shared between requests.
 */
@Webform(module = "FrmAPManage", name = "应付账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2024-04-15")
public class TFrmCheckAP extends CustomForm {
    /**
     * Default category code, used when neither the buffer nor the request supplies ObjType_. Its
     * length of four characters is also the step for moving between category levels: execute
     * treats any longer code as a sub-category and builds the parent link by dropping the last
     * four characters.
     */
    public static final String ObjSupType = "1002";

    /**
     * Resolves the current user's display name for the PrintName and PrintUser_ header fields of
     * the PDF reports.
     */
    @Autowired
    private UserList userList;
    /**
     * Fills the currency option map for the summary search and returns the default currency that
     * becomes the initial Currency_ value.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Used in showTBDetail to decide whether the remark line of the reconciliation grid is
     * read-only.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Builds the summary page. It collects the search values, calls getAPInfo once, and renders
     * the returned rows and a toolbar whose print and export links reuse that call's service id
     * and export key. When the call fails, only the message is shown, with no rows, totals or
     * export links.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应付账款汇总表"));
        // This buffer key is shared with other handlers. showDetailByYear, showDetail,
        // showTBDetail and printCPDetailPDF read Currency_ from it, and showTBDetail writes YMFrom
        // and YMTo back into it. The search form below is bound to the same buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP")) {
            // 绑定js文件
            jspPage.addScriptFile("js/TFrmCheckAP.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // These are defaults that apply before any request values are read. Both ends of the
            // range are the current year-month. Currency_ is the value loadToMap returns, and
            // loadToMap also fills currencyMap with the options the currency picker shows later.
            // Both hide-row flags start switched on.
            Map<String, String> currencyMap = new LinkedHashMap<>();
            DataRow current = new DataRow();
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());
            current.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
            current.setValue("IsNoTrade_", true);
            current.setValue("IsEndAmount_", true);
            // A category remembered in the buffer from an earlier visit takes priority over the
            // default code.
            if (!Utils.isEmpty(buff.getString("ObjType_"))) {
                current.setValue("ObjType_", buff.getString("ObjType_"));
            } else {
                current.setValue("ObjType_", ObjSupType);
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmCheckAP");
            search.dataRow(current);
            search.buffer(buff);
            // Phone layouts keep the optional search fields hidden until the user opens them,
            // while desktop layouts let the user choose. The two layouts use different template
            // ids, so each keeps its own saved form layout.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()))
                    .display(display);
            // Both year-month fields are required, must match six digits in the yyyyMM form, and
            // stay in view whatever display mode the other fields use.
            search.addBlock(style.getString(Lang.as("起始年月"), "YMFrom").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true).placeholder("yyyyMM")).fixed(search);
            search.addBlock(style.getString(Lang.as("截止年月"), "YMTo").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true).placeholder("yyyyMM")).fixed(search);
            // Option 0 limits the list to suppliers that are not disabled. Option 1 sends no
            // disable filter at all, because further down only the value 0 adds Disable_=false to
            // the service head.
            LinkedHashMap<String, String> disableMap = new LinkedHashMap<>();
            disableMap.put("0", Lang.as("未停用"));
            disableMap.put("1", Lang.as("所有供应商"));
            search.addBlock(style.getString(Lang.as("供应商状态"), "disable").toMap(disableMap)).display(display);
            // The currency picker appears only when the user's menu includes the exchange-rate
            // form. Otherwise Currency_ keeps the default returned by loadToMap.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                FormStringField currencyField = style.getString(Lang.as("币别"), "Currency_");
                currencyField.toMap(currencyMap);
                search.addBlock(currencyField).display(display);
            }

            // 排序选择
            FormStringField sortField = style.getString(Lang.as("排序选择"), "Sort");
            // The empty key leaves the order to the service. Each other key names the balance the
            // list should be sorted on in descending order.
            sortField.toMap("", Lang.as("查询所有"));
            sortField.toMap("InitAmount", Lang.as("按期初余额倒序"));
            sortField.toMap("AddAmount", Lang.as("按本期进货倒序"));
            sortField.toMap("EndAmount", Lang.as("按期末余额倒序"));
            search.addBlock(sortField).display(display);

            // Both flags are switched on by default, so suppliers with no trade in the period and
            // suppliers with a zero closing balance are left out unless the user clears them.
            search.addBlock(style.getBoolean(Lang.as("本期无交易额不显示"), "IsNoTrade_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("期末余额为0不显示"), "IsEndAmount_")).display(display);

            // 请求中带有分类时以该分类为查询条件
            String objtype = getRequest().getParameter("ObjType_");
            // A category in the request replaces the current one and is saved to the buffer, so
            // later visits without the parameter stay at that level. The category links in the
            // grid and the return-to-parent link both send this parameter.
            if (!Utils.isEmpty(objtype)) {
                search.dataRow().setValue("ObjType_", objtype);
                buff.setValue("ObjType_", objtype);
            }
            // readAll runs only after every default and the request category are in place, so any
            // submitted values are read over them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The service gets a copy of the form row, so the extra keys added here (Disable_,
            // YMFrom_, YMTo_ and TB_) never reach the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            String YMFrom = headIn.getString("YMFrom");
            String YMTo = headIn.getString("YMTo");

            String objType = headIn.getString("ObjType_");
            if ("0".equals(headIn.getString("disable"))) {
                headIn.setValue("Disable_", false);
            }
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);
            // 存明细查询年月
            try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmCheckAP.showDetailByYear")) {
                // Stores the chosen range under the showDetailByYear key, which is the buffer that
                // page's search form is bound to.
                buffDetail.setValue("YMFrom", YMFrom);
                buffDetail.setValue("YMTo", YMTo);
            }
            // 创建功能条
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            // 初始化返回上级菜单
            UrlMenu urlParent = new UrlMenu(null);
            // 处于下级分类时添加返回上级链接
            if (!Utils.isEmpty(objType) && objType.length() > ObjSupType.length()) {
                // The code is longer than the four-character default, so it is a sub-category. For
                // example, the eight-character code 10020005 produces a link to
                // TFrmCheckAP?ObjType_=1002. The default code itself never reaches this branch, so
                // it gets no link.
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmCheckAP?ObjType_=%s",
                        objType.substring(0, objType.length() - 4)));
            }
            // The name is set only in the branch above, so a null name means there is no parent
            // level and the link is not added.
            if (urlParent.getName() != null) {
                levels.addComponent(urlParent);
            }

            // Marks the query with the AP bill type name before getAPInfo runs on the assembled
            // head.
            headIn.setValue("TB_", TBType.AP.name());
            ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();

                // One formatter with the JVM locale's default pattern is shared by every amount
                // cell. Each amount first goes through new BigDecimal(double), so the formatter
                // rounds the exact binary value of the double.
                DecimalFormat dl = new DecimalFormat();
                // Phone layout: each row becomes one card inside a form with id form2, and cards
                // load by scrolling in batches of 50 rows.
                if (this.getClient().isPhone()){
                    UIForm form3 = new UIForm(jspPage.getContent());
                    form3.setId("form2");

                    VuiChunk chunk = new VuiChunk(form3);
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style1.getRowString(Lang.as("供应商"), "ShortName_").hideTitle(true));
                    // Like every cell lambda in this chunk, this one reads dataOut directly, so it
                    // shows whichever row the chunk's cursor is on while drawing. Category rows
                    // (IsType_ true) get plain text. Supplier rows link to showTBDetail for the
                    // searched range in a new window.
                    block1.slot2(style2.getCustomString("", "opera", ()->{
                        if (!dataOut.getBoolean("IsType_")){
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmCheckAP.showTBDetail");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("_blank");
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                        }
                        return Lang.as("明细");
                    }));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    // The year-start and opening balances are shown only, with no drill-down link,
                    // for both supplier and category rows.
                    block2.slot0(style2.getCustomRowString(Lang.as("年初余额"), "JanuaryAmount_", ()->{
                        Double amount = dataOut.getDouble("JanuaryAmount_");
                        return dl.format(new BigDecimal(amount));
                    }));
                    block2.slot1(style2.getCustomRowString(Lang.as("期初余额"), "InitAmount_",()->{
                        Double amount = dataOut.getDouble("InitAmount_");
                        return dl.format(new BigDecimal(amount));
                    }));
                    // Supplier rows link to the monthly view, passing the year-start balance
                    // rounded to two decimals with the #.## pattern. When the range is a single
                    // month (YMFrom equals YMTo), the link skips that view and opens showDetail
                    // for that month. Category rows print the formatted amount without a link.
                    block2.slot2(style2.getCustomRowString(Lang.as("期末余额"), "EndAmount_",()->{
                        Double amount = dataOut.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmCheckAP.showDetailByYear");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("januaryAmount", Utils.formatFloat("#.##",
                                    dataOut.getDouble("JanuaryAmount_")));
                            if (YMFrom.compareTo(YMTo) == 0) {
                                url.setSite("TFrmCheckAP.showDetail");
                                url.putParam("ym", YMFrom);
                            }
                            if (!this.getClient().isPhone()) {
                                url.setTarget("_blank");
                            }
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));

                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    // Supplier rows link to the purchase detail for the same range. The named
                    // target makes repeated clicks reuse one window instead of opening a new one
                    // each time.
                    block3.slot0(style2.getCustomRowString(Lang.as("本期增加"), "AddAmount_",()->{
                        Double amount = dataOut.getDouble("AddAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")){
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showABDetail");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showABDetail");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));
                    // Returns link to the return-bill detail with the same supplier, range and
                    // window reuse as the purchase link.
                    block3.slot1(style2.getCustomRowString(Lang.as("本期减少"), "BackAmount_", ()->{
                        Double amount = dataOut.getDouble("BackAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showBGDetail");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showBGDetail");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));
                    // Payments link to the payment-bill detail for the searched range. Category
                    // rows print the amount only.
                    block3.slot2(style2.getCustomRowString(Lang.as("本期支付"), "ActualAmount_", ()->{
                        Double amount = dataOut.getDouble("ActualAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showAPDetail");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showAPDetail");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    // Adjustments link to the adjustment detail for the searched range. Category
                    // rows print the amount only.
                    block4.slot0(style2.getCustomRowString(Lang.as("本期调整"), "AdjAmount_",()->{
                        Double amount = dataOut.getDouble("AdjAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showPADetail");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showPADetail");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));
                    block4.slot1(style2.getCustomRowString(Lang.as("进项税"), "TaxAmount_", ()->{
                        Double amount = dataOut.getDouble("TaxAmount_");
                        return dl.format(new BigDecimal(amount));
                    }));
                    // Besides supplier and range, the payable link passes the row's own Currency_
                    // value to the bill detail.
                    block4.slot2(style2.getCustomRowString(Lang.as("本期应付"), "BillAmount_", ()->{
                        Double amount = dataOut.getDouble("BillAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showCPDetail");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("currency", dataOut.getString("Currency_"));
                            url.setTarget("FrmTranCPBill.showCPDetail");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));

                    // The last card row adds the category name, plus increase and decrease links
                    // to showAmountIncurred. The two links differ only by objType: 0 for the
                    // increase side and 1 for the decrease side.
                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    block5.slot0(style1.getString(Lang.as("所属分类"), "ObjName_"));
                    block5.slot1(style2.getCustomRowString(Lang.as("本期增加"), "AddAmount_", ()->{
                        Double amount = dataOut.getDouble("AddAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showAmountIncurred");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("objType", "0");
                            url.setTarget("FrmTranCPBill.showAmountIncurred");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));
                    block5.slot2(style2.getCustomRowString(Lang.as("本期减少"), "BackAmount_", ()->{
                        Double amount = dataOut.getDouble("BackAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!dataOut.getBoolean("IsType_")) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showAmountIncurred");
                            url.putParam("supCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("objType", "1");
                            url.setTarget("FrmTranCPBill.showAmountIncurred");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                        return amountFormat;
                    }));
                } else {
                    // Desktop layout: a paged grid over the same dataset, with the same link rules
                    // as the phone cards.
                    DataGrid grid = new DataGrid(jspPage.getContent());

                    grid.setPage(new FlipMutiPage());
                    grid.setDataSet(dataOut);

                    new ItField(grid);
                    // The supplier code column has width 0, so it stays out of view. The link
                    // renderers below still read Code_ from each record.
                    StringField col12 = new StringField(grid, Lang.as("所属分类"), "ObjName_", 8);
                    StringField col1 = new StringField(grid, Lang.as("供应商简称"), "ShortName_", 6);
                    new StringField(grid, Lang.as("供应商代码"), "Code_", 0);
                    col1.setShortName("");
                    // Supplier rows link to the supplier card. Category rows link back to this
                    // page with their code as ObjType_, which the request check near the top picks
                    // up to show the next level down.
                    col1.createText((record, html) -> {
                        if (!record.getBoolean("IsType_")) {
                            html.print(String.format("<a href='SupInfo?code=%s'>%s</a>",
                                    record.getString("Code_"), record.getString("ShortName_")));
                        } else {
                            // 分类链接到下级分类汇总
                            html.print(String.format("<a href='TFrmCheckAP?ObjType_=%s'>%s</a>",
                                    record.getString("Code_"), record.getString("ShortName_")));
                        }
                    });

                    // The balance columns print through the shared formatter instead of the grid's
                    // default number display and carry no link.
                    DoubleField col11 = new DoubleField(grid, Lang.as("年初余额"), "JanuaryAmount_", 4);
                    col11.createText((record, html) -> {
                        Double amount = record.getDouble("JanuaryAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amountFormat);
                    });

                    DoubleField col2 = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                    col2.createText((record, html) -> {
                        Double amount = record.getDouble("InitAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amountFormat);
                    });

                    // From here on the amount columns share one pattern: supplier rows get a link
                    // to the matching detail page with supplier code and range, and category rows
                    // print the formatted amount alone.
                    DoubleField col3 = new DoubleField(grid, Lang.as("本期进货"), "AddAmount_", 4);
                    col3.createText((record, html) -> {
                        Double amount = record.getDouble("AddAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showABDetail");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showABDetail");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });
                    DoubleField col7 = new DoubleField(grid, Lang.as("本期退回"), "BackAmount_", 4);
                    col7.createText((record, html) -> {
                        Double amount = record.getDouble("BackAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showBGDetail");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showBGDetail");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });

                    // The period increase and decrease columns both go to showAmountIncurred.
                    // objType 0 selects the increase side and 1 selects the decrease side.
                    DoubleField col22 = new DoubleField(grid, Lang.as("本期增加"), "AddCrCpAmount_", 4);
                    col22.createText((record, html) -> {
                        Double amount = record.getDouble("AddCrCpAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showAmountIncurred");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("objType", "0");
                            url.setTarget("FrmTranCPBill.showAmountIncurred");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });
                    DoubleField col23 = new DoubleField(grid, Lang.as("本期减少"), "BackCrCpAmount_", 4);
                    col23.createText((record, html) -> {
                        Double amount = record.getDouble("BackCrCpAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showAmountIncurred");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("objType", "1");
                            url.setTarget("FrmTranCPBill.showAmountIncurred");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });

                    DoubleField col4 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                    col4.createText((record, html) -> {
                        Double amount = record.getDouble("AdjAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showPADetail");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showPADetail");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });
                    DoubleField col5 = new DoubleField(grid, Lang.as("本期支付"), "ActualAmount_", 4);
                    col5.createText((record, html) -> {
                        Double amount = record.getDouble("ActualAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showAPDetail");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("FrmTranCPBill.showAPDetail");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });
                    DoubleField col21 = new DoubleField(grid, Lang.as("进项税"), "TaxAmount_", 4);
                    col21.createText((record, html) -> {
                        Double amount = record.getDouble("TaxAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amountFormat);
                    });
                    // Besides the range, the payable link passes the row's Currency_ value to the
                    // bill detail.
                    DoubleField col10 = new DoubleField(grid, Lang.as("本期应付"), "BillAmount_", 4);
                    col10.createText((record, html) -> {
                        Double amount = record.getDouble("BillAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCPBill.showCPDetail");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("currency", record.getString("Currency_"));
                            url.setTarget("FrmTranCPBill.showCPDetail");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });

                    // Uses the same target logic as the phone card: the monthly view with the
                    // year-start balance, or showDetail when the range covers one month. On a
                    // desktop client the link opens in a new window.
                    DoubleField col6 = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
                    col6.createText((record, html) -> {
                        Double amount = record.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        if (!record.getBoolean("IsType_")) {
                            // 创建点击链接
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmCheckAP.showDetailByYear");
                            url.putParam("supCode", record.getString("Code_"));
                            url.putParam("januaryAmount", Utils.formatFloat("#.##",
                                    record.getDouble("JanuaryAmount_")));
                            if (YMFrom.compareTo(YMTo) == 0) {
                                url.setSite("TFrmCheckAP.showDetail");
                                url.putParam("ym", YMFrom);
                            }
                            if (!this.getClient().isPhone()) {
                                url.setTarget("_blank");
                            }
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else {
                            html.print(amountFormat);
                        }
                    });

                    // Every row, category or supplier, gets two links joined by a bar. The detail
                    // link opens showTBDetail for the range, and the pay link opens payment entry
                    // with the row's code, each in its own named window.
                    StringField operate = new StringField(grid, Lang.as("操作"), "operate", 4);
                    operate.createText((record, html) -> {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("TFrmCheckAP.showTBDetail")
                                .putParam("supCode", record.getString("Code_"))
                                .putParam("ymFrom", YMFrom)
                                .putParam("ymTo", YMTo);
                        String format1 = String.format("<a href='%s' target='TFrmCheckAP.showTBDetail'>明细</a>", url1.getUrl());

                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("TFrmPaidAP.append")
                                .putParam("code", record.getString("Code_"));
                        String format2 = String.format("<a href='%s' target='TFrmPaidAP.append'>付款</a>", url2.getUrl());

                        html.print(String.format("%s | %s", format1, format2));
                    });
                    operate.setAlign("center");

                    // The column manager loads the saved layout stored under the key TFrmCheckAP,
                    // the same owner page that setExecuteCustomGrid edits. These three fields are
                    // passed along with the grid, and the last argument says whether any rows came
                    // back.
                    ArrayList<AbstractField> list = new ArrayList<>();
                    list.add(col12);
                    list.add(col22);
                    list.add(col23);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmCheckAP", list, grid.dataSet().size() > 0);

                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

                // 工具条
                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    // 帮助说明
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("用于查询各供应商的采购对账信息。"));
                }
                {
                    // Grand totals over every row of dataOut, shown in the toolbar. The year-start
                    // balance and the two increase and decrease fields are not in the summed list.
                    if (dataOut != null) {
                        UISheetLine section = new UISheetLine(toolbar);
                        section.setCaption(Lang.as("数据合计"));
                        SumRecord sum = new SumRecord(dataOut);
                        sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_",
                                "ActualAmount_", "EndAmount_", "TaxAmount_", "BillAmount_").run();
                        new StrongItem(section).setName(Lang.as("期初合计")).setValue(sum.getDouble("InitAmount_"));
                        new StrongItem(section).setName(Lang.as("进货合计")).setValue(sum.getDouble("AddAmount_"));
                        new StrongItem(section).setName(Lang.as("退回合计")).setValue(sum.getDouble("BackAmount_"));
                        new StrongItem(section).setName(Lang.as("付款合计")).setValue(sum.getDouble("ActualAmount_"));
                        new StrongItem(section).setName(Lang.as("调整合计")).setValue(sum.getDouble("AdjAmount_"));
                        new StrongItem(section).setName(Lang.as("进项税合计")).setValue(sum.getDouble("TaxAmount_"));
                        new StrongItem(section).setName(Lang.as("应付合计")).setValue(sum.getDouble("BillAmount_"));
                        new StrongItem(section).setName(Lang.as("期末合计")).setValue(sum.getDouble("EndAmount_"));
                    }
                }
                // 前往界面
                {
                    // Navigation links: the comparison with the general ledger, the recalculation
                    // page in a new window, and, on desktop only, the column customization page
                    // for the grid.
                    UISheetUrl section = new UISheetUrl(toolbar);
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("应付账与总账对比"));
                    url.setSite("TWebAccDiffAP");
                    UrlRecord url2 = section.addUrl();
                    url2.setTarget("_blank");
                    url2.setName(Lang.as("回算应付账款汇总表"));
                    url2.setSite("TWebSysDataCheck.calAP");

                    if (!this.getClient().isPhone()){
                        section.addUrl()
                                .setName(Lang.as("表格自定义"))
                                .setSite("TFrmCheckAP.setExecuteCustomGrid");
                    }
                    // 此处插入相关对象
                    {
                        // Lets plugins add their own entries to this section under the execute
                        // key.
                        Plugins.attachMenu(this, section, "execute");
                    }
                }
                // 导出结果
                ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
                // The print link hands the service and key to sendPrint, which stores them for
                // FrmSendPrint along with the export class and report class names.
                if (dataOut != null) {
                    {
                        UISheetUrl section = new UISheetUrl(toolbar);
                        section.setCaption(Lang.as("打印报表"));

                        // 打印应付账总表
                        UrlRecord url = section.addUrl();
                        url.setName(Lang.as("打印应付对账总单"));
                        url.setSite("TFrmCheckAP.sendPrint");
                        url.putParam("service", export.getService());
                        url.putParam("key", export.getKey());
                        url.putParam("class", "TExportCheckAP");
                        url.putParam("printClassName", "TRptCheckAP");
                    }
                    // Both XLS links carry this query's export key. The detail export swaps in the
                    // batchExportAPDetailed service id, so it runs on the same export key as the
                    // summary.
                    UISheetExportUrl section = new UISheetExportUrl(toolbar);
                    {
                        UrlRecord url = section.addUrl();
                        url.setName(Lang.as("导出到XLS档"));
                        url.setSite("TFrmCheckAP.exportExcel");
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                    {
                        UrlRecord url = section.addUrl();
                        url.setName(Lang.as("导出明细到XLS档"));
                        url.setSite("TFrmCheckAP.batchExportAPDetailed");
                        url.putParam("service", FinanceServices.TAppSupBook.batchExportAPDetailed.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                    // 此处插入相关对象
                    Plugins.attachExport(this, section, svr, "execute");
                }
            }
        }
        return jspPage;
    }

    /**
     * Supplier purchase analysis by date range and shipping unit. The service is called only when
     * the request carries submit or pageno, so a first visit shows just the search form. This
     * page's search buffer also feeds supDetail, which takes its date range from it.
     */
    public IPage supAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as("应付账款汇总表"));
        header.setPageTitle(Lang.as("供应商进货分析"));
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 帮助说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("根据进货单、退回单发货单位汇总统计各收款供应商进货及退回情况"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP.supAnalysis")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmCheckAP.supAnalysis").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_supAnalysis_search");
            search.addBlock(new SsrFormStyleExtends().
                    getCustomSearchButton(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")));
            // The default range runs from the first day of the current month to today. It is set
            // before readAll, so a submission overrides it.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().getDate());

            search.addBlock(style.getCodeName(Lang.as("发货单位"),"RecCode_",DialogConfig.showSupDialog())
                    .placeholder(Lang.as("请点击获取发货单位")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // The form row itself is the service input, so the service sees exactly what the
                // user searched.
                ServiceSign svr = FinanceServices.TAppTranAP.supAnalysis.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    DataSet dataOut = svr.dataOut();

                    if (this.getClient().isPhone()){
                        VuiChunk chunk = new VuiChunk(jspPage.getContent());
                        chunk.strict(false);
                        chunk.dataSet(dataOut);
                        ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                        scrollMutiPage.setPageSize(50);
                        chunk.setPage(scrollMutiPage);

                        SsrBlockStyleDefault style1 = chunk.defaultStyle();
                        SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                        VuiBlock310101 block1 = new VuiBlock310101(chunk);
                        block1.slot0(style1.getIt());
                        block1.slot1(style2.getCustomString("","SupCode_",()->{
                            UrlRecord url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            url.setTarget("_blank");
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SupName_"));
                        }));
                        // The detail link passes the shipping unit the service actually received,
                        // taken from svr.dataIn, which keeps supDetail on the same filter as this
                        // list.
                        block1.slot2(style1.getOpera(()->{
                            UrlRecord url1 = new UrlRecord();
                            url1.setSite("TFrmCheckAP.supDetail");
                            url1.putParam("supCode", dataOut.getString("SupCode_"));
                            url1.putParam("recCode", svr.dataIn().head().getString("RecCode_"));
                            return url1.getUrl();
                        }));

                        VuiBlock2101 block2 = new VuiBlock2101(chunk);
                        block2.slot0(style2.getCustomRowString(Lang.as("本期进货"), "AddAmount_", ()->{
                            return String.valueOf(dataOut.getDouble("AddAmount_"));
                        }));
                        block2.slot1(style2.getCustomRowString(Lang.as("本期退回"), "BackAmount_",()->{
                            return String.valueOf(dataOut.getDouble("BackAmount_"));
                        }));

                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(style2.getCustomRowString(Lang.as("本期汇总"), "TotalAmount_",()->{
                            return String.valueOf(dataOut.getDouble("TotalAmount_"));
                        }));
                    } else {
                        DataGrid grid = new DataGrid(jspPage.getContent());

                        grid.setPage(new FlipMutiPage());
                        grid.setDataSet(dataOut);

                        new ItField(grid);
                        SupField col1 = new SupField(grid, Lang.as("收款供应商"), "SupCode_", "SupName_");
                        col1.setShortName("");
                        new DoubleField(grid, Lang.as("本期进货"), "AddAmount_", 4);
                        new DoubleField(grid, Lang.as("本期退回"), "BackAmount_", 4);
                        new DoubleField(grid, Lang.as("本期汇总"), "TotalAmount_", 4);

                        OperaField opera = new OperaField(grid);
                        opera.setValue(Lang.as("内容"));
                        opera.setShortName("").createUrl((record, url) -> {
                            url.setSite("TFrmCheckAP.supDetail");
                            url.putParam("supCode", record.getString("SupCode_"));
                            url.putParam("recCode", svr.dataIn().head().getString("RecCode_"));
                        });
                    }

                    // Toolbar totals over all returned rows, shown for both the phone and desktop
                    // layouts.
                    UISheetLine section1 = new UISheetLine(toolbar);
                    section1.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("AddAmount_", "BackAmount_", "TotalAmount_").run();
                    new StrongItem(section1).setName(Lang.as("进货合计")).setValue(sum.getDouble("AddAmount_"));
                    new StrongItem(section1).setName(Lang.as("退回合计")).setValue(sum.getDouble("BackAmount_"));
                    new StrongItem(section1).setName(Lang.as("汇总合计")).setValue(sum.getDouble("TotalAmount_"));

                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    // The summary export reuses this call's service id and export key. The detail
                    // export reads the input saved under the same key.
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    section2.addUrl().setSite("TFrmCheckAP.exportSupAnalysis").setName(Lang.as("导出到Excel"))
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());

                    section2.addUrl().setSite("TFrmCheckAP.exportSupAnalysisDetail").setName(Lang.as("导出明细到Excel"))
                            .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                }

            }
            // A message left in the buffer by another handler is shown once, then blanked so it
            // does not appear again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the analysis as an Excel job. The link that calls it carries the query's service id
     * and export key.
     */
    public IPage exportSupAnalysis() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP.supAnalysis?pageno=1",
                "TFrmCheckAP.supAnalysis",
                "TFrmCheckAP.exportSupAnalysis");
    }

    /**
     * Runs the line-level export with the same input the analysis used. The export key names a
     * per-user buffer that holds that input as JSON, which is loaded and passed to
     * detailExportExcel. A missing key stops with a WorkingException before any buffer is opened.
     */
    public IPage exportSupAnalysisDetail() throws WorkingException {
        String exportKey = this.getRequest().getParameter("exportKey");
        if (Utils.isEmpty(exportKey)) {
            throw new WorkingException(String.format(Lang.as("错误的调用：%s"), "exportKey is null"));
        }
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(),
                exportKey)) {
            dataIn = dataIn.setJson(buff.getString("data"));
        }
        return new ExportExcelQueue(this, FinanceServices.TAppTranAP.detailExportExcel)
                .setDataIn(dataIn)
                .export("TFrmCheckAP.supAnalysis?pageno=1",
                        "TFrmCheckAP.supAnalysis",
                        "TFrmCheckAP.exportSupAnalysisDetail");
    }

    /**
     * Shows the lines behind one analysis row. Supplier and shipping unit come through this page's
     * own buffer, and the date range comes from the supAnalysis buffer, so the range is whatever
     * was last searched there.
     */
    public IPage supDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as("应付账款汇总表"));
        header.addLeftMenu("TFrmCheckAP.supAnalysis?pageno=1",
                Lang.as("供应商进货分析"));
        header.setPageTitle(Lang.as("明细"));
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("供应商进货、退回明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP.supDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmCheckAP.supAnalysis")) {
                String supCode = jspPage.getValue(buff, "supCode");
                String recCode = jspPage.getValue(buff, "recCode");
                // The batch cache turns supplier and shipping-unit codes into short names for the
                // help text.
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                section.addLine(Lang.as("收款供应商：") + sl.getOrDefault(SupInfoEntity::getShortName_,
                        supCode));
                section.addLine(Lang.as("发货单位：") + sl.getOrDefault(SupInfoEntity::getShortName_,
                        recCode));
                ServiceSign svr = FinanceServices.TAppTranAP.supDetail
                        .callLocal(this, DataRow.of(
                                "SupCode_", supCode,
                                "RecCode_", recCode,
                                "TBDate_From", buffSearch.getString("TBDate_From"),
                                "TBDate_To", buffSearch.getString("TBDate_To")));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                } else {
                    DataSet dataOut = svr.dataOut();

                    if (this.getClient().isPhone()){
                        VuiChunk chunk = new VuiChunk(jspPage.getContent());
                        chunk.strict(false);
                        chunk.dataSet(dataOut);
                        ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                        scrollMutiPage.setPageSize(50);
                        chunk.setPage(scrollMutiPage);

                        SsrBlockStyleDefault style1 = chunk.defaultStyle();
                        SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                        VuiBlock2101 block1 = new VuiBlock2101(chunk);
                        block1.slot0(style1.getIt());
                        block1.slot1(style2.getDescSpecField(dataOut, "", "descSpec","PartCode_"));

                        VuiBlock2201 block2 = new VuiBlock2201(chunk);
                        block2.slot0(style2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> {
                            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                        }));
                        block2.slot1(style1.getRowString(Lang.as("单据日期"), "TBDate_"));

                        VuiBlock2101 block3 = new VuiBlock2101(chunk);
                        block3.slot0(style1.getRowString(Lang.as("单位"), "Unit_"));
                        block3.slot1(style1.getRowString(Lang.as("数量"), "Num_"));

                        VuiBlock2101 block4 = new VuiBlock2101(chunk);
                        block4.slot0(style1.getRowString(Lang.as("单价"), "OriUP_"));
                        block4.slot1(style1.getRowString(Lang.as("金额"), "OriAmount_"));

                        VuiBlock2101 block5 = new VuiBlock2101(chunk);
                        block5.slot0(style2.getCustomRowString(Lang.as("赠品"), "IsFree_",()->{
                            // The gift column is computed, not stored: a SpareNum_ of zero prints
                            // no, and any other value prints yes.
                            return dataOut.getDouble("SpareNum_") == 0D ? Lang.as("否") : Lang.as("是");
                        }));
                    } else {
                        DataGrid grid = new DataGrid(jspPage.getContent());

                        grid.setPage(new FlipMutiPage());
                        grid.setDataSet(dataOut);

                        new ItField(grid);
                        new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
                        new DateField(grid, Lang.as("单据日期"), "TBDate_");
                        DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"),
                                "PartCode_");
                        col2.setShortName("");

                        new StringField(grid, Lang.as("单位"), "Unit_", 3);
                        new DoubleField(grid, Lang.as("数量"), "Num_");
                        new DoubleField(grid, Lang.as("单价"), "OriUP_");
                        new DoubleField(grid, Lang.as("金额"), "OriAmount_");

                        StringField col7 = new StringField(grid, Lang.as("赠品"), "IsFree_", 3);
                        col7.createText((record, html) -> {
                            html.println(record.getDouble("SpareNum_") == 0D ? Lang.as("否") : Lang.as("是"));
                        });

                        // A second line per row holds a blank cell and the remark. The callback
                        // below sets line visibility from whether Remark_ is empty.
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, Lang.as("备注"), "Remark_", 2);
                        grid.setBeforeOutput(line -> {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        });
                    }

                    UISheetLine section1 = new UISheetLine(toolbar);
                    section1.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OriAmount_").run();
                    new StrongItem(section1).setName(Lang.as("数量合计"))
                            .setValue(sum.getDouble("Num_"));
                    new StrongItem(section1).setName(Lang.as("金额合计"))
                            .setValue(sum.getDouble("OriAmount_"));

                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    section2.addUrl().setSite("TFrmCheckAP.exportSupDetail").setName(Lang.as("导出到Excel"))
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());

                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel job for the supDetail result.
     */
    public IPage exportSupDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP.supDetail",
                "TFrmCheckAP.exportSupDetail");
    }

    /**
     * Monthly breakdown for one supplier. The currency comes from the summary page's buffer,
     * supplier and year-start balance from this page's buffer, and the range from the search form.
     * A totals row is added to the service output, and month rows and that totals row get
     * different links.
     */
    public IPage showDetailByYear() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP?pageno=1", Lang.as("应付账款汇总表"));
        header.setPageTitle(Lang.as("应付账款汇总表月明细"));
        String currency;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP")) {
            // Uses the currency last chosen on the summary page, so the monthly figures match the
            // summary row that was clicked.
            currency = jspPage.getValue(buff, "Currency_");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetailByYear")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("cleanZero();");
            });
            // januaryAmount is only displayed and passed on in links. It is never sent to the
            // service.
            String januaryAmount = jspPage.getValue(buff, "januaryAmount");
            String supCode = jspPage.getValue(buff, "supCode");
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);

            // 表头
            VuiForm search = new VuiForm(jspPage.getContent());
            // This form is bound to the showDetailByYear buffer, which execute fills with the
            // summary's YMFrom and YMTo.
            search.buffer(buff).action("TFrmCheckAP.showDetailByYear").dataRow(new DataRow()).strict(
                    false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_showDetailByYear_search");
            search.addBlock(new SsrFormStyleExtends().
                    getCustomSearchButton(style.getDate(Lang.as("起始年月"), "YMFrom")
                            .setKind(DatetimeKindEnum.YearMonth)
                            .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true)));

            search.addBlock(style.getDate(Lang.as("截止年月"), "YMTo")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
            // Both ends default to the current month before readAll reads the request.
            search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());
            search.dataRow().setValue("YMTo", new FastDate().getYearMonth());

            search.addBlock(style.getString(Lang.as("供应商简称"), "name").readonly(true));
            search.dataRow().setValue("name", supName);
            buff.setValue("name", supName);

            search.addBlock(style.getString(Lang.as("年初余额"), "januaryAmount").readonly(true));
            // The year-start balance is shown read-only as received from the summary link.
            search.dataRow().setValue("januaryAmount", jspPage.getValue(buff, "januaryAmount"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The head uses ObjCode_ for the supplier and the underscored range keys, together
            // with the AP bill type and the summary's currency.
            DataRow head = new DataRow();
            head.setValue("ObjCode_", supCode);
            head.setValue("YMFrom_", search.dataRow().getString("YMFrom"));
            head.setValue("YMTo_", search.dataRow().getString("YMTo"));
            head.setValue("TB_", TBType.AP.name());
            head.setValue("Currency_", currency);
            ServiceSign svr = FinanceServices.TAppTranAR.getAPDetailByYear.callLocal(this, head);
            // On failure the method returns right away with only the message, which also skips
            // clearing the showDetail buffer at the end.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                DataSet dataOut = svr.dataOut();
                // run(true) leaves a totals record as the current row, and the next line labels it
                // 合计 (total) in YM_. Every link below tells that row apart from month rows by
                // comparing YM_ with the same translated label. EndAmount_ and BillAmount_ are not
                // in the summed list.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_",
                        "ActualAmount_", "TaxAmount_").run(true);
                dataOut.setValue("YM_", Lang.as("合计"));
                // Moves back to the first row so rendering starts at the top.
                dataOut.first();

                if (this.getClient().isPhone()){
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);

                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style1.getString(Lang.as("年月"), "YM_").hideTitle(true));
                    // Month rows link to showDetail for that month. The totals row gets no link.
                    block1.slot2(style2.getCustomString("", "opera", ()->{
                        // 创建点击链接
                        UrlRecord url = new UrlRecord();
                        if(!Lang.as("合计").equals(dataOut.getString("YM_"))) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("supCode", supCode);
                            url.putParam("ym", dataOut.getString("YM_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("明细"));
                        }
                        return "";
                    }));

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(style1.getRowNumber(Lang.as("期初余额"), "InitAmount_"));
                    // Only the totals row gets a link here. It opens showDetail over the whole
                    // searched range, from the first day of the start month to the last day of the
                    // end month, with the year-start balance, or 0 when that is blank. Month rows
                    // print the plain number.
                    block2.slot1(style2.getCustomRowString(Lang.as("本期进货"), "AddAmount_", ()->{
                        // 创建点击链接
                        UrlRecord url = new UrlRecord();
                        if(Lang.as("合计").equals(dataOut.getString("YM_"))) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("dateFrom", new FastDate(search.dataRow()
                                    .getString("YMFrom")).toMonthBof().getDate());
                            url.putParam("dateTo", new FastDate(search.dataRow()
                                    .getString("YMTo")).toMonthEof().getDate());
                            url.putParam("supCode", supCode);
                            url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("AddAmount_"));
                        }
                        return String.valueOf(dataOut.getDouble("AddAmount_"));
                    }));

                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    // Uses the same totals-row-only link as the purchase cell above.
                    block3.slot0(style2.getCustomRowString(Lang.as("本期退回"), "BackAmount_", ()->{
                        // 创建点击链接
                        UrlRecord url = new UrlRecord();
                        if(Lang.as("合计").equals(dataOut.getString("YM_"))) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("dateFrom", new FastDate(search.dataRow()
                                    .getString("YMFrom")).toMonthBof().getDate());
                            url.putParam("dateTo", new FastDate(search.dataRow()
                                    .getString("YMTo")).toMonthEof().getDate());
                            url.putParam("supCode", supCode);
                            url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("BackAmount_"));
                        }
                        return String.valueOf(dataOut.getDouble("BackAmount_"));
                    }));
                    // Uses the same totals-row-only link as the purchase cell.
                    block3.slot1(style2.getCustomRowString(Lang.as("本期付款"), "ActualAmount_", ()->{
                        // 创建点击链接
                        UrlRecord url = new UrlRecord();
                        if(Lang.as("合计").equals(dataOut.getString("YM_"))) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("dateFrom", new FastDate(search.dataRow()
                                    .getString("YMFrom")).toMonthBof().getDate());
                            url.putParam("dateTo", new FastDate(search.dataRow()
                                    .getString("YMTo")).toMonthEof().getDate());
                            url.putParam("supCode", supCode);
                            url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("ActualAmount_"));
                        }
                        return String.valueOf(dataOut.getDouble("ActualAmount_"));
                    }));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style2.getCustomRowString(Lang.as("进项税"), "TaxAmount_", ()->{
                        return String.valueOf(dataOut.getDouble("TaxAmount_"));
                    }));
                    block4.slot1(style2.getCustomRowString(Lang.as("本期应付"), "BillAmount_", ()->{
                        // 创建点击链接
                        UrlRecord url = new UrlRecord();
                        // The test is reversed here: month rows link to the payable detail for
                        // that month and the row's currency, and the totals row prints plain.
                        if (!Lang.as("合计").equals(dataOut.getString("YM_"))) {
                            url.setSite("FrmTranCPBill.showCPDetail");
                            url.putParam("supCode", supCode);
                            url.putParam("ym", dataOut.getString("YM_"));
                            url.putParam("currency", dataOut.getString("Currency_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("BillAmount_"));
                        }
                        return String.valueOf(dataOut.getDouble("BillAmount_"));
                    }));

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    // Uses the same totals-row-only link as the purchase cell.
                    block5.slot0(style2.getCustomRowString(Lang.as("本期调整"), "AdjAmount_", ()->{
                        // 创建点击链接
                        UrlRecord url = new UrlRecord();
                        if(Lang.as("合计").equals(dataOut.getString("YM_"))) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("dateFrom", new FastDate(search.dataRow()
                                    .getString("YMFrom")).toMonthBof().getDate());
                            url.putParam("dateTo", new FastDate(search.dataRow()
                                    .getString("YMTo")).toMonthEof().getDate());
                            url.putParam("supCode", supCode);
                            url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("AdjAmount_"));
                        }
                        return String.valueOf(dataOut.getDouble("AdjAmount_"));
                    }));
                    block5.slot1(style2.getCustomRowString(Lang.as("期末余额"), "EndAmount_", ()->{
                        return String.valueOf(dataOut.getDouble("EndAmount_"));
                    }));
                } else {
                    // Desktop grid with the same link rules as the phone cards.
                    DataGrid grid = new DataGrid(jspPage.getContent());

                    grid.setPage(new FlipMutiPage());
                    grid.setDataSet(dataOut);

                    new ItField(grid);
                    StringField col1 = new StringField(grid, Lang.as("年月"), "YM_", 6);
                    col1.setAlign("center");
                    new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                    DoubleField col3 = new DoubleField(grid, Lang.as("本期进货"), "AddAmount_", 4);
                    // Builds the whole-range showDetail link for the totals row. For month rows
                    // the builder sets no site.
                    col3.createUrl((record, url) -> {
                        if (Lang.as("合计").equals(record.getString("YM_"))) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("dateFrom", new FastDate(search.dataRow()
                                    .getString("YMFrom")).toMonthBof().getDate());
                            url.putParam("dateTo", new FastDate(search.dataRow()
                                    .getString("YMTo")).toMonthEof().getDate());
                            url.putParam("supCode", supCode);
                            url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                        }
                    });
                    DoubleField col7 = new DoubleField(grid, Lang.as("本期退回"), "BackAmount_", 4);
                    // The returns, payments and adjustments columns reuse the same builder, so all
                    // four link identically.
                    col7.createUrl(col3.getBuildUrl());
                    DoubleField col5 = new DoubleField(grid, Lang.as("本期付款"), "ActualAmount_", 4);
                    col5.createUrl(col3.getBuildUrl());
                    DoubleField col4 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                    col4.createUrl(col3.getBuildUrl());
                    new DoubleField(grid, Lang.as("进项税"), "TaxAmount_", 4);
                    DoubleField col9 = new DoubleField(grid, Lang.as("本期应付"), "BillAmount_", 4);
                    col9.createUrl((record, url) -> {
                        if (!Lang.as("合计").equals(record.getString("YM_"))) {
                            url.setSite("FrmTranCPBill.showCPDetail");
                            url.putParam("supCode", supCode);
                            url.putParam("ym", record.getString("YM_"));
                            url.putParam("currency", record.getString("Currency_"));
                        }
                    });
                    new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);

                    // The lambda switches the shared caption for each row: blank for the totals
                    // row, and the detail label with a showDetail link for month rows.
                    OperaField opera = new OperaField(grid);
                    opera.setShortName("");
                    opera.setValue(Lang.as("明细"));
                    opera.createUrl((record, url) -> {
                        if (Lang.as("合计").equals(record.getString("YM_"))) {
                            opera.setValue("");
                        } else {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("supCode", supCode);
                            url.putParam("ym", record.getString("YM_"));
                            opera.setValue(Lang.as("明细"));
                        }
                    });
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    // 帮助说明
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("用于查询供应商的应付账款汇总表分月信息。"));
                }

                // Toolbar totals come from the SumRecord computed above.
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                new StrongItem(section).setName(Lang.as("进货合计"))
                        .setValue(sum.getDouble("AddAmount_"));
                new StrongItem(section).setName(Lang.as("退回合计"))
                        .setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section).setName(Lang.as("支付合计"))
                        .setValue(sum.getDouble("ActualAmount_"));
                new StrongItem(section).setName(Lang.as("调整合计"))
                        .setValue(sum.getDouble("AdjAmount_"));
                new StrongItem(section).setName(Lang.as("进行税合计"))
                        .setValue(sum.getDouble("TaxAmount_"));
                
            }
        }
        // Empties the showDetail buffer so dates, supplier and messages saved by an earlier
        // showDetail visit do not carry over when a link from this page opens it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail")) {
            buff.clear();
        }
        return jspPage;
    }

    /**
     * Marks the ticked lines as reconciled or not reconciled. Each checkbox value is TBNo and It
     * joined by a backtick, as the showTBDetail checkboxes write it. The opera parameter carries 1
     * or 0 from the footer buttons. The result goes into the showTBDetail buffer as msg, and that
     * page is reloaded, which shows and clears the message.
     */
    public IPage updateBill() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showTBDetail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String isBill = getRequest().getParameter("opera");

            // When nothing is ticked, there is no service call, only a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要对账的明细"));
                return new RedirectPage(this, "TFrmCheckAP.showTBDetail");
            }

            DataSet dataIn = new DataSet();
            // The target status comes straight from the opera parameter the footer button sent.
            dataIn.head().setValue("IsBill_", isBill);

            for (String item : items) {
                String[] arr = item.split("`");
                if (arr == null || arr.length == 0) {
                    continue;
                }

                String TBNo = arr[0];
                // The opening-balance row carries a label instead of a bill number, so it is
                // skipped.
                if (Lang.as("期初余额").equals(TBNo)) {
                    continue;
                }

                String It = arr[1];

                dataIn.append();
                dataIn.setValue("TBNo_", TBNo);
                dataIn.setValue("It_", It);
            }

            // All lines go in one call, with IsBill_ in the head.
            ServiceSign svr = FinanceServices.TAppCusBook.updateIsBill.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改对账成功"));
            }
            return new RedirectPage(this, "TFrmCheckAP.showTBDetail");
        }
    }

    /**
     * Reconciliation detail for one supplier. Builds the filter from the showTBDetail buffer and
     * the summary buffer, calls GetAPDetailedHistory, and renders checkable lines with footer
     * buttons for reconciling and saving remarks, plus export, print and attachment links.
     */
    public IPage showTBDetail() throws ParseException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP?pageno=1", Lang.as("应付账款汇总表"));
        header.setPageTitle(Lang.as("对账明细"));
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("查询供应商对账明细"));
            section.addLine(Lang.as("起始日期为月初才会显示期初余额"));
        }

        // Converts ymFrom and ymTo into the first day of the start month and the last day of the
        // end month and stores them as TBDate_From and TBDate_To. printCPDetailPDF reads these
        // values back from this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showTBDetail")) {
            // 处理起始日期为月初 截止日期为月末
            buff.setValue("TBDate_From", new FastDate(jspPage.getValue(buff, "ymFrom"))
                    .toMonthBof().toFastDate());
            buff.setValue("TBDate_To", new FastDate(jspPage.getValue(buff, "ymTo"))
                    .toMonthEof().toFastDate());
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCheckAP.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCheckAP")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");
                jspPage.addScriptFile("js/finance/TFrmCheckARAP_showTBDetail.js");
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    // page_main gets 1 when the customer plugin checked here is enabled, and 2
                    // otherwise.
                    html.println("page_main(%s);", PluginFactory.enabled(this,
                            CustomerList.Customer_JiangShan.class) ? 1 : 2);
                });

                // 按钮条
                UIFooter footer = jspPage.getFooter();
                // Save posts changed remarks to saveRemarkB. The other two buttons submit form2 to
                // updateBill with opera 1 (reconciled) or 0 (not reconciled).
                footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmCheckAP.saveRemarkB')");
                footer.addButton(Lang.as("已对账"), "javascript:submitForm('form2', '1', 'TFrmCheckAP.updateBill');");
                footer.addButton(Lang.as("未对账"), "javascript:submitForm('form2', '0', 'TFrmCheckAP.updateBill')");

                // 全选checkbox
                footer.setCheckAllTargetId("checkBoxName");
                // The select-all box toggles every checkbox named checkBoxName, which is the name
                // updateBill reads.
                footer.getOperation().getCheckAll().setOnclick("allClick(this)");

                String currency = jspPage.getValue(buffSearch, "Currency_");
                String supCode = jspPage.getValue(buff, "supCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");

                // A missing range falls back to the current month. It is written to this buffer
                // and to the summary buffer, so both pages stay on the same month.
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

                // This row is both the service input and the search form's row, so readAll below
                // writes the submitted dates and status into the same object the service receives.
                DataRow dataRow = new DataRow();
                dataRow.setValue("dateFrom", new Datetime(ymFrom).toMonthBof().getDate());
                dataRow.setValue("dateTo", new Datetime(ymTo).toMonthEof().getDate());
                dataRow.setValue("SupCode_", supCode);
                dataRow.setValue("IsBill_", jspPage.getValue(buff, "IsBill_"));

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                dataRow.setValue("SupName_", supName);
                dataRow.setValue("Currency_", currency);

                // 表头
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff).action("TFrmCheckAP.showTBDetail").dataRow(dataRow).strict(false);
                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search");

                // 对账状态切换
                SsrBlock tabs = search.addBlock(new SsrFormStyleExtends().getTabs("IsBill_"))
                        .toMap("", Lang.as("全部"))
                        .toMap("0", BillStatusEnum.未对账.name())
                        .toMap("1", BillStatusEnum.已对账.name());

                // 供应商名称
                search.addBlock(style.getString(Lang.as("供应商简称"), "SupName_").readonly(true));
                buff.setValue("SupName_", supName);

                // The status tabs offer empty for all lines, 0 for unreconciled and 1 for
                // reconciled. With the unreconciled tab active, no date field is added and the tab
                // hides its search button, so the service gets empty TBDate_From and TBDate_To
                // values.
                boolean billStatus = dataRow.hasValue("IsBill_")
                        && dataRow.getEnum("IsBill_", BillStatusEnum.class) == BillStatusEnum.未对账;
                if (billStatus) {
                    // 条件查未对账时，日期默认为空
                    dataRow.setValue("TBDate_From", "");
                    dataRow.setValue("TBDate_To", "");
                    tabs.option("_isShowSearchButton", "0");
                } else {
                    // 日期范围
                    search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // These values are read after readAll and feed the attachment range label further
                // down.
                String dateFrom = dataRow.getString("TBDate_From");
                String dateTo = dataRow.getString("TBDate_To");

                ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory
                        .callLocal(this, dataRow);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // When the service returned lines, one more record with OriAmount_ and ARAmount_
                // set to 0 is appended at the end. The amount columns print nothing for 0.
                if (!dataOut.eof()) {
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("ARAmount_", 0);
                }

                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                // Decides below whether the packaging-amount and invoice columns stay visible.
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                // For example, 1234.5 prints as 1,234.50. The cells below print an empty string
                // instead of a formatted 0.
                DecimalFormat dl = new DecimalFormat("#,##0.00"); // 创建一个带有千位分隔符的数字格式化器

                if (this.getClient().isPhone()){
                    VuiChunk chunk = new VuiChunk(aform);
                    chunk.strict(false);
                    chunk.dataSet(dataOut);

                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    // The checkbox value is TBNo`It, the form that updateBill splits on the
                    // backtick.
                    block1.slot0(style2.getCustomCheckIt(()->{
                        return String.format("<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                    }));
                    block1.slot1(style1.getRowString(Lang.as("摘要"), "Subject_"));

                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(style2.getCustomRowString(Lang.as("单据编号"), "TBNo_", ()->{
                        // Shows the bill link, followed by -It when the row has a bill number.
                        return  SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_") + (Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : ("-" + dataOut.getString("It_")));
                    }));
                    block2.slot1(style1.getRowString(Lang.as("单据日期"), "TBDate_"));

                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    block5.slot0(style2.getCustomRowString(Lang.as("借方金额"), "OriAmount_", ()->{
                        Double amount = dataOut.getDouble("OriAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0.0 ? "" : amountFormat;
                    }));
                    block5.slot1(style2.getCustomRowString(Lang.as("贷方金额"), "DaiAmount_", ()->{
                        Double amount = dataOut.getDouble("DaiAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0.0 ? "" : amountFormat;
                    }));
                    block5.slot2(style2.getCustomRowString(Lang.as("期末余额"), "EndAmount_", ()->{
                        Double amount = dataOut.getDouble("EndAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0.0 ? "" : amountFormat;
                    }));
                } else {
                    DataGrid grid = jspPage.createGrid(aform, dataOut);

                    // 选择框
                    AbstractField fdSelect = new StringField(grid, Lang.as("选择"), "select", 3).setAlign("center").setShortName("");
                    // A selection column with the same TBNo`It checkbox value the phone cards use.
                    fdSelect.createText((record, html) -> {
                        String input = "<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>";
                        html.print(input, record.getString("TBNo_"), record.getString("It_"));
                    });

                    new ItField(grid);
                    new DateField(grid, Lang.as("单据日期"), "TBDate_");
                    new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                    StringField col1 = new StringField(grid, Lang.as("单序"), "It_", 3);
                    StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    DescSpecField col3 = null;
                    // With the customer plugin checked here, the internal description column is
                    // joined by a second one built from EnDesc_ and EnSpec_.
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        col3 = new DescSpecField(grid, Lang.as("内部品名规格"), "PartCode_");
                        DescSpecField enDescSpec = new DescSpecField(grid, Lang.as("品名规格"),
                                "enDescSpec", "PartCode_");
                        enDescSpec.setDescField("EnDesc_");
                        enDescSpec.setSpecField("EnSpec_");
                    } else {
                        col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                        col3.setShortName("");
                    }
                    new StringField(grid, Lang.as("摘要"), "Subject_", 12);
                    StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
                    DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
                    DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                    col6.createText((record, html) -> {
                        Double amount = record.getDouble("OriUP_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });
                    // Under the OEM plugin checked here, the unit price, and the packaging price
                    // below, become editable only for users with read-write price rights. Edits
                    // call onGridEdit, and a footer button posts them to saveOriUP.
                    UserPriceControlEnum showInUP = new ReportOptions(this).getShowInUP();
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);
                        col6.getEditor().setOnUpdate("onGridEdit()");
                        col6.setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                        footer.addButton(Lang.as("保存单价"), "javascript:updateData('TFrmCheckAP.saveOriUP')");
                    }
                    DoubleField col7 = new DoubleField(grid, Lang.as("本期应付"), "OriAmount_", 5);
                    col7.createText((record, html) -> {
                        Double amount = record.getDouble("OriAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });
                    DoubleField col8 = new DoubleField(grid, Lang.as("本期实付"), "DaiAmount_", 5);
                    col8.createText((record, html) -> {
                        Double amount = record.getDouble("DaiAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });
                    // An area-price column that appears for one corporation number only.
                    if ("214009".equals(getCorpNo())) {
                        new DoubleField(grid, Lang.as("元/平方"), "AreaOriUP");
                    }
                    StringField col9 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
                    col9.setAlign("center");
                    DoubleField col10 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
                    DoubleField col11 = new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
                    DoubleField col12 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 4);
                    if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        col12.getEditor().setOnUpdate("onGridEdit()");
                        col12.setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    }

                    DoubleField col13 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 4);
                    col13.createText((record, html) -> {
                        Double amount = record.getDouble("BoxOriAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });
                    DoubleField col14 = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 5);
                    col14.createText((record, html) -> {
                        Double amount = record.getDouble("EndAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });

                    DoubleField col15 = new DoubleField(grid, Lang.as("已开票"), "IVAmount_", 5);
                    col15.createText((record, html) -> {
                        Double amount = record.getDouble("IVAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });

                    DoubleField col16 = new DoubleField(grid, Lang.as("累计未票"), "NoIVAmount_", 5);
                    col16.createText((record, html) -> {
                        Double amount = record.getDouble("NoIVAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });

                    DoubleField col17 = new DoubleField(grid, Lang.as("历史未票"), "HistoryIVAmount_", 5);
                    col17.createText((record, html) -> {
                        Double amount = record.getDouble("HistoryIVAmount_");
                        // 设置数字格式化器为需要的格式
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0.0 ? "" : amountFormat);
                    });
                    StringField col18 = new StringField(grid, Lang.as("开票状态"), "IVStatus_", 4);
                    BooleanField col19 = new BooleanField(grid, Lang.as("是否对账"), "IsBill_", 3);
                    col19.setBooleanText(Lang.as("已对账"), Lang.as("未对账"));
                    StringField col20 = new StringField(grid, Lang.as("凭证编号"), "ToAccNo_", 4);
                    // Voucher numbers link to the accounting book entry, whose tbNo is the voucher
                    // number with -1 appended.
                    col20.createUrl((record, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", String.format("%s-1", record.getString("ToAccNo_")));
                        url.setTarget("TFrmAccBook.modify");
                    });

                    StringField col21 = new StringField(grid, Lang.as("队长"), "payee_name_", 4);
                    StringField col22 = new StringField(grid, Lang.as("个人"), "driver_name_", 4);
                    // 未启用多单位报价时隐藏相关列
                    if (!multiQuote) {
                        // Width 0 hides the packaging-amount and invoice columns when multi-unit
                        // pricing is off.
                        col13.setWidth(0);
                        col16.setWidth(0);
                        col15.setWidth(0);
                        col17.setWidth(0);
                    }
                    StringField col23 = new StringField(grid, Lang.as("采购单号"), "PurNo_", 6);
                    StringField col24 = new StringField(grid, Lang.as("采序"), "PurIt_", 6);
                    // 非特定客户显示备注栏
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // Without that plugin, each row gets a second line holding Remark_, and
                        // the link toggles element tr<recNo>_1. Cell 0 stays blank and cell 1
                        // spans the remaining master-line columns, so its colSpan is the master
                        // field count minus one.
                        OperaField opera = new OperaField(grid);
                        opera.setValue(Lang.as("备注")).setName(Lang.as("查看")).setShortName("");
                        opera.createText((record, html) -> {
                            String url = String.format(
                                    "<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
                                    record.dataSet().recNo(), Lang.as("备注"));
                            html.print(url);
                        });

                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(serverConfig.isFplOriginal());
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }

                    // 导出\打印过滤
                    List<AbstractField> items = new ArrayList<>();
                    // Fields handed to the column manager for the layout saved under
                    // TFrmCheckAP.showTBDetail, the key that setTBDetailCustomGrid edits and
                    // printCPDetailPDF reads. The payable, paid and closing-balance columns are
                    // among those left out.
                    items.add(col1);
                    items.add(col2);
                    items.add(col3);
                    items.add(col4);
                    items.add(col5);
                    items.add(col6);
                    items.add(col9);
                    items.add(col10);
                    items.add(col11);
                    items.add(col12);
                    items.add(col13);

                    items.add(col15);
                    items.add(col16);
                    items.add(col17);
                    items.add(col18);
                    items.add(col19);
                    items.add(col20);
                    items.add(col21);
                    items.add(col22);
                    items.add(col23);
                    items.add(col24);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmCheckAP.showTBDetail", items, grid.dataSet().size() > 0);

                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

                // Toolbar totals of quantity, debit, credit and invoiced amounts. The appended
                // zero record adds nothing to them.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_");
                sum.run();
                // 工具条字段合计信息
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                new StrongItem(section).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section).setName(Lang.as("借方金额"))
                        .setValue(sum.getDouble("OriAmount_"));
                new StrongItem(section).setName(Lang.as("贷方金额"))
                        .setValue(sum.getDouble("DaiAmount_"));
                new StrongItem(section).setName(Lang.as("开票金额"))
                        .setValue(sum.getDouble("IVAmount_"));

                // Two exports of the same result. The first leaves exportAll unset, and the second
                // sends exportAll=true. exportTBDetail forwards that parameter to the export head.
                UISheetExportUrl urls = new UISheetExportUrl(toolbar);
                UrlRecord url = urls.addUrl();
                url.setName(Lang.as("导出到XLS(不含付款)")).setSite("TFrmCheckAP.exportTBDetail");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
                UrlRecord url1 = urls.addUrl();
                url1.setName(Lang.as("导出到XLS(全部)")).setSite("TFrmCheckAP.exportTBDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                url1.putParam("exportAll", "true"); // 导出全部
                UISheetUrl urls1 = new UISheetUrl(toolbar);
                // Goes through printerTRptCPDetail, which stores service, key and supplier for
                // FrmSendPrint.
                UrlRecord url2 = urls1.addUrl();
                url2.setName(Lang.as("打印明细")).setSite("TFrmCheckAP.printerTRptCPDetail");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
                url2.putParam("supCode", supCode);
                url2.putParam("class", "TExoortCPDetail");
                url2.putParam("printClassName", "TRptCPDetail");

                // A PDF without the management-number column, built by printTBDetailPDF from the
                // saved service input.
                UrlRecord urlRecord = urls1.addUrl();
                urlRecord.setName(Lang.as("打印明细(无管理编号)"))
                        .setSite("TFrmCheckAP.printTBDetailPDF");
                urlRecord.putParam("supCode", supCode);
                urlRecord.putParam("showManageNo", "false");
                urlRecord.putParam("service", svr.id());
                urlRecord.putParam("exportKey", svr.getExportKey());
                urlRecord.setTarget("_blank");

                {
                    // 增加表格自定义
                    urls1.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmCheckAP.setTBDetailCustomGrid");
                }

                // printCPDetailPDF takes everything it needs from the buffers, so this link
                // carries no parameters.
                UrlRecord urlRecord1 = urls1.addUrl();
                urlRecord1.setName(Lang.as("打印对账函")).setSite("TFrmCheckAP.printCPDetailPDF");
                urlRecord1.setTarget("_blank");
                // Attachment key and range label for uploadFile. info is "name_yyyyMMdd_yyyyMMdd",
                // with the dashes stripped from yyyy-MM-dd. uploadFile splits on '_' and parses
                // the last two parts as integers, so the range must sit at the end.
                String fileNo = String.format("CPDetailPDF_%s", supCode);
                String info = String.format("%s_%s_%s", supName, dateFrom.replace("-", ""),
                        dateTo.replace("-", ""));
                // Attachments are stored under the key CPDetailPDF_ followed by the supplier code.
                // info is passed to uploadFile, which keeps it in its buffer so upload can prefix
                // stored file names with it.
                urls1.addUrl().setSite("TFrmCheckAP.uploadFile").setName(Lang.as("夹带附档"))
                        .putParam("tbNo", fileNo)
                        .putParam("status", "0")
                        .putParam("info", info)
                        .setTarget("_blank");

                // Shows the message left by updateBill once, then clears it.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Queues the reconciliation export. exportAll is the raw request value, true or absent, and
     * isExportPrintTBDetail is always set.
     */
    public IPage exportTBDetail() throws WorkingException {
        return new ExportExcelQueue(this).headIn("exportAll", getRequest().getParameter("exportAll"))
                .headIn("isExportPrintTBDetail", true)
                .export("TFrmCheckAP.showTBDetail",
                        "TFrmCheckAP.exportTBDetail");
    }

    /**
     * Column customization for the reconciliation grid, saved under the showTBDetail owner page.
     * With the customer plugin checked here, each column row gets export and print checkboxes.
     * Each checkbox takes the field code as its value, is tagged by role, and starts from the
     * column's current flags. printCPDetailPDF uses the print flags.
     */
    public IPage setTBDetailCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPManage", Lang.as("应付管理"));
        page.addMenuPath("TFrmCheckAP?pageno=1", Lang.as("应付账款汇总表"));
        page.addMenuPath("TFrmCheckAP.showTBDetail", Lang.as("对账明细"));
        page.setOwnerPage("TFrmCheckAP.showTBDetail");
        page.setAction("TFrmCheckAP.setTBDetailCustomGrid");
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            // 增加导出、打印选择列
            List<String> thList = List.of(Lang.as("导出"), Lang.as("打印"));
            page.setCusCol(new CustomGridPage.CustomerColumn(
                    thList,
                    (tr, column) -> {
                        UITd export = new UITd(tr);
                        UIInput exportInput = new UIInput(export);
                        exportInput.setInputType("checkbox");
                        exportInput.setValue(column.getField());
                        exportInput.setCssProperty("role", "exportField");
                        exportInput.setChecked(column.isExportField());

                        UITd print = new UITd(tr);
                        UIInput printInput = new UIInput(print);
                        printInput.setInputType("checkbox");
                        printInput.setValue(column.getField());
                        printInput.setCssProperty("role", "printField");
                        printInput.setChecked(column.isPrintField());
                    }
            ));
        }
        page.call();
        return page;
    }

    /**
     * Trade history for one supplier over a date range. The service returns the lines plus a
     * trailing totals record. The totals are read into locals and the record is deleted before
     * rendering, so the grid shows only lines while the toolbar shows the totals.
     */
    public IPage showDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应付对账单（经营历程）"));
        // 按钮条
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmCheckAP.saveTBDetailRemark')");
        // The currency comes from the summary search.
        String currency;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP")) {
            currency = jspPage.getValue(buff, "Currency_");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail")) {
            // 绑定js文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmCheckAR.js");

            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            String ym = jspPage.getValue(buff, "ym");
            String supCode = jspPage.getValue(buff, "supCode");
            // When no month is given, the current month is used.
            if ("".equals(ym)) { // 初始为当前年月
                ym = new Datetime().getYearMonth();
            }
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);

            // The back link to the monthly view carries the supplier and year-start balance, so
            // that page can rebuild its header.
            UrlRecord menuUrl = new UrlRecord();
            menuUrl.setSite("TFrmCheckAP.showDetailByYear");
            menuUrl.putParam("supCode", supCode);
            menuUrl.putParam("januaryAmount", jspPage.getValue(buff, "januaryAmount"));

            header.addLeftMenu(menuUrl.getUrl(), Lang.as("应付账款汇总表月明细"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmCheckAP.showDetail").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_showDetail_search");
            search.addBlock(new SsrFormStyleExtends().
                    getCustomSearchButton(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // The default range is the whole month ym, set before readAll reads the request.
            search.dataRow().setValue("dateFrom", new Datetime(ym).toMonthBof().getDate());
            search.dataRow().setValue("dateTo", new Datetime(ym).toMonthEof().getDate());

            search.addBlock(style.getString(Lang.as("供应商简称"), "SupName_").readonly(true));
            search.dataRow().setValue("SupName_", supName);
            buff.setValue("SupName_", supName);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String dateFrom = search.dataRow().getString("dateFrom");
            String dateTo = search.dataRow().getString("dateTo");
            // A blank start date resets both ends to the current month.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
            }
            DataRow head = new DataRow();
            head.setValue("SupCode_", supCode);
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("AdjAmountTag", true);
            head.setValue("Remark_", search.dataRow().getString("Remark_"));
            head.setValue("Currency_", currency);
            ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail
                    .callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                // The last record holds the totals. Going by the column labels below, Amount1 is
                // purchases, Amount4 returns, Amount2 payments, Amount5 adjustments, Amount3
                // payable and Amount6 input tax. The record is read, then deleted, and the cursor
                // returns to the first line.
                dataOut.last();
                double amount1 = dataOut.getDouble("Amount1"); // 进货合计
                double amount4 = dataOut.getDouble("Amount4");
                double amount2 = dataOut.getDouble("Amount2");
                double amount3 = dataOut.getDouble("Amount3");
                double amount5 = dataOut.getDouble("Amount5");
                double amount6 = dataOut.getDouble("Amount6");
                dataOut.delete();
                dataOut.first();

                if (this.getClient().isPhone()){
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);

                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock3101 block1 = new VuiBlock3101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style1.getString(Lang.as("日期"), "TBDate_").hideTitle(true));
                    block1.slot2(style1.getString(Lang.as("单据类型"), "TBName").hideTitle(true));
                    block1.ratio(0, 1, 2);

                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    // Links depend on the bill type. Purchase-side types open
                    // TFrmTran<type>.modify, AA opens the AB form, and payment-side types open
                    // TFrmPaid<type>.modify. The opening row, labelled 期初数据, gets no link.
                    block2.slot0(style1.getString(Lang.as("单据编号"), "TBNo_").hideTitle(true).url(()->{
                        String TB = dataOut.getString("TB_");
                        String tbNo = dataOut.getString("TBNo_");

                        // 指定跳转页面
                        UrlRecord url = new UrlRecord();
                        if (!Lang.as("(期初数据)").equals(tbNo)) {
                            String url11 = null;
                            switch (TBType.of(TB)) {
                                case BC:
                                case BE:
                                case AG:
                                case AI:
                                case BG:
                                case AB:
                                case AD:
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

                            url.setSite(url11);
                        }
                        return url.getUrl();
                    }));

                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(style2.getCustomRowString(Lang.as("进货额"), "Amount1", ()->{
                        return String.valueOf(dataOut.getDouble("Amount1"));
                    }));
                    block3.slot1(style2.getCustomRowString(Lang.as("退回额"), "Amount4", ()->{
                        return String.valueOf(dataOut.getDouble("Amount4"));
                    }));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style2.getCustomRowString(Lang.as("付款额"), "Amount2",()->{
                        return String.valueOf(dataOut.getDouble("Amount2"));
                    }));
                    block4.slot1(style2.getCustomRowString(Lang.as("调整额"), "Amount5",()->{
                        return String.valueOf(dataOut.getDouble("Amount5"));
                    }));

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(style2.getCustomRowString(Lang.as("应付账款"), "Amount3",()->{
                        return String.valueOf(dataOut.getDouble("Amount3"));
                    }));
                    block5.slot1(style2.getCustomRowString(Lang.as("进项税"), "Amount6",()->{
                        return String.valueOf(dataOut.getDouble("Amount6"));
                    }));
                } else {
                    DataGrid grid = new DataGrid(jspPage.getContent());

                    grid.setPage(new FlipMutiPage());
                    grid.setDataSet(dataOut);
                    new ItField(grid);
                    DateField col1 = new DateField(grid, Lang.as("日期"), "TBDate_");
                    col1.setShortName("");
                    StringField col2 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                    col2.setShortName("");
                    col2.createUrl((record, url) -> {
                        // 按单据类型跳转到对应单据页面
                        String TB = record.getString("TB_");
                        String tbNo = record.getString("TBNo_");

                        if (!Lang.as("(期初数据)").equals(tbNo)) {
                            String url1 = null;
                            switch (TBType.of(TB)) {
                                case BC:
                                case BE:
                                case AG:
                                case AI:
                                case BG:
                                case AB:
                                case AD:
                                    url1 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
                                    break;
                                case AA:
                                    url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
                                    break;
                                case AR:
                                case AP:
                                case PA:
                                case PB:
                                case RA:
                                case RB:
                                case FY:
                                    url1 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
                                    break;
                            }

                            // On desktop the bill page URL is passed to the page's
                            // showBillDetailed script together with the row number, rather than
                            // being used as a plain link.
                            url.setSite(String.format("javascript:showBillDetailed('%s','%s',1)", record.dataSet().recNo(), url1));
                        }
                    });
                    StringField col3 = new StringField(grid, Lang.as("单据类型"), "TBName", 6);
                    col3.setShortName("");
                    new DoubleField(grid, Lang.as("进货额"), "Amount1", 4);
                    new DoubleField(grid, Lang.as("退回额"), "Amount4", 4);
                    new DoubleField(grid, Lang.as("付款额"), "Amount2", 4);
                    new DoubleField(grid, Lang.as("调整额"), "Amount5", 4);
                    new DoubleField(grid, Lang.as("进项税"), "Amount6", 4);
                    new DoubleField(grid, Lang.as("应付账款"), "Amount3", 4);

                    // Second line with editable Remark_ and PayRemark_ fields, which
                    // saveTBDetailRemark saves. The colspans of 5 and 6 are set further down,
                    // after all fields exist.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, Lang.as("单据备注"), "Remark_", 2).setReadonly(false);
                    new StringField(line1, Lang.as("付款备注"), "PayRemark_", 2).setReadonly(false);
                    // 展开显示更多信息
                    ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                    // The expand link toggles the row's extra panel, which holds the update and
                    // creator users. The opening row gets no link, as with the remark link below.
                    expender.setShortName("");
                    expender.createText((record, html) -> {
                        String tbNo = record.getString("TBNo_");
                        if (Lang.as("(期初数据)").equals(tbNo)) {
                            html.print("");
                        } else {
                            String url = String.format("<a href=\"javascript:displaySwitch('%d')\">%s</a>", grid.dataSet().recNo(), Lang.as("展开"));
                            html.print(url);
                        }
                    });
                    new UserField(grid.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateUserName");
                    new UserField(grid.getExpender(), Lang.as("制单人员"), "AppUser_", "AppUserName");

                    OperaField opera = new OperaField(grid);
                    opera.setValue(Lang.as("备注")).setName(Lang.as("查看")).setShortName("");
                    opera.createText((record, html) -> {
                        String tbNo = record.getString("TBNo_");
                        if (Lang.as("(期初数据)").equals(tbNo)) {
                            html.print("");
                        } else {
                            String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", record.dataSet().recNo(), Lang.as("备注"));
                            html.print(url);
                        }
                    });

                    // The line is shown when either remark is non-empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_"))
                                || !"".equals(line.dataSet().getString("PayRemark_")));
                    });
                    line1.getCell(0).setColSpan(5);
                    line1.getCell(1).setColSpan(6);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    // 帮助说明
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine(Lang.as("用于查询供应商某段时间范围内的采购单据明细，点击单据编号可查询单据详细信息。"));
                }

                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                new StrongItem(section).setName(Lang.as("进货额")).setValue(amount1);
                new StrongItem(section).setName(Lang.as("退回额")).setValue(amount4);
                new StrongItem(section).setName(Lang.as("付款额")).setValue(amount2);
                new StrongItem(section).setName(Lang.as("调整额")).setValue(amount5);
                new StrongItem(section).setName(Lang.as("应付账款")).setValue(amount3);
                new StrongItem(section).setName(Lang.as("进项税")).setValue(amount6);

                // 跳转付款单录入
                UISheetUrl sheetUrl = new UISheetUrl(toolbar);
                // The payment link goes through appendAP with the supplier. The print link opens
                // printDetailPDF, which reads supplier and dates from this page's buffer.
                UrlRecord url1 = sheetUrl.addUrl();
                url1.setName(Lang.as("+付款单"));
                url1.setSite("TFrmCheckAP.appendAP");
                url1.putParam("supCode", supCode);
                // 打印PDF

                UrlRecord url2 = sheetUrl.addUrl();
                url2.setName(Lang.as("打印应付对账详单"));
                url2.setSite("TFrmCheckAP.printDetailPDF");
                url2.putParam("supCode", supCode);
                url2.setTarget("_blank");

                UISheetExportUrl urls1 = new UISheetExportUrl(toolbar);
                // Without the showDetail plugin, a default XLS export is offered. With the plugin,
                // it supplies both the export and the print entries instead of that default.
                Optional<Plugin_TFrmCheckAP_showDetail> plugin = PluginFactory.getPlugin(this,
                        Plugin_TFrmCheckAP_showDetail.class);
                if (plugin.isEmpty()) {
                    UrlRecord url3 = urls1.addUrl();
                    url3.setName(Lang.as("导出到XLS")).setSite("TFrmCheckAP.exportCheckAP");
                    url3.putParam("service", svr.id());
                    url3.putParam("exportKey", svr.getExportKey());
                } else {
                    Plugin_TFrmCheckAP_showDetail showDetailImpl = plugin.get();
                    showDetailImpl.showDetail_addExport(urls1, svr);
                    showDetailImpl.showDetail_addPrint(sheetUrl, svr);
                }
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 导出应付对账单（经营历程）
    public IPage exportExcelDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP.showDetail",
                "TFrmCheckAP.exportExcelDetail");
    }

    /**
     * Target of showDetail's default XLS link. It queues the job through ExportExcelQueue.
     */
    public IPage exportCheckAP() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP",
                "TFrmCheckAP.exportCheckAP");
    }

    /**
     * AJAX save for reconciliation remarks. data is a JSON dataset of rows with TBNo_, It_ and
     * Remark_. Each row is saved with its own updateRemarkB call, and the reply is one
     * ResultMessage written to the response.
     */
    public void saveRemarkB() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        String msg = "";
        boolean failed = false;
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            // The opening-balance row is not a bill, so it is skipped.
            if (Lang.as("期初余额").equals(tbNo)) {
                continue;
            }
            // The two-character bill-type prefix of the number, the same slice exportDetail
            // compares with TBType names.
            String tb = Utils.copy(tbNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String it = dataSet.getString("It_");
            // The reply lists the numbers processed up to the first failure and reports that
            // failure; when every row saves, it reports success.
            msg += tbNo + "-" + it + "、";

            ServiceSign svr = FinanceServices.TAppCusBook.updateRemarkB
                    .callLocal(this, DataRow.of("Remark_", remark,
                            "TBNo_", tbNo,
                            "TB_", tb,
                            "It_", it));
            // For example, if rows n1-1 and n2-1 both save, the message is n1-1、n2-1、 followed by
            // the success text. If n1-1 fails, the reply stays the failure for n1-1, even though
            // n2-1 is still sent.
            failed = reportRemark(rm, msg, svr, failed);
        }
        // The ResultMessage is written as the whole response body.
        getResponse().getWriter().print(rm);
    }

    /**
     * PDF of purchase and return lines for one supplier. The export key names a per-user buffer
     * holding the saved service input as JSON, and get_SupTrade_Detail runs on it. The last
     * record's totals are kept, and each AB or BG bill's lines are fetched with getDetail and
     * appended. A failed first call produces a message PDF, and a failed getDetail throws.
     */
    public void exportDetail()
            throws IOException, DocumentException, ServiceExecuteException, WorkingException {
        String exportKey = this.getRequest().getParameter("exportKey");

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(),
                exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        String supCode = dataIn.head().getString("SupCode_");
        ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail.callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // The last record holds the totals, so they are read before the loop.
        dataOut.last();
        double amount1 = dataOut.getDouble("Amount1"); // 进货合计
        double amount4 = dataOut.getDouble("Amount4");
        double amount2 = dataOut.getDouble("Amount2");
        double amount3 = dataOut.getDouble("Amount3");

        DataSet dataSet = new DataSet();
        for (DataRow ds : dataOut) {
            String tbNo = ds.getString("TBNo_");
            if (Lang.as("(期初数据)").equals(tbNo)) {
                continue;
            }
            // The bill type comes from the first two characters of the number. Only purchase (AB)
            // and return (BG) bills are expanded.
            if (TBType.AB.name().equals(Utils.copy(tbNo, 1, 2)) || TBType.BG.name().equals(Utils.copy(tbNo, 1, 2))) {
                LocalService svr2 = new LocalService(this,
                        FinanceServices.TAppSupBook.getDetail.id());
                if (!svr2.exec("TBNo_", tbNo)) {
                    throw new WorkingException(svr2.message());
                }
                if (!svr2.dataOut().eof()) {
                    dataSet.appendDataSet(svr2.dataOut());
                }
            }
        }

        var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        TranCheckAPReportDetail export = new TranCheckAPReportDetail(this.getResponse());
        dataSet.head().setValue("PrintName", userList.getName(this.getUserCode()));
        dataSet.head().setValue("SupCode_", supCode);
        dataSet.head().setValue("SupName", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
        dataSet.head().setValue("CorpName_", app.getCorpName());
        // The totals are rounded to two decimals for the report header.
        dataSet.head().setValue("Amount1", Utils.roundTo(amount1, -2));
        dataSet.head().setValue("Amount4", Utils.roundTo(amount4, -2));
        dataSet.head().setValue("Amount2", Utils.roundTo(amount2, -2));
        dataSet.head().setValue("Amount3", Utils.roundTo(amount3, -2));

        export.export(dataSet);
    }

    /**
     * Hands off to payment entry. The supplier is stored in that form's buffer and also passed as
     * code on the redirect. A missing supplier leaves a message in the showDetail buffer and goes
     * back there.
     */
    public IPage appendAP() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmPaidAP.append")) {
            String supCode = getRequest().getParameter("supCode");
            if (supCode == null || "".equals(supCode)) {
                buff1.setValue("msg", Lang.as("调用错误，供应商代码不允许为空！"));
                return new RedirectPage(this, "TFrmCheckAP.showDetail");
            }

            buff2.setValue("supCode", supCode);
            return new RedirectPage(this, "TFrmPaidAP.append").put("code", supCode);
        }
    }

    // 导出到XLS
    public IPage exportExcel() throws WorkingException {
        // Adds isExport=true to the export head. The link that calls this carries the summary
        // query's service id and export key.
        return new ExportExcelQueue(this).headIn("isExport", true).export("TFrmCheckAP",
                "TFrmCheckAP.exportExcel");
    }

    /**
     * Target of the summary's detail export link, which swaps in the batchExportAPDetailed service
     * id.
     */
    public IPage batchExportAPDetailed() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP", "TFrmCheckAP.batchExportAPDetailed");
    }

    // 导出全部进货明细
    public IPage exportAllDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP", "TFrmCheckAP.exportAllDetail_214021");
    }

    // 打印应付详单
    public void printDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        // Reads supplier and dates from the showDetail buffer. Blank dates default to the current
        // month and are stored back. The PDF gets a header dataset (supplier, dates, company,
        // printing user) with the service's lines appended. It is passed both as a one-item list
        // and as the export input.
        JspPageDialog jspPage = new JspPageDialog(this);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        ReportOptions app = new ReportOptions(this);

        List<DataSet> list = new ArrayList<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail")) {
            String supCode = jspPage.getValue(buff, "supCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateFrom", dateFrom);
                buff.setValue("dateTo", dateTo);
            }

            DataSet dataOut = new DataSet();
            ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail
                    .callLocal(this, DataRow.of(
                            "SupCode_", supCode,
                            "TBDate_From", dateFrom,
                            "TBDate_To", dateTo));
            if (svr.isFail()) {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr.message());
                return;
            }
            dataOut.head().setValue("SupCode_", supCode);
            dataOut.head().setValue("ShortName_", sl.getOrDefault(SupInfoEntity::getShortName_,
                    supCode));
            dataOut.head().setValue("Date_From", dateFrom);
            dataOut.head().setValue("Date_To", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("PrintUser_", userList.getName(this.getUserCode()));
            dataOut.appendDataSet(svr.dataOut());
            list.add(dataOut);
            TranCheckAPReport report = new TranCheckAPReport(getResponse());
            report.setList(list);
            report.export(svr.dataOut());
        }
    }

    /**
     * PDF of reconciliation lines without payments. It re-runs GetAPDetailedHistory on the input
     * saved under the export key, with the same isExportPrintTBDetail flag that exportTBDetail
     * sets, then removes AP, PA and PB bills. The header dates come from the saved input.
     */
    public void printTBDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        String exportKey = this.getRequest().getParameter("exportKey");
        String supCode = getRequest().getParameter("supCode");
        DataSet dataIn = new DataSet();
        String dateFrom = "", dateTo = "";
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(),
                exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            dateFrom = dataIn.head().getString("TBDate_From");
            dateTo = dataIn.head().getString("TBDate_To");
        }

        // 添加打印明细标识
        dataIn.head().setValue("isExportPrintTBDetail", true);
        ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // 删除付款类单据
        while (dataOut.fetch()) {
            if (TBType.AP.name().equals(dataOut.getString("TB_"))
                    || TBType.PA.name().equals(dataOut.getString("TB_"))
                    || TBType.PB.name().equals(dataOut.getString("TB_"))) {
                dataOut.delete();
            }
        }

        var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        TranCheckAPTBDetailReport export = new TranCheckAPTBDetailReport(getResponse());
        // The management-number column prints only when showManageNo is exactly true. The
        // showTBDetail link sends false.
        export.setShowManageNo("true".equals(getRequest().getParameter("showManageNo")));
        dataOut.head().setValue("PrintName", userList.getName(this.getUserCode()));
        dataOut.head().setValue("SupCode_", supCode);
        dataOut.head().setValue("SupName", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
        dataOut.head().setValue("CorpName_", app.getCorpName());
        dataOut.head().setValue("Date_From", dateFrom);
        dataOut.head().setValue("Date_To", dateTo);
        export.export(dataOut);
    }

    /**
     * Prepares FrmSendPrint. The command and report class go in as plain entries, while the
     * service, the export key (read from the key parameter) and the export class are packed into
     * one JSON params entry. lastUrl brings the user back to the summary.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmCheckAP");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /** Reports a row's remark save unless an earlier row failed; answers whether a row has failed. */
    private static boolean reportRemark(ResultMessage rm, String msg, ServiceSign svr, boolean failed) {
        if (!failed) {
            rm.setResult(svr.isOk());
            rm.setMessage(msg + (svr.isOk() ? Lang.as("备注保存成功！") : Lang.as("备注保存失败：") + svr.message()));
        }
        // Once a row has failed, the flag stays true, so later successes cannot replace the first
        // failure's message.
        return failed || svr.isFail();
    }

    /**
     * Follows the saveRemarkB pattern for the trade history page. Each posted row updates Remark_
     * and PayRemark_ by bill number, the message lists bill numbers only, and no row is skipped.
     */
    public void saveTBDetailRemark() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        String msg = "";
        boolean failed = false;
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            String remark = dataSet.getString("Remark_");
            String payRemark = dataSet.getString("PayRemark_");
            String tb = Utils.copy(tbNo, 1, 2);
            msg += tbNo + "、";

            ServiceSign svr = FinanceServices.TAppTranAP.Update_PayRemark.callLocal(this, DataRow.of("Remark_", remark,
                    "PayRemark_", payRemark,
                    "TBNo_", tbNo,
                    "TB_", tb));
            failed = reportRemark(rm, msg, svr, failed);
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Saves the unit prices edited in the reconciliation grid. An empty post answers success
     * without calling the service. Otherwise all rows go in one call, and a failure replaces the
     * default success message.
     */
    public void saveOriUP() throws IOException {
        ResultMessage rm = new ResultMessage();
        rm.setResult(true);
        rm.setMessage(Lang.as("修改成功！"));
        DataSet dataSet = new DataSet();
        dataSet.setJson(this.getRequest().getParameter("data"));
        if (dataSet.eof()) {
            this.getResponse().getWriter().print(rm);
            return;
        }

        ServiceSign svr = FinanceServices.TAppCusBook.saveOriUP.callLocal(this, dataSet);
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(String.format(Lang.as("保存失败！%s"), svr.message()));
        }

        this.getResponse().getWriter().print(rm);
    }

    /**
     * Attachment list for the reconciliation page, filtered to files whose saved date range
     * overlaps the current one. info (supplier name, start, end) comes from the request and is
     * stored, or comes from the buffer when the request has none. upload shares that buffer.
     */
    public IPage uploadFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.uploadFile")) {
            String info = getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }

            FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
            build.addMenuPath("TFrmCheckAP.showTBDetail", Lang.as("对账明细"));
            build.setFormId("TFrmCheckAP");
            // 根据文件名称做筛选
            String info1 = info;
            // The range is the last two '_' parts of info, after the supplier name.
            String[] range = info1 == null ? new String[0] : info1.split("_", -1);

            // Blank dates give an info value ending in two empty parts. split with limit -1 keeps
            // those parts, so the digit checks fail and nothing is filtered.
            build.dataCallBack(dataSet -> {
                // Without a numeric range in info (for example blank dates) the list is not
                // filtered.
                if (range.length < 3 || !range[range.length - 2].matches("\\d+")
                        || !range[range.length - 1].matches("\\d+")) {
                    return;
                }
                // For example, info a_b_10_20 gives four parts, with from 10, to 20 and pos 2. A
                // stored name a_b_10_20_x.pdf has its range at parts 2 and 3.
                int from = Integer.parseInt(range[range.length - 2]);
                int to = Integer.parseInt(range[range.length - 1]);
                // Stored names start with info, so their range sits at the same positions.
                int pos = range.length - 2;
                while (dataSet.fetch()) {
                    // Stored names follow upload's "name_start_end_file" form; parts pos and
                    // pos + 1 are the range.
                    String[] fileName = dataSet.current().getString("fileName_").split("_");
                    // Names too short to hold the range, or uploaded without one (blank dates),
                    // are skipped without being deleted, so they always stay in the list.
                    if (fileName.length <= pos + 1 || !fileName[pos].matches("\\d+")
                            || !fileName[pos + 1].matches("\\d+")) {
                        continue;
                    }
                    int min = Integer.parseInt(fileName[pos]);
                    int max = Integer.parseInt(fileName[pos + 1]);

                    // A file is kept when the search start or end falls inside the file's range,
                    // or when the search range covers it. With a search of 10..20, files 15..30,
                    // 5..12 and 12..18 stay, and 21..30 is dropped.
                    boolean minIn = from >= min && from <= max;
                    boolean maxIn = to >= min && to <= max;
                    boolean contain = from <= min && to >= max;

                    if (!(minIn || maxIn || contain)) {
                        // Deletes the record from the list passed to the callback.
                        dataSet.delete();
                    }
                }
            });

            return build.execute();
        }
    }

    /**
     * Stores an uploaded file for this form, naming it info_originalName so uploadFile can read
     * the range back. info comes from the request or, when absent, from the buffer that uploadFile
     * filled.
     */
    public IPage upload() throws FileUploadException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.uploadFile")) {
            String info = getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }

            FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
            build.setFormId("TFrmCheckAP");
            String info1 = info;
            build.cusFileName(name -> {
                // The stored name is prefixed with info (supplier name, start, end), so uploadFile
                // can read the range back from the parts after the supplier name.
                return String.format("%s_%s", info1, name);
            });
            return build.upload();
        }
    }

    /**
     * Deletes through the same form id, so it acts on this form's attachments.
     */
    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmCheckAP");
        return build.deleteFile();
    }

    /**
     * Reconciliation letter PDF. All filters come from buffers: supplier, dates and status from
     * the showTBDetail buffer, and currency and tb from the summary buffer. A blank start date
     * falls back to whole months from ymFrom through ymTo. The supplier header uses the full name
     * rather than the short name.
     */
    public void printCPDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCheckAP.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCheckAP")) {
                String currency = jspPage.getValue(buffSearch, "Currency_");
                String supCode = jspPage.getValue(buff, "supCode");
                // Reads TBDate_From/TBDate_To from the showTBDetail buffer. When the start is
                // empty, the range becomes whole months from ymFrom through ymTo.
                String dateFrom = jspPage.getValue(buff, "TBDate_From");
                String dateTo = jspPage.getValue(buff, "TBDate_To");
                String tb = jspPage.getValue(buffSearch, "tb");
                String isBill = jspPage.getValue(buff, "IsBill_");
                if (Utils.isEmpty(dateFrom)) {
                    dateFrom = new Datetime(jspPage.getValue(buff, "ymFrom")).toMonthBof().getDate();
                    dateTo = new Datetime(jspPage.getValue(buff, "ymTo")).toMonthEof().getDate();
                }

                DataRow head = new DataRow();
                head.setValue("SupCode_", supCode).setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo).setValue("TB_", tb);
                head.setValue("Currency_", currency).setValue("IsBill_", isBill);
                // 自定义标识
                head.setValue("printCPDetail", true);

                ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    ExportPdf export = new ExportPdf(this, getResponse());
                    export.export(svr.message());
                    return;
                }
                DataSet dataOut = svr.dataOut();
                var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                ReportOptions app = new ReportOptions(this);
                TranCheckAPCPDetailReport export = new TranCheckAPCPDetailReport(getResponse());
                dataOut.head().setValue("PrintName", userList.getName(this.getUserCode()));
                dataOut.head().setValue("SupCode_", supCode);
                dataOut.head().setValue("SupName", sl.getOrDefault(SupInfoEntity::getName_, supCode));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                dataOut.head().setValue("Date_From", dateFrom);
                dataOut.head().setValue("Date_To", dateTo);

                // With the customer plugin checked here, the report columns are rebuilt from the
                // saved showTBDetail layout, keeping only print-flagged fields. IsBill_ becomes an
                // option column that shows true and false as reconciled and not reconciled. The
                // listed amount fields print from their excel-prefixed twin; for example, OriUP_
                // prints from excelOriUP_.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 按自定义列设置打印字段
                    dataOut.head().setValue("IsCustomer", "true");
                    GridColumnsManager gcm = new GridColumnsManager(this);
                    gcm.loadFromMongo("TFrmCheckAP.showTBDetail", null, false);
                    List<Column> columns = export.getTemplate().getColumns();
                    columns.clear();

                    // 这些字段打印时改用 excel 前缀的字段
                    List<String> list = List.of("OriUP_", "OriAmount_", "DaiAmount_", "EndAmount_",
                            "IVAmount_", "NoIVAmount_", "BoxOriUP_", "BoxOriAmount_", "HistoryIVAmount_");
                    gcm.getDefines().stream().filter(item -> item.isPrintField()).forEach(item -> {
                        if ("IsBill_".equals(item.getField())) {
                            // 转换 选项列
                            OptionColumn column = new OptionColumn();
                            column.setCode(item.getField());
                            column.setName(item.getTitle());
                            column.setWidth(item.getWidth());
                            column.getItems().put("true", Lang.as("已对账"));
                            column.getItems().put("false", Lang.as("未对账"));
                            columns.add(column);
                        } else {
                            StringColumn column = new StringColumn();
                            column.setCode(item.getField());
                            if (list.contains(item.getField())) {
                                column.setCode("excel" + item.getField());
                            }
                            column.setName(item.getTitle());
                            column.setWidth(item.getWidth());

                            columns.add(column);
                        }

                    });

                // Hands the template a new list built from the rebuilt columns.
                export.getTemplate().setColumns(new ArrayList<>(columns));
                }
                export.export(svr.dataOut());
            }
        }
    }

    // 生成付款单
    public IPage createAndFinalAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP")) {
            // Creates and finalizes a payment for the supplier over the from..to range in one
            // service call, passing from and to as TBDate_From and TBDate_To. Missing parameters
            // throw a WorkingException. Any failure's message, like the success text, is stored in
            // the summary buffer before redirecting there.
            try {
                String code = getRequest().getParameter("code");
                String ymFrom = getRequest().getParameter("from");
                String ymTo = getRequest().getParameter("to");
                if (Utils.isEmpty(code)) {
                    throw new WorkingException(Lang.as("供应商代码不允许为空！"));
                }
                if (Utils.isEmpty(ymFrom)) {
                    throw new WorkingException(Lang.as("起始年月不允许为空！"));
                }
                if (Utils.isEmpty(ymTo)) {
                    throw new WorkingException(Lang.as("截止年月不允许为空！"));
                }
                DataRow dataRow = DataRow.of(
                        "SupCode_", code,
                        "TBDate_From", ymFrom,
                        "TBDate_To", ymTo);
                FinanceServices.TAppTranAP.createAndFinalAP.callLocal(this, dataRow).isOkElseThrow();
                buff.setValue("msg", Lang.as("付款成功！"));
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmCheckAP");
        }
    }

    /**
     * 设置应付账款汇总表自定义列
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPManage", Lang.as("应付管理"));
        page.addMenuPath("TFrmCheckAP", Lang.as("应付账款汇总表"));
        // The owner page TFrmCheckAP is the layout key that execute loads through
        // GridColumnsManager.
        page.setOwnerPage("TFrmCheckAP");
        page.setAction("TFrmCheckAP.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Hook for showDetail. When an implementation exists, it supplies the export and print
     * entries, and the default XLS link is not added.
     */
    public interface Plugin_TFrmCheckAP_showDetail extends Plugin {
        void showDetail_addExport(UISheetExportUrl sheet, ServiceSign svr);

        void showDetail_addPrint(UISheetUrl sheet, ServiceSign svr);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Print for the reconciliation detail. Unlike sendPrint, it stores the service, export key and
     * supplier as separate buffer entries, forces showManageNo to true, leaves tb blank, and sets
     * lastUrl to return to showTBDetail.
     */
    public IPage printerTRptCPDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAP.showTBDetail");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("exportKey"));
            buff.setValue("supCode", getRequest().getParameter("supCode"));
            buff.setValue("showManageNo","true");
            buff.setValue("tb", "");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
}
