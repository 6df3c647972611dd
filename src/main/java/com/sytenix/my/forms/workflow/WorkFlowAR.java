/*
 * Runs approval for receipt documents (收款单) on the CustomWorkflow base. initData fills
 * WorkflowData from the header row and marks it finished when no approval is needed. initUsers
 * adds the approver configured through TranARWorkFlowUser, and onPass, onFail and onAfterPass
 * write the outcome back and message users. The configured approver is read in both initData and
 * initUsers, so one setting both adds that approver and lets an applicant who is that same user
 * skip approval. Approvers are chosen through the amount-based scheme and the rule types returned
 * by getRules.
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.options.corp.TranARWorkFlowUser;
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
import site.diteng.common.my.other.workflow.WorkflowUsers;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance for every lookup of this bean instead of
 * sharing one.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-03")
public class WorkFlowAR extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // 设置来源单别一定是TBType.AR
        data.setTb(TBType.AR.name());
        // Status_ is compared with the enum's ordinal, so the stored integer must follow
        // TBStatusEnum's declaration order. An already effective receipt needs no approval, and
        // its number, subject and remark are left unset.
        data.setFinish(cdsTranH.getInt("Status_") == TBStatusEnum.已生效.ordinal());
        if (data.finish()) {
            return;
        }

        // 申请人即系统配置的审核人，或收款金额为0时，无需审核
        TranARWorkFlowUser svr = Application.getBean(TranARWorkFlowUser.class);
        String flowUser = svr.getValue(this);
        String appUser = cdsTranH.getString("AppUser_");
        // Either of two shortcuts skips approval: the applicant is the configured approver, or the
        // amount is exactly zero. For example, OriAmount_ 0 finishes at once without setting a
        // subject or number.
        if (flowUser.equals(appUser) || cdsTranH.getDouble("OriAmount_") == 0) {
            data.setFinish(true);
            return;
        }

        String tbNo = cdsTranH.getString("TBNo_");
        String cusCode = cdsTranH.getString("ObjCode_");
        // The amount option holds the row's text for OriAmount_. The subject below formats the
        // double with %s, so an amount of 1500 appears there as 1500.0.
        data.setOption("amount_", cdsTranH.getString("OriAmount_"));
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String subject = String.format(Lang.as("客户简称：%s，收款金额：%s，收款账户：%s，收款摘要：%s"),
                cl.getOrDefault(CusInfoEntity::getShortName_, cusCode),
                cdsTranH.getDouble("OriAmount_"), cdsTranH.getString("BankName_"),
                this.getSubject(tbNo));
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    /**
     * Returns the first non-empty Subject_ among the receipt's ARCashB detail rows in It_ order.
     * Blank subjects are skipped rather than ending the search, and the result is an empty string
     * when there are no rows or all are blank.
     */
    private String getSubject(String tbNo) {
        String result = "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Subject_ from %s", "ARCashB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' order by It_", getCorpNo(),
                tbNo);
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
    protected void initUsers(WorkflowUsers users, WorkflowData data) throws DataException {
        // The base users are set up first and the configured approver is appended after them; an
        // empty setting adds nobody.
        super.initUsers(users, data);
        // 系统配置指定由谁审核
        TranARWorkFlowUser svr = Application.getBean(TranARWorkFlowUser.class);
        String flowUser = svr.getValue(this);
        if (!Utils.isEmpty(flowUser)) {
            users.addUser(flowUser, false);
        }
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // 状态改为已生效，并且审核/生效
        ServiceSign svr = FinanceServices.TAppTranAR.update_status
                .callLocal(this, DataRow.of(
                        "Status_", TBStatusEnum.已生效, //
                        "TBNo_", tbNo));
        // A failed status update is rethrown with the service's own message, so the pass stops
        // there.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws UserNotFindException, TBNoNotFindException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ARCashH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        // A missing header aborts the rejection with TBNoNotFindException.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only a receipt still awaiting signature (已送签) is reverted to not effective (未生效),
        // stamped with the current user and time, and reported to its applicant. In any other
        // status the rejection changes nothing and sends no message.
        if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
            ds.edit();
            ds.setValue("Status_", TBStatusEnum.未生效);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            String subject = String.format(Lang.as("收款单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject,
                    String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append("%s<a href=\"TFrmPaidAR.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo,
                            tbNo)
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Tells the given user the receipt passed, with a link that opens it in TFrmPaidAR.modify.
        new MVDefaultSender(userCode, Lang.as("收款单审核结果通知"),
                String.format(Lang.as("收款单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmPaidAR.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Lists the rule types this workflow supports for choosing approvers.
        return List.of(WorkflowUser.class, WorkflowDeptJob.class, WorkflowBasisUser.class,
                WorkflowBasisDept.class, WorkflowParentUser.class);
    }

}
