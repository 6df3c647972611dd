/*
 * Serves the web pages for entering customers' opening receivable balances for the account-opening
 * year-month. execute runs a search through the SvrAcCrInit service and shows the rows as cards on
 * phones or as a grid otherwise, with links to the other actions. append, takeEffect, delete and
 * deleteAll each call a SvrAcCrInit service, store a result text under "msg" in a per-user
 * MemoryBuffer keyed by the class name, and redirect. The next page that loads shows that text
 * once and then clears it. importExcel and the IimportExcel callbacks feed spreadsheet rows, one
 * at a time, into the same append service that the manual form uses.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring's prototype scope builds a new instance each time the bean is requested, so no field
 * state carries between requests; access requires the acc.data.init permission.
 */
@Webform(module = "FrmARManage", name = "应收期初录入", group = MenuGroupEnum.基本设置)
@Description("应收期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大海", date = "2024-03-25")
public class FrmAcCrInit extends CustomForm implements IimportExcel {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应收期初录入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("应收期初录入"));

        // Every action opens this same buffer (same type, user and class name), which is how a
        // message written by one action reaches the list page; try-with-resources closes it on
        // every return path, including the early one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            String ym = AccInitYearMonth.getYearMonth(this);
            buff.setValue("ym", ym);

            DataRow current = new DataRow();
            // This row is both the search form's data and the input of the search service, so ym_
            // is always sent along with whatever the user types.
            current.setValue("ym_", ym);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmAcCrInit.class.getSimpleName());
            // The customer filter starts hidden; on non-phone clients it switches to optional
            // display and a separate template id, so phone and PC layouts are stored apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmAcCrInit.class.getSimpleName() + "execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmAcCrInit.class.getSimpleName() + "execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("开账年月"), "ym_").readonly(true)).fixed(search);
            // The field is read-only, so a customer code can only arrive through the customer
            // dialog.
            search.addBlock(formStyle.getString(Lang.as("客户名称"), "cus_code_").dialog(DialogConfig.showCusDialog()).readonly(true)).display(display);
            search.loadConfig(this);
            search.strict(false);

            // 处理查询
            search.readAll(getRequest(), "submit");
            // readAll has already copied the submitted search values into current, so the service
            // receives ym_ plus any search text or customer code.
            ServiceSign svr = FinanceServices.SvrAcCrInit.search.callLocal(this, current);
            // On failure only the message is shown: no list, footer buttons or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(blockStyle.getIt());
                block11.slot1(blockStyle.getRowString(Lang.as("客户代码"), "cus_code_"));
                // The lambda runs per rendered row and reads dataOut's current record, so a row
                // with cus_code_ C001 links to FrmAcCrInit.delete?cusCode=C001.
                block11.slot2(chunkStyle.getCustomString("", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCrInit.delete");
                    url.putParam("cusCode", dataOut.getString("cus_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("客户名称"), "cus_name_"));
                block2.slot1(blockStyle.getNumber(Lang.as("期初余额"), "amount_"));

                VuiBlock2201 block21 = new VuiBlock2201(chunk);
                // final_ is read as a boolean: true shows the effective label, false the
                // not-effective one.
                block21.slot0(chunkStyle.getCustomString(Lang.as("生效状态"), "final_", () -> dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效")));
                block21.slot1(blockStyle.getString(Lang.as("备注"), "remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                // The row-number column and the operation column use display(0), unlike the other
                // grid columns.
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("客户代码"), "cus_code_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("客户名称"), "cus_name_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("期初余额"), "amount_").align(AlginEnum.right));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("生效状态"), "final_", () -> dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效"), 4));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "remark_", 4));
                grid.addBlock(gridStyleCommon.getCustomString(Lang.as("操作"), "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCrInit.delete");
                    url.putParam("cusCode", dataOut.getString("cus_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                }, 2)).display(0);
                grid.loadConfig(this);
            }

            // 工具栏
            UIFooter footer = jspPage.getFooter();
            // Entry posts to append and effect triggers takeEffect; both return to this page with
            // their result in the buffer.
            footer.addButton(Lang.as("期初录入"), "FrmAcCrInit.append");
            footer.addButton(Lang.as("生效"), "FrmAcCrInit.takeEffect");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("批量删除")).setSite("FrmAcCrInit.deleteAll");
            section1.addUrl().setName(Lang.as("期初导入")).setSite("FrmAcCrInit.importExcel");

            // Totals amount_ over every row of dataOut, e.g. balances 100 and -30 give 70.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("amount_").run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("期初金额")).setValue(sr.getDouble("amount_"));

            // Shown once and then blanked, so a refresh does not repeat an old result.
            String msg = jspPage.getValue(buff, "msg");
            if (!msg.trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the entry form and, on submit, saves one customer's opening balance and returns to
     * the list.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初数据录入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("期初余额请依照实际运营状态填写，该项将影响您的应收数据真实性！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            UIFormVertical form = jspPage.createForm();
            // Posts back to this same method, which both draws the form and handles the
            // submission.
            form.setAction("FrmAcCrInit.append");
            // 客户信息
            CodeNameField fdCusCode = new CodeNameField(form, Lang.as("客户名称"), "cus_code_");
            fdCusCode.setNameField("cus_name_").setDialog("showCusDialog2");
            fdCusCode.setShowStar(true).setPlaceholder(Lang.as("请选择客戶"));
            // Required and read-only, so the value comes only from the showCusDialog2 dialog,
            // which fills cus_code_ and cus_name_.
            fdCusCode.setRequired(true).setReadonly(true);

            // 期初余额
            StringField fdAmount = new StringField(form, Lang.as("期初金额"), "amount_");
            // No check on the amount is made here; it goes to the service exactly as entered.
            fdAmount.setPlaceholder(Lang.as("期初金额不允许为零"));

            // 备注
            new StringField(form, Lang.as("备注"), "remark_");

            // 读取数据
            form.readAll();

            // 工具栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // A non-empty readAll result is taken as a submitted form; on a first visit it is
            // empty and the blank form is drawn.
            if (!Utils.isEmpty(form.readAll())) {
                String ym = AccInitYearMonth.getYearMonth(this);
                // ym_ is added to the form's row before the call so the balance is filed under the
                // account-opening year-month.
                ServiceSign svr = FinanceServices.SvrAcCrInit.appendAcCusInit.callLocal(this, form.current().setValue("ym_", ym));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    // Failure returns to this form, where the block below shows the stored
                    // message.
                    return new RedirectPage(this, "FrmAcCrInit.append");
                }

                // The success text includes the customer field's value and is shown by execute
                // after the redirect.
                buff.setValue("msg", String.format(Lang.as("【%s】期初录入成功！"), fdCusCode.getString()));
                return new RedirectPage(this, FrmAcCrInit.class.getSimpleName());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!msg.trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Calls the effect service with no input row; the result text, success or the service's
     * message, goes to the list page.
     */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            ServiceSign svr = FinanceServices.SvrAcCrInit.takeEffect.callLocal(this);
            buff.setValue("msg", svr.isOk() ? Lang.as("期初金额生效成功！") : svr.message());
            return new RedirectPage(this, FrmAcCrInit.class.getSimpleName());
        }
    }

    /**
     * Deletes one customer's opening balance, using the cusCode parameter built by the list's
     * delete links.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            String cusCode = getRequest().getParameter("cusCode");
            // An empty code skips the service call and only reports the error.
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", Lang.as("客户代码不允许为空！"));
                return new RedirectPage(this, FrmAcCrInit.class.getSimpleName());
            }
            ServiceSign svr = FinanceServices.SvrAcCrInit.delete.callLocal(this, DataRow.of("cus_code_", cusCode));
            buff.setValue("msg", svr.isOk() ? Lang.as("删除成功！") : svr.message());
            return new RedirectPage(this, FrmAcCrInit.class.getSimpleName());
        }
    }

    /**
     * Calls the same delete service as delete, but with no row, so no customer code is sent.
     */
    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            ServiceSign svr = FinanceServices.SvrAcCrInit.delete.callLocal(this);
            buff.setValue("msg", svr.isOk() ? Lang.as("删除成功！") : svr.message());
            return new RedirectPage(this, FrmAcCrInit.class.getSimpleName());
        }
    }

    /**
     * Opens the shared spreadsheet import page; the four columns map headers to the fields that
     * importExecute passes on to the append service.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("cus_code_", Lang.as("客户代码"));
        page.addColumn("cus_name_", Lang.as("客户名称"));
        page.addColumn("amount_", Lang.as("期初金额"));
        page.addColumn("remark_", Lang.as("备注"));
        return page.show();
    }

    /**
     * Nothing is prepared before the rows are processed.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Called once per imported row. A service failure is thrown as a WorkingException and caught
     * here, so the row is reported as failed instead of stopping the import. On success the result
     * carries the new record's UID_. Unlike append, no ym_ is added; the row reaches the service
     * as imported.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            ServiceSign svr = FinanceServices.SvrAcCrInit.appendAcCusInit.callLocal(handle, current);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            return ImportResult.succeed(svr.dataOut().getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * No work is done after the import finishes.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }

    /**
     * Every function id is passed unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
