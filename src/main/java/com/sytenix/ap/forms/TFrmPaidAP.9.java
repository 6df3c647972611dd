package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.cash.entity.Apcashb;

import java.io.IOException;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    /**
     * Optional extension point. A plugin can add a button and supply the payment password that
     * checkoutPwd compares against.
     */
    public interface Plugin_TFrmPaidAP_ModifyXiaoxiang extends Plugin {
        void addButton(IHandle handle, UICustomPage page, DataRow record);

        String getPassword(IHandle handle);
    }

    /**
     * Validates the payment password, then asks the finance service to pay the document through a
     * third party. Returns a JSON result instead of a page.
     */
    public IPage checkoutPwd() throws UserNotFindException {
        JsonPage page = new JsonPage(this);
        String pwd = getRequest().getParameter("password");
        String tbNo = getRequest().getParameter("tbNo");

        // The password to compare against comes only from the optional plugin. With no plugin
        // present it stays blank.
        Optional<Plugin_TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmPaidAP_ModifyXiaoxiang.class);
        String password = "";
        if (pluginsOne.isPresent()) {
            password = pluginsOne.get().getPassword(this);
        }

        if (Utils.isEmpty(pwd)) {
            return page.setResultMessage(false, Lang.as("支付密码不能为空！"));
        }

        // A blank plugin password skips this comparison, so any non-empty password passes here and
        // is forwarded to the payment service as entered.
        if (!Utils.isEmpty(password)) {
            if (!pwd.equals(password)) {
                return page.setResultMessage(false, Lang.as("输入的密码错误，请重新输入！"));
            }
        }

        //支付接口
        ServiceSign svr = FinanceServices.TAppTranAP.payThirdParty
                .callLocal(this, DataRow.of("tbNo", tbNo, "password", pwd));
        if (svr.isFail()) {
            return page.setResultMessage(false, svr.message());
        }
        // Success means only that the payment request was accepted, not that it completed, so the
        // user is told to check the trade result later.
        return page.setResultMessage(true, Lang.as("正在支付中，稍后查看交易结果！"));

    }

    /**
     * Lists the payee, vehicle and driver for one payment line. The number and sequence come from
     * the request.
     */
    public IPage apDetail() throws UserNotFindException {
        UICustomPage page = new UICustomPage(this);

        //标题栏
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", Lang.as("付款单"));
        header.setPageTitle(Lang.as("付款明细"));
        //操作栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("付款明细"));

        //数据获取
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        ServiceSign svr = FinanceServices.TAppTranAP.apDetail
                .callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        // Phone clients get stacked blocks and script-adjusted spacing. Other clients get a grid
        // with the same three fields.
        if (getClient().isPhone()) {
            page.addScriptCode(html -> {
                html.print("$('content').css({'display': 'flex', 'flex-direction': 'column'});");
                html.print("$('header.page-header').css({'border-bottom': 'none'});");
                html.print("$('ul[role=\"chunkBoxItem\"]:first-of-type').css({'margin-top': '0.625rem'});");
                html.print("$('form[role=\"search\"]').css({'margin-bottom': '0'});");
                html.print("$('div[role=\"chunkBox\"]').css({'padding': '0 0.625rem'})");
            });

            form.setCssStyle("overflow: auto; flex: 1;");
            //生成一个块
            VuiChunk chunk = new VuiChunk(form);
            //设置当前模板使用的数据集
            chunk.dataSet(dataOut);
            //一种默认的样式模板
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 block0 = new VuiBlock2101(chunk);
            block0.slot0(style.getIt());
            VuiBlock3201 block1 = new VuiBlock3201(chunk);
            block1.slot0(style.getRowString(Lang.as("车队长"), "payee_name_"));
            block1.slot1(style.getRowString(Lang.as("车辆"), "car_num_"));
            block1.slot2(style.getRowString(Lang.as("司机"), "driver_name_"));
        } else {
            DataGrid grid = page.createGrid(form, dataOut);
            // Up to 500 rows are shown per page before the grid paginates.
            grid.getPages().setPageSize(500);

            new ItField(grid);
            new StringField(grid, Lang.as("车队长"), "payee_name_", 4);
            new StringField(grid, Lang.as("车辆"), "car_num_", 4);
            new StringField(grid, Lang.as("司机"), "driver_name_", 4);
        }

        return page;
    }

    /**
     * Submits a change to one payment line and routes the user to the resulting bank adjustment.
     */
    public IPage changeData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP.changeAPDetail");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBankAdjust.modify")) {
            //获取页面数据
            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            // The payment number and sequence come from the detail-change buffer, not the request.
            // Without them the change cannot be tied to a line.
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");
            //判断
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到付款单单号！"));
                // Every validation failure writes its message into the same buffer and redirects
                // back to the detail-change page, which displays it and then clears it.
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到付款单单序！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", Lang.as("原因不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", Lang.as("金额不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            // Only the amount is checked for format. Reason and amount must both be non-empty
            // first.
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", Lang.as("金额必须是数字！"));
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            //拼接新值
            DataSet newSet = new DataSet();
            // Amount_ goes in as the submitted string, while the old Amount_ below is read as a
            // double. Subject is passed exactly as received and may be empty.
            newSet.append().setValue("Subject_", subject).setValue("Amount_", amount);

            //获取旧值
            ServiceSign svr3 = FinanceServices.TAppTranAP.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            DataSet dataOut = svr3.dataOut();
            // If no downloaded row has the buffered sequence, this stays empty and is still sent
            // as the old data.
            DataRow oldSet = new DataRow();
            while (dataOut.fetch()) {
                // The sequence from the buffer is compared as a string with each row's It_. The
                // first match wins.
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }

            //提交变更
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            // The bank name and date come from the downloaded head, not the request, so they match
            // the stored document.
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            // newData and oldData each carry one row's Subject_ and Amount_ as JSON, which gives
            // the change service a before/after pair for the single line.
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AP.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

            ServiceSign svr = FinanceServices.SvrBankAdjust.change
                    .callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }

            DataSet dataOut1 = svr.dataOut();

            // The success message goes into the bank-adjust page's buffer, because that is where
            // the redirect lands.
            buff1.setValue("msg", Lang.as("变更成功!"));
            // Opens the record under the number returned by the change service.
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    /**
     * Shows the payment head as read-only, plus an editable grid reduced to the buffered line. The
     * change button posts to changeData.
     */
    public IPage changeAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        //标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改付款单"));
        header.setPageTitle(Lang.as("变更明细"));
        //操作栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更付款明细"));

        // The buffer key matches the one changeData writes its messages to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP.changeAPDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            //获取页面信息
            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");

            //判断
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到付款单单号！"));
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到付款单单序！"));
                return jspPage;
            }

            //服务调用
            ServiceSign svr1 = FinanceServices.TAppTranAP.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            //form表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            StringField field_ = new StringField(form, Lang.as("付款单号"), "TBNo_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("单据状态"), "Status_");
            field_.setHidden(true);
            field_ = new StringField(form, Lang.as("付款对象"), "ObjName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("账户名称"), "BankName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款摘要"), "Subject_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款日期"), "TBDate_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("应付日期"), "DueDate_");
            field_.setReadonly(true);
            DoubleField field4_ = new DoubleField(form, Lang.as("付款金额"), "OriAmount_");
            field4_.setReadonly(true);

            // 只保留当前单序的明细
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("It_").equals(it)) {
                    dataOut.delete();
                }
            }
            //表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // These hidden fields exist to receive newSubject and newAmount, which changeData
            // reads.
            form2.addHidden("newSubject", "");
            form2.addHidden("newAmount", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            StringField it_ = new StringField(grid, Lang.as("序"), "It_", 2);
            it_.setAlign("center");
            it_.setShortName("");

            StringField subject = new StringField(grid, Lang.as("付款摘要"), "Subject_", 8);
            subject.setReadonly(false);
            DoubleField amount = new DoubleField(grid, Lang.as("付款金额"), "Amount_", 5);
            amount.setReadonly(false);
            StringField bankAccount = new StringField(grid, Lang.as("户名"), "BankAccount_", 4);
            StringField bankNo = new StringField(grid, Lang.as("银行账号"), "BankNo_", 10);
            StringField bankName = new StringField(grid, Lang.as("银行名称"), "BankName_", 9);
            RadioField tradeStatus = new RadioField(grid, Lang.as("交易状态"), "TradeStatus_", 5).add(
                    Apcashb.TradeStatus.values()
            );
            StringField tradeInfo = new StringField(grid, Lang.as("交易结果"), "TradeInfo_", 6);

            // On phones each grid row is regrouped into four lines of two fields. Other clients
            // keep column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it_, subject);
                grid.addLine().addItem(amount, tradeInfo).setTable(true);
                grid.addLine().addItem(bankAccount, bankNo).setTable(true);
                grid.addLine().addItem(bankName, tradeStatus).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();

            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            footer.addButton(Lang.as("变更"), String.format("javascript:changeAP('TFrmPaidAP.changeData','%s')", form2.getId()));

            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared, so an error that changeData stored
            // before redirecting here does not reappear on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Shows the payment head for a head-level change. It uses its own buffer, separate from the
     * detail-change page.
     */
    public IPage changeAPHead() {
        UICustomPage jspPage = new UICustomPage(this);

        //标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", Lang.as("修改付款单"));
        header.setPageTitle(Lang.as("变更单头"));

        //操作栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更付款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAP.changeAPHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            //获取tbNo
            String tbNo = jspPage.getValue(buff, "TBNo_");

            //判断
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到付款单单号！"));
                return jspPage;
            }

            //服务调用
            ServiceSign svr1 = FinanceServices.TAppTranAP.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            //form表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            StringField field_ = new StringField(form, Lang.as("付款单号"), "TBNo_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("单据状态"), "Status_");
            field_.setHidden(true);
            field_ = new StringField(form, Lang.as("付款对象"), "ObjName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("账户名称"), "BankName_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款摘要"), "Subject_");
            field_.setReadonly(true);
            field_ = new StringField(form, Lang.as("付款日期"), "TBDate_");
            // The pattern requires a yyyy-MM-dd value of four, two and two digits.
            field_.setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            field_ = new StringField(form, Lang.as("应付日期"), "DueDate_");
            field_.setReadonly(true);
            DoubleField field4_ = new DoubleField(form, Lang.as("付款金额"), "OriAmount_");
            field4_.setReadonly(true);

            UIFooter footer = jspPage.getFooter();

            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            // The form id is passed first here, whereas the detail page passes the target method
            // first.
            footer.addButton(Lang.as("变更"), String.format("javascript:changeHead('%s', 'TFrmPaidAP.changeDataHead')", form.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
}
