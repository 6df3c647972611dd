/*
 * Maintains the cash flow statement template rows: it lists and searches them, edits one row by
 * its code, adds new rows, restores the default set and exports the list to Excel. Each action
 * builds a page and hands its data to the matching FinanceServices.SvrCashFlow call (search,
 * modify, append or importNew), run locally. Result messages cross requests through a per-user
 * MemoryBuffer under the key "msg". execute and importNew share the buffer named after the class,
 * so importNew stores its outcome and redirects to the list, which shows the message once and
 * clears it. modify keeps its own ".modify" buffer and redirects back to itself after saving.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIText;

import com.sytenix.accounting.entity.CashFlowEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form under the TAcc basic-settings menu as a submenu of FrmTAccBase and requires
 * the acc.data.report2 permission; prototype scope gives each lookup from the Spring container a
 * new instance.
 */
@Webform(module = "TAcc", name = "现金流量维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 17, subname = "现金流量", parent = "FrmTAccBase")
@Description("维护现金流量表模板，编写现金流量公式")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "陈安", name = "周平", date = "2024-04-03")
public class FrmCashFlow extends CustomForm {
    /**
     * Builds the list page in this order: help, search form, service query, footer buttons, a
     * phone or desktop layout, export link, then any pending message. If the search fails, the
     * message is stored in the buffer and the page returns before the list, footer and export link
     * are added.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("对现金流量表的数据查询 增加 修改"));
        }
        // The buffer key combines the user code with the class name, which importNew also uses, so
        // a restore result written there is shown by this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCashFlow.class.getSimpleName());) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCashFlow");
            search.buffer(buff);
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The search starts from an empty row. readAll then fills it from the request, so
            // SearchText_ holds whatever the user typed, or stays unset on the first visit.
            search.dataRow(new DataRow());
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询现金流量
            ServiceSign svr = FinanceServices.SvrCashFlow.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 增加 导入默认值按钮
            UIFooter footer = jspPage.getFooter();
            {
                footer.addButton(Lang.as("增加"), "FrmCashFlow.append");
                footer.addButton(Lang.as("恢复默认值"), "FrmCashFlow.importNew");
            }

            // Phone clients get stacked blocks per record. Other clients get a configurable grid
            // with more columns, including 收/支.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(style1.getIt());
                    block.slot1(style1.getRowString(Lang.as("现金流量名称"), "Name_").hideTitle(true));
                    // The lambda reads Code_ from dataOut's current record, so it yields the right
                    // link only when called while the chunk is positioned on each row. Each row
                    // then links to modify with its own code.
                    block.slot2(style1.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmCashFlow.modify");
                        url.putParam("Code_", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                }
                {
                    // Row number and code share one line; the formula and the remark get a full
                    // line each below.
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString(Lang.as("行号"), "RowNo_"));
                    block.slot1(style1.getRowString(Lang.as("现金流量代码"), "Code_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString(Lang.as("现金流量公式"), "CashFormula_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString(Lang.as("备注"), "Remark_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                SsrGridStyleDefault style1 = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                {
                    grid.addBlock(style1.getIt()).display(0);
                    grid.addBlock(style1.getString(Lang.as("现金流量代码"), "Code_", 3));
                    grid.addBlock(style1.getString(Lang.as("行号"), "RowNo_", 3));
                    // The shown name is the text FinanceTools.copyBlankSpace returns for the row's
                    // Level_ followed by Name_. Left alignment keeps that prefix at the start of
                    // the cell, so rows with different levels line up by their prefix.
                    grid.addBlock(style2.getCustomString(Lang.as("现金流量名称"), "Name_", () -> {
                        return FinanceTools.copyBlankSpace(dataOut.getInt("Level_")) + dataOut.getString("Name_");
                    }, 8)).option("align", AlginEnum.left.name());
                    grid.addBlock(style1.getString(Lang.as("现金流量公式"), "CashFormula_", 8));
                    // CollectBranch_ is stored as a number and shown through the CollectBranchEnum
                    // values list, the same list the modify and append forms offer as options.
                    grid.addBlock(style1.getNumber(Lang.as("收/支"), "CollectBranch_", 2)
                            .toList(CashFlowEntity.CollectBranchEnum.values()));
                    grid.addBlock(style1.getString(Lang.as("备注"), "Remark_", 8));
                    // Like the phone layout, the URL callback reads Code_ from the record the grid
                    // is rendering, so each row opens modify for its own code.
                    grid.addBlock(style1.getOpera(2)).onCallback("url", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmCashFlow.modify");
                        url.putParam("Code_", dataOut.getString("Code_"));
                        return url.getUrl();
                    }).display(0);
                }
                // Saved column settings are loaded only after every block is added, so they can
                // apply to the full set of columns.
                grid.loadConfig(this);
            }

            // 导出Excel
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link carries the search service's id and export key as request parameters
            // for the export action.
            section.addUrl().setSite("FrmCashFlow.export").setName(Lang.as("导出到Excel")).putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // Clearing the stored message after showing it means a reload of the list does not
            // repeat an old result.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, naming this form and the export action's URL.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmCashFlow.class.getSimpleName(), "FrmCashFlow.export");
    }

    /**
     * Edits one row chosen by the Code_ request parameter. The first request only shows the form;
     * a request that carries a non-empty opera parameter saves and redirects.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(FrmCashFlow.class.getSimpleName(), Lang.as("现金流量维护"));
            header.setPageTitle(Lang.as("修改"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCashFlow.class.getSimpleName() + ".modify");) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("现金流量 修改"));
                section.addLine(Lang.as("函数: "));
                section.addLine("row(#100): " + Lang.as("通过现金流量表取得行号获取余额"));
                section.addLine("ac(1001): " + Lang.as("通过会计科目余额表取得科目代码获取余额"));
                section.addLine(Lang.as("例子: "));
                section.addLine("①=row(#100)+row(#101)");
                section.addLine("②row(#100)");
                section.addLine("③ac(1001)");
            }
            UIFormVertical form = jspPage.createForm();
            // The same code selects the record to load and is passed on in the redirect after
            // saving, so the reloaded page shows the same row.
            String code = getRequest().getParameter("Code_");
            {
                form.setId("form");
                form.setAction("FrmCashFlow.modify");
                // If no entity exists for the code, for example when Code_ is absent or stale, a
                // WorkingException with the code in its text ends the request instead of showing
                // an empty form.
                var open = EntityOne.open(this, CashFlowEntity.class, code)
                        .isEmptyThrow(() -> new WorkingException(
                                String.format(Lang.as("现金流量代码：%s 不存在 无法进行修改"), code)));
                // The stored record becomes the form's record, so each field below starts with its
                // saved value.
                DataRow dataSet = open.dataSet().records().get(0);
                form.setRecord(dataSet);
                StringField fdCode = new StringField(form, Lang.as("代码"), "Code_");
                // The code is the key used to load and redirect, so it is shown but cannot be
                // edited.
                fdCode.setReadonly(true);
                new StringField(form, Lang.as("名称"), "Name_");
                new StringField(form, Lang.as("序"), "It_");
                OptionField fdAssortment = new OptionField(form, Lang.as("收/支"), "CollectBranch_", 5);
                fdAssortment.copyValues(CashFlowEntity.CollectBranchEnum.values());
                // The label is HTML whose click calls showMathDialog(2), a client-side helper for
                // composing the formula.
                new TextAreaField(form, String.format("<span onclick='showMathDialog(2)'><u>%s</u></span>", Lang.as("现金流量公式")),
                        "CashFormula_");
                new StringField(form, Lang.as("备注"), "Remark_");
                // readAll lays any posted values over the loaded record, so form.current() below
                // holds the stored row with the user's edits.
                form.readAll();
            }
            UIFooter footer = jspPage.getFooter();
            {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", form.getId()));
            }
            String submit = getRequest().getParameter("opera");
            // Any non-empty opera value triggers a save. The outcome goes into the buffer rather
            // than onto the page, because the redirect that follows builds a fresh page that reads
            // it back.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr = FinanceServices.SvrCashFlow.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }
                // Redirecting after the save means a browser refresh reloads the edit page instead
                // of posting the change again.
                return new RedirectPage(this, FrmCashFlow.class.getSimpleName() + ".modify").put("Code_", code);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows an empty entry form and, when opera is posted, adds a row. Unlike modify, it does not
     * redirect: the message is set directly on the page built in this same request.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(FrmCashFlow.class.getSimpleName(), Lang.as("现金流量维护"));
            header.setPageTitle(Lang.as("增加"));
        }
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("现金流量 增加"));
                section.addLine(Lang.as("函数: "));
                section.addLine(Lang.as("row(#100): 通过现金流量表取得行号获取余额"));
                section.addLine(Lang.as("ac(1001): 通过会计科目余额表取得科目代码获取余额"));
            }
        }
        {
            // These links only run client-side dialog helpers that produce math, row and ac
            // formula snippets; no server action is involved.
            UIToolbar toolBar = jspPage.getToolBar();
            UISheetUrl section = new UISheetUrl(toolBar);
            section.addUrl(
                    new UrlRecord(String.format("javascript: %s(%s);", "showMathDialog", 2),
                            Lang.as("math函数生成器")));
            section.addUrl(
                    new UrlRecord(String.format("javascript: %s(%s);", "showRowDialog", 2),
                            Lang.as("row函数生成器")));
            section.addUrl(new UrlRecord(String.format("javascript: %s();", "showAcDialog"), Lang.as("ac函数生成器")));
        }
        {
            UIFooter footer = jspPage.getFooter();
            // Although it is named search, this is the entry form whose posted fields become the
            // new row.
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCashFlow.append");
            search.setId("cashFlowAdd");
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            StringField fdName = new StringField(search, Lang.as("现金流量名称"), "Name_");
            fdName.setPlaceholder(Lang.as("现金流量名称不允许为空"));
            fdName.setShowStar(true);
            OptionField fdAssortment = new OptionField(search, Lang.as("收/支"), "CollectBranch_", 5);
            fdAssortment.copyValues(CashFlowEntity.CollectBranchEnum.values());
            TextAreaField cFields = new TextAreaField(search, Lang.as("现金流量公式"), "CashFormula_");
            cFields.setMark(new UIText()
                    .setText(Lang.as("例：①=row(#100)+row(#101) ②row(#100) ③ac(1001)")));
            new StringField(search, Lang.as("备注"), "Remark_");
            search.readAll();
            String submit = getRequest().getParameter("opera");
            // search.current() holds the posted name, collect/branch value, formula and remark. On
            // failure the service message is shown and the page returns with the entered values
            // still in place.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr = FinanceServices.SvrCashFlow.append.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage(Lang.as("添加成功"));
            }
        }
        return jspPage;
    }

    /**
     * Calls the service with an empty row to restore the default template, stores the result
     * message in the buffer shared with execute, and redirects to the list, where the message
     * appears once.
     */
    public IPage importNew() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCashFlow.class.getSimpleName())) {
            var svr = FinanceServices.SvrCashFlow.importNew.callLocal(this, new DataRow());
            {
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("恢复默认值成功!"));
                }
            }
        }

        return new RedirectPage(this, FrmCashFlow.class.getSimpleName());
    }

    /**
     * Passes the requested function id to CustomForm's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
