/*
 * Runs invoices of both directions through the approval workflow with the amount scheme, telling
 * them apart by the TB_ value VP. initData takes the document type from the row itself, not from a
 * constant, and chooses the subject wording from it. onPass reads the workflow record in wf_flowh
 * to decide whether the CP or the CR invoice service writes the 已生效 status. onFail works on the
 * invoice row in t_invoice_h, resets it from 已送签 to 未生效 and messages the applicant. Every message
 * links to FrmInvoiceInfo.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance for each lookup.
 */
@Component
@Scope("prototype")
@Description("发票多级签核")
@LastModified(name = "王五", date = "2023-11-30")
public class WorkFlowIV extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // A single scheme is offered, in an immutable list.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // TB_ must be present, because equals is called on it below. The same value becomes the
        // workflow type and picks the subject wording.
        String tb = cdsTranH.getString("TB_");
        data.setTb(tb);
        // A VP row gets the first label in the subject, and any other TB_ value gets the second.
        boolean isCP = tb.equals(TBType.VP.name());
        String tbNo = cdsTranH.getString("TBNo_");
        String objName = cdsTranH.getString("ObjName_");
        // Amount and tax are formatted with the same pattern. Only the amount is stored as
        // amount_.
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("Amount_"));
        String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("Tax_"));
        // The number is stored unchanged for the callbacks to receive back as tbNo.
        data.setTbNo(tbNo);
        // 标记已结单情况
        data.setFinish(cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        // 主题
        String subject = String.format(Lang.as("%s方：%s，发票金额：%s元，税金：%s"), //
                isCP ? Lang.as("销售") : Lang.as("购买"), //
                objName, //
                amount, //
                tax //
        );
        // amount_ holds the formatted amount without tax.
        data.setOption("amount_", amount);
        data.setSubject(subject);
        // The remark comes from PayRemark_, not Remark_.
        data.setRemark(cdsTranH.getString("PayRemark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // The direction is read from the workflow record, not the invoice, so a number with no
        // flow row fails here before any status is written.
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "wf_flowh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new DataValidateException(String.format(
                    Lang.as("找不到单据 %s 的签核记录，无法签核！"), tbNo));
        }
        // The VP literal goes first in the comparison, so a null TB_ yields false and the CR
        // service is used.
        boolean isCP = "VP".equals(dsH.getString("TB_"));
        if (isCP) {
            // isOkElseThrow raises an error on a failed update instead of returning quietly.
            FinanceServices.SvrTranCPInvoice.updateStatus
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效)).isOkElseThrow();
        } else {
            FinanceServices.SvrTranCRInvoice.updateStatus
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效)).isOkElseThrow();
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        // Reads the invoice header from t_invoice_h by the current corporation and the number.
        ds.add("select * from %s", "t_invoice_h");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", //
                getCorpNo(), tbNo);
        ds.open();
        // A missing invoice raises an error instead of being skipped.
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // The direction is taken from the invoice row here and is used only for the message
        // subject.
        boolean isCP = TBType.VP.name().equals(ds.getString("TB_"));
        // Only a 已送签 invoice is reset and messaged. Any other status changes nothing.
        if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
            // 退回至未生效状态
            ds.edit();
            ds.setValue("Status_", TBStatusEnum.未生效);
            // The rejecting user and the current time are recorded as the last update.
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            // The row is saved before the message is sent.
            ds.post();
            // 发邮件给申请人
            String subject = String.format(Lang.as("%s项发票 %s 已被 %s 拒签"), //
                    isCP ? Lang.as("进") : Lang.as("销"), //
                    tbNo, //
                    this.getSession().getUserName());
            // The message goes to the AppUser_ of the invoice.
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, //
                    String.format(Lang.as("拒签原因：%s"), checkRemark)) //
                    .append("<br/>").append(String.format("%s<a href=\"FrmInvoiceInfo.modify?tbNo=%s\">%s</a>", //
                            Lang.as("点击单号可进入单据明细页面："), //
                            tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The next approver gets a fixed title, and the body reuses the subject passed in.
        new MVDefaultSender(flowUser, //
                Lang.as("您有一张发票等待审核"), //
                subject) //
                .append("<br/>").append(String.format("%s<a href=\"FrmInvoiceInfo.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), //
                        tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // userCode receives the pass notice with a link to FrmInvoiceInfo.modify.
        new MVDefaultSender(userCode, Lang.as("发票审核结果通知"), //
                String.format(Lang.as("发票 %s 已经审核通过"), tbNo)) //
                .append("<br/>").append(String.format("%s<a href=\"FrmInvoiceInfo.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), //
                        tbNo, tbNo)) //
                .send(this);
    }

}
