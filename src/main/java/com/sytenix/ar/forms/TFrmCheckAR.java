package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.FinanceServices;

/**
 * This is the accounts-receivable summary form. It is prototype-scoped, so each request gets a
 * fresh instance.
 */
@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    /**
     * This plugin supplies the child account sets offered in the search form. Its presence also
     * drops the built-in operations column.
     */
    public interface Plugin_TFrmCheckAR_execute extends Plugin {
        Map<String, String> getChildCorpNos(IHandle handle);

        DataSet getChildCusCode(IHandle handle, String corpNo, String code);
    }

    /**
     * Each plugin receives the finished PC grid after the built-in columns are added, so it can
     * add or change columns.
     */
    public interface Plugin_TFrmCheckAR_executeGrid extends Plugin {
        void operaField(DataGrid grid);
    }

    /**
     * This is the default customer-category code offered as the "启用" option when no category is
     * kept in the user buffer.
     */
    public static final String ObjCusType = "1001";

    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private UserList userList;

    /**
     * This builds the search form, queries the receivables for the chosen account set, and renders
     * either phone chunks or a PC grid with totals, export and print links.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // The user's search values persist in this buffer between visits. It is closed when
        // execute returns, after the pending message is cleared.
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
            // Both ends of the period default to the current year-month. The default query
            // therefore covers one month, and the end-balance link goes to showDetail.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());
            // This fills currencyMap for the currency dropdown below, and its return value becomes
            // the initial Currency_. When the dropdown is hidden, that default is what the query
            // uses.
            current.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));

            // 参数选择范围：初值
            current.setValue("IsNoTrade_", true);
            current.setValue("IsEndAmount_", true);
            current.setValue("Disable_", true);

            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmCheckAR");
            search.dataRow(current);
            search.buffer(buff);
            search.templateId(TFrmCheckAR.class.getSimpleName() + "_execute");
            search.strict(false);
            // On phones the filter blocks start hidden. On PC they use selective display.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // Only the first registered plugin supplies the child account sets. The loop breaks
            // after one call, and childCorpNos stays null when no plugin is registered.
            List<Plugin_TFrmCheckAR_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCheckAR_execute.class);
            Map<String, String> childCorpNos = null;
            for (Plugin_TFrmCheckAR_execute plugin : pluginsList) {
                childCorpNos = plugin.getChildCorpNos(this);
                break;
            }
            // The account-set selector appears only when a plugin returned at least one entry. It
            // is forced visible, even where the other filters start hidden.
            if (childCorpNos != null && !childCorpNos.isEmpty()) {
                FormStringField fdChildCorps = style.getString(Lang.as("选择帐套"), "ChildCorpNo_");
                fdChildCorps.toMap(childCorpNos);
                search.addBlock(fdChildCorps).display(ViewDisplay.强制显示.ordinal());
            }

            // TODO:客户代码、客户简称、业务员放一个输入框勾选查询类型

            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The pattern requires six digits in yyyyMM form, e.g. "202404". This fixed width is
            // what makes the later string comparison of YMFrom and YMTo reliable.
            search.addBlock(style.getString(Lang.as("起始年月"), "YMFrom").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getString(Lang.as("截止年月"), "YMTo").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())).display(display);

            // 根据客户进行分组进行显示;ObjType 是需要分组的
            FormStringField fdObjType = style.getString(Lang.as("客户分类"), "ObjType_");
            // The category dropdown has exactly two options: "" (off) and one category code (on).
            // The code kept in the buffer is reused so that a drilled-down category stays
            // selectable. Without one, the default ObjCusType is used.
            fdObjType.toMap("", Lang.as("不启用"));
            String temp = jspPage.getValue(buff, "ObjType_");
            // A blank or whitespace-only buffered value falls back to ObjCusType.
            String newType = (temp != null && !"".equals(temp.trim())) ? temp : ObjCusType;
            fdObjType.toMap(newType, Lang.as("启用"));
            search.addBlock(fdObjType).display(display);

            // 主责业务员
            search.addBlock(style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);

            // 销售类别
            FormStringField fdTB = style.getString(Lang.as("销售类别"), "tb");
            fdTB.toMap(TBType.AR.name(), Lang.as("批发"));
            fdTB.toMap("AS", Lang.as("零售"));
            search.addBlock(fdTB).display(display);

            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                FormStringField fdCurrency = style.getString(Lang.as("币别"), "Currency_");
                fdCurrency.toMap(currencyMap);
                search.addBlock(fdCurrency);
            }
            FormStringField fdSort = style.getString(Lang.as("排序选择"), "Sort");
            // The empty value means no amount-based ordering is applied.
            fdSort.toMap("", Lang.as("查询所有"));
            fdSort.toMap("InitAmount", Lang.as("按期初余额倒序"));
            fdSort.toMap("AddAmount", Lang.as("按本期发货倒序"));
            fdSort.toMap("EndAmount", Lang.as("按期末余额倒序"));
            search.addBlock(fdSort).display(display);

            // 本期无交易额不显示；期末余额为0不显示；不包括已停用客户
            search.addBlock(style.getBoolean(Lang.as("本期无交易额不显示"), "IsNoTrade_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("期末余额为0不显示"), "IsEndAmount_")).display(display);
            search.addBlock(style.getBoolean(Lang.as("不包括已停用客户"), "Disable_")).display(display);
            search.loadConfig(this);

            //读取查询条件记录并查询
            search.readAll(this.getRequest(), "submit", "search");

            // 组织 serviceId 的请求参数
            DataRow headIn = new DataRow();
            // Service parameters are built on their own row, so the suffixed and renamed keys
            // added below stay out of the search form's row.
            headIn.copyValues(search.dataRow());

            String tb = headIn.getString("tb");
            String YMFrom = headIn.getString("YMFrom");
            String YMTo = headIn.getString("YMTo");
            String objType = headIn.getString("ObjType_");
            // The service reads the period from YMFrom_/YMTo_, while the form uses YMFrom/YMTo.
            // Both are kept because the links below use the unsuffixed local values.
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);
            if (headIn.hasValue("Disable_")) {
                headIn.setValue("Disable_", false);
            }
            // TB_ is sent only when a sales type was chosen. When it is empty, the parameter is
            // omitted.
            if (!Utils.isEmpty(tb)) {
                headIn.setValue("TB_", tb);
            }
            // The period and sales type are written to a separate buffer keyed for
            // "TFrmCheckAR.showDetailByYear". That buffer is closed right away, before the query
            // runs.
            try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmCheckAR.showDetailByYear")) {
                buffDetail.setValue("YMFrom", YMFrom);
                buffDetail.setValue("YMTo", YMTo);
                buffDetail.setValue("tb", tb);
            }

            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            UrlMenu urlParent = new UrlMenu(null);
            // Category codes grow by four characters per level, so the parent link strips the last
            // four, e.g. "10010002" gives "1001". A code of four characters or fewer is top level
            // and gets no parent link.
            if (!Utils.isEmpty(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmCheckAR?ObjType_=%s", objType.substring(0, objType.length() - 4)));
            }
            // The name is set only when a parent code was derived above, so a top-level or empty
            // category shows no "返回上级" link.
            if (urlParent.getName() != null)
                levels.addComponent(urlParent);

            // svr stays null for the "Total" and other-child-corp paths. The export and print
            // links further down depend on it, so those results get only the plain data export.
            ServiceSign svr = null;
            DataSet dataOut;
            // There are three query paths. Our own account set is queried locally, "Total" merges
            // every child account set, and any other code queries that single child. On any
            // failure the page returns early with the message, without grid or toolbar.
            if (headIn.hasValue("ChildCorpNo_")) {
                String remoteCorpNo = headIn.getString("ChildCorpNo_");
                // Choosing our own account set behaves exactly like choosing none.
                if (this.getCorpNo().equals(remoteCorpNo)) {
                    svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    } else {
                        dataOut = svr.dataOut();
                    }
                } else if ("Total".equals(remoteCorpNo)) {
                    try {
                        dataOut = searchTotalChild(pluginsList, childCorpNos, headIn);
                    } catch (Exception e) {
                        jspPage.setMessage(Lang.as("查询有误：") + e.getMessage());
                        return jspPage;
                    }
                } else {
                    try {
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

            // The default pattern groups thousands and keeps up to three fraction digits. For
            // example, 1234.5 shows as "1,234.5" and 0.12345 as "0.123".
            DecimalFormat dl = new DecimalFormat();
            // The full result is stored as JSON on every query path. This includes child-corp
            // results, which have no service id to export from.
            buff.setValue("exportDataOut", dataOut.json());

            List<Plugin_TFrmCheckAR_executeGrid> executeGridPluginsList = PluginFactory.getPlugins(this, Plugin_TFrmCheckAR_executeGrid.class);
            // 手机版及PC版
            if (getClient().isPhone()) {
                // 显示信息的主容器
                UIForm uIForm2 = new UIForm(jspPage.getContent());
                uIForm2.setId("form2");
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
                // The lambdas read dataOut's current record, so they depend on the chunk stepping
                // dataOut's cursor row by row.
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
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    // new BigDecimal(double) takes the double's exact binary value. The rounding
                    // to three decimals happens in the format call.
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // 期初余额
                initBlock.slot1(chunkStyle.getCustomRowString(Lang.as("期初余额"), "InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // 期末余额
                initBlock.slot2(chunkStyle.getCustomRowString(Lang.as("期末余额"), "EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    // The end-balance link for customer rows has three branches. "Total" goes to
                    // the per-child breakdown. Another child account set gets plain text. Our own
                    // data goes to the yearly or monthly detail.
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        // 总计部分
                        if ("Total".equals(headIn.getString("ChildCorpNo_"))) {
                            url.setSite("TFrmCheckAR.showChildCorpDetail");
                            url.putParam("cusCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }

                        if (headIn.hasValue("ChildCorpNo_") && !this.getCorpNo().equals(headIn.getString("ChildCorpNo_"))) {
                            return amountFormat;
                        }

                        url.setSite("TFrmCheckAR.showDetailByYear");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        // 起始年月等于截止年月，则跳转到客户的业务发生明细
                        if (YMFrom.compareTo(YMTo) == 0) {
                            url.setSite("TFrmCheckAR.showDetail");
                            url.putParam("ym", YMFrom);
                        }
                        // The January opening balance is passed along so the detail page can start
                        // its running balance from it.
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
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        // The target is named after the site, so repeated clicks reuse the same
                        // browser tab instead of opening a new one each time.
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
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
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
                        // The bill-amount link also carries the row's currency, so the detail is
                        // filtered to that currency.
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
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // 本期增加
                invoiceBlock.slot1(chunkStyle.getCustomRowString(Lang.as("本期增加"), "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        // showAmountIncurred is called with objType "0" for the increase and "1"
                        // for the decrease. Unlike the other links, these two never carry
                        // childCorpNo.
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // 本期减少
                invoiceBlock.slot2(chunkStyle.getCustomRowString(Lang.as("本期减少"), "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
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
                shortNameCol.createText((record, html) -> {
                    // 客户分类行链接回 TFrmCheckAR 并按该分类查询
                    if (!record.getBoolean("IsType_")) {
                        // Code and name are escaped before going into the href and the link text,
                        // since both come from data.
                        html.print(String.format("<a href='CusInfo?code=%s'>%s</a>",
                                htmlText(record.getString("Code_")), htmlText(record.getString("ShortName_"))));
                    } else {
                        // Category rows link back to this form with ObjType_ set to the row's own
                        // code, drilling one level down. The "返回上级" link built above reverses
                        // this.
                        html.print(String.format("<a href='TFrmCheckAR?ObjType_=%s'>%s</a>",
                                htmlText(record.getString("Code_")), htmlText(record.getString("ShortName_"))));
                    }
                });
                // 客户全称
                var fullNameCol = new StringField(grid, Lang.as("客户全称"), "Name_", 6);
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

                // The salesman and sales-type columns are left out when the industry maps to
                // Original.FPL.
                if (MyConfig.getOriginal(serverConfig.getIndustry()) != Original.FPL) {
                    // 责任业务
                    new UserField(grid, Lang.as("责任业务"), "SalesCode_", "SalesName");
                    // 销售类别
                    var tbCol = new StringField(grid, Lang.as("销售类别"), "TB_", 4);
                    tbCol.createText((record, html) -> {
                        // These are the same "AR"/"AS" codes as the sales-type filter. Any other
                        // value, including an empty one, is shown as "汇总".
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
                        // The url parameter names this form for the target page.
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

                // The built-in operations column is added only when no execute plugin is
                // registered. With child account sets enabled, the grid has no 明细/请款/收款 column.
                if (pluginsList.isEmpty()) {
                    // 操作
                    var operate = new StringField(grid, Lang.as("操作"), "operate", 4);
                    operate.createText((record, html) -> {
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
                        String detail_a = String.format("<a href='%s' target='%s'>%s</a>",
                                detailUrl.getUrl(), detailUrl.getSite(), Lang.as("明细"));
                        // 请款
                        UrlRecord applyUrl = new UrlRecord();
                        applyUrl.setSite("FrmARCashApply.createRF").putParam("cusCode", record.getString("Code_"));
                        String apply_a = String.format("<a href='%s' target='FrmARCashApply.createRF'>%s</a>",
                                applyUrl.getUrl(), Lang.as("请款"));
                        // 收款
                        UrlRecord uaUrl = new UrlRecord();
                        uaUrl.setSite("TFrmPaidAR.append")
                                .putParam("code", record.getString("Code_"))
                                .setTarget("1");
                        String ua_a = String.format("<a href='%s' target='TFrmPaidAR.append'>%s</a>",
                                uaUrl.getUrl(), Lang.as("收款"));
                        html.print(String.format("%s | %s | %s", detail_a, apply_a, ua_a));
                    });
                    operate.setAlign("center");
                }

                // Grid plugins run after every built-in column and before the remark line. Any
                // columns they add are therefore counted in the remark colspan below.
                executeGridPluginsList.forEach(item -> {
                    item.operaField(grid);
                });

                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("备注"), "Remark_", 2);
                // The remark cell spans every master column except the blank first cell. For
                // example, 15 master fields give a colspan of 14.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is shown only for records whose Remark_ is non-empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // 自定义列管理
                List<AbstractField> items = new ArrayList<>();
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
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("应收账款汇总表，按主责业务或客户查询，" + "请在搜索条件中输入*号再进行查询，" + "需查询经营历程，请点击期末余额对应链接。"));

            // 数据合计部分
            if (dataOut != null) {
                UISheetLine sumSection = new UISheetLine(toolbar);
                sumSection.setCaption(Lang.as("数据合计"));
                // The totals run over every record in dataOut, not just the shown page. Several
                // summed fields, such as PrePaidInitAmount and ReceAmount, appear only here and
                // are not grid columns.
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

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            UrlRecord diffUrl = urlSection.addUrl();
            diffUrl.setName(Lang.as("应收分类账与总账对比"));
            diffUrl.setSite("TWebAccDiffAR");
            UrlRecord calcUrl = urlSection.addUrl();
            calcUrl.setTarget("_blank");
            calcUrl.setName(Lang.as("回算应收账款汇总表"));
            calcUrl.setSite("TWebSysDataCheck.calAR");
            // This lets plugins append their own entries to the link section.
            Plugins.attachMenu(this, urlSection, "execute");
            // Column customisation is offered only on PC, since the phone layout has no grid.
            if (!getClient().isPhone()) {
                urlSection.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmCheckAR.setExecuteCustomGrid");
            }

            // 导出区
            if (dataOut != null) {
                // The service-backed export and print links need the service id and export key
                // from svr, so they exist only for the local-service path.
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
                    // The detail export uses a different service id but reuses the export key from
                    // the summary call.
                    detailXlsUrl.putParam("service", FinanceServices.TAppCusBook.batchExportARDetailed.id());
                    detailXlsUrl.putParam("exportKey", svr.getExportKey());
                } else {
                    // Child-corp results have no service behind them, so they get only the plain
                    // export entry.
                    UISheetUrl exportSection = new UISheetUrl(toolbar);
                    exportSection.addUrl().setName(Lang.as("导出到XLS档"))
                            .setSite("TFrmCheckAR.exportExcelDataOut");
                }

                if (svr != null) {
                    UISheetUrl printSection = new UISheetUrl(toolbar);
                    printSection.setCaption(Lang.as("打印报表"));
                    UrlRecord printUrl = printSection.addUrl();
                    printUrl.setName(Lang.as("打印应收对账总单"));
                    printUrl.setSite("TFrmCheckAR.sendPrint");
                    printUrl.putParam("service", svr.id());
                    printUrl.putParam("key", svr.getExportKey());
                    // The class and printClassName pair picks the export class and the report
                    // layout for this print link.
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

            // A message pending in the buffer is shown once and then cleared, so a reload does not
            // repeat it.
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

}
