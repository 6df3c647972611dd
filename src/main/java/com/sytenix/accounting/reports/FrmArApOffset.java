/*
 * Serves the pages of an offset document that moves a receivable or payable amount from a source
 * party to a target party, with subclasses supplying the document code, labels, dialogs and links
 * for each OffsetType. execute lists documents; append and appendSave create a header and then
 * redirect to modify, which shows the document and changes its status. selectCR or selectCP then
 * list reconciliation lines, and appendBody adds the chosen ones; saveData and deleteBody edit
 * lines through script calls. All reads and writes go through FinanceServices.SvrArApOffset. The
 * pages share per-user MemoryBuffer entries keyed by page id: "msg" carries a message across a
 * redirect, and modify stores the header as "formData", which the selection pages read, so modify
 * must be opened before them.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.Arrays;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.ar.entity.ArApOffsetHEntity.OffsetType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

/**
 * Base form for both offset directions; a subclass fixes the document code through getTB and, for
 * each OffsetType, the party captions, picker dialogs, info pages and adjustment-column captions.
 */
@LastModified(main = "王五", name = "赵六", date = "2024-03-28")
// 应收冲应收 / 应付冲应付
// 涉及 TranCR/TranCP 的冲应收，冲应付，并账相关操作。功能统一
public abstract class FrmArApOffset extends CustomForm {

    // 由子类指定，单据
    protected abstract String getTB();

    // 转出冲应收应付标题
    protected abstract String sourceLabel(OffsetType type);

    // 转入冲应收应付标题
    protected abstract String targetLabel(OffsetType type);

    // 转出冲应收应付dialog
    protected abstract String sourceDialog(OffsetType type);

    // 转入冲应收应付dialog
    protected abstract String targetDialog(OffsetType type);

    /**
     * Site of the page that shows the source party, opened in a new window with the party code as
     * "code"; unlike the other hooks it does not vary with the offset type.
     */
    protected abstract String sourceInfo();

    /**
     * Site of the page that shows the target party, opened the same way with "offset_code_" as the
     * code; it varies with the offset type because the target may be a different kind of party.
     */
    protected abstract String targetInfo(OffsetType type);

    // 转出冲应收应付会计调账
    protected abstract String sourceAdjust(OffsetType type);

    // 转入冲应收应付会计调账
    protected abstract String targetAdjust(OffsetType type);

