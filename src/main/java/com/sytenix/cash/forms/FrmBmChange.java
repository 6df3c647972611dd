/*
 * Handles transfer change documents through one list page, one detail page and two JSON actions
 * called from page scripts. execute reads search criteria into a row and asks SvrBmChange.search
 * for matching documents. It shows them as cards on phones and as a grid elsewhere, each linking
 * to modify. modify loads one document by the tbNo kept in a per-user buffer keyed by
 * getId()+".modify", applies any status button submitted and renders editable or read-only content
 * by status. saveData and deleteBody read tbNo from that same buffer rather than the request, so
 * they depend on modify having filled it first.
 */
package com.sytenix.cash.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "转账变更单", group = MenuGroupEnum.日常操作)
@Description("转账变更单")
@Permission("acc.teller")
@Component
@Scope("prototype")
public class FrmBmChange extends CustomForm {

    /**
     * Routes the requested function code through the base form's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine(Lang.as("对转账单进行变更"));
        // The buffer is keyed by user code and this form's name, so each user's search criteria
        // are kept apart from other forms and other users.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBmChange")) {
            DataRow headIn = new DataRow();
            // Defaults cover the whole current month, from its first day to its last day, and
            // status "-2", which the status field maps to valid documents.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(this.getId());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            // On phones the optional filters start hidden and use the mobile template; other
            // clients let the user choose which filters to show and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("searchText_"));
            form.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            // The date range is mandatory and must match a four-digit year, two-digit month and
            // two-digit day separated by hyphens.
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("制单人员"), "created_user_",
                    DialogConfig.showUserDialog())).display(display);

            FormStringField fdStatus = style.getString(Lang.as("单据状态"), "status_");
            // The option values are what the search service receives: "" for all documents, "-2"
            // for valid ones, then each TBStatusEnum constant keyed by its ordinal as text. The
            // first constant, for example, is keyed "0" and labelled with its enum name.
            fdStatus.toMap("", Lang.as("所有单据"));
            fdStatus.toMap("-2", Lang.as("有效单据"));
            for (TBStatusEnum status : TBStatusEnum.values()) {
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            }
            form.addBlock(fdStatus).display(display);
            form.loadConfig(this);

            // Fills headIn from the submitted request, so the search runs with either the defaults
            // above or the user's criteria.
            form.readAll(getRequest(), "submit");

            // headIn is sent as the search filter; a failure puts the service message on the page
            // and skips the list.
            ServiceSign svr = FinanceServices.SvrBmChange.search.callLocal(this, headIn);
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // The link builder reads tb_no_ from dataOut's current row when it is invoked,
                // pointing at this form's modify action with that number as tbNo.
                block2.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", getId()));
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot1(blockStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "tb_no_", "status_");
                col1.setShortName("");
                // Each document number links to the modify action, passing that record's tb_no_ as
                // tbNo.
                col1.createUrl((record, url) -> {
                    url.setSite(String.format("%s.modify", getId()));
                    url.putParam("tbNo", record.getString("tb_no_"));
                });
                new DateField(grid, Lang.as("变更日期"), "tb_date_");
                new TBLinkField(grid, Lang.as("来源单据"), "src_no_");
                new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
                new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
                // 备注列
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注")).setShortName("");
                // Each row's remark link toggles the element 'tr<recNo>_1', the row's second line;
                // record 3, for example, toggles 'tr3_1'.
                opera2.createUrl(
                        (record, url) -> url
                                .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                // The second line holds a blank cell and then the remark. The remark spans every
                // master column but one, so both lines are equally wide; with 7 master fields it
                // spans 6.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Before output, a line whose row has an empty remark_ is hidden.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }
            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Shows one change document and applies a submitted status change before loading it. The
     * buffer opened here under getId()+".modify" is the one saveData and deleteBody read tbNo
     * from.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("生效后会对转账单进行变更"));

        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            // Takes tbNo through the page's buffer helper for this modify buffer, the same key
            // saveData and deleteBody look up later.
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            jspPage.addScriptFile("js/FrmBankAdjust.js");
            // The save button is a plain button that posts through the saveTran script to
            // saveData. The other three submit their TBStatusEnum ordinal as data.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", this.getId()));
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                    String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the submitted button, or null when none was pressed. Its data is
            // parsed as the target status and passed with tbNo to updateStatus.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrBmChange.updateStatus
                        .callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // Both outcome messages include the pressed button's caption, so the user sees
                // which action succeeded or failed.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg)))) {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                }
            }

            // The download comes after any status update, so the page shows the state the update
            // produced; elseThrow raises when the download fails.
            DataSet dataOut = FinanceServices.SvrBmChange.download.callLocal(this, DataRow.of("tb_no_", tbNo))
                    .elseThrow();
            DataRow head = dataOut.head();
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);
            // Passes the status ordinal and the user's auto-save interval to the page scripts,
            // which drive the client-side behaviour for this document.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("showWorkFlowImg();");
            });

            // Head values are copied into the search row before the fields are added, so each
            // field displays the stored value.
            search.current().copyValues(head);
            new StringField(search, Lang.as("变更单号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("来源单号"), "src_no_").setReadonly(true);
            // The source line number is shown only when the head's type_ flag is true.
            if (head.getBoolean("type_")) {
                new StringField(search, Lang.as("来源单序"), "src_it_").setReadonly(true);
            }
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(search, Lang.as("变更日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_");
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);

            search.current().setValue("Status_", status);
            // A not-yet-effective document keeps save, make-effective and void, and loses revoke.
            // Any other status drops those three, and a voided document also drops revoke, leaving
            // no buttons. An effective document therefore keeps only revoke.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(getId() + ".deleteBody");
            // The grid sits inside a form posting to deleteBody, and its page size of 10000 keeps
            // all detail lines on one page.
            DataGrid grid = new DataGrid(acForm).setPrimaryKey("It_");
            grid.setDataSet(dataOut).setId("grid");
            grid.getPages().setPageSize(10000);
            new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center");
            StringField col1 = new StringField(grid, Lang.as("摘要"), "subject_", 10);
            // Subject and new value are editable only while the document is not yet effective;
            // edits to the new value trigger onGridEdit in the page script.
            col1.setReadonly(status != TBStatusEnum.未生效);
            new StringField(grid, Lang.as("变更栏位"), "change_field_name_", 5);
            new StringField(grid, Lang.as("旧值"), "old_value_", 5);
            StringField col2 = new StringField(grid, Lang.as("新值"), "new_value_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);
            OperaField fdDelete = null;
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + this.getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, record.getInt("it_")));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Receives the edited document as JSON in the "data" parameter and merges it into a fresh
     * download before saving. The reply's data is "reload" whenever the download succeeded,
     * whether or not the save did.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Without a buffered number, nothing is loaded and the reply carries only the message.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }
            ServiceSign svr1 = FinanceServices.SvrBmChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow head = dataOut.head();
            // Posted head values overwrite the downloaded head, so head fields the client did not
            // send keep their stored values.
            head.copyValues(dataSet.head());

            // Only these four columns are copied from each posted line; any other posted column is
            // ignored.
            String[] defs = new String[] { "it_", "subject_", "new_value_", "old_value_" };
            for (dataSet.first(); dataSet.fetch();) {
                // Each posted line is matched by it_. One unknown number aborts the whole save
                // with a message, and no lines are saved.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // The merged dataset, with its downloaded head and detail lines plus the copied edits,
            // goes to the save service; a failure leaves the service message in the reply.
            ServiceSign svr = FinanceServices.SvrBmChange.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            rm.setData("reload");
        }
        return jsonPage;
    }

    /**
     * Deletes one detail line, identified by the "it" request parameter, from the document whose
     * number is buffered by modify.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws DataValidateException when the buffered number is empty, so the
            // service is never called without a document number.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

            String it = this.getRequest().getParameter("it");
            ServiceSign svr1 = FinanceServices.SvrBmChange.deleteBody
                    .callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            // A failure reports the message carried in the service's output dataset; either way
            // the reply asks the page to reload.
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }

            rm.setData("reload");
        }
        return jsonPage;
    }
}
