/*
 * Runs the multi-level approval of driver expense reimbursements stored in p_reimburse_h. initData
 * sets the reimburse_type_ and amount_ options beside the two schemes listed in getSchemes, and
 * getRules lists four rule classes. onPass and onFail change the header's tb_status_ and status_
 * on the loaded row, then hand a copy to the local SvrPReimburse.modifyStatus service. revoke
 * voids a pending flow and its pending steps and notifies approvers who had already approved. The
 * remaining hooks only send messages linking to FrmPReimburseApply.queryDesc.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.entity.WorkflowBodyEntity;
import site.diteng.common.my.entity.WorkflowHeadEntity;
import site.diteng.common.my.forms.WorkflowBasisDept;
import site.diteng.common.my.forms.WorkflowBasisUser;
import site.diteng.common.my.forms.WorkflowDeptJob;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeByReimburseType;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;

@Component
@Scope("prototype")
@Description("司机费用报销单多级签核")
@LastModified(name = "王五", date = "2024-01-22")
public class WorkFlowBX extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByReimburseType.class,
                WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow checkBX) throws ServiceExecuteException, DataException {
        data.setTb(TBType.BX.name());
        String tbNo = checkBX.getString("tb_no_");
        data.setTbNo(tbNo);
        data.setOption("reimburse_type_", checkBX.getString("reimburse_type_"));
        // The amount option is passed as text via getString, while the subject below reads the
        // same column as a double.
        data.setOption("amount_", checkBX.getString("ori_amount_"));

        // Payment method 0 maps to the expense label and 1 to the salary label; any other value
        // falls back to an unknown-method label instead of failing.
        String payMethod = switch (checkBX.getInt("payment_method_")) {
            case 0 -> Lang.as("费用");
            case 1 -> Lang.as("工资");
            default -> Lang.as("未知支付方式");
        };
        // The two "<br>" arguments split the subject into three lines: applicant and date, payment
        // method, and amount. For example, ori_amount_ 350 appears as "350.0".
        String subject = String.format(Lang.as("申请人： %s, 申请日期： %s%s支付方式： %s%s申请报销额： %s"),
                checkBX.getString("pay_to_name_"), checkBX.getString("tb_date_"), "<br>",
                payMethod, "<br>", checkBX.getDouble("ori_amount_"));
        data.setSubject(subject);
        data.setRemark(checkBX.getString("remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "p_reimburse_h");
        query.addWhere().eq("corp_no_", getCorpNo())
                .eq("tb_no_", tbNo)
                .build();
        query.open();

        DataRow reiData = new DataRow();
        if (!query.eof()) {
            // On approval the header gets tb_status_ 2; onFail uses 3 for a rejection. No post()
            // follows, because the modified current row is copied and sent to the service instead.
            query.setValue("tb_status_", 2);
            query.setValue("status_", TBStatusEnum.已生效);
            // The payee code is copied into a column chosen by payee type. For example,
            // pay_to_type_ 1 with pay_to_code_ "D07" sets pay_to_code_1 to "D07", and type 0 fills
            // pay_to_code_0.
            query.setValue(query.getInt("pay_to_type_") == 0 ? "pay_to_code_0" : "pay_to_code_1",
                    query.getString("pay_to_code_"));
            reiData.copyValues(query.current());
            ServiceSign svr = new ServiceSign("SvrPReimburse.modifyStatus").callLocal(this, reiData);
            if (svr.isFail()) {
                throw new DataValidateException(svr.dataOut().message());
            }
        } else {
            // A number with no header in the current corporation is rejected with a validation
            // error.
            throw new DataValidateException(String.format(Lang.as("司机费用报销单 %s 不存在！"), tbNo));
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "p_reimburse_h");
        ds.addWhere().eq("corp_no_", getCorpNo())
                .eq("tb_no_", tbNo).build();
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("单据 %s 不存在"), tbNo));
        }
        // Only a header at tb_status_ 7 is handled; any other status returns without changes or
        // messages.
        if (ds.getInt("tb_status_") == 7) {
            DataRow reiData = new DataRow();
            ds.setValue("tb_status_", 3);
            ds.setValue("status_", TBStatusEnum.已生效);
            reiData.copyValues(ds.current());
            ServiceSign svrStatus = new ServiceSign("SvrPReimburse.modifyStatus").callLocal(this, reiData);
            if (svrStatus.isFail()) {
                // When the status service fails, the exception stops the method before the second
                // service call.
                throw new WorkingException(svrStatus.dataOut().message());
            }
            // A second call to SvrPReimburse.modify records the rejection remark with check set to
            // true; its result is not inspected.
            DataRow modifyData = new DataRow();
            modifyData.setValue("tb_no_", tbNo)
                    .setValue("remark_", checkRemark)
                    .setValue("check", true);
            new ServiceSign("SvrPReimburse.modify").callLocal(this, modifyData);
        }
    }

    public void revoke(String tbNo, String autoRemark) throws UserNotFindException {
        // This finds the flow head for the number that is still pending, switches it to void, and
        // get() returns it, or null when none matched.
        var flowh = EntityOne.open(this, WorkflowHeadEntity.class, (SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
            where.eq("Status_", WorkflowHeadEntity.WorkFlowStatusEnum.待签核);
        })
                .update(item -> item.setStatus_(WorkflowHeadEntity.WorkFlowStatusEnum.作废))
                .get();
        // With no pending head there is nothing to revoke, so no step is changed and nobody is
        // notified.
        if (flowh == null) {
            return;
        }
        Long uid = flowh.getUID_();
        EntityMany.open(this, WorkflowBodyEntity.class, (SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
            where.eq("HUID_", uid);
        }).updateAll(item -> {
            // Only steps still pending are voided and stamped with autoRemark; approved steps keep
            // their status so they can be found below.
            if (item.getStatus_() == WorkflowHeadEntity.WorkFlowStatusEnum.待签核) {
                item.setCheckRemark_(autoRemark);
                item.setStatus_(WorkflowHeadEntity.WorkFlowStatusEnum.作废);
            }
        });
        // This runs after the update, so it selects just the steps approved before revocation. For
        // example, if step one is approved and step two is pending, only step one's Code_ user is
        // notified.
        var noticeUsers = EntityMany.open(this, WorkflowBodyEntity.class, (SqlWhere where) -> {
            where.eq("TBNo_", tbNo);
            where.eq("HUID_", uid);
            where.eq("Status_", WorkflowHeadEntity.WorkFlowStatusEnum.核准);
        }).dataSet();
        while (noticeUsers.fetch()) {
            new MVDefaultSender(noticeUsers.getString("Code_"), Lang.as("司机费用报销撤销申请通知"),
                    String.format(Lang.as("司机费用报销单%s 已撤销申请"), tbNo))
                    .append(String.format("%s<a href=\"FrmPReimburseApply.queryDesc?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject argument is ignored; the body names the current session user as the previous
        // approver.
        new MVDefaultSender(flowUser, Lang.as("您有一条司机费用报销单等待审核"), Lang.as("您有一条司机费用报销单等待审核"))
                .append("<br/>")
                .append(Lang.as("上一个审批人为：%s"), getSession().getUserName())
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmPReimburseApply.queryDesc?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // The approved notice links to the reimbursement detail page rather than a modify page.
        new MVDefaultSender(userCode, Lang.as("司机费用报销单审核结果通知"), String.format(Lang.as("司机费用报销单%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmPReimburseApply.queryDesc?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // The four rule classes are returned as a fixed list, in this order.
        return List.of(
                WorkflowUser.class,
                WorkflowDeptJob.class,
                WorkflowBasisUser.class,
                WorkflowBasisDept.class);
    }
}
