/*
 * Serves a web page for browsing, adding, editing, deleting and approving bank exchange-difference
 * adjustment records, with every data operation delegated to the
 * FinanceServices.SvrBankExchangeAdjust service. execute renders a search form and a result grid,
 * and each grid row links to modify for editing. The grid form posts the checked record UIDs to
 * updateStatus. delete and updateStatus store a result message in a per-user MemoryBuffer keyed
 * "FrmBankExchangeAdjust" and redirect to the list, which shows that message once and clears it.
 * modify does the same with its own buffer key, redirecting back to itself after a save.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring prototype scope makes the container create a new form instance each time the bean is
 * requested, so request state held by the instance is not shared.
 */
@Webform(module = "FrmCashManage", name = "汇差金额调整", group = MenuGroupEnum.定制菜单)
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class FrmBankExchangeAdjust extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchAccBook1300", Lang.as("银行存款余额"));
        header.setPageTitle(Lang.as("汇差金额调整"));

        // The buffer is keyed by user code and this form name, the same key delete and
        // updateStatus write to, so their messages surface here; try-with-resources closes it when
        // the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankExchangeAdjust")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("汇差金额调整"));

            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmBankExchangeAdjust");
            // 调整年月
            StringField fdDate = new StringField(search, Lang.as("调整年月"), "YM_");
            fdDate.setPlaceholder("yyyyMM");
            // The pattern accepts exactly six digits, such as 202405 in the yyyyMM placeholder
            // format.
            fdDate.setPattern("\\d{6}");
            fdDate.setDialog(DialogConfig.showYMDialog());
            // The current year-month is set as the default before readAll, so a submitted YM_
            // value replaces it and an unsubmitted one leaves this month as the filter.
            search.current().setValue(fdDate.getField(), new Datetime().getYearMonth());
            // 银行名称
            StringField fBankCode = new StringField(search, Lang.as("银行名称"), "BankCode_");
            fBankCode.setReadonly(true);
            fBankCode.setPlaceholder(Lang.as("请点击选择银行"));
            fBankCode.setDialog("showsaBankNameDialog");
            // 审核状态
            OptionField fdApproval = new OptionField(search, Lang.as("审核状态"), "Final_");
            // The empty key is labelled as "all", so choosing it leaves the approval status
            // unfiltered.
            fdApproval.put("", Lang.as("所有"));
            fdApproval.put("false", Lang.as("未审核"));
            fdApproval.put("true", Lang.as("已审核"));

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 检索
            var svr = FinanceServices.SvrBankExchangeAdjust.search.callLocal(this, search.current());
            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // The footer approval buttons submit this form, whose second submitForm argument is
            // what updateStatus later reads as the "opera" parameter.
            aform.setAction("FrmBankExchangeAdjust.updateStatus");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            // 选择
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            // Every row checkbox shares the name checkBoxName and carries the row's UID_, so a
            // submit sends all checked UIDs as repeated values of one parameter.
            select.createText((rs, html) -> html
                    .print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", rs.getString("UID_")));
            // 序
            ItField i1 = new ItField(grid);
            // 调整年月
            StringField s1 = new StringField(grid, Lang.as("调整年月"), "YM_", 4);
            s1.setShortName("");
            // 银行名称
            StringField s2 = new StringField(grid, Lang.as("银行名称"), "BankCode_", 4);
            // 科目名称
            StringField s3 = new StringField(grid, Lang.as("科目名称"), "Name_", 4);
            // 管理编号
            StringField s4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            // 摘要
            StringField s5 = new StringField(grid, Lang.as("摘要"), "Subject_", 4);
            // 审核状态
            BooleanField b1 = new BooleanField(grid, Lang.as("审核状态"), "Final_", 3);
            b1.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));
            // 调整金额
            DoubleField d1 = new DoubleField(grid, Lang.as("调整金额"), "AdjustAmount_", 4);
            // 操作
            OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
            // Each row's operation link opens modify with that row's UID_ as the record key.
            o1.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmBankExchangeAdjust.modify");
                url.putParam("UID_", ds.getString("UID_"));
            });

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), "FrmBankExchangeAdjust.append");

            // When the filter is approved, the button offers to revert the records to unapproved.
            // For any other filter, including "all", it offers to approve them.
            if (fdApproval.getBoolean()) {
                footer.addButton(Lang.as("设为未审核"), "javascript:submitForm('form2','false')");
            } else {
                footer.addButton(Lang.as("设为已审核"), "javascript:submitForm('form2','true')");
            }
            // The footer's check-all control targets the same checkbox name the grid rows use.
            footer.setCheckAllTargetId("checkBoxName");

            // On phones the grid columns are regrouped into four stacked lines per record instead
            // of one wide row.
            if (getClient().isPhone()) {
                // 第一行
                grid.addLine().addItem(i1, s1, o1);
                grid.addLine().addItem(s2, s3).setTable(true);
                grid.addLine().addItem(s4, s5).setTable(true);
                grid.addLine().addItem(b1, d1).setTable(true);
            }

            // A message left by delete or updateStatus before their redirect is shown once and
            // then blanked, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //增加
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBankExchangeAdjust", Lang.as("汇差金额调整"));
        header.setPageTitle(Lang.as("增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("汇差金额调整增加"));

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        // The form targets this same method, so both the empty form and its submission are handled
        // here.
        search.setAction("FrmBankExchangeAdjust.append");
        search.setId("append");
        // 会计科目
        CodeNameField fdAccCode = new CodeNameField(search, Lang.as("会计科目"), "AccCode_");
        fdAccCode.setPlaceholder(Lang.as("请选择会计科目"));
        fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
        // 银行名称
        StringField fBankCode = new StringField(search, Lang.as("银行名称"), "BankCode_");
        fBankCode.setReadonly(true);
        fBankCode.setPlaceholder(Lang.as("请选择银行"));
        fBankCode.setDialog("showsaBankNameDialog");
        // 管理编号
        new StringField(search, Lang.as("管理编号"), "ManageNo_");
        // 摘要
        new StringField(search, Lang.as("摘要"), "Subject_");
        // 调整金额
        new DoubleField(search, Lang.as("调整金额"), "AdjustAmount_");
        // 备注
        new StringField(search, Lang.as("备注"), "Remark_");

        // 读取用户上传的表单值
        search.readAll();

        UIFooter footer = jspPage.getFooter();
        // submitForm passes 'add' as the opera value checked below.
        footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));

        // 点击增加时，触发的事件
        String submit = getRequest().getParameter("opera");
        // A plain GET has no opera parameter, so the first visit only renders the empty form.
        if (submit != null && !"".equals(submit)) {
            // The current row holds the posted AccCode_, BankCode_, ManageNo_, Subject_,
            // AdjustAmount_ and Remark_. No YM_ field exists on this form.
            var svr = FinanceServices.SvrBankExchangeAdjust.append.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                // On failure the service message is shown and the page returns early, skipping the
                // success message.
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功"));
        }

        return jspPage;
    }

    //内容
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBankExchangeAdjust", Lang.as("汇差金额调整"));
        header.setPageTitle(Lang.as("内容"));

        // This buffer uses its own key, separate from the list page's, so save messages appear
        // only after the redirect back to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankExchangeAdjust.modify")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("汇差金额调整内容"));

            String uid = getRequest().getParameter("UID_");
            // The record is loaded by calling the search service with just UID_ and taking the
            // current row of its output.
            var svr = FinanceServices.SvrBankExchangeAdjust.search.callLocal(this, DataRow.of("UID_", uid));
            DataRow dataOut = svr.dataOut().current();
            // UID_ is written back from the request so the hidden UID_ field always carries the
            // key that was asked for.
            dataOut.setValue("UID_", uid);

            UIFormVertical form = jspPage.createForm();
            form.setId("modify");
            form.setAction("FrmBankExchangeAdjust.modify");
            // Binding the loaded row to the form makes every field below display that record's
            // values.
            form.setRecord(dataOut);
            StringField fUID = new StringField(form, "uid", "UID_");
            fUID.setHidden(true);
            // 调整年月
            StringField fYM = new StringField(form, Lang.as("年月"), "YM_", 4);
            fYM.setReadonly(true);
            // 会计科目
            CodeNameField fdAccCode = new CodeNameField(form, Lang.as("会计科目"), "AccCode_");
            fdAccCode.setValue(dataOut.getString("Name_"));
            fdAccCode.setPlaceholder(Lang.as("请选择会计科目"));
            fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
            // 银行名称
            StringField fBankCode = new StringField(form, Lang.as("银行名称"), "BankCode_");
            fBankCode.setReadonly(true);
            fBankCode.setPlaceholder(Lang.as("请选择银行"));
            fBankCode.setDialog("showsaBankNameDialog");
            // 管理编号
            StringField s1 = new StringField(form, Lang.as("管理编号"), "ManageNo_");
            // 摘要
            StringField s2 = new StringField(form, Lang.as("摘要"), "Subject_");
            // 调整金额
            DoubleField d1 = new DoubleField(form, Lang.as("调整金额"), "AdjustAmount_");
            // 备注
            StringField s3 = new StringField(form, Lang.as("备注"), "Remark_");

            // 读取用户上传的表单值
            form.readAll();

            // 如果是已审核，则设置为只读
            if (dataOut.getBoolean("Final_")) {
                s1.setReadonly(true);
                s2.setReadonly(true);
                d1.setReadonly(true);
                s3.setReadonly(true);
            }

            // 点击保存时，触发的事件
            String submit = getRequest().getParameter("opera");
            // Save sends only UID_ and the editable columns, read straight from the request
            // parameters rather than from the bound record, so YM_ is never changed here.
            if (submit != null && !"".equals(submit)) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("UID_", getRequest().getParameter("UID_"));
                dataRow.setValue("Subject_", getRequest().getParameter("Subject_"));
                dataRow.setValue("AdjustAmount_", getRequest().getParameter("AdjustAmount_"));
                dataRow.setValue("Remark_", getRequest().getParameter("Remark_"));
                dataRow.setValue("ManageNo_", getRequest().getParameter("ManageNo_"));
                dataRow.setValue("AccCode_", getRequest().getParameter("AccCode_"));
                dataRow.setValue("BankCode_", getRequest().getParameter("BankCode_"));
                var svr1 = FinanceServices.SvrBankExchangeAdjust.modify.callLocal(this, dataRow);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }
                // Redirecting after the post means a browser refresh reloads the record rather
                // than resubmitting; the stored message is shown on that reload.
                return new RedirectPage(this, "FrmBankExchangeAdjust.modify").put("UID_", uid);
            }

            // Only unapproved records get save and delete actions.
            if (!dataOut.getBoolean("Final_")) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", form.getId()));
                UrlRecord urlRecord = new UrlRecord();
                // The delete link carries the same UID_ this page was opened with.
                urlRecord.setSite("FrmBankExchangeAdjust.delete").putParam("UID_", uid);
                footer.addButton(Lang.as("删除"), urlRecord.getUrl());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //删除
    public IPage delete() {
        // The buffer key matches the list page's, so the message written here is shown after the
        // redirect to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankExchangeAdjust")) {
            String uid = getRequest().getParameter("UID_");
            // A missing or whitespace-only UID_ stops the action before the service is called,
            // with an error message for the list page.
            if (uid == null || uid.trim().isEmpty()) {
                buff.setValue("msg", Lang.as("ID不允许为空！"));
                return new RedirectPage(this, "FrmBankExchangeAdjust");
            }

            // The service result decides only which message is stored; both outcomes end in the
            // same redirect to the list.
            var svr = FinanceServices.SvrBankExchangeAdjust.delete.callLocal(this, DataRow.of("UID_", getRequest().getParameter("UID_")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
        }
        return new RedirectPage(this, "FrmBankExchangeAdjust");
    }

    // 审核状态更改
    public IPage updateStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankExchangeAdjust")) {
            // All checked row UIDs arrive as repeated values of checkBoxName, and opera carries
            // 'true' or 'false' from the clicked footer button.
            String[] checkboxName = getRequest().getParameterValues("checkBoxName");
            String status = getRequest().getParameter("opera");
            // With nothing checked the browser sends no checkBoxName values, so the user is told
            // to select rows and no service call is made.
            if (checkboxName == null || checkboxName.length == 0) {
                buff.setValue("msg", Lang.as("您未选中需要审核的内容，请选中后再执行审核！"));
                return new RedirectPage(this, "FrmBankExchangeAdjust");
            } else {
                DataSet dataSet = new DataSet();
                // One row is appended per checked UID, each with the same Final_ text; for
                // example, three checked records with opera 'true' become three rows all marked
                // 'true'.
                for (String uid : checkboxName) {
                    dataSet.append();
                    dataSet.setValue("UID_", uid);
                    dataSet.setValue("Final_", status);
                }
                var svr = FinanceServices.SvrBankExchangeAdjust.ApprovalDA.callLocal(this, dataSet);
                // Only a generic success or failure text is stored; the service's own failure
                // message is not passed on to the user.
                if (svr.isOk()) {
                    buff.setValue("msg", Lang.as("审核成功"));
                } else {
                    buff.setValue("msg", Lang.as("审核失败"));
                }
            }
        }
        return new RedirectPage(this, "FrmBankExchangeAdjust");
    }

    /**
     * Dispatches the requested function id through the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
