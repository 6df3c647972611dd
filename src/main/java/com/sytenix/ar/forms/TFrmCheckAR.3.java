package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    /**
     * Extension point that supplies the child corps and the customer-code mapping between corps.
     * getChildCorpNos maps corp number to display name. getChildCusCode returns rows with
     * cus_code_, net_corp_no_ and net_cus_code_, which are read in showChildCorpDetail.
     */
    public interface Plugin_TFrmCheckAR_execute extends Plugin {

        Map<String, String> getChildCorpNos(IHandle handle);

        DataSet getChildCusCode(IHandle handle, String cusCode, String corpNo);
    }

    /**
     * Shows one customer's receivables split by each child corp, by querying every child corp
     * remotely and merging the rows into one data set. The customer and month range come from the
     * per-user buffer.
     */
    public IPage showChildCorpDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(Lang.as("个体户客户汇总明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询客户在每个个体户的应收账款"));
        // The buffer is keyed by user and this page, so values passed in by the caller survive
        // between requests. try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmCheckAR.showChildCorpDetail"})) {
            // The customer code is taken only from the buffer. The search form shows the name
            // read-only, so it cannot be changed here.
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // A missing month defaults to the current year-month. If both are missing, the range
            // covers just this month.
            if ("".equals(ymFrom))
                ymFrom = new Datetime().getYearMonth();
            if ("".equals(ymTo))
                ymTo = new Datetime().getYearMonth();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showDetailByYear");

            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom_");
            // Six digits as yyyyMM, matching the month picker's format.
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
            // The display name is kept in the buffer under the same field name as the read-only
            // search field.
            buff.setValue(fdCusCode.getField(), cusName);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // This must run after the fields are set up, so that headIn holds the submitted month
            // range before it is copied into the remote requests.
            search.readAll();

            List<Plugin_TFrmCheckAR_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmCheckAR_execute.class);

            Map<String, String> childCorpNos = null;
            DataSet cusData = null;

            // 仅使用第一个插件
            Iterator<Plugin_TFrmCheckAR_execute> iterator = pluginsList.iterator();
            // With no plugin registered, both values stay null and no remote call is made. The
            // page then shows only the search form and zero totals.
            if (iterator.hasNext()) {
                Plugin_TFrmCheckAR_execute plugin = iterator.next();
                childCorpNos = plugin.getChildCorpNos(this);
                // Empty customer and corp arguments ask for the whole mapping at once. The
                // filtering is done per corp by the locate call below.
                cusData = plugin.getChildCusCode(this, "", "");
            }

            DataRow headIn = search.current();
            DataSet dataOut = new DataSet();

            if (childCorpNos != null && cusData != null) {
                for (String remoteCorp : childCorpNos.keySet()) {
                    // Each key is a child corp number and its value is the display name shown as
                    // ChildName. The current corp and the "Total" key are skipped, so they never
                    // trigger a remote call.
                    if (!remoteCorp.equals(getCorpNo()) && !"Total".equals(remoteCorp)) {
                        // The lookup uses the local customer code plus the child corp number.
                        // Child corps with no mapping for this customer add no row, so they are
                        // missing from the grid and from the totals.
                        if (cusData.locate("cus_code_;net_corp_no_", cusCode, remoteCorp)) {
                            String netCusCode = cusData.getString("net_cus_code_");
                            // headIn is the search form's own row, reused for every child corp.
                            // Both customer keys are overwritten with that corp's customer code
                            // before each call. YMFrom_ and YMTo_ are left as entered, which the
                            // detail links below depend on.
                            headIn.setValue("CusCodes_", netCusCode);
                            headIn.setValue("CusCode_", netCusCode);

                            // The call runs under a token for the child corp, so the query
                            // executes against that corp's books. elseThrow means one failing
                            // child corp aborts the whole page rather than being skipped.
                            DataSet data = FinanceServices.TAppTranAR.getARInfo2
                                    .callRemote(new RemoteToken(this, remoteCorp), headIn).elseThrow();

                            // Every returned row is stamped with the local customer code and its
                            // source corp. The links then send the local code plus ChildCorpNo_,
                            // so each detail page opens the right child's bills.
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

            // The empty-data notice is added only on phones. On desktop an empty grid is shown
            // instead.
            if (dataOut.eof() && this.isPhone()) {
                new UINoData(jspPage.getContent());
            }

            // A default DecimalFormat groups thousands and keeps at most three decimals; for
            // example, 1234.5 is shown as "1,234.5".
            DecimalFormat dl = new DecimalFormat();

            // Phones get a card layout built from the same dataOut and links. Other clients get
            // the grid below.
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
                // The lambda reads from dataOut at render time, so it picks up whichever row the
                // chunk is currently rendering.
                block2.slot0(style2.getCustomRowString(Lang.as("年初余额"), "JanuaryAmount_", () -> {
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot1(style2.getCustomRowString(Lang.as("期初余额"), "InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot2(style2.getCustomRowString(Lang.as("期末余额"), "EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("本期增加"), "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    // Rows flagged IsType_ show the bare amount. All other rows link to the
                    // matching FrmTranCRBill detail for the same customer, month range and child
                    // corp.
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
                // Tax is display only and has no detail link.
                block4.slot1(style2.getCustomRowString(Lang.as("销项税"), "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    return amountFormat;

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
                        // Only the receivable link passes the row's currency. The other detail
                        // links are filtered by customer, months and child corp alone.
                        url.putParam("currency", dataOut.getString("Currency_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                // Uninvoiced amount appears only in the phone layout and has no link.
                block5.slot0(style2.getCustomRowString(Lang.as("总未开票金额"), "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    return amountFormat;

                }));

            } else {
                // Each column renders its amount through dl, so the grid and the phone cards
                // format numbers the same way.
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

                // Same link rule as on phones: IsType_ rows are plain and the rest open the sales
                // detail for this child corp.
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

                // The end balance uses the field's default rendering, not dl, and has no link.
                new DoubleField(grid, Lang.as("期末余额"), "EndAmount_", 4);
            }

            // Totals appear in the toolbar, so they show on both phone and desktop.
            UISheetLine section3 = new UISheetLine(toolBar);
            section3.setCaption(Lang.as("数据合计"));
            // Totals are summed over the merged rows of all child corps. Several summed fields are
            // not shown as columns and are expected to come from the remote rows.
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

}
