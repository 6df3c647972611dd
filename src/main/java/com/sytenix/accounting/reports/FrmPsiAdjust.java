/*
 * Runs the web pages for one kind of amount adjustment document, which adds to or subtracts from
 * detail lines of sales or purchase documents. execute lists documents for a date range and
 * filter. selectObj sends the user to a picker whose result reaches appendHead, which saves a new
 * empty header and opens modify. On modify the user changes status, saves edits through saveData,
 * deletes lines through deleteBody, and opens selectSrc to pick source lines, which appendBody
 * adds. Pages share state through per-user MemoryBuffers keyed by the form id plus ".modify"
 * (tbNo, msg, formData), ".selectSrc" (bNo, msg) and ".append" (code).
 */
package com.sytenix.accounting.reports;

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
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.FinanceServices;

/**
 * Subclasses fill in the six abstract hooks; whether getTB returns the GR type name decides
 * between the customer and supplier variants in execute and selectObj.
 */
public abstract class FrmPsiAdjust extends CustomForm {

    /**
     * Caption for the counterpart code field, used in the list grid, the modify header form and
     * the source picker.
     */
    protected abstract String getObjLabel();

    /**
     * Dialog opened from the counterpart code fields in the list filter and on the modify page.
     */
    protected abstract String getDialog();

    /**
     * Document type code, sent as the tb_ filter in execute, written into new headers by
     * appendHead, and compared with TBType.GR.name().
     */
    protected abstract String getTB();

    /**
     * Called near the end of execute, after the total line, to let the subclass add its own
     * toolbar links.
     */
    protected abstract void createSheetUrl(UIToolbar toolBar);

    /**
     * Page id that selectObj redirects to, and also the key of the buffer it fills with the picker
     * settings.
     */
    protected abstract String getBaseInfo();

    /**
     * Lookup service that appendHead calls with Code_; its output must supply Code_ and TaxRate_
     * for the new header.
     */
    protected abstract ServiceSign getObjSign();

