/*
 * Runs the approval workflow for payment request documents stored as APCashApplyHEntity, through
 * the CustomWorkflow hooks. If the header is already effective, initData only sets the type and
 * finished flag. Otherwise it fills the number, title, remark and the amount_ and subject_
 * options. initUsers builds the inherited user list first, then lets an optional plugin add users
 * to it. On pass, the finance service sets the status effective. On rejection, a document that was
 * sent for signing reverts to not effective and its creator is told why. Next approvers and the
 * final user also get messages linking to FrmAPCashApply.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.my.forms.WorkflowBasisDept;
import site.diteng.common.my.forms.WorkflowBasisUser;
import site.diteng.common.my.forms.WorkflowDeptJob;
import site.diteng.common.my.forms.WorkflowParentUser;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeByApApply;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.other.workflow.WorkflowUsers;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;

/**
 * 付款申请单审批流程
 */
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-17")
public class WorkFlowPF extends CustomWorkflow {
    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Two scheme classes are offered, one by amount and one specific to payment requests.
        return List.of(WorkflowSchemeByAmount.class, WorkflowSchemeByApApply.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow tbInfo) throws DataException {
        data.setTb(TBType.PF.name());
        // Status is compared by ordinal because the row value is read as an int; an effective
        // document returns at once, leaving the number, title and options unset.
        if (tbInfo.getInt("Status_") == TBStatusEnum.已生效.ordinal()) {
            data.setFinish(true);
            return;
        }
        String tbNo = tbInfo.getString("TBNo_");
        // The title lists the payee name, the request subject and the amount, in that order.
        String subject = String.format(Lang.as("申请付款对象：%s，申请付款摘要：%s，申请付款金额：%s"),
                tbInfo.getString("ObjName_"), tbInfo.getString("Subject_"),
                Utils.formatFloat("0.##", tbInfo.getDouble("OriAmount_")));
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(tbInfo.getString("Remark_"));
        // The amount is formatted with the same pattern as in the title, so the option and the
        // title agree; subject_ holds the raw header subject.
        data.setOption("amount_", Utils.formatFloat("0.##", tbInfo.getDouble("OriAmount_")));
        data.setOption("subject_", tbInfo.getString("Subject_"));
    }

    @Override
    protected void initUsers(WorkflowUsers users, WorkflowData data) throws DataException {
        // The inherited users must be filled first, so the plugin sees and extends a complete list
        // rather than one that would later be overwritten.
        super.initUsers(users, data);

        Optional<Plugin_WorkFlowPF_initUsers> pluginsOne = PluginFactory.getPlugin(users,
                Plugin_WorkFlowPF_initUsers.class);
        // With no plugin registered, the list stays exactly as the superclass built it.
        if (pluginsOne.isPresent()) {
            pluginsOne.get().initUsers_addNotifyUser(users, data.tbNo());
        }
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Unlike the rejection path, the status is sent to the service as its ordinal int.
        ServiceSign svr = FinanceServices.SvrAPCashApply.updateStatus.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal()));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // A missing document raises WorkingException naming the number, before any update.
        EntityOne<APCashApplyHEntity> entityH = EntityOne.open(this, APCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("付款申请单 %s 不存在"), tbNo)));
        APCashApplyHEntity apCashApplyHEntity = entityH.get();

        // Only a document in 已送签 is reverted; in any other status nothing is saved or sent.
        if (apCashApplyHEntity.getStatus_() == TBStatusEnum.已送签) {
            // Only the status field is changed in this update.
            entityH.update(item -> {
                item.setStatus_(TBStatusEnum.未生效);
            });

            // 发送拒签通知给制单人
            String subject = String.format(Lang.as("付款申请单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // The creator is taken from the entity read before the update, which does not change
            // AppUser_.
            new MVDefaultSender(apCashApplyHEntity.getAppUser_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>").append(String.format("%s<a href=\"FrmAPCashApply.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    /**
     * Each next approver is told the current session user's name as the previous approver, with a
     * link to the document.
     */
    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // 任务通知其他工作人员
        new MVDefaultSender(flowUser, Lang.as("您有一笔付款申请单等待审核"),
                String.format(Lang.as("上一个审批人为：%s"), this.getSession().getUserName())).append("<br/>")
                .append(String.format("%s<a href=\"FrmAPCashApply.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("付款申请单审核结果通知"), String.format(Lang.as("付款申请单： %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmAPCashApply.modify?tbNo=%s&flowIt=1\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Five rule classes are offered for choosing approvers, covering users, department jobs,
        // basis users, basis departments and parent users.
        return List.of(WorkflowUser.class, WorkflowDeptJob.class, WorkflowBasisUser.class, WorkflowBasisDept.class,
                WorkflowParentUser.class);
    }

    /**
     * PluginFactory looks up this extension point during initUsers; an implementation receives the
     * workflow's user list and the document number so that it can add users to be notified.
     */
    public interface Plugin_WorkFlowPF_initUsers extends Plugin {
        void initUsers_addNotifyUser(WorkflowUsers users, String tbNo);
    }
}
