/*
 * Builds an accounts-payable report of purchase invoices per supplier over a year-month range,
 * plus three drill-down pages for its amount columns. execute seeds a search form with the current
 * year-month, merges in request values, and calls the finance search service. It shows the result
 * rows either as a scrolling mobile list or as a paged desktop grid, and puts totals of four
 * amount columns in the toolbar. On the desktop grid, three amount cells link to addDetail,
 * finishDetail and endDetail, passing ymFrom, ymTo and supCode. Each detail page reads those three
 * values back, turns the month range into a first-day-to-last-day date range, calls its matching
 * service and totals its own rows.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIUrl;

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
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * 应付管理 - 进项发票汇总表
 */
@Webform(module = "FrmAPManage", name = "进项发票汇总表", group = MenuGroupEnum.管理报表)
@Scope("prototype")
@Component
@Permission("acc.ap.manage")
@LastModified(main = "王五", name = "赵六", date = "2024-03-26")
public class FrmCheckCPInvoice extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("用于统计上月待开发票，本期增加进项，本期已开发票，本期未开合计金额。"));

        // The buffer is keyed by the user code and this form's name, so each user's search state
        // is kept apart from other forms. Try-with-resources closes it both on the normal path and
        // on the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice")) {
            DataRow current = new DataRow();
            // Both ends default to the same current year-month, so a first visit with no submitted
            // values covers a single month.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice");
            search.buffer(buff);
            search.dataRow(current);
            // On phones the supplier filter keeps the default-hidden display mode and the mobile
            // template id. Any other client switches to the selectable display mode and the "_pc"
            // template. The resulting display value is applied only to the supplier field added
            // below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("searchText_")
                    .autofocus(true));
            // The pattern accepts exactly six digits, four for the year and then two for the month
            // (YYYYMM). Required plus fixed keeps both range fields always present in the form.
            search.addBlock(style.getString(Lang.as("起始年月"), "YMFrom")
                    .dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true))
                    .fixed(search);
            search.addBlock(style.getString(Lang.as("截止年月"), "YMTo")
                    .dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}").required(true))
                    .fixed(search);
            // Supplier picker bound to sup_code_. It uses the supplier dialog and is the only
            // field whose visibility depends on the client type.
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "sup_code_", DialogConfig.showSupDialog()))
                    .display(display);
            search.loadConfig(this);
            // Copies request values into current, using the "submit" parameter as the trigger.
            // This lets the service below see the user's filters instead of the defaults set
            // above. It must come after the blocks are added and before the service call.
            search.readAll(this.getRequest(), "submit");

            // 调用服务查询
            var svr = FinanceServices.SvrCheckCPInvoiceBase.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();
            // Read after readAll, so the drill-down links carry the range that was actually
            // queried. The url lambdas below capture these locals.
            var ymFrom = current.getString("YMFrom");
            var ymTo = current.getString("YMTo");

            // 显示数据
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var scrollMutiPage = new ScrollMutiPage();
                // The mobile list loads 50 rows per scroll step.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style4 = chunk.defaultStyle();

                var block11 = new VuiBlock310101(chunk);
                block11.slot0(style4.getIt());
                // The lambda runs while each row is rendered and reads obj_code_ from dataOut's
                // current row. This way every row links to its own supplier's page rather than to
                // a fixed one.
                block11.slot1(style4.getRowString(Lang.as("厂商简称"), "ShortName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock3201(chunk);
                // The mobile card shows the four amounts but has no drill-down links; only the
                // desktop grid links to the detail pages.
                block21.slot0(style4.getNumber(Lang.as("上月待开金额"), "init_amount_"));
                block21.slot1(style4.getNumber(Lang.as("本期增加金额"), "add_amount_"));
                block21.slot2(style4.getString(Lang.as("本期已开金额"), "finish_amount_"));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(style4.getString(Lang.as("本期未开金额"), "end_amount_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                // The template id is the simple class name joined directly to "execute_grid"; it
                // selects the stored column layout that loadConfig applies.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();

                grid.addBlock(style2.getIt());
                // The width argument 4 sets the column size. The link again takes obj_code_ from
                // the row being rendered.
                grid.addBlock(style2.getString(Lang.as("厂商简称"), "ShortName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDouble(Lang.as("上月待开金额"), "init_amount_")
                        .align(AlginEnum.right));
                // Links to addDetail with the queried range and the row's supplier code. addDetail
                // reads ymFrom, ymTo and supCode back from the request or its buffer.
                grid.addBlock(style2.getDouble(Lang.as("本期增加金额"), "add_amount_")
                        .align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCPInvoice.addDetail");
                    url.putParam("ymFrom", ymFrom);
                    url.putParam("ymTo", ymTo);
                    url.putParam("supCode", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                // Same three parameters, sent to the finishDetail page for this row's supplier.
                grid.addBlock(style2.getDouble(Lang.as("本期已开金额"), "finish_amount_")
                        .align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCPInvoice.finishDetail");
                    url.putParam("ymFrom", ymFrom);
                    url.putParam("ymTo", ymTo);
                    url.putParam("supCode", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                // Same three parameters, sent to the endDetail page for this row's supplier.
                grid.addBlock(style2.getDouble(Lang.as("本期未开金额"), "end_amount_")
                        .align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCPInvoice.endDetail");
                    url.putParam("ymFrom", ymFrom);
                    url.putParam("ymTo", ymTo);
                    url.putParam("supCode", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));

                grid.loadConfig(this);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Toolbar link to a recalculation page for this summary, shown for both layouts and
            // also when dataOut is empty.
            section2.addUrl().setName(Lang.as("回算进项发票汇总表")).setSite("TWebSysDataCheck.calCPIV");

            // Sums each listed column over the rows of dataOut. For example, two rows with
            // init_amount_ 100 and 50 give a 待开金额 total of 150. With no rows, the totals read as
            // zero.
            var sr = new SumRecord(dataOut);
            sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();

            var section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // Each StrongItem shows one summed column. The order matches the columns: pending last
            // month, added, invoiced, still open.
            new StrongItem(section1).setName(Lang.as("待开金额")).setValue(sr.getDouble("init_amount_"));
            new StrongItem(section1).setName(Lang.as("增加金额")).setValue(sr.getDouble("add_amount_"));
            new StrongItem(section1).setName(Lang.as("已开金额")).setValue(sr.getDouble("finish_amount_"));
            new StrongItem(section1).setName(Lang.as("未开金额")).setValue(sr.getDouble("end_amount_"));
        }

        return jspPage;
    }

    /**
     * Drill-down for the added amount of one supplier. It is reached from the add_amount_ link in
     * execute.
     */
    public IPage addDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // A separate buffer key from execute, so this page's date filters are stored apart from
        // the summary's year-month filters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice.addDetail")) {
            // getValue takes each parameter from the request or, when it is absent, from the
            // buffer. A resubmit of this page's own form, which does not repeat the link
            // parameters, can still find the supplier and range.
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String supCode = jspPage.getValue(buff, "supCode");

            // A batch lookup of supplier entities, used once to turn supCode into a display name.
            BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);

            DataRow current = new DataRow();
            // Widens the month range to whole days. toMonthBof gives the first day of the start
            // month, and toMonthEof gives the last day of the end month. For the same month at
            // both ends, this spans exactly that month.
            current.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("sup_code_", supCode);
            // Fills the display name for the supplier code from the supplier's short name. The
            // form has no supplier field, so the supplier stays fixed to the one passed in by the
            // link.
            current.setValue("sup_code__name", supBatch.getOrDefault(d -> d.getShortName_(), supCode));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice.addDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCPInvoice.class.getSimpleName() + "_addDetail");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            // Date fields accept yyyy-MM-dd, e.g. four, two and two digits separated by hyphens.
            // Users can narrow or widen the date range here but cannot change the supplier.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.loadConfig(this);
            // Request values override the derived dates, so a submitted date range replaces the
            // month bounds computed above.
            search.readAll(this.getRequest(), "submit");

            // 调用服务查询
            var svr = FinanceServices.SvrCheckCPInvoiceBase.addDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // 显示数据
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style4 = chunk.defaultStyle();

                var block11 = new VuiBlock310101(chunk);
                block11.slot0(style4.getIt());
                // The document number opens the statement bill edit page for the row being
                // rendered.
                block11.slot1(style4.getString(Lang.as("对账单号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(style4.getString(Lang.as("单据日期"), "TBDate_"));
                block21.slot1(style4.getNumber(Lang.as("对账金额"), "Amount_"));
                // The target page depends on each row's SrcTB_. TBType.of maps it to a document
                // type, TBLinkField.buildUrl sets the matching page, and then the row's SrcNo_ is
                // added as tbNo.
                block21.slot2(style4.getString(Lang.as("业务单号"), "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBType tb = TBType.of(dataOut.getString("SrcTB_"));
                    TBLinkField.buildUrl(url, tb);
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                // Shares the "detail_grid" template id with finishDetail and endDetail, so all
                // three desktop detail grids use the same stored layout key.
                grid.templateId(this.getClass().getSimpleName() + "detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();

                grid.addBlock(style2.getIt());
                grid.addBlock(style2.getString(Lang.as("对账单号"), "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate(Lang.as("单据日期"), "TBDate_"));
                grid.addBlock(style2.getString(Lang.as("业务单号"), "SrcNo_", 6).url(() -> {
                    UIUrl url = new UIUrl();
                    TBType tb = TBType.of(dataOut.getString("SrcTB_"));
                    TBLinkField.buildUrl(url, tb);
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
                grid.addBlock(style2.getDouble(Lang.as("对账金额"), "Amount_")
                        .align(AlginEnum.right));
                grid.loadConfig(this);
            }
            // Only Amount_ is totalled, across the rows returned for this supplier and date range.
            var sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();
            var section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(sr.getDouble("Amount_"));
        }
        return jspPage;
    }

    /**
     * Drill-down for invoiced amounts. It uses the same parameter handling, buffer pattern and
     * date widening as addDetail, but calls the finishDetail service and lists invoice batches.
     */
    public IPage finishDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Its own buffer key keeps these filters separate from the other detail pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice.finishDetail")) {
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String supCode = jspPage.getValue(buff, "supCode");

            BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);

            DataRow current = new DataRow();
            // Same conversion as in addDetail: first day of the start month to last day of the end
            // month.
            current.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("sup_code_", supCode);
            current.setValue("sup_code__name", supBatch.getOrDefault(d -> d.getShortName_(), supCode));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice.finishDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCPInvoice.class.getSimpleName() + "_finishDetail");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 调用服务查询
            var svr = FinanceServices.SvrCheckCPInvoiceBase.finishDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // 显示数据
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style4 = chunk.defaultStyle();

                // A second chunk style whose custom string renders the business-number link
                // through a supplier function instead of a url lambda.
                var style5 = new SsrChunkStyleCommon();

                var block11 = new VuiBlock310101(chunk);
                block11.slot0(style4.getIt());
                // The invoice batch number opens the purchase invoice edit page, unlike the other
                // detail pages, which open statement bills.
                block11.slot1(style4.getString(Lang.as("发票批号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(style4.getString(Lang.as("单据日期"), "TBDate_"));
                block21.slot1(style4.getNumber(Lang.as("发票金额"), "Amount_"));
                // CRNo_ holds the related statement bill number, so it links to the same edit page
                // that TBNo_ uses on the other detail pages.
                block21.slot2(style4.getString(Lang.as("对账单号"), "CRNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("CRNo_"));
                    return url.getUrl();
                }));

                var block3 = new VuiBlock3201(chunk);
                block3.slot1(style5.getCustomString(Lang.as("业务单号"), "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                // Common grid style, needed only for getCustomString with a width argument, which
                // the default style is not used for here.
                var style3 = new SsrGridStyleCommon();

                grid.addBlock(style2.getIt());
                grid.addBlock(style2.getString(Lang.as("发票批号"), "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate(Lang.as("单据日期"), "TBDate_"));
                grid.addBlock(style2.getString(Lang.as("对账单号"), "CRNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("CRNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style3.getCustomString(Lang.as("业务单号"), "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_"), 6));
                grid.addBlock(style2.getDouble(Lang.as("发票金额"), "Amount_")
                        .align(AlginEnum.right));
                grid.loadConfig(this);
            }

            // The total is of invoice Amount_ only, summed over the returned rows.
            var sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();
            var section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("发票金额")).setValue(sr.getDouble("Amount_"));
        }
        return jspPage;
    }

    /**
     * Drill-down for amounts still not invoiced. It uses the same parameter handling, buffer
     * pattern and date widening as addDetail, and calls the endDetail service. Each row shows the
     * bill amount, tax, invoiced part and not-invoiced part.
     */
    public IPage endDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Its own buffer key keeps this page's dates apart from the other two detail pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice.endDetail")) {
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String supCode = jspPage.getValue(buff, "supCode");

            BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);

            DataRow current = new DataRow();
            // First day of the start month to last day of the end month, as in the other detail
            // pages.
            current.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("sup_code_", supCode);
            current.setValue("sup_code__name", supBatch.getOrDefault(d -> d.getShortName_(), supCode));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice.endDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCPInvoice.class.getSimpleName() + "_endDetail");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 调用服务查询
            var svr = FinanceServices.SvrCheckCPInvoiceBase.endDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // 显示数据
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style4 = chunk.defaultStyle();

                var block11 = new VuiBlock310101(chunk);
                block11.slot0(style4.getIt());
                block11.slot1(style4.getString(Lang.as("对账单号"), "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(style4.getString(Lang.as("单据日期"), "TBDate_"));
                block21.slot1(style4.getNumber(Lang.as("对账金额"), "Amount_"));
                // Tax amount, shown on the phone card next to the bill amount.
                block21.slot2(style4.getNumber(Lang.as("税额"), "TaxAmount_"));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(style4.getNumber(Lang.as("已开票金额"), "IVAmount_"));
                block3.slot1(style4.getNumber(Lang.as("未开票金额"), "NotIVAmount_"));
                // The source-document link works the same as in addDetail: the target depends on
                // the row's SrcTB_ and the number comes from SrcNo_.
                block3.slot2(style4.getString(Lang.as("业务单号"), "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBType tb = TBType.of(dataOut.getString("SrcTB_"));
                    TBLinkField.buildUrl(url, tb);
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();

                grid.addBlock(style2.getIt());
                grid.addBlock(style2.getString(Lang.as("对账单号"), "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate(Lang.as("单据日期"), "TBDate_"));
                grid.addBlock(style2.getDouble(Lang.as("对账金额"), "Amount_")
                        .align(AlginEnum.right));
                // The three extra amount columns are right-aligned like Amount_ and have no links.
                grid.addBlock(style2.getDouble(Lang.as("税额"), "TaxAmount_")
                        .align(AlginEnum.right));
                grid.addBlock(style2.getDouble(Lang.as("已开票金额"), "IVAmount_")
                        .align(AlginEnum.right));
                grid.addBlock(style2.getDouble(Lang.as("未开票金额"), "NotIVAmount_")
                        .align(AlginEnum.right));
                grid.addBlock(style2.getString(Lang.as("业务单号"), "SrcNo_", 6).url(() -> {
                    UIUrl url = new UIUrl();
                    TBType tb = TBType.of(dataOut.getString("SrcTB_"));
                    TBLinkField.buildUrl(url, tb);
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
                grid.loadConfig(this);
            }
            // Sums four row columns. The opening balance below is not among them because it is a
            // single value, not a per-row one.
            var sr = new SumRecord(dataOut);
            sr.addField("Amount_", "TaxAmount_", "IVAmount_", "NotIVAmount_").run();

            var section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            // Taken from the dataset head rather than summed from rows, so the service must supply
            // InitNotIVAmount_ there. For example, an opening uninvoiced balance of 200 shows as
            // 200 however many rows are listed.
            new StrongItem(section1).setName(Lang.as("期初未票")).setValue(dataOut.head().getDouble("InitNotIVAmount_"));
            // The remaining four totals follow the same order as the summed fields, so each
            // caption matches its column.
            new StrongItem(section1).setName(Lang.as("对账金额")).setValue(sr.getDouble("Amount_"));
            new StrongItem(section1).setName(Lang.as("税额")).setValue(sr.getDouble("TaxAmount_"));
            new StrongItem(section1).setName(Lang.as("已开票金额")).setValue(sr.getDouble("IVAmount_"));
            new StrongItem(section1).setName(Lang.as("未开票金额")).setValue(sr.getDouble("NotIVAmount_"));
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
