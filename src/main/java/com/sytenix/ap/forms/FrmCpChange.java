/*
 * Web form for payable change documents (应付变更单). `execute` builds a search form whose conditions
 * persist in a per-user memory buffer, calls `SvrCpChange.search`, and lists the results as a
 * phone card list or a desktop grid, each linking to `modify`. `modify` loads one document by
 * `tbNo`, offers status buttons that call `updateStatus`, and renders the detail rows. `saveData`,
 * `appendBody` and `deleteBody` take `tbNo` from the same `getId() + ".modify"` buffer, so they
 * depend on `modify` having been opened for that document first. Result messages pass between
 * requests through a `msg` entry in these buffers.
 */
package com.sytenix.ap.forms;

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
import cn.cerc.mis.core.RedirectPage;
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
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the page under the `FrmAPManage` module behind the `acc.ap.order` permission.
 * Prototype scope makes Spring create a fresh instance per lookup, so per-request state is not
 * shared.
 */
@Webform(module = "FrmAPManage", name = "应付变更单", group = MenuGroupEnum.日常操作)
@Description("应付变更单")
@Permission("acc.ap.order")
@Component
@Scope("prototype")
public class FrmCpChange extends CustomForm {

    /**
     * Every function id goes through the base class's default dispatch; nothing here handles an id
     * specially.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /**
     * Entry page: search conditions, then a list of matching change documents.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine(Lang.as("对应付对账单进行变更"));

        // Keyed by the user code and the fixed name `FrmCpChange`, so each user keeps their own
        // search conditions; try-with-resources closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCpChange")) {
            // 查找条件
            DataRow headIn = new DataRow();
            // Defaults cover the current month from its first to its last day, with status `-2`,
            // which the status map below labels as valid documents.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent()).action(getId()).buffer(buff).dataRow(headIn).strict(false);
            // On a phone the optional fields start hidden and use the plain template; elsewhere
            // they become user-selectable and use the `_pc` template.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("searchText_"));
            form.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            // The date range is mandatory, must match `yyyy-mm-dd`, and is fixed to the form
            // rather than following `display`.
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("制单人员"), "created_user_", DialogConfig.showUserDialog())).display(display);
            // Option values are `""` for all documents, `"-2"` for valid ones, then each
            // `TBStatusEnum` ordinal mapped to its name, so the service receives either a sentinel
            // or an ordinal.
            FormStringField fdStatus = style.getString(Lang.as("单据状态"), "status_").toMap("", Lang.as("所有单据")).toMap("-2", Lang.as("有效单据"));
            for (TBStatusEnum status : TBStatusEnum.values())
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            form.addBlock(fdStatus).display(display);
            form.loadConfig(this);
            // Fills `headIn` from the request before the search call, so the service sees the
            // user's conditions instead of only the defaults above.
            form.readAll(getRequest(), "submit");

            // 载入数据
            ServiceSign svr = FinanceServices.SvrCpChange.search.callLocal(this, headIn);
            // On failure the message is shown and the page returns with no list at all.
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // The URL is built from the chunk's current row, so each card links to `modify`
                // with its own `tb_no_`.
                block2.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", getId()));
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                var block11 = new VuiBlock2101(chunk);
                block11.slot1(blockStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField colIt = new ItField(grid);

                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "tb_no_", "status_");
                col1.setShortName("");
                // Same target as the phone link: `<id>.modify?tbNo=<row's tb_no_>`.
                col1.createUrl((record, url) -> {
                    url.setSite(String.format("%s.modify", getId()));
                    url.putParam("tbNo", record.getString("tb_no_"));
                });
                DateField colTbDate = new DateField(grid, Lang.as("变更日期"), "tb_date_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("来源单据"), "src_no_");

                var col4 = new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
                var col5 = new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");

                var opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注")).setShortName("");
                // Toggles the remark row of the same record, using the id `tr<recNo>_1` for the
                // grid's second line.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                // 添加第二行，显示备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField colRemark = new StringField(line1, Lang.as("备注"), "remark_", 2).setReadonly(true);
                // The remark cell spans all master columns except one, covering the width after
                // the blank first cell; with 7 master fields it spans 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 设置备注符合条件才显示
                grid.setBeforeOutput(line -> {
                    // Remark lines are output only for rows whose `remark_` is not empty.
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            // Another action may leave a message in the buffer; it is cleared after display so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Detail page for a single change document, which also applies status changes when a status
     * button is submitted.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("生效后会对应付对账单进行变更"));

        String target = getId() + ".modify";
        // Uses the `<id>.modify` buffer key, which `saveData`, `appendBody` and `deleteBody` also
        // open to find the current `tbNo`.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            jspPage.addScriptFile("js/FrmBankAdjust.js");
            // Hidden form that posts `subject` and `amount` to `appendBody`.
            jspPage.appendContent((html) -> {
                html.println("<div id='append' style='display: none;'>");

                html.println(String.format("<form method='post' action='%s.appendBody'>", getId()));
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>", Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");

                html.println("</form>");
                html.println("</div>");
            });

            // 保存单据
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Saving is done by script, which posts to `saveData` instead of submitting this form.
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", getId()));

            // 生效单据
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            // 作废单据
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销单据
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 如果点击了按钮，则执行相应功能
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrCpChange.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // The button name appears in the message; for example, a successful 生效 click shows
                // `单据生效成功！`.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg)))) {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                }
            }

            // 查看单头
            DataSet dataOut = FinanceServices.SvrCpChange.download.callLocal(this, DataRow.of("tb_no_", tbNo)).elseThrow();
            DataRow head = dataOut.head();
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);

            jspPage.addScriptCode(html -> {
                // Passes the status ordinal and the user's auto-save interval to the page scripts.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("showWorkFlowImg();");
            });

            // Head values are copied before the fields are added so the read-only fields display
            // them.
            search.current().copyValues(head);

            // 加入相关字段
            new StringField(search, Lang.as("变更单号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("来源单号"), "src_no_").setReadonly(true);
            // type_ 为真时才显示来源单序
            if (head.getBoolean("type_"))
                new StringField(search, Lang.as("来源单序"), "src_it_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(search, Lang.as("变更日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_");
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);

            search.current().setValue("Status_", status);

            // While 未生效 the page offers 保存, 生效 and 作废. Any other status keeps only 撤销. 已作废 removes
            // 撤销 as well, leaving no buttons.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废)
                    search.getButtons().remove(bt3);
            }

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(getId() + ".deleteBody");
            // The grid sits inside a form posting to `deleteBody` and is keyed on `It_`; a page
            // size of 10000 keeps the rows on one page.
            DataGrid grid = new DataGrid(acForm).setPrimaryKey("It_");
            grid.setDataSet(dataOut).setId("grid");
            grid.getPages().setPageSize(10000);
            // 序号
            StringField col0 = new StringField(grid, Lang.as("序"), "it_", 2);
            col0.setAlign("center");
            // 摘要
            StringField col1 = new StringField(grid, Lang.as("摘要"), "subject_", 10);
            // Subject and new value are editable only while the document is 未生效.
            col1.setReadonly(status != TBStatusEnum.未生效);
            // 变更栏位
            StringField col3 = new StringField(grid, Lang.as("变更栏位"), "change_field_name_", 5);
            // 旧值
            StringField col4 = new StringField(grid, Lang.as("旧值"), "old_value_", 5);
            // 新值
            StringField col5 = new StringField(grid, Lang.as("新值"), "new_value_", 5);
            // Edits to the new value call the page script `onGridEdit()`.
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != TBStatusEnum.未生效);
            // 删除
            OperaField fdDelete = null;
            // Delete links exist only while 未生效; each calls `deleteAlter` with the `deleteBody`
            // URL and the row's `it_`.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, record.getInt("it_")));
                });
            }

            // Same one-shot message handling as the list page.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * JSON endpoint that merges edited rows from the client into the stored document and saves it.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        // 取出前端传过来的data数据
        String val = getRequest().getParameter("data");
        // The `data` parameter is a serialized `DataSet` whose head and rows come from the page.
        DataSet dataSet = new DataSet().setJson(val);
        // 取出保存到内存的tbNo数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Without a `tbNo` in the buffer, the method returns a message and never sets the
            // result to true.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }

            // The document is downloaded fresh so that unedited columns keep their stored values.
            ServiceSign svr1 = FinanceServices.SvrCpChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg)))
                return jsonPage;
            DataSet dataOut = svr1.dataOut();
            // 把前段传过来的新数据更新到dataOut
            dataOut.head().copyValues(dataSet.head());
            // Only these four columns are taken from each posted row; anything else the client
            // sends for a row is ignored.
            final String[] defs = new String[]{"it_", "subject_", "new_value_", "old_value_"};
            dataSet.first();
            while (dataSet.fetch()) {
                int it = dataSet.getInt("it_");
                // Every posted row must match an existing `it_`; the first missing one stops the
                // method before `save` is called, so nothing is saved.
                if (!dataOut.locate("it_", it)) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
                // 是否需要加个判断，判断oldVal和dataOut里的值是否相同
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // The whole merged document, head and all rows, is sent to `save`.
            ServiceSign svr = FinanceServices.SvrCpChange.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            // `reload` is set after both successful and failed saves, but not on the early returns
            // above.
            rm.setData("reload");
        }
        return jsonPage;
    }

    // 添加行
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            // 取出tbNo，缓存栏位
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Throws when the buffer holds no `tbNo`.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));
            // 调用下载服务 取得单据数据
            ServiceSign svr1 = FinanceServices.SvrCpChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // The new set carries the downloaded head and a single new row; none of the existing
            // body rows are included in what is passed to `save`.
            DataSet dataSet = new DataSet();
            dataSet.head().copyValues(svr1.dataOut().head());
            // 补增一个记录，返回主表
            dataSet.append();
            dataSet.setValue("subject_", subject);
            dataSet.setValue("amount_", amount);

            ServiceSign svr2 = FinanceServices.SvrCpChange.save.callLocal(this, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            // On success the browser is sent back to `modify` for the same document.
            return new RedirectPage(this, String.format(getId() + ".modify?tbNo=%s", tbNo));
        }
    }

    // 删除行
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            // 取出tbNo，缓存栏位
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

            // 调用删除服务 删除单身记录
            String it = getRequest().getParameter("it");
            // `it` is passed as the raw request string together with the buffered `tbNo`.
            ServiceSign svr1 = FinanceServices.SvrCpChange.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            // `reload` is set whether or not the delete succeeded.
            rm.setData("reload");
        }
        return jsonPage;
    }
}
