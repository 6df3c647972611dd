/*
 * Builds the bank journal report page. The page has a search form with a required date range and a
 * bank picker, and the picker lists the names of bank accounts that are in use. It passes the
 * search row to the finance search service and renders the rows it returns. Phones get a card
 * layout that loads more rows on scroll, and other clients get a paged grid. The search form is
 * tied to a per-user memory buffer for this form, which stays open while the page is built.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmCashManage", name = "银行日记账", group = MenuGroupEnum.管理报表)
@Description("银行日记账是用来登记银行存款每天的收入、支出和结存情况的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmCapitalBankJournal extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面表头与标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("银行日记账"));

        // 页面右上角菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("银行日记账是用来登银行存款金每天的收入、支出和结存情况的账簿"));

        // The buffer is keyed by the user code and this form's name, and try-with-resources closes
        // it once the page has been assembled, including on the early return after a failed
        // search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCapitalBankJournal")) {
            // 初始化搜索条件
            DataRow dataRow = new DataRow();
            // Both ends of the range start as the current date. A first visit therefore searches a
            // single day until readAll replaces these values with submitted ones.
            dataRow.setValue("StartYM_", new FastDate());
            dataRow.setValue("EndYM_", new FastDate());

            // 根据条件生成搜索按钮
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCapitalBankJournal");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            // Phones keep the plain template id. Any other client overwrites it with the "_pc"
            // suffix, giving "FrmCapitalBankJournal_execute_search_pc".
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            // The date range cannot be left empty, and each end must be four digits, two digits
            // and two digits joined by hyphens.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange(Lang.as("日期范围"), "StartYM_", "EndYM_")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)
            ));
            // The picker's options come from getBankMap, where each key equals its value, so the
            // stored Name_ is the bank name itself.
            search.addBlock(style.getString(Lang.as("银行名称"), "Name_").toMap(getBankMap()))
                  .display(ViewDisplay.强制显示.ordinal());
            // Saved form configuration is loaded before the request is read, so values from the
            // request are applied last.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The header is the call context, and the whole search row goes to the service as its
            // input.
            ServiceSign svr = FinanceServices.SvrCapitalBankJournal.search.callLocal(header, search.dataRow());
            // On failure the service message is shown and the page is returned with only the
            // search form, with no table built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // This pattern shows amounts with two decimals, so 1234.5 appears as 1234.50.
            String formatStyle = "0.00";

            // 根据查询结果生成表格
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            // 手机版单据展示
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false); // 非严格模式
                // 设置分页
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone layout loads rows 50 at a time as the user scrolls.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                // 快速生成表格数据
                var chunkStyle = chunk.defaultStyle();
                var commonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Desc_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The link is built lazily from whatever row is current in dataOut when the slot
                // is drawn, so it depends on the chunk stepping through that dataset.
                block3.slot0(commonStyle.getCustomRowString(Lang.as("单号"), "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                block3.slot1(chunkStyle.getRowString(Lang.as("类型"), "TBType_"));

                // This block holds three columns: income, expense and running balance.
                VuiBlock3101 block4 = new VuiBlock3101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("收入"), "ArAmount_").formatStyle(formatStyle));
                block4.slot1(chunkStyle.getRowNumber(Lang.as("支出"), "ApAmount_").formatStyle(formatStyle));
                block4.slot2(chunkStyle.getRowNumber(Lang.as("余额"), "Amount_").formatStyle(formatStyle));
            } else {
                // 快速生成表格数据
                DataGrid grid = new DataGrid(form);
                // Desktop clients page through the results with flip paging rather than scrolling.
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);

                new ItField(grid);
                // The trailing numbers are column widths, so the summary column at 8 is twice as
                // wide as the others.
                new StringField(grid, Lang.as("日期"), "TBDate_", 4);
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                new StringField(grid, Lang.as("单据类型"), "TBType_", 4);
                new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                new DoubleField(grid, Lang.as("收入"), "ArAmount_", 4).setFormat(formatStyle);
                new DoubleField(grid, Lang.as("支出"), "ApAmount_", 4).setFormat(formatStyle);
                new DoubleField(grid, Lang.as("余额"), "Amount_", 4).setFormat(formatStyle);
            }
        }
        return jspPage;
    }

    /**
     * Asks the bank-info download service for entries of bank type that are in use and maps each
     * name to itself. If the call fails, the map comes back empty and the picker has no options.
     * Duplicate names collapse into one entry.
     */
    private Map<String, String> getBankMap() {
        // 获取银行列表
        Map<String, String> bankMap = new HashMap<>();
        var svr = PdmServices.TAppBankInfo.Download.callLocal(this,
                DataRow.of("Type_"
                        , BankInfoEntity.BankType.银行
                        , "Used_"
                        , UsedEnum.使用中));
        if (!svr.isFail()) {
            svr.dataOut().forEach(item -> {
                bankMap.put(item.getString("Name_"), item.getString("Name_"));
            });
        }
        return bankMap;
    }

    /**
     * Function calls are not handled here; each one goes to the base class's default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
