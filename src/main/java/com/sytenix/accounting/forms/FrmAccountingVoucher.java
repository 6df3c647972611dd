/*
 * Shows accounting voucher lines for a date range and lets the user edit each line's cash-flow,
 * project and object codes, then saves those edits. execute fills a search form from a per-user
 * memory buffer and the request, queries vouchers through the finance service, and lays the rows
 * out as stacked blocks on phones or as an editable grid elsewhere. The footer save button passes
 * the function id FrmAccountingVoucher.saveData to the page script, and saveData sends the posted
 * JSON rows to the update service and prints a ResultMessage. _call hands function ids to the
 * default dispatcher.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the page under module TAcc as a submenu of FrmTAccBase, guarded by the
 * acc.data.report2 permission; prototype scope gives each lookup its own instance.
 */
@Webform(module = "TAcc", name = "会计凭证维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 20, subname = "会计凭证", parent = "FrmTAccBase")
@Description("会计凭证维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmAccountingVoucher extends CustomForm {

    /**
     * Builds the page in a fixed order: scripts, help and footer first, then the search form, then
     * the query, then the result layout. A failed query returns early with only the message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/accounting/FrmAccountingVoucher.js");
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("会计凭证维护 可针对现金流量代码 对象代码 项目代码进行维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:saveTran('FrmAccountingVoucher.saveData', this)");

        // The buffer key is the buffer type, user code and form name, so each user has a separate
        // store. try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAccountingVoucher")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmAccountingVoucher").dataRow(new DataRow()).strict(false);
            search.setId("accountingVoucher");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            // Optional criteria start hidden and use the phone template. Non-phone clients switch
            // both the display mode and the template id, which becomes
            // FrmAccountingVoucher_execute_search_pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getString(Lang.as("凭证单号"), "tb_no_")).display(display);
            // The date range is always shown. Its pattern accepts only four digits, a dash, two
            // digits, a dash and two digits.
            search.addBlock(style.getDateRange(Lang.as("日期"), "date_from", "date_to")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());
            // Both ends of the range default to the current date, so an unfiltered first load
            // covers one day. The defaults are set before the config and request are read.
            search.dataRow().setValue("date_from", new FastDate());
            search.dataRow().setValue("date_to", new FastDate());
            search.addBlock(style.getCodeName(Lang.as("会计科目"), "acc_code_", "showAccountEditDialog")
                    .field("acc_code_,acc_name_")).display(display);

            search.loadConfig(this);
            // Copies the submitted criteria into the form's data row, which is then passed whole
            // to the query service.
            search.readAll(getRequest(), "submit", "search");

            // The header is the first argument of the local service call. On failure, the
            // service's message replaces the result area.
            ServiceSign svr = FinanceServices.TAppAccBook.getVoucher.callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                // On phones each voucher row becomes a chunk of blocks. 2101 blocks fill two
                // slots, and 1101 blocks fill one.
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("日期"), "tb_date_").hideTitle(true));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("摘要"), "desc_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("凭证单号"), "tb_no_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("会计科目"), "acc_code_"));
                block4.slot1(chunkStyle.getRowString(Lang.as("科目名称"), "acc_name_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber(Lang.as("借方金额"), "dr_amount_"));
                block5.slot1(chunkStyle.getRowNumber(Lang.as("贷方金额"), "cr_amount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString(Lang.as("项目代码"), "item_code_"));
            } else {
                // On other clients the rows go into a grid. Most columns are read-only. The code
                // and name pairs below are made editable.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.setDataSet(dataOut);

                new ItField(grid);

                // These four columns have empty titles and no width argument. tb_date_ is declared
                // again below with a title.
                new StringField(grid, "", "tb_no_id_");
                new StringField(grid, "", "tb_date_");
                new StringField(grid, "", "dr_cr_");
                new StringField(grid, "", "amount_");

                new StringField(grid, Lang.as("日期"), "tb_date_", 6);
                new StringField(grid, Lang.as("摘要"), "desc_", 6);
                new StringField(grid, Lang.as("凭证单号"), "tb_no_", 6);

                new StringField(grid, Lang.as("会计科目"), "acc_code_", 6);
                new StringField(grid, Lang.as("科目名称"), "acc_name_", 6);

                new DoubleField(grid, Lang.as("借方金额"), "dr_amount_", 6);
                new DoubleField(grid, Lang.as("贷方金额"), "cr_amount_", 6);

                // The code column has width 0 and an empty short name. Clicking the visible name
                // cell calls selectCashDialog with the code field's name, cash_code_.
                StringField cashCode = new StringField(grid, Lang.as("现金流量代码"), "cash_code_", 0);
                cashCode.setReadonly(false);
                cashCode.setShortName("");
                StringField cashName = new StringField(grid, Lang.as("现金流量名称"), "cash_name_", 6);
                cashName.setOnclick(String.format("selectCashDialog(this, '%s')", cashCode.getField()));
                cashName.setReadonly(false);

                // Same pattern as the cash columns, but the name cell calls selectItemDialog with
                // item_code_.
                StringField itemCode = new StringField(grid, Lang.as("项目代码"), "item_code_", 0);
                itemCode.setReadonly(false);
                itemCode.setShortName("");
                StringField itemName = new StringField(grid, Lang.as("项目名称"), "item_name_", 6);
                itemName.setOnclick(String.format("selectItemDialog(this, '%s')", itemCode.getField()));
                itemName.setReadonly(false);

                // Same pattern again, with selectObjDialog and obj_code_.
                StringField objCode = new StringField(grid, Lang.as("对象代码"), "obj_code_", 0);
                objCode.setReadonly(false);
                objCode.setShortName("");
                StringField objName = new StringField(grid, Lang.as("对象名称"), "obj_name_", 6);
                objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
                objName.setReadonly(false);
            }
        }
        return jspPage;
    }

    /**
     * Parses the JSON in the request parameter data into a DataSet. An empty or absent row set is
     * rejected with a message and the update service is never called.
     */
    public void saveData() throws IOException {
        ResultMessage result = new ResultMessage();
        DataSet dataSet = new DataSet().setJson(getRequest().getParameter("data"));
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        // Opens the same per-user buffer key that execute uses.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmAccountingVoucher")) {
            // Sends every posted row to the update service in one call. The result flag is set to
            // true only when the service reports success. Otherwise the service's own message is
            // returned.
            ServiceSign svr = FinanceServices.TAppAccBook.updateVoucher.callLocal(this, dataSet);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        // The ResultMessage is written straight to the response body for the page script to read.
        getResponse().getWriter().print(result);
    }

    /**
     * Routes funcId, such as saveData, through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
