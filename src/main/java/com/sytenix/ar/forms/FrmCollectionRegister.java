/*
 * Lists, creates and edits collection-register records, and lets the user change the member card
 * on one record. execute renders a search form and a grid of results from the collection-register
 * search service. Adding a record runs as a wizard: selectCus, then the shared customer picker,
 * then appendStep2, which branches through the member-card picker and appendStep3 only when the
 * shipping customer's SalesMode_ is 1, then the picker again, then append, which creates the
 * record and redirects to modify. The steps pass state through per-user MemoryBuffer entries keyed
 * by page names, and carry a one-shot "msg" value across redirects. modify decides its editable
 * fields and action buttons from the record's status and create type; searchVipInfo and setCardNo
 * get the record's uid through the same "FrmCollectionRegister.modify" buffer key.
 */
package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.accounting.entity.CollectionRegisterEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form under module FrmARManage and requires the acc.ar.manage permission. Prototype
 * scope makes Spring hand out a new instance on each lookup, so no request state is shared between
 * instances.
 */
@Webform(module = "FrmARManage", name = "代收款登记表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵刚", date = "2024-03-26")
public class FrmCollectionRegister extends CustomForm {

    /**
     * Builds the list page in a fixed order: help text, an add button, the search form bound to
     * this user's "FrmCollectionRegister" buffer, and the search call. The result grid is built
     * only when the search succeeds.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部工具栏
        var toolBar = jspPage.getToolBar(this);
        // 帮助
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("代收款登记表"));
        section.addLine(Lang.as("生成方式为自动时，无法更新其状态"));
        section.addLine(Lang.as("只有已审核状态才能进行作废操作，作废状态和已审核状态可以进行撤销操作将状态更新为待审核状态"));
        // 添加至底部按钮栏
        UIFooter footer = jspPage.getFooter();
        // The add button starts the creation wizard at selectCus.
        footer.addButton(Lang.as("增加"), "FrmCollectionRegister.selectCus");

        // 新版查询栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister")) {
            // Sets the default search range to start and end on today's date, as a new FastDate.
            // These are defaults in the form's data row, and readAll below can replace them with
            // submitted values.
            var dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmCollectionRegister");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            // Phones start with the optional search blocks hidden and use the base template id.
            // Other clients switch to the selectable display mode and the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getDateRange(Lang.as("日期"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).fixed(form);
            form.addBlock(style.getCodeName(Lang.as("发货客户"), "CusCode_", DialogConfig.showCusDialog())).display(display);
            form.addBlock(
                    style.getCodeName(Lang.as("代收客户"), "FastCusCode_", DialogConfig.showCusDialog())).display(display);
            form.addBlock(style.getString(Lang.as("业务单号"), "TBNo_").autofocus(true)).display(display);
            // The status and create-type dropdowns take their entries from the entity's enum
            // values, so a new enum constant shows up here without further changes.
            form.addBlock(style.getNumber(Lang.as("状态"), "Status_")
                    .toList(CollectionRegisterEntity.FastRegisterStatusEnum.values())).option("_addAll", "1")
                    .display(display);
            form.addBlock(style.getNumber(Lang.as("生成方式"), "CreateType_")
                    .toList(CollectionRegisterEntity.FastCreateType.values())).option("_addAll", "1").display(display);
            form.loadConfig(this);
            // Merges the request values into form.dataRow(), which the search call below then uses
            // as its query.
            form.readAll(getRequest(), "submit");

            // 查询代收登记
            var svr = FinanceServices.SvrCollectionRegister.search.callLocal(this, form.dataRow());
            // On failure the page returns with just the service message, and no grid or buffered
            // message is rendered.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            var dataOut = svr.dataOut();
            // The grid gets its own form ("form2"), separate from the search form, so the result
            // table posts to this page on its own.
            var acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("FrmCollectionRegister");
            var grid = jspPage.createGrid(acForm, dataOut);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, Lang.as("业务单号"), "TBNo_");
            var col2 = new DateField(grid, Lang.as("代收日期"), "TBDate_", 4);
            var col4 = new CusField(grid, Lang.as("发货客户"), "CusCode_", "CusName_");
            var col5 = new CusField(grid, Lang.as("代收客户"), "FastCusCode_", "FastCusName_");
            var col6 = new StringField(grid, Lang.as("金额"), "Amount_", 4);
            var col7 = new StringField(grid, Lang.as("手续费"), "HandlingFee_", 4);
            var col8 = new RadioField(grid, Lang.as("状态"), "Status_", 4);
            col8.add(CollectionRegisterEntity.FastRegisterStatusEnum.values());
            var col9 = new RadioField(grid, Lang.as("生成方式"), "CreateType_", 4);
            col9.add(CollectionRegisterEntity.FastCreateType.values());
            var col10 = new TBLinkField(grid, Lang.as("应收增加"), "RANo_");
            var col11 = new TBLinkField(grid, Lang.as("应收减少"), "RBNo_");
            var opera = new OperaField(grid);
            // Each row's 内容 link opens modify with that row's UID_ as the uid parameter.
            opera.setValue(Lang.as("内容")).setShortName("").createUrl((rs, url) -> {
                url.setSite("FrmCollectionRegister.modify");
                url.putParam("uid", rs.getString("UID_"));
            });

            // Adds a second line under each row: a blank first cell, then Remark_ spanning the
            // rest. With the twelve master columns created above, the remark cell spans 12 - 1 =
            // 11, so the two cells together match the full row width.
            var line = grid.getLine(1);
            new StringField(line, "", "_blank");
            var col12 = new StringField(line, Lang.as("备注"), "Remark_", 4);
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 如果是手机版
            if (getClient().isPhone()) {
                // On phones the columns are regrouped into stacked lines, mostly two fields per
                // line, instead of one wide row.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);

                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
            // 显示操作消息
            String msg = jspPage.getValue(buff, "msg");
            // Shows the buffered message once and then blanks it, so a refresh does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // The buffer is closed by this point, because the try-with-resources block has ended.
        return jspPage;
    }

    /**
     * 增加代收登记：第1步选择发货客户
     */
    public IPage selectCus() {
        // Clears all wizard state from an earlier add, including cusCode, cardNo and salesMode.
        // Without this, a card number left from a previous member run would reach append on a
        // non-member run.
        try (MemoryBuffer buff_append = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.append")) {
            buff_append.clear();
        }
        try (MemoryBuffer buff_cus = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectCusInfo")) {
            // Configures the shared SelectCusInfo picker for step 1. It passes salesMode "-2" as
            // the filter, proirPage as the back link, and selectTarget so the chosen code is sent
            // to appendStep2.
            buff_cus.setValue("salesMode", "-2");
            buff_cus.setValue("selectTitle", Lang.as("第1步:选择发货客户"));
            buff_cus.setValue("proirPage", "FrmCollectionRegister");
            buff_cus.setValue("selectTarget", "FrmCollectionRegister.appendStep2");
        }
        // 跳转至选择客户页面
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 选中发货客户后跳转至此
     * 
     * @throws WorkingException
     */
    public IPage appendStep2() throws DataValidateException, WorkingException {
        // The dialog page is used only to show a message when the customer cannot be resolved.
        JspPageDialog jspPage = new JspPageDialog(this);
        // The picker returns the chosen shipping customer in the "code" parameter. A missing or
        // empty value means the page was reached without the picker, so it is rejected.
        String cusCode = getRequest().getParameter("code");
        if (cusCode == null || "".equals(cusCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式，客户代码不允许为空！"));
        }
        try (MemoryBuffer buff_append = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.append")) {
            // Stores the shipping customer before the lookup. append later reads it back from this
            // buffer as CusCode_.
            buff_append.setValue("cusCode", cusCode);
            // 查询发货客户资料
            var svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            // A failed CRM download aborts with the service message, unlike the not-found case
            // below, which shows a dialog.
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            var dataOut = svr.dataOut();
            // Any row count other than exactly one, whether zero or several, is reported as
            // "customer not found".
            if (dataOut.size() != 1) {
                jspPage.setMessage(String.format(Lang.as("找不到客户【%s】的资料，请确认是否存在！"), cusCode));
                return jspPage;
            }
            // Keeps SalesMode_ in the append buffer and uses it to choose the branch. A value of 1
            // sends the user to the member-card picker first; every other value goes straight to
            // choosing the collecting customer.
            int salesMode = dataOut.getInt("SalesMode_");
            buff_append.setValue("salesMode", salesMode);
            // 如果是会员客户则跳转到会员页面
            if (salesMode == 1) {
                // Prepares SelectVipCard scoped to this customer, with appendStep3 as the target.
                // The back link returns to selectCus, which restarts the wizard and clears the
                // append buffer.
                try (MemoryBuffer buff_vip = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "SelectVipCard")) {
                    buff_vip.setValue("cusCode", cusCode);
                    buff_vip.setValue("selectTitle", Lang.as("第2步:选择零售会员"));
                    buff_vip.setValue("proirPage", "FrmCollectionRegister.selectCus");
                    buff_vip.setValue("selectTarget", "FrmCollectionRegister.appendStep3");
                }
                return new RedirectPage(this, "SelectVipCard");
            }
            // 暂存客户后跳转至选择客户页面
            try (MemoryBuffer buff_cus = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "SelectCusInfo")) {
                // For non-member customers the picker is reconfigured with salesMode "0" and
                // payForFast "1" to choose the collecting customer. Its target is append.
                buff_cus.setValue("salesMode", "0");
                buff_cus.setValue("payForFast", "1");
                buff_cus.setValue("selectTitle", Lang.as("第2步:选择代收客户"));
                buff_cus.setValue("proirPage", "FrmCollectionRegister.selectCus");
                buff_cus.setValue("selectTarget", "FrmCollectionRegister.append");
            }
            // 跳转至选择客户页面
            return new RedirectPage(this, "SelectCusInfo");
        }
    }

