/*
 * Runs the approval workflow for RB documents, which the messages call receivable-reduction slips
 * (应收减少单). initData turns a header row into the WorkflowData that the CustomWorkflow base works
 * with. The subject combines a customer short name, the formatted amount and the first non-empty
 * line subject from APDeptB. onPass asks the finance service to set the header to 已生效. onFail
 * reverts a header in 已送签 back to 未生效 in APDeptH and mails the applicant, and onAfterPass mails
 * the given user.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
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
@LastModified(name = "王明", date = "2024-01-13")
public class WorkFlowRB extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Only the amount-based scheme is offered, and initData stores the formatted amount under
        // option amount_.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.RB.name());
        String tbNo = cdsTranH.getString("TBNo_");
        // Pattern 0.## keeps at most two decimals and drops trailing zeros, so 100.0 gives "100"
        // and 1234.5 gives "1234.5".
        String oriAmount = Utils.formatFloat("0.##", cdsTranH.getDouble("OriAmount_"));
        data.setTbNo(tbNo);
        // The flow starts finished only when the header is already 已生效, and every other status
        // leaves it open.
        data.setFinish(cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        BatchCache<CusInfoEntity> sl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer short name is looked up with the header's DeptCode_ value.
        String cusName = sl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("DeptCode_"));
        String subject = String.format(Lang.as("收款对象：%s，金额：%s，摘要：%s"), cusName, oriAmount,
                getSubject(tbNo));
        // The option holds the same string shown in the subject, not a number.
        data.setOption("amount_", oriAmount);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));

    }

    /**
     * Walks APDeptB lines in It_ order and returns the first non-blank Subject_. If there are no
     * lines or every subject is blank it returns "", so the subject's 摘要 part ends up empty.
     */
    private String getSubject(String tbNo) {
        String result = "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Subject_ from %s", "APDeptB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("order by It_");
        ds.open();
        while (ds.fetch()) {
            if (!Utils.isEmpty(ds.getString("Subject_"))) {
                result = ds.getString("Subject_");
                break;
            }
        }
        return result;
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // The status change goes through the finance service run in-process. On failure the
        // service's message is rethrown as a DataValidateException.
        ServiceSign svr = FinanceServices.TAppTranFY.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 判断是否已送签
        if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
            // Headers in any other status are left unchanged and no one is notified.
            ds.edit();
            ds.setValue("Status_", TBStatusEnum.未生效);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // 通知操作者
            String subject = String.format(Lang.as("应收减少单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // The recipient is the header's AppUser_, and the link opens TFrmPaidRB.modify for the
            // same number.
            new MVDefaultSender(ds.getString("AppUser_"), subject,
                    String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmPaidRB.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    /**
     * The method is empty, so this workflow sends no message when the document reaches the next
     * approver.
     */
    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("应收减少单审核结果通知"),
                String.format(Lang.as("应收减少单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmPaidRB.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Approvers are resolved by the WorkflowUser rule alone.
        return List.of(WorkflowUser.class);
    }
}
