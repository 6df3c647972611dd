/*
 * Renders a balance sheet for a chosen year-month and offers an Excel export of the same data.
 * execute builds a search form whose YM value defaults to the current year-month, passes it to the
 * local Search_BalanceSheet service, and lays out the returned dataset as a scrolling block list
 * on phones or as a paged grid elsewhere. Asset and liability name cells link to forms that
 * getUrl1 and getUrl2 pick from each row's account code, and closing-balance cells link to a
 * ledger page filtered by that code. A per-user memory buffer backs the form and carries a
 * one-shot message.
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.services.TAppAccType2;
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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "资产负债表2008版", group = MenuGroupEnum.日常操作)
@Permission("acc.data.report2")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "李明", date = "2023-10-19")
public class TSchBalanceSheet extends CustomForm {

    /**
     * Builds the whole page in one pass: search form, service call, optional warning, result
     * layout, then toolbar. A service failure stops after the message is set, so no results or
     * toolbar are added.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产负债表"));

        // try-with-resources closes the buffer on every exit, including the early return after a
        // failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchBalanceSheet")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchBalanceSheet").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getDate(Lang.as("查询年月"), "YM")));
            // The default is set before readAll, so a YM value that readAll takes from the request
            // can replace it.
            search.dataRow().setValue("YM", new FastDate().getYearMonth());
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // The service expects the month under the key YM_, not YM.
            ServiceSign svr = FinanceServices.TAppAccBook.Search_BalanceSheet.callLocal(this,
                    DataRow.of("YM_", search.dataRow().getString("YM")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The dataset head carries a toAccWarn_ flag; when it is true, a red, centered warning
            // line is placed above the results.
            boolean toAccWarn = dataOut.head().getBoolean("toAccWarn_");
            if (toAccWarn) {
                String style = "color: red; text-align: center;display: block;line-height: 1.5;";
                // Phones also get a grey background on the warning.
                if (this.getClient().isPhone()) {
                    style += "background-color: #ececec;";
                }
                new UISpan(jspPage.getContent()).setText(TAppAccType2.toAcc_Warning).setCssStyle(style);
            }
            // Phones get stacked blocks: name row, then opening/closing amounts, for assets and
            // then liabilities.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Rows load 50 at a time as the user scrolls.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // 资产的
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The link is built per row from dataOut's current record. If getUrl1 returns an
                // empty string, the site is left unset on the UrlRecord.
                block1.slot1(blockStyle.getRowString(Lang.as("资产名称"), "Type1_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(getUrl1(dataOut.getString("AccCode1_")))) {
                        url.setSite(getUrl1(dataOut.getString("AccCode1_")));
                    }
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // On phones the asset closing amount is a plain number without a link, unlike the
                // grid layout.
                block2.slot0(blockStyle.getRowNumber(Lang.as("资产期初"), "InitAmount1_"));
                block2.slot1(blockStyle.getRowNumber(Lang.as("资产期末"), "EndAmount1_"));
                // 负债的
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("负债名称"), "Type2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(getUrl2(dataOut.getString("AccCode2_")))) {
                        url.setSite(getUrl2(dataOut.getString("AccCode2_")));
                    }
                    return url.getUrl();
                }));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("负债期初"), "InitAmount2_"));
                // Liability closing is a string cell so it can carry a link: a row with AccCode2_
                // equal to some code C links to TSchAccBookAll with rootCode=C. An empty code
                // leaves the site unset.
                block4.slot1(blockStyle.getRowString(Lang.as("负债期末"), "EndAmount2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(dataOut.getString("AccCode2_"))) {
                        url.setSite("TSchAccBookAll");
                        url.putParam("rootCode", dataOut.getString("AccCode2_"));
                    }
                    return url.getUrl();
                }));
            } else {
                // Non-phone clients get a flip-paged grid with eight columns: row number, then
                // name, opening and closing for assets and for liabilities.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");

                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                // Name columns are width 8 and amount columns width 6.
                grid.addBlock(gridStyle.getString(Lang.as("资产名称"), "Type1_", 8).url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(getUrl1(dataOut.getString("AccCode1_")))) {
                        url.setSite(getUrl1(dataOut.getString("AccCode1_")));
                    }
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getNumber(Lang.as("资产期初"), "InitAmount1_", 6));
                // Asset closing links to TSchAccBookAll with rootCode set to the row's AccCode1_.
                // Rows with an empty code get no site.
                grid.addBlock(gridStyle.getString(Lang.as("资产期末"), "EndAmount1_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(dataOut.getString("AccCode1_"))) {
                        url.setSite("TSchAccBookAll");
                        url.putParam("rootCode", dataOut.getString("AccCode1_"));
                    }
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getString(Lang.as("负债名称"), "Type2_", 8).url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(getUrl2(dataOut.getString("AccCode2_")))) {
                        url.setSite(getUrl2(dataOut.getString("AccCode2_")));
                    }
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getNumber(Lang.as("负债期初"), "InitAmount2_", 6));
                grid.addBlock(gridStyle.getString(Lang.as("负债期末"), "EndAmount2_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(dataOut.getString("AccCode2_"))) {
                        url.setSite("TSchAccBookAll");
                        url.putParam("rootCode", dataOut.getString("AccCode2_"));
                    }
                    return url.getUrl();
                }));
                // Config is loaded after every column block has been added.
                grid.loadConfig(this);
            }
            // 设置工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("资产负债表"));

            // The export link points at TSchBalanceSheet.export, which is handled by the export
            // method.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            url.setSite("TSchBalanceSheet.export")
                    .setName(Lang.as("导出到Excel"));
            // The service id and export key let the export job use the same service call that
            // produced this page.
            url.putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A message stored in the buffer under "msg" is shown once, then cleared so it does
            // not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export instead of building the file inline. The parameters it receives come
     * from the toolbar link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchBalanceSheet", "TSchBalanceSheet.export");
    }

    /**
     * Maps an asset root account code to a drill-down form for the name column. The 1300 root
     * gives TSchAccBook1300, 1200 gives TFrmStockTotal_1 with selectType=3, and 1400 gives
     * TFrmCheckAR. The 1100 root and any other code give an empty string, which leaves the cell
     * without a target site.
     */
    private String getUrl1(String accCode1) {
        String url;
        if (AccBaseFactory.get(this).ACC_1300_ROOT().equals(accCode1)) {
            url = "TSchAccBook1300";
        } else if (AccBaseFactory.get(this).ACC_1100_ROOT().equals(accCode1)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_1200_ROOT().equals(accCode1)) {
            url = "TFrmStockTotal_1?selectType=3";
        } else if (AccBaseFactory.get(this).ACC_1400_ROOT().equals(accCode1)) {
            url = "TFrmCheckAR";
        } else {
            url = "";
        }
        return url;
    }

    /**
     * Maps a liability or equity root code to a drill-down form. Only the 2100 root yields a
     * target (TFrmCheckAP); 3100, 4100, 5100, 5200 and any other code all return an empty string.
     */
    private String getUrl2(String accCode2) {
        String url;
        if (AccBaseFactory.get(this).ACC_2100_ROOT().equals(accCode2)) {
            url = "TFrmCheckAP";
        } else if (AccBaseFactory.get(this).ACC_3100_ROOT().equals(accCode2)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_4100_ROOT().equals(accCode2)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_5100_ROOT().equals(accCode2)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_5200_ROOT().equals(accCode2)) {
            url = "";
        } else {
            url = "";
        }
        return url;
    }

    /**
     * Dispatches named function calls through the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
