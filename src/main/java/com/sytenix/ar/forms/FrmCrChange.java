/*
 * Serves the receivable change document pages. execute lists change documents that match a search,
 * as a card chunk on phones and as a grid with hidden remark rows on other clients. modify shows
 * one document picked by the tbNo held in a per-user buffer keyed "<id>.modify". It applies any
 * clicked status button through SvrCrChange.updateStatus, then lets the header and detail rows be
 * edited only while the status is 未生效. saveData, appendBody and deleteBody are posted from the
 * modify page and read tbNo from that same buffer, so modify must have run first for the user.
 * Each of them downloads or edits the document through SvrCrChange, then returns JSON or redirects
 * back to modify.
 */
package com.sytenix.ar.forms;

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
 * Prototype scope makes the container build a new instance each time this bean is requested, so
 * per-request values are not shared through the form object.
 */
@Webform(module = "FrmARManage", name = "应收变更单", group = MenuGroupEnum.日常操作)
@Description("应收变更单")
@Permission("acc.ar.order")
@Component
@Scope("prototype")
public class FrmCrChange extends CustomForm {

    @Override
    public String _call(String func) throws Exception {
        return this.callDefault(func);
    }

    @Override
    public IPage execute() throws Exception {
        // 页面
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine(Lang.as("对应收对账单进行变更"));

        // 资料源对象取得
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCrChange")) {
            // 主表Dataset取得
            DataRow headIn = new DataRow();
            // These defaults go into headIn before readAll runs: the first to the last day of the
            // current month, and status "-2", which the status map below labels as valid
            // documents.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("status_", "-2");

            // 查询工具栏
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(getId());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Optional search fields use this display value: hidden by default on phones,
            // selectable on other clients, which also get the separate "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();// 是否显示
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("searchText_"));
            // 查询字段
            form.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            // The date range must match four-two-two digits separated by dashes, is required, and
            // is fixed on the form, so it does not follow the display setting used by the other
            // fields.
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("制单人员"), "created_user_", DialogConfig.showUserDialog()))
                    .display(display);
            FormStringField fdStatus = style.getString(Lang.as("单据状态"), "status_");
            // The option values are the strings the service receives as status_: "" for all
            // documents, "-2" for valid ones, then each TBStatusEnum constant's ordinal as a
            // string, labelled with its name (for example "0" for the first constant).
            fdStatus.toMap("", Lang.as("所有单据")).toMap("-2", Lang.as("有效单据"));
            for (TBStatusEnum status : TBStatusEnum.values()) {
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            }
            form.addBlock(fdStatus).display(display);

            // 读取配置
            form.loadConfig(this);
            // 读取值
            form.readAll(this.getRequest(), "submit");

            // 获取数据
            ServiceSign svr = FinanceServices.SvrCrChange.search.callLocal(this, headIn);
            // A failed search puts the service message on the page and returns before any list is
            // built.
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                // 插槽0 序列号
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());

                // 插槽1 变更单号 状态
                block2.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", getId()));
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                // 插槽11 变更日期
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot1(blockStyle.getRowString(Lang.as("变更日期"), "tb_date_"));

            } else {
                // 主表表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 单据编号
                TBNoFieldNew col1 = new TBNoFieldNew(grid, Lang.as("单据编号"), "tb_no_", "status_");
                col1.setShortName("");
                // Same target as the phone link; modify picks up tbNo through jspPage.getValue,
                // which also keeps it in the "<id>.modify" buffer used by the later posts.
                col1.createUrl(((record, url) -> {
                    url.setSite(String.format("%s.modify", this.getId()));
                    url.putParam("tbNo", record.getString("tb_no_"));
                }));
                new DateField(grid, Lang.as("变更日期"), "tb_date_");
                new TBLinkField(grid, Lang.as("来源单据"), "src_no_");
                new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
                new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
                OperaField fd2 = new OperaField(grid);
                fd2.setWidth(3).setField("opera2").setValue(Lang.as("备注"));
                fd2.setName(Lang.as("备注")).setShortName("");
                fd2.createUrl((record, url) -> {
                    // Builds a script link from the record number, e.g. recNo 3 gives
                    // displaySwitchID('tr3_1').
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Records whose remark_ is empty get no remark row.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            // 显示成功讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Renders one change document; updateStatus calls arrive here as submissions of the same page,
     * so a status change and the reload happen in one request.
     */
    public IPage modify() throws ServiceExecuteException {
        // 页面
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("生效后会对应收对账单进行变更"));

        // 资料源对象取
        String target = getId() + ".modify";
        // saveData, appendBody and deleteBody open this same buffer key, which is how they learn
        // which document is being edited.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // 读取参数
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 定义表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // 加载脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            jspPage.addScriptFile("js/FrmBankAdjust.js");
            // Hidden dialog that posts subject and amount to appendBody; the browser requires both
            // fields before it submits.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println(String.format("<form method='post' action='%s.appendBody'>", getId()));
                html.println("<div>%s<input type='text' id='subject' name='subject' required='required'></div>",
                        Lang.as("摘要："));
                html.println("<div>%s<input type='text' name='amount' required='required'></div>", Lang.as("金额："));
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>%s</button>", Lang.as("添加"));
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save runs the page script saveTran against saveData with the grid's edited values,
            // instead of submitting the search form.
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", getId()));

            // The status buttons carry the target status as an ordinal string, which modify parses
            // back into an int when the button is submitted.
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

            // 改变单据状态 审核
            ButtonField submit = search.readAll();
            if (submit != null) {
                // 审核按钮被点击
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrCrChange.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // The button's name serves as the action word in both the failure and the success
                // message.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg)))) {
                    // 审核成功！
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                }
            }
            // 获取数据
            DataSet dataOut = FinanceServices.SvrCrChange.download.callLocal(this, DataRow.of("tb_no_", tbNo))
                    .elseThrow();

            // 读取单头状态
            DataRow head = dataOut.head();
            // This status decides the page_main argument, which buttons stay and whether the grid
            // can be edited.
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);

            // 页面加载脚本
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("showWorkFlowImg();");
            });

            // Header values are copied into the form record before the fields are declared, so
            // each field shows the stored value.
            search.current().copyValues(head);
            // 设置变更单号 不可修改
            new StringField(search, Lang.as("变更单号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("来源单号"), "src_no_").setReadonly(true);
            // The source line number is shown only for documents whose type_ is true.
            if (head.getBoolean("type_")) {
                new StringField(search, Lang.as("来源单序"), "src_it_").setReadonly(true);
            }
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(search, Lang.as("变更日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_");
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);
            search.current().setValue("Status_", status);

            // Button rules: 未生效 keeps save, 生效 and 作废; any other status keeps only 撤销; 已作废 keeps
            // none.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                // 非未生效时只保留撤销按钮
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    // 已作废时不显示任何按钮
                    search.getButtons().remove(bt3);
                }
            }

            // 表单
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(getId() + ".deleteBody");
            // 表格
            DataGrid grid = new DataGrid(acForm).setPrimaryKey("It_");
            grid.setDataSet(dataOut).setId("grid");
            // A page size of 10000 puts every detail line on one page, so the save script sees all
            // rows at once.
            grid.getPages().setPageSize(10000);
            new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center");
            StringField col1 = new StringField(grid, Lang.as("摘要"), "subject_", 10);
            // Subject and new value are editable only while 未生效; edits to the new value also call
            // onGridEdit on the page.
            col1.setReadonly(status != TBStatusEnum.未生效);

            new StringField(grid, Lang.as("变更栏位"), "change_field_name_", 5);
            new StringField(grid, Lang.as("旧值"), "old_value_", 5);
            StringField col2 = new StringField(grid, Lang.as("新值"), "new_value_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);

            // 删除按钮
            OperaField fdDelete = null;
            // Delete links exist only for 未生效 documents. Each passes its row's it_, e.g. it_ 4
            // gives deleteAlter('<id>.deleteBody',4,'').
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, record.getInt("it_")));
                });
            }
            // 显示成功讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存方法 返回到页面上 JSON类型数据
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // 获取 data - Json 数据
        String jsons = getRequest().getParameter("data");
        // 转成DataSet
        DataSet ds = new DataSet().setJson(jsons);

        // 获取更新资料
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty buffered tbNo means modify was not opened for this user; the message is
            // returned without a save.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }
            // 下载原单再更新
            ServiceSign svr1 = FinanceServices.SvrCrChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }

            DataSet dataOut = svr1.dataOut();
            // 复制主表资料
            dataOut.head().copyValues(ds.head());

            // 处理明细
            String[] defs = new String[]{"it_", "subject_", "new_value_", "old_value_"};
            for (ds.first(); ds.fetch(); ) {
                // 按序号定位记录
                if (!dataOut.locate("it_", ds.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), ds.getInt("it_")));
                    return jsonPage;
                }
                // 只复制定义的栏位
                dataOut.copyRecord(ds.current(), defs);
            }
            // 完成后提交保存
            ServiceSign svr = FinanceServices.SvrCrChange.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            // 处理完成返回
            rm.setData("reload");
            return jsonPage;
        }
    }

    /*
     * 添加方法 返回到页面上 一个弹框 输入摘要 与 金额
     * */
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Errors are shown in a dialog page; success redirects back to modify.
        JspPageDialog jspPage = new JspPageDialog(this);

        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            // 单号取的
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffered number is empty, which ends the request.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到付款单号！"), "".equals(tbNo));

            // 下载原单
            ServiceSign svr1 = FinanceServices.SvrCrChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // The save request carries the stored header and a single new detail row holding
            // subject_ and amount_ as the raw posted strings; no it_ is set on that row.
            DataSet dataSet = new DataSet();
            // 初始化主表 老单头
            dataSet.head().copyValues(svr1.dataOut().head());

            // 添加body
            dataSet.append();
            dataSet.setValue("subject_", subject);
            dataSet.setValue("amount_", amount);
            //执行保存
            ServiceSign svr2 = FinanceServices.SvrCrChange.save.callLocal(this, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // 保存完成 刷新页面
            return new RedirectPage(this, String.format(getId() + ".modify?tbNo=%s", tbNo));
        }
    }

    // 用户点击删除按钮触发该方法 返回到页面上 JSON类型数据
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // 获取更新资料
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

            String it = getRequest().getParameter("it");
            // 执行删除
            ServiceSign svr1 = FinanceServices.SvrCrChange.deleteBody.callLocal(this,
                    DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                // The result is true only when the delete service succeeds; "reload" is set in
                // both cases.
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            // 处理完成返回
            rm.setData("reload");
            return jsonPage;
        }
    }
}
