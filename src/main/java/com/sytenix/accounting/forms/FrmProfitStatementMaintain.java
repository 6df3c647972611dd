/*
 * A web form for maintaining the rows of a profit statement template, each row with a name, a
 * formula, a remark and a display flag. The list page fetches rows from the finance service using
 * search conditions, then renders them as cards on a phone or as a grid otherwise, with export,
 * add and restore-default links. The append, importNew and modify actions call the matching
 * service and mostly redirect afterwards. Result text travels through a per-user MemoryBuffer
 * under the key "msg", and the next render of the target page shows that message once and then
 * clears it. The list page, append and importNew share the buffer named by the class simple name,
 * while modify uses a separate buffer with ".modify" appended, so its messages never reach the
 * list page.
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import com.sytenix.accounting.entity.ProfitStatementEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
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

@Webform(module = "TAcc", name = "利润表维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 19, subname = "利润表", parent = "FrmTAccBase")
@Description("维护利润表模板，编写利润公式")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈亮", date = "2024-04-03")
public class FrmProfitStatementMaintain extends CustomForm {

    /**
     * Builds the list page in a fixed order: the help line, the search form, the service call,
     * footer buttons, the data view, the export link and the pending message. The service call
     * must follow readAll so that the conditions it receives include the submitted values.
     */
    @Override
    public IPage execute() throws Exception {
        // 刷新
        UICustomPage jspPage = new UICustomPage(this);

        // 设置工具栏信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 快捷功能
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("利润表维护"));
        }

        // 查询条件缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProfitStatementMaintain.class.getSimpleName())) {
            // 条件查询字段
            var search = new VuiForm(jspPage.getContent());
            // Binding the search form to the user's buffer ties its conditions to the same store
            // that carries the "msg" text read at the end of this method.
            search.buffer(buff)
                    .action(FrmProfitStatementMaintain.class.getSimpleName())
                    .dataRow(new DataRow())
                    .strict(false);
            // 加载默认的窗体配置
            var style = search.defaultStyle();
            // The search text box fills field SearchText_ of search.dataRow(), and that row is
            // later sent to the search service.
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // 手机默认隐藏状态条件，电脑端可选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // The phone template id is the default; on a non-phone client the next block replaces
            // it with a separate "_pc" id and makes the status condition optional to show.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The empty key stands for "all". "true" and "false" select shown or hidden rows, and
            // the chosen value reaches the service as Display_ in search.dataRow().
            search.addBlock(style.getString(Lang.as("状态"), "Display_")
                            .toMap("", Lang.as("所有"))
                            .toMap("true", Lang.as("显示"))
                            .toMap("false", Lang.as("未显示")))
                    .display(display);
            // Blocks must already be added when loadConfig runs, and readAll then fills the
            // conditions from the request, using "submit" as its submit parameter.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "submit");

            // 从微服务取数
            ServiceSign svr = FinanceServices.SvrProfitStatementMaintain.search.callLocal(this, search.dataRow());
            // On failure the page holds only the help, the search form and the error text: no
            // footer buttons, data view or export link are added, and any "msg" already in the
            // buffer stays there for a later render.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Both the phone card view and the desktop grid read this same result set.
            DataSet dataOut = svr.dataOut();

            // 页面底部
            UIFooter footer = jspPage.getFooter();
            // The footer buttons lead to the append and importNew actions of this form.
            footer.addButton(Lang.as("增加"), "FrmProfitStatementMaintain.append");
            footer.addButton(Lang.as("恢复默认值"), "FrmProfitStatementMaintain.importNew");

            // 数据显示
            if (getClient().isPhone()) {
                // Card layout for phones, with the row number and an edit link on the first line,
                // name and formula on the second, then the remark and the display status.
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("行号"), "RowNo_"));
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmProfitStatementMaintain.modify");
                    // The lambda reads RowNo_ from dataOut's current record at the moment it is
                    // called, so the link follows whichever record is current then, not the record
                    // current when the lambda was built.
                    url.putParam("RowNo_", dataOut.getString("RowNo_"));
                    return url.getUrl();
                }));
                var block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("项目名称"), "Name_"));
                block2.slot1(chunkStyle.getString(Lang.as("计算公式"), "Formula_"));
                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowBoolean(Lang.as("状态"), "Display_")
                        .trueText(Lang.as("已显示"))
                        .falseText(Lang.as("未显示")));
            } else {
                // Grid layout for non-phone clients, with one column per field and a final
                // operation column.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, Lang.as("序"), "It_", 3);
                StringField rowNoField = new StringField(grid, Lang.as("行号"), "RowNo_", 3);
                rowNoField.setShortName("");
                StringField nameField = new StringField(grid, Lang.as("项目名称"), "Name_", 8);
                nameField.createText((dataSet, htmlWriter) -> {
                    // Each name is prefixed with FinanceTools.copyBlankSpace of the row's Level_
                    // so that nested items appear indented. Only the name goes through escapeHtml;
                    // the prefix is written as returned.
                    htmlWriter.println(FinanceTools.copyBlankSpace(dataSet.getInt("Level_")) +
                            escapeHtml(dataSet.getString("Name_")));
                });
                new StringField(grid, Lang.as("计算公式"), "Formula_", 8);
                new StringField(grid, Lang.as("备注"), "Remark_", 8);
                // Display_ is rendered through the two texts given here rather than as a raw true
                // or false.
                new BooleanField(grid, Lang.as("状态"), "Display_", 3).setBooleanText(Lang.as("已显示"), Lang.as("未显示"));
                OperaField operaField = new OperaField(grid, Lang.as("操作"), 2);
                // Each row's operation link opens modify with that row's RowNo_, the same key
                // modify passes to EntityOne.open.
                operaField.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmProfitStatementMaintain.modify");
                    url.putParam("RowNo_", ds.getString("RowNo_"));
                });
            }

            // 导出到Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries this search call's service id and export key as parameters
            // to the export action.
            exportSection.addUrl()
                    .setSite("FrmProfitStatementMaintain.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 顯示訊息
            var msg = jspPage.getValue(buff, "msg");
            // A non-empty message left by append, importNew or an earlier visit is shown once and
            // then blanked, so a refresh does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 恢复默认值
    public IPage importNew() {
        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProfitStatementMaintain.class.getSimpleName())) {
            // 恢复默认的利润表模板
            ServiceSign svr = FinanceServices.SvrProfitStatementMaintain.importNewTwo.callLocal(this, new DataRow());
            // The outcome is stored in the buffer instead of on a page, because this method always
            // redirects and the list page then reads "msg" from the same buffer.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("恢复默认值成功!"));
            }
        }
        return new RedirectPage(this, "FrmProfitStatementMaintain");
    }

    // 导出 to Excel
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue, using the class simple name as its first argument
        // and this export action as the second.
        return new ExportExcelQueue(this).export(FrmProfitStatementMaintain.class.getSimpleName(),
                "FrmProfitStatementMaintain.export");
    }

    // 修改
    public IPage modify() throws WorkingException {
        // 刷新
        UICustomPage jspPage = new UICustomPage(this);

        // 设置抬头
        UIHeader header = jspPage.getHeader();
        // The left menu entry leads back to the list page of this form.
        header.addLeftMenu(FrmProfitStatementMaintain.class.getSimpleName(), Lang.as("利润表维护"));
        header.setPageTitle(Lang.as("修改"));

        // 设置工具栏信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 快捷功能
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("利润表 修改"));
            section.addLine(Lang.as("函数: "));
            section.addLine(Lang.as("row(#100): 通过利润表取得行号获取余额"));
            section.addLine(Lang.as("ac(1001): 通过会计科目余额表取得科目代码获取余额"));
            section.addLine(Lang.as("例子: "));
            section.addLine("①=row(#100)+row(#101)");
            section.addLine("②row(#100)");
            section.addLine("③ac(1001)");
            section.addLine("④=ac(1001)+ac(1002)");
        }

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProfitStatementMaintain.class.getSimpleName() + ".modify")) {
            // 获取行号
            String rowNo = getRequest().getParameter("RowNo_");
            // RowNo_ from the request is the key for loading the row. When no entity matches, a
            // WorkingException is thrown with the row number in its text, and no form is built.
            EntityOne<ProfitStatementEntity> entityOne = EntityOne.open(this, ProfitStatementEntity.class, rowNo)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("资产负债表：%s 不存在 无法进行修改"), rowNo)));

            // 设计表头栏位
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            // The first record of the loaded entity becomes the form's record, so the fields start
            // from the stored values.
            DataRow dataRow = entityOne.dataSet().records().get(0);
            search.setRecord(dataRow);
            new StringField(search, Lang.as("项目名称"), "Name_");
            new StringField(search, Lang.as("序"), "It_");
            new TextAreaField(search,
                    String.format("<span onclick='showMathDialog(3)'><u>%s</u></span>", Lang.as("计算公式")),
                    "Formula_");
            OptionField oFDisplay = new OptionField(search, Lang.as("状态"), "Display_", 5);
            oFDisplay.put("true", Lang.as("显示"));
            oFDisplay.put("false", Lang.as("取消显示"));
            new TextAreaField(search, Lang.as("备注"), "Remark_");
            // readAll runs after every field is added, so each of them is filled from the
            // submitted request.
            search.readAll();

            // 页面底部
            UIFooter footer = jspPage.getFooter();
            // The save button submits this form with the operation "save", and that value arrives
            // as the opera parameter checked below.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", search.getId()));

            // 按下保存按钮时提交并跳转
            String submit = getRequest().getParameter("opera");
            // Any non-empty opera value saves, whatever its text. A plain visit without it falls
            // through to render the form.
            if (submit != null && !"".equals(submit)) {
                DataRow current = search.current();
                // The form's current row, holding the stored values as read back from the request,
                // is sent to the modify service.
                ServiceSign modify = FinanceServices.SvrProfitStatementMaintain.modify.callLocal(this, current);
                if (modify.isFail()) {
                    buff.setValue("msg", modify.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }
                // Whether the save succeeds or fails, the method redirects back to this page with
                // the same RowNo_, and the ".modify" buffer carries the result into that next
                // render.
                return new RedirectPage(this, "FrmProfitStatementMaintain.modify").put("RowNo_", rowNo);
            }

            // 顯示訊息
            String msg = jspPage.getValue(buff, "msg");
            // Shows the save result once after the redirect and then clears it, just as the list
            // page does with its own buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加
    public IPage append() {
        // 刷新
        UICustomPage jspPage = new UICustomPage(this);

        // 设置抬头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmProfitStatementMaintain.class.getSimpleName(), Lang.as("利润表维护"));
        header.setPageTitle(Lang.as("增加"));

        // 设置工具栏信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 快捷功能
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("利润表维护 增加"));
            section.addLine(Lang.as("函数: "));
            section.addLine(Lang.as("row(#100): 通过利润表取得行号获取余额"));
            section.addLine(Lang.as("ac(1001): 通过会计科目余额表取得科目代码获取余额"));
        }

        {
            // 设置js
            UIToolbar toolBar = jspPage.getToolBar();
            // These toolbar links call the page's math, row and ac dialog scripts to help compose
            // formulas.
            UISheetUrl urlSection = new UISheetUrl(toolBar);
            urlSection.addUrl(new UrlRecord("javascript: showMathDialog(3);", Lang.as("math函数生成器")));
            urlSection.addUrl(new UrlRecord("javascript: showRowDialog(3);", Lang.as("row函数生成器")));
            urlSection.addUrl(new UrlRecord("javascript: showAcDialog();", Lang.as("ac函数生成器")));
        }

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmProfitStatementMaintain.class.getSimpleName())) {

            // 页面底部
            UIFooter footer = jspPage.getFooter();
            // 设计表头栏位
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmProfitStatementMaintain.append");
            // The id set here is the one the footer button's submitForm call uses to find this
            // form.
            search.setId("FrmProfitStatementMaintain");
            // The add button submits with the operation "add", which makes opera non-empty on the
            // next request.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            new StringField(search, Lang.as("项目名称"), "Name_");
            new TextAreaField(search, Lang.as("计算公式"), "Formula_")
                    .setMark(new UIText().setText(Lang.as("例：①=row(#100)+row(#101) ②row(#100) ③ac(1001) ④=ac(1001)+ac(1002)")));
            OptionField oFDisplay = new OptionField(search, Lang.as("状态"), "Display_", 5);
            oFDisplay.put("true", Lang.as("显示"));
            oFDisplay.put("false", Lang.as("取消显示"));
            new TextAreaField(search, Lang.as("备注"), "Remark_");
            // The fields are read from the request before the opera check, so on a failed add the
            // page shows the values the user entered.
            search.readAll();

            // 按下增加按钮时提交并跳转
            String submit = getRequest().getParameter("opera");
            // A first visit, with no opera value, only shows the empty form.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 插入新数据
            ServiceSign append = FinanceServices.SvrProfitStatementMaintain.append.callLocal(this, search.current());
            // A failure keeps the user on this page and shows the service message directly,
            // without using the buffer.
            if (append.isFail()) {
                jspPage.setMessage(append.dataOut().message());
                return jspPage;
            } else {
                // A success message goes into the list page's buffer, and the redirect below then
                // shows it there.
                buff.setValue("msg", Lang.as("添加成功！"));
            }
            return new RedirectPage(this, FrmProfitStatementMaintain.class.getSimpleName());
        }
    }

    /**
     * Escapes the five HTML-significant characters, including both quote kinds, so the text can
     * sit in element content or a quoted attribute. A null becomes "". For example, a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id goes to the parent's default dispatch; no id is handled here.
        return super.callDefault(funcId);
    }
}
