/*
 * Maintains the opening balances of personal payables for the accounting opening year-month. The
 * page lists the records, and its actions add one, delete one or all, make the balances effective,
 * or import rows from Excel. `execute` builds a search row seeded with `ym_` and calls the search
 * service. It renders the result as cards on phones and as a grid otherwise, and totals `amount_`
 * in the toolbar. The other actions call the matching `SvrAcCpPerInit` service locally, store its
 * outcome under `msg` in a per-user `MemoryBuffer`, and redirect. The target page then shows that
 * message once and clears it. Imports go through `importExecute` one row per call.
 */
package com.sytenix.ap.forms;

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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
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

@Webform(module = "FrmAPManage", name = "个人应付期初录入", group = MenuGroupEnum.基本设置)
@Description("个人应付期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "张伟", date = "2024-02-26")
public class FrmAcCpPerInit extends CustomForm implements IimportExcel {

    @Override
    public IPage execute() {
        // Help text and the year-month are built before the buffer opens, so they are rendered
        // even when the search fails.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("个人应付期初录入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("个人应付期初录入"));

        // The buffer is keyed by user code and this form's name, and every action here opens the
        // same one. That is how a message stored before a redirect reaches the page shown next;
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            // The search row starts with the opening year-month, and its field is read-only, so
            // the listed balances belong to that period.
            String ym = AccInitYearMonth.getYearMonth(this);
            DataRow current = new DataRow();
            current.setValue("ym_", ym);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmAcCpPerInit.class.getSimpleName());
            // Phones hide the optional filters by default, while other clients get selectable
            // display. Each case also gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.addBlock(style.getString(Lang.as("开账年月"), "ym_").readonly(true)).fixed(search);
            search.addBlock(style.getCodeName(Lang.as("个人代码"), "per_code_", "showPerSupDialog").readonly(true)).display(display);
            search.addBlock(style.getCodeName(Lang.as("归属供应商"), "sup_code_", DialogConfig.showSupDialog()).readonly(true)).display(display);

            search.loadConfig(this);
            // 非严格模式
            search.strict(false);
            // Request values are read into `current`, which is then passed unchanged to the search
            // service as its input.
            search.readAll(getRequest(), "submit");

            // On failure only the header, help and message are returned, with no list, footer
            // buttons, links or total.
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Every record in `dataOut` is one person's opening balance, carrying `per_code_`,
            // `per_sup_name_`, `sup_code_`, `sup_name_`, `amount_`, `final_` and `remark_`.
            DataSet dataOut = svr.dataOut();
            // 基础数据展示
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(blockStyle.getIt());
                // The lambda reads `per_code_` from the current record of `dataOut`, so each
                // card's delete link carries its own person code as `perSupCode` for `delete()`.
                block11.slot1(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmAcCpPerInit.class.getSimpleName() + ".delete");
                    url.putParam("perSupCode", dataOut.getString("per_code_"));
                    return url.getUrl();
                }).text(Lang.as("删除")));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("个人代码"), "per_code_"));
                block2.slot1(blockStyle.getRowString(Lang.as("个人名称"), "per_sup_name_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getString(Lang.as("归属供应商代码"), "sup_code_"));
                block3.slot1(blockStyle.getString(Lang.as("归属供应商名称"), "sup_name_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber(Lang.as("期初余额"), "amount_"));
                // `final_` is a boolean turned into a label for effective or not yet effective,
                // rather than shown raw.
                block4.slot1(chunkStyle.getCustomRowString(Lang.as("生效状态"), "final_", () -> {
                    return dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效");
                }));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                // Grid columns mirror the phone card fields; 4 and 2 are the width arguments
                // passed to the styles.
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("个人代码"), "per_code_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("个人名称"), "per_sup_name_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("归属供应商代码"), "sup_code_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("归属供应商名称"), "sup_name_", 4));
                grid.addBlock(gridStyle.getDouble(Lang.as("期初余额"), "amount_").align(AlginEnum.right));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("生效状态"), "final_", () -> {
                    return dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效");
                }, 4));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "remark_", 4));

                // The action cell has no data field and builds an HTML anchor from the current
                // record's `per_code_`. The link target is the same delete URL as the phone
                // card's.
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("操作"), "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmAcCpPerInit.class.getSimpleName() + ".delete");
                    url.putParam("perSupCode", dataOut.getString("per_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                }, 2)).display(0);

                // Saved column configuration is applied only in the grid branch; the phone chunk
                // loads none.
                grid.loadConfig(this);
            }

            UIFooter footer = jspPage.getFooter();
            // The append and take-effect buttons are shown on both layouts, after the list or
            // cards.
            footer.addButton(Lang.as("期初录入"), FrmAcCpPerInit.class.getSimpleName() + ".append");
            footer.addButton(Lang.as("生效"), FrmAcCpPerInit.class.getSimpleName() + ".takeEffect");

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName(Lang.as("批量删除")).setSite(FrmAcCpPerInit.class.getSimpleName() + ".deleteAll");
            urlSection.addUrl().setName(Lang.as("期初导入")).setSite(FrmAcCpPerInit.class.getSimpleName() + ".importExcel");

            // `SumRecord` adds up `amount_` over the rows of `dataOut`, and that total is shown as
            // the opening amount in the toolbar.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("amount_").run();

            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption(Lang.as("数据合计"));
            new StrongItem(sumSection).setName(Lang.as("期初金额")).setValue(sr.getDouble("amount_"));

            // The message left by a previous action is displayed, then blanked, so a page refresh
            // does not show it again.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The page posts back to itself. A plain visit renders the empty form, and a submit calls the
     * append service. Failure keeps the user on this page, while success returns to the list, with
     * the message passed through the buffer either way.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初数据录入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("期初余额请依照实际运营状态填写，该项将影响您的应付数据真实性！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction(FrmAcCpPerInit.class.getSimpleName() + ".append");
            // The person field is read-only and required, so a value can come only from the
            // dialog, which fills both the code and `per_sup_name_`.
            CodeNameField fdPerSupCode = new CodeNameField(form, Lang.as("个人名称"), "per_code_");
            fdPerSupCode.setNameField("per_sup_name_").setDialog("showPerSupDialog");
            fdPerSupCode.setShowStar(true).setPlaceholder(Lang.as("请选择个人名称"));
            fdPerSupCode.setRequired(true).setReadonly(true);

            DoubleField fdAmount = new DoubleField(form, Lang.as("期初金额"), "amount_");
            // The placeholder only warns that zero is not allowed; this method does not check the
            // amount itself.
            fdAmount.setPlaceholder(Lang.as("期初金额不允许为零"));

            new StringField(form, Lang.as("备注"), "remark_");

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // A non-empty result from `readAll` marks a submitted post; an empty one falls through
            // to render the form.
            if (!Utils.isEmpty(form.readAll())) {
                String ym = AccInitYearMonth.getYearMonth(this);
                // `ym_` is added to the submitted row so the new balance is stored under the
                // opening year-month, like the list's search.
                ServiceSign svr = FinanceServices.SvrAcCpPerInit.append.callLocal(this, form.current().setValue("ym_", ym));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, FrmAcCpPerInit.class.getSimpleName() + ".append");
                }

                // The success message names the person code taken from the form's code field.
                buff.setValue("msg", String.format(Lang.as("【%s】期初录入成功！"), fdPerSupCode.getString()));
                return new RedirectPage(this, "FrmAcCpPerInit");
            }

            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * No request input is read. The service is called with the handle only, and its success or
     * failure text is stored for the list page.
     */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.takeEffect.callLocal(this);
            buff.setValue("msg", svr.isOk() ? Lang.as("期初金额生效成功！") : svr.message());
            return new RedirectPage(this, "FrmAcCpPerInit");
        }
    }

    /**
     * `perSupCode` comes from the delete link built in `execute`.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            String perSupCode = getRequest().getParameter("perSupCode");
            // An empty code never reaches the service; the user is sent back with an error
            // message.
            if (Utils.isEmpty(perSupCode)) {
                buff.setValue("msg", Lang.as("个人代码不允许为空！"));
                return new RedirectPage(this, "FrmAcCpPerInit");
            }

            // The code is sent as `per_code_`, the same field name the list rows carry.
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.delete.callLocal(this, DataRow.of("per_code_", perSupCode));
            buff.setValue("msg", svr.isOk() ? Lang.as("删除成功！") : svr.message());
            return new RedirectPage(this, "FrmAcCpPerInit");
        }
    }

    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            // The same delete service is called with no `per_code_` row, so which records go is
            // decided by the service.
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.delete.callLocal(this);
            buff.setValue("msg", svr.isOk() ? Lang.as("删除成功！") : svr.message());
            return new RedirectPage(this, "FrmAcCpPerInit");
        }
    }

    /**
     * Each `addColumn` maps a spreadsheet column to a field name of the row that `importExecute`
     * receives. The function code `importExcel` is the name of this method.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("per_code_", Lang.as("个人代码"));
        page.addColumn("per_name_", Lang.as("个人名称"));
        page.addColumn("obj_code_", Lang.as("对象代码"));
        page.addColumn("amount_", Lang.as("期初金额"));
        page.addColumn("remark_", Lang.as("备注"));
        return page.show();
    }

    /**
     * No preparation is needed before an import starts.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * A failed service call is thrown as `WorkingException` and caught just below along with any
     * other exception. So every row ends in a failure result carrying the message, rather than
     * stopping the import.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            ServiceSign sign = FinanceServices.SvrAcCpPerInit.importInit.callLocal(handle, current);
            if (sign.isFail()) {
                throw new WorkingException(sign.dataOut().message());
            }
            // On success, `UID_` from the service output is reported as the row's identifier.
            return ImportResult.succeed(sign.dataOut().getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * Nothing runs after the import completes.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage message) throws Exception {
    }

    /**
     * Dispatches a request's function id to the matching method of this form through
     * `callDefault`.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
