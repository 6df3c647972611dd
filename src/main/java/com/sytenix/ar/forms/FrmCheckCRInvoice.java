/*
 * Builds a receivables report that shows, per customer, four invoice amounts (pending from last
 * month, added this period, already invoiced, still not invoiced), plus three drill-down pages for
 * the last three amounts. execute reads a year-month range and an optional customer from a search
 * form and sends that row to the summary service. It renders the result as a scrolling card list
 * on phones or a paged grid elsewhere. On the grid, the added, invoiced and not-invoiced cells
 * link to addDetail, finishDetail and endDetail, passing ymFrom, ymTo and cusCode. Each detail
 * page turns those months into a first-day to last-day date range, calls its own service, renders
 * the rows and puts column totals in the toolbar. Every page shows the service message and stops
 * early when its call fails.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Registered as a web form under the FrmARManage module and guarded by the acc.ar.manage
 * permission. Prototype scope makes Spring create a new instance for each lookup, so per-request
 * state in the form base class is not shared between requests.
 */
@Webform(module = "FrmARManage", name = "销项发票汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵刚", date = "2024-03-26")
public class FrmCheckCRInvoice extends CustomForm {
    /**
     * Injected by Spring because the form is a component. It supplies only the template-config
     * icon that execute puts into each grid template.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Main summary page. It builds the help text, the search form, the result list, a link to the
     * recalculation page and the totals line, all on the same page, with the toolbar shared by
     * help, link and totals.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // The toolbar is fetched once and reused for the help text, the right-hand link and the
        // totals line, so all three appear in the same side area.
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("用于统计上月待开发票，本期增加销项，本期已开发票，本期未开合计的金额。"));

        // The buffer is keyed by the current user code and is handed to the search form below. It
        // is closed when the try block ends, after the whole page has been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR")) {
            // Both ends default to the current year-month. A first visit without submitted values
            // therefore reports only this month until the user changes the range.
            DataRow current = new DataRow();
            current.setValue("ym_from_", new FastDate().getYearMonth());
            current.setValue("ym_to_", new FastDate().getYearMonth());
            // 搜索
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice");
            search.buffer(buff);
            search.dataRow(current);
            // The customer field is hidden by default. On non-phone clients it is switched to
            // selectable display and a separate PC template id is used, so phone and PC layouts
            // keep separate configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));
            // Both month fields are required and must match six digits, year then month, for
            // example 202403. They are fixed in the form, while the customer field follows the
            // display mode chosen above.
            search.addBlock(style.getString(Lang.as("起始年月"), "ym_from_").dialog(DialogConfig.showYMDialog())
                    .pattern("\\d{4}\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getString(Lang.as("截止年月"), "ym_to_").dialog(DialogConfig.showYMDialog())
                    .pattern("\\d{4}\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getCodeName(Lang.as("客户"), "cus_code_", DialogConfig.showCusDialog()))
                    .display(display);
            // loadConfig and readAll run after every block is added, so the request values can
            // fill current's fields before current is sent to the service. Calling the service
            // earlier would always use the defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // current, holding ym_from_, ym_to_ and possibly cus_code_ and search_text_, is the
            // service input. A failed call shows the service message on the otherwise empty page.
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The range is read back after readAll, so the drill-down links carry the months
            // actually searched rather than the defaults. The locals are effectively final, which
            // lets the URL lambdas below capture them.
            var ymFrom = current.getString("ym_from_");
            var ymTo = current.getString("ym_to_");
            // 明细
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL supplier is called while rows are rendered, so dataOut.getString reads
                // whichever record is current at that moment. Each card therefore links to the
                // info page of its own customer.
                block1.slot1(blockStyle.getRowString(Lang.as("客户"), "obj_name_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));

                // The second card row shows three of the amounts. The last amount gets its own row
                // in block3.
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getNumber(Lang.as("上月待开金额"), "init_amount_"));
                block2.slot1(blockStyle.getNumber(Lang.as("本期增加金额"), "add_amount_"));
                block2.slot2(blockStyle.getString(Lang.as("本期已开金额"), "finish_amount_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("本期未开金额"), "end_amount_"));
            } else {

                // The grid branch adds drill-down links on three amount columns and shows the
                // template-config icon. The phone branch has neither.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(getClass().getSimpleName() + "_execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault blockStyle = grid.defaultStyle();
                grid.addBlock(blockStyle.getIt());
                // The customer name column has width 4 and links to the customer info page with
                // the row's obj_code_, the same way as the phone card.
                grid.addBlock(
                        blockStyle.getString(Lang.as("客户"), "obj_name_", 4).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));
                // The pending-from-last-month column has no drill-down link. Only the added,
                // invoiced and not-invoiced columns link to detail pages.
                grid.addBlock(blockStyle.getDouble(Lang.as("上月待开金额"), "init_amount_").align(AlginEnum.right));
                // Links to addDetail with ymFrom, ymTo and cusCode. addDetail reads back these
                // exact parameter names, so renaming either side breaks the drill-down.
                grid.addBlock(
                        blockStyle.getDouble(Lang.as("本期增加金额"), "add_amount_")
                                .align(AlginEnum.right).url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("FrmCheckCRInvoice.addDetail");
                                    url.putParam("ymFrom", ymFrom);
                                    url.putParam("ymTo", ymTo);
                                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                                    return url.getUrl();
                                }));
                // Links to finishDetail with the same three parameters. The customer code comes
                // from the row being rendered, and the months come from the searched range.
                grid.addBlock(
                        blockStyle.getDouble(Lang.as("本期已开金额"), "finish_amount_").align(AlginEnum.right)
                                .url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("FrmCheckCRInvoice.finishDetail");
                                    url.putParam("ymFrom", ymFrom);
                                    url.putParam("ymTo", ymTo);
                                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                                    return url.getUrl();
                                }));
                // Links to endDetail with the same three parameters. endDetail also reads them by
                // these names.
                grid.addBlock(blockStyle.getDouble(Lang.as("本期未开金额"), "end_amount_")
                        .align(AlginEnum.right)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCheckCRInvoice.endDetail");
                            url.putParam("ymFrom", ymFrom);
                            url.putParam("ymTo", ymTo);
                            url.putParam("cusCode", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));

                // 添加模板设置显示
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // Grid config is loaded only after all columns are added, so saved settings can
                // apply to every column.
                grid.loadConfig(this);
            }

            // 右按钮
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Adds a toolbar link to the calcRIV page of TWebSysDataCheck, labelled as
            // recalculating this report. It appears whether or not the search returned rows.
            section2.addUrl().setName(Lang.as("回算销项发票汇总表"))
                    .setSite("TWebSysDataCheck.calCRIV");

            // Sums the four amount columns over dataOut. The totals line below uses these sums, so
            // the figures shown match the dataset the service returned, not just one rendered
            // page.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // One bold total is shown per amount column, in the same order as the columns.
            new StrongItem(section1).setName(Lang.as("待开金额")).setValue(sr.getDouble("init_amount_"));
            new StrongItem(section1).setName(Lang.as("增加金额")).setValue(sr.getDouble("add_amount_"));
            new StrongItem(section1).setName(Lang.as("已开金额")).setValue(sr.getDouble("finish_amount_"));
            new StrongItem(section1).setName(Lang.as("未开金额")).setValue(sr.getDouble("end_amount_"));
        }
        return jspPage;
    }

    // 本期增加明细
    public IPage addDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // This buffer uses its own key, separate from the summary page and the other two detail
        // pages, so each page keeps its own values for the current user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCheckCRInvoice.addDetail")) {
            // These are the parameter names execute puts on the added-amount link. getValue is
            // given the buffer as well as the parameter name.
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The customer code is looked up in the supplier info entity only to show a short name
            // in the search form. If nothing is found, the Optional stays empty and cus_code__name
            // is simply left unset.
            Optional<SupInfoEntity> one = EntityQuery.findOne(this, SupInfoEntity.class,
                    cusCode);
            DataRow current = new DataRow();
            // The months are widened to whole days: the start becomes the first day of ymFrom and
            // the end the last day of ymTo. For example, a January-to-March range becomes the
            // first of January through the last day of March.
            current.setValue("tb_date_from_", new FastDate(ymFrom).toMonthBof());
            current.setValue("tb_date_to_", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("cus_code_", cusCode);
            one.ifPresent(t -> current.setValue("cus_code__name", t.getShortName_()));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice.addDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCRInvoice.class.getSimpleName() + "_addDetail_search");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The only search field is a required date range in yyyy-MM-dd form, wrapped in a
            // custom search button. The customer stays fixed to the code from the link.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange(Lang.as("日期范围"), "tb_date_from_", "tb_date_to_")
                            .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                            .required(true)));
            // As in execute, config and request values are read after the field is added and
            // before current goes to the service. A user who edits the dates therefore queries the
            // edited range.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 查询数据
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.addDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 表格生成
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The statement number links to the statement bill edit page for that row, using
                // the record current at render time.
                block1.slot1(blockStyle.getString(Lang.as("对账单号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block2.slot1(blockStyle.getNumber(Lang.as("对账金额"), "Amount_"));
                // The business number link depends on the row: TBType.of turns SrcTB_ into a
                // document type, TBLinkField.buildUrl picks the page for that type, and SrcNo_
                // becomes the tbNo parameter.
                block2.slot2(blockStyle.getString(Lang.as("业务单号"), "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
            } else {
                // The grid branch has the same columns as the phone cards, plus a date column
                // shown with the date style.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "_addDetail_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault blockStyle = grid.defaultStyle();
                grid.addBlock(blockStyle.getIt());
                grid.addBlock(
                        blockStyle.getString(Lang.as("对账单号"), "TBNo_", 6).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCRBill.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                grid.addBlock(blockStyle.getDate(Lang.as("单据日期"), "TBDate_"));
                grid.addBlock(blockStyle.getDouble(Lang.as("对账金额"), "Amount_").align(AlginEnum.right));
                grid.addBlock(
                        blockStyle.getString(Lang.as("业务单号"), "SrcNo_", 6).url(() -> {
                            UIUrl url = new UIUrl();
                            TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                            url.putParam("tbNo", dataOut.getString("SrcNo_"));
                            return url.getHref();
                        }));

                grid.loadConfig(this);
            }

            // Only Amount_ is totalled, because it is the only money column on this page.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(sr.getDouble("Amount_"));
        }
        return jspPage;
    }

    // 本期开票明细
    public IPage finishDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The buffer has its own key, so this page's values are kept apart from addDetail and
        // endDetail for the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCheckCRInvoice.finishDetail")) {
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            Optional<SupInfoEntity> one = EntityQuery.findOne(this, SupInfoEntity.class,
                    cusCode);
            DataRow current = new DataRow();
            // Builds the same whole-month date range as addDetail from the ymFrom and ymTo
            // parameters that execute put on the invoiced-amount link.
            current.setValue("tb_date_from_", new FastDate(ymFrom).toMonthBof());
            current.setValue("tb_date_to_", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("cus_code_", cusCode);
            one.ifPresent(t -> current.setValue("cus_code__name", t.getShortName_()));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice.finishDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCRInvoice.class.getSimpleName() + "_finishDetail_search");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange(Lang.as("日期范围"), "tb_date_from_",
                            "tb_date_to_")
                            .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                            .required(true)));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 查询数据
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.finishDetail.callLocal(this,
                    current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 表格生成
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // Used only for the business number slot, which builds its content with a custom
                // supplier instead of a URL.
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The batch number opens the sales invoice edit page, while CRNo_ below opens the
                // statement bill the invoice belongs to.
                block1.slot1(blockStyle.getString(Lang.as("发票批号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block2.slot1(blockStyle.getNumber(Lang.as("发票金额"), "Amount_"));
                block2.slot2(blockStyle.getString(Lang.as("对账单号"), "CRNo_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCRBill.modify");
                            url.putParam("tbNo", dataOut.getString("CRNo_"));
                            return url.getUrl();
                        }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // Only slot1 of this card row is filled. Its content comes from
                // SsrTemplateUtils.getTBlinkField for the current record's SrcNo_, instead of the
                // TBType and URL approach used on the other pages.
                block3.slot1(chunkStyleCommon.getCustomString(Lang.as("业务单号"),
                        "SrcNo_", () -> {
                            return SsrTemplateUtils.getTBlinkField(dataOut.current(),
                                    "SrcNo_");
                        }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "_finishDetail_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault blockStyle = grid.defaultStyle();
                // The common grid style provides the custom-string column used for the business
                // number, with width 6.
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(blockStyle.getIt());
                grid.addBlock(
                        blockStyle.getString(Lang.as("发票批号"), "TBNo_", 6).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCRInvoice.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                grid.addBlock(blockStyle.getDate(Lang.as("单据日期"), "TBDate_"));
                grid.addBlock(
                        blockStyle.getDouble(Lang.as("发票金额"), "Amount_")
                                .align(AlginEnum.right));
                grid.addBlock(
                        blockStyle.getString(Lang.as("对账单号"), "CRNo_", 6).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCRBill.modify");
                            url.putParam("tbNo", dataOut.getString("CRNo_"));
                            return url.getUrl();
                        }));
                // The supplier reads dataOut.current() at render time, so each grid row gets the
                // link markup for its own SrcNo_.
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("业务单号"), "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                }, 6));
                grid.loadConfig(this);
            }
            // Totals only the invoice amount column.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("发票金额")).setValue(sr.getDouble("Amount_"));
        }
        return jspPage;
    }

    // 本期未开明细
    public IPage endDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The buffer is keyed by this page's own id, like the other two detail pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCheckCRInvoice.endDetail")) {
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            Optional<SupInfoEntity> one = EntityQuery.findOne(this, SupInfoEntity.class,
                    cusCode);
            DataRow current = new DataRow();
            // Builds the same first-day-to-last-day range from the months in the link as the other
            // detail pages.
            current.setValue("tb_date_from_", new FastDate(ymFrom).toMonthBof());
            current.setValue("tb_date_to_", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("cus_code_", cusCode);
            one.ifPresent(t -> current.setValue("cus_code__name", t.getShortName_()));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice.endDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCRInvoice.class.getSimpleName() + "_endDetail_search");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange(Lang.as("日期范围"), "tb_date_from_",
                            "tb_date_to_")
                            .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                            .required(true)));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 查询数据
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.endDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 表格生成
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString(Lang.as("对账单号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block2.slot1(blockStyle.getNumber(Lang.as("对账金额"), "Amount_"));
                // Phone cards show five numbers across two rows, with the business number link in
                // the last slot of the third row.
                block2.slot2(blockStyle.getNumber(Lang.as("税额"), "TaxAmount_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getNumber(Lang.as("已开票金额"), "IVAmount_"));
                block3.slot1(blockStyle.getNumber(Lang.as("未开票金额"), "NotIVAmount_"));
                block3.slot2(blockStyle.getString(Lang.as("业务单号"), "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                // The grid template id is set separately from the search template id used above.
                grid.templateId(this.getClass().getSimpleName() + "_detail_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault blockStyle = grid.defaultStyle();
                grid.addBlock(blockStyle.getIt());

                grid.addBlock(
                        blockStyle.getString(Lang.as("对账单号"), "TBNo_", 6).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCRBill.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                grid.addBlock(blockStyle.getDate(Lang.as("单据日期"), "TBDate_"));
                grid.addBlock(
                        blockStyle.getDouble(Lang.as("对账金额"), "Amount_").align(AlginEnum.right));

                // The tax, invoiced and not-invoiced columns are all right-aligned numbers, like
                // the statement amount.
                grid.addBlock(
                        blockStyle.getDouble(Lang.as("税额"), "TaxAmount_").align(AlginEnum.right));

                grid.addBlock(
                        blockStyle.getDouble(Lang.as("已开票金额"), "IVAmount_").align(AlginEnum.right));

                grid.addBlock(
                        blockStyle.getDouble(Lang.as("未开票金额"), "NotIVAmount_").align(AlginEnum.right));

                grid.addBlock(
                        blockStyle.getString(Lang.as("业务单号"), "SrcNo_", 6).url(() -> {
                            UIUrl url = new UIUrl();
                            TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                            url.putParam("tbNo", dataOut.getString("SrcNo_"));
                            return url.getHref();
                        }));
                grid.loadConfig(this);
            }
            // Sums four columns. The opening figure below is not summed, because it is read once
            // from the dataset head.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_", "TaxAmount_", "IVAmount_", "NotIVAmount_").run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));

            // InitNotIVAmount_ comes from dataOut.head(), so it is a single value supplied by the
            // service rather than a column total. It is shown first, before the period figures.
            new StrongItem(section1).setName(Lang.as("期初未票"))
                    .setValue(dataOut.head().getDouble("InitNotIVAmount_"));
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(sr.getDouble("Amount_"));
            new StrongItem(section1).setName(Lang.as("税额")).setValue(sr.getDouble("TaxAmount_"));
            new StrongItem(section1).setName(Lang.as("已开票金额")).setValue(sr.getDouble("IVAmount_"));
            new StrongItem(section1).setName(Lang.as("未开票金额"))
                    .setValue(sr.getDouble("NotIVAmount_"));
        }
        return jspPage;
    }

    /**
     * Passes the function id to the base class's default dispatch and returns its result
     * unchanged. This is how requests reach execute or the detail methods.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
