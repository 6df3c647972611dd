/*
 * Lists business documents in a date range and lets the user post them to accounting vouchers,
 * undo that posting, or mark them as not needing it. execute builds a search form whose values are
 * kept in a per-user memory buffer. It passes the filter to getAllStockAmountTB and renders the
 * rows with checkboxes named tbNos, whose value is "TBNo`TBType", either as phone chunks or as a
 * PC grid. The footer buttons depend on the Index_ status filter and call the page script's
 * updateStatus with create or update plus an opera code. create and update split the checked
 * values into rows for the finance service and show a per-document result grid.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * Spring prototype scope gives each lookup of this bean a fresh instance. The Permission
 * annotation ties the form to the acc.data.input right.
 */
@Webform(module = "TAcc", name = "生成会计凭证2008版", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
public class TWebTossAcc extends CustomForm {

    /**
     * Builds the search form, queries the documents and renders them for selection. If the service
     * fails, the page returns early with only the message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生成会计凭证"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("tbNos");
        // The buffer is keyed by the user code and this form's name, so each user's own search
        // values are stored apart from other users'. try-with-resources closes the buffer when the
        // method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTossAcc")) {
                jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
                // page_main() is defined in the script file added just above, so that file must
                // stay registered for this call to work.
                jspPage.addScriptCode(html -> html.println("page_main();"));
                jspPage.addScriptFunction(html -> {
                    html.println("var tbTypeHTML = '';");
                    html.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow row = new DataRow();
                // The default search covers this fixed list of document types over the current
                // month, from its first to its last day.
                row.setValue("tbType", "BC,AG,BE,AI,AB,BG,AE,AL,AR,AP,FY,BM,RA,RB,PA,PB");
                row.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                row.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // The form posts back to this same page. It is seeded with the defaults and given
                // the per-user buffer.
                search.action("TWebTossAcc").buffer(buff).dataRow(row).strict(false);

                // On a phone the type and status fields start hidden and the plain template is
                // used. Other clients make them selectable and switch to the _pc template.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_")));
                search.addBlock(formStyle.getString(Lang.as("单据类别"), "tbType").dialog("selectTbTypeDialog.show")).display(display);
                // The codes 0, 1 and 2 match the ToAcc_ values the service returns, which are
                // shown below as pending, posted and not needed.
                search.addBlock(formStyle.getString(Lang.as("排序选择"), "Index_").toMap("0", Lang.as("待抛转")).toMap("1", Lang.as("已抛转")).toMap("2", Lang.as("不需抛转"))).display(display);
                // The regex only accepts four-digit year, month and day separated by hyphens, such
                // as 2024-01-31.
                search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));

                search.loadConfig(this);
                // button is true only when the request carries submit. It gates the "not found"
                // message at the end, so a first visit with no results shows no warning.
                boolean button = search.readAll(this.getRequest(), "submit");

                // The status filter picks the actions offered. With 0 (pending), the buttons post
                // via create with opera 0 or mark as not needed via update with opera 2. With 1
                // (posted), the button undoes the posting via create with opera 1. Any other value
                // gets a button that resets to pending via update with opera 0.
                int toAcc = search.dataRow().getInt("Index_");
                if (toAcc == 0) {
                    footer.addButton(Lang.as("批次抛转"), "javascript:updateStatus('TWebTossAcc.create','0')");
                    footer.addButton(Lang.as("不需要抛转"), "javascript:updateStatus('TWebTossAcc.update','2')");
                } else if (toAcc == 1) {
                    footer.addButton(Lang.as("撤销抛转"), "javascript:updateStatus('TWebTossAcc.create','1')");
                } else {
                    footer.addButton(Lang.as("待抛转"), "javascript:updateStatus('TWebTossAcc.update','0')");
                }

                // The comma-separated type list becomes one boolean flag per type. For example,
                // "BC,AG" sets chkBC and chkAG to true in dataIn.
                String[] tbArr = search.dataRow().getString("tbType").split(",");
                DataRow dataIn = new DataRow();
                dataIn.setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
                dataIn.setValue("TBDate_To", search.dataRow().getString("TBDate_To"));
                dataIn.setValue("ToAcc_", toAcc);
                dataIn.setValue("TBNo_", search.dataRow().getString("TBNo_"));
                // flag each selected document type for the service
                for (String tb : tbArr) {
                    dataIn.setValue("chk" + tb, true);
                }

                // The service is called in-process with the filter row. Its dataOut supplies the
                // TBNo_, TBType_, TB_, TBDate_, Amount_, ToAcc_, ObjName_ and Remark_ columns used
                // below.
                ServiceSign svr = FinanceServices.TAppTBToACC.getAllStockAmountTB.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // The id toAcc_form names the form that wraps the selectable rows.
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("toAcc_form");
                // Phone clients get stacked blocks per record. Others get a paged table, and both
                // carry the same tbNos checkbox.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form1);
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    {
                        VuiBlock2101 block2 = new VuiBlock2101(chunk);
                        // The checkbox value joins number and type with a backtick, the format
                        // that create and update split apart.
                        block2.slot0(blockStyle.getCheckboxIt("tbNos", () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("TBType_"))));
                        block2.slot1(new SsrChunkStyleCommon().getTBLinkField(Lang.as("单号"), "TBNo_").row());
                    }
                    {
                        VuiBlock3101 block1 = new VuiBlock3101(chunk);
                        block1.slot0(blockStyle.getRowString(Lang.as("单别"), "TB_"));
                        block1.slot1(blockStyle.getRowNumber(Lang.as("金额"), "Amount_"));
                        // ToAcc_ is an index into this list, so 0, 1 and 2 show as pending, posted
                        // and not needed.
                        block1.slot2(blockStyle.getRowNumber(Lang.as("抛转否"), "ToAcc_").toList(new String[]{Lang.as("待抛转"), Lang.as("已抛转"), Lang.as("不需抛转")}));
                    }
                    {
                        VuiBlock2101 block2 = new VuiBlock2101(chunk);
                        block2.slot0(blockStyle.getRowString(Lang.as("日期"), "TBDate_"));
                        block2.slot1(blockStyle.getRowString(Lang.as("对象名称"), "ObjName_"));

                    }
                    {
                        VuiBlock1101 block1 = new VuiBlock1101(chunk);
                        block1.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
                    }
                } else {
                    DataGrid grid = new DataGrid(form1);
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    // Up to 200 documents are shown per grid page.
                    grid.getPages().setPageSize(200);

                    new ItField(grid);
                    // The select column prints a raw tbNos checkbox per record in the same
                    // "TBNo`TBType" form as the phone layout.
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getString("TBType_"));
                    });
                    new StringField(grid, Lang.as("单别"), "TB_", 4).setShortName("");
                    new TBLinkField(grid, Lang.as("单号"), "TBNo_");
                    new DateField(grid, Lang.as("日期"), "TBDate_");
                    new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
                    // The radio column labels ToAcc_ using the same 0 to 2 order as the status
                    // filter.
                    RadioField col5 = new RadioField(grid, Lang.as("抛转否"), "ToAcc_", 4);
                    col5.add(new String[]{Lang.as("待抛转"), Lang.as("已抛转"), Lang.as("不需抛转")});
                    new StringField(grid, Lang.as("对象名称"), "ObjName_", 6);
                    new StringField(grid, Lang.as("备注"), "Remark_", 10);
                    jspPage.add("grid", grid);
                }
                // The warning appears only after an explicit search that returned no rows.
                if (button && dataOut.eof()) {
                    jspPage.setMessage(Lang.as("找不到符合条件的数据，请重新查询！"));
                }
            // The help section is attached to the toolbar, so it appears in both the phone and PC
            // layouts.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("生成会计凭证"));
            return jspPage;
        }
    }

    /**
     * Posts or unposts the checked documents and lists the service's per-document result. It is
     * reached from the footer buttons that target TWebTossAcc.create.
     */
    public IPage create() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTossAcc", Lang.as("生成会计凭证"));
        header.setPageTitle(Lang.as("凭证生成结果"));

        // strToIntDef falls back to 0 when opera is missing or not numeric, so a bare request is
        // treated as a posting.
        int toAcc = Utils.strToIntDef(this.getRequest().getParameter("opera"), 0);
        String[] tbNos = this.getRequest().getParameterValues("tbNos");
        // If no checkbox was submitted, the page stops here and the service is not called.
        if (tbNos == null || tbNos.length <= 0) {
            jspPage.setMessage(Lang.as("请选择要变更会计凭证的单据！"));
            return jspPage;
        }

        DataSet dataIn = new DataSet();
        // The requested status goes in the head, and each selected document becomes one body row.
        dataIn.head().setValue("ToAcc_", toAcc);
        // each value is "TBNo`TBType"
        for (String tbNo : tbNos) {
            // For example, "PA001`PA" gives TBNo_ "PA001" and TBType_ "PA".
            String[] arr = tbNo.split("`");
            dataIn.append();
            dataIn.setValue("TBNo_", arr[0]);
            dataIn.setValue("TBType_", arr[1]);
            dataIn.post();
        }
        ServiceSign svr;
        // Only opera 0 creates vouchers. Any other code, in practice 1 from the undo button,
        // deletes them.
        if (toAcc == 0) {
            svr = FinanceServices.TAppTBToACC.createAcc.callLocal(this, dataIn);
        } else {
            svr = FinanceServices.TAppTBToACC.deleteAcc.callLocal(this, dataIn);
        }
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = new DataGrid(jspPage.getContent());
        grid.setDataSet(dataOut);
        grid.setId("grid");
        AbstractField it = new ItField(grid);
        AbstractField col1 = new StringField(grid, Lang.as("单别"), "TB_", 4);
        TBLinkField col2 = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
        col2.setShortName("");
        AbstractField col3 = new StringField(grid, Lang.as("结果"), "Result_", 4);
        // Phone clients get a three-line layout per record. Other clients use the grid's default
        // columns.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("会计凭证抛转结果"));

        return jspPage;
    }

    /**
     * Changes the posting status of the checked documents without touching vouchers. opera 2 marks
     * them as not needed and opera 0 returns them to pending.
     */
    public IPage update() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTossAcc", Lang.as("生成会计凭证"));
        header.setPageTitle(Lang.as("凭证生成结果"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("tbNos");

        // The parsed opera code is written to the head as ToAcc_, the status the service applies
        // to every listed row.
        int toAcc = Utils.strToIntDef(this.getRequest().getParameter("opera"), 0);
        String[] tbNos = this.getRequest().getParameterValues("tbNos");
        if (tbNos == null || tbNos.length <= 0) {
            jspPage.setMessage(Lang.as("请选择要变更会计凭证的单据！"));
            return jspPage;
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ToAcc_", toAcc);
        for (String tbNo : tbNos) {
            String[] arr = tbNo.split("`");
            dataIn.append();
            dataIn.setValue("TBNo_", arr[0]);
            dataIn.setValue("TBType_", arr[1]);
            dataIn.post();
        }
        // One call updates all selected rows. On failure only the message is shown.
        ServiceSign svr = FinanceServices.TAppTBToACC.updateAllToAcc.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = new DataGrid(jspPage.getContent());
        grid.setDataSet(dataOut);
        grid.setId("grid");
        AbstractField it = new ItField(grid);
        AbstractField col1 = new StringField(grid, Lang.as("单别"), "TB_", 4);
        TBLinkField col2 = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
        col2.setShortName("");
        AbstractField col3 = new StringField(grid, Lang.as("结果"), "Result_", 4);
        // This uses the same phone layout as create. The result grid shows type, number and the
        // service's Result_ text.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("会计凭证抛转结果"));
        return jspPage;
    }

    /**
     * The function code is passed to the base class's default dispatch, which reaches execute,
     * create and update.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
