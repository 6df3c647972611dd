/*
 * Builds the account balance query page. A search form takes a year-month and an optional root
 * account code. The finance service GetAccAmount returns one row per account, shown as a scrolling
 * card list on phones or a paged grid otherwise. Search values flow from the request into buff1
 * and then into the service input, and the chosen month is also copied into the TWebAccDocuments
 * user buffer. The service's last row is taken as a totals row: it is shown in the toolbar and
 * removed before rendering, and export re-queues this same form through an Excel export queue.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppAccType2;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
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
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "科目余额查询", group = MenuGroupEnum.管理报表)
@Description("各科目结余情况")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-10-19")
public class TSchAccBookAll extends CustomForm {

    /**
     * Returns the page on every path. When the service call fails, the page carries only the
     * service message, with no toolbar or data.
     */
    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();;
        header.setPageTitle(Lang.as("科目余额查询"));

        // Both buffers are opened per call and closed by try-with-resources on each return,
        // including the early one after a failed service call. buff1 is keyed to this form, while
        // buff2 is keyed to TWebAccDocuments.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchAccBookAll");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDocuments");) {
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff1).action("TSchAccBookAll").dataRow(new DataRow()).strict(false);

                SsrFormStyleDefault searchStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends(). //
                        getCustomSearchButton(searchStyle.getDate(Lang.as("查询年月"), "YM").setKind(DatetimeKindEnum.YearMonth))
                );

                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                search.addBlock(searchStyle.getString(Lang.as("会计科目"), "rootCode").placeholder(Lang.as("为空=所有一级科目")));

                // The current year-month is set as a default before readAll, so a month sent in
                // the request replaces it. Setting it after readAll would discard the month the
                // user chose.
                search.dataRow().setValue("YM", new FastDate().getYearMonth());
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "search");
                String YM = search.dataRow().getString("YM");
                String rootCode = search.dataRow().getString("rootCode");
                // The chosen month is written as both begin and end of the range in the
                // TWebAccDocuments buffer, as well as under YM.
                buff2.setValue("beginYM", YM);
                buff2.setValue("endYM", YM);
                buff2.setValue("YM", YM);

                DataRow dataIn = new DataRow();
                dataIn.setValue("YM_", YM);
                // An empty rootCode sends Level_ 0, which the inline note marks as all first-level
                // accounts. Otherwise the call is scoped to the given code: rootCode 1001 is sent
                // as RootCode_ 1001 with no Level_.
                if (!"".equals(rootCode)) {
                    dataIn.setValue("RootCode_", rootCode);
                } else {
                    dataIn.setValue("Level_", 0); //获取所有一级科目
                }

                ServiceSign svr = FinanceServices.TAppAccType2.GetAccAmount.callLocal(this, dataIn);
                // On failure the page is returned at once with the service message, skipping the
                // warning, toolbar and data display.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                //总账是否完成检查
                var toAccWarn = dataOut.head().getBoolean("toAccWarn_");
                // toAccWarn_ in the result head flags the general-ledger completion check. Phones
                // add a grey background to the red centred notice.
                if (toAccWarn) {
                    String style = "color: red; text-align: center;display: block;line-height: 1.5;";
                    if (getClient().isPhone()) {
                        style = style + "background-color: #ececec;";
                    }
                    new UISpan(jspPage.getContent()).setText(TAppAccType2.toAcc_Warning).setCssStyle(style);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("科目余额查询"));

                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName(Lang.as("生成会计凭证")).setSite("TWebTossAcc");
                section2.addUrl().setName(Lang.as("科目余额回算")).setSite("TWebSysDataCheck.calAcc");

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link carries the service id, its export key and the current rootCode,
                // and export() reads rootCode back from the request to rebuild the form address.
                section3.addUrl().setName(Lang.as("导出到Excel")).setSite("TSchAccBookAll.export")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey()).putParam("rootCode", rootCode);

                // The last row of the result holds the column totals. It is read into the summary
                // lines and then deleted, so the list and grid show only account rows. With an
                // empty result this step is skipped and no summary appears.
                if (!dataOut.eof()) {
                    dataOut.last();
                    UISheetLine section4 = new UISheetLine(toolbar);
                    section4.setCaption(Lang.as("数据合计"));

                    new StrongItem(new UIComponent(section4)).setName(Lang.as("期初余额合计")).
                            setValue(dataOut.getDouble("InitAmount_"));
                    new StrongItem(new UIComponent(section4)).setName(Lang.as("借方发生额合计")).
                            setValue(dataOut.getDouble("DrAmount_"));
                    new StrongItem(new UIComponent(section4)).setName(Lang.as("贷方发生额合计")).
                            setValue(dataOut.getDouble("CrAmount_"));
                    new StrongItem(new UIComponent(section4)).setName(Lang.as("损益结转合计")).
                            setValue(dataOut.getDouble("ProfitAmount_"));
                    new StrongItem(new UIComponent(section4)).setName(Lang.as("期末余额合计")).
                            setValue(dataOut.getDouble("EndAmount_"));

                    dataOut.delete();
                }
                // Moves back to the first row after the jump to the last row, so rendering starts
                // from the top.
                dataOut.first();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);

                    ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                    // Phones receive rows 50 at a time through scroll paging, while the desktop
                    // grid uses flip paging instead.
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);

                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    {
                        VuiBlock310101 block1 = new VuiBlock310101(chunk);
                        block1.slot0(style.getIt());
                        // The link lambda reads whichever row dataOut is on when the cell is
                        // built. Only accounts with Children_ above zero link back to this form
                        // with their code as rootCode, so a parent 1001 reopens the page listing
                        // its sub-accounts. Leaf accounts get the URL of a UrlRecord with no site
                        // set.
                        block1.slot1(style.getString(Lang.as("科目名称"), "AccName").url(() -> {
                            UrlRecord url = new UrlRecord();
                            if (dataOut.getInt("Children_") > 0) {
                                url.setSite("TSchAccBookAll");
                                url.putParam("rootCode", dataOut.getString("AccCode_"));
                            }
                            return url.getUrl();
                        }).hideTitle(true));
                        // Each card carries an untitled cell with a link to TSchExpenses1 for the
                        // account code, labelled as a same-period comparison.
                        block1.slot2(style2.getCustomString("", "opera1", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TSchExpenses1");
                            url.putParam("code", dataOut.getString("AccCode_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("同期比较"));
                        }));
                    }
                    {
                        VuiBlock2101 block2 = new VuiBlock2101(chunk);
                        block2.slot0(style.getRowNumber(Lang.as("期初余额"), "InitAmount_"));
                        block2.slot1(style.getRowNumber(Lang.as("借方发生额"), "DrAmount_"));
                    }
                    {
                        VuiBlock2101 block4 = new VuiBlock2101(chunk);
                        block4.slot0(style.getRowNumber(Lang.as("贷方发生额"), "CrAmount_"));
                        block4.slot1(style.getRowNumber(Lang.as("损益结转"), "ProfitAmount_"));
                    }
                    {
                        // The end balance links to TWebAccDocuments with only accCode in the URL.
                        // The month is not passed there; it sits only in the buff2 values written
                        // earlier.
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        //地址指向 TWebAccDocuments
                        block3.slot0(style.getRowString(Lang.as("期末余额"), "EndAmount_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TWebAccDocuments");
                            url.putParam("accCode", dataOut.getString("AccCode_"));
                            return url.getUrl();
                        }));
                    }
                } else {
                    VuiGrid grid = new VuiGrid(jspPage.getContent());
                    grid.dataSet(dataOut);

                    grid.setPage(new FlipMutiPage());
                    grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                    SsrGridStyleDefault style = grid.defaultStyle();
                    SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                    grid.addBlock(style.getIt());
                    // Same drill-down rule as the phone card: a link only when Children_ is above
                    // zero, with 8 passed as the column size.
                    grid.addBlock(style.getString(Lang.as("科目名称"), "AccName", 8).url(() -> {
                        UrlRecord url = new UrlRecord();
                        if (dataOut.getInt("Children_") > 0) {
                            url.setSite("TSchAccBookAll");
                            url.putParam("rootCode", dataOut.getString("AccCode_"));
                        }
                        return url.getUrl();
                    }));
                    grid.addBlock(style.getDouble(Lang.as("期初余额"), "InitAmount_"));
                    grid.addBlock(style.getDouble(Lang.as("借方发生额"), "DrAmount_"));
                    grid.addBlock(style.getDouble(Lang.as("贷方发生额"), "CrAmount_"));
                    grid.addBlock(style.getDouble(Lang.as("损益结转"), "ProfitAmount_"));
                    // Same TWebAccDocuments link as the phone card, built from the current row's
                    // AccCode_.
                    grid.addBlock(style.getDouble(Lang.as("期末余额"), "EndAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TWebAccDocuments");
                        url.putParam("accCode", dataOut.getString("AccCode_"));
                        return url.getUrl();
                    }));

                    // This column, titled for viewing and sized 6, holds the same comparison link
                    // to TSchExpenses1 as the phone cards.
                    grid.addBlock(style2.getCustomString(Lang.as("查看"), "opera1", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchExpenses1");
                        url.putParam("code", dataOut.getString("AccCode_"));
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("同期比较"));
                    }, 6));
                    grid.loadConfig(this);
                }
                // A message left in buff1 under msg is shown once and then cleared, so it does not
                // appear again on the next request.
                var msg = jspPage.getValue(buff1, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff1.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Rebuilds this form's address, adding rootCode as a query parameter when the request holds a
     * non-empty one. For example, 1001 gives TSchAccBookAll?rootCode=1001, and with no rootCode
     * the address is just TSchAccBookAll. The address is handed to ExportExcelQueue together with
     * the form name and the export function name.
     */
    public IPage export() throws WorkingException {
        String formId = "TSchAccBookAll";
        String rootCode = getRequest().getParameter("rootCode");
        if(!Utils.isEmpty(rootCode)){
            formId += "?rootCode="+rootCode;
        }
        return new ExportExcelQueue(this).export(formId, "TSchAccBookAll", "TSchAccBookAll.export");
    }

    /**
     * Passes every function code on to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