    /**
     * Builds the list page: a filter form bound to headIn, a call to the search service with that
     * row, a grid of the returned documents, and a total of their amounts.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 创建工具列
        UIToolbar toolBar = jspPage.getToolBar();

        // 显示帮助说明
        UISheetHelp help = toolBar.getSheetHelp();
        // The help text depends on the form id "FrmTranGR", not on getTB, so a subclass with
        // another id always gets the purchase wording.
        if ("FrmTranGR".equals(getId())) {
            help.addLine(Lang.as("对销售单明细进行金额的增加或者减少的调整"));
        } else {
            help.addLine(Lang.as("对进货单明细进行金额的增加或者减少的调整"));
        }

        // 加入选单按钮
        UIFooter footer = jspPage.getFooter();
        // The footer button starts the new-document flow in selectObj.
        footer.addButton(Lang.as("增加单据"), getId() + ".selectObj");

        // 创建缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId())) {
            DataRow headIn = new DataRow();
            // The default range is the current month, from its first day to its last day; status_
            // starts as "-2" and tb_ as the subclass type.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("tb_", this.getTB());
            headIn.setValue("status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(this.getId());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Taking the template id from the concrete subclass name gives each subclass its own
            // saved form layout.
            form.templateId(this.getClass().getSimpleName() + "_execute");

            SsrFormStyleDefault style = form.defaultStyle();

            form.addBlock(style.getSubmitButton());

            form.addBlock(style.getString(Lang.as("单据编号"), "tb_no_"));
            // Both dates are required and must match yyyy-MM-dd, such as 2000-01-31.
            form.addBlock(style.getDate(Lang.as("起始日期"), "dateFrom").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getDate(Lang.as("截止日期"), "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName(this.getObjLabel(), "obj_code_", new String[]{getDialog()}));
            form.addBlock(style.getString(Lang.as("查询条件"), "searchText_"));
            form.addBlock(style.getCodeName(Lang.as("制单人员"), "create_user_", new String[]{DialogConfig.showUserDialog()}));
            form.addBlock(StatusField.get("status_"));

            form.loadConfig(this);
            // Reads the submitted values into headIn, and that row is then passed unchanged to the
            // search service as the filter.
            form.readAll(this.getRequest(), "submit");

            // If the search fails, the page is returned with only the message and no grid.
            ServiceSign svr = FinanceServices.SvrPsiAdjust.search.callLocal(this, headIn);
            if (svr.isFail(msg -> {
                jspPage.setMessage(msg);
            })) {
                return jspPage;
            }

            var dataOut = svr.dataOut();

            boolean isGR = this.getTB().equals(TBType.GR.name());
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The document number links to modify with tbNo, which is how modify learns which
            // document to open.
            TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_");
            col1.setShortName("");
            col1.createUrl(((record, url) -> {
                url.setSite(String.format("%s.modify", getId()));
                url.putParam("tbNo", record.getString("tb_no_"));
            }));

            DateField col2 = new DateField(grid, Lang.as("单据日期"), "tb_date_");
            AbstractField col3 = null;
            // GR documents show a customer column, and every other type shows a supplier column,
            // on the same obj_code_ and obj_name_ fields.
            if (isGR) {
                col3 = new CusField(grid, this.getObjLabel(), "obj_code_", "obj_name_");
            } else {
                col3 = new SupField(grid, this.getObjLabel(), "obj_code_", "obj_name_");
            }

            UserField col4 = new UserField(grid, Lang.as("主责业务"), "sales_code_", "sales_name_");
            DoubleField col5 = new DoubleField(grid, Lang.as("调整金额"), "amount_", 4);
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl(((record, url) -> {
                // The link toggles the row's second grid line; for record number 3 the element id
                // is 'tr3_1'.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            }));

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "remark_", 2).setReadonly(true);
            // The remark cell spans every master column except the first, so with 7 master fields
            // it spans 6.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On a phone the columns are regrouped into three stacked lines; on a desktop the
            // remark line is hidden for rows whose remark_ is empty.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // 求出金额合计
            double sum = dataOut.records().stream().mapToDouble(item -> item.getDouble("amount_")).sum();
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(sum);

            createSheetUrl(toolBar);

            // The message is shown once and then cleared in the buffer so it does not appear again
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    // 选择数据
    public IPage selectObj() {
        // Clearing the ".append" buffer drops any code left from an earlier pick, so appendHead
        // does not reuse it.
        String src = String.format("%s.append", getId());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), src)) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getBaseInfo())) {
            buff.setValue("selectTitle", String.format(Lang.as("登记%s"), getName()));
            buff.setValue("proirPage", getId());
            String tb = getTB();
            // Both branches point the picker at appendHead; only the GR branch also sets salesMode
            // to "0".
            if (TBType.GR.name().equals(tb)) {
                buff.setValue("selectTarget", String.format("%s.appendHead", this.getId()));
                buff.setValue("salesMode", "0");
            } else {
                buff.setValue("selectTarget", String.format("%s.appendHead", this.getId()));
            }
        }
        return new RedirectPage(this, this.getBaseInfo());
    }

    // 创建表头
    public IPage appendHead() throws Exception {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".append")) {
            String code = jspPage.getValue(buff, "code");
            // Checks the picked code against the subclass lookup service; on failure the dialog
            // page shows the reason and nothing is saved.
            ServiceSign svr = this.getObjSign().callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail(msg -> {
                jspPage.setMessage(msg);
            })) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The stored code is taken from the lookup result, not from the raw buffered value.
            String objCode = dataOut.getString("Code_");
            DataSet dataIn = new DataSet();

            // 设置表头
            DataRow head = dataIn.head();
            // Defaults for a new header: today's date, the current user as handler, rate 1 in CNY,
            // status 0 (the status modify treats as editable), and zero amounts.
            head.setValue("tb_date_", new FastDate());
            head.setValue("sales_code_", getUserCode());
            head.setValue("obj_code_", objCode);
            head.setValue("ex_rate_", 1).setValue("currency_", "CNY");
            head.setValue("tb_", getTB()).setValue("status_", 0);
            head.setValue("fianl_", false).setValue("amount_", 0);
            // 增加税金字段
            head.setValue("tax_rate_", dataOut.getDouble("TaxRate_")).setValue("tax_", 0);

            // The dataset holds only a header with no body lines; the save result's head carries
            // the new tb_no_ used in the redirect.
            svr = FinanceServices.SvrPsiAdjust.save.callLocal(this, dataIn);
            if (svr.isFail(msg -> {
                jspPage.setMessage(msg);
            })) {
                return jspPage;
            }

            return new RedirectPage(this, String.format("%s.modify?tbNo=%s", getId(), svr.dataOut().head().getString("tb_no_")));
        }
    }

    // 单据修改界面
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        //创建标头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        //创建一个新的工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        //创建帮助说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("金额为正数时为调整增加，为负数时则为调整减少"));
        if ("FrmTranGR".equals(getId())) {
            section.addLine(Lang.as("生效后会往对应销售单明细中插入对应商品的明细，并且金额为调整金额"));
        } else {
            section.addLine(Lang.as("生效后会往对应进货单明细中插入对应商品的明细，并且金额为调整金额"));
        }
        // buff (".modify") holds tbNo, msg and formData for this document; buff2 (".selectSrc")
        // receives the source number lock that selectSrc reads.
        String target = getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".selectSrc")) {
            //获取编号
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            //保存事件
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + getId() + ".saveData',this)");
            //生效
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            //作废
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            //撤销
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            //读取提交的按钮
            ButtonField submit = search.readAll();
            if (submit != null) {
                //将submit 转换成int类型
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrPsiAdjust.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // isFail runs the callback only on failure; otherwise the success message is set
                // instead.
                if (!svr.isFail(msg -> {
                    //失败时显示原因
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg));
                })) {
                    //成功时提示操作成功
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                }
            }
            //下载单据
            DataSet dataOut = FinanceServices.SvrPsiAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo)).elseThrow();
            //创建表单条目，添加设置默认字段
            new StringField(search, Lang.as("单号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            CodeNameField fdObj = new CodeNameField(search, this.getObjLabel(), "obj_code_").setNameField("obj_name_");
            fdObj.setDialog(this.getDialog());
            new DoubleField(search, Lang.as("调整总额"), "amount_").setReadonly(true);
            new DoubleField(search, Lang.as("税率"), "tax_rate_").setOninput("onThEdit(this)");
            new DoubleField(search, Lang.as("税金"), "tax_");
            new DateField(search, Lang.as("单据日期"), "tb_date_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, Lang.as("备注"), "remark_");
            //userField将user的信息显示出来(名字和code)
            new UserField(search, Lang.as("经手人"), "sales_code_", "sales_name_").setReadonly(true);
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);

            // Status 0 shows save, effective and void; -1 shows no buttons; any other status, such
            // as 1, shows only the revoke button.
            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);
            if (status == 0) {
                header.setPageTitle(Lang.as("修改"));
                //移除部分按钮（撤销）
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                //移除部分按钮（保存，生效，作废）
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    //移除部分按钮（撤销）
                    search.getButtons().remove(bt3);
                }
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/FrmTranGRGP_modify.js");
            // The page script receives the status and the auto-save interval that TranAutoSave
            // reads for this form.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Copies the downloaded header into the form's record after the fields are built, so
            // each field shows the stored value.
            search.current().copyValues(dataOut.head());
            //表体删除用的表单
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(getId() + ".deleteBody");
            //独立的表格，需要调用setDataSet()
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // A page size of 10000 keeps the whole body on one page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            StringField col1 = new StringField(grid, Lang.as("摘要"), "subject_", 10);
            // Body cells can be edited only while the status is 0.
            col1.setReadonly(status != 0);
            DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col5.setDescField("desc_");
            col5.setSpecField("spec_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("源单号"), "src_no_", "src_it_");
            DoubleField col2 = new DoubleField(grid, Lang.as("调整金额"), "amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != 0);
            StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 10);
            col4.setReadonly(status != 0);
            //自定义，在grid上构建删除字段
            OperaField fdDelete = null;
            // The delete column exists only in status 0; its link passes the line's it_ to
            // deleteBody through deleteAlter.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + getId() + ".deleteBody',%s,'', delCallback)";
                    url.setSite(String.format(site, record.getInt("it_")));

                });
            }
            if (this.getClient().isPhone()) {
                if (status == 0) {
                    // fdDelete is null outside status 0, so the phone line leaves it out in that
                    // case.
                    grid.addLine().addItem(it, col3, fdDelete);
                } else {
                    grid.addLine().addItem(it, col3);
                }
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
            }

            // 创建底部栏
            UIFooter footer = jspPage.getFooter();
            //若可以增添纪录，则需要选择源单的按钮
            if (status == 0) {
                // bNo is the src_no_ of the current body record, or "" when the body is empty;
                // selectSrc then locks the source number to it, so later lines come from the same
                // source.
                buff2.setValue("bNo", dataOut.eof() ? "" : dataOut.getString("src_no_"));
                footer.addButton(Lang.as("调整作业"), getId() + ".selectSrc");
            }

            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            FastDate tbDate = dataOut.head().getFastDate("tb_date_");
            String accNo = dataOut.head().getString("to_acc_no_");

            // 创建相关单号
            UISheetUrl section2 = new UISheetUrl(toolbar);

            // The related link appears only for effective documents (status 1) and only for users
            // allowed to run acc.data.input.
            if (status == 1 && ps.isExecute()) {
                // With no voucher number the link opens source records for the document date
                // alone; otherwise it opens the voucher, with "-1" added to the number, so "AB01"
                // becomes "AB01-1".
                if (Utils.isEmpty(accNo)) {
                    UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(this.getTB(), tbNo, tbDate, tbDate);
                    section2.addUrl(url);
                } else {
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("查看会计凭证"));
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", accNo));
                    url.setTarget("TFrmAccBook.modify");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The header JSON is kept for selectSrc, which reads tb_, obj_code_, obj_name_ and
            // tb_no_ from it.
            buff.setValue("formData", dataOut.head().json());
        }
        return jspPage;
    }


    // 保存表单
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            // The document number comes from the modify buffer, not from the request.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }

            // 下载原单据
            ServiceSign svr1 = FinanceServices.SvrPsiAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();

            // Posted header values overwrite the downloaded ones before the body is merged.
            dataOut.head().copyValues(dataSet.head());

            // 修改表体
            String[] defs = new String[]{"it_", "subject_", "amount_", "remark_"};
            for (dataSet.first(); dataSet.fetch(); ) {
                if (dataOut.locate("it_", dataSet.getInt("it_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
            }

            ServiceSign svr = FinanceServices.SvrPsiAdjust.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            // "reload" is returned on both success and failure, so the client reloads either way.
            rm.setData("reload");
            return jsonPage;
        }
    }

    // 删除修改页面的表体
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws a DataValidateException when the buffered number is empty, so the
            // service is never called without a document.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));
            String it = this.getRequest().getParameter("it");

            ServiceSign svr = FinanceServices.SvrPsiAdjust.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr.isFail()) {
                // On failure the message is read from the service output rather than from an
                // isFail callback.
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            rm.setData("reload");
        }
        return jsonPage;
    }

    // 显示源单据表
    public IPage selectSrc() {
        UICustomPage jspPage = new UICustomPage(this);

        //创建标头
        UIHeader header = jspPage.getHeader();
        String target = getId() + ".modify";
        header.addLeftMenu(target, Lang.as("修改"));
        header.setPageTitle(Lang.as("调整作业"));

        //创建一个新的工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);

        //创建帮助说明
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("请在对应需要调整的行 输入调整金额进行调整"));
        section.addLine(Lang.as("点击列表行可快速填入金额"));
        // 创建底部栏
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".selectSrc")) {
            // A non-empty bNo from modify fills in the source number and makes it read-only, which
            // keeps new lines on the source already used.
            String bNo = jspPage.getValue(buff2, "bNo");

            UIFormHorizontal search = jspPage.createSearch(buff2);
            search.setAction(getId() + ".selectSrc");

            String formData = buff.getString("formData");
            // formData was saved by modify, so this page depends on modify having run first for
            // the same document.
            DataRow data = new DataRow().setJson(formData);

            // GR is judged from the stored header's tb_, and it only changes the caption of the
            // source number.
            boolean isGR = "GR".equals(data.getString("tb_"));

            CodeNameField fdCusCode = new CodeNameField(search, this.getObjLabel(), "obj_code_");
            fdCusCode.setNameField("obj_name_").setReadonly(true);
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The month defaults are set before readAll, so the submitted dates can replace them.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

            String tbName = isGR ? Lang.as("销售单号") : Lang.as("进货单号");
            StringField fdTBNo = new StringField(search, tbName, "TBNo_");
            if (!Utils.isEmpty(bNo)) {
                search.current().setValue("TBNo_", bNo);
                fdTBNo.setReadonly(true);
            }

            new StringField(search, Lang.as("对账单号"), "BillNo_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // These are set after readAll, so the counterpart, adjustment number and type always
            // come from the stored header, whatever the request holds.
            search.current().setValue("obj_code_", data.getString("obj_code_"));
            search.current().setValue("obj_name_", data.getString("obj_name_"));
            search.current().setValue("adjNo", data.getString("tb_no_"));
            //传递单据类型
            search.current().setValue("tb_", data.getString("tb_"));
            ServiceSign svr = FinanceServices.SvrPsiAdjust.selectSrc.callLocal(this, search.current());
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction(this.getId() + ".appendBody");
            form1.setId("form2");
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            // 设置选择栏
            AbstractField select = new StringField(grid, "", "item").setAlign("center").setShortName("");
            // The checkbox value joins five fields with backticks, each escaped for the HTML
            // attribute; appendBody rejects any value with fewer than six backtick-separated parts
            // and reads the sixth as the amount.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s`%s`%s`%s`%s\" />",
                        escapeAttr(record.getString("TBNo_")),
                        escapeAttr(record.getString("It_")),
                        escapeAttr(record.getString("PartCode_")),
                        escapeAttr(record.getString("Desc_")),
                        escapeAttr(record.getString("Spec_")));
            });

            ItField it = new ItField(grid);
            AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            AbstractField col2 = new TBLinkField(grid, tbName, "TBNo_", "It_").setShortName("");
            AbstractField col3 = new TBLinkField(grid, Lang.as("对账单号"), "BillNo_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("调整金额"), "amount_");
            // The amount column is editable so the user can enter the adjustment for each line.
            col6.setReadonly(false);
            grid.getPages().setPageSize(500);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // 快速录入金额
            jspPage.addScriptFile("js/arap/FrmTranGRGP_modify.js");
            jspPage.addScriptCode(html -> {
                // Clicking a grid row runs selectTrClick, the quick amount fill named in the help
                // text.
                html.println("$(document).on('click', '.dbgrid tr', selectTrClick);");
            });

            footer.addButton(Lang.as("调整完成"), "javascript:submitSelectSrtData()");

            //  消息栏
            String msg = jspPage.getValue(buff2, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff2.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes text for an HTML attribute, with null becoming "". The & is replaced first so later
     * entities are not escaped twice: a"b becomes a&quot;b, and &lt; becomes &amp;lt;.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 添加单据表体
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String target = getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".selectSrc")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the modify buffer has no document number.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到请款单号！"), "".equals(tbNo));

            String[] items = this.getRequest().getParameterValues("item");
            // With no item checked, the message goes to the modify buffer and the redirect to
            // modify has no tbNo.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请至少对一条数据输入调整金额，进行调整操作！"));
                return new RedirectPage(this, target);
            }

            // 去获取明细
            ServiceSign svr = FinanceServices.SvrPsiAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
            }

            Set<String> srcNos = new HashSet<>();
            DataSet dataOut = svr.dataOut();
            for (String key : items) {
                // Each item is split on backticks into source number, source line, part code,
                // description, specification and amount; one malformed item aborts the whole
                // request before anything is saved.
                String[] split = key.split("`");
                if (split.length < 6) {
                    buff.setValue("msg", Lang.as("数据出错，请重新进行操作！"));
                    return new RedirectPage(this, target);
                }
                dataOut.append();
                // The new it_ is the record number after append, so with three lines already
                // present the first new line gets 4.
                dataOut.setValue("tb_no_", tbNo).setValue("it_", dataOut.recNo());
                dataOut.setValue("src_no_", split[0]).setValue("src_it_", split[1]).setValue("part_code_", split[2]).setValue("desc_", split[3]).setValue("spec_", split[4]).setValue("amount_", split[5]);
                // An amount of zero or less is worded as a decrease, so 0 counts as a decrease.
                String changeStr = dataOut.getDouble("amount_") > 0 ? Lang.as("增加") : Lang.as("减少");
                dataOut.setValue("subject_", String.format(Lang.as("%s：%s金额 %s"), this.getName(), changeStr, dataOut.getString("amount_")));
                srcNos.add(dataOut.getString("src_no_"));
            }
            // Only the new items are checked; if they name two different source numbers, nothing
            // is saved and the message goes to the selectSrc buffer shown on that page.
            if (srcNos.size() > 1) {
                buff2.setValue("msg", Lang.as("请选择同一源单据的明细进行调整！"));
                return new RedirectPage(this, String.format("%s.selectSrc", this.getId()));

            }

            svr = FinanceServices.SvrPsiAdjust.save.callLocal(this, dataOut);
            // On success the save message is replaced by the completion message; either way modify
            // is reopened for this tbNo.
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", Lang.as("调整完成！"));
            }
            return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
        }
    }
}