    /**
     * Builds the search form, loads matching documents from the search service, and renders them
     * as cards on phones or as a grid on PCs, with a total of amount_ and an add button. The
     * output parts are added in finally, but an exception thrown in try still propagates after
     * them, so the page is returned only when the search succeeds.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        DataSet data = new DataSet();
        DataRow headIn = new DataRow();
        // The form id decides which pair of offset types this page works with; the same test is
        // repeated in append and modify.
        boolean isRP = "FrmTranRP".equals(this.getId());

        // The buffer is keyed by user and form id, so search values and the one-time "msg" persist
        // between visits to this list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getId())) {
            DataRow dataRow = new DataRow();
            // 查条件，起始日期(默认1号)，结束日期(默认月末)
            dataRow.setValue("dateFrom", new FastDate().toMonthBof());
            dataRow.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            dataRow.setValue("status_", "-2");

            // 建立操作条件区域
            VuiForm form = new VuiForm(jspPage.getContent());
            // Phones get a hidden-by-default display mode and the plain template; PCs switch to a
            // selectable display mode and a template id ending in "_pc", which loadConfig uses for
            // the layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            form.action(this.getId());
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString(Lang.as("单据编号"), "tb_no_").autofocus(true)).display(display);
            form.addBlock(style.getDateRange(Lang.as("建档时间"), "dateFrom", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);
            // 冲抵类型
            FormStringField offsetType = style.getString(Lang.as("冲抵类型"), "offset_type_");
            // copyOfRange excludes its end index, so this form offers the constants with ordinals
            // 0 and 1, and the other form offers ordinals 2 and 3.
            OffsetType[] offsetTypes =
                   isRP ? Arrays.copyOfRange(OffsetType.values(), 0, 2) : Arrays.copyOfRange(OffsetType.values(), 2, 4);
            for (OffsetType item : offsetTypes) {
                // Options are keyed by the ordinal as text and labelled with the constant name, so
                // offset_type_ carries the ordinal back from the browser.
                offsetType.toMap(String.valueOf(item.ordinal()), item.name());
            }
            form.addBlock(offsetType).display(display);
            // The first type of the pair is the default; it is set before readAll, which then
            // reads the submitted and buffered values into the row.
            dataRow.setValue("offset_type_", offsetTypes[0].ordinal());
            form.addBlock(StatusField.get("status_")).display(display);
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit", "search");
            // The row after readAll becomes the service input, and the finally block later reads
            // it again to pick the captions.
            headIn = form.dataRow();
            // 请求 DB 数据
            data = FinanceServices.SvrArApOffset.search.callLocal(this, headIn).elseThrow();
            // A message left by another request is shown once and then cleared so it does not
            // appear again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // The searched type chooses the source and target captions for every row and the type
            // passed to the add button, even though the list may hold other types.
            OffsetType ofType = headIn.getEnum("offset_type_", OffsetType.class);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            if (isRP) {
                section.addLine(Lang.as("应收冲应收：将转出客户的应收款转移至转入客户"));
                section.addLine(Lang.as("应收冲应付：将某客户的应收款冲抵某供应商的应付款，将应收款在客户和供应商之间进行转账，实现应收业务的调整，进行应收债权和应付债务的冲抵;"));
            } else {
                section.addLine(Lang.as("应付冲应付：将转出供应商的应付款转移至转入供应商"));
                section.addLine(Lang.as("应付冲应收：将某供应商的应付款冲抵某客户的应收款，将应付款在供应商和客户之间进行转账，实现应付业务的调整，进行应付债务和应收债权的冲抵"));
            }
            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption(Lang.as("数据合计"));
            // 总金额
            SumRecord sum = new SumRecord(data);
            sum.addField("amount_").run();
            new StrongItem(sumSheet).setName(Lang.as("总金额")).setValue(sum.getDouble("amount_"));

            //移动端样式 PC端样式排除
            UIForm gridform = new UIForm(jspPage.getContent());
            gridform.setId("gridform");
            // This check asks the client object, while the form setup above used isPhone(); both
            // decide the phone layout.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                DataSet dataOut = data;
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // 单号
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The URL supplier runs while each card is rendered, so dataOut's current row
                // supplies the tbNo for that card's link to modify.
                block.slot1(chunkCommonStyle.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(this.getId() + ".modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                // 日期，类型
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "tb_date_"));
                // The number stored in offset_type_ is mapped against all constants, not only this
                // form's pair, so any stored type displays by name.
                block2.slot1(chunkStyle.getRowNumber(Lang.as("冲抵类型"), "offset_type_").toList(OffsetType.values()));
                // 金额
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("金额"), "amount_"));
                // 转出方名称，转入方名称
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                // Source names link to the sourceInfo page with the row's obj_code_; target names
                // below link with offset_code_.
                block4.slot0(chunkCommonStyle.getCustomString(this.sourceLabel(ofType), "obj_name_", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(dataOut.getString("obj_name_"));
                    url.setSite(this.sourceInfo());
                    url.putParam("code", dataOut.getString("obj_code_")).setTarget("_blank");
                    return url.toString();
                }));
                block4.slot1(chunkCommonStyle.getCustomString(this.targetLabel(ofType), "offset_name_", () -> {
                    UIUrl url = new UIUrl();
                    url.setText(dataOut.getString("offset_name_"));
                    url.setSite(this.targetInfo(ofType));
                    url.putParam("code", dataOut.getString("offset_code_")).setTarget("_blank");
                    return url.toString();
                }));
            } else {
                // PC端表格
                DataGrid grid = jspPage.createGrid(gridform, data);
                // 流水号
                new ItField(grid);
                TBNoField col1 = new TBNoField(grid, Lang.as("单号"), "tb_no_", "status_");
                col1.setShortName("");
                // Each document number opens this form's modify page with the number as tbNo.
                col1.createUrl((record, url) -> url.setSite(this.getId() + ".modify")
                        .putParam("tbNo", record.getString("tb_no_")));
                // 单据日期，冲抵类型，转出方名称，转入方名称，金额，备注
                new DateField(grid, Lang.as("单据日期"), "tb_date_");
                RadioField col3 = new RadioField(grid, Lang.as("冲抵类型"), "offset_type_", 6);
                // Radio display uses every constant for the same reason as the phone card: the
                // stored ordinal is looked up against the full enum.
                col3.add(OffsetType.values()).setAlign("center");
                // 转出方名称，转入方名称
                StringField col4 = new StringField(grid, this.sourceLabel(ofType), "obj_name_", 6);
                col4.createUrl((row, url) -> {
                    url.setSite(this.sourceInfo());
                    url.putParam("code", row.getString("obj_code_")).setTarget("_blank");
                });
                StringField col5 = new StringField(grid, this.targetLabel(ofType), "offset_name_", 6);
                col5.createUrl((row, url) -> {
                    url.setSite(this.targetInfo(ofType));
                    url.putParam("code", row.getString("offset_code_")).setTarget("_blank");
                });
                new DoubleField(grid, Lang.as("金额"), "amount_", 6);
                OperaField opera = new OperaField(grid);
                opera.setWidth(3).setField("opera").setValue(Lang.as("备注")).
                        setName(Lang.as("备注")).setShortName("");
                opera.createUrl((record, url) -> {
                    // The remark column toggles the hidden second row of the same record, whose id
                    // is "tr" plus the record number plus "_1".
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // 备注第二行
                new StringField(grid.getLine(1), "", "blank");
                StringField field = new StringField(grid.getLine(1), Lang.as("备注"), "remark_", 2);
                field.setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Before each record is output, its remark line is shown only when remark_ is
                // non-empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }
            UIFooter footer = jspPage.getFooter();
            // Passes the searched type's ordinal as "type", which append reads to preselect the
            // offset type and set its captions.
            footer.addButton(Lang.as("增加"), String.format("%s.append?type=%s", this.getId(), ofType.ordinal()));
        }
        return jspPage;
    }

    /**
     * Builds the creation form: offset type, source and target party, document date and remark,
     * posting to appendSave. It uses the "<id>.append" buffer, which is the same one appendSave
     * writes its error messages to.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.addLeftMenu(this.getId(), this.getName());
        header.setPageTitle(Lang.as("转账单建立"));
        boolean isRP = "FrmTranRP".equals(this.getId());

        String target = this.getId() + ".append";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            // 工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 脚本
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");
            // Changing the type runs typeChange from the script file added above, so captions and
            // dialogs can follow the new selection on the client.
            jspPage.addScriptCode(html -> html.println("$('#offset_type_').on('change', typeChange)"));
            // 创建表格
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction(this.getId() + ".appendSave");
            DataRow init = search.current();
            // 加载已选的冲抵类型
            init.setValue("offset_type_", jspPage.getValue(buff, "type"));
            OffsetType ofType = init.getEnum("offset_type_", OffsetType.class);
            // 冲抵类型
            OptionField status = new OptionField(search, Lang.as("冲抵类型"), "offset_type_");
            if (isRP) {
                // The choice is restricted to the same ordinal pair as in execute.
                status.copyValues(Arrays.copyOfRange(OffsetType.values(), 0, 2));
            } else {
                status.copyValues(Arrays.copyOfRange(OffsetType.values(), 2, 4));
            }
            // 小贴士
            UISheetHelp section0 = new UISheetHelp(toolbar);
            // The hint names both required parties using the captions for the preselected type.
            section0.addLine(Lang.as("%s、%s不允许为空！"), sourceLabel(ofType), targetLabel(ofType));
            // 转出冲应收应付
            CodeNameField fdCusCode = new CodeNameField(search, sourceLabel(ofType), "obj_code_");
            fdCusCode.setNameField("obj_name_").setDialog(this.sourceDialog(ofType));
            fdCusCode.setShowStar(true).setPlaceholder(Lang.as("请选择作业对象"));
            // Both party fields are read-only text boxes, so a value can only be entered through
            // the picker dialog.
            fdCusCode.setRequired(true).setReadonly(true);
            // 转入冲应收应付
            CodeNameField fdOffsetCode = new CodeNameField(search, targetLabel(ofType), "offset_code_");
            // The target picker is a client-side function name rather than a subclass dialog, so
            // it can depend on the type chosen in the browser.
            fdOffsetCode.setNameField("offset_name_").setDialog("clickShowOffsetDialog");
            fdOffsetCode.setShowStar(true).setPlaceholder(Lang.as("请选择作业对象"));
            fdOffsetCode.setRequired(true).setReadonly(true);
            // 日期
            DateField fdTbDate = new DateField(search, Lang.as("单据日期"), "tb_date_");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The document date defaults to today.
            init.setValue(fdTbDate.getField(), new FastDate());

            new StringField(search, Lang.as("备注"), "remark");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Next first runs the client-side verifyFiled check on this form, then saves it.
            footer.addButton(Lang.as("下一步"), String.format("javascript:verifyFiled('%s','save')", search.getId()));
        }
        return jspPage;
    }

    /**
     * Creates the document header from the posted fields and redirects to modify for the new
     * number. On a bad date or a service failure it puts a message in the append buffer and
     * redirects back to the append page.
     */
    public IPage appendSave() throws CusNotFindException, WorkingException {
        String cusCode = this.getRequest().getParameter("obj_code_");
        String offsetType = this.getRequest().getParameter("offset_type_");
        String offsetCode = this.getRequest().getParameter("offset_code_");
        String tbDate = this.getRequest().getParameter("tb_date_");
        String remark = this.getRequest().getParameter("remark");

        String target = this.getId() + ".append";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            // A missing or empty date falls back to today.
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            // Only four digits, two digits and two digits joined by hyphens pass; a value with
            // slashes or without zero padding is refused here before any service call.
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format(Lang.as("您的单据日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！"), tbDate));
                return new RedirectPage(this, target);
            }
            var ds = new DataSet();
            DataRow headIn = ds.head();
            headIn.setValue("obj_code_", cusCode);
            headIn.setValue("offset_type_", offsetType);
            headIn.setValue("offset_code_", offsetCode);
            headIn.setValue("tb_date_", tbDate);
            headIn.setValue("remark_", remark);
            // The subclass's document code tells the service which kind of offset document this
            // is.
            headIn.setValue("tb_", this.getTB());

            // Only the header is sent; the body lines are added later through appendBody or edited
            // through saveData.
            ServiceSign svr = FinanceServices.SvrArApOffset.save.callLocal(this, ds);
            // 失败返回原页面
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, target);
            }
            String tbNo = svr.dataOut().head().getString("tb_no_");
            // The new number comes from the service output header, and modify receives it as the
            // tbNo parameter.
            return new RedirectPage(this, this.getId() + ".modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one document and handles status changes. A submitted status button calls updateStatus
     * first, then the document is downloaded, so the page shows the status after the change. The
     * header is saved as "formData" in the modify buffer for the selection pages.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        boolean isRP = "FrmTranRP".equals(this.getId());
        // 小贴士
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        if (isRP) {
            section1.addLine(Lang.as("应收冲应收：生效将自动生成转出客户的应收调整单，转入客户的应收调整单"));
            section1.addLine(Lang.as("应收冲应付：生效将自动生成客户的应收调整单，供应商的应付调整单"));
        } else {
            section1.addLine(Lang.as("应付冲应付：生效将自动生成转出客户的应付调整单，转入客户的应付调整单"));
            section1.addLine(Lang.as("应付冲应收：生效将自动生成供应商的应付调整单，客户的应收调整单"));
        }
        header.addLeftMenu(this.getId(), this.getName());

        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            // tbNo is read through the "<id>.modify" buffer; saveData, deleteBody and appendBody
            // later read it from that same buffer, so they work on the document last opened here.
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");

            search.setId("search");
            // Save and void are plain buttons handled by script (saveTran posts to saveData);
            // activate and revoke submit the form with their status values 1 and 0.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + this.getId() + ".saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 当状态改变时，更新状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrArApOffset.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // On failure the message names the button's caption and the service reason; only a
                // successful call gets the success message.
                if (!svr.isFail(message -> jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), message)))) {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                }
            }

            // Downloaded after any status change; elseThrow raises a failure, which also happens
            // for an unknown tbNo if the service reports it as a failure.
            DataSet dataOut = FinanceServices.SvrArApOffset.download.callLocal(this, DataRow.of("tb_no_", tbNo)).elseThrow();
            OffsetType ofType = dataOut.head().getEnum("offset_type_", OffsetType.class);

            // 单号
            new StringField(search, Lang.as("单号"), "tb_no_").setReadonly(true);
            // 当前状态
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            // 类型
            new StringField(search, Lang.as("冲抵类型"), "offset_type_").createText((row, html) -> {
                String text = row.getEnum("offset_type_", OffsetType.class).name();
                html.print(text);
            }).setReadonly(true);
            CodeNameField fdCus = new CodeNameField(search, this.sourceLabel(ofType), "obj_code_").setNameField("obj_name_");
            // The source picker is offered only while the document has no body lines, so the
            // source party cannot be changed once lines exist.
            if (dataOut.eof()) {
                fdCus.setDialog(this.sourceDialog(ofType));
            }
            CodeNameField fdOffset = new CodeNameField(search, this.targetLabel(ofType), "offset_code_").setNameField("offset_name_");
            // The target picker stays available whatever the body holds.
            fdOffset.setDialog(this.targetDialog(ofType));
            new DoubleField(search, Lang.as("总金额"), "amount_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, Lang.as("备注"), "remark_");
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_").setReadonly(true);
            // 获取单据状态
            int status = dataOut.head().getInt("status_");
            // Copies the status into the hidden Status_ field so client script can read it.
            search.current().setValue("Status_", status);
            // 按钮配置
            if (status == 0) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // 自定义脚本
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                // For a non-draft document the client disables inputs, selects and checkboxes and
                // removes picker icons, so the whole form becomes read-only.
                if (status != 0) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });
            // 加载默认值
            search.current().copyValues(dataOut.head());

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // A page size this large shows all body lines on one page.
            grid.getPages().setPageSize(10000);
            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            // 摘要
            StringField col1 = new StringField(grid, Lang.as("摘要"), "subject_", 10);
            col1.setReadonly(status != 0);
            // 金额
            DoubleField col2 = new DoubleField(grid, Lang.as("金额"), "amount_", 5);
            // Editing a line amount calls onGridEdit in the page script.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != 0);
            // 对账单号 CR
            TBLinkField col3 = new TBLinkField(grid, Lang.as("对账单号"), "cr_no_", "cr_it_");
            // 会计调账单号 out 来源调整单 in 
            TBLinkField col4 = new TBLinkField(grid, this.sourceAdjust(ofType), "out_no_");
            TBLinkField col5 = new TBLinkField(grid, this.targetAdjust(ofType), "in_no_");

            // 备注
            StringField col6 = new StringField(grid, Lang.as("备注"), "remark_", 10);
            col6.setReadonly(status != 0);

            OperaField fdDelete = null;
            // Only drafts get a delete link; it passes the line's it_ to deleteAlter, which posts
            // to deleteBody and then calls delCallback.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('%s.deleteBody',%s,'', delCallback)";
                    url.setSite(String.format(site, this.getId(), record.getInt("it_")));
                });
            }

            if (this.getClient().isPhone()) {
                // The phone layout includes the delete column only for drafts, because fdDelete is
                // null otherwise.
                if (status == 0) {
                    grid.addLine().addItem(it, col3, fdDelete);
                } else {
                    grid.addLine().addItem(it, col3);
                }
                // 其他字段
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            // An active document (status 1) gets an accounting link only for users allowed to run
            // "acc.data.input".
            if (status == 1 && ps.isExecute()) {
                String accNo = dataOut.head().getString("ToAccNo_");
                // With no voucher number yet, the link opens the source records for this document
                // code and number, limited to its TBDate_ day; otherwise it opens voucher
                // "<ToAccNo_>-1".
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(this.getTB(), tbNo, tbDate, tbDate);
                    section3.addUrl(url3);
                } else {
                    UrlRecord url3 = section3.addUrl();
                    url3.setName(Lang.as("查看会计凭证"));
                    url3.setSite("TFrmAccBook.modify");
                    url3.putParam("tbNo", String.format("%s-1", accNo));
                    url3.setTarget("TFrmAccBook.modify");
                }
            }
            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                // 冲抵与非冲抵按钮显示文字不一样
                boolean bl = ofType == OffsetType.应收冲应付 || ofType == OffsetType.应付冲应收;
                String select = isRP ? "selectCR" : "selectCP";
                footer.addButton(bl ? Lang.as("冲抵操作") : Lang.as("并账操作"), String.format("%s.%s", this.getId(), select));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The header JSON is what selectCR and selectCP read to fill their parties and the
            // document number.
            buff.setValue("formData", dataOut.head().json());

        }
        return jspPage;
    }

    /**
     * 保存slist
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        // 获取参数
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            // Without a number in the modify buffer there is nothing to update, so it returns with
            // a message and rm's result is not set.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }
            // 下载数据
            ServiceSign svr1 = FinanceServices.SvrArApOffset.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            // The posted header values overwrite the downloaded header before the save.
            dataOut.head().copyValues(dataSet.head());
            String type = dataOut.head().getString("offset_type_");
            // The stored text must be a constant name, because Enum.valueOf throws
            // IllegalArgumentException for anything else, such as an ordinal.
            dataOut.head().setValue("offset_type_", Enum.valueOf(OffsetType.class, type));

            // 不修改TBNO
            String[] defs = {"it_", "subject_", "amount_", "remark_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Posted lines are matched to existing lines by it_; an unknown it_ stops with a
                // message before anything is saved, so the save is all or nothing.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrArApOffset.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            rm.setData("reload");
        }
        return jsonPage;
    }

    // 应转出客户选择对账单
    public IPage selectCR() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 标题
        String target = this.getId() + ".modify";
        header.addLeftMenu(target, Lang.as("修改"));
        header.setPageTitle(Lang.as("选择应收对账明细"));
        // 小贴士
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("点击列表行可快速填入金额"));
        // 按钮
        UIFooter footer = jspPage.getFooter();
        // 转账金额
        UISheetLine section1 = new UISheetLine(jspPage.getToolBar());
        // The total starts at zero; initOnInput below links this element id to the OffsetAmount_
        // inputs for the client script.
        new StrongItem(section1).setName(Lang.as("转账金额")).setValue(0.0).setId("totalAmount");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");

            UIFormHorizontal search = jspPage.createSearch();
            search.setAction(this.getId() + ".selectCR");
            String formData = buff.getString("formData");
            DataRow data = new DataRow().setJson(formData);
            jspPage.addScriptCode(html -> html.print(String.format("initOnInput('%s', '%s');", "totalAmount", "OffsetAmount_")));
            // 查询条件
            OffsetType type = data.getEnum("offset_type_", OffsetType.class);
            // Only the same-kind receivable type gets the extra statement-number and source-number
            // filters, and its finish button says merge instead of offset.
            boolean isCRofCR = type == OffsetType.应收冲应收;

            CodeNameField fdCusCode = new CodeNameField(search, this.sourceLabel(type), "CusCode_");
            fdCusCode.setNameField("CusName_").setReadonly(true);
            // The party fields are read-only and filled from formData, so the query always uses
            // the document's own parties.
            search.current().setValue("CusCode_", data.getString("obj_code_"));
            search.current().setValue("CusName_", data.getString("obj_name_"));

            CodeNameField fdOffsetCode = new CodeNameField(search, this.targetLabel(type), "OffsetCode_");
            fdOffsetCode.setNameField("OffsetName_").setReadonly(true);
            search.current().setValue("OffsetCode_", data.getString("offset_code_"));
            search.current().setValue("OffsetName_", data.getString("offset_name_"));

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            if (isCRofCR) {
                new StringField(search, Lang.as("对账单号"), "TBNo_");
                new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            }
            new BooleanField(search, Lang.as("正数金额"), "isPositive");
            // The positive-amount filter is on by default; readAll below may replace it and the
            // other defaults with submitted values.
            search.current().setValue("isPositive", true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // The document number is set after readAll so that the value from formData is the one
            // sent as offset_no_.
            search.current().setValue("offset_no_", data.getString("tb_no_"));
            ServiceSign svr = FinanceServices.SvrArApOffset.selectCR.callLocal(this, search.current());
            if (svr.isFail(message -> jspPage.setMessage(message))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction(this.getId() + ".appendBody");
            form1.setId("form2");
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            AbstractField select = new StringField(grid, "", "item").setAlign("center").setShortName("");
            // Each checkbox carries "TBNo`It"; appendBody splits items on the backquote and needs
            // a third part, the amount, and rejects any item that lacks one.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s`%s\" />",
                    record.getString("TBNo_"), record.getString("It_")));
            // 对账明细
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col2.setShortName("");
            DateField col3 = new DateField(grid, Lang.as("预估收款日"), "DueDate_");
            StringField col4 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
            TBLinkField col5 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
            DoubleField col6 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
            DoubleField col7 = new DoubleField(grid, Lang.as("转账金额"), "OffsetAmount_");
            // The transfer amount is editable, so the user can enter an amount per line.
            col7.setReadonly(false);

            grid.getPages().setPageSize(500);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            footer.addButton(isCRofCR ? Lang.as("并账完成") : Lang.as("冲抵完成"), "javascript:submitData()");
        }
        return jspPage;
    }


    // 转出供应商选择对账单
    public IPage selectCP() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 标题
        String target = this.getId() + ".modify";
        header.addLeftMenu(target, Lang.as("修改"));
        header.setPageTitle(Lang.as("选择应付对账明细"));
        // 小贴士
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("点击列表行可快速填入金额"));
        // 按钮
        UIFooter footer = jspPage.getFooter();
        // 转账金额
        UISheetLine section1 = new UISheetLine(jspPage.getToolBar());
        new StrongItem(section1).setName(Lang.as("转账金额")).setValue(0.0).setId("totalAmount");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");

            UIFormHorizontal search = jspPage.createSearch();
            search.setAction(this.getId() + ".selectCP");
            String formData = buff.getString("formData");
            DataRow data = new DataRow().setJson(formData);
            jspPage.addScriptCode(html -> html.print(String.format("initOnInput('%s', '%s');", "totalAmount", "OffsetAmount_")));
            // 查询条件
            OffsetType type = data.getEnum("offset_type_", OffsetType.class);
            boolean isCPofCP = type == OffsetType.应付冲应付;

            CodeNameField fdSupCode = new CodeNameField(search, this.sourceLabel(type), "SupCode_");
            fdSupCode.setNameField("SupName_").setReadonly(true);
            search.current().setValue("SupCode_", data.getString("obj_code_"));
            search.current().setValue("SupName_", data.getString("obj_name_"));

            CodeNameField fdOffsetCode = new CodeNameField(search, this.targetLabel(type), "OffsetCode_");
            fdOffsetCode.setNameField("OffsetName_").setReadonly(true);
            search.current().setValue("OffsetCode_", data.getString("offset_code_"));
            search.current().setValue("OffsetName_", data.getString("offset_name_"));

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            if (isCPofCP) {
                new StringField(search, Lang.as("对账单号"), "TBNo_");
                new StringField(search, Lang.as("冲账单号"), "SrcNo_");
            }
            new BooleanField(search, Lang.as("正数金额"), "isPositive");
            search.current().setValue("isPositive", true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // As in selectCR, the document number is set after readAll so the value from formData
            // is the one sent.
            search.current().setValue("offset_no_", data.getString("tb_no_"));
            ServiceSign svr = FinanceServices.SvrArApOffset.selectCP.callLocal(this, search.current());
            if (svr.isFail(message -> jspPage.setMessage(message))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction(this.getId() + ".appendBody");
            form1.setId("form2");
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            AbstractField select = new StringField(grid, "", "item").setAlign("center").setShortName("");
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s`%s\" />",
                    record.getString("TBNo_"), record.getString("It_")));
            // 对账明细
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
            col2.setShortName("");
            DateField col3 = new DateField(grid, Lang.as("预估收款日"), "DueDate_");
            StringField col4 = new StringField(grid, Lang.as("摘要"), "Subject_", 10);
            TBLinkField col5 = new TBLinkField(grid, Lang.as("冲账单号"), "SrcNo_");
            DoubleField col6 = new DoubleField(grid, Lang.as("冲账金额"), "Amount_");
            DoubleField col7 = new DoubleField(grid, Lang.as("转账金额"), "OffsetAmount_");
            col7.setReadonly(false);

            grid.getPages().setPageSize(500);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            footer.addButton(isCPofCP ? Lang.as("并账完成") : Lang.as("冲抵完成"), "javascript:submitData()");
        }
        return jspPage;
    }

    // 删除单身
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun raises DataValidateException with this message when the condition is true,
            // here an empty buffered number.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));
            String it = this.getRequest().getParameter("it");
            // The line number is passed as the raw request text; checking it is left to the
            // service.
            ServiceSign svr1 = FinanceServices.SvrArApOffset.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        return jsonPage;
    }

    /**
     * Adds the posted selections to the document, then redirects to modify with a message. Each
     * item is "statementNo`line`amount": a selection already on the document increases that line's
     * amount, and a new one becomes a new line. Everything is saved in one call.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 根据选择填充对账子表，返回tbNo
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            // 主表单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到请款单号！"), "".equals(tbNo));

            String[] items = this.getRequest().getParameterValues("item");
            // With nothing checked, it returns to modify with a message and no service call.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请至少对一条数据输入并账金额，进行并账操作！"));
                return new RedirectPage(this, target);
            }
            ServiceSign svr = FinanceServices.SvrArApOffset.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                // A failed download keeps the service message and returns to this document.
                return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
            }
            DataSet dataOut = svr.dataOut();
            for (String key : items) {
                String[] split = key.split("`");
                // A malformed item returns before the save call, so lines added earlier in the
                // loop are discarded as well.
                if (split.length < 3) {
                    buff.setValue("msg", Lang.as("数据出错，请重新进行操作！"));
                    return new RedirectPage(this, target);
                }
                OffsetType type = dataOut.head().getEnum("offset_type_", OffsetType.class);
                // 是否已存在
                if (dataOut.locate("cr_no_;cr_it_", split[0], split[1])) {
                    dataOut.setValue("amount_", dataOut.getDouble("amount_") + Double.valueOf(split[2]));
                } else {
                    // 新增
                    dataOut.append();
                    // The new line's it_ is its record position after append; its subject names
                    // the type and both parties, taken from the header.
                    dataOut.setValue("tb_no_", tbNo).setValue("it_", dataOut.recNo());
                    String cusName = dataOut.head().getString("obj_name_");
                    String ofName = dataOut.head().getString("offset_name_");
                    dataOut.setValue("subject_", String.format("%s：%s -> %s", type.name(), cusName, ofName));
                    dataOut.setValue("cr_no_", split[0]).setValue("cr_it_", split[1]).setValue("amount_", split[2]);
                }
            }
            // Saves the whole downloaded document, including the new or increased lines; on
            // failure the service message stays in the buffer for modify to show.
            svr = FinanceServices.SvrArApOffset.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", Lang.as("并账完成！"));
            }
            return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
        }
    }

}
