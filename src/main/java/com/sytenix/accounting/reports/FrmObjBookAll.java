/*
 * Builds a balance report by accounting object. A search form takes an object, a required
 * year-month range, an optional account code range and a posting flag, and its values go to the
 * object balance search service. The toolbar carries a link to the object balance recalculation
 * page and, after a successful search, an Excel export link tied to that result. Each row shows
 * opening, period, year and closing debit and credit amounts, as scroll cards on phones or a paged
 * grid elsewhere. Each account code links to the object subsidiary ledger with the posting flag
 * and a buffer key. export serves the export link.
 */
package com.sytenix.accounting.reports;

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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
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
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Permission("acc.data.report2")
@Description("对象科目余额查询")
@Webform(module = "TAcc", name = "对象科目余额表", group = MenuGroupEnum.管理报表)
@LastModified(name = "王五", date = "2023-12-06")
@Component
@Scope("prototype")
public class FrmObjBookAll extends CustomForm {
    /**
     * Rebuilds the page on every request inside one memory buffer scope, and returns early on a
     * service failure.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对象科目余额表"));

        // 指令栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对象科目余额表"));

        // search
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmObjBookAll")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both year-month bounds default to the current month until the submitted form
            // replaces them.
            dataIn.setValue("StartYM_", new FastDate().getYearMonth());
            dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            search.buffer(buff).dataRow(dataIn).strict(false);
            // On phones the account range and posting flag start hidden; on other clients the user
            // may choose to show them. The object and date fields stay forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.action("FrmObjBookAll");
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName(Lang.as("对象名称"), "ObjCode_", "accountingObjDialog", "true")
                            .field("ObjCode_,ObjName_")));
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "StartYM_")
                    .setKind(DatetimeKindEnum.YearMonth).required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDatetime(Lang.as("结束年月"), "EndYM_")
                    .setKind(DatetimeKindEnum.YearMonth).required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // The start and end account pickers each fill their code plus a separate name field,
            // so the two selections do not overwrite each other.
            search.addBlock(formStyle.getCodeName(Lang.as("起始科目"), "StartCode_", "showAccountWindowDialog")
                    .field("StartCode_,accountName")).display(display);
            search.addBlock(formStyle.getCodeName(Lang.as("结束科目"), "EndCode_", "showAccountWindowDialog")
                    .field("EndCode_,endAccountName")).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("包含未过账凭证"), "IsPosting")).display(display);
            // Config load and request reading come after all blocks are added, so the data row
            // passed to the service holds every field.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The recalculation link is added before the service call, so it stays on the toolbar
            // even when the search fails.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("对象科目余额回算"));
            url1.setSite("TWebSysDataCheck.calObjAcc");
            url1.setTarget("TWebSysDataCheck.calObjAcc");

            ServiceSign svr = FinanceServices.SvrObjBookAll.search.callLocal(this, search.dataRow());
            // A failure always shows the message, whether or not the form was submitted. The page
            // is then returned without result rows or an export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // exportExcel
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries this call's service id and export key, so the export request
            // refers to the search that produced the rows on screen.
            section2.addUrl().setSite("FrmObjBookAll.export").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            //小屏显示
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone cards load 50 rows per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("科目名称"), "Name_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The ledger link is built for the current row of dataOut. It passes the account
                // code and name of that row.
                block2.slot0(blockStyle.getRowString(Lang.as("科目代码"), "Code_").url(() -> {
                    UrlRecord url = new UrlRecord();//创建传递参数的对象成员值
                    url.setSite("FrmObjSubsidiaryLedger");//要传递的一个节点信息（Site:类名,Class:具体的类路径）
                    //传递的参数
                    url.putParam("Code_", dataOut.getString("Code_"));
                    url.putParam("Name_", dataOut.getString("Name_"));
                    // The posting flag comes from the search row as read from this request, so the
                    // ledger opens with the same choice the user made here.
                    url.putParam("IsPosting", search.dataRow().getString("IsPosting"));
                    //用于跳转时的数据回填
                    url.putParam("buffKey", "FrmObjBookAll");
                    url.setTarget("FrmObjSubsidiaryLedger");
                    return url.getUrl();//一定要return值(return传递的地址)
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // "#,##0.##" groups thousands and drops trailing zero decimals. For example,
                // 12345.6 shows as "12,345.6" and 100 shows as "100".
                block3.slot0(blockStyle.getRowNumber(Lang.as("期初借方余额"), "InitDrAmount_").formatStyle("#,##0.##"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("期初贷方余额"), "InitCrAmount_").formatStyle("#,##0.##"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("本期借方余额"), "DrAmount_").formatStyle("#,##0.##"));
                block4.slot1(blockStyle.getRowNumber(Lang.as("本期贷方余额"), "CrAmount_").formatStyle("#,##0.##"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber(Lang.as("本年借方余额"), "DrAmount2_").formatStyle("#,##0.##"));
                block5.slot1(blockStyle.getRowNumber(Lang.as("本年贷方余额"), "CrAmount2_").formatStyle("#,##0.##"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(blockStyle.getRowNumber(Lang.as("期末借方余额"), "EndDrAmount_").formatStyle("#,##0.##"));
                block6.slot1(blockStyle.getRowNumber(Lang.as("期末贷方余额"), "EndCrAmount_").formatStyle("#,##0.##"));
            } else {
                // Wide screens get a paged grid with the same fields as the cards, plus a row
                // number column.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);

                StringField accCode = new StringField(grid, Lang.as("科目代码"), "Code_", 4);
                // Builds the same ledger link as the phone card, but it reads code and name from
                // the record being rendered instead of dataOut's current row.
                accCode.createUrl((record, url) -> {
                    url.setSite("FrmObjSubsidiaryLedger");//要传递的一个节点信息（Site:类名,Class:具体的类路径）

                    //传递的参数
                    url.putParam("Code_", record.getString("Code_"));
                    url.putParam("Name_", record.getString("Name_"));
                    url.putParam("IsPosting", search.dataRow().getString("IsPosting"));
                    //用于跳转时的数据回填
                    url.putParam("buffKey", "FrmObjBookAll");
                    url.setTarget("FrmObjSubsidiaryLedger");
                });
                new StringField(grid, Lang.as("科目名称"), "Name_", 8);
                // Each of the eight amount columns is six units wide and uses the same grouped
                // format as the phone cards.
                new DoubleField(grid, Lang.as("期初借方余额"), "InitDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("期初贷方余额"), "InitCrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本期借方余额"), "DrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本期贷方余额"), "CrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本年借方余额"), "DrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("本年贷方余额"), "CrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("期末借方余额"), "EndDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, Lang.as("期末贷方余额"), "EndCrAmount_", 6).setFormat("#,##0.##");
            }
        }
        return jspPage;
    }

    /**
     * Sends every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Handles the export link added in execute. It passes this form, the form name and the export
     * route to ExportExcelQueue, and it may throw WorkingException.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmObjBookAll", "FrmObjBookAll.export");
    }
}