    /**
     * 选中零售会员后跳转至此
     */
    public IPage appendStep3() throws DataValidateException {
        // SelectVipCard returns the chosen card in "cardNo". An empty value is rejected the same
        // way appendStep2 rejects an empty code.
        String cardNo = getRequest().getParameter("cardNo");
        if (cardNo == null || "".equals(cardNo)) {
            throw new DataValidateException(Lang.as("错误的调用方式，会员卡号不允许为空！"));
        }
        try (MemoryBuffer buff_append = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.append")) {
            // Adds the card number next to the cusCode that appendStep2 already stored, so append
            // sends both.
            buff_append.setValue("cardNo", cardNo);
        }
        // 暂存会员后跳转至选择客户页面
        try (MemoryBuffer buff_cus = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectCusInfo")) {
            // Same picker set-up as the non-member branch of appendStep2, except salesMode "1" and
            // a back link to the list page.
            buff_cus.setValue("salesMode", "1");
            buff_cus.setValue("payForFast", "1");
            buff_cus.setValue("selectTitle", Lang.as("第2步:选择代收客户"));
            buff_cus.setValue("proirPage", "FrmCollectionRegister");
            buff_cus.setValue("selectTarget", "FrmCollectionRegister.append");
        }
        // 跳转至选择客户页面
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 选中代收客户后跳转至此，生成代收登记单
     */
    public IPage append() throws ServiceExecuteException, DataValidateException {
        // Opens three buffers together: the wizard state, the "selectFast" buffer that receives a
        // failure message, and the picker settings. All three close when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.append");
                MemoryBuffer buff_fast = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmCollectionRegister.selectFast");
                MemoryBuffer buff_cus = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "SelectCusInfo")) {

            // "code" is the collecting customer chosen in the last picker step. Utils.isEmpty
            // rejects both a missing and an empty value.
            String fastCode = getRequest().getParameter("code");
            if (Utils.isEmpty(fastCode)) {
                throw new DataValidateException(Lang.as("错误的调用方式！"));
            }
            // cardNo is written only by appendStep3, and selectCus cleared this buffer at the
            // start. So on a non-member run, no card from an earlier run is sent.
            String cusCode = buff.getString("cusCode");
            String cardNo = buff.getString("cardNo");
            var headIn = DataRow.of("CusCode_", cusCode,
                    "CardNo_", cardNo,
                    "FastCusCode_", fastCode);
            var svr = FinanceServices.SvrCollectionRegister.append.callLocal(this, headIn);
            // On failure the message goes to the "selectFast" buffer and the user returns to the
            // picker. The picker settings are not cleared, so a retry still targets append.
            if (svr.isFail()) {
                buff_fast.setValue("msg", svr.message());
                return new RedirectPage(this, "SelectCusInfo");
            }
            // The picker settings are cleared only after success. The redirect then opens the new
            // record by its UID_.
            buff_cus.clear();
            return new RedirectPage(this, "FrmCollectionRegister.modify")
                    .put("uid", svr.dataOut().getString("UID_"));
        }
    }

    // 修改页面
    public IPage modify() throws ServiceExecuteException {
        // Shows one record. The status and create type loaded from the service decide which fields
        // are editable and which actions are offered, and the posted submit value selects audit,
        // reAudit, disable or modify.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCollectionRegister", Lang.as("代收款登记表"));
        header.setPageTitle(Lang.as("修改"));
        UIToolbar toolBar = jspPage.getToolBar();
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("代收款登记修改页面"));
        section.addLine(Lang.as("生成方式为自动或者状态为已审核、已作废时，无法进行修改操作"));
        section.addLine(Lang.as("撤销按钮是将状态更改为待审核状态"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.modify")) {
            // Action redirects below return here without a uid parameter. The uid must therefore
            // be recoverable through getValue on this buffer, which searchVipInfo and setCardNo
            // also read.
            String uid = jspPage.getValue(buff, "uid");

            var form = jspPage.createForm();
            form.setAction("FrmCollectionRegister.modify");
            form.setId("modify");
            var footer = jspPage.getFooter();
            // 将所有数据获取一次方便后续使用
            var headOut = FinanceServices.SvrCollectionRegister.download
                    .callLocal(this, DataRow.of("UID_", uid)).getHeadOutElseThrow();
            // getHeadOutElseThrow raises if the download fails, so the code below always has a
            // loaded head row.
            CollectionRegisterEntity.FastRegisterStatusEnum status = headOut.getEnum("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.class);
            CollectionRegisterEntity.FastCreateType createType = headOut.getEnum("CreateType_",CollectionRegisterEntity.FastCreateType.class);
            // 判断是否可以修改
            boolean isModify = status == CollectionRegisterEntity.FastRegisterStatusEnum.待审核 && createType == CollectionRegisterEntity.FastCreateType.手动;
            // A record is editable only when it is both pending audit (待审核) and manually created
            // (手动). Otherwise the injected script makes inputs read-only, disables selects and
            // checkboxes, and removes the lookup icons in the browser.
            jspPage.addScriptCode(script -> {
                if (!isModify) {
                    script.print("$(\"form input\").attr(\"readonly\", true);");// 输入框只读
                    script.print("$(\"form select\").attr(\"disabled\", true);");// 选项框禁用
                    script.print("$(\"[type='checkbox']\").attr(\"disabled\", true);");// 多选
                    script.print("$(\"form span img\").remove();");// 放大镜删除
                }
            });
            // 可修改时才显示保存按钮
            if (isModify) {
                // 保存按钮
                footer.addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s','modify')", form.getId()));
            }
            // 待审核时可审核或作废
            if(status == CollectionRegisterEntity.FastRegisterStatusEnum.待审核){
                // 审核按钮
                footer.addButton(Lang.as("审核"),
                        String.format("javascript:submitForm('%s','audit')", form.getId()));
                // 作废按钮
                footer.addButton(Lang.as("作废"),
                        String.format("javascript:submitForm('%s','disable')", form.getId()));
            }
            // Revert (撤销) is offered only for audited, manually created records. Every footer
            // button calls submitForm with this form's id and an action name, which readAll later
            // returns as the submit value.
            if(status == CollectionRegisterEntity.FastRegisterStatusEnum.已审核 && createType == CollectionRegisterEntity.FastCreateType.手动){
                // 撤销按钮
                footer.addButton(Lang.as("撤销"),
                        String.format("javascript:submitForm('%s','reAudit')", form.getId()));
            }

            // Binds the downloaded row to the form so the fields below display its values.
            form.setRecord(headOut);
            new StringField(form, Lang.as("业务单号"), "TBNo_").setReadonly(true);
            var fdDateTo = new DateField(form, Lang.as("代收日期"), "TBDate_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date is always read-only, whatever the status.
            fdDateTo.setReadonly(true);
            // 发货客户对话框
            var fdObjCode = new CodeNameField(form, Lang.as("发货客户"), "CusCode_");
            fdObjCode.setPlaceholder(Lang.as("请点击获取客户")).setReadonly(true);
            // The field is read-only, and values can be changed only through the attached dialog.
            fdObjCode.setDialog(DialogConfig.showCusDialog(), "true");
            // 有会员时关闭发货客户对话框，并显示会员栏位
            if (headOut.hasValue("CardNo_")) {
                fdObjCode.getDialog().close();
                var fdCardNo = new VipField(form,
                        String.format("<a href=\"FrmCollectionRegister.searchVipInfo\">%s</a>", Lang.as("变更会员")),
                        "CardNo_", "CardName_");
                fdCardNo.setReadonly(true);
            }
            // 代收客户对话框
            var fdFastCode = new CodeNameField(form, Lang.as("代收客户"), "FastCusCode_");
            fdFastCode.setPlaceholder(Lang.as("请点击获取客户")).setReadonly(true);
            fdFastCode.setDialog("showFastCorpDialog");
            // Amount, handling fee and remark follow isModify. They become read-only for audited,
            // disabled or automatically created records, in addition to the client-side script.
            new StringField(form, Lang.as("金额"), "Amount_").setReadonly(!isModify);
            new StringField(form, Lang.as("手续费"), "HandlingFee_").setReadonly(!isModify);
            // 获取状态，否则无法通过表达式获取数据
            new StringField(form, "", "Status_").setHidden(true);
            // StatusName is not a column in the record. Its text is the name of the Status_ enum
            // constant, read from the hidden field above.
            var fdStatus = new StringField(form, Lang.as("状态"), "StatusName");
            fdStatus.setReadonly(true);
            fdStatus.createText((record, html) -> {
                html.print(record
                        .getEnum("Status_", CollectionRegisterEntity.FastRegisterStatusEnum.class)
                        .name());
            });
            // 获取生成方式，否则无法通过表达式获取数据
            new StringField(form, "", "CreateType_").setHidden(true);
            var fdCreateType = new StringField(form, Lang.as("生成方式"), "CreateTypeName");
            fdCreateType.setReadonly(true);
            fdCreateType.createText((record, html) -> {
                html.print(record
                        .getEnum("CreateType_", CollectionRegisterEntity.FastCreateType.class)
                        .name());
            });
            // The linked receivable document numbers are display only.
            new StringField(form, Lang.as("应收增加"), "RANo_", 5).setReadonly(true);
            new StringField(form, Lang.as("应收减少"), "RBNo_", 5).setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_", 4).setReadonly(!isModify);
            // readAll returns the posted action name, or an empty value on a plain page load, in
            // which case no branch below runs.
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                if ("audit".equals(submit)) {
                    // 代收金额为零时不允许审核
                    if (headOut.getDouble("Amount_") == 0) {
                        buff.setValue("msg", Lang.as("审核失败，代收金额不允许为零！"));
                        // The message is buffered before redirecting, so the reloaded page shows
                        // it once through the block at the end of this method.
                        return new RedirectPage(this, "FrmCollectionRegister.modify");
                    }
                    // 审核
                    var svrAudit = FinanceServices.SvrCollectionRegister.auditStatus
                            .callLocal(this, DataRow.of("uid", uid));
                    // On failure the page shows the service message without redirecting, and the
                    // record keeps its status.
                    if (svrAudit.isFail()) {
                        return jspPage.setMessage(svrAudit.dataOut().message());
                    }
                    // On success the redirect reloads the record, so the buttons and editable
                    // fields are rebuilt from the new status.
                    buff.setValue("msg", Lang.as("操作成功,当前状态为已审核"));
                    return new RedirectPage(this, "FrmCollectionRegister.modify");
                }
                // Revert follows the same pattern as audit: call the service with the uid, and on
                // success redirect with a buffered message.
                if ("reAudit".equals(submit)) {
                    // 取消审核
                    var svrReAudit = FinanceServices.SvrCollectionRegister.reAuditStatus
                            .callLocal(this, DataRow.of("uid", uid));
                    if (svrReAudit.isFail()) {
                        return jspPage.setMessage(svrReAudit.dataOut().message());
                    }
                    buff.setValue("msg", Lang.as("操作成功,当前状态为待审核"));
                    return new RedirectPage(this, "FrmCollectionRegister.modify");
                }
                // Disable follows the same pattern. Its button appears only while the record is
                // pending audit.
                if ("disable".equals(submit)) {
                    // 作废
                    var svrDisable = FinanceServices.SvrCollectionRegister.disableStatus
                            .callLocal(this, DataRow.of("uid", uid));
                    if (svrDisable.isFail()) {
                        return jspPage.setMessage(svrDisable.dataOut().message());
                    }
                    buff.setValue("msg", Lang.as("操作成功,当前状态为已作废"));
                    return new RedirectPage(this, "FrmCollectionRegister.modify");
                }
                // Sends the form's current row, which after readAll holds the posted edits over
                // the loaded record, to the modify service.
                if ("modify".equals(submit)) {
                    // 修改
                    var svrModify =
                            FinanceServices.SvrCollectionRegister.modify.callLocal(this, form.current());
                    if (svrModify.isFail()) {
                        return jspPage.setMessage(svrModify.dataOut().message());
                    }
                    // There is no redirect after saving, so this response keeps the buttons and
                    // read-only states computed from the record as loaded before the save.
                    jspPage.setMessage(Lang.as("修改成功！"));
                }
            }
            // 显示操作信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 点击“变更会员”跳转过来的页面
     * 
     * @throws WorkingException 
     */
    public IPage searchVipInfo() throws WorkingException {
        // Member-card search page reached from modify's "变更会员" link. Choosing a row leads to
        // setCardNo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择会员卡号"));
        UIFooter footer = jspPage.getFooter();
        // 会员管理
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        // 增加会员（默认 零售）
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");

        // buff1 is modify's buffer and is used only to read the uid. buff2 holds this page's
        // search conditions and its one-shot message.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmCollectionRegister.searchVipInfo")) {
                // 获取uid,判断是否正常返回单号页面
                String uid = jspPage.getValue(buff1, "uid");
                // Without a uid no record can be changed, so the page stops before building the
                // search.
                if ("".equals(uid)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的代收登记单！"));
                    return jspPage;
                }
                // Makes a click anywhere on a table row follow that row's link whose text is '选择'.
                // A click on a link itself stops propagation, so the link handles its own
                // navigation and the row handler does not run it again.
                jspPage.addScriptCode(script -> {
                    script.print("clearNearHidden();");
                    script.print("trPosition();");
                    // 点击行时打开该行的“选择”链接，直接点击链接时不重复处理
                    script.println("$('tr').click(function(e){");
                    script.println("if($(e.target).is('a')){");
                    script.println("  e.stopPropagation();");
                    script.println("  return;");
                    script.println("}");
                    script.println("$(this).find('a').map(function(){");
                    script.println("    if($(this).text() == '选择'){");
                    script.println("      location.href = $(this).attr('href');");
                    script.println("    }");
                    script.println("  });");
                    script.println("});");
                });

                // The search form keeps its conditions in buff2 between visits.
                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction("FrmCollectionRegister.searchVipInfo");
                var fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
                fdSearchText.setAutofocus(true);
                // A cusCode value, for example from a customer-group link below, clears buff2's
                // earlier search state and preloads that customer into the CusCode_ condition.
                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                var fdCusCode = new StringField(search, Lang.as("零售客户"), "CusCode_");
                if (!"".equals(cusCode_buff)) {
                    // 清缓存
                    buff2.clear();
                    // 给客户代码赋值
                    search.current().setValue(fdCusCode.getField(), cusCode_buff);
                }
                // "-2" (全部有效) is also the fallback that fdStatus.getInt(-2) uses when nothing
                // usable is posted.
                OptionField fdStatus = new OptionField(search, Lang.as("使用状态"), "Status_");
                fdStatus.put("-2", Lang.as("全部有效"));
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));
                // The empty 所有等级 option reaches the query as -2 through fdLevel.getInt(-2). For
                // example, choosing 金卡 posts "1"... more precisely it posts "2", so getInt gives 2
                // and Level_ = 2 is sent, while the empty option gives -2 and Level_ is omitted.
                var fdLevel = new OptionField(search, Lang.as("会员等级"), "Level_");
                fdLevel.put("", Lang.as("所有等级"));
                fdLevel.put("0", Lang.as("普通卡"));
                fdLevel.put("1", Lang.as("银卡"));
                fdLevel.put("2", Lang.as("金卡"));
                fdLevel.put("3", Lang.as("钻石卡"));

                var fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                // 载入默认设为500笔
                search.current().setValue(fdMaxRecord.getField(), 500);
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();

                String searchText = fdSearchText.getString();
                String cusCode = fdCusCode.getString();
                int level = fdLevel.getInt(-2);
                // Builds the query with only the conditions that carry a value. Status_ and
                // MaxRecord_ are always sent.
                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", fdStatus.getInt(-2));
                dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                if (!"".equals(searchText)) {
                    dataIn.setValue("SearchText_", searchText);
                }
                if (!"".equals(cusCode)) {
                    dataIn.setValue("CusCode_", cusCode);
                }
                // -2 表示所有等级，不作为条件
                if (level != -2) {
                    dataIn.setValue("Level_", level);
                }

                // A failed search shows the message without a grid.
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();

                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var it = new ItField(grid);
                var col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                var col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                var col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);
                var col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
                // The four labels map to Level_ values 0 to 3 in order, matching the level options
                // above.
                col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));
                var col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                var col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
                var col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);

                // The row-click script finds this link by its text '选择'. The link carries the card
                // code and the card's own customer code to setCardNo.
                var opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((rs, url) -> {
                    url.setSite("FrmCollectionRegister.setCardNo");
                    url.putParam("cardNo", rs.getString("Code_"));
                    url.putParam("cusCode", rs.getString("CusCode_"));
                });
                // 如果是手机版
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }
                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                // 帮助
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");
                // Each customer-group link reloads this page with a cusCode parameter, which the
                // cusCode branch above then applies as a filter.
                var section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("客户分组"));
                for (CusInfoRecord rsCus : this.getCusList()) {
                    var url = section.addUrl();
                    url.setName(rsCus.getShortName());
                    url.setSite("FrmCollectionRegister.searchVipInfo");
                    url.putParam("cusCode", rsCus.getCode());
                }
                // Shows, once, a message left by setCardNo when it redirected back here after a
                // failure.
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }
    /**
     * 获得常用客户
     * 
     * @throws WorkingException
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        // Downloads at most 10 customers with SalesMode_ 1 that are not disabled. A failed call
        // throws, and an empty result gives an empty list, so no group links are rendered.
        List<CusInfoRecord> items = new ArrayList<>();
        var svr = CrmServices.TAppCusInfo.Download.callLocal(this, 
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        var ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }
    
    @Description("保存会员信息到代收单")
    public IPage setCardNo() throws ServiceExecuteException {
        // Reached from a '选择' link. It reloads the record named by the uid in modify's buffer,
        // overwrites CardNo_ and CusCode_ with the link's values, and saves the whole row through
        // the modify service.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCollectionRegister.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmCollectionRegister.searchVipInfo")) {
                // 获取uid
                String uid = jspPage.getValue(buff1, "uid");
                // Errors go to buff2 so that searchVipInfo, the redirect target, displays them.
                // Success messages go to buff1 for modify.
                if ("".equals(uid)) {
                    buff2.setValue("msg", Lang.as("缓存出错，找不到要修改的代收登记单！"));
                    // 失败直接返回
                    return new RedirectPage(this, "FrmCollectionRegister.searchVipInfo");
                }
                var headOut = FinanceServices.SvrCollectionRegister.download
                        .callLocal(this, DataRow.of("UID_", uid)).getHeadOutElseThrow();
                // 获取url上传递的参数
                String cardNo = getRequest().getParameter("cardNo");
                String cusCode = getRequest().getParameter("cusCode");
                // The shipping customer is replaced together with the card, using the customer the
                // chosen card belongs to.
                headOut.setValue("CardNo_", cardNo);
                headOut.setValue("CusCode_", cusCode);
                var svr = FinanceServices.SvrCollectionRegister.modify
                        .callLocal(this, headOut);
                if (svr.isFail()) {
                    buff2.setValue("msg", svr.message());
                    // 失败直接返回
                    return new RedirectPage(this, "FrmCollectionRegister.searchVipInfo");
                }
                // 提示操作成功
                buff1.setValue("msg", Lang.as("会员信息修改成功，请您注意核查！"));
                // After the save, modify reloads the record and shows the buffered success
                // message.
                return new RedirectPage(this, "FrmCollectionRegister.modify");
            }
        }
    }

    /**
     * Delegates the function code unchanged to CustomForm's callDefault and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
