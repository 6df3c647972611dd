/*
 * Builds a page that compares, part by part, upstream sales quantities with what a linked
 * downstream customer took in, plus two drill-down pages that list the document lines behind each
 * side. execute reads a date range and a customer from a search form and calls the finance summary
 * service with Type_ 1. It renders the rows as phone blocks or a desktop grid, with column totals
 * in the toolbar. The search values sit in a per-user memory buffer keyed "TSchSupOutDeal", which
 * getSupOutDetail and getCusInDetail reopen and forward whole to their detail services, so the
 * detail filters come from the last search. getPatInfo supplies the part description shown above
 * each detail grid.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes Spring build a fresh form object for each lookup, so request state held by
 * CustomForm is not shared between users.
 */
@Component
@Scope("prototype")
@Webform(module = "FrmARManage", name = "与下游进货对账", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
public class TSchCusInDeal extends CustomForm {

    /**
     * The search form, then the summary service call, then either the phone or the desktop layout
     * over the same dataOut, and finally the totals in the toolbar, all inside one buffer scope so
     * the form can read and write the buffered filters.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请先选择已经建立互联关系的客户，在进行对账查询！"));

        // The buffer key is shared with both detail methods, which copy every field stored here
        // into their service requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSupOutDeal")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults to the whole current month, for example from the 1st to the 30th of a
            // 30-day month, until the user submits other dates.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // Binding to buff ties the form values to the same buffer the detail pages later read
            // their filters from.
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("TSchCusInDeal");
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Desktop clients get their own template id; phones keep the plain "_execute_search"
            // one.
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}"))
            );
            search.addBlock(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog())
            ).display(0);
            search.loadConfig(this);
            // Reads request values only for the "submit" action, so the first visit runs with the
            // month defaults or the buffered values.
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Type_ 1 is also set by both detail methods, so summary and details query the same
            // kind of record.
            headIn.setValue("Type_", 1);
            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getSupCusOutInTotal.callLocal(this, headIn);
            // On failure only the message is shown; no grid and no totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Here the layout is chosen with getClient().isPhone(), while the template choice
            // above used isPhone().
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "PartCode_").hideTitle());

                var block11 = new VuiBlock2101(chunk);
                // The URL supplier reads PartCode_ from whichever dataOut record is current when
                // the link is built, which ties the link to the row being rendered.
                block11.slot0(blockStyle.getRowNumber(Lang.as("上游销货"), "OutNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchCusInDeal.getSupOutDetail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));
                // The downstream link carries both partCode and cusPart, because getCusInDetail
                // rejects the request if either is empty.
                block11.slot1(blockStyle.getRowNumber(Lang.as("下游进货"), "InNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchCusInDeal.getCusInDetail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    url.putParam("cusPart", dataOut.getString("CusPart_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber(Lang.as("差异数量"), "DiffNum_"));
                block2.slot1(blockStyle.getRowString(Lang.as("单位 "), "Unit_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                new StringField(grid, Lang.as("单位 "), "Unit_", 3);
                var col3 = new DoubleField(grid, Lang.as("上游销货"), "OutNum_", 4);
                // On desktop the link is built from the record passed in for each row, not from
                // the dataset cursor.
                col3.createUrl((record, url) -> {
                    url.setSite("TSchCusInDeal.getSupOutDetail");
                    url.putParam("partCode", record.getString("PartCode_"));
                });
                var col4 = new DoubleField(grid, Lang.as("下游进货"), "InNum_", 4);
                col4.createUrl((record, url) -> {
                    url.setSite("TSchCusInDeal.getCusInDetail");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("cusPart", record.getString("CusPart_"));
                });
                new DoubleField(grid, Lang.as("差异数量"), "DiffNum_", 4);
            }

            // 合计
            dataOut.first();
            // The cursor is reset first, and the three quantity columns are then summed over every
            // row of dataOut; an empty result gives zero totals.
            var sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "InNum_", "DiffNum_");
            sum.run();
            // The totals go into the toolbar, not the grid, so they show the same way on phone and
            // on desktop.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("上游销货")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName(Lang.as("下游进货")).setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName(Lang.as("差异数量")).setValue(sum.getDouble("DiffNum_"));
        }
        return jspPage;
    }

    //上游销货明细
    public IPage getSupOutDetail() throws WorkingException, PartNotFindException {
        // Lists the upstream sales lines for one part, filtered by the values the summary page
        // left in the shared buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("上游销货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSupOutDeal")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            // partCode comes from the link built in execute and is read through the page together
            // with the buffer.
            String partCode = jspPage.getValue(buff, "partCode");
            // An empty part code stops here with a message, before any service call.
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("上游商品编号不允许为空！"));
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("Type_", 1);
            headIn.setValue("PartCode_", partCode);
            // The buffered fields are copied after Type_ and PartCode_ are set, so a buffered
            // field of the same name replaces them. The date range and customer code reach the
            // service this way.
            var files = buff.getRecord().fields();
            for (String key : files.names()) {
                headIn.setValue(key, buff.getValue(key));
            }
            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getSupOutDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 4);
            StringField col10 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            // On phones the ten columns are grouped into six stacked lines; on desktop the grid
            // keeps its default one-column-per-field layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            // 合计
            dataOut.first();
            // Only quantity and amount are totalled; the price, discount and free-item columns are
            // not summed.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // getPatInfo can throw; the exception leaves this method after try-with-resources
            // closes the buffer, and no page is returned.
            section1.addLine(Lang.as("品名规格：") + getPatInfo(partCode));
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    //下游进货明细
    public IPage getCusInDetail() throws WorkingException, PartNotFindException {
        // The same grid and totals as getSupOutDetail, but for the downstream customer's incoming
        // lines, so it needs the customer's part code as well.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("下游进货明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSupOutDeal")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("上游商品编号不允许为空！"));
                return jspPage;
            }

            // Both codes are required: the upstream code labels the page and the customer's code
            // filters the query.
            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                jspPage.setMessage(Lang.as("下游商品编号不允许为空！"));
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("Type_", 1);
            // PartCode_ is sent as the customer's own part code, while the description line below
            // still uses the upstream partCode.
            headIn.setValue("PartCode_", cusPart);
            var files = buff.getRecord().fields();
            for (String key : files.names()) {
                headIn.setValue(key, buff.getValue(key));
            }
            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getCusInDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);
            BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 4);
            StringField col10 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            // 合计
            dataOut.first();
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("品名规格：") + getPatInfo(partCode));
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Looks up one part through the stock download service and returns its description, with the
     * spec joined by a full-width comma when there is one.
     */
    private String getPatInfo(String partCode) throws WorkingException, PartNotFindException {
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // Zero rows or more than one row both count as not found, so an ambiguous code fails as
        // well.
        if (dataOut.size() != 1) {
            throw new PartNotFindException(String.format(Lang.as("商品料号【%s】不存在，请您确认！"), partCode));
        }
        String desc = dataOut.getString("Desc_");
        String spec = dataOut.getString("Spec_");
        // For example, Desc_ "Bolt" with Spec_ "M8" gives "Bolt，M8", and an empty spec gives just
        // "Bolt".
        if (!"".equals(spec)) {
            desc += "，" + spec;
        }
        return desc;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Hands the function code to CustomForm's default dispatch, which is how the
        // "TSchCusInDeal.getSupOutDetail" style links reach the public methods.
        return super.callDefault(funcCode);
    }

}
