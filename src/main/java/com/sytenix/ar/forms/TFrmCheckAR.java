/*
 * Serves the receivables summary report and the pages a user reaches from it. execute collects a
 * month range, customer, salesman and option filters. It then calls the AR summary service locally
 * or, through the first execute plugin, against one or all child account sets, and renders the
 * rows as a mobile chunk or a PC grid whose amounts link to detail pages. The drill-down,
 * reconciliation, coupon, attachment, export and print methods are separate request entry points
 * that pass state to each other through per-user MemoryBuffer entries named after the page, such
 * as the "TFrmCheckAR" buffer that holds Currency_, tb and the cached result JSON. Export and
 * print links carry a service id and an export key so the handler can rebuild the same query, and
 * redirect targets show a "msg" buffer value once and then blank it.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.mis.excel.output.AccreditException;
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.itextpdf.text.DocumentException;
import com.sytenix.ar.reports.HeaderFooterAR;
import com.sytenix.ar.reports.TranARArrearsVoucher;
import com.sytenix.ar.reports.TranARTemplate;
import com.sytenix.ar.reports.TranCheckARCRDetailReport;
import com.sytenix.ar.reports.TranCheckARTBDetailReport;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import jxl.write.WriteException;
import net.sf.json.JSONObject;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelFile;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.ar.entity.BillStatusEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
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
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * The class is a Spring prototype-scoped component, so each lookup gets a fresh instance and the
 * injected fields are not shared between requests; the Permission value applies to every entry
 * point of the form.
 */
