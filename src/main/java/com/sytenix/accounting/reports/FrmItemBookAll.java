/*
 * Builds the project account balance report: a search form for project, year-month range, account
 * range and whether unposted vouchers count, then SvrItemBookAll.search with the form row, then a
 * result view. On PC the result is a flip-paged grid; on phone it is a scrolling chunk with 50
 * rows per page. Both views show the same eight debit/credit amounts, and both link each account
 * code to FrmItemSubsidiaryLedger with the account, the IsPosting choice and buffKey
 * FrmItemBookAll. The toolbar always has a balance recalculation link, and it gets an Excel export
 * link once the query succeeds.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "项目科目余额表", group = MenuGroupEnum.管理报表)
@Description("项目科目余额查询")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明远", date = "2023-12-06")
public class FrmItemBookAll extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("项目科目余额表"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("项目科目余额表"));

        // The buffer is keyed by user code and form name, and the search form binds to it at the
        // next steps.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmItemBookAll")) {
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // Both ends of the range default to the current year-month, so an unfilled search
            // covers one month; readAll can replace them with submitted values.
            dataIn.setValue("StartYM_", new FastDate().getYearMonth());
            dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            search.action("FrmItemBookAll").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the account range and posting filter blocks are hidden by default. PC
            // switches them to selectable display and uses a separate template id, ending in _pc,
            // for the saved search layout.
            var node = ViewDisplay.默认隐藏.ordinal();

            // 重新加载指定的查询条件
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                node = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getCodeName(Lang.as("项目名称"), "ItemCode_", DialogConfig.accountingItemDialog(), "true")
                    .field("ItemCode_,ItemName_")
            ));
            // The year-month range is forced visible and required on every client, unlike the
            // blocks that use node.
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "StartYM_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDatetime(Lang.as("结束年月"), "EndYM_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName(Lang.as("起始科目"), "StartCode_", "showAccountWindowDialog").field("StartCode_,accountName")).display(node);
            search.addBlock(formStyle.getCodeName(Lang.as("结束科目"), "EndCode_", "showAccountWindowDialog").field("EndCode_,endAccountName")).display(node);
            search.addBlock(formStyle.getBoolean(Lang.as("包含未过账凭证"), "IsPosting")).display(node);
            search.loadConfig(this);
            // 请求参数
            search.readAll(getRequest(), "submit");

            // The recalculation link is added before the query, so it stays on the toolbar even
            // when the query fails.
            var section1 = new UISheetUrl(toolbar);
            var url = section1.addUrl();
            url.setName(Lang.as("项目科目余额回算"));
            url.setSite("TWebSysDataCheck.calItemAcc");
            url.setTarget("TWebSysDataCheck.calItemAcc");

            var svr = FinanceServices.SvrItemBookAll.search.callLocal(this, search.dataRow());
            // On failure the service message is shown on the page and the method returns before
            // the export link or any result view is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The export link carries svr.id() and the export key of this query so that export()
            // works on this result.
            var section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmItemBookAll.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // The PC/phone choice here repeats the isPhone check used for the search layout, so
            // the grid goes with the _pc template and the chunk with the phone one.
            if (!getClient().isPhone()) {
                var grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);
                var accCode = new StringField(grid, Lang.as("科目代码"), "Code_", 4);
                // Each code cell opens the item subsidiary ledger for that row's account.
                // IsPosting is read from the search row, and buffKey names this form's buffer.
                accCode.createUrl((record, url1) -> {
                    url1.setSite("FrmItemSubsidiaryLedger");
                    url1.putParam("Code_", record.getString("Code_"));
                    url1.putParam("Name_", record.getString("Name_"));
                    url1.putParam("IsPosting", search.dataRow().getString("IsPosting"));
                    url1.putParam("buffKey", "FrmItemBookAll");
                    url1.setTarget("FrmObjSubsidiaryLedger");
                });
                new StringField(grid, Lang.as("科目名称"), "Name_", 8);
                // The pattern groups thousands and keeps at most two decimals. For example,
                // 12345.6 shows as 12,345.6 and 1000 as 1,000.
                new DoubleField(grid, Lang.as("期初借方余额"), "InitDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("期初贷方余额"), "InitCrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本期借方余额"), "DrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本期贷方余额"), "CrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本年借方余额"), "DrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本年贷方余额"), "CrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("期末借方余额"), "EndDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("期末贷方余额"), "EndCrAmount_", 6).setFormat("#,##0.##");
            } else {
                var chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone results scroll in pages of 50 rows instead of the grid's flip paging.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();

                // The first row pairs the sequence number with the account name.
                var block0 = new VuiBlock2101(chunk);
                block0.slot0(blockStyle.getIt());
                block0.slot1(blockStyle.getRowString(Lang.as("科目名称"), "Name_"));

                new VuiBlock1101(chunk)
                        .slot0(blockStyle.getRowString(Lang.as("科目代码"), "Code_")
                                .url(() -> {
                                    UrlRecord url1 = new UrlRecord();
                                    url1.setSite("FrmItemSubsidiaryLedger");
                                    // Code_ and Name_ come from dataOut's current row rather than
                                    // a record argument. The link therefore reflects whichever row
                                    // dataOut is positioned on when the lambda runs.
                                    url1.putParam("Code_", dataOut.getString("Code_"));
                                    url1.putParam("Name_", dataOut.getString("Name_"));
                                    url1.putParam("IsPosting", search.dataRow().getString("IsPosting"));
                                    url1.putParam("buffKey", "FrmItemBookAll");
                                    url1.setTarget("FrmObjSubsidiaryLedger");
                                    return url1.getUrl();
                                }));
                // Each following block pairs a debit amount with its credit counterpart, in the
                // same order and format as the PC grid columns.
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getRowNumber(Lang.as("期初借方余额"), "InitDrAmount_").formatStyle("#,##0.##"));
                block1.slot1(blockStyle.getRowNumber(Lang.as("期初贷方余额"), "InitCrAmount_").formatStyle("#,##0.##"));
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber(Lang.as("本期借方余额"), "DrAmount_").formatStyle("#,##0.##"));
                block2.slot1(blockStyle.getRowNumber(Lang.as("本期贷方余额"), "CrAmount_").formatStyle("#,##0.##"));
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("本年借方余额"), "DrAmount2_").formatStyle("#,##0.##"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("本年贷方余额"), "CrAmount2_").formatStyle("#,##0.##"));
                var block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("期末借方余额"), "EndDrAmount_").formatStyle("#,##0.##"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("期末贷方余额"), "EndCrAmount_").formatStyle("#,##0.##"));
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Delegates to ExportExcelQueue with this form's name and the export action name.
        return new ExportExcelQueue(this).export("FrmItemBookAll", "FrmItemBookAll.export");
    }

    @Override
    public String _call(String api) throws Exception {
        // Every API call goes to the default dispatch in CustomForm.
        return super.callDefault(api);
    }
}
