/*
 * Shows a date-ordered list of accounting journal entries. execute fills a row with default
 * filters, builds a search form over it, lets the request overwrite those values, then passes the
 * same row to searchAccEntry. The result is drawn as scrolling cards on phones or as a paged grid
 * otherwise, with debit and credit totals in the toolbar. One per-user MemoryBuffer is shared by
 * the search form and by getTBName, which caches document-type display names in it as JSON. If
 * either finance service call fails, the page returns early showing only that service's message.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "会计分录序时簿", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmAccEntry extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会计分录序时簿"));
        // The try-with-resources closes the buffer on every exit, including both early returns
        // after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccEntry")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 打开表单时默认的值
            DataRow current = new DataRow();
            // Both ends of the date range start at today, so a first query with no request values
            // covers a single day. Status_ "-2" and MaxRecord_ 500 reach searchAccEntry unchanged
            // unless the request overrides them.
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            current.setValue("MaxRecord_", 500);

            // 查询条件定义
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(current).strict(false);
            // Phones keep the ordinal of 默认隐藏 and PCs switch to 选择显示. The value is applied to the
            // optional user and document-type blocks, while the date range is always given display
            // 0.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 手机查询条件定义UI模板
            search.templateId(FrmAccEntry.class.getSimpleName() + "execute_search");
            if (!this.isPhone()) {
                // PC查询条件UI模板
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action(FrmAccEntry.class.getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();
            // The voucher-number field is wrapped in the custom search button block rather than
            // added as a plain input.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("凭证单号"), "TBNo_")));
            // The range is required, and the pattern only accepts four-digit-year dates in
            // yyyy-MM-dd form.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(0);
            // The document-maker filter appears only when the ShowAllCus option is on for this
            // user.
            if (ShowAllCus.isOn(this))
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            FormStringField tbMap = style.getString(Lang.as("单别"), "TB_");
            // "*" is mapped before the service-provided types, so the all-types choice comes first
            // in the list.
            tbMap.toMap("*", Lang.as("全部单别"));
            {
                // download_AccTB supplies the document types offered in the dropdown. It runs
                // before the entry search, so its failure stops the page before any entries are
                // queried.
                ServiceSign svr = FinanceServices.TAppAccBook.download_AccTB.callLocal(this);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // The block is added before its map is filled; the loop below keeps mutating the
                // same tbMap object.
                search.addBlock(tbMap).display(display);
                DataSet tbType = svr.dataOut();
                // Rewinding to the first row lets the fetch loop visit each type row once. Each
                // code is labelled through getTBName, which falls back to the bare code when no
                // name is known.
                tbType.first();
                while (tbType.fetch())
                    tbMap.toMap(tbType.getString("TB_"), getTBName(buff, tbType.getString("TB_")));
            }
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_").toMap(TBStatusEnum.statusMap));
            search.loadConfig(this);
            // This must precede searchAccEntry, because the query receives the same current row
            // that readAll writes the submitted values into.
            search.readAll(getRequest(), "submit");  // 初始化用户查询条件

            // The current row, now holding defaults plus request values, is the only input sent to
            // the entry search.
            ServiceSign svr = FinanceServices.TAppAccBook.searchAccEntry.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phones load entries 50 rows at a time through scrolling pagination.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style1.getIt());
                // The lambda reads TBNo_ from dataOut's current record as each card renders,
                // appending "-1" for the tbNo parameter, exactly as the PC grid link does.
                block11.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                    return url.getUrl();
                }));
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(style1.getString(Lang.as("凭证日期"), "TBDate_"));
                block2.slot1(style1.getString(Lang.as("会计期间"), "YearMonth_"));
                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(style1.getString(Lang.as("摘要"), "Desc_"));
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                // This block overrides the default template with overflow: auto, so a long account
                // code or name stays inside its line item instead of spilling out.
                block4.cpu(new SsrBlock("<li role='UISsrBlock2201' style=\"overflow: auto;\">\n"
                        + "    ${callback(slot0)}\n"
                        + "    ${callback(slot1)}\n"
                        + "</li>\n"));
                block4.slot0(style1.getString(Lang.as("科目代码"), "AccCode_"));
                block4.slot1(style1.getString(Lang.as("科目名称"), "Name_"));
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(style1.getString(Lang.as("借方金额"), "DrAmount_"));
                block5.slot1(style1.getString(Lang.as("贷方金额"), "CrAmount_"));
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style1.getRowString(Lang.as("制单人"), "AppName"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                // On PC the grid pages with flip navigation instead of scrolling.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("凭证日期"), "TBDate_");
                col1.setWidth(7);
                StringField col2 = new StringField(grid, Lang.as("会计期间"), "YearMonth_", 5);
                col2.setAlign("center");
                TBNoFieldNew col3 = new TBNoFieldNew(grid, Lang.as("凭证单号"), "TBNo_", "Status_");
                col3.setWidth(9);
                col3.setAlign("center");
                // The link target and tbNo format match the phone card link, so both layouts open
                // the same modify page.
                col3.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", record.getString("TBNo_") + "-1");
                });
                // 摘要
                new StringField(grid, Lang.as("摘要"), "Desc_", 9);
                // 科目代码
                new StringField(grid, Lang.as("科目代码"), "AccCode_", 5);
                // 科目名称
                new StringField(grid, Lang.as("科目名称"), "Name_", 9);
                // 借方金额
                AbstractField col7 = new StringField(grid, Lang.as("借方金额"), "DrAmount_", 3);
                // Both amount columns are right-aligned so figures line up by digit.
                col7.setAlign("right");
                // 贷方金额
                AbstractField col8 = new StringField(grid, Lang.as("贷方金额"), "CrAmount_", 3);
                col8.setAlign("right");
                // 制单人
                AbstractField col9 = new StringField(grid, Lang.as("制单人"), "AppName", 5);
                col9.setAlign("center");

            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            { // 数据合计
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // Totals come from the result head's DrSum_ and CrSum_ rather than being summed
                // from rows here, so they do not depend on which page is shown.
                new StrongItem(new UIComponent(section2)).setName(Lang.as("借方金额合计")).setValue(dataOut.head().getDouble("DrSum_"));
                new StrongItem(new UIComponent(section2)).setName(Lang.as("贷方金额合计")).setValue(dataOut.head().getDouble("CrSum_"));
            }
            return jspPage;
        }
    }

    /**
     * getTBName builds the type-to-name map once per buffer and reads it back from JSON on later
     * calls. For example, a TBOptions row with TB_ "AB" and Name_ "X" is stored as "AB (X)".
     */
    private String getTBName(MemoryBuffer buff, String value) {
        // 单别对应的名称
        Map<String, String> tbNameMap = JsonTool.fromJson(buff.getString("tbNameMap"), HashMap.class,
                String.class, String.class);
        // A null from fromJson means the buffer holds no usable map, so the map is rebuilt from
        // TBOptions.
        if (tbNameMap == null) {
            tbNameMap = new HashMap<>();
            ServiceSign svr = AdminServices.TAppTBOptions.Search.callLocal(this);
            // If the search fails the map is still built from the two fixed entries and cached, so
            // later calls with this buffer do not retry the service.
            if (svr.isOk()) {
                DataSet dataOut = svr.dataOut();
                dataOut.first();
                while (dataOut.fetch()) {
                    tbNameMap.put(dataOut.getString("TB_"), String.format("%s (%s)",
                            dataOut.getString("TB_"), dataOut.getString("Name_")));
                }
            }
            // AC and AA are put after the service rows, so these localized labels replace any
            // service-provided names for those codes.
            tbNameMap.put(TBType.AC.name(), Lang.as("AC (会计凭证)"));
            tbNameMap.put(TBType.AA.name(), Lang.as("AA (进货单)"));
            // The map is cached as JSON under tbNameMap, so the next lookup within the same
            // dropdown loop skips the service call.
            buff.setValue("tbNameMap", JsonTool.toJson(tbNameMap));
        }
        String name = tbNameMap.get(value);
        // Unknown codes are returned unchanged, so the dropdown shows the raw code rather than an
        // empty label.
        return name != null ? name : value;
    }

    // 调用默认业务方法
    public String _call(String funcId) throws Exception {
        // Any requested function id is handed to the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
