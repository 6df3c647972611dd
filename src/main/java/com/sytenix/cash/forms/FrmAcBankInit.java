/*
 * Handles entry of opening bank-fund balances for the year-month in which the financial books
 * open. The list action, execute, sends a bank-name filter to the local SvrAcBankInit search
 * service. It shows the rows as chunks on phones or as a grid otherwise, and adds a total of
 * amount_. The append, takeEffect, delete and deleteAll actions call the service operation of the
 * same name, except that deleteAll calls delete. Of these, takeEffect, delete and deleteAll render
 * nothing themselves: they write a "msg" value into a per-user memory buffer keyed "FrmAcBankInit"
 * and redirect to the list, which shows that message once and clears it. Excel import feeds each
 * spreadsheet row to the same append service through the IimportExcel callbacks.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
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
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "资金期初录入", group = MenuGroupEnum.基本设置)
@Description("资金期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-13")
public class FrmAcBankInit extends CustomForm implements IimportExcel {

    @Override//资金期初列表
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资金期初录入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对存货的成本金额进行调整"));

        // The buffer key matches the one used by takeEffect, delete and deleteAll, so messages
        // they store before redirecting are read back at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // 获取财务帐开启期间
            String ym = AccInitYearMonth.getYearMonth(this);

            // This row holds the search criteria; ym_ is preset to the opening year-month so the
            // read-only field shows it, and the same row is passed to the search service below.
            DataRow current = new DataRow();
            current.setValue("ym_", ym);

            //创建查询用form表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmAcBankInit.class.getSimpleName());
            search.templateId(FrmAcBankInit.class.getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("银行名称"), "bank_name_")
                    .dialog(new String[]{DialogConfig.showsaBankNameDialog()})
                    .readonly(true)));
            search.addBlock(style.getString(Lang.as("开账年月"), "ym_").readonly(true));
            search.loadConfig(this);
            search.strict(false);
            // After loadConfig and strict(false), readAll copies submitted request fields such as
            // bank_name_ into current, so the search call gets the user's bank filter together
            // with ym_.
            search.readAll(getRequest(), "submit");

            // 调用服务获取资金期初列表
            ServiceSign callLocal = FinanceServices.SvrAcBankInit.search.callLocal(this, current);
            // On a failed search the page carries only the service message, with no list, footer
            // buttons or totals.
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            // 将资金期初列表数据赋值给DataSet
            DataSet dataOut = callLocal.dataOut();

            // 创建查询结果列表
            if (getClient().isPhone()) {
                // 创建查询结果列表
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style2 = chunk.defaultStyle();
                SsrChunkStyleCommon style3  = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style2.getIt());
                block1.slot1(style2.getString("", "bank_name_"));
                // The lambda runs while each record is rendered and reads bank_name_ from
                // dataOut's current row, so every delete link targets its own bank through the
                // delete action's bank_name_ parameter.
                block1.slot2(style3.getCustomString("", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcBankInit.delete");
                    url.putParam("bank_name_", dataOut.getString("bank_name_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(style2.getNumber(Lang.as("期初余额"), "amount_"));
                // The boolean final_ is shown as a label rather than true/false: set means already
                // effective, clear means not yet effective.
                block2.slot1(style3.getCustomString(Lang.as("生效状态"), "final_",
                        () -> dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效")));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(style2.getRowString(Lang.as("备注"), "remark_"));
            } else {
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                // 创建查询结果列表
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt()).display(0);
                grid.addBlock(style2.getString(Lang.as("银行名称"), "bank_name_", 4));
                grid.addBlock(style2.getDouble(Lang.as("期初余额"), "amount_")
                        .align(AlginEnum.right));
                grid.addBlock(style3.getCustomString(Lang.as("生效状态"), "final_",
                        () -> dataOut.getBoolean("final_") ? Lang.as("已生效") : Lang.as("未生效"), 4));
                grid.addBlock(style2.getString(Lang.as("备注"), "remark_", 4));
                // This is the same per-row delete link as the phone layout builds, placed in an
                // operations column.
                grid.addBlock(style3.getCustomString(Lang.as("操作"), "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcBankInit.delete");
                    url.putParam("bank_name_", dataOut.getString("bank_name_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("删除"));
                }, 2)).display(0);
                // Each grid template receives the icon used by its template-configuration control.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // 创建底部
            UIFooter footer = jspPage.getFooter();
            // Both buttons lead to separate actions: append opens the entry form and takeEffect
            // applies the balances, then returns here with a message.
            footer.addButton(Lang.as("期初录入"), "FrmAcBankInit.append");
            footer.addButton(Lang.as("生效"), "FrmAcBankInit.takeEffect");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("批量删除")).setSite("FrmAcBankInit.deleteAll");
            section1.addUrl().setName(Lang.as("资金期初导入")).setSite("FrmAcBankInit.importExcel");

            // 数据合计
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("amount_").run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("期初金额")).setValue(sr.getDouble("amount_"));

            // 参数传递数据提示
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the entry form and, once it is submitted, checks the values in order before calling
     * the append service. A first visit with no submitted data only renders the form. A blank bank
     * name, a non-numeric amount such as "abc" or an amount of "0" each stop with a message. An
     * amount of "-50" passes, since only zero is refused.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("期初数据录入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("期初余额请依照实际运营状态填写，该项将影响您的财务数据真实性！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // 创建表单
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcBankInit.append");
            StringField fdBank = new StringField(form, Lang.as("银行名称"), "bank_name_");
            // The bank name can only be filled through the bank-name dialog, because the field is
            // read-only.
            fdBank.setDialog("showsaBankNameDialog");
            fdBank.setReadonly(true);
            StringField fdAmount = new StringField(form, Lang.as("期初金额"), "amount_");
            // 录入备注
            new StringField(form, Lang.as("备注"), "remark_");
            // 读入数据
            form.readAll();

            // 创建底部
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // An empty read means the form was not submitted, so the blank form is returned
            // without validation.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }
            if (Utils.isEmpty(fdBank.getString())) {
                jspPage.setMessage(Lang.as("银行名称不允许为空！"));
                return jspPage;
            }
            if (Utils.isNotNumeric(fdAmount.getString())) {
                jspPage.setMessage(Lang.as("金额必须是数字！"));
                return jspPage;
            }
            if (fdAmount.getDouble() == 0) {
                jspPage.setMessage(Lang.as("期初金额不允许为零！"));
                return jspPage;
            }

            // 调用服务执行数据库更新
            ServiceSign callLocal = FinanceServices.SvrAcBankInit.append.callLocal(this, form.current());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }

            // The success message is shown on the entry page itself, leaving the form available
            // for the next entry instead of redirecting to the list.
            jspPage.setMessage(Lang.as("期初数据录入成功"));
            return jspPage;
        }
    }

    // 生效
    public IPage takeEffect() {
        // Applies the entered balances through the service with no input row; success or the
        // service error goes into the buffer for the list page to show after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            ServiceSign callLocal = FinanceServices.SvrAcBankInit.takeEffect.callLocal(this);
            buff.setValue("msg", callLocal.isOk() ? Lang.as("期初金额生效成功！") : callLocal.message());
            return new RedirectPage(this, "FrmAcBankInit");
        }
    }

    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // The bank name arrives as the query parameter built by the delete links on the list
            // page.
            String bankName = getRequest().getParameter("bank_name_");
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", Lang.as("银行名称不允许为空！"));
                return new RedirectPage(this, "FrmAcBankInit");
            }
            ServiceSign callLocal = FinanceServices.SvrAcBankInit.delete.callLocal(this, DataRow.of("bank_name_", bankName));
            buff.setValue("msg", callLocal.isOk() ? Lang.as("删除成功！") : callLocal.message());
            return new RedirectPage(this, "FrmAcBankInit");
        }
    }

    // 批量删除
    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // Calls the same delete service as the single delete, but passes no bank_name_ row;
            // which records are removed is decided by the service.
            ServiceSign callLocal = FinanceServices.SvrAcBankInit.delete.callLocal(this);
            buff.setValue("msg", callLocal.isOk() ? Lang.as("删除成功！") : callLocal.message());
            return new RedirectPage(this, "FrmAcBankInit");
        }
    }

    @Override
    public IPage importExcel() throws Exception {
        // The three column codes match the fields of the manual entry form, so each imported row
        // reaches the append service in the same shape as form.current().
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("bank_name_", Lang.as("银行名称"));
        page.addColumn("amount_", Lang.as("期初金额"));
        page.addColumn("remark_", Lang.as("备注"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            // Each spreadsheet row is sent to append on its own. A failure becomes a
            // WorkingException with the service message, which the catch below turns into a failed
            // ImportResult, so one bad row reports failure without throwing out of the import.
            ServiceSign callLocal = FinanceServices.SvrAcBankInit.append.callLocal(handle, current);
            if (callLocal.isFail()) {
                throw new WorkingException(callLocal.dataOut().message());
            }
            // On success the new record's UID_ from the service output identifies the imported
            // row.
            return ImportResult.succeed(callLocal.dataOut().getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }

    @Override
    public String _call(String funcId) throws Exception {
        // Action dispatch by function id is left to the base class's default handling.
        return super.callDefault(funcId);
    }
}
