/*
 * Runs the web pages for asset change documents. The list page searches documents and starts a new
 * one through appendHead, which redirects to modify. modify edits the head and detail rows of one
 * document. selectProduct lists assets to pick, and appendBody (the shopping hook) turns the
 * picked assets into detail rows. deleteBody and saveData are JSON endpoints called from modify's
 * scripts. State passes between requests through per-user MemoryBuffers: the "FrmWareTranPZ"
 * buffer carries a one-shot message to the list page, and the "FrmWareTranPZ.modify" buffer holds
 * the tbNo that appendBody, deleteBody and saveData read, so modify must be opened for a document
 * before those calls.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WarePzhEntity;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype-scoped Spring component, so each bean lookup gets a fresh instance; the permission
 * code ware.tran.bf is checked again in execute to decide whether the add-document button appears.
 */
@Webform(module = "pa", name = "资产变动单登记", group = MenuGroupEnum.日常操作)
@Description("选择资产资料添加资产变动单登记")
@Permission("ware.tran.bf")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "陈刚", date = "2024-04-08")
public class FrmWareTranPZ extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: it reads the search form (request first, then the user buffer), calls
     * SvrWareTranPZ.search, and renders the result as cards on phones or as a grid on PCs. Both
     * layouts sit inside form2, which posts to appendHead. A service failure returns the page
     * early with only the error message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("资产变动单登记"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // Shown above every list so users know that changing department on a voucher-linked asset
        // also needs a ledger change.
        section1.addLine("<span style=\"color: red;\">%s</span>", Lang.as("如科目挂了部门为辅助核算，需要同时变动科目信息，否则会引起资产与总账期末对账不平。"));


        // 根据权限信息，决定哪些功能按钮可以显示
        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // Only users with append rights see the add button; the others can still search and open
        // documents.
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加单据"), "FrmWareTranPZ.appendHead");
        }


        // The buffer name matches the one appendHead writes its failure message into, which is how
        // that message survives the redirect back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 默认搜索条件
            DataRow headIn = new DataRow();
            // Defaults apply only when the request and the buffer give no value; both dates start
            // at today, so the first view shows today's documents.
            headIn.setValue("tb_date_from", new FastDate());
            headIn.setValue("tb_date_to", new FastDate());
            // Default status filter; readAll below may replace it with the user's choice.
            headIn.setValue("status_", "-2");

            {
                VuiForm form = new VuiForm(jspPage.getContent());//定义表单
                form.action("FrmWareTranPZ");//定义跳转点
                form.buffer(buff);
                form.dataRow(headIn);
                // Non-strict mode lets the form hold fields that have no block, such as values
                // kept from the buffer.
                form.strict(false);

                // On phones the optional filters start hidden; on PCs they switch to selectable
                // display with a separate template so each layout keeps its own saved config.
                int display = ViewDisplay.默认隐藏.ordinal();

                form.templateId(this.getClass().getSimpleName() + "_execute_search");
                // 电脑界面，显示全部搜索条件
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                SsrFormStyleDefault style = (SsrFormStyleDefault) form.defaultStyle();
                form.addBlock(style.getSearchTextButton().field("search_text_"));
                form.addBlock(style.getString(Lang.as("变动单号"), "tb_no_")).display(display);
                // Both dates are required and must match yyyy-MM-dd, e.g. 2023-01-31; the pattern
                // checks shape only, not that the date exists.
                form.addBlock(style.getDate(Lang.as("起始日期"), "tb_date_from").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
                form.addBlock(style.getDate(Lang.as("截止日期"), "tb_date_to").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
                form.addBlock(style.getCodeName(Lang.as("部门查询"), "dept_code_", "showDepartmentDialog")).display(display);
                // The _addAll option adds an "all" entry so the search need not be limited to one
                // change method.
                form.addBlock(style.getNumber(Lang.as("变更方式"), "change_method_").toList(WarePzhEntity.ChangeMethodEnum.values())).option("_addAll", "true").display(display);
                form.addBlock(StatusField.get("status_"));
                form.addBlock(style.getCodeName(Lang.as("经手人"), "h_code_", DialogConfig.showstaffSupDialog())).display(display);
                // loadConfig must run before readAll so that user layout settings are in place
                // when request values are bound.
                form.loadConfig(this);
                form.readAll(this.getRequest(), "submit");

                // 调用服务查询资产变动单
                ServiceSign svr = FinanceServices.SvrWareTranPZ.search.callLocal(this, form.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The results live inside a plain UIForm with id form2 so page scripts can submit
                // it to appendHead.
                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("form2");
                acForm.setAction("FrmWareTranPZ.appendHead");
                acForm.addHidden("changeMethod", "");
                // Maps each change method's ordinal, as a string, to its name, e.g. the first
                // constant gives "0" -> its name; the PC grid uses it to show change_method_,
                // which the service returns as a number.
                Map<String, String> methodMap = new LinkedHashMap<>();
                for (WarePzhEntity.ChangeMethodEnum item : WarePzhEntity.ChangeMethodEnum.values()) {
                    methodMap.put("" + item.ordinal(), item.name());
                }
                /*
                 以手机界面排版
                 */
                if (this.getClient().isPhone()) {
                    // Phone card: row number and linked document number on top, then
                    // date/handler/department, method/value and remark rows.
                    VuiChunk chunk = new VuiChunk(acForm);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault style4 = (SsrBlockStyleDefault) chunk.defaultStyle();
                    SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(style4.getIt());
                    // The URL lambda runs once per record while rendering, so dataOut.getString
                    // reads the record being drawn, not the last one.
                    block11.slot1(style5.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmWareTranPZ.modify");
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    }));

                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(style4.getString(Lang.as("单据日期"), "tb_date_"));
                    block21.slot1(style4.getString(Lang.as("经手人"), "user_name_"));
                    block21.slot2(style4.getString(Lang.as("部门"), "dept_name_"));

                    VuiBlock2201 block31 = new VuiBlock2201(chunk);
                    block31.slot0(style4.getNumber(Lang.as("变动方式"), "change_method_").toList(WarePzhEntity.ChangeMethodEnum.values()));
                    block31.slot1(style4.getString(Lang.as("变动的值"), "t_ori_amount_"));
                    // Gives the value slot twice the width of the method slot.
                    block31.ratio(1, 2);

                    VuiBlock1101 block41 = new VuiBlock1101(chunk);
                    block41.slot0(style4.getRowString(Lang.as("备注"), "remark_"));

                    /*
                     以电脑界面排版
                     */
                } else {
                    VuiGrid grid = new VuiGrid(acForm);
                    grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                    grid.dataSet(dataOut);
                    SsrGridStyleDefault style2 = (SsrGridStyleDefault) grid.defaultStyle();
                    SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                    grid.addBlock(style2.getIt());
                    // Same link target as the phone card: the document number opens modify with
                    // tbNo set.
                    grid.addBlock(style3.getTBNo(dataOut, Lang.as("单据编号"), "tb_no_", "status_", 6, () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmWareTranPZ.modify");
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(style2.getDate(Lang.as("单据日期"), "tb_date_"));
                    grid.addBlock(style2.getString(Lang.as("部门"), "dept_name_", 4));
                    grid.addBlock(style2.getString(Lang.as("经手人"), "user_name_", 4));
                    // toMap turns the stored ordinal into the method name through methodMap.
                    grid.addBlock(style2.getString(Lang.as("变动方式"), "change_method_", 4).toMap(methodMap));
                    grid.addBlock(style2.getDouble(Lang.as("变动的值"), "t_ori_amount_"));
                    grid.addBlock(style2.getString(Lang.as("备注"), "remark_", 10));
                    // loadConfig here applies per-user column settings only to the PC grid.
                    grid.loadConfig(this);
                }
                // Shows a message left in the buffer by appendHead once, then blanks it so a
                // refresh does not repeat it.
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
     * Creates an empty document head through SvrWareTranPZ.appendHead without input. On failure
     * the message is stored in the list buffer and the user is sent back to the list, which shows
     * it; on success the new tb_no_ is put in the redirect to modify, e.g. tb_no_ PZ001 gives
     * FrmWareTranPZ.modify?tbNo=PZ001.
     */
    public IPage appendHead() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ")) {
            // 调用SvrWareTranPZ.appendHead增加单据
            ServiceSign svr = FinanceServices.SvrWareTranPZ.appendHead.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmWareTranPZ");
            }
            String tbNo = svr.dataOut().getString("tb_no_");
            return new RedirectPage(this, String.format("FrmWareTranPZ.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Shopping hook that appends the selected assets as detail rows of the document whose number
     * is in the modify buffer. It downloads the whole document, adds one row per asset, and saves
     * the full DataSet once with SvrWareTranPZ.modify. Every failure before that save returns with
     * a message and saves nothing, so one bad asset drops all rows added in this call. Exceptions
     * are turned into a message on sh rather than thrown.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException {
        // An empty selection leaves the document and the cart untouched and adds no message.
        if (items.size() == 0)
            return;

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {
                // The document number comes from the modify page's buffer, so an asset picked
                // without opening modify first ends here with the cache message.
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到您的资产变动单单号！"));
                    return;
                }
                // 下载之前的单据数据
                ServiceSign svr1 = FinanceServices.SvrWareTranPZ.download.callLocal(this, DataRow.of("tb_no_", tbNo));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet dataPZ = svr1.dataOut();
                // The change method set on the head decides which asset field fills before_value_
                // and after_value_ for every new row.
                WarePzhEntity.ChangeMethodEnum changeMethod = dataPZ.head().getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
                if (Utils.isEmpty(changeMethod.name())) {
                    sh.addMessage(Lang.as("资产变动方式不允许为空！"));
                    return;
                }

                for (ShopRecord item : items) {
                    // The shop record's part code is read as the asset number, matching the
                    // AssetNo_ values in selectProduct's checkboxes.
                    String assetNo = item.getPartCode();
                    // 调用SvrWareInfo.search查询选中资产的数据
                    ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, DataRow.of("AssetNo_", assetNo));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet data = svr.dataOut();
                    // Asset numbers must be unique; more than one match stops the whole append.
                    if (data.size() > 1) {
                        sh.addMessage(Lang.as("查询条件错误，出现重复的固定资产编号"));
                        return;
                    }
                    // An asset already on the document stops the append rather than being skipped;
                    // the message uses the asset's name and spec from the lookup.
                    if (dataPZ.locate("asset_no_", assetNo)) {
                        sh.addMessage(String.format(Lang.as("资产 [%s,%s] %s 已存在！"), data.getString("WareName_"), data.getString("WareSpec_"), assetNo));
                        return;
                    }

                    // append moves the cursor to the new last row, so it_ takes that row's record
                    // number, e.g. a document with 3 rows gets it_ 4 for the next asset.
                    dataPZ.append();
                    dataPZ.setValue("it_", dataPZ.recNo());
                    dataPZ.setValue("tb_no_", tbNo);
                    dataPZ.setValue("class_code_", data.getString("ClassCode_"));
                    dataPZ.setValue("ware_code_", data.getString("WareCode_"));
                    dataPZ.setValue("ware_spec_", data.getString("WareSpec_"));
                    dataPZ.setValue("unit_", data.getString("Unit_"));
                    dataPZ.setValue("asset_no_", assetNo);
                    // 匹配变动方式设置变动信息
                    switch (changeMethod) {
                        case 原值增加:
                        case 原值减少: {
                            double value = data.getDouble("OriginalValue_");
                            dataPZ.setValue("before_value_", value);
                            // OriginalValue_ serves both original-value increase and decrease; the
                            // direction comes from the method, not from the row.
                            dataPZ.setValue("after_value_", value);
                        }
                        break;
                        case 使用状况调整: {
                            int useStatus = data.getInt("UseStatus_");
                            dataPZ.setValue("before_value_", useStatus);
                            // Proposes the opposite state: an asset whose status is the stopped
                            // ordinal gets 0, and any other status gets the stopped ordinal.
                            dataPZ.setValue("after_value_", useStatus == AssetStatus.停用中.ordinal() ? 0 : AssetStatus.停用中.ordinal());
                        }
                        break;
                        case 折旧月份调整: {
                            BigDecimal value = data.getBigDecimal("TotalDeprecationMonth_");
                            dataPZ.setValue("before_value_", value);
                            dataPZ.setValue("after_value_", value);
                        }
                        break;
                        case 净残值调整: {
                            BigDecimal value = data.getBigDecimal("NetSalvage_");
                            dataPZ.setValue("before_value_", value);
                            dataPZ.setValue("after_value_", value);
                        }
                        break;
                        case 部门调整: {
                            String deptCode = data.getString("DeptCode_");
                            // Department changes keep before_value_ and after_value_ empty and use
                            // beforeDeptCode/afterDeptCode, which the modify grid edits with a
                            // department picker.
                            dataPZ.setValue("beforeDeptCode", deptCode);
                            dataPZ.setValue("afterDeptCode", deptCode);
                        }
                        break;
                        default:
                            // Any method without a case aborts the append with the method named in
                            // the message.
                            sh.addMessage(String.format(Lang.as("变动方式： %s 有误！"), changeMethod));
                            return;
                    }
                    dataPZ.setValue("remark_", "");
                    // Every new row starts unfinished with an empty remark.
                    dataPZ.setValue("final_", false);

                }
                // 保存更新后的单据数据
                ServiceSign svr2 = FinanceServices.SvrWareTranPZ.modify.callLocal(this, dataPZ);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                // The count reported and written to the cart is the total row count of the
                // document, not the number just added.
                sh.setNum(dataPZ.size());

                // 更新购物车
                var shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.PZ, tbNo, dataPZ.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Shows one document for editing, with the number taken through the modify buffer. A button
     * submission first applies the chosen status through updateStatus. The document is then
     * downloaded, so the page reflects the new status. Status 0 makes the head, grid values,
     * remarks, add and delete editable; other statuses lock them and clear the document from the
     * cart.
     */
    @Override
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranPZ", Lang.as("资产变动单登记"));

        // Opened outside try-with-resources; the finally block closes it on every return path,
        // including the early message return.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify");
        try {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                // Without a document number nothing can be loaded, so only the message is shown.
                return jspPage.setMessage(Lang.as("单号为空，请重新进入该页面！"));
            }

            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            // Ties the page's waiting indicator to the head form while it submits.
            jspPage.setSearchWaitingId(search.getId());

            StringField tbNoField = new StringField(search, Lang.as("单号"), "tb_no_");
            tbNoField.setReadonly(true);

            DateField tbDate = new DateField(search, Lang.as("单据日期"), "tb_date_");
            tbDate.setDialog(DialogConfig.showDateDialog());
            tbDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

            CodeNameField fdDeptCode = new CodeNameField(search, Lang.as("部门"), "dept_code_");
            fdDeptCode.setNameField("dept_name_");
            fdDeptCode.setPlaceholder(Lang.as("请点击获取部门"));
            fdDeptCode.setDialog("showDepartmentDialog");
            // The department stays editable on the head, independent of the method.
            fdDeptCode.setReadonly(false);

            CodeNameField fdAppUser = new CodeNameField(search, Lang.as("经手人"), "user_code_");
            fdAppUser.setNameField("user_name_");
            fdAppUser.setPlaceholder(Lang.as("请点击选取业务人员"));
            fdAppUser.setDialog("showWorker");

            OptionField fdChangeM = new OptionField(search, Lang.as("变动方式"), "change_method_");
            fdChangeM.copyValues(WarePzhEntity.ChangeMethodEnum.values());

            DoubleField fdAmount = new DoubleField(search, Lang.as("变动的值"), "t_ori_amount_");
            // The total is read-only and comes from the service on download.
            fdAmount.setReadonly(true);

            BooleanField fdchange = new BooleanField(search, Lang.as("是否本期生效"), "change_period_final_");

            StringField fdRemark = new StringField(search, Lang.as("备注"), "remark_");

            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "app_user_", "app_name_").setReadonly(true);

            // 按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button that calls saveData through script instead of submitting the
            // form, so it never reaches the status update below.
            bt0.setType("button").setOnclick("saveTran('FrmWareTranPZ.saveData',this)");

            // The value attached to each button is the status it requests: 1 for take effect, -1
            // for void, 0 for revoke.
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");

            // A status parameter of 2 makes the revoke button request 2 instead of 0.
            String statusStr = this.getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr) && "2".equals(statusStr)) {
                bt3.setData(statusStr);
            }

            // readAll returns the clicked button, if any, and its data is parsed as the target
            // status; a button whose data is not a number makes parseInt throw here.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrWareTranPZ.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                if (svr.isFail())
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                else
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
            }

            // Downloaded after any status change so the head, grid and buttons match what the
            // service now holds.
            ServiceSign svr = FinanceServices.SvrWareTranPZ.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            // A stored status of 2 also sets the revoke button to request 2, as the parameter
            // check above does.
            if (status == 2) {
                bt3.setData("2");
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranPZ_modify.js");
            // Passes the status and the user's auto-save interval to the page script.
            jspPage.addScriptCode(html -> html.println("page_main(%s);trPosition();initTran('%s');", status,
                    TranAutoSave.getSecond(this)));

            // The method is locked once any detail row exists, because each row's before/after
            // values were filled according to it.
            fdChangeM.setReadonly(dataOut.size() > 0);

            // Reads the method from the record bound by setRecord; ordinals 2 and 5 hide the total
            // field.
            int changeMethodNum = fdChangeM.getInt();
            if (changeMethodNum == 2 || changeMethodNum == 5)
                fdAmount.setHidden(true);

            // The current-period checkbox is editable only while the document is a draft (status
            // 0) and the method is not usage-status adjustment.
            fdchange.setReadonly(status != 0 ? true : changeMethodNum == WarePzhEntity.ChangeMethodEnum.使用状况调整.ordinal());

            // Indexes the enum by the stored number, so a value outside the enum range throws
            // ArrayIndexOutOfBoundsException.
            String changeMethod = WarePzhEntity.ChangeMethodEnum.values()[changeMethodNum].name();

            // 页眉标题
            header.setPageTitle(status == 0 ? changeMethod : Lang.as("详请"));

            // Each remove names the button to drop, or null when none. Status 0 keeps save, take
            // effect and void and drops revoke; status -1 drops all four; any other status keeps
            // only revoke.
            search.getButtons().remove(status == 0 ? null : bt0);
            search.getButtons().remove(status == 0 ? null : bt1);
            search.getButtons().remove(status == 0 ? null : bt2);
            search.getButtons().remove(status == 0 ? bt3 : status == -1 ? bt3 : null);
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            StringField col1 = new StringField(grid, Lang.as("资产编号"), "asset_no_", 4);
            // Links each asset number to its asset card page.
            col1.createUrl((r, url) -> url.setSite("FrmWareCardManage.modify").putParam("assetNo", r.getString("asset_no_")));
            StringField col2 = new StringField(grid, Lang.as("类别名称"), "class_name_", 4);
            StringField col3 = new StringField(grid, Lang.as("资产名称"), "ware_name_", 4);
            StringField col4 = new StringField(grid, Lang.as("型号"), "ware_spec_", 4);
            StringField col5 = new StringField(grid, Lang.as("单位"), "unit_", 4);
            StringField col7 = new StringField(grid, Lang.as("变更前的值"), "before_value_", 4);
            // For usage-status documents the before value shows as the stopped label when it
            // equals 3, and as the enabled label otherwise.
            if (changeMethodNum == WarePzhEntity.ChangeMethodEnum.使用状况调整.ordinal()) {
                col7.createText((r, html) -> {
                    int value = r.getInt("before_value_");
                    if (value == 3) {
                        html.println("<span>%s</span>", Lang.as("停用"));
                    } else {
                        html.println("<span>%s</span>", Lang.as("启用"));
                    }
                });
            }
            StringField col8 = new StringField(grid, Lang.as("变更后的值"), "after_value_", 4);
            if (changeMethodNum == WarePzhEntity.ChangeMethodEnum.使用状况调整.ordinal()) {
                col8.createText((r, html) -> {
                    int value = r.getInt("after_value_");
                    if (value == 3) {
                        html.println(Lang.as("停用"));
                    } else {
                        html.println(Lang.as("启用"));
                    }
                });
            } else if (changeMethodNum == WarePzhEntity.ChangeMethodEnum.部门调整.ordinal()) {
                // Department changes add a column bound to afterDeptCode; clicking the after-value
                // cell opens selectDept with both field names, so the script can write the chosen
                // code and its display.
                StringField col9 = new StringField(grid, "", "afterDeptCode");
                col9.setReadonly(false);
                col8.setOnclick(String.format("selectDept(this,'%s','%s')", col9.getField(), col8.getField()));
                col8.setReadonly(false);
            } else {
                // The other methods edit after_value_ in place, and onGridEdit is raised on
                // change.
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(false);
            }

            // 备注列
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // The remark link toggles the row's second line, whose id is built from the record
            // number, e.g. record 2 targets tr2_1.
            opera2.createUrl(
                    (r, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", r.dataSet().recNo())));
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            col12.setReadonly(status != 0);
            // 将表格中的备注列合并
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField fdDelete = null;
            // Delete is offered only on drafts and passes the row's it_ to deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(2);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((r, url) -> url
                        .setSite(String.format("javascript:deleteAlter('FrmWareTranPZ.deleteBody',%s)", r.getInt("it_"))));
            }

            // 手机界面
            if (this.getClient().isPhone()) {
                // Phone layout stacks the columns into small table rows and replaces the
                // after-value and remark cells with text inputs that report edits through
                // onGridEdit_phone.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                col8.createText((r, html) -> {
                    String field30 = col8.getField();
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)') data-%s='{\"it_\":\"%s\"}'/>";
                    // The it_ is embedded in a data attribute so the script can tell which row an
                    // input belongs to.
                    html.println(input, field30, r.getString(field30), field30, r.getInt("it_"));
                });
                col12.createText((r, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 20em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    // The remark is HTML-encoded before being placed in the value attribute.
                    html.println(input, col12.getField(), StringField.htmlEncode(r.getString(col12.getField())));
                });
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col12).setTable(true);

                // 电脑界面
            } else {
                // 备注为空时隐藏备注行
                grid.setBeforeOutput(b -> b.setVisible(!"".equals(b.dataSet().getString("remark_"))));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("资产变动单登记"));
            section1.addLine("<span style=\"color: red;\">%s</span>", Lang.as("如科目挂了部门为辅助核算，需要同时变动科目信息，否则会引起资产与总账期末对账不平。"));
            section1.addLine(Lang.as("注：存在单身不可更改变动方式！"));
            section1.addLine(Lang.as("资产变动单凭证：单据生效后自动抛转到会计总账待抛转业务凭证"));

            UIFooter footer = jspPage.getFooter();
            // Adding assets is offered only while the document is a draft.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmWareTranPZ.selectProduct?tbNo" + tbNo);
            }

            // 跳转到会计凭证
            if (status >= 0 && (changeMethodNum == WarePzhEntity.ChangeMethodEnum.原值增加.ordinal()
                    || changeMethodNum == WarePzhEntity.ChangeMethodEnum.原值减少.ordinal()) && dataOut.size() > 0) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                if (dataOut.head().getInt("to_acc_") == 1)
                    section3.addUrl().setName(Lang.as("跳转到会计凭证")).setSite("TFrmAccBook.modify").putParam("tbNo",
                            String.format("%s-1", dataOut.head().getString("to_acc_no_")));
            }

            // Same one-shot buffer message as the list page, read from the modify buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            var shop = Application.getBean(this, ShoppingImpl.class);
            // Drafts update the cart count to the current row total, and any other status removes
            // the document from the cart so no more assets can be added to it.
            if (status == 0) {
                // 更新购物车
                shop.write(TBType.PZ, tbNo, dataOut.size());
            } else {
                // 清除购物车
                shop.delete(TBType.PZ, tbNo);
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Lists assets that can be added to the current document. Each row has a checkbox named
     * chkPartCode whose value is the asset number, and the footer's add button posts the checked
     * values with the PZ document type through postPartCode. The search text and default asset
     * type are combined with fixed status and finish filters before calling SvrWareInfo.search.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranPZ", Lang.as("资产变动单登记"));
        header.addLeftMenu("FrmWareTranPZ.modify", Lang.as("资产变动单登记修改"));
        header.setPageTitle(Lang.as("选择资产资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择资产资料添加资产变动单登记明细"));

        UIFooter footer = jspPage.getFooter();
        // Links the footer's check-all control to the row checkboxes by name.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.PZ.name()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmWareTranPZ.selectProduct")
                        .buffer(buff)
                        .dataRow(DataRow.of("AssetType_", 1))
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
                SsrFormStyleDefault formStyle = (SsrFormStyleDefault) search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                DataRow headIn = new DataRow();
                // Copies the form values so the fixed filters below are added without changing the
                // form's own row.
                headIn.copyValues(search.dataRow());
                // 资产状态参照
                headIn.setValue("UseStatus_", AssetStatus.可领用.ordinal() + "," + AssetStatus.被领用.ordinal() + "," + AssetStatus.停用中.ordinal());
                headIn.setValue("Finish_", 0);

                // 调用SvrWareInfo.search查询可选的资产
                ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // On PCs the default single-line grid is used; phones regroup the same columns
                // into three lines below.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.setField("select");
                select.createText(
                        (r, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", r.getString("AssetNo_")));
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("资产编号"), "AssetNo_", 4);
                StringField col3 = new StringField(grid, Lang.as("资产名称"), "WareName_", 6);
                col3.setShortName("");
                StringField col4 = new StringField(grid, Lang.as("型号"), "WareSpec_", 6);
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col6 = new DoubleField(grid, Lang.as("原值"), "OriginalValue_", 4);

                // 手机界面
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

    /**
     * Deletes the detail rows whose it_ values come as repeated it parameters, then saves the
     * whole document. A missing number, or a failed download or save, throws out of the method
     * instead of producing a JSON failure. it_ values that match no row are ignored.
     */
    @Override
    public IPage deleteBody() throws WorkingException, ServiceExecuteException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                throw new WorkingException(Lang.as("缓存出错，找不到资产变动单单号！"));
            }
            // 调用SvrWareTranPZ.download下载数据
            DataSet dataIn = FinanceServices.SvrWareTranPZ.download.callLocal(this, DataRow.of("tb_no_", tbNo)).elseThrow();
            // 从getRequest获取被客户选中的资产信息
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // locate places the cursor on the match, so delete removes exactly that row.
                    if (dataIn.locate("it_", it)) {
                        dataIn.delete();
                    }
                }
            }
            // 调用SvrWareTranPZ.modify更新资产变动单数据
            FinanceServices.SvrWareTranPZ.modify.callLocal(this, dataIn).isOkElseThrow();
            rm.setResult(true);
            rm.setMessage(Lang.as("删除成功！"));
        }
        return jsonPage.setData(rm);
    }

    /**
     * Saves edits posted as a JSON DataSet in the data parameter. Only a fixed list of head fields
     * is copied onto the downloaded document, and only after_value_, afterDeptCode and remark_ are
     * copied into each existing row. Rows cannot be added or removed here, and any other posted
     * column is ignored. Failures are caught and returned as a save-failed message.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet().setJson(this.getRequest().getParameter("data"));
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {
                String tbNo = buff.getString("tbNo");
                // Stops with the cache message when the buffer holds an empty number.
                DataValidateException.stopRun(Lang.as("缓存出错，找不到资产变动单单号！"), "".equals(tbNo));
                // 调用SvrWareTranPZ.download下载数据
                DataSet ds = FinanceServices.SvrWareTranPZ.download.callLocal(this, DataRow.of("tb_no_", tbNo)).elseThrow();
                // 单头只接收页面上可编辑的字段
                DataRow headIn = dataSet.head();
                // Copies a head field only when the posted head has it, so fields the page left
                // out keep their stored values.
                for (String field : new String[] { "tb_date_", "dept_code_", "dept_name_", "user_code_",
                        "user_name_", "change_method_", "change_period_final_", "remark_" }) {
                    if (headIn.fields().exists(field))
                        ds.head().setValue(field, headIn.getValue(field));
                }
                // 将修改后的单身数据赋给输出单身数据
                dataSet.first();
                while (dataSet.fetch()) {
                    // An it_ with no matching row stops the save before anything is written; the
                    // message goes straight to the response and null is returned instead of the
                    // JSON page.
                    if (!ds.locate("it_", dataSet.getInt("it_"))) {
                        rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                        this.getResponse().getWriter().print(rm);
                        return null;
                    }
                    ds.copyRecord(dataSet.current(), "after_value_", "afterDeptCode", "remark_");
                }
                // 调用SvrWareTranPZ.modify更新资产变动单数据
                FinanceServices.SvrWareTranPZ.modify.callLocal(this, ds).isOkElseThrow();
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
        } catch (Exception e) {
            rm.setMessage(String.format(Lang.as("保存失败：%s"), e.getMessage()));
        }
        return jsonPage.setData(rm);
    }

    /**
     * Hands the function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
