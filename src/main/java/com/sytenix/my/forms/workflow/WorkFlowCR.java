/*
 * Runs the approval flow for receivable statement bills. initData copies fields from the header
 * row into WorkflowData: the bill number, the remark, and a subject built from the customer's
 * short name and the amount. It also marks the flow finished when the bill already has the 已生效
 * status. The other overrides react to approval events. Approvers get a message with a link to
 * FrmTranCRBill.modify. A pass sets the bill to 已生效 through the local finance service. A rejection
 * of a bill in 已送签 resets it to 未生效 and notifies its AppUser_.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowBasisDept;
import site.diteng.common.my.forms.WorkflowBasisUser;
import site.diteng.common.my.forms.WorkflowDeptJob;
import site.diteng.common.my.forms.WorkflowParentUser;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;

/**
 * With prototype scope, Spring creates a new instance on each lookup rather than sharing one bean.
 */
@Component
@Scope("prototype")
public class WorkFlowCR extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The amount-based scheme is the only scheme offered for this bill type.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
//        主表数据
        data.setTb(TBType.CR.name());
        String tbNo = cdsTranH.getString("TBNo_");
        // The 0.## pattern keeps at most two decimals and drops trailing zeros, so 1500.0 becomes
        // "1500" and 99.456 becomes "99.46". The same string goes into both the subject and the
        // amount_ option.
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("Amount_"));
        // The subject below takes the customer's short name from this batch cache, keyed by the
        // header's CusCode_.
        BatchCache<CusInfoEntity> supBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 标题
        String subject = String.format(Lang.as("应收对象：%s，应收金额：%s"),
                supBatch.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")), amount);
//        自定义的数据用于通知对象时使用
        data.setOption("amount_", amount);
        // A bill that is already 已生效 is flagged finished; any other status leaves the flow open.
        data.setFinish(cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
//        数据存储
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject argument is ignored here. The body names the current session user as the
        // previous approver and links the bill number to its edit page.
        new MVDefaultSender(flowUser, Lang.as("您有一笔应收对账单等待审核"),
                String.format(Lang.as("上一个审批人为：%s"), this.getSession().getUserName()))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranCRBill.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // 更新单据状态为正式生效
        ServiceSign svr = FinanceServices.SvrTranCRBill.updateStatus.callLocal(this, DataRow.of(
                "TBNo_", tbNo,
                "Status_", TBStatusEnum.已生效
        ));
        // If the status update fails, the service's own message is rethrown as a
        // DataValidateException rather than ignored.
        if(svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("应收对账单审核结果通知"),
                String.format(Lang.as("应收对账单： %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranCRBill.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // 已送签的单据改回未生效
        var entityH = EntityOne.open(this, CRBillHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        CRBillHEntity crbill = entityH.get();
        // Only a bill still in 已送签 is reverted and its submitter told. In any other status the
        // rejection changes nothing and sends no message.
        if (crbill.getStatus_() == TBStatusEnum.已送签) {
            entityH.update(item -> item.setStatus_(TBStatusEnum.未生效));
            // The rejecting user's name comes from the current session, and the message body
            // carries the approver's checkRemark as the reason.
            String subject = String.format(Lang.as("应收对账单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // 提示送签人重新修改
            new MVDefaultSender(crbill.getAppUser_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"FrmTranCRBill.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // The five rule classes listed here are the ones this workflow allows for choosing
        // approvers.
        return List.of(
                WorkflowUser.class,
                WorkflowDeptJob.class,
                WorkflowBasisUser.class,
                WorkflowBasisDept.class,
                WorkflowParentUser.class
        );
    }
}