@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    /**
     * Extension point for child account sets. Every caller in this class takes only the first
     * plugin the factory returns and ignores any others; when none is registered, execute shows no
     * account-set selector and the methods that need mapping data either throw or produce no rows.
     */
    public interface Plugin_TFrmCheckAR_execute extends Plugin {
        /**
         * Keys are the account-set codes offered in the ChildCorpNo_ selector and values are their
         * labels; callers treat the current corp's own code as the local query and the key "Total"
         * as the merged view, and skip both when looping over remote sets.
         */
        Map<String, String> getChildCorpNos(IHandle handle);

        /**
         * Returns mapping rows read through the columns cus_code_, net_cus_code_ and net_corp_no_;
         * the net code is what gets sent to the remote set and cus_code_ is what results are
         * rewritten to. searchSingleChild passes the chosen set, while searchTotalChild and
         * showChildCorpDetail pass "" and filter on net_corp_no_ themselves.
         */
        DataSet getChildCusCode(IHandle handle, String corpNo, String code);
    }

    /**
     * Unlike the execute plugin, every registered plugin of this kind is called, each receiving
     * the PC grid after the built-in and operation columns exist and before the remark line is
     * added; the phone layout never calls it.
     */
    public interface Plugin_TFrmCheckAR_executeGrid extends Plugin {
        void operaField(DataGrid grid);
    }

    /**
     * Default value for the 启用 option of the customer-class selector when no ObjType_ is held for
     * the page. Class codes are handled as strings that grow by four characters per level: execute
     * builds its 返回上级 link by dropping the last four, so "10010002" goes back to "1001", and
     * "1001" itself gets no link.
     */
    public static final String ObjCusType = "1001";

    /**
     * Used to compare the industry against Original.FPL in the summary grid and, through
     * isFplOriginal, to make the showTBDetail remark cell read-only.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * loadToMap fills the currency options, and its return value becomes the initial Currency_ of
     * the summary search.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Turns user codes into display names for SalesName on child-set rows and for the print-user
     * header of the PDF reports.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the summary page in one pass: search form, service call, result rendering, toolbar
     * totals, links and exports. Any service failure or child-set exception ends the method early
     * with only a message, so no grid, toolbar totals or export links are built in that case.
     * YMFrom, YMTo and headIn are captured by every link lambda, so all detail links carry the
     * range of this request.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // The buffer name "TFrmCheckAR" is shared. The search form keeps its criteria here;
        // showDetailByYear, showTBDetail, showDetail and printCRDetailPDF read Currency_ and tb
        // from it; and exportExcelDataOut reads the exportDataOut JSON written below. Renaming a
        // key here needs the same change in those methods.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");

            });

            // 下拉列表，提供币别选择
            Map<String, String> currencyMap = new LinkedHashMap<>();

            // 页面信息：赋初值
            DataRow current = new DataRow();
            // Both ends default to the current year-month in the six-digit yyyyMM form that the
            // fields' \d{4}\d{2} pattern requires, so a first visit queries a single month.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());
            // loadToMap fills currencyMap as a side effect, so the map is complete before the 币别
            // selector below is built from it; the returned value seeds Currency_.
            current.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));

            // 参数选择范围：初值
            current.setValue("IsNoTrade_", true);
            current.setValue("IsEndAmount_", true);
            current.setValue("Disable_", true);

            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same entry point, so every search runs execute again
            // from the top.
            search.action("TFrmCheckAR");
            search.dataRow(current);
            search.buffer(buff);
            search.templateId(TFrmCheckAR.class.getSimpleName() + "_execute");
            // The template id set two lines above is replaced in both branches below, so the
            // effective template is _execute_search on phones and _execute_search_pc otherwise.
            search.strict(false);
            // display is the ordinal applied to the optional filter blocks: on phones they start
            // hidden (默认隐藏), and on PC they use 选择显示; the account-set selector does not use it and
            // is forced visible.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // The list stays in scope for the whole method: it also feeds searchSingleChild and
            // searchTotalChild, and its emptiness decides whether the PC grid gets the operation
            // column.
            List<Plugin_TFrmCheckAR_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCheckAR_execute.class);
            Map<String, String> childCorpNos = null;
            // The loop exits after the first plugin; childCorpNos stays null when no plugin is
            // registered, which also keeps the ChildCorpNo_ block out of the form.
            for (Plugin_TFrmCheckAR_execute plugin : pluginsList) {
                childCorpNos = plugin.getChildCorpNos(this);
                break;
            }
            // ChildCorpNo_ can only be submitted when this block exists, and
            // headIn.hasValue("ChildCorpNo_") later chooses between the local service and the
            // child-set paths.
            if (childCorpNos != null && !childCorpNos.isEmpty()) {
                FormStringField fdChildCorps = style.getString(Lang.as("选择帐套"), "ChildCorpNo_");
                fdChildCorps.toMap(childCorpNos);
                search.addBlock(fdChildCorps).display(ViewDisplay.强制显示.ordinal());
            }

            // TODO:客户代码、客户简称、业务员放一个输入框勾选查询类型

            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Both month fields require six digits. The values reach YMFrom and YMTo unchanged and
            // are later compared as strings for equality to choose the single-month link.
            search.addBlock(style.getString(Lang.as("起始年月"), "YMFrom").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getString(Lang.as("截止年月"), "YMTo").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);

            // 根据客户进行分组进行显示;ObjType 是需要分组的
            FormStringField fdObjType = style.getString(Lang.as("客户分类"), "ObjType_");
            // The selector has exactly two options: "" (不启用) and one code (启用). That code is the
            // ObjType_ already held for this page, or ObjCusType when that is blank, so after
            // drilling into class "10010002" the 启用 option keeps "10010002" instead of resetting
            // to "1001".
            fdObjType.toMap("", Lang.as("不启用"));
            String temp = jspPage.getValue(buff, "ObjType_");
            String newType = (temp != null && !"".equals(temp.trim())) ? temp : ObjCusType;
            fdObjType.toMap(newType, Lang.as("启用"));
            search.addBlock(fdObjType).display(display);

            // 主责业务员
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);

            // 销售类别
            FormStringField fdTB = style.getString(Lang.as("销售类别"), "tb");
            // AR and AS are the only values the PC grid labels as 批发 and 零售; any other TB_ on a
            // result row prints as 汇总.
            fdTB.toMap(TBType.AR.name(), Lang.as("批发"));
            fdTB.toMap("AS", Lang.as("零售"));
            search.addBlock(fdTB).display(display);

            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                FormStringField fdCurrency = style.getString(Lang.as("币别"), "Currency_");
                fdCurrency.toMap(currencyMap);
                search.addBlock(fdCurrency);
            }
            // The option keys are what the service receives as Sort; "" is the 查询所有 choice.
            FormStringField fdSort = style.getString(Lang.as("排序选择"), "Sort");
            fdSort.toMap("", Lang.as("查询所有"));
            fdSort.toMap("InitAmount", Lang.as("按期初余额倒序"));
            fdSort.toMap("AddAmount", Lang.as("按本期发货倒序"));
            fdSort.toMap("EndAmount", Lang.as("按期末余额倒序"));
            search.addBlock(fdSort).display(display);

            // 本期无交易额不显示；期末余额为0不显示；不包括已停用客户
            search.addBlock(style.getBoolean(Lang.as("本期无交易额不显示"), "IsNoTrade_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("期末余额为0不显示"), "IsEndAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("不包括已停用客户"), "Disable_")).display(display);
            // loadConfig runs after every block has been added and before readAll, the same order
            // showTBDetail uses.
            search.loadConfig(this);

            //读取查询条件记录并查询
            search.readAll(this.getRequest(), "submit", "search");

            // 组织 serviceId 的请求参数
            DataRow headIn = new DataRow();
            // headIn is a separate DataRow filled by copyValues, so the service-specific keys
            // added below, and the rewrites done by searchSingleChild and searchTotalChild, go
            // onto it rather than onto the row bound to the form.
            headIn.copyValues(search.dataRow());

            String tb = headIn.getString("tb");
            String YMFrom = headIn.getString("YMFrom");
            String YMTo = headIn.getString("YMTo");
            String objType = headIn.getString("ObjType_");
            // The request keys YMFrom_ and YMTo_ are added beside the form keys; the
            // underscore-free locals are the ones used for links and buffers.
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);
            if (headIn.hasValue("Disable_")) {
                headIn.setValue("Disable_", false);
            }
            // TB_ is sent only when a sales class was chosen; with none selected the request
            // carries no TB_ key at all.
            if (!Utils.isEmpty(tb)) {
                headIn.setValue("TB_", tb);
            }
            // Seeds the showDetailByYear buffer with this search's range and sales class. That
            // page builds its search form on the same buffer and reads tb from it for the TB_ of
            // its own service call.
            try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmCheckAR.showDetailByYear")) {
                buffDetail.setValue("YMFrom", YMFrom);
                buffDetail.setValue("YMTo", YMTo);
                buffDetail.setValue("tb", tb);
            }

            // Container for the 返回上级 link, which is added only while a sub-class is shown.
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            UrlMenu urlParent = new UrlMenu(null);
            // Codes longer than four characters are treated as sub-classes, and the parent is the
            // same string minus its last four characters; for example "100100020003" links back to
            // "10010002".
            if (!Utils.isEmpty(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmCheckAR?ObjType_=%s", objType.substring(0, objType.length() - 4)));
            }
            // A fresh UrlMenu has no name, so the link is attached only when the branch above
            // named it.
            if (urlParent.getName() != null)
                levels.addComponent(urlParent);

            // svr stays null on both child-set paths; the export and print sections below test it
            // to choose between service-based and cached exports.
            ServiceSign svr = null;
            DataSet dataOut;
            // There are three routes: the current corp's own code runs the local service, "Total"
            // merges every other child set, and any other code queries that single set remotely.
            // Without ChildCorpNo_ the local service runs as usual.
            if (headIn.hasValue("ChildCorpNo_")) {
                String remoteCorpNo = headIn.getString("ChildCorpNo_");
                if (this.getCorpNo().equals(remoteCorpNo)) {
                    svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
                    // A failed call shows its message and returns at once, before anything else is
                    // added to the page.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    } else {
                        dataOut = svr.dataOut();
                    }
                } else if ("Total".equals(remoteCorpNo)) {
                    // Exceptions from the merge, including the ServiceExecuteException thrown when
                    // no plugin supplies mapping data, end the page with 查询有误 followed by the
                    // exception text.
                    try {
                        dataOut = searchTotalChild(pluginsList, childCorpNos, headIn);
                    } catch (Exception e) {
                        jspPage.setMessage(Lang.as("查询有误：") + e.getMessage());
                        return jspPage;
                    }
                } else {
                    try {
                        // Single-set path; a remote failure surfaces through elseThrow inside
                        // searchSingleChild and lands in the catch below.
                        dataOut = searchSingleChild(pluginsList, headIn, remoteCorpNo);
                    } catch (Exception e) {
                        jspPage.setMessage(Lang.as("查询有误：") + e.getMessage());
                        return jspPage;
                    }
                }
            } else {
                svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            }

            // A default DecimalFormat uses the locale's standard pattern, which groups thousands
            // and keeps at most three fraction digits; with comma grouping, 1234.5 shows as
            // 1,234.5. The same instance is shared by every amount renderer on this page.
            DecimalFormat dl = new DecimalFormat();
            // The full result is cached as JSON in the page buffer. exportExcelDataOut rebuilds a
            // DataSet from it, and that is the only export offered when svr is null.
            buff.setValue("exportDataOut", dataOut.json());

            // Fetched before the device branch, but only the PC grid uses it.
            List<Plugin_TFrmCheckAR_executeGrid> executeGridPluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCheckAR_executeGrid.class);
            // 手机版及PC版
            if (getClient().isPhone()) {
                // 显示信息的主容器
                UIForm uIForm2 = new UIForm(jspPage.getContent());
                uIForm2.setId("form2");
                // The chunk renders dataOut; the slot lambdas below call dataOut's getters without
                // a record argument, so each reads the current record of dataOut at output time
                // rather than a captured value.
                VuiChunk chunk = new VuiChunk(uIForm2);
                chunk.strict(false);
                // 放数据
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // 显示信息的样式容器
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                // 客户、操作
                VuiBlock310101 nameBlock = new VuiBlock310101(chunk);
                nameBlock.slot0(blockStyle.getIt());
                // 客户
                nameBlock.slot1(blockStyle.getRowString(Lang.as("客户"), "ShortName_").hideTitle(true));
                // The 明细 cell is a link only for customer rows when no child set is chosen or the
                // chosen one is the current corp; class rows (IsType_ true) and rows from another
                // child set get the plain word.
                nameBlock.slot2(chunkStyle.getCustomString("", "opera", () -> {
                    // 分类行不生成明细链接
                    if (!dataOut.getBoolean("IsType_")) {
                        if (!headIn.hasValue("ChildCorpNo_") || this.getCorpNo().equals(headIn.getString("ChildCorpNo_"))) {
                            UrlRecord url = new UrlRecord();
                            // 启用 OEM_214021 时链接到总账对比明细
                            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                                url.setSite("TFrmCheckAR.checkTotal");
                            } else {
                                url.setSite("TFrmCheckAR.showTBDetail");
                            }
                            // The link carries this request's month range, so the detail page
                            // covers the same span as the summary row.
                            url.putParam("cusCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("_blank");
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                        }
                    }
                    return Lang.as("明细");
                }));

                // 年初余额/期初余额/期末余额
                VuiBlock3201 initBlock = new VuiBlock3201(chunk);
                // 年初余额
                initBlock.slot0(chunkStyle.getCustomRowString(Lang.as("年初余额"), "JanuaryAmount_", () -> {
                    // Amounts go through new BigDecimal(double) and the shared format, so a stored
                    // 0.1 still prints as 0.1 after rounding to three fraction digits.
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                // 期初余额
                initBlock.slot1(chunkStyle.getCustomRowString(Lang.as("期初余额"), "InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                // 期末余额
                initBlock.slot2(chunkStyle.getCustomRowString(Lang.as("期末余额"), "EndAmount_", () -> {
                    // The closing-balance link is chosen three ways. The Total view goes to
                    // showChildCorpDetail, and a foreign child set shows plain text. Otherwise the
                    // link opens showDetailByYear, and when YMFrom equals YMTo the site switches
                    // to showDetail for that single month. A three-month range therefore opens the
                    // monthly breakdown, while equal months jump straight to the document list for
                    // that ym.
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        // 总计部分
                        if ("Total".equals(headIn.getString("ChildCorpNo_"))) {
                            url.setSite("TFrmCheckAR.showChildCorpDetail");
                            url.putParam("cusCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            // childCorpNo is "Total" on this branch by construction;
                            // showChildCorpDetail itself reads cusCode, ymFrom and ymTo.
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }

                        if (headIn.hasValue("ChildCorpNo_") && !this.getCorpNo().equals(headIn.getString("ChildCorpNo_"))) {
                            return amountFormat;
                        }

                        // januaryAmount is passed either way: showDetailByYear shows it in a
                        // read-only field, and showDetail uses it when building its back link to
                        // the monthly breakdown.
                        url.setSite("TFrmCheckAR.showDetailByYear");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        // 起始年月等于截止年月，则跳转到客户的业务发生明细
                        if (YMFrom.compareTo(YMTo) == 0) {
                            url.setSite("TFrmCheckAR.showDetail");
                            url.putParam("ym", YMFrom);
                        }
                        url.putParam("januaryAmount", dataOut.getString("JanuaryAmount_"));
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

                // 本期销售/本期退货/本期收款
                VuiBlock3201 salesBlock = new VuiBlock3201(chunk);
                // 本期销售
                salesBlock.slot0(chunkStyle.getCustomRowString(Lang.as("本期销售"), "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        // Each period-amount slot links to a FrmTranCRBill view named after the
                        // document kind of its column (showBCDetail for sales, showAGDetail for
                        // returns, showARDetail for receipts, showRADetail for adjustments,
                        // showCRDetail for receivables). Each passes the customer, the range and,
                        // when a child set is chosen, childCorpNo.
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // 本期退货
                salesBlock.slot1(chunkStyle.getCustomRowString(Lang.as("本期退货"), "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // 本期收款
                salesBlock.slot2(chunkStyle.getCustomRowString(Lang.as("本期收款"), "ActualAmount_", () -> {
                    Double amount = dataOut.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showARDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

                // 本期调整/销项税/本期应收
                VuiBlock3201 adjustBlock = new VuiBlock3201(chunk);
                // 本期调整
                adjustBlock.slot0(chunkStyle.getCustomRowString(Lang.as("本期调整"), "AdjAmount_", () -> {
                    Double amount = dataOut.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showRADetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // 销项税
                adjustBlock.slot1(chunkStyle.getCustomRowString(Lang.as("销项税"), "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                // 本期应收
                adjustBlock.slot2(chunkStyle.getCustomRowString(Lang.as("本期应收"), "BillAmount_", () -> {
                    Double amount = dataOut.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        // Only the 本期应收 link adds the row's Currency_ as currency.
                        url.putParam("currency", dataOut.getString("Currency_"));
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

                // 总未开票金额/本期增加/本期减少
                VuiBlock3201 invoiceBlock = new VuiBlock3201(chunk);
                // 总未开票金额
                invoiceBlock.slot0(chunkStyle.getCustomRowString(Lang.as("总未开票金额"), "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                // 本期增加
                invoiceBlock.slot1(chunkStyle.getCustomRowString(Lang.as("本期增加"), "AddCrCpAmount_", () -> {
                    Double amount = dataOut.getDouble("AddCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        // Both invoice-movement links open the same showAmountIncurred view and
                        // differ only in objType, "0" for 本期增加 and "1" for 本期减少; unlike the other
                        // period links they never carry childCorpNo.
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // 本期减少
                invoiceBlock.slot2(chunkStyle.getCustomRowString(Lang.as("本期减少"), "BackCrCpAmount_", () -> {
                    Double amount = dataOut.getDouble("BackCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "1");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

            } else {
                // PC版
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 修改页面最大显示数量
                grid.getPages().setPageSize(1000);
                // 默认列序号
                new ItField(grid);
                // 客户简称
                var shortNameCol = new StringField(grid, Lang.as("客户简称"), "ShortName_", 6);
                // 客户代码
                var colCode = new StringField(grid, Lang.as("客户代码"), "Code_", 4);
                shortNameCol.setShortName("");
                // htmlText escapes both the code and the name because they sit inside a
                // single-quoted href and in the cell text. It does not percent-encode, so a code
                // containing a space or # reaches the URL as written.
                shortNameCol.createText((record, html) -> {
                    // 客户分类行链接回 TFrmCheckAR 并按该分类查询
                    if (!record.getBoolean("IsType_")) {
                        html.print(String.format("<a href='CusInfo?code=%s'>%s</a>",
                                htmlText(record.getString("Code_")), htmlText(record.getString("ShortName_"))));
                    } else {
                        html.print(String.format("<a href='TFrmCheckAR?ObjType_=%s'>%s</a>",
                                htmlText(record.getString("Code_")), htmlText(record.getString("ShortName_"))));
                    }
                });
                // 客户全称
                var fullNameCol = new StringField(grid, Lang.as("客户全称"), "Name_", 6);
                // Same link rules as the short-name column but showing Name_; fullNameCol is also
                // one of the columns listed for the column manager below.
                fullNameCol.createText((record, html) -> {
                    // 客户分类行链接回 TFrmCheckAR 并按该分类查询
                    if (!record.getBoolean("IsType_")) {
                        html.print(String.format("<a href='CusInfo?code=%s'>%s</a>",
                                htmlText(record.getString("Code_")), htmlText(record.getString("Name_"))));
                    } else {
                        html.print(String.format("<a href='TFrmCheckAR?ObjType_=%s'>%s</a>",
                                htmlText(record.getString("Code_")), htmlText(record.getString("Name_"))));
                    }
                });

                // For the FPL original, the salesman and sales-class columns are omitted entirely.
                if (MyConfig.getOriginal(serverConfig.getIndustry()) != Original.FPL) {
                    // 责任业务
                    new UserField(grid, Lang.as("责任业务"), "SalesCode_", "SalesName");
                    // 销售类别
                    var tbCol = new StringField(grid, Lang.as("销售类别"), "TB_", 4);
                    // Blank or unrecognised TB_ values fall into the 汇总 label.
                    tbCol.createText((record, html) -> {
                        if (TBType.AR.name().equals(record.getString("TB_"))) {
                            html.print(Lang.as("批发"));
                        } else if ("AS".equals(record.getString("TB_"))) {
                            html.print(Lang.as("零售"));
                        } else {
                            html.print(Lang.as("汇总"));
                        }
                    });
                }
                // 年初余额
                var januaryCol = new DoubleField(grid, Lang.as("年初余额"), "JanuaryAmount_", 4);
                // The year-opening and period-opening columns only format their values and carry
                // no link.
                januaryCol.createText((record, html) -> {
                    Double amount = record.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                // 期初余额
                var initCol = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                initCol.createText((record, html) -> {
                    Double amount = record.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                // 本期销售
                var addCol = new DoubleField(grid, Lang.as("本期销售"), "AddAmount_", 4);
                // Same link as the phone 本期销售 slot; class rows print the bare number.
                addCol.createText((record, html) -> {
                    Double amount = record.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 本期退货
                var backCol = new DoubleField(grid, Lang.as("本期退货"), "BackAmount_", 4);
                backCol.createText((record, html) -> {
                    Double amount = record.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 本期增加
                var addCrCpCol = new DoubleField(grid, Lang.as("本期增加"), "AddCrCpAmount_", 4);
                // objType "0" selects the increase view here and "1" the decrease view in the next
                // column, as on the phone layout.
                addCrCpCol.createText((record, html) -> {
                    Double amount = record.getDouble("AddCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 本期减少
                var backCrCpCol = new DoubleField(grid, Lang.as("本期减少"), "BackCrCpAmount_", 4);
                backCrCpCol.createText((record, html) -> {
                    Double amount = record.getDouble("BackCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "1");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 本期调整
                var adjCol = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                adjCol.createText((record, html) -> {
                    Double amount = record.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showRADetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 本期收款
                var actualCol = new DoubleField(grid, Lang.as("本期收款"), "ActualAmount_", 4);
                actualCol.createText((record, html) -> {
                    Double amount = record.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showARDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 销项税
                var taxCol = new DoubleField(grid, Lang.as("销项税"), "TaxAmount_", 4);
                taxCol.createText((record, html) -> {
                    Double amount = record.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                // 本期应收
                var billCol = new DoubleField(grid, Lang.as("本期应收"), "BillAmount_", 4);
                // Besides the phone link's parameters, the PC link adds url set to this class's
                // simple name, as the closing-balance link below does.
                billCol.createText((record, html) -> {
                    Double amount = record.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("currency", record.getString("Currency_"));
                        url.putParam("url", TFrmCheckAR.class.getSimpleName());
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // 总未开票金额
                var notIVCol = new DoubleField(grid, Lang.as("总未开票金额"), "NotIVAmount_", 4);
                // 期末余额
                var endCol = new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
                // Same three-way link choice as the phone slot, plus url=TFrmCheckAR and a _blank
                // target; showDetail uses that url value for its 返回上级 menu instead of the
                // monthly-breakdown link. NotIVAmount_ above has no renderer and keeps the
                // DoubleField default formatting.
                endCol.createText((record, html) -> {
                    Double amount = record.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        // 总计部分
                        if ("Total".equals(headIn.getString("ChildCorpNo_"))) {
                            url.setSite("TFrmCheckAR.showChildCorpDetail");
                            url.putParam("cusCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            url.putParam("url", TFrmCheckAR.class.getSimpleName());
                            url.setTarget("_blank");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else if (headIn.hasValue("ChildCorpNo_") && !this.getCorpNo().equals(headIn.getString("ChildCorpNo_"))) {
                            html.print(amountFormat);
                        } else {
                            url.setSite("TFrmCheckAR.showDetailByYear");
                            url.putParam("cusCode", record.getString("Code_"));
                            // 起始年月等于截止年月，则跳转到客户的业务发生明细
                            if (YMFrom.compareTo(YMTo) == 0) {
                                url.setSite("TFrmCheckAR.showDetail");
                                url.putParam("ym", YMFrom);
                            }
                            url.putParam("januaryAmount", record.getString("JanuaryAmount_"));
                            url.putParam("url", TFrmCheckAR.class.getSimpleName());
                            url.setTarget("_blank");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        }
                    } else {
                        html.print(amountFormat);
                    }
                });

                // The operation column exists only when no execute plugin is registered, so a corp
                // with child account sets gets no 明细/请款/收款 column from this code.
                if (pluginsList.isEmpty()) {
                    // 操作
                    var operate = new StringField(grid, Lang.as("操作"), "operate", 4);
                    operate.createText((record, html) -> {
                        // For class rows nothing is set on detailUrl, and the anchor below is
                        // built from its empty values.
                        UrlRecord detailUrl = new UrlRecord();
                        // 仅非分类行设置明细链接
                        if (!record.getBoolean("IsType_")) {
                            // 启用 OEM_214021 时链接到总账对比明细
                            if ((PluginFactory.enabled(this, CustomerList.OEM_214021.class))) {
                                detailUrl.setSite("TFrmCheckAR.checkTotal");
                            } else {
                                detailUrl.setSite("TFrmCheckAR.showTBDetail");
                            }

                            detailUrl.putParam("cusCode", record.getString("Code_"));
                            detailUrl.putParam("ymFrom", YMFrom);
                            detailUrl.putParam("ymTo", YMTo);
                            if (headIn.hasValue("ChildCorpNo_")) {
                                detailUrl.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            }

                            detailUrl.setTarget("_blank");
                        }
                        // The anchor's target attribute is taken from getSite(), so each kind of
                        // detail page opens in a window named after its site.
                        String detail_a = String.format("<a href='%s' target='%s'>%s</a>",
                                detailUrl.getUrl(), detailUrl.getSite(), Lang.as("明细"));
                        // 请款
                        UrlRecord applyUrl = new UrlRecord();
                        // Request-for-payment link to FrmARCashApply.createRF with the row's
                        // customer code.
                        applyUrl.setSite("FrmARCashApply.createRF").putParam("cusCode", record.getString("Code_"));
                        String apply_a = String.format("<a href='%s' target='FrmARCashApply.createRF'>%s</a>",
                                applyUrl.getUrl(), Lang.as("请款"));
                        // 收款
                        UrlRecord uaUrl = new UrlRecord();
                        // Receipt-entry link; TFrmPaidAR.append receives the customer as code, and
                        // the printed anchor names TFrmPaidAR.append as its target.
                        uaUrl.setSite("TFrmPaidAR.append")
                                .putParam("code", record.getString("Code_"))
                                .setTarget("1");
                        String ua_a = String.format("<a href='%s' target='TFrmPaidAR.append'>%s</a>",
                                uaUrl.getUrl(), Lang.as("收款"));
                        // The three links are joined with " | " in one cell, centred by setAlign
                        // below.
                        html.print(String.format("%s | %s | %s", detail_a, apply_a, ua_a));
                    });
                    operate.setAlign("center");
                }

                // Runs after all built-in columns are in place, so plugin columns follow them and
                // are counted in the colSpan computed next.
                executeGridPluginsList.forEach(item -> {
                    item.operaField(grid);
                });

                // Each record gets a second grid line: an empty "_blank" cell, then the remark,
                // whose span is the master line's field count minus one so the two together match
                // the master width. With 20 master fields, the remark spans 19.
                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Hides the remark line for records whose Remark_ is an empty string.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // 自定义列管理
                List<AbstractField> items = new ArrayList<>();
                // Optional columns handed to the column manager under the key
                // "TFrmCheckAR.execute", the same key setExecuteCustomGrid edits; the last
                // argument tells it whether the grid has any rows.
                items.add(colCode);
                items.add(notIVCol);
                items.add(fullNameCol);
                items.add(addCrCpCol);
                items.add(backCrCpCol);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmCheckAR.execute", items, grid.dataSet().size() > 0);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help line says a search needs * in the search text and that the business history
            // is reached from the closing-balance link.
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("应收账款汇总表，按主责业务或客户查询，" + "请在搜索条件中输入*号再进行查询，" + "需查询经营历程，请点击期末余额对应链接。"));

            // 数据合计部分
            if (dataOut != null) {
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));
                // SumRecord totals the listed fields over the rows of dataOut; the prepaid and
                // receivable split fields are taken from the result rows, not computed on this
                // page.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("PrePaidInitAmount", "ReceInitAmount", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "ReceAmount", "PrePaidAmount", "TaxAmount_").run();
                new StrongItem(sumSection).setName(Lang.as("期初预收合计")).setValue(sum.getDouble("PrePaidInitAmount"));
                new StrongItem(sumSection).setName(Lang.as("期初应收合计")).setValue(sum.getDouble("ReceInitAmount"));
                new StrongItem(sumSection).setName(Lang.as("销售合计")).setValue(sum.getDouble("AddAmount_"));
                new StrongItem(sumSection).setName(Lang.as("退货合计")).setValue(sum.getDouble("BackAmount_"));
                new StrongItem(sumSection).setName(Lang.as("收款合计")).setValue(sum.getDouble("ActualAmount_"));
                new StrongItem(sumSection).setName(Lang.as("调整合计")).setValue(sum.getDouble("AdjAmount_"));
                new StrongItem(sumSection).setName(Lang.as("销项税合计")).setValue(sum.getDouble("TaxAmount_"));
                new StrongItem(sumSection).setName(Lang.as("期末预收合计")).setValue(sum.getDouble("PrePaidAmount"));
                new StrongItem(sumSection).setName(Lang.as("期末应收合计")).setValue(sum.getDouble("ReceAmount"));
            }

            // Fixed links: the AR ledger versus general ledger comparison, the recalculation page
            // in a new window, plugin-supplied menu items and, on PC only, the column
            // customization page.
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            UrlRecord diffUrl = urlSection.addUrl();
            diffUrl.setName(Lang.as("应收分类账与总账对比"));
            diffUrl.setSite("TWebAccDiffAR");
            UrlRecord calcUrl = urlSection.addUrl();
            calcUrl.setTarget("_blank");
            calcUrl.setName(Lang.as("回算应收账款汇总表"));
            calcUrl.setSite("TWebSysDataCheck.calAR");
            Plugins.attachMenu(this, urlSection, "execute");
            if (!getClient().isPhone()) {
                urlSection.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmCheckAR.setExecuteCustomGrid");
            }

            // 导出区
            if (dataOut != null) {
                // Service-based export. The export key names request data held under
                // SystemBuffer.User.ExportKey, which handlers such as batchPrintCusDetailPDF read
                // back and send to the service named by the id. The detail export reuses the same
                // key with the batchExportARDetailed service id.
                if (svr != null) {
                    UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
                    UrlRecord xlsUrl = exportSection.addUrl();
                    xlsUrl.setName(Lang.as("导出到XLS档"));
                    xlsUrl.setSite("TFrmCheckAR.exportExcel");
                    xlsUrl.putParam("service", svr.id());
                    xlsUrl.putParam("exportKey", svr.getExportKey());

                    // 导出客户明细
                    UrlRecord detailXlsUrl = exportSection.addUrl();
                    detailXlsUrl.setName(Lang.as("导出明细到XLS档"));
                    detailXlsUrl.setSite("TFrmCheckAR.batchExportARDetailed");
                    detailXlsUrl.putParam("service", FinanceServices.TAppCusBook.batchExportARDetailed.id());
                    detailXlsUrl.putParam("exportKey", svr.getExportKey());
                } else {
                    // Child-set results have no local ServiceSign, so the export falls back to the
                    // JSON cached in the page buffer by exportExcelDataOut.
                    UISheetUrl exportSection = new UISheetUrl(toolbar);
                    exportSection.addUrl().setName(Lang.as("导出到XLS档"))
                            .setSite("TFrmCheckAR.exportExcelDataOut");
                }

                // Printing also needs a service id and key, so it is offered only for local
                // results.
                if (svr != null) {
                    UISheetUrl printSection = new UISheetUrl(toolbar);
                    printSection.setCaption(Lang.as("打印报表"));
                    UrlRecord printUrl = printSection.addUrl();
                    printUrl.setName(Lang.as("打印应收对账总单"));
                    printUrl.setSite("TFrmCheckAR.sendPrint");
                    printUrl.putParam("service", svr.id());
                    printUrl.putParam("key", svr.getExportKey());
                    // sendPrint forwards class and printClassName into the FrmSendPrint buffer.
                    // Apart from those names, the two links differ only in type=All on the first
                    // and YMFrom/YMTo on the second.
                    printUrl.putParam("class", "TExportCheckAR");
                    printUrl.putParam("printClassName", "TRptCheckAR");
                    printUrl.putParam("type", "All");

                    printUrl = printSection.addUrl();
                    printUrl.setName(Lang.as("打印所有对账单明细"));
                    printUrl.setSite("TFrmCheckAR.sendPrint");
                    printUrl.putParam("service", svr.id());
                    printUrl.putParam("key", svr.getExportKey());
                    printUrl.putParam("YMFrom", YMFrom);
                    printUrl.putParam("YMTo", YMTo);
                    printUrl.putParam("class", "TExportCusTradeHistory");
                    printUrl.putParam("printClassName", "TRptCheckARDetail");

                }
            }

            // Shows a message left by a redirecting handler such as exportExcelDataOut, then
            // blanks it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * This escapes the five HTML-special characters and returns "" for null. For example, A&B "X"
     * becomes A&amp;B &quot;X&quot;. Because both quote kinds are escaped, the result can sit
     * inside either single- or double-quoted attributes.
     */
    private static String htmlText(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Queries one remote child set and rewrites its rows into local terms. The first plugin's
     * mapping rows translate the requested customer into the remote code before the call and
     * translate Code_ back afterwards. Names and salesman come from the local customer entity, and
     * the salesman filter is applied here rather than in the remote request. headIn is changed in
     * place, so after this returns it carries the remote codes.
     */
    private DataSet searchSingleChild(List<Plugin_TFrmCheckAR_execute> pluginsList, DataRow headIn, String remoteCorpNo) throws ServiceExecuteException {
        DataSet cusData = null;
        // Only the first plugin is asked; a null result, including the no-plugin case, raises the
        // exception below.
        for (Plugin_TFrmCheckAR_execute plugin : pluginsList) {
            //查询代码信息
            cusData = plugin.getChildCusCode(this, remoteCorpNo, "");
            break;
        }

        if (cusData == null) {
            throw new ServiceExecuteException(Lang.as("代码有误，请通知平台客服"));
        }

        // The salesman code is blanked in the request but kept in salesCode; the filter is applied
        // at the end against each row's SalesCode_ once that has been replaced with the local
        // customer's salesman.
        String salesCode = headIn.getString("SalesCode_");
        if (!Utils.isEmpty(salesCode)) {
            headIn.setValue("SalesCode_", "");
        }

        if (headIn.hasValue("CusCode_")) {
            // Maps a chosen local customer to its code in the child set. The first matching row
            // wins, and an unmapped code is sent unchanged; for instance, local C001 mapped to N88
            // sends N88 as both CusCodes_ and CusCode_.
            String netCusCode = cusData.records().stream()
                            .filter(item -> item.getString("cus_code_").equals(headIn.getString("CusCode_")))
                            .map(item -> item.getString("net_cus_code_"))
                            .findFirst().orElse(headIn.getString("CusCode_"));
            headIn.setValue("CusCodes_", netCusCode);
            headIn.setValue("CusCode_", netCusCode);
        } else {
            // Without a customer filter, every net code the plugin returned for this set is sent
            // comma-joined, for example "N1,N2,N3".
            headIn.setValue("CusCodes_", cusData.records().stream().map(item -> item.getString("net_cus_code_"))
                    .collect(Collectors.joining(",")));
        }

        // RemoteToken routes the call to remoteCorpNo; elseThrow turns a failed call into an
        // exception that execute reports.
        DataSet dataOut = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, remoteCorpNo), headIn).elseThrow();

        final BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            // Only rows whose Code_ matches a mapping are rewritten; unmatched rows keep the
            // remote code, name and salesman.
            if (cusData.locate("net_cus_code_", dataOut.getString("Code_"))) {
                dataOut.setValue("Code_", cusData.getString("cus_code_"));
                // The cache is looked up with the already rewritten local Code_, so ShortName_ and
                // SalesCode_ come from local customer data.
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", userList.getName(dataOut.getString("SalesCode_")));
            }

            // Rows are deleted during the fetch loop; with no salesman filter nothing is removed.
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                dataOut.delete();
            }
        }

        return dataOut;
    }

    /**
     * Builds the 总计 view: one remote call per child set, codes mapped back to local ones, then
     * rows merged by local Code_ with their amounts added. The current corp and the "Total" key
     * are skipped. Like searchSingleChild, it rewrites headIn in place and applies the salesman
     * filter locally.
     */
    private DataSet searchTotalChild(List<Plugin_TFrmCheckAR_execute> pluginsList, Map<String, String> childCorpNos, DataRow headIn) throws ServiceExecuteException {
        DataSet allData = new DataSet();

        String cusCode = headIn.getString("CusCode_");

        DataSet cusData = null;
        // Passing "" as the corp asks for the mappings of all child sets at once; each loop pass
        // below filters them by net_corp_no_.
        for (Plugin_TFrmCheckAR_execute plugin : pluginsList) {
            //查询代码信息
            cusData = plugin.getChildCusCode(this, "", "");
            break;
        }

        if (cusData == null) {
            throw new ServiceExecuteException(Lang.as("代码有误，请通知平台客服"));
        }

        String salesCode = headIn.getString("SalesCode_");
        if (!Utils.isEmpty(salesCode)) {
            headIn.setValue("SalesCode_", "");
        }
        for (String remoteCorp: childCorpNos.keySet()) {
            // The loop skips the current corp, whose figures are therefore not part of this merge,
            // and the "Total" pseudo-key.
            if (remoteCorp.equals(getCorpNo()) || "Total".equals(remoteCorp)) {
                continue;
            }

            // With a customer filter, a set that has no mapping for that customer is skipped
            // entirely; otherwise the request is narrowed to its single net code. cusCode was read
            // before the loop, so later passes still search for the original local code even
            // though headIn's CusCode_ now holds a net code.
            if (!Utils.isEmpty(cusCode)) {
                if (!cusData.locate("cus_code_;net_corp_no_", cusCode, remoteCorp)) {
                    continue;
                }

                String netCusCode = cusData.getString("net_cus_code_");

                headIn.setValue("CusCodes_", netCusCode);
                headIn.setValue("CusCode_", netCusCode);
            } else {
                // Without a filter, the set's own net codes are deduplicated and comma-joined;
                // CusCodes_ is overwritten on every pass, so each call gets only its own set's
                // codes.
                headIn.setValue("CusCodes_", cusData.records().stream().filter(item -> item.getString("net_corp_no_").equals(remoteCorp))
                        .map(item -> item.getString("net_cus_code_"))
                        .distinct()
                        .collect(Collectors.joining(",")));
            }

            final DataSet data = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, remoteCorp), headIn).elseThrow();

            while (data.fetch()) {
                // The match uses the net code and this set together, so a net code mapped only in
                // another set is not applied here; unmatched rows keep the remote code and are
                // merged under it.
                if (cusData.locate("net_cus_code_;net_corp_no_", data.getString("Code_"), remoteCorp)) {
                    data.setValue("Code_", cusData.getString("cus_code_"));
                }
            }

            allData.appendDataSet(data);
        }

        // Merge step: the first row seen for a local Code_ is copied and given local names and
        // salesman, and each later row for the same code adds its ten amount fields onto it. For
        // example, EndAmount_ 100 from one set and -30 from another gives 70.
        final DataSet dataOut = new DataSet();

        final BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (allData.fetch()) {
            if (!dataOut.locate("Code_", allData.getString("Code_"))) {
                dataOut.append();
                dataOut.copyRecord(allData.current(), new String[]{});
                // Names come from the local customer cache keyed by the merged Code_, replacing
                // whatever the remote set returned.
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("Name_", findBatch.getOrDefault(CusInfoEntity::getName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", userList.getName(dataOut.getString("SalesCode_")));
            } else {
                dataOut.setValue("JanuaryAmount_", dataOut.getDouble("JanuaryAmount_") + allData.getDouble("JanuaryAmount_"));
                dataOut.setValue("InitAmount_", dataOut.getDouble("InitAmount_") + allData.getDouble("InitAmount_"));
                dataOut.setValue("AddAmount_", dataOut.getDouble("AddAmount_") + allData.getDouble("AddAmount_"));
                dataOut.setValue("BackAmount_", dataOut.getDouble("BackAmount_") + allData.getDouble("BackAmount_"));
                dataOut.setValue("AdjAmount_", dataOut.getDouble("AdjAmount_") + allData.getDouble("AdjAmount_"));
                dataOut.setValue("ActualAmount_", dataOut.getDouble("ActualAmount_") + allData.getDouble("ActualAmount_"));
                dataOut.setValue("TaxAmount_", dataOut.getDouble("TaxAmount_") + allData.getDouble("TaxAmount_"));
                dataOut.setValue("BillAmount_", dataOut.getDouble("BillAmount_") + allData.getDouble("BillAmount_"));
                dataOut.setValue("NotIVAmount_", dataOut.getDouble("NotIVAmount_") + allData.getDouble("NotIVAmount_"));
                dataOut.setValue("EndAmount_", dataOut.getDouble("EndAmount_") + allData.getDouble("EndAmount_"));

                // After adding, the balance goes into the split fields the toolbar totals read: a
                // merged EndAmount_ of 70 sets ReceAmount to 70, while -40 sets PrePaidAmount to
                // 40. InitAmount_ follows the same rule with ReceInitAmount and PrePaidInitAmount.
                if (dataOut.getDouble("EndAmount_") > 0) {
                    dataOut.setValue("ReceAmount", dataOut.getDouble("EndAmount_"));
                } else {
                    dataOut.setValue("PrePaidAmount", -dataOut.getDouble("EndAmount_"));
                }

                if (dataOut.getDouble("InitAmount_") > 0) {
                    dataOut.setValue("ReceInitAmount", dataOut.getDouble("InitAmount_"));
                } else {
                    dataOut.setValue("PrePaidInitAmount", -dataOut.getDouble("InitAmount_"));
                }
            }

            // The filter checks the merged row; once it is deleted, a later row with the same code
            // finds no record and is appended and checked again.
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                dataOut.delete();
            }
        }

        return dataOut;
    }

    /**
     * Column customization page for the summary grid; its owner key "TFrmCheckAR.execute" is the
     * one execute passes to loadFromMongo.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmARManage", Lang.as("应收管理"));
        page.addMenuPath("TFrmCheckAR", Lang.as("应收账款汇总表"));

        page.setOwnerPage("TFrmCheckAR.execute");
        page.setAction("TFrmCheckAR.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Per-child-set breakdown for one customer, opened from the closing-balance link of the 总计
     * view. It calls the remote summary once for each child set that maps the customer and lists
     * one row per result, labelled with the set's name.
     */
    public IPage showChildCorpDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("个体户客户汇总明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询客户在每个个体户的应收账款"));
        // Uses its own buffer, separate from the summary's, holding the cusCode and month range
        // passed by the link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmCheckAR.showChildCorpDetail"})) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // Missing range values default to the current month.
            if ("".equals(ymFrom))
                ymFrom = new Datetime().getYearMonth();
            if ("".equals(ymTo))
                ymTo = new Datetime().getYearMonth();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showChildCorpDetail");

            // The field names YMFrom_ and YMTo_ match the keys execute sends to the same service,
            // because search.current() is sent below as headIn unchanged.
            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), ymFrom);

            StringField fdYMTo = new StringField(search, Lang.as("截止年月"), "YMTo_");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), ymTo);

            StringField fdCusCode = new StringField(search, Lang.as("客户简称"), "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            // The read-only name is stored in the buffer next to the code.
            buff.setValue(fdCusCode.getField(), cusName);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            List<Plugin_TFrmCheckAR_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmCheckAR_execute.class);

            Map<String, String> childCorpNos = null;
            DataSet cusData = null;

            // 仅使用第一个插件
            Iterator<Plugin_TFrmCheckAR_execute> iterator = pluginsList.iterator();
            // Only the first plugin supplies both the set list and the mapping; without a plugin
            // both stay null and the page shows no rows.
            if (iterator.hasNext()) {
                Plugin_TFrmCheckAR_execute plugin = iterator.next();
                childCorpNos = plugin.getChildCorpNos(this);
                cusData = plugin.getChildCusCode(this, "", "");
            }

            DataRow headIn = search.current();
            DataSet dataOut = new DataSet();

            if (childCorpNos != null && cusData != null) {
                for (String remoteCorp : childCorpNos.keySet()) {
                    // Each set other than the current corp and "Total" that maps this customer is
                    // queried with its net code. The rows are relabelled with the local code, the
                    // set's label and its code, and the detail links pass that code as
                    // childCorpNo.
                    if (!remoteCorp.equals(getCorpNo()) && !"Total".equals(remoteCorp)) {
                        if (cusData.locate("cus_code_;net_corp_no_", cusCode, remoteCorp)) {
                            String netCusCode = cusData.getString("net_cus_code_");
                            headIn.setValue("CusCodes_", netCusCode);
                            headIn.setValue("CusCode_", netCusCode);

                            // There is no catch here, so a failed remote call ends the method with
                            // the exception it declares.
                            DataSet data = FinanceServices.TAppTranAR.getARInfo2
                                    .callRemote(new RemoteToken(this, remoteCorp), headIn).elseThrow();

                            while (data.fetch()) {
                                data.setValue("Code_", cusCode);
                                data.setValue("ChildName", childCorpNos.get(remoteCorp));
                                data.setValue("ChildCorpNo_", remoteCorp);
                            }
                            dataOut.appendDataSet(data);
                        }
                    }
                }
            }

            // The empty-result placeholder is added on phones only.
            if (dataOut.eof() && this.isPhone()) {
                new UINoData(jspPage.getContent());
            }

            DecimalFormat dl = new DecimalFormat();

            // Phone slots read dataOut's current record, while PC renderers receive the record;
            // both take childCorpNo from the row's own ChildCorpNo_.
            if (getClient().isPhone()) {
                // 采用VUI手机表格
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("form2");
                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();

                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                // 字段一行显示一个字段
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getRowString(Lang.as("所属企业"), "ChildName").hideTitle(true));
                // 字段一行显示三个字段(每个字段宽度可自定义)
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style2.getCustomRowString(Lang.as("年初余额"), "JanuaryAmount_", () -> {
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                block2.slot1(style2.getCustomRowString(Lang.as("期初余额"), "InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                block2.slot2(style2.getCustomRowString(Lang.as("期末余额"), "EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    return dl.format(new BigDecimal(amount));
                }));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("本期增加"), "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block3.slot1(style2.getCustomRowString(Lang.as("本期减少"), "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block3.slot2(style2.getCustomRowString(Lang.as("本期收款"), "ActualAmount_", () -> {
                    Double amount = dataOut.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showARDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style2.getCustomRowString(Lang.as("本期调整"), "AdjAmount_", () -> {
                    Double amount = dataOut.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showRADetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block4.slot1(style2.getCustomRowString(Lang.as("销项税"), "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    return dl.format(new BigDecimal(amount));

                }));
                block4.slot2(style2.getCustomRowString(Lang.as("本期应收"), "BillAmount_", () -> {
                    Double amount = dataOut.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("currency", dataOut.getString("Currency_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style2.getCustomRowString(Lang.as("总未开票金额"), "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    return dl.format(new BigDecimal(amount));

                }));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("所属企业"), "ChildName", 6);
                col1.setShortName("");

                DoubleField col11 = new DoubleField(grid, Lang.as("年初余额"), "JanuaryAmount_", 4);
                col11.createText((record2, html) -> {
                    Double amount = record2.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });

                DoubleField col2 = new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                col2.createText((record2, html) -> {
                    Double amount = record2.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });

                DoubleField col13 = new DoubleField(grid, Lang.as("本期增加"), "AddAmount_", 4);
                col13.createText((record2, html) -> {
                    Double amount = record2.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record2.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record2.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col7 = new DoubleField(grid, Lang.as("本期减少"), "BackAmount_", 4);
                col7.createText((record2, html) -> {
                    Double amount = record2.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record2.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record2.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col4 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                col4.createText((record2, html) -> {
                    Double amount = record2.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record2.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record2.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showRADetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col5 = new DoubleField(grid, Lang.as("本期收款"), "ActualAmount_", 4);
                col5.createText((record2, html) -> {
                    Double amount = record2.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record2.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record2.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showARDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col21 = new DoubleField(grid, Lang.as("销项税"), "TaxAmount_", 4);
                col21.createText((record2, html) -> {
                    Double amount = record2.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });

                DoubleField col10 = new DoubleField(grid, Lang.as("本期应收"), "BillAmount_", 4);
                col10.createText((record2, html) -> {
                    Double amount = record2.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record2.getBoolean("IsType_")) {
                        // 超链接
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("currency", record2.getString("Currency_"));
                        url.putParam("childCorpNo", record2.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
            }

            // Totals over the per-set rows, using the split fields that come back in the remote
            // results.
            UISheetLine section3 = new UISheetLine(toolBar);
            section3.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("PrePaidInitAmount", "ReceInitAmount", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_",
                    "ReceAmount", "PrePaidAmount", "TaxAmount_").run();
            new StrongItem(section3).setName(Lang.as("期初预收合计")).setValue(sum.getDouble("PrePaidInitAmount"));
            new StrongItem(section3).setName(Lang.as("期初应收合计")).setValue(sum.getDouble("ReceInitAmount"));
            new StrongItem(section3).setName(Lang.as("销售合计")).setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section3).setName(Lang.as("退货合计")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section3).setName(Lang.as("收款合计")).setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section3).setName(Lang.as("调整合计")).setValue(sum.getDouble("AdjAmount_"));
            new StrongItem(section3).setName(Lang.as("销项税合计")).setValue(sum.getDouble("TaxAmount_"));
            new StrongItem(section3).setName(Lang.as("期末预收合计")).setValue(sum.getDouble("PrePaidAmount"));
            new StrongItem(section3).setName(Lang.as("期末应收合计")).setValue(sum.getDouble("ReceAmount"));

        }
        return jspPage;
    }

    /**
     * Monthly breakdown for one customer, opened from the closing balance when the two months
     * differ. The range and sales class come from its own buffer, seeded by execute, and the
     * currency from the summary buffer. A totals row labelled 合计 is added, and on exit the
     * showDetail buffer is cleared.
     */
    public IPage showDetailByYear() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("应收账款汇总表月明细"));
        // 读取币别
        String currency;
        // Only Currency_ is read from the summary buffer, which is closed before this page's own
        // buffer is opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            currency = jspPage.getValue(buff, "Currency_");
        }
        // 读取记忆
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetailByYear")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("cleanZero();");
            });
            // 读取传参
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 读取客户简称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 查询界面
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showDetailByYear");
            // 起始年月
            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom");
            fdYMFrom.setPattern("\\d{4}" + "\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            // Current-month defaults are set before readAll, and whatever the form reads
            // afterwards replaces them.
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());
            // 截止年月
            StringField fdYMTo = new StringField(search, Lang.as("截止年月"), "YMTo");
            fdYMTo.setPattern("\\d{4}" + "\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());
            // 客户简称
            StringField fdCusCode = new StringField(search, Lang.as("客户简称"), "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            buff.setValue(fdCusCode.getField(), cusName);
            // 年初余额
            StringField fdJanuaryAmount = new StringField(search, Lang.as("年初余额"), "januaryAmount");
            fdJanuaryAmount.setReadonly(true);
            fdJanuaryAmount.setValue(jspPage.getValue(buff, "januaryAmount"));
            // 查询按纽
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // 将搜索条件写入头部，供服务调用
            DataRow head = new DataRow();
            // The service receives the customer as ObjCode_, the range from the form, the sales
            // class held in this buffer and the summary page's currency.
            head.setValue("ObjCode_", cusCode);
            head.setValue("YMFrom_", fdYMFrom.getString());
            head.setValue("YMTo_", fdYMTo.getString());
            head.setValue("TB_", buff.getString("tb"));
            head.setValue("Currency_", currency);
            // 获取应收数据
            var svr = FinanceServices.TAppTranAR.getARDetailByYear.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // run(true) totals the six fields; the record that is current afterwards is labelled
            // 合计, and the renderers below recognise the totals row only by that text, so the label
            // and the comparisons must use the same Lang.as value.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "TaxAmount_").run(true);
            dataOut.setValue("YM_", Lang.as("合计"));
            // Rewinds so output starts at the first month.
            dataOut.first();
            if (getClient().isPhone()) {
                // 手机宽度明细
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // 风格
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("年月"), "YM_"));
                block1.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_"))) {
                        return "";
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", cusCode);
                    url.putParam("ym", dataOut.getString("YM_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                }));
                // One URL serves every totals-row link: it spans from the first day of YMFrom's
                // month to the last day of YMTo's month, so a three-month range opens showDetail
                // over all three months.
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmCheckAR.showDetail");
                url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                url.putParam("cusCode", cusCode);
                // 第二行
                var block2 = new VuiBlock3201(chunk);
                // Month rows show plain values; only the totals row links for sales, returns,
                // receipts and adjustments, while 本期应收 links on every month row and not on the
                // totals row.
                block2.slot0(chunkStyle2.getCustomString(Lang.as("期初余额"), "InitAmount_", () -> "" + dataOut.getDouble("InitAmount_", -2)));
                block2.slot1(chunkStyle2.getCustomString(Lang.as("本期销售"), "AddAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("AddAmount_"));
                    else
                        return "" + dataOut.getDouble("AddAmount_", -2) + "";
                }));
                block2.slot2(chunkStyle2.getCustomString(Lang.as("本期退货"), "BackAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("BackAmount_"));
                    else
                        return "" + dataOut.getDouble("BackAmount_", -2);
                }));
                // 第三行
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString(Lang.as("本期收款"), "ActualAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("ActualAmount_"));
                    else
                        return "" + dataOut.getDouble("ActualAmount_", -2);
                }));
                block3.slot1(chunkStyle2.getCustomString(Lang.as("销项税"), "TaxAmount_", () -> "" + dataOut.getDouble("TaxAmount_", -2)));
                block3.slot2(chunkStyle2.getCustomString(Lang.as("本期应收"), "BillAmount_", () -> {
                    if (!Lang.as("合计").equals(dataOut.getString("YM_"))) {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("FrmTranCRBill.showCRDetail");
                        url1.putParam("cusCode", cusCode);
                        url1.putParam("ym", dataOut.getString("YM_"));
                        url1.putParam("currency", dataOut.getString("Currency_"));
                        return String.format("<a href=\"%s\">%s</a>", url1.getUrl(), "" + dataOut.getDouble("BillAmount_"));
                    } else {
                        return "" + dataOut.getDouble("BillAmount_", -2) + "";
                    }
                }));
                // 第四行
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getCustomString(Lang.as("本期调整"), "AdjAmount_", () -> {
                    if (Lang.as("合计").equals(dataOut.getString("YM_")))
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "" + dataOut.getDouble("AdjAmount_"));
                    else
                        return "" + dataOut.getDouble("AdjAmount_", -2);
                }));
                block4.slot1(chunkStyle2.getCustomString(Lang.as("期末余额"), "EndAmount_", () -> "" + dataOut.getDouble("EndAmount_", -2)));
                block4.ratio(1, 2);
                // 电脑端明细
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 年月
                StringField col1 = new StringField(grid, Lang.as("年月"), "YM_", 6);
                col1.setAlign("center");
                // 期初余额
                new DoubleField(grid, Lang.as("期初余额"), "InitAmount_", 4);
                // 本期销售
                DoubleField col3 = new DoubleField(grid, Lang.as("本期销售"), "AddAmount_", 4);
                // 生成明细连接
                col3.createUrl((bs, url) -> {
                    // Same rules as the phone layout: only the 合计 row gets a site, spanning whole
                    // months from YMFrom to YMTo, and other rows set none. col3's builder is
                    // reused for the next three columns.
                    if (Lang.as("合计").equals(bs.getString("YM_"))) {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("cusCode", cusCode);
                    }
                });
                // 本期退货
                DoubleField col7 = new DoubleField(grid, Lang.as("本期退货"), "BackAmount_", 4);
                // 和本期销售采用相同的URL连接
                col7.createUrl(col3.getBuildUrl());
                // 本期调整
                DoubleField col5 = new DoubleField(grid, Lang.as("本期调整"), "AdjAmount_", 4);
                // 和本期销售采用相同的URL连接
                col5.createUrl(col3.getBuildUrl());
                // 本期收款
                DoubleField col4 = new DoubleField(grid, Lang.as("本期收款"), "ActualAmount_", 4);
                // 和本期销售采用相同的URL连接
                col4.createUrl(col3.getBuildUrl());
                // 销项税
                new DoubleField(grid, Lang.as("销项税"), "TaxAmount_", 4);
                // 本期应收
                DoubleField col9 = new DoubleField(grid, Lang.as("本期应收"), "BillAmount_", 4);
                // 生成应收明细连接
                col9.createUrl((bs, url) -> {
                    // The opposite rule: each month row links to its CR detail with ym and
                    // currency, while the 合计 row sets nothing.
                    if (!Lang.as("合计").equals(bs.getString("YM_"))) {
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", bs.getString("YM_"));
                        url.putParam("currency", bs.getString("Currency_"));
                    }
                });
                // 期末余额
                new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
                // 操作
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // The operation cell is blank on the 合计 row and shows 明细, linked to that month's
                // showDetail, on every other row.
                opera.createUrl((bs, url) -> {
                    if (Lang.as("合计").equals(bs.getString("YM_")))
                        opera.setValue("");
                    else {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", bs.getString("YM_"));
                        opera.setValue(Lang.as("明细"));
                    }
                });
            }
            // 底部菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("用于查询客户的应收账款汇总表分月信息。"));
            // 统计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("销售合计")).setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName(Lang.as("退货合计")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName(Lang.as("收款合计")).setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName(Lang.as("调整合计")).setValue(sum.getDouble("AdjAmount_"));
            new StrongItem(section2).setName(Lang.as("销项税合计")).setValue(sum.getDouble("TaxAmount_"));
        }

        // 清除明细缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail")) {
            // Clearing showDetail's buffer means its cusCode, ym, date and url values come only
            // from the link that opens it next.
            buff.clear();
        }
        return jspPage;
    }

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
        // Footer actions are JavaScript calls: save posts remarks to saveRemarkB, and both status
        // buttons end at changeBillStatus with the boxes named checkBoxName.
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmCheckAR.saveRemarkB')");
        footer.addButton(Lang.as("已对账"),
                "javascript:submitForm('form2', '2', 'TFrmCheckAR.changeBillStatus');");
        footer.addButton(Lang.as("未对账"), "javascript:verifySumber0('TFrmCheckAR.changeBillStatus')");
        footer.setCheckAllTargetId("checkBoxName");
        footer.getOperation().getCheckAll().setOnclick("allClick(this)");

        // First pass on this page's buffer: derives TBDate_From and TBDate_To from the passed
        // month range, the first day of ymFrom's month to the last day of ymTo's, and stores them;
        // printCRDetailPDF reads them back from here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmCheckAR.showTBDetail")) {
            buff.setValue("TBDate_From", (new FastDate(jspPage.getValue(buff, "ymFrom"))).toMonthBof().toFastDate());
            buff.setValue("TBDate_To", (new FastDate(jspPage.getValue(buff, "ymTo"))).toMonthEof().toFastDate());
        }

        // The buffer is opened again alongside the summary buffer, which supplies the currency and
        // sales class.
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
                    // page_main receives 1 when the customer-specific layout plugin checked here
                    // is enabled, and 2 otherwise.
                    html.println("page_main(%s);",
                            PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) ? 1 : 2);
                });

                String currency = jspPage.getValue(buffSearch, "Currency_");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");
                String tb = jspPage.getValue(buffSearch, "tb");

                // A missing month defaults to the current month and is written to both buffers, so
                // the summary search shows the same month.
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
                // The query row defaults to whole months, with TBDate_From set as a month-start
                // Datetime and TBDate_To as a month-end FastDate; the form may replace both.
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
                if (!isPhone())
                    search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search_pc");
                search.dataRow(dataRow);
                search.buffer(buff);

                SsrFormStyleDefault formStyleDefault = search.defaultStyle();
                // Status tabs: "" for all, otherwise the enum ordinal as a string.
                // changeBillStatus turns the same ordinals back into values with
                // BillStatusEnum.values().
                SsrBlock tabs = search.addBlock(new SsrFormStyleExtends().getTabs("BillStatus_"))
                        .toMap("", Lang.as("全部"))
                        .toMap("" + BillStatusEnum.未对账.ordinal(), BillStatusEnum.未对账.name())
                        .toMap("" + BillStatusEnum.对账中.ordinal(), BillStatusEnum.对账中.name())
                        .toMap("" + BillStatusEnum.已对账.ordinal(), BillStatusEnum.已对账.name());
                search.addBlock(formStyleDefault.getString(Lang.as("客户简称"), "CusName_").readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());
                buff.setValue("CusName_", cusName);

                // Choosing 未对账 sends both dates as empty strings, leaves the date fields out of
                // the form and hides the tab's search button.
                boolean billStatus = dataRow.hasValue("BillStatus_")
                        && dataRow.getEnum("BillStatus_", BillStatusEnum.class) == BillStatusEnum.未对账;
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

                search.strict(false);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // Read after readAll, so they hold the submitted range (empty under 未对账); they
                // feed the attachment info string further down.
                String dateFrom = dataRow.getString("TBDate_From");
                String dateTo = dataRow.getString("TBDate_To");
                // 查询对账明细
                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, dataRow);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // svr is kept for its id and export key, which every export and print link below
                // carries.
                DataSet dataOut = svr.dataOut();

                // When there are results, one extra record with zero amounts is appended; the
                // renderers print "" for zero, so its amount cells stay blank.
                if (!dataOut.eof()) {
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("DaiAmount_", 0);
                }

                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");

                // Fixed two-decimal grouping, so 1234.5 becomes 1,234.50, unlike the locale
                // pattern used by execute.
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
                    block2.slot0(chunkStyle2.getCustomString(Lang.as("单据编号"), "TBNo_", () -> {
                        // Document-number link followed by "-" and the line number; the suffix is
                        // left off when TBNo_ is empty.
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")
                                + (Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : "-" + dataOut.getString("It_"));
                    }));
                    block2.slot2(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                    // 本期应收、本期收款、期末余额
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle2.getCustomString(Lang.as("本期应收"), "OriAmount_", () -> {
                        Double amount = dataOut.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        // Zero prints as an empty string here and in the matching PC columns.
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
                        // Each checkbox value is "TBNo`It", e.g. "X`3"; changeBillStatus splits it
                        // on the backtick.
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

                    // With the customer-specific plugin, the layout gets internal name and spec
                    // columns plus an English description column; otherwise it gets one combined
                    // description column.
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

                            // A non-empty customer model is escaped and wrapped in a coloured font
                            // tag; the link parts are escaped with escapeHtml because they go into
                            // double-quoted attributes.
                            if (!"".equals(cusModel)) {
                                cusModel = String.format("<font style=\"color: #203346;\">%s</font>",
                                        escapeHtml(cusModel));
                            }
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

                    // The package columns are created in every case but get width 0 when
                    // multi-unit quoting is off, so they stay in the list handed to the column
                    // manager.
                    boolean multiQuote = EnableMultiUnitQuotePriceCC.isOn(this);
                    StringField col12 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
                    col12.setAlign("center");
                    StringField col13 = new StringField(grid, Lang.as("包装量"), "Rate1_", 4);
                    StringField col14 = new StringField(grid, Lang.as("件数"), "Num1_", 4);
                    StringField col15 = new StringField(grid, Lang.as("包装单价"), "BoxOriUP_", 4);
                    DoubleField col16 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 4)
                            .setFormat("#,##0.00");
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
                    // Status options come from BillStatusEnum in declaration order.
                    col23.add(BillStatusEnum.values());

                    StringField col24 = new StringField(grid, Lang.as("凭证编号"), "ToAccNo_", 4);
                    col24.createUrl((record, url2) -> {
                        url2.setSite("TFrmAccBook.modify");
                        // The voucher link opens TFrmAccBook.modify with the voucher number plus
                        // "-1", so "V1" becomes "V1-1".
                        url2.putParam("tbNo", String.format("%s-1", record.getString("ToAccNo_")));
                        url2.setTarget("TFrmAccBook.modify");
                    });

                    StringField col25 = new StringField(grid, Lang.as("备注"), "Remark_");
                    TBLinkField col26 = new TBLinkField(grid, Lang.as("订单编号"), "OrdNo_");

                    // Without the customer-specific plugin, the grid gets a 备注 toggle and a second
                    // line whose remark cell spans all master fields but one; the remark is
                    // read-only for the FPL original.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 备注
                        OperaField opera = new OperaField(grid);
                        opera.setValue(Lang.as("备注")).setName(Lang.as("查看")).setShortName("");
                        opera.createText((record, html) -> {
                            String url2 = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
                                    record.dataSet().recNo(), Lang.as("备注"));
                            html.print(url2);
                        });
                        // 第二行明细
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, Lang.as("备注"), "Remark_", 2).setReadonly(serverConfig.isFplOriginal());
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }

                    // Optional columns for the column manager under "TFrmCheckAR.showTBDetail",
                    // the key setTBDetailCustomGrid edits and printCRDetailPDF reads print flags
                    // from.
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
                    gcm.loadFromMongo("TFrmCheckAR.showTBDetail", items, grid.dataSet().size() > 0);

                    // Hides the second line when Remark_ is empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                // NoCRAmount_ is summed for 未对账金额 although no grid column shows it.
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
                // The two exports share the service and key and differ only in exportAll=true,
                // which exportTBDetail forwards into the export request.
                url.setName(Lang.as("导出到XLS(不含收款)")).setSite("TFrmCheckAR.exportTBDetail");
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
                // Goes through printerTRptCRDetail to FrmSendPrint; class and printClassName name
                // the print classes that page is given.
                url5.setName(Lang.as("打印明细")).setSite("TFrmCheckAR.printerTRptCRDetail");
                url5.putParam("service", svr.id());
                url5.putParam("exportKey", svr.getExportKey());
                url5.putParam("cusCode", cusCode);
                url5.putParam("class", "TExoortCRDetail");
                url5.putParam("printClassName", "TRptCRDetail");

                var url3 = section4.addUrl();
                // Direct PDF with showManageNo=false, which makes printTBDetailPDF set Print_ and
                // build the report without the management-number column.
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
                // Reconciliation-letter PDF; printCRDetailPDF reads the customer and date range
                // from this page's buffer, not from URL parameters.
                url7.setName(Lang.as("打印对账函")).setSite("TFrmCheckAR.printCRDetailPDF");
                url7.setTarget("_blank");
                // 夹带附档参数
                String fileNo = String.format("CRDetailPDF_%s", cusCode);
                // info is the short name and the two dates with dashes removed, joined by
                // underscores, in the form name_yyyyMMdd_yyyyMMdd; uploadFile reads parts 1 and 2
                // of it as integers. Under 未对账 both dates are empty and info ends in "__".
                String info = String.format("%s_%s_%s", cusName, dateFrom.replace("-", ""), dateTo.replace("-", ""));
                section4.addUrl().setSite("TFrmCheckAR.uploadFile").setName(Lang.as("夹带附档"))
                        .putParam("tbNo", fileNo).putParam("status", "0").putParam("info", info).setTarget("_blank");

                // Shows the message left by changeBillStatus and clears it.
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

    /**
     * Attachment list for the reconciliation letter, delegated to FrmUploadAnnex. The info string
     * arrives with the link and is kept in the buffer, so later requests without it reuse the
     * stored value; the callback then trims the list by comparing number ranges.
     */
    public IPage uploadFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = this.getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            // FrmUploadAnnex is fetched as a bean per call and given this form id, which upload
            // and deleteFile set as well.
            var uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
            uploadAnnex.addMenuPath("TFrmCheckAR.showTBDetail", Lang.as("对账明细"));
            uploadAnnex.setFormId("TFrmCheckAR");
            var infoValue = info;
            // keep only files whose number range overlaps the range given in info
            uploadAnnex.dataCallBack(dataSet -> {
                var infoParts = infoValue.split("_", -1);
                while (dataSet.fetch()) {
                    var fileName = dataSet.current().getString("fileName_").split("_");
                    // Names with two parts or fewer, or with an empty range part in the name or
                    // info, are never deleted; otherwise parts 1 and 2 must parse as integers.
                    if (fileName.length > 2 && infoParts.length > 2 && !fileName[1].isEmpty() && !fileName[2].isEmpty()
                            && !infoParts[1].isEmpty() && !infoParts[2].isEmpty()) {
                        // Take info parts 300 and 400. Against a file range of 100 to 200, neither
                        // end falls inside and the info range does not contain it, so the row is
                        // removed. Against a file range of 350 to 500, the end 400 falls inside
                        // and the row stays.
                        var min = Integer.parseInt(fileName[1]);
                        var max = Integer.parseInt(fileName[2]);
                        var minIn = Integer.parseInt(infoParts[1]) >= min && Integer.parseInt(infoParts[1]) <= max;
                        var maxIn = Integer.parseInt(infoParts[2]) >= min && Integer.parseInt(infoParts[2]) <= max;
                        // contain covers an info range that encloses the file range whole; for
                        // example, info 100 to 500 keeps a file ranged 200 to 300 although neither
                        // info end lies inside it.
                        var contain = Integer.parseInt(infoParts[1]) <= min && Integer.parseInt(infoParts[2]) >= max;
                        if (!minIn && !maxIn && !contain) {
                            dataSet.delete();
                        }
                    }
                }
            });
            return uploadAnnex.execute();
        }
    }

    /**
     * Upload handler sharing uploadFile's buffer for info. Each stored file name is prefixed with
     * info and an underscore: with info Shop_X_Y, the file scan.pdf becomes Shop_X_Y_scan.pdf, and
     * splitting on "_" puts X and Y at positions 1 and 2 where uploadFile reads them.
     */
    public IPage upload() throws FileUploadException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = this.getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
            uploadAnnex.setFormId("TFrmCheckAR");
            var infoValue = info;
            uploadAnnex.cusFileName(name -> String.format("%s_%s", infoValue, name));
            return uploadAnnex.upload();
        }
    }

    /**
     * Deletion is delegated to FrmUploadAnnex under the same form id.
     */
    public IPage deleteFile() {
        var uploadAnnex = Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("TFrmCheckAR");
        return uploadAnnex.deleteFile();
    }

    /**
     * Queues an Excel export of the reconciliation detail. exportAll is forwarded as given, null
     * when the link without it was used, and isExportPrintTBDetail is set on every call.
     */
    public IPage exportTBDetail() throws WorkingException {
        String exportAll = getRequest().getParameter("exportAll");
        return new ExportExcelQueue(this)
                .headIn("exportAll", exportAll)
                .headIn("isExportPrintTBDetail", true)
                .export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail");
    }

    /**
     * Variant export with its own template id and no extra head values.
     */
    public IPage exportTBDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail_214021");
    }

    /**
     * Column customization for the reconciliation grid, with two extra checkbox columns per field
     * marked by role exportField and printField. printCRDetailPDF uses the saved print flags for
     * the customer-specific letter layout.
     */
    public IPage setTBDetailCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TFrmCheckAR.showTBDetail", Lang.as("对账明细"));
        page.setOwnerPage("TFrmCheckAR.showTBDetail");
        page.setAction("TFrmCheckAR.setTBDetailCustomGrid");
        List<String> thList = List.of(Lang.as("导出"), Lang.as("打印"));
        page.setCusCol(new CustomGridPage.CustomerColumn(thList, (tr, column) -> {
            var export = new UITd(tr);
            var exportInput = new UIInput(export);
            exportInput.setInputType("checkbox");
            exportInput.setValue(column.getField());
            exportInput.setCssProperty("role", "exportField");
            exportInput.setChecked(column.isExportField());

            var print = new UITd(tr);
            var printInput = new UIInput(print);
            printInput.setInputType("checkbox");
            printInput.setValue(column.getField());
            printInput.setCssProperty("role", "printField");
            printInput.setChecked(column.isPrintField());
        }));
        page.call();
        return page;
    }

	// 进入本地的应收明细资料档
	public IPage showDetail() throws ParseException {
		// Lists one customer's documents over a date range, by default one month. cusCode, ym and
		// url come from this page's buffer, which showDetailByYear clears; the currency and sales
		// class come from the summary buffer. The service's last record carries the totals and is
		// read and deleted before output.
		UICustomPage jspPage = new UICustomPage(this);

		UIHeader header = jspPage.getHeader();
		header.setPageTitle(Lang.as("应收对账单（经营历程）"));
		UIFooter footer = jspPage.getFooter();
		// The save button sends the edited remark cells to saveTBDetailRemark.
		footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmCheckAR.saveTBDetailRemark')");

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
				// A missing ym defaults to the current month and is also written as both ends of
				// the summary range.
				if ("".equals(ym)) {
					ym = new Datetime().getYearMonth();
					buff.setValue("ym", ym);
					buffSearch.setValue("YMFrom", ym);
					buffSearch.setValue("YMTo", ym);
				}

				// A url value (the summary grid passes url=TFrmCheckAR) makes the back menu point
				// there; without it, the menu returns to showDetailByYear with the same customer
				// and januaryAmount.
				String srcUrl = jspPage.getValue(buff, "url");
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
				buff.setValue(fdCusName.getField(), cusName);

				DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "dateFrom");
				fdDateFrom.setPlaceholder("yyyy-MM-dd");
				fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
				fdDateFrom.setRequired(true);
				// Defaults to the whole month of ym, from its first to its last day, as
				// yyyy-MM-dd.
				search.current().setValue(fdDateFrom.getField(), new Datetime(ym).toMonthBof().getDate());

				DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "dateTo");
				fdDateTo.setPlaceholder("yyyy-MM-dd");
				fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
				fdDateTo.setRequired(true);
				search.current().setValue(fdDateTo.getField(), new Datetime(ym).toMonthEof().getDate());

				// 查询按钮
				new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
				search.readAll();
				String dateFrom = fdDateFrom.getString();
				String dateTo = fdDateTo.getString();
				// If the form still has no start date after readAll, both ends fall back to the
				// current month, even when an end date was given.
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
				// AdjAmountTag is set to true here and in all four PDF builders that call
				// get_custrade_history.
				head.setValue("AdjAmountTag", true);
				head.setValue("PayRemark_", search.current().getString("PayRemark_"));
				head.setValue("Currency_", currency);
				ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callLocal(this, head);
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				}
				DataSet dataOut = svr.dataOut();
				// 数据合计表
				dataOut.last();
				// The last record holds the period totals Amount1 to Amount6; they are copied into
				// locals for the toolbar, and the record is deleted so it is neither listed nor
				// linked.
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
						// The opening-balance row, whose TBNo_ is the translated (期初数据), is shown
						// without a link.
						if (!Lang.as("(期初数据)").equals(tbNo)) {
							String url11 = null;
							// Sales-side types open TFrmTran plus the type, AA opens TFrmTranAB,
							// and receipt or payment types open TFrmPaid plus the type; for
							// example, TB_ "BC" with number X gives "TFrmTranBC.modify?tbNo=X".
							// Any other type leaves url11 null.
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
					// Amount6 is shown through getString without the -2 argument the other amount
					// slots pass.
					block5.slot0(chunkStyle.getString(Lang.as("销项税"), "Amount6"));
					// User names link to UserInfo, with bgu and bgn naming this page.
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
					// PC grid with 1000 rows per page.
					DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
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
								// The link calls showBillDetailed with the row number, the
								// document page URL and 2.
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
					// Editable remark cells on the second line; the footer's save button sends
					// them to saveTBDetailRemark, which calls Update_PayRemark.
					var col1_ = new StringField(line1, Lang.as("单据备注"), "Remark_", 2);
					col1_.setReadonly(false);
					var col2_ = new StringField(line1, Lang.as("收款备注"), "PayRemark_", 2);
					col2_.setReadonly(false);
					// The expander holds the updater and creator and is toggled by displaySwitch
					// with the row number; opening-balance rows get no toggle.
					ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
					expender.setShortName("");
					expender.createText((record, html) -> {
						// 期初数据点击不了
						String tbNo = record.getString("TBNo_");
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
							String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
									record.dataSet().recNo(), Lang.as("备注"));
							html.print(url);
						}
					});
					// The remark line is shown when either Remark_ or PayRemark_ is non-empty.
					grid.setBeforeOutput(line -> {
						line.setVisible(
								!"".equals(line.dataSet().getString("Remark_")) || !"".equals(line.dataSet().getString("PayRemark_")));
					});
					// The two remark cells span 5 and 6 columns.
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
				// The year totals come from the result head, not from the rows.
				new StrongItem(section2).setName(Lang.as("本年销售总额")).setValue(dataOut.head().getDouble("AddAmount_"));
				new StrongItem(section2).setName(Lang.as("本年收款总额")).setValue(dataOut.head().getDouble("ActualAmount_"));
				new StrongItem(section2).setName(Lang.as("销项税")).setValue(amount6);
				// 收款单
				UISheetUrl section3 = new UISheetUrl(toolbar);
				UrlRecord url1 = section3.addUrl();
				url1.setName(Lang.as("+收款单"));
				// appendAR checks that the customer exists before redirecting to the receipt form.
				url1.setSite("TFrmCheckAR.appendAR");
				url1.putParam("cusCode", cusCode);

				// 打印应收对账详单
				UISheetUrl section4 = new UISheetUrl(toolbar);
				UrlRecord url3 = section4.addUrl();
				url3.setName(Lang.as("打印应收对账详单"));
				// printDetailPDF reads the customer and dates from this page's buffer.
				url3.setSite("TFrmCheckAR.printDetailPDF");
				url3.putParam("cusCode", cusCode);
				url3.setTarget("_blank");
				// 导出
				UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
				UrlRecord url4 = section5.addUrl();
				// Export through the queue with this call's service id and export key.
				url4.setName(Lang.as("导出到XLS")).setSite("TFrmCheckAR.exportCheckAR");
				url4.putParam("service", svr.id());
				url4.putParam("exportKey", svr.getExportKey());

				String msg = jspPage.getValue(buff, "msg");
				if (!"".equals(msg)) {
					jspPage.setMessage(msg);
					buff.setValue("msg", "");
				}
				return jspPage;
			}
		}
	}

    /**
     * New-format statement list. The service runs only when submit or pageno is in the request,
     * and each result row has a checkbox for printPDF. An items parameter, when present, starts
     * printPDF as soon as the page loads.
     */
    public IPage checkARNew() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应收对账单（新）"));

        String items = getRequest().getParameter("items");
        if (!Utils.isEmpty(items)) {
            String itemsJs = escapeJsString(items);
            jspPage.addScriptCode(html -> html.print("printPDF('TFrmCheckAR.printPDF', '%s', 0);", itemsJs));
        }
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("cusCodes");
        // Batch print sends the checked cusCodes boxes to printPDF.
        footer.addButton(Lang.as("批次打印应收明细"), "javascript:printPDF('TFrmCheckAR.printPDF', null, 1);");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("应收对账单（新）"));
        section1.addLine(Lang.as("上月出货、上月入账、上月退货、上月减款栏位是指根据查询条件的起始日期，查询从年初一月份到起始日期上一个月的数据"));
        section1.addLine(Lang.as("本月出货、本月入账、本月退货、本月减款栏位是指根据查询条件的起始至截止日期，查询这个范围内的数据"));

        // 在搜索标签里输入字符点查询时把内容放到缓冲里，方便保持数据清单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.checkARNew")) {
            // 导入自定义js
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            // 页面载入后执行的脚本
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            // 搜索用的表单项
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 搜索的信息填到主题标签对应的功能连结网页
            search.setAction("TFrmCheckAR.checkARNew");

            // 搜索文本框
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // 起始日期栏位
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());

            // 截止日期栏位
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            // 是否打开全客户选项
            boolean showAllCus = ShowAllCus.isOn(this);
            // 业务员代码
            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("责任业务"), "SalesCode_");
            // When ShowAllCus is off, the salesman is preset in the buffer to the current user and
            // no picker dialog is attached.
            if (showAllCus) {
                fdSalesCode.setPlaceholder(Lang.as("请点击获取责任业务"));
                fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            } else {
                search.getBuffer().setValue(fdSalesCode.getField(), getUserCode());
                search.getBuffer().setValue(fdSalesCode.getNameField(), userList.getName(getUserCode()));
            }
            // 取价设置
            OptionField fdOutUPLevel = new OptionField(search, Lang.as("取价设置"), "OutUPLevel_");
            fdOutUPLevel.put("", Lang.as("所有取价"));
            fdOutUPLevel.put("0", Lang.as("出厂价"));
            fdOutUPLevel.put("1", Lang.as("批发价"));
            fdOutUPLevel.put("2", Lang.as("零售价"));
            fdOutUPLevel.put("3", Lang.as("进货价"));
            // 客户类别
            StringField fdCusType = new StringField(search, Lang.as("客户类别"), "CusType_");

            // 搜索结果栏位数量控制
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // The record cap defaults to 500, and getInt(500) below also falls back to 500.
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 提交查询连结
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // 获取查询参数
            String submit = getRequest().getParameter("submit");
            // The list is built only when submit or pageno is non-empty, so a first visit shows
            // just the form; printPDF returns here with submit=true.
            String pageno = getRequest().getParameter("pageno");
            // 列出资料清单
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 调用服务载入资料
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", fdSearchText.getString());
                // The service gets year-months taken from the chosen dates, so the day parts do
                // not reach the query; the full dates still go into each row's checkbox for
                // printing.
                headIn.setValue("YMFrom", fdDateFrom.getDate().getYearMonth());
                headIn.setValue("YMTo", fdDateTo.getDate().getYearMonth());
                headIn.setValue("SalesCode_", fdSalesCode.getString());
                headIn.setValue("OutUPLevel_", fdOutUPLevel.getString());
                headIn.setValue("CusType_", fdCusType.getString());
                headIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                ServiceSign svr = FinanceServices.TAppCusYMCheck.getCusYMDetailed_new.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 先建立对象，用于呈现后续资料
                DataSet dataOut = svr.dataOut();

                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("ar_form");
                // 创建表格
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                grid.setId("grid");

                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                select.setAlign("center");
                select.setShortName("");
                select.createText((record, html) -> {
                    // The value is "code`from`to", e.g. "C001`yyyy-MM-dd`yyyy-MM-dd"; printPDF
                    // splits it on the backtick and uses the three parts in that order.
                    html.print("<input type=\"checkbox\" id=\"cusCodes\" name=\"cusCodes\" value=\"%s`%s`%s\"/>",
                            record.getString("Code_"), fdDateFrom.getString(), fdDateTo.getString());
                });

                ItField it = new ItField(grid);

                AbstractField col1 = new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");

                AbstractField col20 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 5);

                DoubleField col2 = new DoubleField(grid, Lang.as("上月欠款"), "InitAmount_", 4);

                DoubleField col3 = new DoubleField(grid, String.format(Lang.as("上月%s出货"), "<br/>"), "LastMonthOutAmount_", 5);
                DoubleField col4 = new DoubleField(grid, String.format(Lang.as("本月%s出货"), "<br/>"), "Amount_", 4);
                DoubleField col5 = new DoubleField(grid, String.format(Lang.as("当年%s出货"), "<br/>"), "YearOutAmount_", 4);

                DoubleField col6 = new DoubleField(grid, String.format(Lang.as("上月%s入账"), "<br/>"), "LastMonthARAmount_", 5);
                DoubleField col7 = new DoubleField(grid, String.format(Lang.as("本月%s入账"), "<br/>"), "ARAmount_", 4);
                DoubleField col8 = new DoubleField(grid, String.format(Lang.as("当年%s入账"), "<br/>"), "YearARAmount_", 4);

                DoubleField col28 = new DoubleField(grid, String.format(Lang.as("上月%s退货"), "<br/>"), "LastMonthAGAmount_", 4);
                DoubleField col29 = new DoubleField(grid, String.format(Lang.as("本月%s退货"), "<br/>"), "AGAmount_", 4);
                DoubleField col30 = new DoubleField(grid, String.format(Lang.as("当年%s退货"), "<br/>"), "YearAGAmount_", 4);

                DoubleField col9 = new DoubleField(grid, String.format(Lang.as("上月%s减款"), "<br/>"), "LastMonthRABAmount_", 5);
                DoubleField col10 = new DoubleField(grid, String.format(Lang.as("本月%s减款"), "<br/>"), "RABAmount_", 4);
                DoubleField col11 = new DoubleField(grid, String.format(Lang.as("当年%s减款"), "<br/>"), "YearRABAmount_", 4);

                DoubleField col12 = new DoubleField(grid, Lang.as("本月总欠款"), "EndAmount_", 5);
                // The closing balance links to showDetail for the customer in a new window.
                col12.createUrl((record, url) -> {
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", record.getString("Code_"));
                    url.putParam("tb", TBType.AR.name());
                    url.setTarget("_blank");
                });

                AbstractField col25 = new DateField(grid, String.format(Lang.as("最后出%s货日期"), "<br/>"), "LastBCDate_");

                //点开可展开的column
                ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");

                //取价设置
                RadioField col13 = new RadioField(grid.getExpender(), Lang.as("取价设置"), "OutUPLevel_", 4);
                col13.setAlign("center");
                col13.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));

                //客户类别
                AbstractField col14 = new StringField(grid.getExpender(), Lang.as("客户类别"), "CusType_");

                //主责业务
                AbstractField col15 = new UserField(grid.getExpender(), Lang.as("主责业务"), "SalesCode_", "SalesName_");

                //币别
                AbstractField col16 = new StringField(grid.getExpender(), Lang.as("币别"), "Currency_");

                //电话号码
                AbstractField col17 = new StringField(grid.getExpender(), Lang.as("电话号码"), "Tel1_");

                //传真号码
                AbstractField col18 = new StringField(grid.getExpender(), Lang.as("传真号码"), "Fax_");

                //联系人
                AbstractField col19 = new StringField(grid.getExpender(), Lang.as("联系人"), "Contact_");

                //电子邮箱
                AbstractField col21 = new StringField(grid.getExpender(), Lang.as("电子邮箱"), "Email_");

                //联系地址
                AbstractField col22 = new StringField(grid.getExpender(), Lang.as("联系地址"), "Address_");

                //备注信息
                AbstractField col23 = new StringField(grid.getExpender(), Lang.as("备注信息"), "Remark_");

                //自定义客户代码
                AbstractField col24 = new StringField(grid.getExpender(), Lang.as("自定义客户代码"), "ERPCode_");

                //区域专卖设置
                AbstractField col26 = new StringField(grid.getExpender(), Lang.as("区域专卖设置"), "SalesArea_");

                //客户代码
                AbstractField col27 = new StringField(grid.getExpender(), Lang.as("客户代码"), "Code_");

                //建档时间
                AbstractField col31 = new DateTimeField(grid.getExpender(), Lang.as("建档时间"), "AppDate_");

                // On phones the columns are regrouped into stacked lines, and the lines marked
                // with setExpender open under the 更多 toggle.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1, col2, expender);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                    grid.addLine().addItem(col28, col29).setTable(true);
                    grid.addLine().addItem(col30).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);

                    // 展开后显示的数据
                    grid.addLine().addItem(col14, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col17, col27).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col19, col16).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col20, col18).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col24, col21).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col22).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col23).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col25, col26).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col31).setTable(true).setExpender(expender);
                }

                // 汇出至 xls 连结
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // Export through the queue with this call's service id and export key.
                section3.addUrl()
                        .setName(Lang.as("导出到XLS"))
                        .setSite("TFrmCheckAR.exportCheckAR_new")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            // Shows the message left by printPDF's redirect, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeJsString(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    // 保存备注
    public void saveRemarkB() throws IOException {
        // Saves reconciliation-detail remarks posted as JSON in "data", with one service call per
        // row and opening-balance rows skipped. Each row overwrites the message, which lists every
        // number processed so far followed by that row's outcome. The result flag turns true once
        // any row saves, and an empty payload prints the untouched ResultMessage.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();

        // 一行一行的判断保存
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");   //单号
            if (Lang.as("期初余额").equals(tbNo))
                continue;
            // The document type is two characters from position 1 of the number, as passed to
            // Utils.copy.
            String tb = Utils.copy(tbNo, 1, 2); //单别
            String remark = dataSet.getString("Remark_");   //备注
            String it = dataSet.getString("It_");   //项次
            msg.append(tbNo).append("-").append(it).append("、");
            ServiceSign svr = FinanceServices.TAppCusBook.updateRemarkB.callLocal(this,
                    DataRow.of(
                            "Remark_", remark,
                            "TBNo_", tbNo,
                            "TB_", tb,
                            "It_", it
                    ));
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + Lang.as("备注保存成功！"));
            } else {
                rm.setMessage(msg + Lang.as("备注保存失败：") + svr.message());
            }
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Saves document and receipt remarks from showDetail's second grid line through
     * Update_PayRemark. The type is taken from the number as in saveRemarkB, and the reply is
     * built the same way, except that no row is skipped.
     */
    public void saveTBDetailRemark() throws IOException {
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();
        while (dataSet.fetch()) {
            String TBNo = dataSet.getString("TBNo_");
            String tb = Utils.copy(TBNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String payRemark = dataSet.getString("PayRemark_");

            msg.append(TBNo).append("、");
            ServiceSign svr = FinanceServices.TAppTranA1H.Update_PayRemark.callLocal(this, DataRow.of("Remark_", remark, "PayRemark_", payRemark, "TBNo_", TBNo, "TB_", tb));

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + Lang.as("备注保存成功！"));
            } else {
                rm.setMessage(msg + Lang.as("备注保存失败：") + svr.message());
            }
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Checks that the customer code is present and that the CRM lookup returns exactly one record
     * before opening the receipt form; each failure leaves a message in showDetail's buffer and
     * redirects there.
     */
    public IPage appendAR() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            String cusCode = getRequest().getParameter("cusCode");
            if (cusCode == null || "".equals(cusCode)) {
                buff1.setValue("msg", Lang.as("调用错误，客户代码不允许为空！"));
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }

            ServiceSign svr2 = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr2.isFail()) {
                buff1.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.size() != 1) {
                buff1.setValue("msg", String.format(Lang.as("找不到客户【%s】的资料，请确认是否存在！"), cusCode));
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            return new RedirectPage(this, "TFrmPaidAR.append").put("code", cusCode);
        }
    }

    /**
     * Queues the summary export; child-set results use exportExcelDataOut instead.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportExcel");
    }

    /**
     * Detail export queued under the summary page; the link supplies the batchExportARDetailed
     * service id together with the summary's export key.
     */
    public IPage batchExportARDetailed() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.batchExportARDetailed");
    }

    /**
     * Writes the cached summary JSON to an Excel file with the "TFrmCheckAR.exportExcel" template
     * and redirects to its download URL. An empty cache leaves a message for the summary page and
     * redirects there instead.
     */
    public IPage exportExcelDataOut() throws WriteException, AccreditException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            String json = buff.getString("exportDataOut");

            DataSet dataOut = new DataSet().setJson(json);
            if (dataOut.eof()) {
                buff.setValue("msg", Lang.as("导出结果缓存已失效，请重新查询后再导出！"));
                return new RedirectPage(this, "TFrmCheckAR");
            }

            var export = new ExportExcelFile(this, "TFrmCheckAR.exportExcel");
            export.getTemplate().setDataSet(dataOut);
            String object = export.write();

            // The download URL is built with an expiry five minutes from now.
            String ossUrl = ExportExcelFile.buildUrl(object, new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());

            return new RedirectPage(this, ossUrl);
        }
    }

    /**
     * Queues the showDetail export under the summary page key.
     */
    public IPage exportCheckAR() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR");
    }

    /**
     * Queues the checkARNew export under the summary page key.
     */
    public IPage exportCheckAR_new() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR_new");
    }

    /**
     * Prints statements for the boxes checked in checkARNew, one DataSet per customer in box
     * order, each with header values for the template. A failed history query stops the whole
     * print with its message, and nothing checked sends the user back to checkARNew with a
     * message.
     */
    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        var export = new ExportPdf(this, getResponse());

        String[] cusCodes = getRequest().getParameterValues("cusCodes");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.checkARNew")) {
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要打印的应收明细！"));
                return new RedirectPage(this, "TFrmCheckAR.checkARNew?submit=true");
            }
        }
        List<DataSet> list = new ArrayList<>();
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions options = new ReportOptions(this);
        for (String cusCode : cusCodes) {
            DataSet dataSet = new DataSet();
            // arr[0] is the customer code, and arr[1] and arr[2] are the dates that checkARNew
            // wrote into the checkbox.
            String[] arr = cusCode.split("`");

            // A new LocalService is made per customer, so each call has its own dataIn head.
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("CusCode_", arr[0]);
            headIn.setValue("TBDate_From", arr[1]);
            headIn.setValue("TBDate_To", arr[2]);
            headIn.setValue("TB_", TBType.AR.name());
            headIn.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
                return null;
            }
            // 添加客户资料
            dataSet.head().setValue("CusCode_", arr[0]);
            dataSet.head().setValue("ShortName_", cusList.getOrDefault(CusInfoEntity::getShortName_, arr[0]));
            dataSet.head().setValue("Date_From", arr[1]);
            dataSet.head().setValue("Date_To", arr[2]);
            dataSet.head().setValue("CorpName_", options.getCorpName());
            dataSet.head().setValue("PrintUser_", userList.getName(getUserCode()));
            dataSet.appendDataSet(svr.dataOut());
            list.add(dataSet);
        }
        // The template for this id is cast to TranARTemplate, which receives the list and a
        // HeaderFooterAR.
        export.setTemplateId("TFrmCheckAR.printPDF");
        var template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
        return null;
    }

    /**
     * Rebuilds a customer list by calling the given service with the JSON stored under the export
     * key, then prints each customer's history for the month range, which defaults to the current
     * month. A failed history query prints its message and stops; type is handed to the template.
     */
    public void batchPrintCusDetailPDF() throws DocumentException, IOException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        String type = getRequest().getParameter("type");
        // ymFrom becomes the first day of its month, and ymTo below becomes the last day of its
        // month.
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }

        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }

        DataSet dataIn = new DataSet();
        // The JSON stored under the export key becomes the input of the service named in the
        // request.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        var svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        var dataOut = svr.dataOut();
        var export = new ExportPdf(this, getResponse());
        List<DataSet> list = new ArrayList<>();
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        var app = new ReportOptions(this);

        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");

            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                export.export(svr2.message());
                return;
            }

            var data = new DataSet();
            data.head().setValue("CusCode_", cusCode);
            data.head().setValue("ShortName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            data.head().setValue("Date_From", beginDate);
            data.head().setValue("Date_To", endDate);
            data.head().setValue("CorpName_", app.getCorpName());
            data.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            data.head().setValue("PrintUser_", userList.getName(getUserCode()));
            data.appendDataSet(svr2.dataOut());
            list.add(data);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        var template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType(type);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    /**
     * Builds one arrears voucher per listed customer. The total is the Amount3 of the history's
     * last record, with its Chinese-amount text; the contact and mobile come from the local
     * customer entity, and a missing customer raises CusNotFindException. An empty list prints a
     * message instead of vouchers.
     */
    public void batchPrintCusArrearsVoucher() throws DocumentException, IOException, CusNotFindException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }

        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        var svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        var dataOut = svr.dataOut();
        List<DataSet> list = new ArrayList<>();
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");

            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr2.message());
                return;
            }

            DataSet data = svr2.dataOut();
            // The last record is read for Amount3 but stays in the data appended below.
            data.last();
            var total = data.getDouble("Amount3");

            var dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            dataSet.head().setValue("ShortName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataSet.head().setValue("Date_From", beginDate);
            dataSet.head().setValue("Date_To", endDate);
            // CorpName_ receives the customer's contact value.
            dataSet.head().setValue("CorpName_", cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getContact_());
            dataSet.head().setValue("Mobile_", cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getMobile_());
            dataSet.head().setValue("Total", total);
            dataSet.head().setValue("ChineseTotal", MoneyConvertToChinese.convert(total));
            dataSet.appendDataSet(data);
            list.add(dataSet);
        }
        if (list.isEmpty()) {
            new ExportPdf(this, getResponse()).export(Lang.as("没有需要打印的客户"));
            return;
        }
        // The report receives the whole list and is started with its first entry.
        var export = new TranARArrearsVoucher(getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * Prints showDetail's current customer and range as one PDF of type Detail; dates missing from
     * the buffer default to the current month and are written back to it.
     */
    public void printDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ExportPdf export = new ExportPdf(this, getResponse());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        List<DataSet> list = new ArrayList<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateFrom", dateFrom);
                buff.setValue("dateTo", dateTo);
            }

            DataSet dataOut = new DataSet();
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
                return;
            }

            // 添加客户资料
            dataOut.head().setValue("CusCode_", cusCode);
            dataOut.head().setValue("ShortName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.head().setValue("Date_From", dateFrom);
            dataOut.head().setValue("Date_To", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            dataOut.head().setValue("PrintUser_", userList.getName(getUserCode()));
            dataOut.appendDataSet(svr.dataOut());
            list.add(dataOut);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        var template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType("Detail");
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    /**
     * Prints the reconciliation detail from the data stored under the export key, leaving out AR
     * rows. With customization=true, rows sharing a management number are folded together. The
     * header gets the customer, the corp, the printing user and the range read from the stored
     * request.
     */
    public void printTBDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String cusCode = getRequest().getParameter("cusCode");
        String showManageNo = getRequest().getParameter("showManageNo");
        String customization = getRequest().getParameter("customization");
        DataSet dataIn = new DataSet();
        String dateFrom, dateTo;
        // The stored JSON becomes the service input; unless showManageNo is "true", Print_ is set
        // on it, and the range is taken from its TBDate_From and TBDate_To.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            if (!"true".equals(showManageNo))
                dataIn.head().setValue("Print_", true);
            dateFrom = dataIn.head().getString("TBDate_From");
            dateTo = dataIn.head().getString("TBDate_To");
        }
        // isExportPrintTBDetail and customerPrint are added on every call; customerPrint is true
        // only when the customer-specific layout plugin is enabled.
        dataIn.head().setValue("isExportPrintTBDetail", true);//应收账单导出pdf使用
        dataIn.head().setValue("customerPrint", PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class));
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            // 创建导出页
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        Map<String, DataRow> daMap = null;
        if ("true".equals(customization)) {
            daMap = new HashMap<>();
        }

        // AR rows are removed. With customization=true, rows sharing a non-empty ManageNo_ are
        // folded into the first: OriUP_ and OriAmount_ are added to it and the later rows are
        // blanked with ShowNull set, so rows of 100 and 50 under one number print as 150 and a
        // blank row.
        while (dataOut.fetch()) {
            if (TBType.AR.name().equals(dataOut.getString("TB_"))) {
                dataOut.delete();
                continue;
            }
            if ("true".equals(customization)) {
                // 相同管理编号的金额合并到第一行
                DataRow dataRow = dataOut.current();
                String manageNo = dataRow.getString("ManageNo_");
                if (daMap.containsKey(manageNo) && !Utils.isEmpty(manageNo)) {
                    DataRow dataRow2 = daMap.get(manageNo);
                    dataRow2.setValue("OriUP_", dataRow2.getDouble("OriUP_") + dataRow.getDouble("OriUP_"));
                    dataRow2.setValue("OriAmount_", dataRow2.getDouble("OriAmount_") + dataRow.getDouble("OriAmount_"));
                    dataRow.setValue("OriUP_", "");
                    dataRow.setValue("OriAmount_", "");
                    dataRow.setValue("ShowNull", "true");
                } else
                    daMap.put(manageNo, dataRow);
            }
        }
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        // 创建导出页
        TranCheckARTBDetailReport export = new TranCheckARTBDetailReport(getResponse());
        // The report shows the management-number column only when showManageNo is "true".
        export.setShowManageNo("true".equals(showManageNo));
        // 表头数据设置
        dataOut.head().setValue("PrintName", userList.getName(getUserCode()));
        dataOut.head().setValue("CusCode_", cusCode);
        dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        dataOut.head().setValue("CorpName_", app.getCorpName());
        dataOut.head().setValue("Date_From", dateFrom);
        dataOut.head().setValue("Date_To", dateTo);
        dataOut.head().setValue("CorpNo_", getCorpNo());
        export.export(dataOut);
    }

    /**
     * Hands the print request to FrmSendPrint through its buffer. params repeats the request
     * values as JSON and adds an entry keyed by printClassName whose value is type, so
     * printClassName TRptCheckAR with type All gives "TRptCheckAR":"All".
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAR");
            buff.setValue("service", getRequest().getParameter("service"));
            // The export key arrives as the "key" parameter and is stored as exportKey.
            buff.setValue("exportKey", getRequest().getParameter("key"));
            buff.setValue("ymFrom", getRequest().getParameter("YMFrom"));
            buff.setValue("ymTo", getRequest().getParameter("YMTo"));
            buff.setValue("tb", "");
            JSONObject params = new JSONObject();
            params.element("service", getRequest().getParameter("service"));
            params.element("exportKey", getRequest().getParameter("key"));
            params.element("YMFrom", getRequest().getParameter("YMFrom"));
            params.element("YMTo", getRequest().getParameter("YMTo"));
            params.element("type", getRequest().getParameter("type"));
            params.element(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.element("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Remaining-coupon list: the search row goes to searchCusCoupon unchanged, and each remaining
     * amount links to couponDetail for that customer.
     */
    public IPage searchCusCoupon() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("返点剩余查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户返点优惠券剩余金额"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.searchCusCoupon")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.searchCusCoupon");
            StringField fdSearchText = new StringField(search, Lang.as("搜索条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            CodeNameField fdCusCode = new CodeNameField(search, Lang.as("客户简称"), "CusCode_");
            fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
            fdCusCode.setDialog(DialogConfig.showCusDialog(), "true");

            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("主责业务"), "SalesCode_");
            fdSalesCode.setPlaceholder(Lang.as("请点击获取主责业务"));
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 数据查询
            ServiceSign svr = TradeServices.SvrCoupon.searchCusCoupon.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "ShortName_");
            col1.setShortName("");
            UserField col2 = new UserField(grid, Lang.as("责任业务"), "SalesCode_", "SalesName_");
            DoubleField col3 = new DoubleField(grid, Lang.as("返点剩余"), "CouponAmount_");
            col3.createUrl((ds, url) -> {
                url.setSite("TFrmCheckAR.couponDetail");
                url.putParam("cusCode", ds.getString("CusCode_"));
            });
            DoubleField col4 = new DoubleField(grid, Lang.as("应收账款"), "EndAmount_");

            // 对手机版优化
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Coupon movements for one customer, read from the couponDetail buffer, with totals and a
     * balance row.
     */
    public IPage couponDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询客户返点优惠券使用明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.couponDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            section1.addLine(Lang.as("当前客户：%s(%s)"), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode);
            // 数据查询
            ServiceSign svr = TradeServices.SvrCoupon.couponUseDetail.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("标题"), "Subject_", 8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("增加金额"), "AddAmount_");
            DoubleField col5 = new DoubleField(grid, Lang.as("使用金额"), "UseAmount_");
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 10);

            // 合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "UseAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("增加金额")).setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName(Lang.as("使用金额")).setValue(sum.getDouble("UseAmount_"));
            // The balance is added minus used, so 500 added and 120 used gives 380.
            new StrongItem(section2).setName(Lang.as("余额"))
                    .setValue(sum.getDouble("AddAmount_") - sum.getDouble("UseAmount_"));

            // 对手机版优化
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
        }
        return jspPage;
    }

    /**
     * 按日期范围查询某个客户的对账明细，默认为整月的数据
     */
    public IPage checkTotal() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对账明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户对账明细,按照整套商品进行对账"));

        // The buffer holds the search form, but the customer and month range are taken only from
        // request parameters, so the dates fall back to the current month when those are absent.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.checkTotal")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.checkTotal");

            String ymFrom = getRequest().getParameter("ymFrom");
            String ymTo = getRequest().getParameter("ymTo");

            if (Utils.isEmpty(ymFrom))
                ymFrom = new Datetime().getYearMonth();
            if (Utils.isEmpty(ymTo))
                ymTo = new Datetime().getYearMonth();

            String cusCode = getRequest().getParameter("cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            StringField fdCusName = new StringField(search, Lang.as("客户简称"), "CusName_");
            fdCusName.setReadonly(true);
            // CusCode_ has no form field; it is put into the row so the service receives it next
            // to the dates.
            search.current().setValue("CusCode_", cusCode);
            search.current().setValue(fdCusName.getField(), cusName);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults span whole months from ymFrom to ymTo, and readAll may replace them.
            search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.TAppTranAR.searchCheckTotal.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 700 rows per page.
            grid.getPages().setPageSize(700);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, Lang.as("发货日期"), "OutDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col3.setWidth(10);
            StringField col4 = new StringField(grid, Lang.as("PO号"), "ManageNo_", 8);
            StringField col5 = new StringField(grid, Lang.as("型号"), "PartModel_", 8);
            StringField col6 = new StringField(grid, Lang.as("面料"), "ConfigML_", 8);
            col6.setShowEllipsis(true);
            StringField col7 = new StringField(grid, Lang.as("规格"), "ConfigGG_", 14);
            DoubleField col8 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col9 = new DoubleField(grid, Lang.as("订单单价"), "OriUP_");
            col9.setReadonly(true);
            DoubleField col10 = new DoubleField(grid, Lang.as("单价"), "BCOriUP");
            col10.setReadonly(true);
            DoubleField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            StringField col12 = new StringField(grid, Lang.as("唛头信息"), "Maitou_", 10);
            StringField col13 = new StringField(grid, Lang.as("标准工艺"), "ConfigBZGY_", 13);
            StringField col14 = new StringField(grid, Lang.as("特定要求"), "ConfigTDYQ_", 13);
            col14.setShowEllipsis(true);
            StringField col15 = new StringField(grid, Lang.as("配置要求"), "ConfigPZYQ_", 13);
            col15.setShowEllipsis(true);
            StringField col16 = new StringField(grid, Lang.as("生产要求"), "ConfigSCYQ_", 13);
            col16.setShowEllipsis(true);
            SumRecord sum = new SumRecord(dataOut);
            sum.addField(new String[] { "Num_", "OriAmount_"});
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_"));

            // Phone lines regroup the columns; on PC the saved layout under
            // "TFrmCheckAR.checkTotal" is applied with no optional-column list.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmCheckAR.checkTotal", null, true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setSite("TFrmCheckAR.exportCheckTotal").setName(Lang.as("导出XLS"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // The column layout is edited by setExecuteCheckTotal under the same key.
            section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmCheckAR.setExecuteCheckTotal");


            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 对账明细表格自定义
     */
    public IPage setExecuteCheckTotal() {
        // Column customization with the owner key "TFrmCheckAR.checkTotal", the key checkTotal
        // loads.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmCheckAR.checkTotal", Lang.as("对账明细"));
        page.setOwnerPage("TFrmCheckAR.checkTotal");
        page.setAction("TFrmCheckAR.setExecuteCheckTotal");
        page.call();
        return page;
    }

    /**
     * 对账明细-导出excel
     */
    public IPage exportCheckTotal() throws WorkingException {
        // Queues the checkTotal export.
        return new ExportExcelQueue(this).export("TFrmCheckAR.checkTotal", "TFrmCheckAR.exportCheckTotal");
    }

    /**
     * 打印对账明细PDF
     */
    public void printCRDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        // The customer and dates come from showTBDetail's buffer, where that page stored
        // TBDate_From and TBDate_To; when the start is absent, whole months from the stored ymFrom
        // and ymTo are used.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAR.showTBDetail")) {

            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmCheckAR")) {
                String currency = jspPage.getValue(buffSearch, "Currency_");

                String cusCode = jspPage.getValue(buff, "cusCode");
                String dateFrom = jspPage.getValue(buff, "TBDate_From");
                String dateTo = jspPage.getValue(buff, "TBDate_To");
                String tb = jspPage.getValue(buffSearch, "tb");
                if (Utils.isEmpty(dateFrom)) {
                    dateFrom = new Datetime(jspPage.getValue(buff, "ymFrom")).toMonthBof().getDate();
                    dateTo = new Datetime(jspPage.getValue(buff, "ymTo")).toMonthEof().getDate();
                }
                DataRow head = new DataRow();
                head.setValue("CusCode_", cusCode).setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo).setValue("TB_", tb);
                head.setValue("Currency_", currency);
                // printCRDetail is set on this request in addition to the values showTBDetail
                // sends.
                head.setValue("printCRDetail", true);
                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    new ExportPdf(this, getResponse()).export(svr.message());
                    return;
                }
                DataSet dataOut = svr.dataOut();
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                ReportOptions app = new ReportOptions(this);
                TranCheckARCRDetailReport export = new TranCheckARCRDetailReport(getResponse());
                dataOut.head().setValue("PrintName", userList.getName(getUserCode()));
                dataOut.head().setValue("CusCode_", cusCode);
                // The header uses the customer's full name here, unlike the short name used by
                // printTBDetailPDF.
                dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getName_, cusCode));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                dataOut.head().setValue("CorpNo_", getCorpNo());
                dataOut.head().setValue("Date_From", dateFrom);
                dataOut.head().setValue("Date_To", dateTo);
                // 按自定义表格中的打印字段重建导出列
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // With the customer-specific plugin, the template columns are replaced by the
                    // fields flagged for print in the showTBDetail layout. BillStatus_ becomes an
                    // option column mapping "2" to 已对账 and "0" to 未对账, and the listed amount
                    // fields are read from "excel"-prefixed codes, so OriAmount_ becomes
                    // excelOriAmount_.
                    dataOut.head().setValue("IsCustomer", "true");
                    GridColumnsManager gcm = new GridColumnsManager(this);
                    gcm.loadFromMongo("TFrmCheckAR.showTBDetail", null, false);
                    // Excel写在template中
                    List<Column> columns = export.getTemplate().getColumns();
                    columns.clear();
                    List<String> list = List.of("OriUP_", "OriAmount_", "DaiAmount_", "EndAmount_", "IVAmount_", "NoIVAmount_", "BoxOriUP_", "BoxOriAmount_", "HistoryIVAmount_");
                    gcm.getDefines().stream().filter(item -> item.isPrintField())
                            .forEach(item -> {
                                if ("BillStatus_".equals(item.getField())) {
                                    OptionColumn column = new OptionColumn();
                                    column.setCode(item.getField());
                                    column.setName(item.getTitle());
                                    column.setWidth(item.getWidth());
                                    column.getItems().put("2", Lang.as("已对账"));
                                    column.getItems().put("0", Lang.as("未对账"));
                                    columns.add(column);
                                } else {
                                    StringColumn column = new StringColumn();
                                    column.setCode(item.getField());
                                    if (list.contains(item.getField())) {
                                        column.setCode("excel"+item.getField());
                                    }
                                    column.setName(item.getTitle());
                                    column.setWidth(item.getWidth());
                                    columns.add(column);
                                }
                            });
                    export.getTemplate().setColumns(new ArrayList<>(columns));
                }
                export.export(svr.dataOut());
            }
        }
    }

    /**
     * 修改对账明细的单据状态
     */
    public IPage changeBillStatus() {
        // The opera parameter is a BillStatusEnum ordinal converted with values(), and each
        // checked "TBNo`It" value becomes one row, with opening-balance rows skipped. The outcome
        // is left as msg in showTBDetail's buffer and the user is redirected there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAR.showTBDetail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String status = getRequest().getParameter("opera");
            // When nothing is checked, a message is left and the redirect happens without calling
            // the service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要对账的明细"));
                return new RedirectPage(this, "TFrmCheckAR.showTBDetail");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("BillStatus_", BillStatusEnum.values()[Integer.parseInt(status)]);
            for (String item : items) {
                String[] arr = item.split("`");
                if (arr == null || arr.length == 0) {
                    continue;
                }
                String tbNo = arr[0];
                if (Lang.as("期初余额").equals(tbNo)) {
                    continue;
                }
                String it = arr[1];
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("It_", it);
            }

            ServiceSign svr = FinanceServices.TAppCusBook.changeBillStatus.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改对账成功"));
            }
        }

        return new RedirectPage(this, "TFrmCheckAR.showTBDetail");
    }

    // 查询
    @Override
    public IPage searchBox() {
        // Lists recent customers from the CRM history, each as a span that posts CusCode_ and its
        // name to the summary page; a search box follows only when there is history.
        SearchPage page = new SearchPage(this);
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = svr.dataOut();
        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            new UISpan(cusList.addItem())
                    .setOnclick(String.format("postForm(`TFrmCheckAR`, {CusCode_: `%s`, CusCode__name: `%s`})",
                            dataSet.getString("CusCode_"), dataSet.getString("CusName_")))
                    .setText(dataSet.getString("CusName_"));
        }
        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TFrmCheckAR");
            form.dataRow(DataRow.of("SearchText_", ""));

            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton()
                    .submitValue("search_")).option("_searchTextTitle", "");
        }
        return page;
    }

    /**
     * Dispatches to the default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * 转到打印页面打印客户对账明细
     */
    public IPage printerTRptCRDetail() {
        // Stores the print request for FrmSendPrint with showManageNo fixed to "true" and the back
        // link set to showTBDetail.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAR.showTBDetail");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("exportKey"));
            buff.setValue("cusCode", getRequest().getParameter("cusCode"));
            buff.setValue("showManageNo", "true");
            buff.setValue("tb", "");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
}
