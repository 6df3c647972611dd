package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.cash.entity.Apcashb;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王建国", name = "王建国", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    /*
     * 显示收款单的签核记录
     */
    public IPage showFlowRecord() {
        // 建立网页
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // 没有头标题栏
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        // 获取当前传入的单号
        String tbNo = getRequest().getParameter("TBNo");
        // 如果没有获取到单号
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入收款单号！"));
            return jspPage;
        }

        // 没有错误，正常调用服务查到当前值
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // 如果数据为空
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        // 正常显示表单
        UISheetLine section;
        section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line;
        line = new UIComponent(section);
        UIText text = new UIText(line);
        text.setText(String.format(Lang.as("收款单号：%s"), escapeHtml(tbNo)));

        line = new UIComponent(section);
        text = new UIText(line);
        text.setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        line = new UIComponent(section);
        text = new UIText(line);
        text.setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        line = new UIComponent(section);
        text = new UIText(line);
        text.setText("<hr>" + Lang.as("签核记录："));

        text = new UIText(line);
        text.setText(cdsTranH.getString("Remark"));
        text = new UIText(line);
        text.setText("<hr>");
        return jspPage;
    }

    private static String escapeHtml(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * 流程签核
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.modify")) {
            String msg = "msg";
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue(msg, Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            // 服务信息
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            // 构建数据集
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // 电子签名功能
            if (EnableWorkFlowSign.isOn(this)) {
                // 获取签名页面上所填header数据
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // 如果勾选使用重复签名,但是使用天数为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue(msg, Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                // 如果签核结果为同意,但是签名为空
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue(msg, Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue(msg, svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * 变更收款单单据头
     *
     * @throws DataValidateException
     * @throws CorpNotFindException
     */
    public IPage changeARHead() throws DataValidateException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("变更付款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARHead")) {
            String tbNo;
            DataSet dataOut;

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

            tbNo = jspPage.getValue(buff, "TBNo_");
            // 判断单号是否为空
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到收款单单号！"));
                return jspPage;
            }

            ServiceSign smartOut1 = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));

            if (smartOut1.isFail()) {
                jspPage.setMessage(smartOut1.dataOut().message());
                return jspPage;
            } else {
                dataOut = smartOut1.dataOut();
            }

            // 创建表格
            UIFormVertical vertical = jspPage.createForm();
            vertical.setCssClass("modify");
            vertical.setId("modify");
            vertical.setRecord(dataOut.head());
            new StringField(vertical, Lang.as("收款单号"), "TBNo_").setReadonly(true);
            new StringField(vertical, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(vertical, Lang.as("收款对象"), "ObjName_").setReadonly(true);
            new StringField(vertical, Lang.as("账户名称"), "BankName_").setReadonly(true);
            new StringField(vertical, Lang.as("收款摘要"), "Subject_").setReadonly(true);
            // 收款日期可修改
            new DateField(vertical, Lang.as("收款日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(vertical, Lang.as("应付日期"), "DueDate_").setReadonly(true);
            new DoubleField(vertical, Lang.as("收款金额"), "OriAmount_").setReadonly(true);

            UIFooter footer = jspPage.getFooter();
            UIDiv div = new UIDiv(footer);
            UIText text = new UIText(div).setText(Lang.as("变更原因："));
            UITextBox textBox = new UITextBox(text);
            textBox.setId("Reason");

            footer.addButton(Lang.as("变更"), String.format("javascript:changeHead('%s', 'TFrmPaidAR.changeDataHead')", vertical.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg",""); // 消息显示过后需要清空缓存
            }
        }
        return jspPage;
    }

    /**
     * 变更提交表单
     */
    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmBankAdjust.modify")) {
            DataSet dataOut;
            ServiceSign smartOut;

            // 变更原因
            String Reason = getRequest().getParameter("opera");
            // 收款单号
            String tbNo = getRequest().getParameter("TBNo_");
            // 变更后日期
            String tbDate = getRequest().getParameter("TBDate_");

            // 构建新数据DataSet
            DataSet newSet = new DataSet();
            newSet.append().setValue("TBDate_", tbDate);

            ServiceSign smartOut1 = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));

            if (smartOut1.isFail()) {
                buff.setValue("msg", smartOut1.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARHead");
            }
            DataSet oldSet = smartOut1.dataOut();

            // 构建变更的数据方法
            DataRow headIn = new DataRow();
            // 变更单号
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            // 变更帐户
            headIn.setValue("bankName", oldSet.head().getString("BankName_"));
            // 变更原因
            headIn.setValue("changeReason", Reason);
            // 变更更新后的数据
            headIn.setValue("newData", newSet.current().json());
            // 变更更新前的数据
            headIn.setValue("oldData", oldSet.head().json());
            // 单据类型
            headIn.setValue("tb", TBType.AR.name());
            // 变更时间
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            // 变更类型
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

            smartOut = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (smartOut.isFail()) {
                buff.setValue("msg", smartOut.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARHead");
            } else {
                // 调用成功 跳转到BankAdjust
                dataOut = smartOut.dataOut();
                buff1.setValue("msg", Lang.as("变更成功!"));
                return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut.head().getString("tbNo")));
            }
        }
    }

    /**
     * 变更明细
     *
     * @throws WorkingException
     * @throws ServiceExecuteException
     * @throws DataValidateException
     * @throws CorpNotFindException
     */
    public IPage changeARDetail() throws WorkingException, ServiceExecuteException, DataValidateException,
            CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("内容"));
        header.setPageTitle(Lang.as("变更明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("变更付款明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARDetail");) {
            String tbNo;
            String it;
            DataSet dataOut;
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmBankAdjust.modify")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

                tbNo = jspPage.getValue(buff, "TBNo_");
                it = jspPage.getValue(buff, "It_");
                // 判断单号是否为空
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到收款单单号！"));
                    return jspPage;
                }
                // 判断单序是否为空
                if (Utils.isEmpty(it)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到收款单单序！"));
                    return jspPage;
                }

                ServiceSign smartOut1 = FinanceServices.TAppTranAR.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (smartOut1.isFail()) {
                    jspPage.setMessage(smartOut1.dataOut().message());
                    return jspPage;
                } else {
                    dataOut = smartOut1.dataOut();
                }

                // 创建表格
                UIFormVertical vertical = jspPage.createForm();
                vertical.setCssClass("modify");
                vertical.setId("modify");
                vertical.setRecord(dataOut.head());
                new StringField(vertical, Lang.as("收款单号"), "TBNo_").setReadonly(true);
                new StringField(vertical, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(vertical, Lang.as("收款对象"), "ObjName_").setReadonly(true);
                new StringField(vertical, Lang.as("账户名称"), "BankName_").setReadonly(true);
                new StringField(vertical, Lang.as("收款摘要"), "Subject_").setReadonly(true);
                new StringField(vertical, Lang.as("收款日期"), "TBDate_").setReadonly(true);
                new StringField(vertical, Lang.as("应付日期"), "DueDate_").setReadonly(true);
                new DoubleField(vertical, Lang.as("收款金额"), "OriAmount_").setReadonly(true);

                // 只保留当前单序的明细
                dataOut.first();
                while (dataOut.fetch()) {
                    if (!dataOut.getString("It_").equals(it)) {
                        dataOut.delete();
                    }
                }

                UIForm uiForm = new UIForm(jspPage.getContent());
                uiForm.setId("form2");
                uiForm.addHidden("newSubject", "");
                uiForm.addHidden("newAmount", "");
                DataGrid dataGrid = jspPage.createGrid(uiForm, dataOut);

                StringField It_ = new StringField(dataGrid, Lang.as("序"), "It_", 2);
                It_.setAlign("center");
                It_.setShortName("");
                StringField subject_ = new StringField(dataGrid, Lang.as("收款摘要"), "Subject_", 8);
                subject_.setReadonly(false);
                DoubleField amount_ = new DoubleField(dataGrid, Lang.as("收款金额"), "Amount_", 5);
                amount_.setReadonly(false);
                StringField bankAccount = new StringField(dataGrid, Lang.as("户名"), "BankAccount_", 4);
                StringField bankNo = new StringField(dataGrid, Lang.as("银行账号"), "BankNo_", 10);
                StringField bankName = new StringField(dataGrid, Lang.as("银行名称"), "BankName_", 9);
                RadioField tradeStatus = new RadioField(dataGrid, Lang.as("交易状态"), "TradeStatus_", 5).add(Apcashb.TradeStatus.values());
                StringField tradeInfo = new StringField(dataGrid, Lang.as("交易结果"), "TradeInfo_", 6);

                if (getClient().isPhone()) {
                    // 手机版显示布局
                    dataGrid.addLine()
                            .addItem(It_, subject_);
                    dataGrid.addLine()
                            .addItem(amount_, tradeInfo)
                            .setTable(true);
                    dataGrid.addLine()
                            .addItem(bankAccount, bankNo)
                            .setTable(true);
                    dataGrid.addLine()
                            .addItem(bankName, tradeStatus)
                            .setTable(true);
                }

                UIFooter footer = jspPage.getFooter();
                UIDiv div = new UIDiv(footer);
                UIText text = new UIText(div).setText(Lang.as("变更原因："));
                UITextBox textBox = new UITextBox(text);
                textBox.setId("Reason");

                footer.addButton(Lang.as("变更"), String.format("javascript:changeAR('TFrmPaidAR.changeData','%s')", uiForm.getId()));

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg",""); // 消息显示过后需要清空缓存
                }
            }
        }
        return jspPage;
    }

}
