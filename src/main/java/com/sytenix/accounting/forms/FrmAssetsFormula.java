/*
 * Runs a web form for maintaining balance sheet formula rows, driven by the SvrAssetsFormula
 * service. The execute method filters the rows and shows each result row as a pair: the asset
 * entry in the fields ending in 1 and the liability and equity entry in the fields ending in 2. It
 * uses chunks on phones and a grid on other clients. The append and modify methods post edited
 * rows to the service, reload restores the defaults, and export queues an Excel download of the
 * listed rows. Status text passes between requests through the per-user MemoryBuffer key "msg":
 * reload writes it for the list page, and modify writes it for itself before redirecting.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.accounting.entity.AssetsFormulaEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form in the basic settings menu under the accounting base menu, behind the
 * acc.data.report2 permission; prototype scope gives each request its own instance.
 */
@Webform(module = "TAcc", name = "资产负债表维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 18, subname = "资产负债表", parent = "FrmTAccBase")
@Description("维护资产负债表模板，编写资产负债公式")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-03")
public class FrmAssetsFormula extends CustomForm {

    /**
     * Builds the search form, calls the search service with it, and renders the result; the
     * returned ServiceSign also supplies the export link parameters.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("资产负债表维护"));
        // The buffer name "FrmAssetsFormula" matches the key reload uses, so a message that reload
        // stores is picked up on this page after its redirect; try-with-resources closes the
        // buffer before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssetsFormula")) {
            // 产生查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search form is bound to the user buffer and writes into dataIn, which later
            // becomes the service input through search.dataRow().
            search.action("FrmAssetsFormula").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 关键字
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            // 状态
            search.addBlock(formStyle.getString(Lang.as("状态"), "Display_")
                    .toMap("", Lang.as("所有")).toMap("true", Lang.as("显示")).toMap("false", Lang.as("未显示")));
            // 载入配置
            search.loadConfig(this);
            // 载入表单输入数据
            search.readAll(getRequest(), "submit");
            // 调用业务
            ServiceSign sign = FinanceServices.SvrAssetsFormula.search.callLocal(header, search.dataRow());

            UIFooter footer = jspPage.getFooter();
            // Footer buttons lead to the append action and the reload action; reload redirects
            // back here with a message in the buffer.
            footer.addButton(Lang.as("增加"), "FrmAssetsFormula.append");
            footer.addButton(Lang.as("恢复默认"), "FrmAssetsFormula.reload");

            DataSet dataOut = sign.dataOut();
            // Phone clients get a stacked chunk layout with five blocks per row; all other clients
            // get a ten-column grid, five columns for each side of the balance sheet.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonChunkStyle = new SsrChunkStyleCommon();
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getIt());
                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("行号"), "RowNo1_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("状态"), "Display1_"));
                // The lambda runs for each rendered record, so dataOut points at the current row
                // and the link edits the asset entry identified by RowNo1_.
                block2.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssetsFormula.modify");
                    url.putParam("RowNo_", dataOut.getString("RowNo1_"));
                    return url.getUrl();
                }));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("资产类科目"), "AccName1_"));
                VuiBlock310101 block4 = new VuiBlock310101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("行号"), "RowNo2_"));
                block4.slot1(chunkStyle.getRowString(Lang.as("状态"), "Display2_"));
                // The liability side builds its link by hand, using Content2_ as the link text; an
                // empty Content2_ returns an empty string, so that row shows no link.
                block4.slot2(commonChunkStyle.getCustomString("", "Content2_", () -> {
                    String content2 = "";
                    if (!Utils.isEmpty(dataOut.getString("Content2_"))) {
                        UIUrl url = new UIUrl().setText(dataOut.getString("Content2_"));
                        url.setSite("FrmAssetsFormula.modify");
                        url.putParam("RowNo_", dataOut.getString("RowNo2_"));
                        content2 = url.toString();
                    }
                    return content2;
                }));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("负债及所有者权益类科目"), "AccName2_"));
            } else {
                // Desktop grid: the first five columns describe the asset entry and the last five
                // the liability and equity entry from the same data row.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {// 序
                    new StringField(grid, Lang.as("序"), "It1_", 2);
                }
                {// 行号
                    new StringField(grid, Lang.as("行号"), "RowNo1_", 2);
                }
                {// 会计科目
                    // createText writes raw HTML, so the account name is HTML-escaped; the prefix
                    // from copyBlankSpace for Level1_ indents the name by its level.
                    new StringField(grid, Lang.as("资产类科目"), "AccName1_", 6).createText((record, html) -> {
                        html.println(FinanceTools.copyBlankSpace(record.getInt("Level1_"))
                                + HtmlUtils.htmlEscape(record.getString("AccName1_")));
                    });
                }

                {// 状态
                    StringField field = new StringField(grid, Lang.as("状态"), "Display1_", 2);
                    field.setAlign("center");
                }
                {// 操作
                    StringField field = new StringField(grid, Lang.as("操作"), "Content1_", 2);
                    field.setAlign("center");
                    field.setCSSClass_phone("right");
                    // The empty short name removes the column title; each link opens the modify
                    // action with the asset row number RowNo1_.
                    field.setShortName("").createUrl((ds, url) -> {
                        url.setSite("FrmAssetsFormula.modify");
                        url.putParam("RowNo_", ds.getString("RowNo1_"));
                    });
                }
                {// 序
                    new StringField(grid, Lang.as("序"), "It2_", 2);
                }
                {// 行号
                    new StringField(grid, Lang.as("行号"), "RowNo2_", 2);
                }
                {// 会计科目
                    new StringField(grid, Lang.as("负债及所有者权益类科目"), "AccName2_", 6)
                            .createText((record, html) -> {
                                // Same indentation and escaping as the asset side, but driven by
                                // Level2_ and AccName2_.
                                html.println(FinanceTools.copyBlankSpace(record.getInt("Level2_"))
                                        + HtmlUtils.htmlEscape(record.getString("AccName2_")));
                            });
                }
                {// 状态
                    StringField field = new StringField(grid, Lang.as("状态"), "Display2_", 2);
                    field.setAlign("center");
                }
                {// 操作
                    StringField field = new StringField(grid, Lang.as("操作"), "Content2_", 2);
                    field.setAlign("center");
                    field.setCSSClass_phone("right");
                    // The liability side links use RowNo2_, so both sides of one grid row open
                    // different records.
                    field.setShortName("").createUrl((ds, url) -> {
                        url.setSite("FrmAssetsFormula.modify");
                        url.putParam("RowNo_", ds.getString("RowNo2_"));
                    });
                }
            }

            // 生成导出的Section栏
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries the search service id and its export key, so the export
            // action receives the query that produced this list.
            exportSection.addUrl()
                    .setSite("FrmAssetsFormula.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", sign.id())
                    .putParam("exportKey", sign.getExportKey());

            // The message is cleared after it is shown, so a reload or modify result appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, passing the form name and the export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmAssetsFormula", "FrmAssetsFormula.export");
    }

    /**
     * Shows an empty entry form; the service is called only when the request carries a non-empty
     * "opera" parameter, so a plain visit just renders the form.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssetsFormula", Lang.as("资产负债表维护"));
        header.setPageTitle(Lang.as("增加"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssetsFormula")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("资产负债表 增加"));
            section.addLine(Lang.as("函数: "));
            section.addLine(Lang.as("row(#100): 通过资产负债表取得行号获取余额"));
            section.addLine(Lang.as("ac(1001): 通过会计科目余额表取得科目代码获取余额"));
            UIToolbar toolBar = jspPage.getToolBar();
            UISheetUrl section2 = new UISheetUrl(toolBar);
            // These toolbar links run the page's JavaScript dialogs for building math, row and ac
            // formula expressions.
            section2.addUrl(new UrlRecord("javascript: showMathDialog(1);", Lang.as("math函数生成器")));
            section2.addUrl(new UrlRecord("javascript: showRowDialog(1);", Lang.as("row函数生成器")));
            section2.addUrl(new UrlRecord("javascript: showAcDialog();", Lang.as("ac函数生成器")));

            UIFooter footer = jspPage.getFooter();

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAssetsFormula.append");
            search.setId("FormulaFlowAdd");
            // The form id is set just before this line, because the button script submits the form
            // by that id with the operation 'add'.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s', 'add')", search.getId()));
            new StringField(search, Lang.as("科目名称"), "AccName_");
            // Type_ is stored as "0" for an asset entry and "1" for a liability and equity entry;
            // the list page places rows on its two sides by this split.
            OptionField oFType = new OptionField(search, Lang.as("科目属性"), "Type_", 5);
            oFType.put("0", Lang.as("资产"));
            oFType.put("1", Lang.as("负债及所有者权益"));
            TextAreaField textFormula = new TextAreaField(search, Lang.as("资产负债表公式"), "Formula_");
            textFormula.setMark(new UIText().setText(Lang.as("例：①=row(#100)+row(#101) ②row(#100) ③ac(1001)")));
            OptionField oFDisplay = new OptionField(search, Lang.as("状态"), "Display_", 5);
            oFDisplay.put("true", Lang.as("显示"));
            oFDisplay.put("false", Lang.as("取消显示"));
            TextAreaField textRemark = new TextAreaField(search, Lang.as("备注"), "Remark_", 6);
            // readAll refills the fields from the request, so after a failed submit the user's
            // input stays on the page next to the error.
            search.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // search.current() holds the values just read; a failure shows the service message on
            // this page, with no redirect.
            ServiceSign append = FinanceServices.SvrAssetsFormula.append.callLocal(this, search.current());
            if (append.isFail()) {
                jspPage.setMessage(append.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功"));
        }
        return jspPage;
    }

    /**
     * Edits one row given by RowNo_; a save posts back here and then redirects to a fresh GET of
     * the same row.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssetsFormula", Lang.as("资产负债表维护"));
        header.setPageTitle(Lang.as("修改"));
        // A separate buffer key, "FrmAssetsFormula.modify", keeps save messages on this page
        // instead of the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssetsFormula.modify")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("资产负债表 修改"));
            section.addLine(Lang.as("函数: "));
            section.addLine(Lang.as("row(#100): 通过资产负债表取得行号获取余额"));
            section.addLine(Lang.as("ac(1001): 通过会计科目余额表取得科目代码获取余额"));
            section.addLine(Lang.as("例子: "));
            section.addLine("①=row(#100)+row(#101)");
            section.addLine("②row(#100)");
            section.addLine("③ac(1001)");

            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            form.setAction("FrmAssetsFormula.modify");

            String rowNo = this.getRequest().getParameter("RowNo_");
            // A missing or unknown RowNo_ throws WorkingException with the row number in the text,
            // instead of showing an empty form.
            EntityOne<AssetsFormulaEntity> entityOne = EntityOne.open(this, AssetsFormulaEntity.class, rowNo)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("资产负债表：%s 不存在 无法进行修改"), rowNo)));

            // The stored record becomes the form record first; readAll then overwrites it with any
            // values posted in the request.
            DataRow dataRow = entityOne.dataSet().records().get(0);
            form.setRecord(dataRow);

            StringField fdCode = new StringField(form, Lang.as("行号"), "RowNo_");
            fdCode.setReadonly(true);
            new StringField(form, Lang.as("科目名称"), "AccName_");
            new StringField(form, Lang.as("序"), "It_");
            // The label is HTML: clicking it opens the math formula dialog.
            TextAreaField textFormula = new TextAreaField(form, String.format("<span onclick='showMathDialog(1)'><u>%s</u></span>", Lang.as("资产负债表公式")), "Formula_");
            OptionField oFType = new OptionField(form, Lang.as("科目属性"), "Type_", 5);
            oFType.put("0", Lang.as("资产"));
            oFType.put("1", Lang.as("负债及所有者权益"));
            OptionField oFDisplay = new OptionField(form, Lang.as("状态"), "Display_", 5);
            oFDisplay.put("true", Lang.as("显示"));
            oFDisplay.put("false", Lang.as("取消显示"));
            TextAreaField textRemark = new TextAreaField(form, Lang.as("备注"), "Remark_", 6);
            form.readAll();

            UIFooter footer = jspPage.getFooter();

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", form.getId()));
            String submit = getRequest().getParameter("opera");
            // On save the result message goes into the buffer and the request redirects to this
            // action with the same RowNo_, whether the service failed or not; the GET that follows
            // shows the message once and clears it.
            if (submit != null && !"".equals(submit)) {
                DataRow current = form.current();
                ServiceSign modify = FinanceServices.SvrAssetsFormula.modify.callLocal(this, current);
                if (modify.isFail()) {
                    buff.setValue("msg", modify.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }
                return new RedirectPage(this, "FrmAssetsFormula.modify").put("RowNo_", rowNo);
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Dispatches the function id, such as append, modify, reload or export, through the base
     * class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    public IPage reload() {
        // The simple class name "FrmAssetsFormula" serves both as the buffer name that execute
        // reads and as the redirect target, so the message written here appears on the list page.
        String buffKey = FrmAssetsFormula.class.getSimpleName();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
            // Restores the default formula rows through the service; on failure the service
            // message is embedded in the stored text.
            ServiceSign svr = FinanceServices.SvrAssetsFormula.reload.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", String.format(Lang.as("恢复默认失败，失败原因：%s"), svr.message()));
            } else {
                buff.setValue("msg", Lang.as("恢复默认成功！"));
            }
            return new RedirectPage(this, buffKey);
        }
    }

}
