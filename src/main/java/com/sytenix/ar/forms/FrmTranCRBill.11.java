package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.accounting.other.change.ChangeFactory;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "周亮", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    public boolean verifyTCStatus(IHandle handle, DataRow record, String TBNo_)
            throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select co.cargo_no_,co.cargo_status_,co.settle_status_,ac.delivery_status_,ac.arrange_car_status_,");
        ds.add("co.cus_code_,ac.review_status_,ac.bill_cr_no_ from %s co", "p_cargo_order");
        ds.add("inner join %s ac on ac.corp_no_=co.corp_no_ and ac.cargo_no_=co.cargo_no_", "p_arrange_car");
        SqlWhere where = ds.addWhere();
        where.eq("co.corp_no_", handle.getCorpNo()).eq("ac.tb_no_", TBNo_).build();
        ds.openReadonly();
        if (ds.eof()) // 找不到运单
            throw new WorkingException(String.format(Lang.as("找不到物流运单 %s 请检查单号是否正确！"), TBNo_));
        if (ds.getInt("cargo_status_") != 3)
            throw new WorkingException(String.format(Lang.as("物流订单 %s 未生效！不合理的运单 %s"), ds.getString("cargo_no_"), TBNo_));
        if (ds.getInt("delivery_status_") != 4)
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未完成！无法进行对账操作！"), TBNo_));
        if (ds.getInt("arrange_car_status_") != 1 && ds.getInt("arrange_car_status_") != 4)
            throw new WorkingException(String.format(Lang.as("物流运单 %s 不是生效状态，请检查单据！"), TBNo_));
        if (ds.getInt("review_status_") != 1)
            throw new WorkingException(String.format(Lang.as("物流运单 %s %s，无法进行对账操作！"), TBNo_,
                    ds.getInt("review_status_") == 2 ? Lang.as("审核拒绝！") : Lang.as("未审核")));
        if (ds.current().hasValue("bill_cr_no_"))
            throw new WorkingException(String.format(Lang.as("物流运单 %s 已导入生成对账单，不允许重复导入！"), TBNo_));
        record.setValue("CusCode_", ds.getString("cus_code_"));
        return true;
    }

    public IPage changeCRHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("修改对账单"));// 左上角自定义新的按钮名称
        header.setPageTitle(Lang.as("变更单头"));// 自定义新的页面标题名称
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更应收对账单单头"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.changeCRHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到对账单单号！"));
                return jspPage;
            }

            ServiceSign callRemote = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.dataOut().message());
                return jspPage;
            }
            DataSet dsHead = callRemote.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dsHead.head());
            new StringField(form, Lang.as("对账单号"), "TBNo_").setReadonly(true);
            new StringField(form, Lang.as("对账日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            new StringField(form, Lang.as("客户简称"), "CusName_").setReadonly(true);
            new StringField(form, Lang.as("预估付款日"), "DueDate_").setReadonly(true);
            new DoubleField(form, Lang.as("本期应收"), "Amount_").setReadonly(true);
            new DoubleField(form, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new StringField(form, Lang.as("应收类型"), "CrBillTypeName_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "Remark_");

            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            footer.addButton(Lang.as("变更"),
                    String.format("javascript:changeHead('%s', 'FrmTranCRBill.changeDataHead')", form.getId()));
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.changeCRHead");
             MemoryBuffer buffZ = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCrChange.modify")) {
            String reason = getRequest().getParameter("opera");

            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");
            DataSet dsNewData = new DataSet();
            dsNewData.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

            ServiceSign callRemote = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callRemote.isFail()) {
                buff.setValue("msg", callRemote.message());
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet dsOldData = callRemote.dataOut();

            callRemote = FinanceServices.SvrCrChange.change
                    .callLocal(this, new DataRow().setValue("tbNo", dsOldData.head().getString("TBNo_"))
                            .setValue("bankName", dsOldData.head().getString("BankName_"))
                            .setValue("changeReason", reason)
                            .setValue("newData", dsNewData.current().json())
                            .setValue("oldData", dsOldData.head().json()).setValue("tb", TBType.CR.name())
                            .setValue("tbDate", dsOldData.head().getString("TBDate_"))
                            .setValue("type", ChangeFactory.ChangeTypeEnum.单据头));

            if (callRemote.isFail()) {
                buff.setValue("msg", callRemote.message());
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet dsChange = callRemote.dataOut();
            buffZ.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this,
                    String.format("FrmCrChange.modify?tbNo=%s", dsChange.head().getString("tbNo")));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmTranCRBill.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCRBill.modify?tbNo=%s", tbNo);
            // 判断是否允许打印
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buffM.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
                ServiceSign sign = AdminServices.TAppTBOptions.GetAllowDraftPrint
                        .callLocal(this, DataRow.of("TB_", TBType.CR.name()));
                if (sign.isFail()) {
                    buffM.setValue("msg", sign.message());
                    return new RedirectPage(this, url);
                }
                if (!sign.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buffM.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }
            }
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buffM.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 返回链接
            String url = "FrmTranCRBill.modify";
            // 若不同意签核但无备注跳出
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            DataSet dsIn = new DataSet();
            dsIn.append();
            dsIn.setValue("TBNo_", tbNo);
            dsIn.setValue("It_", it);
            DataRow head = dsIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                head.setValue("expiration_time_", expirationTime);
                head.setValue("isReuse", isReuse);
                head.setValue("sign_", sign);
                head.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dsIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            // 写签核完标记
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入对账单号！"));
            return jspPage;
        }
        ServiceSign callRemote = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (callRemote.isFail()) {
            jspPage.setMessage(callRemote.message());
            return jspPage;
        }
        DataSet dsTranH = callRemote.dataOut();
        DataRow cdsTranH = dsTranH.head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("对账单号：%s"), escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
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

    public interface Plugin_FrmTranCRBill_modify extends Plugin {
        void modify_addSheetTotal(UISheetLine sheet, DataSet dataIn);
    }
}
