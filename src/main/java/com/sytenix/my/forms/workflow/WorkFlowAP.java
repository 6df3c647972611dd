/*
 * Drives approval of payment documents (TB type AP), routed by amount through
 * WorkflowSchemeByAmount with five approver rule classes. initData formats OriAmount_ into both
 * the subject and the "amount_" option, and marks the data finished when Status_ is 已生效. onPass
 * sets that status through FinanceServices TAppTranAP.update_status. onFail opens the Apcashh
 * record, moves it from 已送签 back to 未生效 and notifies its applicant; the two notify hooks message
 * the next approver and the result recipient, each with a TFrmPaidAP.modify link.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.cash.entity.Apcashh;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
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

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowAP extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // These five rule classes are the approver rules offered for this document type, in the
        // order listed.
        return List.of(WorkflowUser.class,
                WorkflowDeptJob.class,
                WorkflowBasisUser.class,
                WorkflowBasisDept.class, WorkflowParentUser.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.AP.name());

        var tbNo = cdsTranH.getString("TBNo_");
        // The "0.##" pattern keeps at most two decimals and drops trailing zeros, so 1200.50 gives
        // "1200.5" and 1200.0 gives "1200".
        var oriAmount = Utils.formatFloat("0.##", cdsTranH.getDouble("OriAmount_"));
        var subject = String.format(Lang.as("付款对象：%s，付款摘要：%s，付款金额：%s"), cdsTranH.getString("ObjName_"),
                cdsTranH.getString("Subject_"), oriAmount);

        // The amount scheme gets the same formatted text shown in the subject, e.g. "1200.5", not
        // the raw double.
        data.setOption("amount_", String.valueOf(oriAmount));
        // The status is compared as an enum, so only 已生效 counts as finished; 已送签 and 未生效 leave the
        // workflow open.
        data.setFinish(cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {

        // The body names the current session user as the previous approver, then adds a link to
        // the payment document.
        new MVDefaultSender(flowUser, Lang.as("您有一笔付款单等待审核"),
                String.format(Lang.as("上一个审批人为：%s"), this.getSession().getUserName()))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmPaidAP.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // 调用内部服务，修改付款单状态
        var svr = FinanceServices.TAppTranAP.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("付款单审核结果通知"),
                String.format(Lang.as("付款单： %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmPaidAP.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    /**
     * A missing Apcashh record raises WorkingException with a message naming tbNo, not
     * TBNoNotFindException.
     */
    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // 检查凭证是否存在
        var entityH = EntityOne.open(this, Apcashh.class, tbNo)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单据 %s 不存在"), tbNo)));

        // The record is read once into apcashh: its status picks the branch, and its AppUser_
        // receives the notice.
        Apcashh apcashh = entityH.get();
        // 检查凭证状态，必须是已送签状态
        if (apcashh.getStatus_() == TBStatusEnum.已送签) {
            // Only a document at 已送签 is reverted to 未生效; records in any other status are left
            // unchanged and no notice is sent.
            entityH.update(item -> item.setStatus_(TBStatusEnum.未生效));

            // 准备发送消息
            var subject = String.format(Lang.as("付款单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // The subject names the rejecting session user, and the body carries the reviewer's
            // checkRemark as the reason.
            new MVDefaultSender(apcashh.getAppUser_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmPaidAP.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

}
