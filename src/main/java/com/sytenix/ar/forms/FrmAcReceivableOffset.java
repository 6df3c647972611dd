/*
 * Maintains the mapping from a three-level product category to a sales-revenue account and a
 * sales-return account. The list page turns the chosen category path into class1_/class2_/class3_
 * and runs the search service. On a phone it draws one card per row; otherwise it draws a grid.
 * Each row links to the edit page through the three class keys. The add, edit and delete actions
 * call their services and then redirect back to the list. Before redirecting, they leave a result
 * message under "msg" in a memory buffer keyed by the user code and this form's name. The list
 * page shows that message once and then clears it.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对方科目维护", group = MenuGroupEnum.基本设置)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大海", date = "2024-03-25")
public class FrmAcReceivableOffset extends CustomForm {

    /**
     * Builds the list page: search form, category filter, service query, then a phone or desktop
     * layout, and finally the message left in the shared buffer by a previous add, edit or delete.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("应收对方科目维护"));

        // 提示消息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            // 搜索区域
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer lets the form remember the entered search values per user between
            // visits.
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow current = new DataRow();
            search.dataRow(current);
            // Non-strict mode lets the form write fields such as class1_ into the row even though
            // no search block declares them.
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // 商品类别
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get the category filter hidden by default and their own template id. Other
            // clients can choose to show it and use the "_pc" template.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString(Lang.as("商品类别"), "classify_")
                    .placeholder(Lang.as("请点击选择大类")).readonly(true)
                    .dialog("showProductClassDialog")).display(display);
            search.loadConfig(this);
            // readAll fills the current row from the request, so classify_ holds whatever the
            // category dialog wrote.
            search.readAll(getRequest(), "submit", "submit");
            // Splits the category path into up to three levels. For example, "A->B->C" sets
            // class1_=A, class2_=B and class3_=C. "A->B" leaves class3_ unset. An empty string
            // splits into one empty element, so class1_ is set to "".
            String[] partClass = current.getString("classify_").split("->");
            if (partClass.length > 0) {
                current.setValue("class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                current.setValue("class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                current.setValue("class3_", partClass[2]);
            }
            // 展示列表
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.search.callLocal(this, current);
            // On failure, the service message is shown and no list or footer buttons are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), "FrmAcReceivableOffset.append");

            // Phone layout uses stacked blocks per record instead of a grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("大类"), "class1_"));
                // The edit link reads the three class keys from dataOut's current row; those keys
                // are what modify uses to look the record up again.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcReceivableOffset.modify");
                    url.putParam("class1_", dataOut.getString("class1_"));
                    url.putParam("class2_", dataOut.getString("class2_"));
                    url.putParam("class3_", dataOut.getString("class3_"));
                    return url.getUrl();
                }));
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("中类"), "class2_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("系列"), "class3_"));
                // 销售收入科目
                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString(Lang.as("销售收入科目编码"), "bc_code_"));
                block3.slot1(chunkStyle.getString(Lang.as("销售收入科目名称"), "bc_name_"));
                // 销售退回科目
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle.getString(Lang.as("销售退回科目编码"), "ag_code_"));
                block4.slot1(chunkStyle.getString(Lang.as("销售退回科目名称"), "ag_name_"));

            } else {
                // Desktop grid: one column per class level, then the code and name of each
                // account, then an edit link.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("大类"), "class1_", 6);
                new StringField(grid, Lang.as("中类"), "class2_", 6);
                new StringField(grid, Lang.as("系列"), "class3_", 6);
                new StringField(grid, Lang.as("销售收入科目编码"), "bc_code_", 6);
                new StringField(grid, Lang.as("销售收入科目名称"), "bc_name_", 6);
                new StringField(grid, Lang.as("销售退回科目编码"), "ag_code_", 6);
                new StringField(grid, Lang.as("销售退回科目名称"), "ag_name_", 6);
                OperaField col8 = new OperaField(grid);
                col8.setField("fdDelete").setValue(Lang.as("内容"));
                // Each row's link passes that row's class1_, class2_ and class3_ to modify.
                col8.setShortName("").createUrl((rs, url) -> {
                    url.setSite("FrmAcReceivableOffset.modify");
                    url.putParam("class1_", rs.getString("class1_"));
                    url.putParam("class2_", rs.getString("class2_"));
                    url.putParam("class3_", rs.getString("class3_"));
                });

            }

            // 错误提示
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears only on the first list view
            // after the redirect.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows an empty entry form. When it is posted with a non-empty "opera", it splits the chosen
     * category into class levels, calls the append service, and on success redirects to the list
     * with a confirmation in the buffer.
     */
    public IPage append() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加"));
        // 提示消息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            // 搜索区域
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAcReceivableOffset.append");
            search.setId("FrmAcReceivableOffset");
            // 分类选择
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "classify_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 销售收入科目
            CodeNameField baCodeField = new CodeNameField(search, Lang.as("销售收入科目名称"), "bc_code_");
            baCodeField.setNameField("bc_name_");
            baCodeField.setDialog("showAccountEditDialog");
            // 销售退回科目
            CodeNameField agCodeField = new CodeNameField(search, Lang.as("销售退回科目名称"), "ag_code_");
            agCodeField.setNameField("ag_name_");
            agCodeField.setDialog("showAccountEditDialog");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            // The button submits the form with an operation value, which is what makes the next
            // request run the save branch below.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            // 数据校验
            String submit = getRequest().getParameter("opera");
            // Without "opera" the request is just a first display, so the page is returned without
            // calling the service.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            DataRow current = search.current();
            // Uses the same "->" splitting as the list search, so a record's keys match how the
            // list filters them.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                current.setValue("class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                current.setValue("class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                current.setValue("class3_", partClass[2]);
            }
            // On failure the form stays on screen with the service message, keeping the entered
            // values for correction.
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.append.callLocal(header, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 刷新页面
            buff.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmAcReceivableOffset");
        }
    }

    /**
     * Edit page: loads the record by the three class keys from the request, shows the keys
     * read-only, and lets the two accounts be changed. It also offers a delete link for the same
     * keys.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加"));
        // 提示消息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            // 读取当前记录
            var svr1 = FinanceServices.SvrAcReceivableOffset.search.callLocal(this, DataRow.of(
                    "class1_", getRequest().getParameter("class1_"),
                    "class2_", getRequest().getParameter("class2_"),
                    "class3_", getRequest().getParameter("class3_")));
            // If the lookup fails, the message is shown and no form is built.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // 搜索区域
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAcReceivableOffset.modify");
            search.setId("FrmAcReceivableOffset");
            // The first row returned by the search becomes the form's record, so its current
            // values are what the fields display.
            search.setRecord(svr1.dataOut().current());
            // 分类选择
            StringField class1Field = new StringField(search, Lang.as("大类"), "class1_");
            // The class levels are the record's key, so they are shown read-only; changing them
            // would point the save at a different record.
            class1Field.setReadonly(true);
            StringField class2Field = new StringField(search, Lang.as("中类"), "class2_");
            class2Field.setReadonly(true);
            StringField class3Field = new StringField(search, Lang.as("系列"), "class3_");
            class3Field.setReadonly(true);
            // 销售收入科目
            CodeNameField baCodeField = new CodeNameField(search, Lang.as("销售收入科目名称"), "bc_code_");
            baCodeField.setNameField("bc_name_");
            baCodeField.setDialog("showAccountEditDialog");
            // 销售退回科目
            CodeNameField agCodeField = new CodeNameField(search, Lang.as("销售退回科目名称"), "ag_code_");
            agCodeField.setNameField("ag_name_");
            agCodeField.setDialog("showAccountEditDialog");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            // 删除按钮
            UrlRecord url = new UrlRecord();
            url.setSite("FrmAcReceivableOffset.delete");
            url.putParam("class1_", getRequest().getParameter("class1_"));
            url.putParam("class2_", getRequest().getParameter("class2_"));
            url.putParam("class3_", getRequest().getParameter("class3_"));
            footer.addButton(Lang.as("删除"), url.getUrl());
            // 数据校验
            String submit = getRequest().getParameter("opera");
            // Without "opera" the page only displays the record; a submit carries it and triggers
            // the save.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // Sends the whole form row, including the read-only class keys, so the service can
            // tell which record to update.
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.modify.callLocal(header, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("保存成功！"));
            return new RedirectPage(this, "FrmAcReceivableOffset");
        }
    }

    /**
     * Deletes the record named by the three class request parameters. It has no page of its own:
     * success or failure goes into the buffer and the list shows it after the redirect.
     */
    public IPage delete() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcReceivableOffset")) {
            ServiceSign svr = FinanceServices.SvrAcReceivableOffset.delete.callLocal(this, DataRow.of(
                    "class1_", getRequest().getParameter("class1_"),
                    "class2_", getRequest().getParameter("class2_"),
                    "class3_", getRequest().getParameter("class3_")));
            if (svr.isFail()) {
                // The failure message is kept in the buffer because the redirect replaces this
                // request and the list page is where it gets displayed.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmAcReceivableOffset");
        }
    }

    /**
     * Dispatches the requested function id through the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
