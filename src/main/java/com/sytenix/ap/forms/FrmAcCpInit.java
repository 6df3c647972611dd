/*
 * Manages suppliers' payable opening balances for the company's opening year-month. The execute
 * method asks SvrAcCpInit.search for the records and shows them in a search form plus a grid, or
 * in chunks on phones, with a total and links to the other actions. The append, takeEffect, delete
 * and deleteAll methods call SvrAcCpInit and redirect. Each one leaves its status text under "msg"
 * in a per-user MemoryBuffer keyed by the form name, and the next rendered page shows that text
 * once and clears it. The Excel import passes each sheet row to appendAcSupInit through
 * importExecute after stamping the same year-month.
 */
package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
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

import com.sytenix.ap.services.SvrAcCpInit;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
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
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;

/**
 * 应付期初录入
 */
@Webform(module = "FrmAPManage", name = "应付期初录入", group = MenuGroupEnum.基本设置)
@Description("应付期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵华", date = "2024-02-26")
public class FrmAcCpInit extends CustomForm implements IimportExcel {

    /**
     * Builds the list page; the search row, the service result and the redirect message all meet
     * in this one method.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("应付期初录入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("应付期初录入"));
        // The same user/form buffer is opened by every action in this class, which is how their
        // "msg" results reach this page after a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // ====================表格==================
            String ym = AccInitYearMonth.getYearMonth(this);
            // ym_ is seeded from the company opening year-month setting rather than the request,
            // and the field is shown read-only, so the period cannot be typed in.
            DataRow current = new DataRow();
            current.setValue("ym_", ym);

            // 搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmAcCpInit.class.getSimpleName());
            search.templateId(FrmAcCpInit.class.getSimpleName() + "execute_" + "search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("开账年月"), "ym_").readonly(true)
            ));
            // The supplier field is read-only, so a value can only come from the supplier dialog.
            search.addBlock(
                            style.getCodeName(Lang.as("供应商名称"), "sup_code_", DialogConfig.showSupDialog())
                                    .readonly(true))
                    .display(0);
            search.loadConfig(this);
            search.strict(false);
            // Request values are read into current here; this must happen before the service call
            // below, which takes current as its filter.
            search.readAll(getRequest(), "submit");

            // 数据服务
            DataSet dataOut = SpringBean.get(SvrAcCpInit.class).search(this, current).elseThrow(jspPage);

            // Phones get stacked blocks per record, and other clients get a grid; both show the
            // same fields and delete link.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getRowString(Lang.as("供应商代码"), "sup_code_"));
                // The lambda reads dataOut's current row at render time, so each record's link
                // carries its own supplier code as supCode, the parameter delete() reads.
                block1.slot2(style5.getCustomString("", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCpInit.delete");
                    url.putParam("supCode", dataOut.getString("sup_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(style4.getRowString(Lang.as("供应商名称"), "sup_name_"));
                block2.slot1(style4.getNumber(Lang.as("期初余额"), "amount_"));

                VuiBlock2201 block21 = new VuiBlock2201(chunk);
                // final_ is shown as text: true renders the effective caption, and false the
                // not-effective one.
                block21.slot0(style5.getCustomString(Lang.as("生效状态"), "final_", () -> dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效")));
                block21.slot1(style4.getString(Lang.as("备注"), "remark_"));
            } else {
                // 列表
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_" + "grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                // 创建字段
                grid.addBlock(style2.getIt()).display(0);
                grid.addBlock(style2.getString(Lang.as("供应商代码"), "sup_code_", 4));
                grid.addBlock(style2.getString(Lang.as("供应商名称"), "sup_name_", 4));
                grid.addBlock(style2.getDouble(Lang.as("期初余额"), "amount_").align(AlginEnum.right));
                grid.addBlock(style3.getCustomString(Lang.as("生效状态"), "final_", () -> dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效"), 4));
                grid.addBlock(style2.getString(Lang.as("备注"), "remark_", 4));
                // The operations column has no data field; its content is the per-row delete link
                // built the same way as in the phone layout.
                grid.addBlock(style3.getCustomString(Lang.as("操作"), "",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmAcCpInit.delete");
                            url.putParam("supCode", dataOut.getString("sup_code_"));
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                        }, 2))
                        .display(0);
                grid.loadConfig(this);
            }

            // 底部
            UIFooter footer = jspPage.getFooter();
            // These buttons lead to the entry form and to the action that makes the balances take
            // effect.
            footer.addButton(Lang.as("期初录入"), "FrmAcCpInit.append");
            footer.addButton(Lang.as("生效"), "FrmAcCpInit.takeEffect");

            // 快捷菜单
            {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // Bulk delete reaches the same service method as the per-row link, but without a
                // supplier code.
                section1.addUrl().setName(Lang.as("批量删除")).setSite("FrmAcCpInit.deleteAll");
                section1.addUrl().setName(Lang.as("期初导入")).setSite("FrmAcCpInit.importExcel");
            }
            {
                // 汇总版块
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("amount_").run();
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                new StrongItem(section2).setName(Lang.as("期初金额")).setValue(sr.getDouble("amount_"));
            }

            // A message left by a redirected action is shown once and then blanked, so refreshing
            // the page does not show it again.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 期初数据录入
     */
    public IPage append() {
        // Serves both the entry form and its submission, and tells them apart by what readAll
        // returns.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初数据录入"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("期初余额请依照实际运营状态填写，该项将影响您的应付数据真实性！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // 表单页面
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcCpInit.append");
            // 供应商代码
            CodeNameField fdSupCode = new CodeNameField(form, Lang.as("供应商名称"), "sup_code_");
            fdSupCode.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog());
            fdSupCode.setShowStar(true).setPlaceholder(Lang.as("请选择供应商"));
            // The supplier is required and read-only, so it must be picked through the dialog.
            fdSupCode.setRequired(true).setReadonly(true);
            // 期初金额
            StringField fdAmount = new StringField(form, Lang.as("期初金额"), "amount_");
            // The amount's only hint is this placeholder; the page passes the value to
            // appendAcSupInit unchecked.
            fdAmount.setPlaceholder(Lang.as("期初金额不允许为零"));
            //备注
            new StringField(form, Lang.as("备注"), "remark_");
            // 默认设置
            form.readAll();

