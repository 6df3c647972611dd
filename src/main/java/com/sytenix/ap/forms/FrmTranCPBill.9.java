package com.sytenix.ap.forms;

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

/**
 * Pages for payable reconciliation bills: checking waybills for import, changing the bill head,
 * printing and signing off. Prototype scope gives each request its own instance.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    /**
     * Checks one source waybill before it is imported into a payable reconciliation bill. Returns
     * true or throws WorkingException and never returns false; the checks run in order, so the
     * first failing rule decides the message. Only the first joined row is examined.
     */
    public boolean verifyTC(IHandle handle, String supCode, String srcNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        // 检索条件在物流运单下，而不是物流对账单下
        ds.add("select a.delivery_status_,a.bill_cr_no_,a.bill_cp_no_,a.ar_status_,a.is_receipt_,c.cargo_no_");
        ds.add("from %s a", "p_arrange_car");
        // Inner join: a waybill with no matching cargo order under the same corp is reported as
        // not found, the same as a wrong number.
        ds.add("inner join %s c on a.cargo_no_=c.cargo_no_ and a.corp_no_=c.corp_no_", "p_cargo_order");
        SqlWhere where = ds.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo()).eq("a.tb_no_", srcNo).build();
        ds.openReadonly();
        // 根据来源单号拿不到数据，报错
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("找不到物流运单 %s 请检查单号是否正确！"), srcNo));
        }

        // 如果物流运单未完成，也不能进行对账单导入
        if (ds.getInt("delivery_status_") != 4) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未完成！无法进行对账操作！"), srcNo));
        }

        // 如果应收对账单未生成，也不能进行应付对账单导入
        if (!ds.current().hasValue("bill_cr_no_")) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未生成应收对账单，不允许导入！"), srcNo));
        }

        // 判断物流运单中的 bill_cp_no_字段，有单据号，就说明已存在应付对账单号，不允许导入
        if (ds.current().hasValue("bill_cp_no_")) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 已导入生成对账单，不允许重复导入！"), srcNo));
        }

        // 若未收款，不能进行应付对账
        if (ds.getInt("ar_status_") == 0) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未收款，不允许进行应付对账！"), srcNo));
        }

        // 若未收单，不能进行应付对账
        if (ds.getInt("is_receipt_") == 1) {
            throw new WorkingException(String.format(Lang.as("物流运单 %s 未收单，不允许进行应付对账！"), srcNo));
        }

        return true;
    }

    /**
     * 获取应付对账单"单头变更"网页
     */
    public IPage changeCPHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", Lang.as("修改对账单"));
        header.setPageTitle(Lang.as("变更单头"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("变更应付对账单单头"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead")) {
            // 引用修改单据资料页面用的js
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");

            // 获取缓存中要变更的对账单单号
            String tbNo = jspPage.getValue(buff, "TBNo_");
            // Without a bill number in the buffer there is nothing to load, so the page shows only
            // the message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到对账单单号！"));
                return jspPage;
            }

            // 调用服务获取对应数据
            ServiceSign sign = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }

            DataSet ds = sign.dataOut();

            // 构建表单
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            // The form is bound to the downloaded head, so every field below shows the bill's
            // current value.
            form.setRecord(ds.head());

            // 赋值document相关的字段
            new StringField(form, Lang.as("对账单号"), "TBNo_").setReadonly(true);
            new StringField(form, Lang.as("对账日期"), "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, Lang.as("供应商简称"), "SupName_").setReadonly(true);

            // 赋值其它字段
            new StringField(form, Lang.as("预估付款日"), "DueDate_").setReadonly(true);
            new DoubleField(form, Lang.as("本期应付"), "Amount_").setReadonly(true);
            new DoubleField(form, Lang.as("未税金额"), "NotAmount_").setReadonly(true);
            new DoubleField(form, Lang.as("冲账金额"), "BillAmount_").setReadonly(true);
            new StringField(form, Lang.as("应付类型"), "CpBillTypeName_").setReadonly(true);
            // Remark_ is the only field left editable on this page.
            new StringField(form, Lang.as("备注"), "Remark_");

            UIFooter footer = jspPage.getFooter();
            // 填写变更原因
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText(Lang.as("变更原因："));
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            // 变更按钮
            footer.addButton(Lang.as("变更"),
                    String.format("javascript:changeHead('%s', 'FrmTranCPBill.changeDataHead')", form.getId()));

            // 获取缓存中是否有消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Cleared after showing, so a message from changeDataHead appears only once.
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 变更单头
     */
    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCpChange.modify")) {
            // 获取页面传过来的值
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");

            // 接收前端发过来的值保存到newSet
            DataSet newSet = new DataSet();
            // Only TBDate_ and Remark_ are sent as new values; every other field in the change
            // record comes from oldData.
            newSet.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

            // 调用服务获取单据原值
            ServiceSign sign = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of(
                    "TBNo_", tbNo
            ));

            if (sign.isFail()) {
                // Failure messages go to the changeCPHead buffer, which that page shows once and
                // then clears.
                buff.setValue("msg", sign.message());

                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }

            DataSet oldSet = sign.dataOut();

            DataRow head = new DataRow();
            head.setValue("tbNo", oldSet.head().getString("TBNo_"));
            head.setValue("bankName", oldSet.head().getString("BankName_"));
            head.setValue("changeReason", reason);
            head.setValue("newData", newSet.current().json());
            head.setValue("oldData", oldSet.head().json());
            head.setValue("tb", TBType.CP.name());
            head.setValue("tbDate", oldSet.head().getString("TBDate_"));
            head.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

            ServiceSign sign1 = FinanceServices.SvrCpChange.change.callLocal(this, head);

            if (sign1.isFail()) {
                buff.setValue("msg", sign1.message());

                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }

            DataSet ds1 = sign1.dataOut();

            // The success message goes to the FrmCpChange.modify buffer instead, because the
            // redirect lands on that page.
            buff1.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this, String.format("FrmCpChange.modify?tbNo=%s", ds1.head().getString("tbNo")));
        }
    }

    /**
     * 发起打印服务
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmTranCPBill.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCPBill.modify?tbNo=%s", tbNo);
            // Draft status is matched by the enum's ordinal as text, so reordering TBStatusEnum
            // changes which bills are held back here.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // With report security on, drafts are refused before the per-type AllowDraftPrint
                // option is consulted, so that option cannot override it.
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }

                // 未审核单据是否允许打印
                ServiceSign callLocal = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this, DataRow.of("TB_", TBType.CP.name()));
                if (callLocal.isFail()) {
                    buff1.setValue("msg", callLocal.message());
                    return new RedirectPage(this, url);
                }

                DataSet dataSet = callLocal.dataOut();
                if (!dataSet.head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                }

            }
            String printClassName = getRequest().getParameter("printClassName");
            // An empty print class would leave FrmSendPrint nothing to print, so the user is sent
            // back to choose again.
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            // These three values are handed to FrmSendPrint through its buffer; lastUrl lets that
            // page lead back to this bill.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }

        // Only reached when every check passed; each early return stays on the bill page with a
        // message instead.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 签核单据
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            // 获取从前台传输所接收发过来的值
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranCPBill.modify";

            // 判断拒签备注是否填写，未填写返回提示信息
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                // Error redirects keep flowIt so the same sign-off step reopens; the success
                // redirect below drops it.
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }


            // 构建需要传输到后台的dataIn
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow head = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                //使用重复签名，签名使用天数不能为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                // The signature is required only when isAgree is exactly "1", so a value other
                // than "0" or "1" is sent as agreement without this check.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }

                head.setValue("expiration_time_", expirationTime);
                head.setValue("isReuse", isReuse);
                head.setValue("sign_", sign);
                head.setValue("choose", choose);
            }

            // 调用服务进行签核
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }

            // 签核成功，控制页面数据是否进行刷新（页面数据中是否需要拿取work_flow_的值来决定页面展示）
            buff.setValue("work_flow_", true);

            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    /**
     * 签核记录
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            // The page is shown without its header, so only the sign-off details appear.
            html.print("$('header').hide();");
        });

        // 点击之前获取传过来的值
        String tbNo = getRequest().getParameter("TBNo");

        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入对账单号！"));
        } else {
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
            } else {
                DataRow cdsTranH = callLocal.dataOut().head();
                // An empty head row means the workflow service has no sign-off data for this bill.
                if (cdsTranH.size() == 0) {
                    jspPage.setMessage(Lang.as("暂无签核记录"));
                } else {
                    UISheetLine section = new UISheetLine(jspPage.getContent());
                    section.setCaption(Lang.as("签核信息"));

                    UIComponent line = new UIComponent(section);
                    new UIText(line).setText(String.format(Lang.as("对账单号：%s"), tbNo));
                    line = new UIComponent(section);
                    new UIText(line).setText(String.format("%s", cdsTranH.getString("Subject_")));
                    line = new UIComponent(section);
                    new UIText(line).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
                    line = new UIComponent(section);
                    new UIText(line).setText("<hr>" + Lang.as("签核记录："));
                    // The sign-off record text is read from "Remark", a different field from the
                    // Remark_ shown as the note above.
                    new UIText(line).setText(cdsTranH.getString("Remark"));
                    new UIText(line).setText("<hr>");

                }
            }
        }

        return jspPage;
    }
}
