/*
 * Builds a report page of item movement documents (stock-in, issue, return and scrap lines) for a
 * date range and optional filters. execute sets up default filter values, lets the search form
 * overwrite them from the request, and passes the resulting row to the local finance search
 * service. The returned data set is shown as scrolling cards on phones or as a paged two-line grid
 * elsewhere. It is then walked once more to total quantity and amount per document type into a
 * toolbar line. escapeHtml guards the hand-built link text and attributes.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@LastModified(name = "李明", date = "2023-10-17")
@Webform(module = "FrmChargeManage", name = "物品进出查询", group = MenuGroupEnum.管理报表)
@Description("查询物品进库、领用、报废、还库明细")
@Permission("acc.report.office")
@Component
@Scope("prototype")
public class FrmChargeInOut extends CustomForm {

    /**
     * The whole page is built inside one try-with-resources block. Both the early error return and
     * the normal return therefore close the memory buffer first.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar();

        UISheetHelp uiSheetHelp = new UISheetHelp(toolbar);
        uiSheetHelp.addLine(Lang.as("查询物品进库、领用、报废、还库明细"));

        // The buffer is keyed by the current user code plus this form's name, so each user gets a
        // separate entry. It is handed to the search form below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeInOut")) {
            page.addScriptCode(writer -> writer.println("clearNearHidden();"));

            // These defaults apply unless readAll overwrites them. The range runs from the first
            // day of the current month to today, so on the 17th it covers the 1st to the 17th. The
            // record cap is 500.
            DataRow head = new DataRow();
            head.setValue("TBDate_From", new FastDate().toMonthBof());
            head.setValue("TBDate_To", new FastDate());
            head.setValue("MaxRecord_", 500);

            var form = new VuiForm(page.getContent());
            form.action("FrmChargeInOut");
            form.dataRow(head);
            form.buffer(buff);
            // display is computed once and reused by every optional filter block. Phones hide
            // those filters by default; other clients use the selectable display.
            final int display;
            if (getClient().isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                // The template id is the class simple name plus a suffix, giving
                // FrmChargeInOut_execute_phone here and FrmChargeInOut_execute on other clients.
                form.templateId(FrmChargeInOut.class.getSimpleName() + "_execute_phone");
            } else {
                // 电脑、平板网页
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(FrmChargeInOut.class.getSimpleName() + "_execute");
            }
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // The date range is the only required filter and is fixed on the form, so it stays
            // visible even when the other filters are hidden.
            form.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("部门查询"), "DeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(style.getCodeName(Lang.as("保管人员"), "HCode_", "showWorker")).display(display);
            // The empty key stands for all categories. The four codes are the TB_ values that the
            // link templates and the totals loop below read back.
            form.addBlock(style.getString(Lang.as("单据类别"), "TB_")
                    .toMap("", Lang.as("所有类别"))
                    .toMap("AU", Lang.as("AU.进库单"))
                    .toMap("BU", Lang.as("BU.领用单"))
                    .toMap("AT", Lang.as("AT.还库单"))
                    .toMap("BL", Lang.as("BL.报废单"))).display(display);

            form.addBlock(style.getString(Lang.as("仓别"), "CWCode_").dialog(DialogConfig.showPartStockDialog())).display(display);

            // readAll runs after every block is added, so request values are read into the fields
            // defined above. The resulting dataRow is what the service call receives next.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");

            // On failure only the service message is shown. The page is returned without any list
            // or totals.
            ServiceSign smart = FinanceServices.SvrChargeInOut.search.callLocal(this, form.dataRow());
            if (smart.isFail()) {
                page.setMessage(smart.dataOut().message());
                return page;
            }

            // 数据明细
            DataSet ds = smart.dataOut();

            // The phone branch renders each row as a card. ScrollMutiPage loads 50 rows per page.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(page.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);
                ScrollMutiPage items = new ScrollMutiPage();
                items.setPageSize(50);
                chunk.setPage(items);

                var chunkStyle = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                var block2 = new VuiBlock310101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The supplier runs while a card is rendered, so ds.getString reads whichever row
                // the chunk is on at that time. Name and spec are joined by a comma, escaped, and
                // linked to the usage history for that ware code.
                block2.slot1(style2.getCustomString("", "Desc_", () -> {
                    UIUrl url = new UIUrl()
                            .setText(escapeHtml(ds.getString("WareName_") + "," + ds.getString("WareSpec_")));
                    url.setSite("FrmChargeInfo.useHistory")
                            .putParam("wareCode", ds.getString("WareCode_"));
                    return url.toString();
                }));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> {
                    var tb = ds.getString("TB_");
                    var tbNo = ds.getString("TBNo_");
                    // The link text is the document number, a dash and the line number, e.g.
                    // AU001-3. The target page name is built from TB_, so a BU row opens
                    // FrmChargeTranBU.modify.
                    UIUrl url = new UIUrl().setText(escapeHtml(tbNo) + "-" + ds.getInt("It_"));
                    url.setSite(String.format("FrmChargeTran%s.modify", tb)).putParam("tbNo", tbNo);
                    return url.toString();
                }));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getString(Lang.as("日期"), "TBDate_"));
                block4.slot1(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                block4.slot2(chunkStyle.getString(Lang.as("部门"), "DeptName_"));

                var block5 = new VuiBlock3201(chunk);
                block5.slot0(chunkStyle.getString(Lang.as("类型"), "TypeName"));
                block5.slot1(chunkStyle.getString(Lang.as("数量"), "Num_"));
                block5.slot2(chunkStyle.getString(Lang.as("金额"), "Amount_"));

                var blcok6 = new VuiBlock2201(chunk);
                blcok6.slot0(chunkStyle.getString(Lang.as("仓别"), "CWCode_"));
                blcok6.slot1(chunkStyle.getString(Lang.as("保管人员"), "HName_"));
                // The ratio makes the keeper column twice as wide as the warehouse column.
                blcok6.ratio(1, 2);
            } else {
                // The desktop branch uses a grid with flip paging. Its first line holds the main
                // columns and a second line holds the remark.
                DataGrid grid = new DataGrid(page.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(ds);
                new ItField(grid);
                // 第一行
                var code = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
                code.createText((ds2, html) -> {
                    var tb = ds2.getString("TB_");
                    var tbNo = ds2.getString("TBNo_");
                    // Both type and number are escaped because they land inside the href attribute
                    // as well as in the link text.
                    html.println("<a href=\"FrmChargeTran%s.modify?tbNo=%s\">%s-%s</a>", escapeHtml(tb), escapeHtml(tbNo),
                            escapeHtml(tbNo), ds2.getInt("It_"));
                });
                new DateField(grid, Lang.as("日期"), "TBDate_");
                new StringField(grid, Lang.as("保管人员"), "HName_", 3);
                var desc = new StringField(grid, Lang.as("名称"), "Desc_", 8);
                // An empty short name keeps this column's caption out of the narrow layout. The
                // text is the same escaped name,spec pair that the phone card shows.
                desc.setShortName("").createText((ds2, html) -> html.print(escapeHtml(ds2.getString("WareName_") + "," + ds2.getString("WareSpec_"))));
                desc.createUrl((ds2, url) -> {
                    url.setSite("FrmChargeInfo.useHistory");
                    url.putParam("wareCode", ds2.getString("WareCode_"));
                    url.setTarget("_blank");
                });
                var unit = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                unit.setAlign("center");
                new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                new StringField(grid, Lang.as("部门"), "DeptName_", 5);

                new StringField(grid, Lang.as("类型"), "TypeName", 3);
                new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 3);

                var line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_", 12);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Before each record is output, its remark line is hidden when Remark_ equals the
                // empty string.
                grid.setBeforeOutput(line2 -> {
                    var remark = line2.dataSet().getString("Remark_");
                    line2.setVisible(!"".equals(remark));
                });
            }

            // These accumulate per-type totals over the full result set, not only the rows on the
            // visible page.
            double totalInNum = 0.0;
            double totalInAmount = 0.0;
            double totalOutNum = 0.0;
            double totalOutAmount = 0.0;
            double totalBLNum = 0.0;
            double totalBLAmount = 0.0;
            double totalReNum = 0.0;
            double totalReAmount = 0.0;

            // first() resets the cursor to the start and fetch then visits each row once. Without
            // the reset, any rows already passed would be left out of the totals.
            ds.first();
            while (ds.fetch()) {
                // Rows are bucketed by TB_. AU counts as in, BU as out, BL as scrap, and every
                // other value, including AT, counts as return. For example, AU 10/100, BU 3/30 and
                // AT 1/10 give in 10/100, out 3/30, scrap 0/0 and return 1/10.
                if (TBType.AU.name().equals(ds.getString("TB_"))) {
                    totalInNum += ds.getDouble("Num_");
                    totalInAmount += ds.getDouble("Amount_");
                } else if (TBType.BU.name().equals(ds.getString("TB_"))) {
                    totalOutNum += ds.getDouble("Num_");
                    totalOutAmount += ds.getDouble("Amount_");
                } else if (TBType.BL.name().equals(ds.getString("TB_"))) {
                    totalBLNum += ds.getDouble("Num_");
                    totalBLAmount += ds.getDouble("Amount_");
                } else {
                    totalReNum += ds.getDouble("Num_");
                    totalReAmount += ds.getDouble("Amount_");
                }
            }

            // The totals go into a caption line on the toolbar, shown as eight quantity and amount
            // pairs.
            var sliceBar = new UISheetLine(toolbar);
            sliceBar.setCaption(Lang.as("数据合计"));
            new StrongItem(sliceBar).setName(Lang.as("进库数量")).setValue(totalInNum);
            new StrongItem(sliceBar).setName(Lang.as("进库金额")).setValue(totalInAmount);
            new StrongItem(sliceBar).setName(Lang.as("出库数量")).setValue(totalOutNum);
            new StrongItem(sliceBar).setName(Lang.as("出库金额")).setValue(totalOutAmount);
            new StrongItem(sliceBar).setName(Lang.as("报废数量")).setValue(totalBLNum);
            new StrongItem(sliceBar).setName(Lang.as("报废金额")).setValue(totalBLAmount);
            new StrongItem(sliceBar).setName(Lang.as("还库数量")).setValue(totalReNum);
            new StrongItem(sliceBar).setName(Lang.as("还库金额")).setValue(totalReAmount);
        }
        return page;
    }

    @Override
    public String _call(String func) throws Exception {
        // No functions of its own are dispatched here; every call goes to the default handler.
        return super.callDefault(func);
    }

    /**
     * Returns "" for null. It escapes &, <, >, " and ', so the result can go into both element
     * text and quoted attributes. For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The builder starts at the input length and grows only when an entity replaces a
        // character.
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