            // 底部
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // 数据
            if (!Utils.isEmpty(form.readAll())) {
                String ym = AccInitYearMonth.getYearMonth(this);
                // The opening year-month is added to the submitted row before saving, the same way
                // importExecute does it.
                DataSet dataOut = SpringBean.get(SvrAcCpInit.class).appendAcSupInit(this, form.current().setValue("ym_", ym));
                // On failure the service message is kept in the buffer and the browser goes back
                // to this form, where the message is shown.
                if (dataOut.isFail()) {
                    buff.setValue("msg", dataOut.message());
                    return new RedirectPage(this, "FrmAcCpInit.append");
                }
                // On success the list page shows the confirmation with the supplier field's value
                // filled in.
                buff.setValue("msg", String.format(Lang.as("【%s】期初录入成功！"), fdSupCode.getString()));
                return new RedirectPage(this, "FrmAcCpInit");
            }

            // Shows a failure message left by the redirect above once, then clears it.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 生效
     */
    public IPage takeEffect() {
        // Has no page of its own: it calls the service without a row and stores either the success
        // text or the service message for execute to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            DataSet dataOut = SpringBean.get(SvrAcCpInit.class).takeEffect(this);
            buff.setValue("msg", dataOut.isOk() ? Lang.as("期初金额生效成功！") : dataOut.message());
            return new RedirectPage(this, "FrmAcCpInit");
        }
    }

    /**
     * 删除数据
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // supCode comes from the delete links built in execute.
            String supCode = getRequest().getParameter("supCode");
            // Without a supplier code the service is not called; only a message is stored.
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "FrmAcCpInit");
            }
            DataSet dataOut = SpringBean.get(SvrAcCpInit.class).delete(this, DataRow.of("sup_code_", supCode));
            buff.setValue("msg", dataOut.isOk() ? Lang.as("删除成功！") : dataOut.message());
            return new RedirectPage(this, "FrmAcCpInit");
        }
    }

    // 批量删除
    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // The row has no sup_code_, unlike delete(); the same service method gets it, and the
            // result message is handled identically.
            DataSet dataOut = SpringBean.get(SvrAcCpInit.class).delete(this, new DataRow());
            buff.setValue("msg", dataOut.isOk() ? Lang.as("删除成功！") : dataOut.message());
            return new RedirectPage(this, "FrmAcCpInit");
        }
    }

    /**
     * Routes function ids to the parent's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // ========= execl导入
    @Override
    public IPage importExcel() throws Exception {
        // The column keys match the fields appendAcSupInit receives from the entry form, so each
        // sheet row can be passed to it once the opening period is added.
        ImportExcelPage page = new ImportExcelPage(this);
        // The menu id and function code tell the shared import page which form and which import
        // this is.
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("sup_code_", Lang.as("供应商代码"));
        page.addColumn("sup_name_", Lang.as("供应商名称"));
        page.addColumn("amount_", Lang.as("期初金额"));
        page.addColumn("remark_", Lang.as("备注"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Saves one sheet row, stamped with the opening year-month; elseThrow turns a service failure
     * into an exception, and the catch reports it as this row's failure text instead of letting it
     * propagate.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            String ym = AccInitYearMonth.getYearMonth(this);
            DataSet dataOut = SpringBean.get(SvrAcCpInit.class).appendAcSupInit(this, current.setValue("ym_", ym)).elseThrow();
            // The new record's UID_ from the service result identifies the imported row.
            return ImportResult.succeed(dataOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
}
