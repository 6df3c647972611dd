/*
 * Builds the bank journal page that lists entries over a date range for one account and an
 * optional bank object. The account choices come from
 * FinanceServices.SvrCashBankJournal.getAccType, queried with the root code from AccBaseFactory,
 * which is also the preselected account. The search form's row is then passed to the journal
 * search service. Rows render as scroll-paged blocks on phones or a paged grid elsewhere, with
 * each voucher number linking to TFrmAccBook.modify. Export links appear only when the search
 * returns rows.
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
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.config.AccBaseImpl;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "TAcc", name = "银行日记账", group = MenuGroupEnum.管理报表)
@Description("银行日记账是用来登记库存现金每天的收入、支出和结存情况的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "陈亮", name = "陈亮", date = "2024-03-29")
public class FrmCashBankJournal extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("银行日记账"));

        // This form has its own per-user buffer, so its search state is kept apart from other
        // forms.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCashBankJournal")) {
            DataRow dataRow = new DataRow();
            // Both ends of the date range default to today before the request is read.
            dataRow.setValue("StartYM_", new FastDate());
            dataRow.setValue("EndYM_", new FastDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCashBankJournal");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // Non-phone clients overwrite the template id set just above, so each client type
            // keeps a separate layout.
            if (!this.isPhone()) {
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 会计科目编号
            SsrFormStyleDefault style = search.defaultStyle();
            FormStringField code = style.getString(Lang.as("会计科目"), "Code_");
            AccBaseImpl accBaseImpl = AccBaseFactory.get(this);
            // The same root code serves as the default Code_ and as the query for the selectable
            // accounts.
            String acc_1300 = accBaseImpl.ACC_1300_ROOT();
            dataRow.setValue("Code_", acc_1300);
            ServiceSign svr1 = FinanceServices.SvrCashBankJournal.getAccType.callLocal(this, DataRow.of("Code_", acc_1300));
            DataSet data = svr1.dataOut();
            // Each returned account becomes an option keyed by its code and labelled with the code
            // and name, for example "1002 Bank deposit".
            while (data.fetch()) {
                code.toMap(data.getString("Code_"), data.getString("Code_") + " " + data.getString("Name_"));
            }

            // 添加表单区块
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getDateRange(Lang.as("日期范围"), "StartYM_", "EndYM_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(code).display(ViewDisplay.强制显示.ordinal());
            // The dialog settings passed along are the accounting-object dialog, "true", and the
            // bank object type's ordinal as a string.
            search.addBlock(style.getCodeName(Lang.as("对象代码"), "ObjCode_", new String[]{
                    DialogConfig.accountingObjDialog(), "true",
                    String.valueOf(AccountingObjEntity.ObjTypeEnum.银行.ordinal())
            })).display(ViewDisplay.选择显示.ordinal());
            search.loadConfig(this);
            // readAll fills search.dataRow() from the request, so the service call after it sees
            // the user's dates, account and object.
            search.readAll(getRequest(), "submit");

            // 获取查询服务
            ServiceSign svr = FinanceServices.SvrCashBankJournal.search.callLocal(this, search.dataRow());
            // On failure only the message is shown, and the export section is never added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getRowString(Lang.as("日期"), "TBDate_"));

                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("凭证单号"), "TBNo_")
                        .url(() -> String.format("TFrmAccBook.modify?tbNo=%s-1", dataOut.getString("TBNo_"))));
                line2.slot1(chunkStyle.getString(Lang.as("摘要"), "Desc_"));
                line2.slot2(chunkStyle.getString(Lang.as("科目名称"), "Name_"));

                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(chunkStyle.getNumber(Lang.as("借方金额"), "DrAmount_"));
                line3.slot1(chunkStyle.getNumber(Lang.as("贷方金额"), "CrAmount_"));
                line3.slot2(chunkStyle.getString(Lang.as("方向"), "DrCr_"));

                VuiBlock1101 line4 = new VuiBlock1101(chunk);
                line4.slot0(chunkStyle.getRowNumber("余额", "Amount_"));
            } else {
                // The two-decimal pattern applies only to the grid's amount columns. Phone blocks
                // use getNumber without it.
                String formatStyle = "0.00";

                // 构建表格
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                new ItField(grid);

                new StringField(grid, Lang.as("日期"), "TBDate_", 4);

                StringField s2 = new StringField(grid, Lang.as("凭证单号"), "TBNo_", 6);
                s2.setAlign("center");
                s2.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    // For example, voucher TBNo_ "AB001" opens TFrmAccBook.modify with tbNo
                    // "AB001-1".
                    url.putParam("tbNo", record.getString("TBNo_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });

                new StringField(grid, Lang.as("摘要"), "Desc_", 8);
                new StringField(grid, Lang.as("科目名称"), "Name_", 4);
                new DoubleField(grid, Lang.as("借方金额"), "DrAmount_", 4).setFormat(formatStyle);
                new DoubleField(grid, Lang.as("贷方金额"), "CrAmount_", 4).setFormat(formatStyle);
                new StringField(grid, Lang.as("方向"), "DrCr_", 2);
                new DoubleField(grid, Lang.as("余额"), "Amount_", 4).setFormat(formatStyle);
            }

            // The export links are added only when the search returned at least one row.
            // Plugins.attachExport adds further export entries tied to this call and the "execute"
            // action.
            if (dataOut.size() > 0) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section2.addUrl();
                url1.setName(Lang.as("导出到Excel")).setSite("FrmCashBankJournal.exportDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());

                Plugins.attachExport(this, section2, svr, "execute");
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export with isExport set to true in the request head, under this form's
     * name and the exportDetail action.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("isExport", true)
                .export("FrmCashBankJournal", "FrmCashBankJournal.exportDetail");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes function ids such as exportDetail through the default handling.
        return super.callDefault(funcId);
    }
}
